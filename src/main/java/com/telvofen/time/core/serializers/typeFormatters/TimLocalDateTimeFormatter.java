/*
 * Turns a LocalDate into a DateTime at the start of the day in the default zone, then formats it
 * with formatDateToJson rather than formatLocalDateToJson.
 */
package com.telvofen.time.core.serializers.typeFormatters;

import com.telvofen.time.core.utils.DateUtils;

import org.joda.time.LocalDate;

public class TimLocalDateTimeFormatter implements ITypeFormatter {
    @Override
    public String format(Object value) {
        return DateUtils.formatDateToJson(((LocalDate)value).toDateTimeAtStartOfDay());
    }
}
