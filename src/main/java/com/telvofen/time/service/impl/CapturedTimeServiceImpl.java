/*
 * Reads captured-time figures through the captured-time DAO. On failure it passes the exception to
 * ExceptionHandler and returns a neutral default: an empty list, an empty map, or 0. Totals arrive
 * from the DAO as strings and are parsed to long. A value of -1 marks a range or day with no
 * captured entries at all, as opposed to 0 for entries that exist but have no summed amount.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.core.model.entity.CapturedTime;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.CapturedTimeService;
import com.telvofen.time.utils.ExceptionHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class CapturedTimeServiceImpl extends AbstractDatabaseService implements CapturedTimeService {

    private static final Logger LOG = Logger.getLogger(CapturedTimeServiceImpl.class.getSimpleName(),
            TelvoFenLoggerFactory.getInstance());

    @Override
    public List<CapturedTime> getCapturedTimesForSync() {
        try {
            return getDatabaseHelper().getCapturedTimeDAO().getCapturedTimesForSync();
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
            return Collections.emptyList();
        }
    }

    @Override
    public long getCapturedTimeAmountForDates(LocalDate startDate, LocalDate endDate) {
        return getCapturedTimeAmountForDates(startDate, endDate, null);
    }

    @Override
    public long getCapturedTimeAmountForDates(LocalDate startDate, LocalDate endDate, Collection<String> billableCategoryIds) {
        try {
            final String[] result =
                    getDatabaseHelper().getCapturedTimeDAO().getCapturedTimeAmountForDates(startDate, endDate, billableCategoryIds);
            // Only the first column is read. A null or missing sum falls through to a row count:
            // no rows gives -1 and some rows give 0, so callers can tell an empty range from a
            // zero total. A non-numeric sum throws NumberFormatException, which the catch turns
            // into 0.
            if (result.length > 0 && result[0] != null) {
                return Long.parseLong(result[0]);
            }
            final long count =
                    getDatabaseHelper().getCapturedTimeDAO().getCapturedCountForDates(startDate, endDate, billableCategoryIds);
            return count == 0 ? -1 : 0;
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
            return 0;
        }
    }

    @Override
    public Map<String, Long> getCapturedTimeAmountForDatesGroupedByWorkDate(LocalDate startDate, LocalDate endDate) {
        try {
            Map<String, Long> amountPerDay = new HashMap<String, Long>();

            final List<String[]> result =
                    getDatabaseHelper().getCapturedTimeDAO().getCapturedTimeAmountForDatesGroupedByWorkDate(startDate, endDate);
            // Column 0 is read as the amount and column 1 as the date key. Rows with a null amount
            // are skipped.
            for (String[] s : result) {
                if (s.length > 0 && s[0] != null) {
                    amountPerDay.put(s[1], Long.parseLong(s[0]));
                }
            }

            // For short ranges, fill in missing days: 0 if captured entries exist, -1 if none
            if (Days.daysBetween(startDate, endDate).getDays() < 10) {
                // Walks startDate forward one day at a time up to and including endDate, running
                // one count query for each missing or zero day. If endDate is before startDate the
                // loop never runs. For example, a three-day range where only the first day has 90
                // ends with that day at 90 and the other two at 0 or -1.
                while (Days.daysBetween(startDate, endDate).getDays() >= 0) {
                    // Keys use yyyy-MM-dd, so the lookup finds a DAO row only when the DAO's date
                    // column uses the same text form.
                    String date = startDate.toString("yyyy-MM-dd");
                    final Long longValue = amountPerDay.get(date);
                    if (longValue == null || longValue == 0) {
                        final long count = getDatabaseHelper().getCapturedTimeDAO().getCapturedCountForDates(startDate, startDate, null);
                        long time = 0;
                        if (count <= 0) {
                            time = -1;
                        }
                        amountPerDay.put(date, time);
                    }
                    // LocalDate is immutable, so reassigning the parameter advances the loop
                    // without affecting the caller's date.
                    startDate = startDate.plus(Days.days(1));
                }
            }

            return amountPerDay;
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
            return Collections.emptyMap();
        }
    }

    @Override
    public long getCapturedTimesCount() {
        try {
            return getDatabaseHelper().getCapturedTimeDAO().countOf();
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
            return 0;
        }
    }
}
