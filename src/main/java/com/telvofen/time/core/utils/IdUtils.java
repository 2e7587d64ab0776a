/*
 * A number is temporary only when non-null and starting with "$".
 */
package com.telvofen.time.core.utils;

public class IdUtils {
    public static boolean isValidationTempNumber(String number){
        return number != null && number.startsWith("$");
    }
}
