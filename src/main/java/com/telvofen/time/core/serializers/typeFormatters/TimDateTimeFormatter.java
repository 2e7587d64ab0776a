/*
 * Formats a Joda DateTime with DateUtils.formatDateToJson, the same path that DateTimeFormatter
 * takes.
 */
package com.telvofen.time.core.serializers.typeFormatters;

import com.telvofen.time.core.utils.DateUtils;

import org.joda.time.DateTime;

public class TimDateTimeFormatter implements ITypeFormatter {
    @Override
    public String format(Object value) {
        return DateUtils.formatDateToJson((DateTime)value);
    }
}
