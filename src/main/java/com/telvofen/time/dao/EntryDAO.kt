/*
 * Reads, counts, updates and deletes Entry rows through the inherited ORMLite-style builders and
 * raw SQL, covering sync state, today's and past entries, period and statistic totals, bulk
 * release, merge candidates and cleanup. Each method builds its own query from scratch and reads
 * SettingsService at call time, so no state is shared between calls and they can run in any order.
 * Many queries apply the same base filter: deleted = 0, billing = 0, an intervals length that is a
 * multiple of 12, and iswalled = 0 unless walled entries are shown. Several queries build SQL
 * strings by hand, and only some of them bind values through SelectArg or ? placeholders. The
 * totals queries return rows as string arrays whose first column is a tag naming the bucket.
 */
package com.telvofen.time.dao

import com.telvofen.time.core.model.DataFilter
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.EntryTemplate
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.dao.helper.FilterQueryHelper
import com.telvofen.time.synchronization.EntitiesCreatorServiceImpl
import com.j256.ormlite.dao.GenericRawResults
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.stmt.Where
import com.j256.ormlite.support.ConnectionSource
import org.joda.time.DateTime
import org.joda.time.LocalDate
import java.sql.SQLException
import java.util.Locale

/**
 * Adds no fields of its own; every query or update is built fresh on each call, so nothing is
 * cached between calls.
 */
class EntryDAO : GenericEntryDao<Entry> {

	constructor(connectionSource: ConnectionSource) : super(connectionSource, Entry::class.java)

	/**
	 * Rows whose isSynchronized flag is false; entriesForSyncCount and arePendingEntriesExist
	 * apply the same condition, so the list, the count and the boolean agree.
	 */
	val entriesForSync: List<Entry>
		get() {
			val entriesQuery = queryBuilder()
			entriesQuery.where().eq("isSynchronized", false)
			return entriesQuery.query()
		}

	val conflictedEntries: List<Entry>
		get() {
			val entriesQuery = queryBuilder()
			entriesQuery.where().eq("conflicted", true)
			return entriesQuery.query()
		}

	val entriesForSyncCount: Long
		get() {
			val entriesQuery = queryBuilder()
			entriesQuery.where().eq("isSynchronized", false)
			return entriesQuery.countOf()
		}

	/**
	 * Returns today's undeleted, non-billing entries whose intervals length is not a multiple of
	 * 12, which are exactly the rows that the day and period totals below leave out because they
	 * require length % 12 = 0.
	 */
	val entriesIntervalsStringWithOpenedIntervalsForCurrentDay: List<Entry>
		get() {
			val queryString = StringBuilder()

			// Produces a condition like (length(intervals) % 12) <> 0 and workdate = 'yyyy-MM-dd'
			// AND deleted=0 AND billing=0, with today's date written in as a literal. The getter
			// reads LocalDate.now() on every access, so a value read before midnight differs from
			// one read after.
			queryString.append("(").append("length").append("(").append("intervals").append(")" + " % ")
					.append(12).append(")" + " <> 0").append(" and ")
					.append("workdate").append(" = ").append("'").append(LocalDate.now().toString("yyyy-MM-dd")).append("'")
					.append(" AND ").append("deleted").append("=").append('0')
					.append(" AND ").append("billing").append("=").append('0')

			// With walled entries hidden, the extra condition drops walled rows; with them shown,
			// no condition is added, so walled and unwalled rows both pass.
			if (!SettingsService.showWalledEntries()) {
				queryString.append(" AND ").append("iswalled").append("=").append('0')
			}


			val entries = queryBuilder()
			entries.where().raw(queryString.toString())

			return entries.query()
		}

