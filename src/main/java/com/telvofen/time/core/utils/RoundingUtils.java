/*
 * Rounds durations in seconds. A RoundingParams pair of RoundType and increment comes either from
 * the active validations or from display-setting defaults, and roundTime applies it;
 * RoundType.ROUND_NEAREST_TENTH_QUARTER ignores the increment and picks the nearer of the
 * tenth-hour and quarter-hour roundings. Separate helpers round a DateTime to the whole minute and
 * round an amount half-up for display.
 */
package com.telvofen.time.core.utils;

import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.settings.SettingsService;

import java.util.Map;

import org.joda.time.DateTime;

public class RoundingUtils {

    /**
     * Increments in seconds. 60 is a minute, used for HH:MM display, and 360 matches the
     * tenth-hour step used by ROUND_NEAREST_TENTH_QUARTER.
     */
    public static final int DEFAULT_HHMM_ROUNDING = 60;
    public static final int DEFAULT_TENTH_ONLY_ROUNDING = 360;
    public static final int DEFAULT_ROUNDING = 36;

    public static final RoundType DEFAULT_ROUND_TYPE = RoundType.ROUND_UP;

    public enum RoundType {
        ROUND_UP(0),
        ROUND_DOWN(1),
        ROUND_HALFWAY(2),
        ROUND_DOWN_NEVER_ZERO(3),
        ROUND_HALFWAY_NEVER_ZERO(4),
        ROUND_NEAREST_TENTH_QUARTER(5);

        private int code;
        RoundType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans the values linearly. An unknown code, such as 9, falls back to ROUND_UP rather
         * than failing.
         */
        public static RoundType getRoundType(int code) {
            for (RoundType type : RoundType.values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return ROUND_UP;
        }
    }

    /**
     * The fields are public and mutable; getRoundingParams builds the default pair and overwrites
     * its fields in place.
     */
    public static class RoundingParams {
        public RoundType roundType;
        public long roundIncrement;

        public RoundingParams(RoundType roundType, long roundIncrement) {
            this.roundType = roundType;
            this.roundIncrement = roundIncrement;
        }
    }

    /**
     * Increment 0 is replaced by the default in getRoundingParams, so this path always rounds with
     * a non-zero increment.
     */
    public static long roundTime(Map<Validation.ValidationPriority, Validation> activeValidations, long time) {
        RoundingParams params = getRoundingParams(activeValidations);
        return roundTime(params, time);
    }

    public static long roundTime(RoundingParams params, long timeInSeconds) {

        long _time = timeInSeconds;
        long roundIncrement = params.roundIncrement;
        RoundType roundType = params.roundType;

        // With increment 0, every type except the tenth-or-quarter rounding returns the time
        // unchanged, since that type does not use the increment.
        if (roundIncrement == 0 && !roundType.equals(RoundType.ROUND_NEAREST_TENTH_QUARTER)) {
            return _time; //nothing to do
        }

        // The divisor 1 stands in for 0 to avoid division by zero; only the tenth-or-quarter case
        // reaches this with increment 0, and it ignores the remainder.
        long remainder = _time % ((roundIncrement != 0) ? roundIncrement : 1);

        switch (roundType) {
            case ROUND_DOWN:
                // With increment 360 and time 1000, the remainder is 280, so rounding down gives
                // 720.
                _time -= remainder;
                break;
            case ROUND_DOWN_NEVER_ZERO:
                _time -= remainder;
                // A result of 0 or less becomes one increment; for example 100 with increment 360
                // rounds down to 0 and is returned as 360.
                _time = _time > 0 ? _time : roundIncrement;
                break;
            case ROUND_HALFWAY:
                // The remainder is compared with half the increment using integer division; 1000
                // with 360 has remainder 280 >= 180, giving 1080.
                _time = (remainder >= (roundIncrement / 2)) ? _time + roundIncrement - (remainder) : _time - remainder;
                break;
            case ROUND_HALFWAY_NEVER_ZERO:
                if (remainder >= (roundIncrement / 2)) {
                    _time += roundIncrement;
                }
                _time -= remainder;
                // With increment 360, a time of 100 has remainder 100 < 180, so it rounds to 0 and
                // then becomes 360.
                _time = _time > 0 ? _time : roundIncrement;
                break;
            case ROUND_NEAREST_TENTH_QUARTER:
                // Times of 0 or less are returned unchanged in this mode.
                if(_time > 0) {
                    //Round to nearest tenth hour
                    int tenthRemainder = (int) (_time % 360);
                    if (tenthRemainder >= 180) {
                        tenthRemainder = 360 - tenthRemainder; //Round up
                    }
                    else {
                        tenthRemainder = -tenthRemainder; //Round down
                    }

                    // For 1000 seconds the tenth remainder is 280 >= 180, so this is 1000 + 80 =
                    // 1080.
                    int tenthRounded = ((int) _time) + tenthRemainder;

                    int quarterRemainder = (int) (_time % 900);  //Round to nearest quarter
                    if (quarterRemainder >= 450) {
                        quarterRemainder = 900 - quarterRemainder; //Round up
                    }
                    else {
                        quarterRemainder = -quarterRemainder; //Round down
                    }

                    // For 1000 seconds the quarter remainder is 100 < 450, so this is 900. The
                    // tenth distance of 80 is smaller, so 1080 wins.
                    int quarterRounded = ((int) _time) + quarterRemainder;

                    // Pick whichever rounding is closer to the original time, the larger one on a tie
                    int tenthDistance = (int) Math.abs(_time - tenthRounded);
                    int quarterDistance = (int) Math.abs(_time - quarterRounded);
                    // For 810 seconds both distances are 90 (down to 720, up to 900), so the
                    // larger, 900, is chosen.
                    if (quarterDistance == tenthDistance) {
                        _time = Math.max(quarterRounded, tenthRounded);
                    } else {
                        _time = quarterDistance < tenthDistance ? quarterRounded : tenthRounded;
                    }

                }
                break;
            default:
                // ROUND_UP lands here. 1000 with 360 becomes 1080, while exact multiples are left
                // unchanged.
                if (remainder != 0) {
                    _time += (roundIncrement - remainder);
                }
                break;
        } // switch

        return _time;
    }

