/*
 * Queries CapturedTime rows that await sync, that fall on one day, that belong to one proposed
 * entry, or that lie in a date range, and deletes rows that stopped before a cutoff. The per-day
 * query and the amount sum match rows that have a UTC start in UTC and all other rows by local
 * start. The count and the grouped sum use only the local start column. The three aggregates build
 * raw SQL joining CapturedTime to ProposedEntry on entryuid. They bind the date bounds as
 * yyyy-MM-dd'T'HH:mm:ss strings, and the grouped query reads the first ten characters of start as
 * the date.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.CapturedTime;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class CapturedTimeDAO extends BaseDteDAO<CapturedTime, String> {
    protected CapturedTimeDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CapturedTime.class);
    }

    /**
     * Returns the rows whose isSynchronized column is still false.
     */
    public List<CapturedTime> getCapturedTimesForSync() throws SQLException {
        return queryBuilder().where().eq("isSynchronized", false).query();
    }

    public List<CapturedTime> getCapturedTimesForDate(LocalDate date) throws SQLException {
        // The bounds cover the day in the default time zone. The UTC branch converts the same
        // instants: in UTC+2, for example, the 1st runs from 22:00 of the previous day to 21:59:59
        // UTC.
        DateTime startOfTheDay = date.toDateTime(new LocalTime(0, 0, 0));
        DateTime endOfTheDay = date.toDateTime(new LocalTime(23, 59, 59));

        // Both branches are built on the same Where object and joined by or(), so a row is tested
        // on only one of its two start columns.
        Where<CapturedTime, String> query = queryBuilder().where();
        query.or(
                //Items without a UTC start are matched by local start
                query.isNull("utcstart").and().between("start", startOfTheDay, endOfTheDay),
                //Items with a UTC start are matched in UTC
                query.isNotNull("utcstart").and().between("utcstart", startOfTheDay.withZone(DateTimeZone.UTC), endOfTheDay.withZone(DateTimeZone.UTC))
        );

        return query.query();
    }

    /**
     * Matches the entryuid column, which returns all captured times of one proposed entry.
     */
    public List<CapturedTime> getCapturedTimesForEntry(String proposedEntryId) throws SQLException {
        return queryBuilder().where().eq("entryuid", proposedEntryId).query();
    }

    /**
     * Sums amount over captured times from startDate to endDate inclusive. Only rows whose
     * proposed entry is not excluded, not of event type 996, not assigned and not deleted count.
     * The single result row has one column, which is null when nothing matches.
     */
    public String[] getCapturedTimeAmountForDates(LocalDate startDate, LocalDate endDate, Collection<String> excludedEntryIDs) throws SQLException {
        StringBuilder query = new StringBuilder();

        query.append("SELECT SUM(")
                .append("CapturedTime").append(".").append("amount")
                .append(") FROM ")
                .append("CapturedTime").append(" JOIN ").append("ProposedEntry")
                .append(" ON ")
                .append("CapturedTime").append(".").append("entryuid").append(" = ")
                .append("ProposedEntry").append(".").append("_id")
                .append(" WHERE ");
        // Excluded ids are written into the SQL as quoted literals with single quotes doubled,
        // because the ? placeholders are all used for dates. A null or empty collection adds no
        // filter. For example, ids a and o'b give _id NOT IN('a', 'o''b') AND.
        if (excludedEntryIDs != null && excludedEntryIDs.size() > 0) {
            query.append("ProposedEntry").append(".").append("_id")
                .append(" NOT IN(");

            boolean isStart = true;
            for (String value: excludedEntryIDs) {
                //Add "," to all not beginning values
                if (!isStart)
                    query.append(", ");
                isStart = false;
                //Add quotes around the need values
                query.append("'").append(value.replace("'", "''")).append("'");
            }
            query.append(") AND ");
        }

        // The four ? are bound in this order: the local start and end for the start column, then
        // the same instants converted to UTC for utcstart.
        query.append("(((")
                .append("CapturedTime").append(".").append("utcstart").append(" IS NULL) AND (")
                .append("CapturedTime").append(".").append("start").append(" BETWEEN ").append("?").append(" AND ").append("?").append(")")
                .append(") OR (")
                .append("(").append("CapturedTime").append(".").append("utcstart").append(" IS NOT NULL) AND (")
                .append("CapturedTime").append(".").append("utcstart").append(" BETWEEN ").append("?").append(" AND ").append("?").append(")")
                .append(")) AND ")
                .append("ProposedEntry").append(".").append("eventtypeid").append(" != ").append("996").append(" AND ")
                .append("ProposedEntry").append(".").append("assigned").append(" = ").append('0') //False
                .append(" AND ")
                .append("ProposedEntry").append(".").append("deleted").append(" = ").append('0') //False
                ;

        // The end bound is 23:59:59.999 on endDate, but the pattern drops milliseconds, so the
        // value sent is 23:59:59.
        return queryRaw(query.toString(),
                startDate.toDateTimeAtStartOfDay().toString("yyyy-MM-dd'T'HH:mm:ss"),
                endDate.toDateTime(new LocalTime(23, 59, 59, 999)).toString("yyyy-MM-dd'T'HH:mm:ss"),

                startDate.toDateTimeAtStartOfDay().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss"),
                endDate.toDateTime(new LocalTime(23, 59, 59, 999)).withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss")
        ).getFirstResult();
    }

    /**
     * Counts captured times in the range using the same exclusion, assigned and deleted filters as
     * the sum. Unlike the sum, it compares only the local start column and does not skip event
     * type 996.
     */
    public int getCapturedCountForDates(LocalDate startDate, LocalDate endDate, Collection<String> excludedEntryIDs) throws SQLException {
        StringBuilder query = new StringBuilder();

        query.append("SELECT COUNT(")
                .append("CapturedTime").append(".").append("amount")
                .append(") FROM ")
                .append("CapturedTime").append(" JOIN ").append("ProposedEntry")
                .append(" ON ")
                .append("CapturedTime").append(".").append("entryuid").append(" = ")
                .append("ProposedEntry").append(".").append("_id")
                .append(" WHERE ");
        if (excludedEntryIDs != null && excludedEntryIDs.size() > 0) {
            query.append("ProposedEntry").append(".").append("_id")
                    .append(" NOT IN(");

            boolean isStart = true;
            for (String value: excludedEntryIDs) {
                //Add "," to all not beginning values
                if (!isStart)
                    query.append(", ");
                isStart = false;
                //Add quotes around the need values
                query.append("'").append(value.replace("'", "''")).append("'");
            }
            query.append(") AND ");
        }

        query.append("CapturedTime").append(".").append("start").append(" BETWEEN ").append("?").append(" AND ").append("?")
                .append(" AND ")
                .append("ProposedEntry").append(".").append("assigned").append(" = ").append('0') //False
                .append(" AND ")
                .append("ProposedEntry").append(".").append("deleted").append(" = ").append('0') //False
                ;

        String[] result = queryRaw(query.toString(),
                startDate.toDateTimeAtStartOfDay().toString("yyyy-MM-dd'T'HH:mm:ss"),
                endDate.toDateTime(new LocalTime(23, 59, 59, 999)).toString("yyyy-MM-dd'T'HH:mm:ss")
        ).getFirstResult();

        // The first column of the first row is parsed as an int; an empty row or a null value
        // gives 0.
        if (result.length > 0 && result[0] != null)
            return Integer.parseInt(result[0]);
        else
            return 0;
    }

    /**
     * Returns one row per calendar day: the summed amount first, then the day as the first ten
     * characters of start (yyyy-MM-dd). The entry filters match the sum, but only the local start
     * column is used and there is no exclusion list.
     */
    public List<String[]> getCapturedTimeAmountForDatesGroupedByWorkDate(LocalDate startDate, LocalDate endDate) throws SQLException {
        StringBuilder query = new StringBuilder();

        query.append("SELECT SUM(")
                .append("CapturedTime").append(".").append("amount")
                .append("), SUBSTR(")
                .append("CapturedTime").append(".").append("start").append(", 1, 10)")
                .append(" as ").append("WorkDate")
                .append(" FROM ")
                .append("CapturedTime").append(" JOIN ").append("ProposedEntry")
                .append(" ON ")
                .append("CapturedTime").append(".").append("entryuid").append(" = ")
                .append("ProposedEntry").append(".").append("_id")
                .append(" WHERE ")
                .append("CapturedTime").append(".").append("start").append(" BETWEEN ").append("?").append(" AND ").append("?")
                .append(" AND ")
                .append("ProposedEntry").append(".").append("eventtypeid").append(" != ").append("996")
                .append(" AND ")
                .append("ProposedEntry").append(".").append("assigned").append(" = ").append('0') //False
                .append(" AND ")
                .append("ProposedEntry").append(".").append("deleted").append(" = ").append('0') //False
                .append(" GROUP BY WorkDate")
        ;

        return queryRaw(query.toString(),
                startDate.toDateTimeAtStartOfDay().toString("yyyy-MM-dd'T'HH:mm:ss"),
                endDate.toDateTime(new LocalTime(23, 59, 59, 999)).toString("yyyy-MM-dd'T'HH:mm:ss")
        ).getResults();
    }

    /**
     * First reads the distinct entryuid values of rows that stopped before the date, one object
     * per entry, and then deletes those rows, so the caller learns which entries lost captured
     * times.
     */
    public List<CapturedTime> deleteAndGetOldCapturedTime(DateTime date) throws SQLException {
        List<CapturedTime> res = queryBuilder().distinct().selectColumns("entryuid").where().lt("stop", date).query();

        // The delete runs only when the select found rows; both statements use the same condition,
        // stop < date.
        if (res.size() > 0) {
            DeleteBuilder<CapturedTime, String> deleteBuilder = deleteBuilder();
            deleteBuilder.where().lt("stop", date);
            deleteBuilder.delete();
        }

        return res;
    }
}
