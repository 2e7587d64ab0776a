/*
 * Splits narrative text on angle-bracket tags into two FIFO queues, one of tag names and one of
 * the text between them. updateText rebuilds both queues, and getNextTag and getNextMessage then
 * consume them in order, returning null once a queue is empty.
 */
package com.telvofen.time.core.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NarrativePauseCodes implements Serializable {

    private static final long serialVersionUID = 4909242405262540956L;

    private Queue<String> messages = new LinkedList<String>();
    private String text;
    private Queue<String> tags = new LinkedList<String>();

    /**
     * Format string that wraps a name in brackets, for example A1 becoming <A1>.
     */
    public static final String REGEX_REPLACE_ARROW = "<%s>";
    /**
     * Lazy match from a literal '<' up to the nearest '>'. Because '.' does not match line breaks,
     * a tag cannot span lines.
     */
    public static final String REGEX_TAG = "\\<.*?>";
    private static final String REGEX_ARROW = "<|>";

    public String getNextMessage() {
        return messages.poll();
    }

    public boolean hasNextMessage() {
        return !messages.isEmpty();
    }

    public String getNextTag() {
        return tags.poll();
    }

    public String getText() {
        return text;
    }


    /**
     * Replaces the text and both queues at once, dropping any items that were not yet consumed.
     */
    public void updateText(String text) {
        this.text = text;
        parseText();
    }

    private void parseText() {
        tags = extractTags(text);
        messages = extractMessages(text);
    }

    public static Queue<String> extractTags(String text) {
        Queue<String> tags = new LinkedList<String>();
        Matcher m = Pattern.compile(REGEX_TAG).matcher(text);

        while (m.find()) {
            // Removes every '<' and '>' from the match, so "<A1>" yields "A1".
            tags.add(m.group().replaceAll(REGEX_ARROW, ""));
        }

        return tags;
    }

    public static Queue<String> extractMessages(String text) {
        Queue<String> messages = new LinkedList<String>();

        // With "Call <A1> then <B2>", split gives "Call " and " then "; trailing empty strings are
        // dropped. Text that starts with a tag yields a leading "" instead.
        String[] rawMessages = text.split(REGEX_TAG);
        for (String rawMessage : rawMessages) {
            messages.add(rawMessage);
        }
        return messages;
    }

    public static boolean hasPauseCodes(String text) {
        // Builds a fresh Pattern on every call; the result is true if at least one tag is present.
        return Pattern.compile(REGEX_TAG).matcher(text).find();
    }

}
