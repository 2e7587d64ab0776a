/*
 * Casts the value to String and returns it as is, including empty and null values.
 */
package com.telvofen.time.core.serializers.typeFormatters;

public class StringValueFormatter implements ITypeFormatter {
    @Override
    public String format(Object value) {
        return (String)value;
    }
}
