/*
 * Turns the release-status flags of a DataFilter into a SQL condition fragment and into a
 * translated caption summarising the filter. Both methods only read the filter, so they can be
 * called in any order. Caption texts come from TranslationService keys and are combined through
 * StringUtils.format.
 */
package com.telvofen.time.core.utils;

import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

public final class FilterUtils {

    /**
     * Yields a condition only when unreleased items are requested and at least one releasable flag
     * is set. Only needNonReleaseable gives "releasable = 0", only needReleaseable gives
     * "releasable = 1", and both give "". Without needUnreleased, or with neither releasable flag,
     * the result is also "".
     */
    public static final String releaseableSubquery(DataFilter filter) {
        return filter.needUnreleased() && (filter.needNonReleaseable() || filter.needReleaseable()) ? (!filter.needReleaseable()?"releasable = 0":(!filter.needNonReleaseable()?"releasable = 1":"")) : "";
    }

    /**
     * Picks a caption from the four flags needReleaseable, needNonReleaseable, needReleased and
     * needConverted. Fourteen of the sixteen combinations have a branch; all four true or all four
     * false fall through to the empty string. With the FILTER_NO template, each caption names a
     * flag that is off: needReleaseable off gives RELEASABLE_CAPTION, needNonReleaseable off gives
     * UN_RELEASABLE_CAPTION, and both off give UNRELEASED_CAPTION. With FILTER_ONLY, the caption
     * names the one flag or flag pair still on.
     */
    public static String createReleasedStatusCaption(DataFilter dataFilter) {
        // FILTER_NO and FILTER_ONLY are templates; each branch formats one or two status captions
        // into one of them.
        String formatString = TranslationService.getTranslation(Translations.FILTER_NO);
        String onlyForString = TranslationService.getTranslation(Translations.FILTER_ONLY);
        String statusCaption = "";

        // Example: both releasable flags off, with released and converted on, gives FILTER_NO
        // formatted with UNRELEASED_CAPTION.
        if (!dataFilter.needReleaseable() && !dataFilter.needNonReleaseable() && (dataFilter.needReleased() && dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.UNRELEASED_CAPTION);
            statusCaption = StringUtils.format(formatString, caption);
        } else if (!dataFilter.needReleaseable() && dataFilter.needNonReleaseable() && (dataFilter.needReleased() && dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.RELEASABLE_CAPTION);
            statusCaption = StringUtils.format(formatString, caption);
        } else if (dataFilter.needReleaseable() && !dataFilter.needNonReleaseable() && (dataFilter.needReleased() && dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.UN_RELEASABLE_CAPTION);
            statusCaption = StringUtils.format(formatString, caption);
        } else if (!dataFilter.needReleaseable() && !dataFilter.needNonReleaseable() && (!dataFilter.needReleased() && dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.CONVERTED_CAPTION);
            statusCaption = StringUtils.format(onlyForString, caption);
        } else if (!dataFilter.needReleaseable() && dataFilter.needNonReleaseable() && (!dataFilter.needReleased() && dataFilter.needConverted())) {
            // Two flags off produce two FILTER_NO-formatted captions joined by ", ".
            String caption = TranslationService.getTranslation(Translations.RELEASABLE_CAPTION);
            statusCaption = StringUtils.format(formatString, caption) + ", ";
            statusCaption += StringUtils.format(formatString, TranslationService.getTranslation(Translations.RELEASED_CAPTION));
        } else if (dataFilter.needReleaseable() && !dataFilter.needNonReleaseable() && (!dataFilter.needReleased() && dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.UN_RELEASABLE_CAPTION);
            statusCaption = StringUtils.format(formatString, caption) + ", ";
            statusCaption += StringUtils.format(formatString, TranslationService.getTranslation(Translations.RELEASED_CAPTION));
        } else if (dataFilter.needReleaseable() && dataFilter.needNonReleaseable() && (!dataFilter.needReleased() && dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.RELEASED_CAPTION);
            statusCaption = StringUtils.format(formatString, caption);
        } else if (!dataFilter.needReleaseable() && !dataFilter.needNonReleaseable() && (dataFilter.needReleased() && !dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.RELEASED_CAPTION);
            statusCaption = StringUtils.format(onlyForString, caption);
        } else if (!dataFilter.needReleaseable() && dataFilter.needNonReleaseable() && (dataFilter.needReleased() && !dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.RELEASABLE_CAPTION);
            statusCaption = StringUtils.format(formatString, caption) + ", ";
            statusCaption += StringUtils.format(formatString, TranslationService.getTranslation(Translations.CONVERTED_CAPTION));
        } else if (dataFilter.needReleaseable() && !dataFilter.needNonReleaseable() && (dataFilter.needReleased() && !dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.UN_RELEASABLE_CAPTION);
            statusCaption = StringUtils.format(formatString, caption) + ", ";
            statusCaption += StringUtils.format(formatString, TranslationService.getTranslation(Translations.CONVERTED_CAPTION));
        } else if (dataFilter.needReleaseable() && dataFilter.needNonReleaseable() && (dataFilter.needReleased() && !dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.CONVERTED_CAPTION);
            statusCaption = StringUtils.format(formatString, caption);
        } else if (!dataFilter.needReleaseable() && dataFilter.needNonReleaseable() && (!dataFilter.needReleased() && !dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.UN_RELEASABLE_CAPTION);
            statusCaption = StringUtils.format(onlyForString, caption);
        } else if (dataFilter.needReleaseable() && !dataFilter.needNonReleaseable() && (!dataFilter.needReleased() && !dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.RELEASABLE_CAPTION);
            statusCaption = StringUtils.format(onlyForString, caption);
        } else if (dataFilter.needReleaseable() && dataFilter.needNonReleaseable() && (!dataFilter.needReleased() && !dataFilter.needConverted())) {
            String caption = TranslationService.getTranslation(Translations.UNRELEASED_CAPTION);
            statusCaption = StringUtils.format(onlyForString, caption);
        }

        return statusCaption;
    }

}
