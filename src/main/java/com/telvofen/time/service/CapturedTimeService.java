/*
 * Read-only queries over captured time: summed amounts for a date range, optionally leaving out a
 * collection of ids, per-work-date totals keyed by string, an overall count, and the records to
 * send during sync.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.CapturedTime;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public interface CapturedTimeService {

    long getCapturedTimeAmountForDates(LocalDate startDate, LocalDate endDate);

    long getCapturedTimeAmountForDates(LocalDate startDate, LocalDate endDate, Collection<String> exclude);

    Map<String, Long> getCapturedTimeAmountForDatesGroupedByWorkDate(LocalDate startDate, LocalDate endDate);

    long getCapturedTimesCount();

    List<CapturedTime> getCapturedTimesForSync();

}
