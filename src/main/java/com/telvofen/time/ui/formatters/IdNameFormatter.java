package com.telvofen.time.ui.formatters;

import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.ui.model.NameDisplay;

/** Class for formatting name + id according to server settings. */
public class IdNameFormatter {
    private NameDisplay mFormat;
    private IdFormatter mIdFormatter;

    /**
     * Instantiates a new Id name formatter.
     *
     * @param nameDisplay id of NameDisplay found in server meta data
     * @param nameRegex   the name regex
     */
    public IdNameFormatter(int nameDisplay, String nameRegex) {
        mFormat = NameDisplay.getById(nameDisplay);
        mIdFormatter = new IdFormatter(nameRegex);
    }

    /**
     * Format string (name + id format depends on the server's name display and name regex settings).
     *
     * @param val the val
     * @return the string
     */
    public String format(Validation val) {
        // An empty identifier yields an empty string even when a name exists; a null identifier
        // throws because isEmpty is called on it.
        if (val != null && !val.getIdentifier().isEmpty()) {
            return format(val.getIdentifier(), val.getName());
        }
        return "";
    }

    /**
     * Format string string.
     *
     * @param id   the id
     * @param name the name
     * @return the string
     */
    public String format(String id, String name) {
        String formattedId = mIdFormatter.format(id);
        // The format string receives name first and id second, so its placeholders must follow
        // that order. A null name becomes "" and a null id prints as "null" when no regex is set.
        return String.format(mFormat.getFormat(), name == null ? "" : name, formattedId);
    }
}
