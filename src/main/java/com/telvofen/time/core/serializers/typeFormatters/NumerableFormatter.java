/*
 * Writes any non-null value through String.valueOf, and keeps null as null rather than the text
 * "null".
 */
package com.telvofen.time.core.serializers.typeFormatters;

public class NumerableFormatter<T> implements ITypeFormatter {
    @Override
    public String format(Object value) {
        return value != null ? String.valueOf(value) : null;
    }
}
