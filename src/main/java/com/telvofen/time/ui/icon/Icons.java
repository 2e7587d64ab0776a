package com.telvofen.time.ui.icon;

import com.telvofen.time.ui.R;

/**
 * Fixed icon set for IconicFontDrawable. Each constant pairs a string resource holding the glyph
 * character with a string resource naming the font asset that holds it. Constants after UPLOAD use
 * the symbolicons block font, and the earlier ones use the standard font. Constants take the glyph
 * ID first and the font ID second, and the getters return them under those names.
 */
public enum Icons implements Icon {

    DASHBOARD(R.string.ss_standard_dashboard, R.string.font_standard),
    CLOCK(R.string.ss_standard_clock, R.string.font_standard),
    COMPOSE(R.string.ss_standard_compose, R.string.font_standard),
    SETTING(R.string.ss_standard_setting, R.string.font_standard),
    LIST(R.string.ss_standard_list, R.string.font_standard),
    LOGOUT(R.string.ss_standard_logout, R.string.font_standard),
    BACKSPACE(R.string.ss_standardicons_backspace, R.string.font_standard),
    CHECK(R.string.ss_standard_check, R.string.font_standard),
    ARROW_RIGHT(R.string.ss_standardicons_arrow_right, R.string.font_standard),
    HOME(R.string.ss_standard_home, R.string.font_standard),
    MAIL(R.string.ss_standard_mail, R.string.font_standard),
    BUILDING(R.string.ss_standard_building, R.string.font_standard),
    PHONE(R.string.ss_standard_phone, R.string.font_standard),
    RECORD(R.string.ss_standard_record, R.string.font_standard),
    UPLOAD(R.string.ss_standard_upload, R.string.font_standard),
    START_TIMER(R.string.ss_symbolicons_start, R.string.font_symbolicons_block),
    STOP_TIMER(R.string.ss_symbolicons_stop, R.string.font_symbolicons_block),
    STOP_WATCH(R.string.ss_standard_stopwatch, R.string.font_symbolicons_block),
    INFO(R.string.ss_standard_info, R.string.font_symbolicons_block),
    WARNING(R.string.ss_standard_warning, R.string.font_symbolicons_block),
    ALARM_CLOCK(R.string.ss_standardicons_alarm_clock, R.string.font_symbolicons_block),
    ERROR(R.string.ss_standardicons_error, R.string.font_symbolicons_block),
    CONTACT(R.string.ss_standard_contract, R.string.font_symbolicons_block);


    /**
     * String resource ID whose text is the glyph drawn by IconicFontDrawable.
     */
    private final int iconUtfValue;

    /**
     * String resource ID whose text is the asset path given to TypefaceManager.
     */
    private final int iconTypeface;

    Icons(int iconUtfValue, int iconTypeface) {
        this.iconUtfValue = iconUtfValue;
        this.iconTypeface = iconTypeface;
    }

    public int getIconTypeface() {
        return iconTypeface;
    }

    public int getIconUtfValue() {
        return iconUtfValue;
    }
}
