/*
 * Picks the serialized reference for a validation value. Local clients and matters become
 * identifier:name, non-local ones give only their identifier, and any other Validation gives its
 * primary key. A value of any other type, or null, yields null.
 */
package com.telvofen.time.core.serializers.typeFormatters;

import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.model.entity.Validation;

public class ValidationFormatter implements ITypeFormatter {
    @Override
    public String format(Object value) {
        String result = null;
        // Client and Matter are tested before the Validation branch; formatLocal accepts them as
        // Validations, so testing Validation first would send them to getPrimaryKey.
        if (value instanceof Client) {
            Client client = (Client)value;
            result = client.isLocal() ?
                    formatLocal(client)
                    :
                    client.getIdentifier();
        } else if (value instanceof Matter) {
            Matter matter = (Matter)value;
            result = matter.isLocal() ?
                    formatLocal(matter)
                    :
                    matter.getIdentifier();
        } else if (value instanceof Validation) {
            Validation validation = (Validation)value;
            if (validation != null) {
                result = validation.getPrimaryKey();
            }
        }
        return result;
    }

    private String formatLocal(Validation validation) {
        // Example: identifier 12 and name Smith give "12:Smith".
        return String.format("%s:%s", validation.getIdentifier(), validation.getName());
    }
}
