/*
 * Turns one value into its serialized text; some implementations return null instead.
 */
package com.telvofen.time.core.serializers.typeFormatters;

public interface ITypeFormatter {
    String format(Object value);
}