	/**
	 * Builds three SELECTs joined by UNION over Entry, EntryTemplate and ConflictedEntry, each
	 * returning the row id plus its client and matter ids. A row qualifies when its client or its
	 * matter points to a record whose isSynchronized column equals '0'. Only the Entry and
	 * ConflictedEntry parts carry a workdate range, so the SQL has four placeholders. UNION drops
	 * duplicate rows, and limit 1000 caps the combined result.
	 */
	val entriesIdsWhereValidationsNotSynchronized: GenericRawResults<Array<String>>
		get() {
			val unSyncValidationsQueryRaw = "select %1\$s,%3\$s,%7\$s from %2\$s " +
					"where (((%3\$s is not null and (select %4\$s from %5\$s where %6\$s = %3\$s) = %12\$s)) " +
					"or ((%7\$s is not null and (select %8\$s from %9\$s where %10\$s = %7\$s) = %12\$s)))" +
					" and %11\$s between ? and ? " +
					" union " +
					"select %13\$s,%3\$s,%7\$s from %14\$s " +
					"where (((%3\$s is not null and (select %4\$s from %5\$s where %6\$s = %3\$s) = %12\$s)) " +
					"or ((%7\$s is not null and (select %8\$s from %9\$s where %10\$s = %7\$s) = %12\$s))) " +
					" union " +
					"select %15\$s,%3\$s,%7\$s from %16\$s " +
					"where (((%3\$s is not null and (select %4\$s from %5\$s where %6\$s = %3\$s) = %12\$s)) " +
					"or ((%7\$s is not null and (select %8\$s from %9\$s where %10\$s = %7\$s) = %12\$s))) " +
					" and %17\$s between ? and ? " +
					"limit 1000"
			// Positional specifiers let one argument fill several places; for example %3$s becomes
			// client in every subquery and %12$s becomes the '0' that the isSynchronized
			// subselects compare against.
			val query = String.format(
					unSyncValidationsQueryRaw,
					*arrayOf<Any>(
							"Entry._id",
							"Entry",
							"client",
							"Client.isSynchronized",
							"Client",
							"Client.id",
							"matter",
							"Matter.isSynchronized",
							"Matter",
							"Matter._id",
							"Entry.workdate",
							'0',
							"EntryTemplate._id",
							"EntryTemplate",
							"ConflictedEntry._id",
							"ConflictedEntry",
							"ConflictedEntry.workdate"
					)
			)

			// An unlimited range falls back to 45 days
			val pastLimit = SettingsService.getEntryPastLimit()
			val futureLimit = SettingsService.getEntryFutureLimit()
			// Worked example: pastLimit 7 and futureLimit Int.MAX_VALUE give dateFrom = today
			// minus 7 days and dateTo = today plus 45 days, both formatted as yyyy-MM-dd strings.
			val dateFrom = LocalDate.now().minusDays(if (pastLimit == Int.MAX_VALUE) 45 else pastLimit).toString("yyyy-MM-dd")
			val dateTo = LocalDate.now().plusDays(if (futureLimit == Int.MAX_VALUE) 45 else futureLimit).toString("yyyy-MM-dd")
			// The range is passed twice because the first pair fills the Entry workdate
			// placeholders and the second pair fills the ConflictedEntry ones, in the order they
			// appear in the SQL.
			return queryRaw(
					query,
					dateFrom,
					dateTo,
					dateFrom,
					dateTo
			)
		}

	/**
	 * Selects today's entries that are not deleted, released, converted or billing and whose
	 * intervals string is at least 6 long. It excludes rows where the intervals length is exactly
	 * 12 and the first character compares >= '8'. The NOT wraps only those two conditions; the
	 * length >= 6 test stands outside it.
	 */
	fun getTodayEntriesFromTimesaverWithIntervals(): List<Entry> {
		val queryString = StringBuilder()

		queryString.append("deleted").append('=').append('0')
				.append(" AND ").append("released").append('=').append('0')
				.append(" AND ").append("converted").append('=').append('0')
				.append(" AND ").append("billing").append('=').append('0')
				.append(" AND ").append("workdate").append("=").append("'").append(LocalDate.now().toString("yyyy-MM-dd")).append('\'')
				.append(" AND NOT (").append("length").append('(').append("intervals").append(")=").append(12)
				.append(" AND ").append("substr").append('(').append("intervals").append(",1,1)>='8') AND ")
				.append("length").append('(').append("intervals")
				.append(") >= ").append(6)

		if (!SettingsService.showWalledEntries()){
			queryString.append(" AND ").append("iswalled").append("=").append('0')
		}

		val entries = queryBuilder()
		entries.where().raw(queryString.toString())

		return entries.query()
	}

	/**
	 * Applies the same status filters as getTodayEntriesFromTimesaverWithIntervals but places no
	 * condition on intervals, so rows of any intervals length are returned.
	 */
	val todaysEntriesForTimeSaver: List<Entry>
		get() {
			val entriesQuery = queryBuilder()
			val entriesSelectedForLimit = entriesQuery.where()
					.eq("workdate", LocalDate.now())
					.and().eq("deleted", false).and().eq("billing", false)
					.and().eq("released", false)
					.and().eq("converted", false)

			if (!SettingsService.showWalledEntries()) {
				entriesSelectedForLimit.and().eq("iswalled", false)
			}

			return entriesQuery.query()
		}

	/**
	 * Unlike the Time Saver queries, this does not filter on released or converted, so released
	 * and converted entries for the date are included.
	 */
	fun getEntriesByDateResults(date: LocalDate): List<Entry> {
		val entriesQuery = queryBuilder()
		val entriesSelectedForLimit = entriesQuery.where()
				.eq("workdate", date)
				.and().eq("deleted", false).and().eq("billing", false)

		if (!SettingsService.showWalledEntries()) {
			entriesSelectedForLimit.and().eq("iswalled", false)
		}
		entriesQuery.orderBy("modifydate", false) // Recently modified first

		return entriesQuery.query()
	}

