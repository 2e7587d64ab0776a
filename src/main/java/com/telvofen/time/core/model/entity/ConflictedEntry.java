/*
 * Keeps a copy of an Entry in its own ConflictedEntry table and converts between the two by
 * copying fields through reflection. ConflictRow holds one captioned pair of values as display
 * text, showing Booleans as translated yes and no captions.
 */
package com.telvofen.time.core.model.entity;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.ReflectionUtils;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.util.Map;

@DatabaseTable(tableName = "ConflictedEntry")
public class ConflictedEntry extends Entry {

    private static final long serialVersionUID = 8619919511165354101L;

    /**
     * Copies each field that ReflectionUtils reports for ConflictedEntry onto a new Entry,
     * matching fields by name. Any field that fails to look up, access or set is skipped silently
     * and keeps its default value in the result.
     */
    public Entry toEntry() {
        Entry result = new Entry();

        Map<String, Field> flds = ReflectionUtils.getClassFields(ConflictedEntry.class);
        for (Map.Entry<String, Field> entry : flds.entrySet()) {
            try {
                Field from = entry.getValue();
                from.setAccessible(true);
                Field to = ReflectionUtils.getFieldFromObject(result.getClass(), entry.getKey());
                to.setAccessible(true);
                to.set(result, from.get(this));
            } catch (Exception e) {
            }
        }

        return result;
    }

    public static ConflictedEntry fromEntry(Entry e) {
        ConflictedEntry c = new ConflictedEntry();

        // Builds an empty ConflictedEntry and fills it from e through ReflectionUtils.cloneObject,
        // passing Entry.class as the class argument.
        ReflectionUtils.cloneObject(Entry.class, e, c);

        return c;
    }

    public static class ConflictRow {
        private String caption;
        private String value1;
        private String value2;

        /**
         * A null value stays null rather than becoming text. Booleans become the translated yes or
         * no caption, and anything else uses toString, so 5 becomes "5".
         */
        public ConflictRow(String caption, Object v1, Object v2) {
            this.caption = caption;

            if (v1 != null) {
                if (v1 instanceof Boolean) {
                    value1 = getBoolValue((Boolean) v1);
                } else {
                    value1 = v1.toString();
                }
            }
            if (v2 != null) {
                if (v2 instanceof Boolean) {
                    value2 = getBoolValue((Boolean) v2);
                } else {
                    value2 = v2.toString();
                }
            }
        }

        private static String getBoolValue(boolean value) {
            return TranslationService.getTranslation(value ? Translations.BTN_YES_CAPTION : Translations.BTN_NO_CAPTION);
        }

        public String getCaption() {
            return caption;
        }

        public String getValue1() {
            return value1;
        }

        public String getValue2() {
            return value2;
        }
    }
}
