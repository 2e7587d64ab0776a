/*
 * Lists the drawer entries, each with a translated label, an icon resource id and an icon-font
 * resource id. Labels are looked up once, when the enum class is first loaded. getMenuItems
 * returns the entries shown in the list, and the drawer handles LOGOUT on its own row.
 */
package com.telvofen.time.ui.view;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum NavigationMenuItem {

    /**
     * Declaration order matters: the drawer sorts entries and stores the selection by ordinal.
     */
    DASHBOARD(TranslationService.getTranslation(Translations.MENU_DASHBOARD),
            R.integer.ss_standard_home,
            R.string.font_standard),
    TIMESHEET(TranslationService.getTranslation(Translations.MENU_TIMESHEET),
            R.integer.ss_standard_list,
            R.string.font_standard),
    TIMERS(TranslationService.getTranslation(Translations.MENU_TIMERS),
            R.integer.ss_symbolicons_alarm_clock,
            R.string.font_symbolicons_block),
    CONFLICTS(TranslationService.getTranslation(Translations.MENU_CONFLICTS),
            R.integer.ss_standard_warning,
            R.string.font_standard),
    SETTINGS(TranslationService.getTranslation(Translations.MENU_SETTINGS),
            R.integer.ss_standard_setting,
            R.string.font_standard),
    LOGOUT(TranslationService.getTranslation(Translations.MENU_SIGN_OUT),
            R.integer.ss_standard_logout,
            R.string.font_standard);

    /**
     * These fields belong to enum singletons, so setName or setValue changes them for every user.
     * The constructor never sets value, so it stays null until setValue is called.
     */
    String name, value;
    int iconResId;
    int fontResId;

    NavigationMenuItem(String name, int iconResId, int fontResId) {
        this.name = name;
        this.iconResId = iconResId;
        this.fontResId = fontResId;
    }

    /**
     * Returns a new mutable ArrayList of five entries in declaration order, so the drawer can add
     * and remove entries without affecting other callers.
     */
    public static List<NavigationMenuItem> getMenuItems() {
        List<NavigationMenuItem> items = new ArrayList<>();
        for (NavigationMenuItem item : Arrays.asList(NavigationMenuItem.values())) {
            if (item != LOGOUT) {
                items.add(item);
            }
        }
        return items;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getIconFontResId() {
        return fontResId;
    }

    @SuppressWarnings("unused")
    public void setValue(String value) {
        this.value = value;
    }

    @SuppressWarnings("unused")
    public String getValue() {
        return value;
    }
}
