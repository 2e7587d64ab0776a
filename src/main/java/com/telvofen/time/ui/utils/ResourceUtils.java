/*
 * Maps numeric event type ids to the glyph, font and color used to draw them through one switch.
 * The id constants are also the values other code compares against, for example CaptureUtils
 * checks ACTIVITY_GAP and MERGED_TYPES. Each branch builds a new IconInfo through typeInt or
 * typeString, and the caller must read textRes as an integer or a string resource according to
 * that type.
 */
package com.telvofen.time.ui.utils;

import android.graphics.Color;

import com.telvofen.time.ui.R;
import com.telvofen.time.ui.model.IconInfo;

/**
 * Has only static members, so callers use it without an instance.
 */
public class ResourceUtils {

    // Event type ids
    public static final int UNKNOWN = 1;
    /**
     * These are compile-time int constants, which is what lets them act as case labels below;
     * every one of them has its own case there, so their values must stay distinct, because two
     * equal labels in one switch do not compile.
     */
    public static final int PHONE_CALL = 2;
    public static final int EMAIL_SENT = 4;
    public static final int EMAIL_RECEIVED = 5;
    public static final int DOCUMENT_CHECK_IN = 6;
    public static final int DOCUMENT_EDIT = 7;
    public static final int APPOINTMENT = 8;
    public static final int WEBSITE_IE = 9;
    public static final int MOBILE_PHONE_CALL = 10;
    /**
     * Declaration order has no effect, only the values do; 997 and 998 map to the same write glyph
     * below.
     */
    public static final int MANUAL_ENTRY = 998;
    public static final int QUICK_NOTE = 997;
    public static final int EMAIL_COMPOSED = 11;
    public static final int EMAIL_READ = 12;
    public static final int DOCUMENT_EDIT_WORD = 13;
    public static final int MOBILE_EMAIL_READ = 14;
    public static final int MOBILE_EMAIL_COMPOSED = 15;
    public static final int DOCUMENT_EDIT_EXCEL = 16;
    public static final int DIGITAL_DICTATION = 17;
    /**
     * Declared before 19 and 20 but matched by value alone; both Acrobat ids get the same color
     * below and differ only in their glyph string.
     */
    public static final int DOCUMENT_EDIT_ACROBAT = 21;
    public static final int DOCUMENT_EDIT_ACROBAT_READER = 19;
    public static final int TIME_ENTRY = 20;
    public static final int OUTLOOK_APPOINTMENT = 22;
    public static final int WEBSITE_FF = 23;
    public static final int WEBSITE_CHROME = 24;
    public static final int WEBSITE_EDGE = 25;
    public static final int POWER_POINT = 1001;
    /**
     * CaptureUtils.containtsNonExcludable returns true for a list holding an entry of this type or
     * of MERGED_TYPES.
     */
    public static final int ACTIVITY_GAP = 996;
    public static final int MERGED_TYPES = 999;
    public static final int TIMER_ENTRY = 995;

