/*
 * Supplies a limit counted in days; EntryFutureLimitProvider computes one from the time settings.
 */
package com.telvofen.time.core.settings;

public interface IDaysLimitProvider {
    int getLimit();
}
