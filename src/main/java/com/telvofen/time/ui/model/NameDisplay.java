/*
 * Lists two display styles, each with a numeric id, a translated label and a format string that
 * places two positional arguments in a different order.
 */
package com.telvofen.time.ui.model;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

import java.util.NoSuchElementException;

public enum NameDisplay {
    /**
     * Labels are fetched from TranslationService once, when the enum class initializes, so getName
     * keeps returning that first translation.
     */
    NAME_ID(0, TranslationService.getTranslation(Translations.NAME_DISPLAY_NAME_ID),"%1$s (%2$s)"),
    ID_NAME(1, TranslationService.getTranslation(Translations.NAME_DISPLAY_ID_NAME),"%2$s %1$s");

    int id;
    String name;
    String format;

    NameDisplay(int id, String name, String format) {
        this.id = id;
        this.name = name;
        this.format = format;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Fills labels in declaration order, so index i matches values()[i]; here the ids 0 and 1
     * equal those indexes as well.
     */
    public static String[] getValues() {
        int index = 0;
        String[] result = new String[values().length];
        for(NameDisplay display : values()) {
            result[index++] = display.getName();
        }
        return result;
    }

    /**
     * Linear search by id; an unknown id throws NoSuchElementException instead of returning null,
     * so callers passing a stored id must handle that.
     */
    public static NameDisplay getById(int id) {
        for(NameDisplay display : values()) {
            if (display.getId() == id)
                return display;
        }
        throw new NoSuchElementException("NameDisplay with this ID not found");
    }

}
