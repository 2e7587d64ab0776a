/*
 * Builds SQLite query strings for time entries from a DataFilter's status flags (unreleased,
 * converted, released) and billing-type flags (billable, nonbillable, other). queryTotals joins
 * SELECT pieces with UNION ALL. Each piece returns a label, a summed amount, a workdate and a
 * second label for one status and billing-type pair. applyFilterForEntries builds a single SELECT
 * of whole Entry rows for one day. Every piece drops deleted rows and, unless
 * SettingsService.showWalledEntries() is true, walled rows. Billable entries are those with a
 * blank billable column or a Billable row whose list is '1'; nonbillable uses list '2' and other
 * uses list '3'.
 */
package com.telvofen.time.dao.helper;

import android.text.TextUtils;

import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.FilterUtils;

import org.joda.time.LocalDate;

/**
 * Stateless helper; all members are static and each call builds a fresh StringBuilder.
 */
public final class FilterQueryHelper {

    /**
     * Returns an empty string when the filter enables no status or no billing type, because every
     * piece needs one flag of each kind. Each enabled pair is emitted twice. The first three
     * blocks put the status in the first column and the billing type in the fourth. The last three
     * blocks swap them, so a caller can group by either column. For example, unreleased and
     * nonbillable yields ('unreleased', …, 'nonbillable') and ('nonbillable', …, 'unreleased').
     */
    public static String queryTotals(LocalDate start, LocalDate end, DataFilter filter, boolean onlyByDay) {
        String keyword;
        StringBuilder query = new StringBuilder();
        // The releaseable clause narrows only the unreleased condition. The keyword is " and "
        // only when the clause is non-empty, which keeps the condition free of a dangling "and".
        String releaseable = FilterUtils.releaseableSubquery(filter);
        if (!TextUtils.isEmpty(releaseable)){
            keyword = " and ";
        }
        else{
            keyword = "";
        }

        if (filter.needUnreleased()) {
            if (filter.needBillable()) {
                tryToAppendUnion(query);
                query.append(getCategoryForBillable("unreleased", start, end, "released = 0 and converted = 0" + keyword + releaseable, onlyByDay));
            }

            if (filter.needNonbillable()) {
                tryToAppendUnion(query);
                query.append(getCategoryForNonBillable("unreleased", start, end, "released = 0 and converted = 0" + keyword + releaseable, onlyByDay));
            }

            if (filter.needOther()) {
                tryToAppendUnion(query);
                query.append(getCategoryForOther("unreleased", start, end, "released = 0 and converted = 0" + keyword + releaseable, onlyByDay));
            }
        }
        if (filter.needConverted()) {
            if (filter.needBillable()) {
                tryToAppendUnion(query);
                query.append(getCategoryForBillable("converted", start, end, "converted = 1", onlyByDay));
            }
            if (filter.needNonbillable()) {
                tryToAppendUnion(query);
                query.append(getCategoryForNonBillable("converted", start, end, "converted = 1", onlyByDay));
            }
            if (filter.needOther()) {
                tryToAppendUnion(query);
                query.append(getCategoryForOther("converted", start, end, "converted = 1", onlyByDay));
            }
        }
        if (filter.needReleased()) {
            if (filter.needBillable()) {
                tryToAppendUnion(query);
                query.append(getCategoryForBillable("released", start, end, "released = 1 and converted = 0", onlyByDay));
            }
            if (filter.needNonbillable()) {
                tryToAppendUnion(query);
                query.append(getCategoryForNonBillable("released", start, end, "released = 1 and converted = 0", onlyByDay));
            }
            if (filter.needOther()){
                tryToAppendUnion(query);
                query.append(getCategoryForOther("released", start, end, "released = 1 and converted = 0", onlyByDay));

            }

        }

        // From here the pieces are labelled billing type first; getBillableForCategory comes last
        // and sums through a nested subquery.
        if (filter.needNonbillable()) {
            if (filter.needUnreleased()) {
                tryToAppendUnion(query);
                query.append(getNonBillableForCategory("unreleased", start, end, "released = 0  and converted = 0" + keyword + releaseable, onlyByDay));
            }
            if (filter.needConverted()) {
                tryToAppendUnion(query);
                query.append(getNonBillableForCategory("converted", start, end, "converted = 1", onlyByDay));
            }
            if (filter.needReleased()) {
                tryToAppendUnion(query);
                query.append(getNonBillableForCategory("released", start, end, "released = 1  and converted = 0", onlyByDay));
            }
        }
        if (filter.needOther()) {
            if (filter.needUnreleased()) {
                tryToAppendUnion(query);
                query.append(getOtherForCategory("unreleased", start, end, "released = 0  and converted = 0" + keyword + releaseable, onlyByDay));
            }
            if (filter.needConverted()) {
                tryToAppendUnion(query);
                query.append(getOtherForCategory("converted", start, end, "converted = 1", onlyByDay));
            }
            if (filter.needReleased()) {
                tryToAppendUnion(query);
                query.append(getOtherForCategory("released", start, end, "released = 1  and converted = 0", onlyByDay));
            }
        }
        if (filter.needBillable()) {
            if (filter.needUnreleased()) {
                tryToAppendUnion(query);
                query.append(getBillableForCategory("unreleased", start, end, "released = 0  and converted = 0" + keyword + releaseable, onlyByDay));
            }
            if (filter.needConverted()) {
                tryToAppendUnion(query);
                query.append(getBillableForCategory("converted", start, end, "converted = 1", onlyByDay));
            }
            if (filter.needReleased()) {
                tryToAppendUnion(query);
                query.append(getBillableForCategory("released", start, end, "released = 1  and converted = 0", onlyByDay));
            }
        }
        // The result holds no ORDER BY; row order follows the union order above.
        return query.toString();
    }

