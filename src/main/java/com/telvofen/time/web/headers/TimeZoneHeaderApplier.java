/*
 * Sends the device's current UTC offset as a URL-encoded "UTC±hh:mm" string under the TIME_ZONE
 * key.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.web.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TimeZoneHeaderApplier implements IHeaderApplier {

    @Override
    public void applyHeaders(NetworkRequest request) {
        int minutesOffset = DateUtils.getCurrentTimezoneOffset();
        // Hours and minutes are taken from the absolute value, and the format string puts the sign
        // back. Example: -480 minutes gives 8 and 0, so "UTC-08:00"; 330 gives 5 and 30, so
        // "UTC+05:30".
        final int offsetByAbsoluteValue = (Math.abs(minutesOffset));
        final int offsetHour = offsetByAbsoluteValue / 60;
        final int offsetMinute = offsetByAbsoluteValue % 60;
        // Get the time zone offset as string (i.e. "UTC+03:00" or "UTC-08:00")
        String value = String.format("UTC%s%02d:%02d", minutesOffset < 0 ? "-" : "+", offsetHour, offsetMinute);
        String readyValue = new String();
        try {
            // Encoding turns ':' into %3A and '+' into %2B, so "UTC+05:30" is sent as
            // "UTC%2B05%3A30".
            readyValue += URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        request.setHeader(NetworkRequest.KnownHeaders.TIME_ZONE, readyValue);
    }
}
