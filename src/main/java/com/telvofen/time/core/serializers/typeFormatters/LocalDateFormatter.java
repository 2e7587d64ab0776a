/*
 * Converts a Joda LocalDate to a DateTime at the start of that day in the default zone, then
 * formats it with formatLocalDateToJson.
 */
package com.telvofen.time.core.serializers.typeFormatters;

import com.telvofen.time.core.utils.DateUtils;

import org.joda.time.LocalDate;

public class LocalDateFormatter implements ITypeFormatter {
    @Override
    public String format(Object value) {
        return DateUtils.formatLocalDateToJson(((LocalDate)value).toDateTimeAtStartOfDay());
    }
}
