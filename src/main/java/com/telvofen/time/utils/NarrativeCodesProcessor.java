/*
 * Expands short codes typed into a narrative field into stored narrative notes. processText looks
 * just before the cursor for a code followed by a space and looks it up by id through
 * NarrativeService. The code is either dot-prefixed or, when the setting allows, a bare word. A
 * note with pause codes is handed to NarrativeForceCodesProcessor, which returns its first message
 * and later drives the pause-code dialog. Any other note replaces the code, followed by a space,
 * and the field's text and cursor are rewritten. The new cursor position is shared with the
 * force-codes processor.
 */
package com.telvofen.time.utils;

import android.text.Selection;
import android.widget.EditText;

import com.telvofen.time.core.model.NarrativePauseCodes;
import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.settings.ITimeSettings;
import com.telvofen.time.core.utils.TextUtils;
import com.telvofen.time.service.NarrativeService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NarrativeCodesProcessor {

    private final NarrativeForceCodesProcessor forceCodesProcessor;

    private final NarrativeService narrativeService;
    private final ITimeSettings settings;

    private final Pattern replacePattern;
    private final Pattern replacePatternNoExpcode;

    public NarrativeCodesProcessor(ITimeSettings settings, NarrativeService narrativeService,
                                   NarrativeForceCodesProcessor forceCodesProcessor) {
        this.settings = settings;
        this.narrativeService = narrativeService;
        this.forceCodesProcessor = forceCodesProcessor;
        // Matches a dot, one or more code characters and a final space at the very end. Since only
        // the text before the cursor is searched, \Z ties the match to the cursor.
        replacePattern = Pattern.compile("\\.([\\p{L}\\p{M}0-9\\@\\#\\$\\.\\%\\^\\&\\*\\(\\)\\_\\-\\+\\<\\>\\/]+) \\Z");
        // Bare-code form with an optional leading whitespace and a wider character set, tried only
        // when the dotted form finds nothing.
        replacePatternNoExpcode = Pattern.compile("\\s?([\\p{L}\\p{M}0-9\\@\\#\\$\\,\\?\\|\\!\\\\\\'\\.\\]\\[\\%\\^\\&\\*\\(\\)\\_\\-\\+\\<\\>\\/]+) \\Z");
    }

    public void processText(String text, EditText narrativeEt, int start) {
        // Works only when the character just before the cursor is a space. For non-empty text,
        // start must therefore be at least 1.
        if (!text.isEmpty() && text.charAt(start - 1) != ' ') {
            return;
        }

        StringBuilder sb = new StringBuilder(text);
        final String textBeforeNextSymbol = text.substring(0, start);

        boolean replaceSpotted = false;
        // Group 0 makes the replaced range start at the dot. The bare form below uses group 1, so
        // its optional leading space is kept.
        MatchResult result = findNote(replacePattern.matcher(textBeforeNextSymbol), 0);
        if (!result.isFound && settings.isNoNarrExpcode()) {
            result = findNote(replacePatternNoExpcode.matcher(textBeforeNextSymbol), 1);
        }

        //replace
        if (result.isFound) {
            replaceSpotted = true;
            String narrativeNote = result.narrative.getNote();
            String replacement;
            if (NarrativePauseCodes.hasPauseCodes(narrativeNote)) {
                replacement = forceCodesProcessor.initPauseCodes(narrativeNote);
                sb.replace(result.matchBegin, result.matchEnd, replacement);
            } else {
                // A note starting in lowercase gets an uppercase first character
                // when the typed code starts with an uppercase one
                if (Character.isLowerCase(narrativeNote.charAt(0))) {
                    if (Character.isUpperCase(narrativeNote.charAt(0)) && Character
                            .isLowerCase(result.match.charAt(0))) {
                        char tmpChar = Character.toLowerCase(narrativeNote.charAt(0));
                        narrativeNote = tmpChar + narrativeNote.substring(1);
                    } else if (Character.isLowerCase(narrativeNote.charAt(0)) && Character
                            .isUpperCase(result.match.charAt(0))) {
                        char tmpChar = Character.toUpperCase(narrativeNote.charAt(0));
                        narrativeNote = tmpChar + narrativeNote.substring(1);
                    }
                }

                replacement = narrativeNote + " ";
                sb.replace(result.matchBegin, result.matchEnd, replacement);
            }

            // set cursor to the end of replacement (after space)
            start = result.matchBegin + replacement.length();
        }

        //update text if something was replaced
        if (replaceSpotted && !narrativeEt.getText().toString().equals(sb.toString())) {
            narrativeEt.setText(sb.toString());
            Selection.setSelection(narrativeEt.getEditableText(), start);
            forceCodesProcessor.setCursorPosition(start);
        }
        // Called on every pass, but it opens the dialog only while pause codes are pending.
        forceCodesProcessor.showPauseCodesDialog();
    }

    private MatchResult findNote(Matcher matcher, int group) {
        MatchResult result = new MatchResult();
        if (matcher.find()) {
            result.match = matcher.group(1);
            result.matchBegin = matcher.start(group);
            // The end is always that of the whole match, so the trailing space is replaced too.
            result.matchEnd = matcher.end();
            Narrative narrative = narrativeService.getNarrativeById(result.match);
            //we found some expcode, but it has empty note, do nothing
            if (narrative != null && !TextUtils.isEmpty(narrative.getNote())) {
                result.isFound = true;
                result.narrative = narrative;
            }
        }
        return result;
    }

    /**
     * Holds one lookup outcome. isFound is true only when the code names a narrative with a
     * non-empty note.
     */
    private class MatchResult {
        String match;
        int matchBegin;
        int matchEnd;
        boolean isFound;
        Narrative narrative;
    }
}
