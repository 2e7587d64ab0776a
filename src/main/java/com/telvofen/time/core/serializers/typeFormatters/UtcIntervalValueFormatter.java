/*
 * Writes an intervals holder in its UTC text form; a null holder and an empty UTC string both come
 * out as null.
 */
package com.telvofen.time.core.serializers.typeFormatters;

import com.telvofen.time.core.utils.IntervalsUtils;

public class UtcIntervalValueFormatter implements ITypeFormatter {
    @Override
    public String format(Object value) {
        IntervalsUtils.IntervalsDataHolder holder = ((IntervalsUtils.IntervalsDataHolder)value);
        String v = (holder != null) ? holder.toUtcFormat() : "";
        return !v.isEmpty() ? v : null;
    }
}
