/*
 * Entry time rounding. In RoundingService, round stores the rounded sum of manual adjustment and
 * interval time.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.GenericEntry;

public interface IRoundingService {
    long getRoundingIncrement(GenericEntry entry);

    long getTotalTimeForEntryIntervals(GenericEntry entry, boolean offlineData);

    void round(GenericEntry entry, boolean isOfflineData);
}