	/**
	 * The SQL comes entirely from FilterQueryHelper and is run unbound. Each row is mapped with
	 * selectStarRowMapper, so the helper's query has to return rows shaped like SELECT * on the
	 * Entry table.
	 */
	fun getEntriesByDateResults(date: LocalDate, filter: DataFilter): List<Entry> {
		val queryRawString: String = FilterQueryHelper.applyFilterForEntries(date, filter)
		val rawResults = queryRaw(queryRawString)

		val entities = ArrayList<Entry>()
		val entitiesIterator = rawResults.closeableIterator()
		while (entitiesIterator.hasNext()) {
			entitiesIterator.moveToNext()
			val entity = selectStarRowMapper.mapRow(entitiesIterator.rawResults)
			entities.add(entity)
		}
		// Closes the iterator after the loop so that the underlying raw-results cursor is released
		// once every row has been mapped.
		entitiesIterator.close()

		return entities
	}

	/**
	 * between is inclusive at both ends, so from == to counts a single day.
	 */
	fun getEntriesCountByDatePeriod(from: LocalDate, to: LocalDate): Long {
		val entriesQuery = queryBuilder()
		val entriesSelectedForLimit = entriesQuery.where()
				.between("workdate", from, to)
				.and().eq("deleted", false).and().eq("billing", false)

		if (!SettingsService.showWalledEntries()) {
			entriesSelectedForLimit.and().eq("iswalled", false)
		}

		return entriesQuery.countOf()
	}

	/**
	 * Returns entries before today whose intervals length is not a multiple of 12, newest workdate
	 * first. Worked example: days = 3 gives workdate >= today minus 3 and < today, which covers
	 * the three previous days. Passing Int.MAX_VALUE drops the lower bound and searches all past
	 * days.
	 */
	fun getEntriesIntervalsStringWithOpenedIntervalsForPastDays(days: Int): List<Entry> {
		val queryString = StringBuilder()

		queryString.append("(").append("length").append("(").append("intervals").append(")" + " % ")
				.append(12).append(")" + " <> 0").append(" and ")

		if (days != Int.MAX_VALUE) {
			queryString.append("workdate").append(" >= ")
					.append("'").append(LocalDate.now().minusDays(days).toString("yyyy-MM-dd")).append("'")
					.append(" and ")
		}

		// The upper bound is strict, so today's rows never appear here; they are covered by
		// entriesIntervalsStringWithOpenedIntervalsForCurrentDay.
		queryString.append("workdate").append(" < ")
				.append("'").append(LocalDate.now().toString("yyyy-MM-dd")).append("'")
				.append(" AND ").append("deleted").append("=").append('0')
				.append(" AND ").append("billing").append("=").append('0')

		if (!SettingsService.showWalledEntries()) {
			queryString.append(" AND ").append("iswalled").append("=").append('0')
		}

		queryString.append(" order by ").append("workdate").append(" desc")

		val entries = queryBuilder()
		entries.where().raw(queryString.toString())

		return entries.query()
	}

	/**
	 * Runs the shared transfer condition and returns the rows; getEntriesCountForTransfer runs the
	 * same condition as a count, so both use identical filters.
	 */
	@Throws(SQLException::class)
	fun getEntriesForTransfer(client: Client?, matter: Matter?): List<Entry> {
		return queryForTransfer(client, matter).query()
	}

	@Throws(SQLException::class)
	fun getEntriesCountForTransfer(client: Client?, matter: Matter?): Long {
		return queryForTransfer(client, matter).countOf()
	}

	/**
	 * Each step leaves the Where ending in and(), so the next eq or isNull call completes the
	 * clause. The walled branch therefore appends eq(...).and() rather than and().eq(...).
	 * Swapping that order would leave a dangling AND or join two terms without one.
	 */
	private fun queryForTransfer(client: Client?, matter: Matter?): Where<Entry, String> {
		val queryBuilder = queryBuilder()
		val whereClause = queryBuilder.where()
				.eq("released", false)
				.and().eq("converted", false)
				.and().eq("deleted", false)
				.and().eq("billing", false)
				.and()

		if (!SettingsService.showWalledEntries()) {
			whereClause.eq("iswalled", false).and()
		}

		// A null client or matter is matched with IS NULL, so passing null selects only unassigned
		// rows, not rows with any client or matter. Non-null values are bound through SelectArg
		// rather than written into the SQL.
		whereClause.run {
			if (client != null) eq("client", SelectArg(client))
			else isNull("client")
		}.and().run {
			if (matter != null) eq("matter", SelectArg(matter))
			else isNull("matter")
		}

		return whereClause
	}

