package com.telvofen.time.workflows.duplicate;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;
import com.telvofen.time.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the count found under valueKey into a message, such as "3 time entries duplicated": the
 * message's first placeholder takes the count and the second the singular or plural noun. The
 * prefix goes before it, and the text is passed on as the value.
 */
public class CountMessageFormattingStep implements IWorkflowStep {
    private final String message;
    private final String singular;
    private final String plural;
    private final String prefix;
    private final String valueKey;
    private final IBundleBuilder bundleBuilder;
    private final ILog log;
    private final List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    public CountMessageFormattingStep(String message, String singular, String plural, String prefix, String valueKey,
                                      IBundleBuilder bundleBuilder, ILog log) {
        this.message = message;
        this.singular = singular;
        this.plural = plural;
        this.prefix = prefix;
        this.valueKey = valueKey;
        this.bundleBuilder = bundleBuilder;
        this.log = log;
    }

    @Override
    public void execute(IResultBundle bundle) {
        Object value = bundle.get(valueKey);
        // Any Number is accepted and truncated to int. A missing or non-numeric value ends the
        // step with an error.
        if (value instanceof Number) {
            int count = ((Number) value).intValue();
            // translations mark their placeholders with %s, as TranslationService expects
            String pattern = message;
            // Placeholders are numbered left to right, e.g. "%s %s duplicated" becomes "{0} {1}
            // duplicated". Each pass removes one "%s", so the loop ends.
            for (int i = 0; pattern.contains("%s"); i++) {
                pattern = pattern.replaceFirst("%s", "{" + i + "}");
            }
            // Only a count of exactly 1 takes the singular; 0 takes the plural. Example: 3 gives
            // "3 time entries duplicated" after the prefix.
            String text = prefix + StringUtils.format(pattern, String.valueOf(count), count == 1 ? singular : plural);
            bundleBuilder.basedOn(bundle).withSuccess().withAction("next").withValue(text)
                    .emit(resultCallbacks);
        } else {
            String errorMessage = "Unexpected error: invalid request in " + CountMessageFormattingStep.class.getName();
            log.error(errorMessage);
            bundleBuilder.withError().withValue(errorMessage).emit(resultCallbacks);
        }
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
