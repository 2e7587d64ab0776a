package com.telvofen.time.ui.formatters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Class for formatting md id. */
public class IdFormatter {
    private String mRegexFormat;

    /**
     * Instantiates a new Id formatter.
     *
     * @param regex   the regex
     */
    public IdFormatter(String regex) {
        mRegexFormat = regex;
    }

    /**
     * Format string.
     *
     * @param id the id
     * @return the string
     */

    public String format(String id) {
        // A null or empty regex leaves the id unchanged. Only the first match is kept, so with
        // regex "\d+" the id "AB-123-45" becomes "123".
        if (mRegexFormat != null && !mRegexFormat.isEmpty()) {
            try {
                // The pattern is compiled on every call; an invalid regex is swallowed and the id
                // is returned as passed.
                Pattern pattern = Pattern.compile(mRegexFormat);
                // A null id throws NullPointerException here once a regex is set, since the
                // matcher rejects a null input.
                Matcher matcher = pattern.matcher(id);
                if (matcher.find()) {
                    id = matcher.group();
                }
            } catch (PatternSyntaxException e) {
                //nothing to do
            }
        }
        return id;
    }
}