	/**
	 * Returns null in two cases: when the template has no currentEntryId, and when that entry no
	 * longer meets the filters, for example it is on another day, released, converted, deleted or
	 * billing.
	 */
	fun getEntryForTimeSaver(template: EntryTemplate): Entry? {
		val entryId = template.currentEntryId

		if (entryId != null) {

			val entriesQuery = queryBuilder()
			// like is given the id with no wildcard characters, and queryForFirst returns at most
			// one row.
			val entriesSelectedForLimit = entriesQuery.where()
					.like("_id", entryId)
					.and().eq("workdate", LocalDate.now())
					.and().eq("released", false)
					.and().eq("converted", false)
					.and().eq("deleted", false)
					.and().eq("billing", false)

			if (!SettingsService.showWalledEntries()) {
				entriesSelectedForLimit.and().eq("iswalled", false)
			}

			return entriesQuery.queryForFirst()
		}

		return null
	}

	/**
	 * Runs six UNION ALL branches, each yielding rows of tag, summed amount and workdate with one
	 * row per workdate that has matching entries. Days with no matching entries produce no row.
	 * Unreleased, converted and released split rows by status, and nonbillable and probono join
	 * Billable lists '2' and '3'. The billable branch adds entries with an empty billable value to
	 * entries linked to Billable list '1', then sums both per workdate.
	 */
	fun getPeriodTotals(
			from: LocalDate, to: LocalDate
	): List<Array<String>> {
		val query = prepareWeeklyQuery("unreleased", "released = 0 and converted = 0", from, to) +
				" UNION ALL " + prepareWeeklyQuery("converted", "converted = 1", from, to) +
				" UNION ALL " + prepareWeeklyQuery("released", "released = 1 and converted = 0", from, to) +
				" UNION ALL " + preparePeriodBillablePageQuery("nonbillable", "2", from, to) +
				" UNION ALL " + preparePeriodBillablePageQuery("probono", "3", from, to) +
				" UNION ALL " + String.format(
				"SELECT 'billable', SUM(total), workdate FROM (" +
						"SELECT SUM(amount) as total, workdate FROM entry WHERE (billable IS NULL OR TRIM(billable) = '') AND deleted = 0 AND billing = 0 AND workdate between '%1\$s' and '%2\$s' AND (length(intervals) %% %3\$s) = 0 and %4\$s GROUP BY workdate " +
						"UNION ALL " +
						"SELECT SUM(entry.amount) as total, workdate FROM entry JOIN billable WHERE (entry.billable IS NOT NULL and trim(entry.billable) != '') and entry.billable = billable.id and billable.list = '1' AND deleted = 0 AND entry.workdate between '%1\$s' and '%2\$s' and (length(intervals) %% %3\$s) = 0 and %4\$s GROUP BY workdate" +
						") GROUP BY workdate",
				from.toString("yyyy-MM-dd"),
				to.toString("yyyy-MM-dd"),
				12,
				if (SettingsService.showWalledEntries()) "1 = 1" else "iswalled=0"
		)

		val rawResults = queryRaw(query)
		return rawResults.results
	}

	/**
	 * Delegates the whole SQL to FilterQueryHelper.queryTotals with true as the last argument;
	 * getStatisticPageData(from, to, filter) calls it with false.
	 */
	fun getPeriodTotals(from: LocalDate, to: LocalDate, filter: DataFilter): List<Array<String>> {

		val queryStringBuilder = FilterQueryHelper.queryTotals(from, to, filter, true)

		val sql = queryStringBuilder.toString()
		val rawResults = queryRaw(sql)
		return rawResults.results
	}

	/**
	 * @return Totals for period through all the billable/nonbillable/probono etc. queries
	 */
	fun getStatisticPageData(from: LocalDate, to: LocalDate, filter: DataFilter): List<Array<String>> {
		val queryStringBuilder = FilterQueryHelper.queryTotals(from, to, filter, false)

		val sql = queryStringBuilder.toString()
		val rawResults = queryRaw(sql)
		return rawResults.results
	}

