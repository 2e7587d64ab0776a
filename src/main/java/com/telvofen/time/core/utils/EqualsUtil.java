/*
 * Static equality checks grouped by value type: floating values compare by bit pattern, objects
 * tolerate null, and Validation entities compare by primary key.
 */
package com.telvofen.time.core.utils;

import com.telvofen.time.core.model.entity.Validation;

public final class EqualsUtil {

    public EqualsUtil() {
    }

    public static boolean areEqual(float first, float second) {
        // Comparing bits makes NaN equal to NaN but keeps 0.0f and -0.0f unequal, unlike ==.
        return Float.floatToIntBits(first) == Float.floatToIntBits(second);
    }

    public static boolean areEqual(boolean first, boolean second) {
        return first == second;
    }

    public static boolean areEqual(double first, double second) {
        return Double.doubleToLongBits(first) == Double.doubleToLongBits(second);
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null?second == null:first.equals(second);
    }

    public static boolean areEqual(char first, char second) {
        return first == second;
    }

    public static boolean areEqual(long first, long second) {
        return first == second;
    }

    /**
     * Two nulls are equal, but two non-null Validations without primary keys are unequal even when
     * they are the same instance.
     */
    public static boolean areEqual(Validation first, Validation second) {
        if(first == null && second == null) {
            return true;
        } else if(first != null && second != null && first.getPrimaryKey() != null && second.getPrimaryKey() != null) {
            return first.getPrimaryKey().equals(second.getPrimaryKey());
        }
        return false;
    }
}