    /**
     * Returns the icon for an event type. Unknown ids fall back to the same help icon used for
     * UNKNOWN. Cases that use TYPE_INT take their glyph from an integer resource in the standard
     * font; cases that use TYPE_STRING take it from a string resource in the telvofen font. Most
     * icons share one blue color, and only the office and document viewer types use their own
     * colors.
     */
    public static IconInfo getIconResourceId(int typeId) {
        // Each case returns at once, so no case falls through into the next; a new event type
        // needs both a constant above and a case here, or it gets the default icon.
        switch (typeId) {
            case UNKNOWN:
                return IconInfo.typeInt(
                        Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_help
                );
            // telvofen-font cases pass a string resource as the glyph and are tagged TYPE_STRING,
            // so the renderer must look textRes up as a string, not an integer.
            case ACTIVITY_GAP:
                return IconInfo.typeString(Color.rgb(77, 136, 188),
                        R.string.font_telvofen,
                        R.string.telvofen_activity_gap);
            case DOCUMENT_EDIT:
                return IconInfo.typeString(Color.rgb(77, 136, 188),
                        R.string.font_telvofen,
                        R.string.telvofen_document_edit);
            case EMAIL_RECEIVED:
                return IconInfo.typeString(Color.rgb(77, 136, 188),
                        R.string.font_telvofen,
                        R.string.telvofen_email_received);
            case EMAIL_SENT:
                return IconInfo.typeString(Color.rgb(77, 136, 188),
                        R.string.font_telvofen,
                        R.string.telvofen_email_send);
            case DOCUMENT_CHECK_IN:
                return IconInfo.typeString(Color.rgb(77, 136, 188),
                        R.string.font_telvofen,
                        R.string.telvofen_document_checkin);
            // APPOINTMENT and OUTLOOK_APPOINTMENT produce IconInfo objects with equal fields but
            // separate instances, so comparing results needs field checks, not reference equality.
            case APPOINTMENT:
                return IconInfo.typeInt(
                        Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_calendar);
            case OUTLOOK_APPOINTMENT:
                return IconInfo.typeInt(
                        Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_calendar);
            case EMAIL_COMPOSED:
                return IconInfo.typeString(Color.rgb(77, 136, 188),
                        R.string.font_telvofen,
                        R.string.telvofen_email_composed);
            case EMAIL_READ:
                return IconInfo.typeString(Color.rgb(77, 136, 188),
                        R.string.font_telvofen,
                        R.string.telvofen_email_read);
            // Color.rgb packs the channels into one opaque ARGB int: 42, 86, 153 becomes
            // 0xFF2A5699.
            case DOCUMENT_EDIT_WORD:
                return IconInfo.typeString(Color.rgb(42, 86, 153),
                        R.string.font_telvofen,
                        R.string.telvofen_document_edit_word);
            // Likewise 32, 114, 69 becomes 0xFF207245.
            case DOCUMENT_EDIT_EXCEL:
                return IconInfo.typeString(Color.rgb(32, 114, 69),
                        R.string.font_telvofen,
                        R.string.telvofen_document_edit_excel);
            // This id is the only one above 999 and sits outside the other ranges, but the switch
            // matches it like any other value.
            case POWER_POINT:
                return IconInfo.typeString(Color.rgb(210, 70, 37),
                        R.string.font_telvofen,
                        R.string.telvofen_document_edit_power_point);
            // The two Acrobat ids share 237, 27, 45, packed as 0xFFED1B2D.
            case DOCUMENT_EDIT_ACROBAT:
                return IconInfo.typeString(Color.rgb(237, 27, 45),
                        R.string.font_telvofen,
                        R.string.telvofen_document_edit_acrobat);
            case DOCUMENT_EDIT_ACROBAT_READER:
                return IconInfo.typeString(Color.rgb(237, 27, 45),
                        R.string.font_telvofen,
                        R.string.telvofen_document_edit_ar);
            // Integer-glyph cases like this one use the standard font and are tagged TYPE_INT.
            case TIME_ENTRY:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_clock);
            case MOBILE_EMAIL_READ:
                return IconInfo.typeString(Color.rgb(77, 136, 188),
                        R.string.font_telvofen,
                        R.string.telvofen_mobile_email_read);
            case MOBILE_EMAIL_COMPOSED:
                return IconInfo.typeString(Color.rgb(77, 136, 188),
                        R.string.font_telvofen,
                        R.string.telvofen_mobile_email_composed);
            case PHONE_CALL:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_phone);
            case MOBILE_PHONE_CALL:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_cell);
            // The four website ids share one glyph and color, so all four render identically.
            case WEBSITE_IE:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_globe);
            case WEBSITE_FF:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_globe);
            case WEBSITE_CHROME:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_globe);
            case WEBSITE_EDGE:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_globe);
            // QUICK_NOTE and MANUAL_ENTRY share the write glyph.
            case QUICK_NOTE:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_write);
            case MANUAL_ENTRY:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_write);
            // TIMER_ENTRY has its own stopwatch glyph, apart from TIME_ENTRY's clock.
            case TIMER_ENTRY:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_stopwatch);
            // MERGED_TYPES gets the merge glyph here, and CaptureUtils treats it as
            // non-excludable, like ACTIVITY_GAP.
            case MERGED_TYPES:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_merge);
            // DIGITAL_DICTATION falls in the low id range but still uses the standard font.
            case DIGITAL_DICTATION:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_mic);
            // No exception is thrown for an unmapped id, unlike the default color provider; every
            // path returns a new non-null IconInfo.
            default:
                return IconInfo.typeInt(Color.rgb(77, 136, 188),
                        R.string.font_standard,
                        R.integer.ss_standard_help);
        }
    }
}
