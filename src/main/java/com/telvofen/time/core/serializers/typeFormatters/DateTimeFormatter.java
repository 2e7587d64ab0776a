/*
 * Casts the value to a Joda DateTime and returns the JSON text that DateUtils.formatDateToJson
 * produces for it.
 */
package com.telvofen.time.core.serializers.typeFormatters;

import com.telvofen.time.core.utils.DateUtils;

import org.joda.time.DateTime;

public class DateTimeFormatter implements ITypeFormatter {
    @Override
    public String format(Object value) {
        return DateUtils.formatDateToJson((DateTime)value);
    }
}