    /**
     * Adds the separator only when something has already been appended, so the union never begins
     * with UNION ALL.
     */
    private static void tryToAppendUnion(StringBuilder query) {
        if (query.length() > 0) {
            query.append(" UNION ALL ");
        }
    }

    /**
     * Totals for billable entries in one status category, with the category in the first column
     * and 'billable' in the fourth. The positional placeholders are filled by String.format at the
     * end. They are %1$s category, %2$s status condition, %3$s and %4$s the dates, and %5$s the
     * modulus 12.
     */
    private static String getCategoryForBillable(String category, LocalDate start, LocalDate end, String statusWhereCondition, boolean onlyByDay) {
        StringBuilder query = new StringBuilder();
        // "%%" survives String.format as a single "%", SQLite's modulo operator. Only rows whose
        // intervals string length is a multiple of 12 are counted; a length of 24 passes and 25
        // does not. BETWEEN includes both end dates, and yyyy-MM-dd text compares in date order.
        query.append("SELECT '%1$s', SUM(amount), workdate, ").append("'billable' ").append("FROM ").append("Entry").
                append(" WHERE %2$s AND ").append("deleted").append(" = 0 AND ")
                .append("workdate").
                append(" BETWEEN '%3$s' AND '%4$s' and (length(intervals) %% %5$s) = 0");
        // The setting is read each time a query is built, so a change applies to the next query.
        if (!SettingsService.showWalledEntries()) {
            query.append(" AND ").append("iswalled").append("=").append('0');
        }

        // The id subquery unions two sets, entries with a NULL or blank billable column and
        // entries joined to a Billable row with list '1'. The entry's _id must fall in either set.
        query.append(" AND _id IN (SELECT id FROM (");
        query.append("SELECT ").append("entry").append('.').append("_id").
                append(" as id FROM ").append("entry").append(" WHERE (")
                .append("billable").append(" IS NULL OR TRIM(").append("billable").append(") = ''").append(") ");
        query.append("UNION ALL ");
        query.append("SELECT ").append("entry").append('.').append("_id").append(" as id FROM ").
                append("entry").append(" JOIN ").
                append("billable").append(" WHERE (").append("entry").
                append('.').append("billable").append(" IS NOT NULL and trim(")
                .append("entry").append('.').append("billable").append(") != '')").
                append(" and ").append("entry").append('.')
                .append("billable").append(" = ").append("billable").append('.').
                append("id").append(" and ").append("billable").append('.')
                .append("list").append(" = '").append("1").append("'");

        query.append("))");

        // Without GROUP BY, SUM folds the whole date range into a single row; with it, there is
        // one row per workdate.
        if (onlyByDay) {
            query.append(" GROUP BY ").append("workdate");
        }
        // The status condition is passed as an argument, not as part of the format string, so any
        // "%" it holds is not read as a placeholder.
        return String.format(query.toString(), category, statusWhereCondition,
                start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd"), 12);
    }

    /**
     * Nonbillable totals per status category. The comma join with billable keeps only entries
     * whose billable id points to a list '2' row. Entries with a blank billable column therefore
     * never appear here.
     */
    private static String getCategoryForNonBillable(String category, LocalDate start, LocalDate end, String statusWhereCondition, boolean onlyByDay) {
        StringBuilder query = new StringBuilder();
        // Every placeholder in this fragment must stay matched by the five format arguments below.
        // An unescaped "%" added anywhere would break String.format.
        query.append("SELECT '%1$s', SUM(amount), workdate, ").append("'nonbillable' ").append("FROM ").append("Entry").
                append(", ").append("billable").append(" WHERE %2$s AND ").append("deleted").append(" = 0 AND ")
                .append("workdate").
                append(" BETWEEN '%3$s' AND '%4$s' ");
        if (!SettingsService.showWalledEntries()) {
            query.append(" AND ").append("iswalled").append("=").append('0');
        }

        // Written with "%%" so the format call emits a literal modulo.
        query.append(" and (length(intervals) %% %5$s) = 0 ");
        query.append(" AND ").append("entry").append('.')
                .append("billable").append(" = ").append("billable").append('.').
                append("id").append(" AND ").append("billable").append('.')
                .append("list").append(" = '").append("2").append("'");
        if (onlyByDay) {
            query.append(" GROUP BY ").append("workdate");
        }
        return String.format(query.toString(), category, statusWhereCondition,
                start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd"), 12);
    }

    /**
     * Same join shape as the nonbillable piece, but list '3' and the label 'probono'. The walled
     * filter comes after the join condition, which does not change the result because all clauses
     * are joined with AND.
     */
    private static String getCategoryForOther(String category, LocalDate start, LocalDate end, String statusWhereCondition, boolean onlyByDay) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT '%1$s', SUM(amount), workdate, ").append("'probono' ").append("FROM ").append("Entry").
                append(", ").append("billable").append(" WHERE %2$s AND ").append("deleted").append(" = 0 AND ")
                .append("workdate").
                append(" BETWEEN '%3$s' AND '%4$s' ");

        query.append(" and (length(intervals) %% %5$s) = 0");
        query.append(" AND ").append("entry").append('.')
                .append("billable").append(" = ").append("billable").append('.').
                append("id").append(" AND ").append("billable").append('.')
                .append("list").append(" = '").append("3").append("'");
        // The placement among AND clauses does not matter; only its presence does.
        if (!SettingsService.showWalledEntries()) {
            query.append(" AND ").append("iswalled").append("=").append('0');
        }

        if (onlyByDay) {
            query.append(" GROUP BY ").append("workdate");
        }
        return String.format(query.toString(), category, statusWhereCondition,
                start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd"), 12);
    }

    /**
     * Labels are reversed relative to getCategoryForNonBillable: 'nonbillable' first, the status
     * category fourth. The rows selected are the same.
     */
    private static String getNonBillableForCategory(String category, LocalDate start, LocalDate end, String statusWhereCondition, boolean onlyByDay) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT 'nonbillable', SUM(amount), workdate, ").append("'%1$s' ").append("FROM ").append("entry").
                append(", ").append("billable").
                append(" WHERE %2$s and ").append("entry").append('.')
                .append("billable").append(" = ").append("billable").append('.').append("id").append(" AND ").
                append("billable").append('.')
                .append("list").append(" = '").append("2").
                append("' and ").append("deleted").append(" = 0 AND ").
                append("workdate").append(" between '%3$s' and '%4$s' and (length(intervals) %% %5$s) = 0");
        if (!SettingsService.showWalledEntries()) {
            query.append(" AND ").append("iswalled").append("=").append('0');
        }

        if (onlyByDay) {
            query.append(" GROUP BY ").append("workdate");
        }
        return String.format(query.toString(), category, statusWhereCondition,
                start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd"), 12);
    }

    /**
     * Reversed-label counterpart of getCategoryForOther, selecting entries whose Billable row has
     * list '3'.
     */
    private static String getOtherForCategory(String category, LocalDate start, LocalDate end, String statusWhereCondition, boolean onlyByDay) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT 'probono', SUM(amount), workdate, ").append("'%1$s' ").append("FROM ").append("entry").
                append(", ").append("billable").
                   append(" WHERE %2$s and ").append("entry").append('.')
                .append("billable").append(" = ").append("billable").append('.').append("id").append(" AND ").
                append("billable").append('.')
                .append("list").append(" = '").append("3").
                append("' and ").append("deleted").append(" = 0 AND ").
                append("workdate").append(" between '%3$s' and '%4$s' and (length(intervals) %% %5$s) = 0");
        if (!SettingsService.showWalledEntries()) {
            query.append(" AND ").append("iswalled").append("=").append('0');
        }

        if (onlyByDay) {
            query.append(" GROUP BY ").append("workdate");
        }
        return String.format(query.toString(), category, statusWhereCondition,
                start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd"), 12);
    }

    /**
     * Billable totals with 'billable' first and the status category fourth. An inner UNION ALL
     * sums per workdate for blank-billable entries and for list '1' entries separately. The outer
     * query then adds those partial sums.
     */
    private static String getBillableForCategory(String category, LocalDate start, LocalDate end, String statusWhereCondition, boolean onlyByDay) {
        StringBuilder query = new StringBuilder();
        // The outer SUM adds the inner per-day totals. If one day has 3 from blank-billable
        // entries and 2 from list '1' entries, the inner rows 3 and 2 become 5.
        query.append("SELECT 'billable', SUM(total), workdate, ").append("'%1$s' ").append("FROM ")
                .append("(").append("SELECT SUM(").append("amount").
                        append(") as total, ").append("workdate").append(" FROM ").
                append("entry");

        // Blank means NULL or only whitespace after TRIM. Such entries take no join, so they
        // cannot be lost by a missing Billable row.
        query.append(" WHERE (").append("billable").append(" IS NULL OR TRIM(").append("billable").append(") = '')");
        query.append(" AND ").append("deleted").append(" = 0 AND ").
                append("workdate").append(" between '%3$s' and '%4$s' and (length(intervals) %% %5$s) = 0")
                .append("  and ").append("%2$s");
        if (!SettingsService.showWalledEntries()) {
            query.append(" AND ").append("iswalled").append("=").append('0');
        }
        query.append(" GROUP BY ").append("workdate");
        // Both inner branches group by workdate, so each contributes at most one row per day to
        // the outer sum.
        query.append(" UNION ALL ");
        query.append("SELECT SUM(").append("entry").append('.').append("amount").append(") as total, ").
                append("workdate").
                append(" FROM ").append("entry").append(" JOIN ").append("billable").append(" WHERE (")
                .append("entry").append('.').append("billable").append(" IS NOT NULL and trim(").append("entry").append('.').append("billable").append(") != '')").
                append(" and ").append("entry").append('.').append("billable").append(" = ").append("billable").append('.').
                append("id").append(" and ").append("billable").append('.').append("list").append(" = '")
                .append("1").append("' AND ").append("deleted").append(" = 0 AND ").
                append("entry").append('.').append("workdate").append(" between '%3$s' and '%4$s' and (length(intervals) %% %5$s) = 0")
                .append(" and ").append("%2$s");

        if (!SettingsService.showWalledEntries()) {
            query.append(" AND ").append("iswalled").append("=").append('0');
        }
        query.append(" GROUP BY ").append("workdate");
        query.append(")");

        // Without this, the outer SUM merges every day into one total for the whole range.
        if (onlyByDay) {
            query.append(" GROUP BY ").append("workdate");
        }
        return String.format(query.toString(), category, statusWhereCondition,
                start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd"), 12);
    }

    /**
     * Returns a query for the Entry rows of one day, ordered by modifydate. The two parenthesised
     * OR groups are added only when their flags do not cover every case. If no filter applies, the
     * result is just the day, deleted and walled checks.
     */
    public static String applyFilterForEntries(LocalDate date, DataFilter filter) {
        String keyword;
        // As in queryTotals, the releaseable clause is attached only to the unreleased branch,
        // joined with " and " when non-empty.
        String releaseable = FilterUtils.releaseableSubquery(filter);
        if (!TextUtils.isEmpty(releaseable)){
            keyword = " and ";
        }
        else{
            keyword = "";
        }
        StringBuilder query = new StringBuilder();
        query.append("select ").append("Entry").append(".* ");
        query.append("from ").append("Entry");
        // The Billable table is only needed when some billing type is filtered out
        boolean addJoin;
        // With all three billing types enabled, no billing condition is needed, so Billable is not
        // added to FROM.
        if ((filter.needBillable() && filter.needNonbillable() && filter.needOther())){
            addJoin = false;
        }
        else{
            addJoin = true;
            query.append(", ");
            query.append("Billable");
        }

        boolean addCondition = true;
        // The status group is skipped only when all five status and releaseability flags are set.
        // Otherwise the unreleased branch carries the releaseable clause.
        if (filter.needUnreleased() && filter.needReleased() && filter.needConverted() &&
                filter.needReleaseable() && filter.needNonReleaseable()){
            addCondition = false;
        }


        // The date is written inline as yyyy-MM-dd text and compared for equality with workdate.
        query.append(" WHERE ").append("workdate").append(" = '" + date.
                toString("yyyy-MM-dd") + "' and ").append("deleted").append(" = 0");
        if (!SettingsService.showWalledEntries()){
            query.append(" AND ").append("iswalled").append(" = ").append('0');
        }
        // Each enabled status adds one alternative joined by OR, so an entry matching any chosen
        // status is kept.
        if (addCondition) {
            boolean added = false;
            query.append(" and (");
            if (filter.needUnreleased()) {
                tryAppendOr(query, added);
                query.append("released").append(" = 0 and ").
                        append("converted").append(" = 0").append(keyword).append(releaseable);
                added = true;
            }
            if (filter.needConverted()) {
                tryAppendOr(query, added);
                query.append("converted").append(" = 1");
                added = true;
            }
            if (filter.needReleased()) {
                tryAppendOr(query, added);
                query.append("released").append(" = 1 and ").
                        append("converted").append(" = 0");

            }
            query.append(")");
        }
        // Entry is comma-joined with Billable here, so an entry can be repeated once per Billable
        // row. The billable branch filters by id rather than by that join.
        if (addJoin) {
            boolean added = false;
            query.append(" and (");
            if (filter.needBillable()) {
                tryAppendOr(query, added);
                // Uses the same blank-or-list-'1' id set as the totals queries.
                query.append("Entry").append('.').append("_id").append(" IN ").append(inBilllable());
                added = true;
            }

            if (filter.needNonbillable()) {
                tryAppendOr(query, added);
                query.append("(").append("Entry").append('.').append("billable").
                        append(" = ").append("Billable").append('.').append("id").
                        append(" AND ").append("Billable").append('.').append("list").append(" = '")
                        .append("2").append("')");
                added = true;
            }
            if (filter.needOther()) {
                tryAppendOr(query, added);
                query.append("(").append("Entry").append('.').append("billable").
                        append(" = ").append("Billable").append('.').append("id").
                        append(" AND ").append("Billable").append('.').append("list").append(" = '")
                        .append("3").append("')");
            }
            query.append(")");
        }
        // Grouping by Entry._id collapses the copies produced by the Billable join back to one row
        // per entry.
        query.append(" GROUP BY ").append("Entry").append('.').append("_id");
        query.append(" ORDER BY ").append("modifydate");
        return query.toString();
    }

    /**
     * Appends " OR " only when the flag is true, meaning an earlier alternative was already
     * written. The first alternative therefore has no leading OR.
     */
    private static void tryAppendOr(StringBuilder query, boolean firstCondition){
        if (firstCondition) {
            query.append(" OR ");
        }
    }

    /**
     * Returns a parenthesised subquery ready to follow IN. It selects the ids of entries with a
     * blank billable column plus the ids of entries whose Billable row has list '1'.
     */
    private static String inBilllable() {
        StringBuilder inQuery = new StringBuilder();
        inQuery.append("(SELECT id FROM (");
        inQuery.append("SELECT ").append("entry").append('.').append("_id").append(" as id FROM ").
                append("entry").append(" WHERE (").append("billable").append(" IS NULL OR TRIM(").append("billable").append(") = '')");
        inQuery.append(" UNION ALL ");
        inQuery.append("SELECT ").append("entry").append('.').append("_id").append(" as id FROM ").
                append("entry").append(" JOIN ").
                append("billable").append(" WHERE (").append("entry").
                append('.').append("billable").append(" IS NOT NULL and trim(").append("entry").append('.').append("billable").append(") != '')").
                append(" and ").append("entry").append('.').append("billable").append(" = ").append("billable").append('.').
                append("id").append(" and ").append("billable").append('.').
                append("list").append(" = '").append("1").append("'");
        inQuery.append("))");
        return inQuery.toString();
    }
}