	/**
	 * @return Totals for period through all the billable/nonbillable/probono etc. queries
	 */
	fun getStatisticPageData(from: LocalDate, to: LocalDate): List<Array<String>> {

		// Mirrors getPeriodTotals without per-day grouping. Each branch is an aggregate with no
		// GROUP BY, so the result has exactly six rows, one per tag, and a tag with no matching
		// entries carries a null total. Callers should identify each row by its first column.
		val query = prepareStatisticPageQuery(
				"unreleased",
				"released = 0 and converted = 0",
				from,
				to
		) +
				" UNION ALL " + prepareStatisticPageQuery(
				"converted",
				"converted = 1",
				from,
				to
		) +
				" UNION ALL " + prepareStatisticPageQuery(
				"released",
				"released = 1 and converted = 0",
				from,
				to
		) +
				" UNION ALL " + prepareStatisticBillablePageQuery(
				"nonbillable",
				"2",
				from,
				to
		) +
				" UNION ALL " + prepareStatisticBillablePageQuery(
				"probono",
				"3",
				from,
				to
		) +
				" UNION ALL " + String.format(
				"SELECT 'billable', SUM(total) FROM (" +
						"SELECT SUM(amount) as total FROM entry WHERE (billable IS NULL OR TRIM(billable) = '' OR billable LIKE '%%temp%%') AND deleted = 0 AND billing = 0 AND workdate between '%1\$s' and '%2\$s' and (length(intervals) %% %3\$s) = 0 and %4\$s " +
						"UNION ALL " +
						"SELECT SUM(entry.amount) as total FROM entry JOIN billable WHERE (entry.billable IS NOT NULL and trim(entry.billable) != '') and entry.billable = billable.id and billable.list = '1' AND deleted = 0 AND entry.workdate between '%1\$s' and '%2\$s' and (length(intervals) %% %3\$s) = 0 and %4\$s" +
						")",
				from.toString("yyyy-MM-dd"),
				to.toString("yyyy-MM-dd"),
				12,
				if (SettingsService.showWalledEntries()) "1 = 1" else "iswalled=0"
		)

		val rawResults = queryRaw(query)
		return rawResults.results
	}

	/**
	 * For tag converted and clause converted = 1, the result reads SELECT 'converted',
	 * SUM(amount), workdate FROM Entry WHERE converted = 1 AND deleted=0 AND billing=0 …, followed
	 * by the date range, the intervals check and GROUP BY workdate. whereClause is written in
	 * verbatim, so it must be valid SQL.
	 */
	private fun prepareWeeklyQuery(tag: String,
	                               whereClause: String,
	                               from: LocalDate, to: LocalDate
	): String {
		val builder = StringBuilder()

		builder.append("SELECT ")
				.append("'").append(tag).append("'")
				.append(", SUM(").append("amount").append("), ")
				.append("workdate")
				.append(" FROM ")
				.append(Entry::class.java.simpleName)
				.append(" WHERE ")
				.append(whereClause)
				.append(" AND ")
				.append("deleted").append("=").append('0')
				.append(" AND ")
				.append("billing").append("=").append('0')

		if (!SettingsService.showWalledEntries()) {
			builder.append(" AND ").append("iswalled").append("=").append('0')
		}

		builder.append(" AND ")
				.append("workdate").append(" BETWEEN ").append("'")
				.append(from.toString("yyyy-MM-dd")).append("'")
				.append(" AND ").append("'").append(to.toString("yyyy-MM-dd")).append("'")
				.append(" AND (")
				.append("LENGTH").append('(').append("intervals").append(")")
				.append(" % ").append(12).append(")").append(" = 0")
				.append(" GROUP BY ").append("workdate")

		return builder.toString()
	}

	/**
	 * Same as prepareWeeklyQuery but without workdate in the select list and without GROUP BY, so
	 * it yields a single row per tag.
	 */
	private fun prepareStatisticPageQuery(tag: String,
	                                      whereClause: String,
	                                      from: LocalDate, to: LocalDate
	): String {
		val builder = StringBuilder()

		builder.append("SELECT ")
				.append("'").append(tag).append("'")
				.append(", SUM(").append("amount").append(")")
				.append(" FROM ")
				.append(Entry::class.java.simpleName)
				.append(" WHERE ")
				.append(whereClause)
				.append(" AND ")
				.append("deleted").append("=").append('0')
				.append(" AND ")
				.append("billing").append("=").append('0')

		if (!SettingsService.showWalledEntries()) {
			builder.append(" AND ").append("iswalled").append("=").append('0')
		}

		builder.append(" AND ").append("workdate").append(" BETWEEN ").append("'")
				.append(from.toString("yyyy-MM-dd")).append("'")
				.append(" AND ").append("'").append(to.toString("yyyy-MM-dd")).append("'").append(" AND (")
				.append("LENGTH").append('(').append("intervals").append(")")
				.append(" % ").append(12).append(")").append(" = 0")

		return builder.toString()
	}

