/*
 * Passes a String through unchanged but turns the empty string into null; a null value throws.
 */
package com.telvofen.time.core.serializers.typeFormatters;

public class StringFormatter implements ITypeFormatter {
    @Override
    public String format(Object value) {
        String v = (String)value;
        return !v.isEmpty() ? v : null;
    }
}