    /**
     * Each validation with a non-negative type or increment overrides the current value, so later
     * entries in the map's iteration order take precedence. A negative value leaves the current
     * one in place.
     */
    public static RoundingParams getRoundingParams(Map<Validation.ValidationPriority, Validation> activeValidations) {
        long smallestRounding = getDefaultRounding();
        RoundingParams roundingParams = new RoundingParams(DEFAULT_ROUND_TYPE, smallestRounding);
        for(Validation validation : activeValidations.values()) {
            if(validation.getRoundType() >= 0) {
                RoundType r = RoundType.getRoundType(validation.getRoundType());
                roundingParams.roundType = r;
            }
            if(validation.getRoundIncrement() >= 0) {
                roundingParams.roundIncrement = validation.getRoundIncrement();
            }
        }
        // An increment of 0 from a validation is also replaced by the default, not only the case
        // with no validations.
        if (roundingParams.roundIncrement == 0) {
            roundingParams.roundIncrement = smallestRounding;//No validations, default to user setting.
        }
        return roundingParams;
    }

    /*Will remove seconds at 29 seconds down and the minute at 30 seconds up*/
    public static DateTime roundSecondsForDateTime(DateTime dateTime) {
        // At 23:59:30 or later, rounding up would cross midnight, so the time is pinned to
        // 23:59:59 on the same day.
        if (dateTime.getSecondOfMinute() == 0) {
            return dateTime;
        }
        else if (dateTime.getHourOfDay() == 23 &&
                dateTime.getMinuteOfHour() == 59 &&
                dateTime.getSecondOfMinute() >= 30) {
            return dateTime.withSecondOfMinute(59);
        }

        int numberOfSecond = dateTime.getSecondOfMinute();
        if (numberOfSecond >= 30) {
            // 10:15:45 becomes 10:16:00, and otherwise 10:15:20 becomes 10:15:00. Milliseconds are
            // not touched in either branch.
            dateTime =  dateTime.plusMinutes(1).minusSeconds(numberOfSecond);
        } else {
            dateTime =  dateTime.minusSeconds(dateTime.getSecondOfMinute());
        }
        return dateTime;
    }

    /**
     * The HH:MM setting is checked first, so it decides the default when both display settings are
     * on.
     */
    private static long getDefaultRounding() {
        if (SettingsService.displayTimeInHHMM()) {
            return DEFAULT_HHMM_ROUNDING;
        } else if (SettingsService.displayTenthOnly()) {
            return DEFAULT_TENTH_ONLY_ROUNDING;
        } else {
            return DEFAULT_ROUNDING;
        }
    }

    /**
     * Rounds half-up to the display increment; with 36, an amount of 100 has remainder 28 >= 18
     * and becomes 108.
     */
    public static long getDisplayRounding(long amount) {
        if (SettingsService.displayTimeInHHMM()) {
            return amount + roundForDisplay(amount, DEFAULT_HHMM_ROUNDING);
        } else if (SettingsService.displayTenthOnly()) {
            return amount + roundForDisplay(amount, DEFAULT_TENTH_ONLY_ROUNDING);
        } else {
            return amount + roundForDisplay(amount, DEFAULT_ROUNDING);
        }
    }

    /**
     * Returns the signed adjustment, not the rounded amount: 100 with 36 gives +8, and 80 with 36
     * gives -8.
     */
    private static long roundForDisplay(long amount, int roundIncrement) {
        long remainder = amount % roundIncrement;
        return remainder >= (roundIncrement / 2) ? (roundIncrement - remainder) : -(remainder);
    }


}