	/**
	 * Joins Entry to Billable through Entry.billable = Billable.id and keeps rows whose
	 * Billable.list equals the given code, quoted as a string literal. Entries with no matching
	 * Billable row are left out.
	 */
	private fun prepareStatisticBillablePageQuery(tag: String,
	                                              billable: String,
	                                              from: LocalDate, to: LocalDate
	): String {
		val builder = StringBuilder()

		builder.append("SELECT ")
				.append("'").append(tag).append("'")
				.append(", SUM(").append("amount").append(")")

		builder.append(" FROM ")
				.append(Entry::class.java.simpleName)
				.append(", ")
				.append("Billable")
				.append(" WHERE ")
				.append(Entry::class.java.simpleName).append(".").append("billable")
				.append(" = ")
				.append("Billable").append(".").append("id")
				.append(" AND ")
				.append("Billable").append(".").append("list")
				.append(" = ").append("'").append(billable).append("'")
				.append(" AND ")
				.append("deleted").append("=").append('0')
				.append(" AND ")
				.append("billing").append("=").append('0')

		if (!SettingsService.showWalledEntries()) {
			builder.append(" AND ").append("iswalled").append("=").append('0')
		}

		builder.append(" AND ").append("workdate").append(" BETWEEN ").append("'")
				.append(from.toString("yyyy-MM-dd")).append("'")
				.append(" AND ").append("'").append(to.toString("yyyy-MM-dd")).append("'").append(" AND (")
				.append("LENGTH").append('(').append("intervals").append(")")
				.append(" % ").append(12).append(")").append(" = 0")

		return builder.toString()
	}

	/**
	 * The grouped counterpart of prepareStatisticBillablePageQuery, returning one row per workdate
	 * for getPeriodTotals.
	 */
	private fun preparePeriodBillablePageQuery(tag: String,
	                                           billable: String,
	                                           from: LocalDate, to: LocalDate
	): String {
		val builder = StringBuilder()

		builder.append("SELECT ")
				.append("'").append(tag).append("'")
				.append(", SUM(").append("amount").append("), ")
				.append("workdate")
				.append(" FROM ")
				.append(Entry::class.java.simpleName)
				.append(", ")
				.append("Billable")
				.append(" WHERE ")
				.append(Entry::class.java.simpleName).append(".").append("billable")
				.append(" = ")
				.append("Billable").append(".").append("id")
				.append(" AND ")
				.append("Billable").append(".").append("list")
				.append(" = ").append("'").append(billable).append("'")
				.append(" AND ")
				.append("deleted").append("=").append('0')
				.append(" AND ")
				.append("billing").append("=").append('0')

		if (!SettingsService.showWalledEntries()) {
			builder.append(" AND ").append("iswalled").append("=").append('0')
		}

		builder.append(" AND ").append("workdate").append(" BETWEEN ").append("'")
				.append(from.toString("yyyy-MM-dd")).append("'")
				.append(" AND ").append("'").append(to.toString("yyyy-MM-dd")).append("'").append(" AND (")
				.append("LENGTH").append('(').append("intervals").append(")")
				.append(" % ").append(12).append(")").append(" = 0").append(" GROUP BY ").append("workdate")

		return builder.toString()
	}

	/**
	 * Sums the day's amounts while excluding one entry, binding the date and the id as ?
	 * parameters. SUM gives NULL when no row matches, and that NULL is turned into 0. When
	 * tapTimeConvertion is true, only negative amounts are added up.
	 */
	fun getDayAmountWithoutEntry(date: LocalDate, entryId: String, tapTimeConvertion: Boolean): Long {
		val queryString = StringBuilder()

		queryString.append("select sum(").append("amount").append(")")
				.append(" from ").append(Entry::class.java.simpleName)
				.append(" where ")
				.append("workdate").append(" = ? and ")
				.append("_id").append(" != ? and ")
				.append("deleted").append(" = ").append('0')
				.append(" AND ")
				.append("billing").append(" = ").append('0')
				.append(" AND (")
				.append("LENGTH").append('(').append("intervals").append(")")
				.append(" % ").append(12).append(")").append(" = 0")

		if (!SettingsService.showWalledEntries()) {
			queryString.append(" AND ").append("iswalled").append("=").append('0')
		}

		if (tapTimeConvertion) {
			queryString.append(" AND ").append("amount").append("< 0")
		}

		val queryResult = queryRaw(queryString.toString(), date.toString("yyyy-MM-dd"), entryId)

		val resultArray = queryResult.firstResult

		// The raw result holds the sum as a string, so a missing sum shows up as a null array
		// element rather than as "0".
		return if (resultArray[0] == null) {
			0
		} else {
			resultArray[0].toLong()
		}
	}

