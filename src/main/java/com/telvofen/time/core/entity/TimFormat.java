/*
 * Builds a pipe-separated list of key=value pairs; for example, adding a=1 then b=2 yields
 * a=1|b=2, with no leading pipe.
 */
package com.telvofen.time.core.entity;

public class TimFormat {
    private final String separator = "|";

    private String tim = "";

    public void addValue(String key, String value) {
        if (!tim.isEmpty()) {
            tim += separator;
        }

        tim += key + "=" + value;
    }

    @Override
    public String toString() {
        return tim;
    }
}