	fun getDayAmount(date: LocalDate): Long {
		val queryString = StringBuilder()

		// total() returns 0.0 rather than null when no rows match. The result comes back as the
		// string "0.0", so it is read as a double first.
		queryString.append("select total(").append("amount").append(")")
				.append(" from ").append(Entry::class.java.simpleName)
				.append(" where ")
				.append("workdate").append(" = ? and ")
				.append("deleted").append(" = ").append('0')
				.append(" AND ")
				.append("billing").append(" = ").append('0')
				.append(" AND (")
				.append("LENGTH").append('(').append("intervals").append(")")
				.append(" % ").append(12).append(")").append(" = 0")

		if (!SettingsService.showWalledEntries()) {
			queryString.append(" AND ").append("iswalled").append("=").append('0')
		}

		val queryResult = queryRaw(queryString.toString(), date.toString("yyyy-MM-dd"))

		val resultArray = queryResult.firstResult

		// total() yields a decimal string such as "90.0", which is parsed as a double and then
		// truncated toward zero to 90.
		return resultArray[0].toDouble().toLong()
	}

	/**
	 * Marks matching rows as released, clears isSynchronized so they are picked up again by
	 * entriesForSync, and stamps releasedate with the current time. It returns the number of rows
	 * updated. Rows that are already released or converted, deleted, billing, or have intervals
	 * lengths that are not multiples of 12 are left unchanged.
	 */
	@Throws(SQLException::class)
	fun releaseEntriesForPeriod(from: LocalDate, to: LocalDate): Int {
		val updateBuilder = updateBuilder()

		updateBuilder.updateColumnValue("released", true)
		updateBuilder.updateColumnValue("isSynchronized", false)
		updateBuilder.updateColumnValue("releasedate", DateTime.now())

		val queryString = StringBuilder()

		queryString.append("workdate").append(" BETWEEN ? AND ?").append(" AND ")
				.append("released").append(" = 0").append(" AND ")
				.append("converted").append(" = 0").append(" AND (")
				.append("LENGTH").append('(').append("intervals").append(")")
				.append(" % ").append(12).append(")").append(" = 0")
				.append(" AND ").append("deleted").append("=").append('0')
				.append(" AND ").append("billing").append("=").append('0')

		if (!SettingsService.showWalledEntries()) {
			queryString.append(" AND ").append("iswalled").append("=").append('0')
		}

		// The two SelectArg values fill the BETWEEN placeholders in order, first the from date and
		// then the to date.
		updateBuilder.where().raw(queryString.toString(),
				SelectArg(SqlType.STRING, from.toString("yyyy-MM-dd")),
				SelectArg(SqlType.STRING, to.toString("yyyy-MM-dd"))
		)

		return updateBuilder.update()
	}

	/**
	 * Equivalent to entriesForSyncCount > 0, computed with a count rather than by loading rows.
	 */
	fun arePendingEntriesExist(): Boolean =
			queryBuilder().where()
					.eq("isSynchronized", false)
					.countOf() > 0

	/**
	 * Finds other unreleased, unconverted, non-conflicted entries on the same workdate that agree
	 * with entry on each listed field. workDate!! throws if the entry has no work date. Field
	 * names not recognised as client, matter or a user-field token add no condition.
	 */
	fun getMergeableEntries(mergeableFields: Array<String?>, entry: Entry): List<Entry> {
		val queryBuilder = StringBuilder()

		queryBuilder.append("workdate").append(" = '").append(entry.workDate!!.toString("yyyy-MM-dd")).append("'")
		queryBuilder.append(" AND ").append("_id").append(" <> '").append(entry.id).append("'")
		queryBuilder.append(" AND ").append("released").append(" = ").append('0')
		queryBuilder.append(" AND ").append("deleted").append(" = ").append('0')
		queryBuilder.append(" AND ").append("billing").append(" = ").append('0')
		queryBuilder.append(" AND ").append("converted").append(" = ").append('0')
		queryBuilder.append(" AND ").append("conflicted").append(" = ").append('0')
		queryBuilder.append(" AND (")
				.append("LENGTH").append('(').append("intervals").append(")")
				.append(" % ").append(12).append(")").append(" = 0")
		if (!SettingsService.showWalledEntries()) {
			queryBuilder.append(" AND ").append("iswalled").append(" = ").append('0')
		}

		val args = mutableListOf<Any?>()

		for (field in mergeableFields) {
			// Client and matter compare by primary key through a ? placeholder, or with IS NULL
			// when the entry has none, so an entry without a client only merges with other entries
			// without a client.
			if (EntitiesCreatorServiceImpl.FieldKeyType.CLIENT.value.equals(field, true)) {
				queryBuilder.append(" AND ").append("client")
				if (entry.client != null) {
					args.add(entry.client!!.primaryKey)
					queryBuilder.append(" = ?")
				} else {
					queryBuilder.append(" IS NULL")
				}
			} else if (EntitiesCreatorServiceImpl.FieldKeyType.MATTER.value.equals(field, true)) {
				queryBuilder.append(" AND ").append("matter")
				if (entry.matter != null) {
					args.add(entry.matter!!.primaryKey)
					queryBuilder.append(" = ?")
				} else {
					queryBuilder.append(" IS NULL")
				}
			} else if (field != null && Regex(EntitiesCreatorServiceImpl.FieldKeyType.USER_FIELD_VALUE.value).matches(field.lowercase(Locale.getDefault()))) {
				// Drops the first character of the token and parses the rest as an int; a
				// remainder that is not numeric throws NumberFormatException.
				val userFieldId = field.substring(1, field.length).toInt()
				val userFieldValue = entry.getUserFieldValue(userFieldId)
				// A null user-field value adds no condition, so that field then matches any value.
				// A non-null value is matched as a "field":"value" substring of the userfields
				// text, escaped with getConstraintEscaped and using ~ as the LIKE escape
				// character.
				if (userFieldValue != null) {
					queryBuilder.append(" AND ").append("userfields")
					queryBuilder.append(" LIKE '%")
							.append(getConstraintEscaped("\"$field\":\"$userFieldValue\""))
							.append("%' ESCAPE '")
							.append("~")
							.append("'")
				}
			}
		}

		// args were appended in the same order as the ? placeholders were written, so the
		// index-by-index conversion to SelectArg keeps each value bound to its own placeholder.
		val queryArgs = arrayOfNulls<SelectArg>(args.size)

		for (i in args.indices) {
			queryArgs[i] = SelectArg(SqlType.STRING, args[i])
		}

		// Inside run, this is the StringBuilder; the call queryBuilder() still reaches the DAO's
		// method because the local StringBuilder named queryBuilder cannot be invoked.
		return queryBuilder
				.run { queryBuilder().where().raw(this.toString(), *queryArgs) }
				.query()
	}

	/**
	 * Looks at both Entry and EntryTemplate rows for the client and matter pair and returns the
	 * userfields of the most recently modified one. It returns null when neither table has such a
	 * row. UNION also collapses rows that are identical in all four selected columns.
	 */
	@Throws(SQLException::class)
	fun getLastGenericEntryUserFieldsWithClientAndMatter(client: Client, matter: Matter): Array<String>? {
		val queryString = StringBuilder()

		queryString.append("SELECT ").append("userfields").append(" FROM").append("(")
				.append(" SELECT ").append("userfields").append(", ").append("modifydate")
				.append(", ").append("client").append(", ").append("matter")
				.append(" FROM ").append(Entry::class.java.simpleName)
				.append(" UNION SELECT ").append("userfields").append(", ").append("modifydate")
				.append(", ").append("client").append(", ").append("matter")
				.append(" FROM ").append(EntryTemplate::class.java.simpleName)
				.append(") ")
				.append("WHERE ").append("client").append(" = ? ")
				.append("AND ").append("matter").append(" = ? ")
				.append("ORDER BY ").append("modifydate").append(" DESC LIMIT 1")

		val cursor = queryRaw(queryString.toString(), client.primaryKey, matter.primaryKey)

		return cursor.firstResult
	}

	/**
	 * Shared by unreleasedEntriesExistForDate and getUnreleasedEntriesForDate, so the existence
	 * check and the list always use the same filters. The ordering has no effect on the count.
	 */
	private fun unreleasedEntriesQueryBuilder(date: LocalDate): QueryBuilder<Entry, String> {
		val queryBuilder = queryBuilder()
		val whereClause = queryBuilder.where()
				.eq("workdate", date)
				.and().eq("deleted", false)
				.and().eq("billing", false)
				.and().eq("released", false)
				.and().eq("converted", false)

		if (!SettingsService.showWalledEntries()) {
			whereClause.and().eq("iswalled", false)
		}

		queryBuilder.orderBy("modifydate", false)
		return queryBuilder
	}

	@Throws(SQLException::class)
	fun unreleasedEntriesExistForDate(date: LocalDate): Boolean = unreleasedEntriesQueryBuilder(date).countOf() > 0

	@Throws(SQLException::class)
	fun getUnreleasedEntriesForDate(date: LocalDate): List<Entry> = unreleasedEntriesQueryBuilder(date).query()

	/**
	 * Deletes only rows dated strictly before date that are already synchronized, so
	 * unsynchronized rows are kept whatever their age. Returns the number of rows deleted.
	 */
	fun deleteOldEntries(date: LocalDate): Int {
		return deleteBuilder().apply {
			where().lt("workdate", date).and().eq("isSynchronized", true)
		}.delete()
	}
}
