/*
 * Implements the entry service on top of the DAOs reached through getDatabaseHelper(); most public
 * methods wrap their database work in a try block that logs through ExceptionHandler and returns
 * null, zero, false or an empty collection on failure. Daily totals and statistics combine per-day
 * DAO rows, each a string array of type, amount and date, with the live amount of the entry now on
 * TimerService, so running time appears before it is stored. Saving stamps metadata, recomputes
 * the rounded amount, derives the billable from the entry's validations and refuses a write whose
 * autoRef is lower than the stored row's. Conflict methods compare a local and a server version
 * field by field, merge methods fold other entries or proposed entries into one entry, and
 * housekeeping methods remove old entries and validation rows no entry or template still
 * references.
 */
package com.telvofen.time.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.core.model.entity.AbstractEntry;
import com.telvofen.time.core.model.entity.Billable;
import com.telvofen.time.core.model.entity.CapturedTime;
import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.ConflictedEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.model.entity.UserFieldValue;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.model.udf.BooleanUserField;
import com.telvofen.time.core.model.udf.UFResultHolder;
import com.telvofen.time.core.model.udf.UserField;
import com.telvofen.time.core.model.udf.ValidationUserField;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.EqualsUtil;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.MappingUtils;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.core.utils.UDFUtils;
import com.telvofen.time.dao.BaseDteDAO;
import com.telvofen.time.service.EntryService;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.EntryConverter;
import com.telvofen.time.ui.formatters.IdNameFormatter;
import com.telvofen.time.ui.model.DailyTotal;
import com.telvofen.time.ui.model.Total;
import com.telvofen.time.ui.view.chart.StatisticChartView;
import com.telvofen.time.utils.EntryUtils;
import com.telvofen.time.utils.ExceptionHandler;
import com.telvofen.time.utils.ProposedEntryUtils;
import com.telvofen.time.utils.comment.HelperFunctions;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Сервис для управления Entry
 */
public class EntryServiceImpl extends GenericEntryServiceImpl<Entry> implements EntryService {
	/**
	 * Log4j logger named by the class's simple name and built through the app's logger factory;
	 * catch blocks pass it to ExceptionHandler.handleException or trace through it directly.
	 */
	private final static Logger LOG = Logger.getLogger(EntryServiceImpl.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	/**
	 * Three entry states, exposed as a nested public enum so callers can refer to them as
	 * EntryServiceImpl.EntryType.
	 */
	public enum EntryType {
		RELEASED, UNRELEASED, CONVERTED
	}

	//singleton
	private EntryServiceImpl() {
	}

	/**
	 * Supplies the version, original application and application names that saveEntry stamps on
	 * each entry before writing it.
	 */
	private DeviceUtils deviceUtils = DeviceUtils.getInstance();

	/**
	 * Loads the row by primary key, then refreshes its operator and timekeeper from their own
	 * tables so their fields are filled and not only their ids. Null comes back both when no row
	 * has the id and when any step throws.
	 */
	@Override
	public Entry getEntryById(String id) {
		try {
			Entry entry = getDatabaseHelper().getEntryDAO().queryForId(id);
			if (entry != null) {
				getDatabaseHelper().getOperatorDAO().refresh(entry.getOperator());
				getDatabaseHelper().getTimekeeperDAO().refresh(entry.getTimekeeper());
			}
			return entry;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return null;
		}
	}

	/**
	 * The table depends on the runtime type: a ConflictedEntry is removed from the conflicted
	 * table alone, while a plain Entry is removed from the entry table together with its
	 * conflicted copy built by ConflictedEntry.fromEntry, so no conflict row outlives its entry.
	 * Errors are logged and swallowed, so callers get no failure signal.
	 */
	@Override
	public void deleteEntry(Entry entry) {
		try {
			if(entry instanceof ConflictedEntry) {
				getDatabaseHelper().getConflictedEntryDAO().delete((ConflictedEntry)entry);
			} else {
				getDatabaseHelper().getEntryDAO().delete(entry);
				getDatabaseHelper().getConflictedEntryDAO().delete(ConflictedEntry.fromEntry(entry));
			}
		} catch(Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
		}
	}

	/**
	 * An applied filter selects the filtered DAO query, otherwise all entries of the date are
	 * read. Failure returns null rather than an empty list, so callers must check for it.
	 */
	@Override
	public List<Entry> getEntriesByDateResults(LocalDate date, DataFilter dataFilter) {
		try {
			return dataFilter.isApplyed() ? getDatabaseHelper().getEntryDAO().getEntriesByDateResults(date, dataFilter) :
					getDatabaseHelper().getEntryDAO().getEntriesByDateResults(date);
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return null;
		}
	}

	/**
	 * Returns one DailyTotal per day of the seven-day week starting at begin, sorted by date,
	 * adding empty totals for days without any data.
	 */
	@Override
	public List<DailyTotal> getWeekTotals(LocalDate begin, DataFilter dataFilter, boolean isAddCapturedTime,
										  boolean isForceSingleInterval) {
		try {
			// begin plus six is the inclusive last day, so a week beginning on the 1st covers the
			// 1st through the 7th.
			LocalDate end = begin.plusDays(6);
			List<String[]> totals = dataFilter.isApplyed() ? getDatabaseHelper().getEntryDAO().getPeriodTotals(begin, end, dataFilter) :
					getDatabaseHelper().getEntryDAO().getPeriodTotals(begin, end);

			Map<String, DailyTotal> result = preprocessTotals(totals, begin, end, dataFilter, isAddCapturedTime,
					isForceSingleInterval);

			//заполним дни, когда не работали
			LocalDate workDate;
			// Days with neither entry rows nor captured time get a DailyTotal carrying only its
			// date. The map is keyed by the DAO's date strings, so this lookup relies on those
			// strings having the same yyyy-MM-dd form as the key built below.
			for (int i = 0; i < 7; i++) {
				workDate = begin.plusDays(i);
				String key = workDate.toString("yyyy-MM-dd");
				if (!result.containsKey(key)) {
					DailyTotal dailyTotal = new DailyTotal();
					dailyTotal.setDate(workDate);
					result.put(key, dailyTotal);
				}
			}

			//а теперь все перемолотим в список
			ArrayList<DailyTotal> resultTotals = new ArrayList<DailyTotal>(result.values());
			// HashMap values have no order, so the list is sorted by date; if begin is a Monday
			// and rows exist only for Monday and Wednesday, the result still runs Monday to Sunday
			// with five empty days.
			Collections.sort(resultTotals, (arg0, arg1) -> arg0.getDate().compareTo(arg1.getDate()));

			return resultTotals;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return Collections.emptyList();
		}
	}

	/**
	 * Same aggregation as getWeekTotals but without filling empty days: only dates that had rows
	 * or captured time appear, re-keyed by their LocalDate instead of the date string. An empty
	 * map comes back on failure.
	 */
	@Override
	public Map<LocalDate/*workDate*/, DailyTotal> getPeriodTotals(LocalDate begin, LocalDate end, DataFilter dataFilter,
																  boolean isAddCapturedTime,
																  boolean isForceSingleInterval) {
		try {
			List<String[]> totals = dataFilter.isApplyed() ? getDatabaseHelper().getEntryDAO().getPeriodTotals(begin, end, dataFilter) :
					getDatabaseHelper().getEntryDAO().getPeriodTotals(begin, end);

			Map<String, DailyTotal> result = preprocessTotals(totals, begin, end, dataFilter, isAddCapturedTime,
					isForceSingleInterval);

			Map<LocalDate, DailyTotal> dailyTotalMap = new HashMap<LocalDate, DailyTotal>();
			for (Map.Entry<String, DailyTotal> entry : result.entrySet()) {
				dailyTotalMap.put(entry.getValue().getDate(), entry.getValue());
			}

			return dailyTotalMap;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return Collections.emptyMap();
		}
	}

	/**
	 * Turns DAO rows shaped [type, amount, date] into one DailyTotal per date string. The
	 * running-entry step runs first because it may edit or append rows for the live timer, so
	 * totals must be a mutable list; captured time is applied last when requested.
	 */
	private Map<String, DailyTotal> preprocessTotals(List<String[]> totals, LocalDate begin, LocalDate end,
													DataFilter dataFilter, boolean isAddCapturedTime,
													boolean forceSingleInterval) {
		//сразу проверяем текущую запись
		Map<String, DailyTotal> result = preprocesTotalForRunningEntry(totals, begin, end, dataFilter, forceSingleInterval);

		DailyTotal dailyTotal;
		// Each row adds its amount to the bucket named by its type, and several rows with the same
		// date accumulate into one DailyTotal; rows [released, 60, d] and [unreleased, 30, d] give
		// released 60 and unreleased 30 for day d.
		for (String[] intermediateTotal : totals) {
			String type = intermediateTotal[0];
			String total = intermediateTotal[1];
			String dateStr = intermediateTotal[2];

			LocalDate workDate = DateUtils.getDbDate(dateStr);
			dailyTotal = result.get(dateStr);
			if (dailyTotal == null) {
				dailyTotal = new DailyTotal();
				Total totalObj = new Total();
				dailyTotal.setDate(workDate);
				dailyTotal.setTotal(totalObj);
			}

			// Long.valueOf throws on a null or non-numeric amount; the callers' catch then turns
			// the whole result into an empty collection.
			long value = Long.valueOf(total);
			// Any other type, including the literal "billable" that the running-entry step
			// appends, falls through to addBillable.
			if ("converted".equals(type)) {
				dailyTotal.getTotal().addConverted(value);
			} else if ("released".equals(type)) {
				dailyTotal.getTotal().addReleased(value);
			} else if ("unreleased".equals(type)) {
				dailyTotal.getTotal().addUnreleased(value);
			} else if ("nonbillable".equals(type)) {
				dailyTotal.getTotal().addNonBillable(value);
			} else if ("probono".equals(type)) {
				dailyTotal.getTotal().addProbono(value);
			} else {
				dailyTotal.getTotal().addBillable(value);
			}

			result.put(dateStr, dailyTotal);
		}
		// Captured amounts are set with setCaptured, replacing any captured value already on the
		// day. A date that has captured time but no entry rows gets a new DailyTotal so it still
		// appears.
		if (isAddCapturedTime) {
			Map<String, Long> capturedTimeMap =
					ServiceManager.getCapturedTimeService().getCapturedTimeAmountForDatesGroupedByWorkDate(begin, end);
			for (Map.Entry<String, Long> capturedTimeEntry : capturedTimeMap.entrySet()) {
				DailyTotal total=result.get(capturedTimeEntry.getKey());
				if(total!=null)
					total.getTotal().setCaptured(capturedTimeEntry.getValue());
				else{
					total=new DailyTotal();
					Total total1=new Total();
					total.setDate(DateUtils.getDbDate(capturedTimeEntry.getKey()));
					total.setTotal(total1);
					total1.setCaptured(capturedTimeEntry.getValue());
					result.put(capturedTimeEntry.getKey(),total);
				}
			}
		}
		return result;
	}

	/**
	 * Folds the amount of the entry now on the timer into the DAO rows, editing matching rows in
	 * place or appending new ones. The map it returns is created empty and nothing is put into it,
	 * so preprocessTotals sees the timer's time only through the changed rows.
	 */
	private Map<String, DailyTotal> preprocesTotalForRunningEntry(List<String[]> results, LocalDate begin, LocalDate end,
																 DataFilter dataFilter, boolean forceSingleInterval) {

		final Map<String, DailyTotal> dailyTotals = new HashMap<String, DailyTotal>();

		TimerService timerService = TimerService.getTimerService();
		boolean isTimerRunning = timerService.isTimerRunning();
		// With no running timer the rows are left as they are.
		if (isTimerRunning) {
			Entry currentEntry = timerService.getCurrentEntry();
			LocalDate workDate = currentEntry.getWorkDate();
			// Both ends of the range are inclusive: a work date equal to begin or to end still
			// counts.
			if ((workDate.isEqual(begin) || workDate.isAfter(begin)) && (workDate.isEqual(end) || workDate.isBefore(end))) {
				ServiceManager.getEntryService().refreshEntryValidations(currentEntry);

				Map<Validation.ValidationPriority, Validation> validations = ServiceManager.getUserFieldsService()
						.getEntryValidations(currentEntry);
				// Refreshing loads the operator and timekeeper first; the entry's validations then
				// decide the rounding of manual adjustment plus interval time, so the live figure
				// matches what saveEntry would store.
				long amount = RoundingUtils.roundTime(validations, currentEntry.getManualAdjustment() +
						IntervalsUtils.getTotalTimeForEntryIntervals(currentEntry.getIntervals(), forceSingleInterval));

				// A rounded amount of zero or less adds nothing.
				if (amount > 0) {
					boolean isUnreleasedFound = false;
					boolean isBillableFound = false;
					boolean isNeedAddUnreleased = dataFilter.needUnreleased();
					Billable.BillableType currentBillableCategory = Billable.getBillableTypeForEntry(currentEntry);

					// The running entry counts only when the filter wants unreleased time and also
					// the entry's own category: NON_BILLABLE needs the nonbillable flag, OTHER the
					// other flag and BILLABLE the billable flag.
					if (isNeedAddUnreleased && (Billable.BillableType.NON_BILLABLE.equals(currentBillableCategory) &&
							dataFilter.needNonbillable() || Billable.BillableType.OTHER.equals(currentBillableCategory) &&
							dataFilter.needOther() || Billable.BillableType.BILLABLE.equals(currentBillableCategory) &&
							dataFilter.needBillable())) {
						// For a BILLABLE entry of 30 with rows [unreleased, 120, d] and [billable,
						// 200, d], the rows become 150 and 230. Each row's date is parsed with the
						// DB formatter so it can be compared with the entry's LocalDate.
						for (String[] intermediateTotal : results) {
							String dateStr = intermediateTotal[2];
							LocalDate ld = LocalDate.parse(dateStr, DateUtils.DB_DATE_TIME_FORMATTER);
							String type = intermediateTotal[0];
							if (workDate.isEqual(ld)) {
								if ("unreleased".equals(type)) {
									intermediateTotal[1] = String.valueOf(Long.parseLong(intermediateTotal[1]) + amount);
									isUnreleasedFound = true;
								} else if ("billable".equals(type) && Billable.BillableType.BILLABLE.equals(currentBillableCategory) ||
										"nonbillable".equals(type) && Billable.BillableType.NON_BILLABLE.equals(
												currentBillableCategory) || "probono".equals(type) && Billable.BillableType.OTHER
										.equals(currentBillableCategory)) {
									intermediateTotal[1] = String.valueOf(Long.parseLong(intermediateTotal[1]) + amount);
									isBillableFound = true;
								}
								// Once both target rows of that day have been found the scan stops
								// early.
								if (isBillableFound && isUnreleasedFound)
									break;
							}
						}
						// When no matching row exists for the day, rows in the same [type, amount,
						// date] shape are appended, so a day without stored entries still shows
						// the running time as unreleased and under its category.
						if (!isUnreleasedFound) {
							results.add(new String[]{"unreleased", String.valueOf(amount), workDate.toString(
									DateUtils.DB_DATE_TIME_FORMATTER)});
						}
						// The type strings mirror those preprocessTotals maps: billable,
						// nonbillable, and probono for the remaining category.
						if (!isBillableFound) {
							if (Billable.BillableType.BILLABLE.equals(currentBillableCategory)) {
								results.add(new String[]{"billable", String.valueOf(amount), workDate.toString(
										DateUtils.DB_DATE_TIME_FORMATTER)});
							} else if (Billable.BillableType.NON_BILLABLE.equals(currentBillableCategory)) {
								results.add(new String[]{"nonbillable", String.valueOf(amount), workDate.toString(
										DateUtils.DB_DATE_TIME_FORMATTER)});
							} else {
								results.add(new String[]{"probono", String.valueOf(amount), workDate.toString(
										DateUtils.DB_DATE_TIME_FORMATTER)});
							}
						}
					}
				}

			}
		}
		return dailyTotals;
	}

	/**
	 * Row count of the entry table through countOf; zero on error.
	 */
	@Override
	public long getEntriesCount() {
		try {
			return getDatabaseHelper().getEntryDAO().countOf();
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * Count limited by the DAO to the from-to period; zero on error, which callers cannot tell
	 * apart from an empty period.
	 */
	@Override
	public long getEntriesCountByPeriod(LocalDate from, LocalDate to) {
		try {
			return getDatabaseHelper().getEntryDAO().getEntriesCountByDatePeriod(from, to);
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * Convenience overload that passes a new DataFilter() in place of a caller-supplied one.
	 */
	@Override
	public List<StatisticChartView.StatisticPageData> getStatisticPageData(final LocalDate from, final LocalDate to, boolean isForceSingleInterval) {
		return getStatisticPageData(from, to, new DataFilter(), isForceSingleInterval);
	}

	/**
	 * Builds two chart pages from per-type sums: one with unreleased, released and converted time
	 * and one with the three billable categories, each followed by the period's captured time. The
	 * running timer's amount is added by the same rules as for daily totals.
	 */
	@Override
	public List<StatisticChartView.StatisticPageData> getStatisticPageData(final LocalDate from, final LocalDate to, final DataFilter filter,
														boolean isForceSingleInterval) {
		try {
			List<String[]> results = filter.isApplyed() ? getDatabaseHelper().getEntryDAO().getStatisticPageData(from, to, filter) :
					getDatabaseHelper().getEntryDAO().getStatisticPageData(from, to);

			List<StatisticChartView.StatisticPageData> statistics = new ArrayList<StatisticChartView.StatisticPageData>();
			long unreleased = 0, released = 0, converted = 0, probono = 0, nonbillable = 0, billable = 0;
			for (String[] item : results) {
				String dataType = item[0];//dataType = [released|unreleased|converted|nonbillable|probono|billable]
				String value = item[1];
				// Rows with a null amount are skipped, since Long.parseLong would throw on them.
				if (value == null)
					continue;

				final long parsedValue = Long.parseLong(value);
				// Types outside the six cases are ignored; a switch on a null String throws
				// NullPointerException, which lands in the catch and yields an empty list.
				switch (dataType) {
					case "released":
						released += parsedValue;
						break;
					case "unreleased":
						unreleased += parsedValue;
						break;
					case "converted":
						converted += parsedValue;
						break;
					case "nonbillable":
						nonbillable += parsedValue;
						break;
					case "probono":
						probono += parsedValue;
						break;
					case "billable":
						billable += parsedValue;
						break;
				}
			}
			TimerService timerService = TimerService.getTimerService();
			boolean isTimerRunning = timerService.isTimerRunning();
			if (isTimerRunning) {
				Entry currentEntry = timerService.getCurrentEntry();
				LocalDate workDate = currentEntry.getWorkDate();
				// Same inclusive range test and refresh-then-round steps as
				// preprocesTotalForRunningEntry.
				if ((workDate.isEqual(from) || workDate.isAfter(from)) && (workDate.isEqual(to) || workDate.isBefore(to))) {
					ServiceManager.getEntryService().refreshEntryValidations(currentEntry);

					Map<Validation.ValidationPriority, Validation> validations = ServiceManager.getUserFieldsService()
							.getEntryValidations(currentEntry);
					long amount = RoundingUtils.roundTime(validations, currentEntry.getManualAdjustment() +
							IntervalsUtils.getTotalTimeForEntryIntervals(currentEntry.getIntervals(), isForceSingleInterval));

					if (amount > 0) {
						boolean isNeedAddUnreleased = filter.needUnreleased();
						Billable.BillableType currentBillableCategory = Billable.getBillableTypeForEntry(currentEntry);

						// The live amount goes to unreleased and to exactly one category whose
						// filter flag is set; a NON_BILLABLE entry of 45 raises both unreleased
						// and nonbillable by 45.
						if (isNeedAddUnreleased) {
							if (Billable.BillableType.BILLABLE.equals(currentBillableCategory) && filter.needBillable()) {
								unreleased += amount;
								billable += amount;
							} else if (Billable.BillableType.NON_BILLABLE.equals(currentBillableCategory) && filter.needNonbillable()) {
								unreleased += amount;
								nonbillable += amount;
							} else if (Billable.BillableType.OTHER.equals(currentBillableCategory) && filter.needOther()) {
								unreleased += amount;
								probono += amount;
							}
						}
					}

				}
			}

			//общее графическое
			long total = released + unreleased + converted;
			// The headline value adds the three status buckets only; captured time is shown as a
			// separate fourth bar and never enters that sum.
			int displayTimeFormat = SettingsService.getDisplayTimeMode();
			String totalDataValue = getTimeString(total, displayTimeFormat);
			// Captured time for the whole period comes from the captured time service and is not
			// narrowed by the filter.
			long capturedTotal = ServiceManager.getCapturedTimeService().getCapturedTimeAmountForDates(from, to);
			StatisticChartView.StatisticPageData totalStats = new StatisticChartView.StatisticPageData();
			// Data and labels are parallel arrays, so the order unreleased, released, converted,
			// captured must match in both.
			long[] totalData = new long[]{unreleased, released, converted, capturedTotal};
			totalStats.setData(totalData);
			totalStats.setTotalValue(totalDataValue);
			String[] totalLabels = new String[]{
					TranslationService.getTranslation(Translations.UNRELEASED_CAPTION).toUpperCase(),
					TranslationService.getTranslation(Translations.RELEASED_CAPTION).toUpperCase(),
					TranslationService.getTranslation(Translations.CONVERTED_CAPTION).toUpperCase(),
					TranslationService.getTranslation(Translations.CAPTURED).toUpperCase()};
			totalStats.setLabels(totalLabels);

			//billable types
			long billableTotal = billable + nonbillable + probono;
			// The second page's headline is billable plus nonbillable plus probono, again leaving
			// captured time out.
			String billableTotalDataValue = getTimeString(billableTotal, displayTimeFormat);
			StatisticChartView.StatisticPageData billableStats = new StatisticChartView.StatisticPageData();
			long[] billableData = new long[]{billable, nonbillable, probono, capturedTotal};
			billableStats.setData(billableData);
			billableStats.setTotalValue(billableTotalDataValue);
			String[] billableLabels = new String[4];
			// Category labels come from the billable service, while the captured label is the
			// translation upper-cased like the first page's labels.
			billableLabels[0] = ServiceManager.getBillableService().getBillableCategoryName(Billable.BillableType.BILLABLE);
			billableLabels[1] = ServiceManager.getBillableService().getBillableCategoryName(Billable.BillableType.NON_BILLABLE);
			billableLabels[2] = ServiceManager.getBillableService().getBillableCategoryName(Billable.BillableType.OTHER);
			billableLabels[3] = TranslationService.getTranslation(Translations.CAPTURED).toUpperCase();
			billableStats.setLabels(billableLabels);

			statistics.add(totalStats);
			statistics.add(billableStats);

			return statistics;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return Collections.emptyList();
		}
	}

	/**
	 * Formats an amount in the configured display mode followed by the short hour suffix; -1
	 * yields "-" instead of a time.
	 */
	private String getTimeString(long time, int displayTimeFormat) {
		if (time == -1)
			return "-";

		return DateUtils.getDateStringFromLong(time, displayTimeFormat) + " " + TranslationService.getTranslation(Translations.HOUR_SHORT);
	}

	/**
	 * Prepares and persists an entry, returning true only when the row was written. Metadata is
	 * stamped on the passed object first, so a refused or failed save still leaves those changes
	 * in memory.
	 */
	@Override
	public boolean saveEntry(Entry entry, Map<Validation.ValidationPriority, Validation> validations, boolean updateAmount,
							 boolean isSingleIntervalMode) {
		try {
			entry.setVersion(deviceUtils.getVersionName());
			entry.setOriginalApplication(deviceUtils.getOriginalApplicationName());
			entry.setApplication(deviceUtils.getApplicationName());
			entry.setLastModifiedBy(entry.getOperator());
			entry.setModifyDate(DateTime.now()); //сразу выставляем дату редактирования
			entry.setSynchronized(false); //в общем-то новая версия
			entry.setTimezone(DateUtils.getCurrentTimezoneOffset());
			//released date (только сейчас)
			DateTime releasedDt = entry.isReleased() ? DateTime.now() : new DateTime(1900, 1, 1, 0, 0);
			// A released entry gets the current time as released date and an unreleased one the
			// fixed early DateTime built above, so the field is always set.
			entry.setReleasedDate(releasedDt);

			// With null validations the method loads them itself; callers that already hold them
			// avoid that query.
			if (validations == null)
				validations = ServiceManager.getUserFieldsService().getEntryValidations(entry);

			//сохраняем нужный amount
			if (updateAmount || isSingleIntervalMode) {
				// The amount is recomputed when asked and always in single-interval mode, as the
				// validation-driven rounding of manual adjustment plus interval time.
				long entryAmount = RoundingUtils.roundTime(validations, entry.getManualAdjustment() +
						IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), isSingleIntervalMode));
				entry.setAmount(entryAmount);
			}

			//определяем billable
			boolean allowUnrestricted = SettingsService.isAllowUnrestrictedBillableOverrides();
			Billable bill = getBillableForValidations(validations, allowUnrestricted);
			entry.setBillable(bill);

			// Guard against a stale copy: if the stored autoRef is higher, the entry takes that
			// value and nothing is written. Stored 7 and entry 5 make the entry 7 and return
			// false; saving the same object again then passes, since 7 is not less than 7.
			Entry oldEntry = getDatabaseHelper().getEntryDAO().queryForId(entry.getId());
			// Если на мобильнике autoRef меньше чем в базе, то устанавливаем ему больший и не сохраняем.
			if (oldEntry != null) {
				long autoRef = oldEntry.getAutoRef();
				if (entry.getAutoRef() < autoRef) {
					entry.setAutoRef(oldEntry.getAutoRef());
					return false;
				}
			}
			//сохраняем валидации
			if (entry.getClient() != null)
				ServiceManager.getClientService().createIfNotExists(entry.getClient());
			if (entry.getMatter() != null)
				ServiceManager.getMatterService().createIfNotExists(entry.getMatter());

			// Client and matter were ensured just above so the entry's references resolve;
			// createOrUpdate inserts a new id or overwrites the existing row.
			getDatabaseHelper().getEntryDAO().createOrUpdate(entry);
			return true;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return false;
		}
	}

	/**
	 * Overload that always recomputes the amount with the given validations.
	 */
	@Override
	public boolean saveEntry(Entry entry, Map<Validation.ValidationPriority, Validation> validations, boolean isSingleIntervalMode) {
		return saveEntry(entry, validations, true, isSingleIntervalMode);
	}

	/**
	 * Keeps the incoming server version: it adopts the stored autoRef when that is higher, clears
	 * the conflict flag, marks the entry unsynchronized, writes it and then passes errEntry to
	 * deleteEntry, which picks the table from errEntry's runtime type. A missing stored row makes
	 * getAutoRef throw, so false is returned.
	 */
	@Override
	public boolean applyServerVersion(Entry errEntry) {
		try {

			Entry entry = getDatabaseHelper().getEntryDAO().queryForId(errEntry.getId());

			//Если в базе строка новее, то берем ее autoRef
			if (entry.getAutoRef() > errEntry.getAutoRef()) {
				errEntry.setAutoRef(entry.getAutoRef());
			}

			errEntry.setConflicted(false);
			errEntry.setSynchronized(false);
			//сохраняем серверную версию
			getDatabaseHelper().getEntryDAO().createOrUpdate(errEntry);
			//удаляем конфликтную запись
			deleteEntry(errEntry);
			return true;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return false;
		}
	}

	/**
	 * Keeps the stored local row: raises its autoRef to errEntry's when that is higher so the
	 * autoRef check in saveEntry cannot refuse it, clears its conflict flag, saves it with a
	 * recomputed amount and deletes errEntry. The result of saveEntry is not checked, so true is
	 * returned even if that write was refused.
	 */
	@Override
	public boolean applyLocalVersion(Entry errEntry, boolean isSingleIntervalMode) {
		try {
			//локальную версию нужно замерджить с текущей записью
			Entry entry = getDatabaseHelper().getEntryDAO().queryForId(errEntry.getId());
			if (entry.getAutoRef() < errEntry.getAutoRef())
				entry.setAutoRef(errEntry.getAutoRef());

			entry.setConflicted(false);
			saveEntry(entry, isSingleIntervalMode);
			deleteEntry(errEntry);
			return true;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return false;
		}
	}

	/**
	 * Null validations make saveEntry load them, and the amount is recomputed.
	 */
	@Override
	public boolean saveEntry(Entry entry, boolean isSingleIntervalMode) {
		return saveEntry(entry, null, true, isSingleIntervalMode);
	}

	/**
	 * Builds an unsaved entry with timekeeper and operator looked up by id; with
	 * needCreateInterval it gets one zero-length interval at the current time of day on workDate.
	 */
	@Override
	public Entry getNewEntry(LocalDate workDate, String timekeeperId, String operatorId, boolean needCreateInterval) {
		Entry entry = new Entry();
		entry.setWorkDate(workDate);
		entry.setTimekeeper(ServiceManager.getTimekeeperService().getTimekeeperById(timekeeperId));
		entry.setOperator(ServiceManager.getOperatorService().getOperatorById(operatorId));

		if (needCreateInterval) {
			createEmptyInterval(entry, workDate.toDateTimeAtCurrentTime());
		}
		return entry;
	}

	/**
	 * In single-interval mode the pending entries pass through EntryConverter before being
	 * returned.
	 */
	@Override
	public List<Entry> getEntriesForSync(boolean isSingleInterval) {
		try {
			List<Entry> entries = getDatabaseHelper().getEntryDAO().getEntriesForSync();
			return isSingleInterval ? EntryConverter.convertEntriesIntoSingleInterval(entries) : entries;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return Collections.emptyList();
		}
	}

	/**
	 * Number of entries the DAO counts as pending sync; zero on error.
	 */
	@Override
	public long getEntriesForSyncCount() {
		try {
			return getDatabaseHelper().getEntryDAO().getEntriesForSyncCount();
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * Copies the first three columns of each raw row into a fresh n×3 array. Null comes back both
	 * when there are no rows and on error; the raw results are closed in finally in every case,
	 * and a close failure is only logged.
	 */
	@Override
	public String[][] getEntriesDataWhereValidationsNotSynchronized() {
		GenericRawResults<String[]> results = null;
		try {
			results = getDatabaseHelper().getEntryDAO().getEntriesIdsWhereValidationsNotSynchronized();
			List<String[]> resultList = results.getResults();
			if (resultList.size() > 0) {
				String[][] ids = new String[resultList.size()][3];
				for (int i = 0; i < resultList.size(); i++) {
					ids[i] = new String[]{resultList.get(i)[0], resultList.get(i)[1], resultList.get(i)[2]};
				}

				return ids;
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
		} finally {
			if (results != null)
				try {
					results.close();
				} catch (Exception ex2) {
					ExceptionHandler.handleException(LOG, ex2);
				}
		}

		return null;
	}

	/**
	 * The DAO fills only the stored intervals string, so each entry parses it into interval
	 * objects before callers use them.
	 */
	@Override
	public List<Entry> getEntriesWithOpenedIntervalForCurrentDay() {
		try {
			List<Entry> entries = getDatabaseHelper().getEntryDAO().getEntriesIntervalsStringWithOpenedIntervalsForCurrentDay();
			//нужно парсить IntervalString руками
			for (Entry entry : entries) {
				entry.parseIntervalsString();
			}

			return entries;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return Collections.emptyList();
		}
	}

	/**
	 * After parsing, entries without an opened interval are dropped; this must come before the
	 * sort because the comparator reads each entry's opened interval. Order is by work date, then
	 * by the opened interval's start time of day, so on one date a 09:00 start precedes 13:00.
	 */
	@Override
	public List<Entry> getEntriesWithOpenedIntervalForPastDays() {
		try {
			List<Entry> entries =
					getDatabaseHelper().getEntryDAO().getEntriesIntervalsStringWithOpenedIntervalsForPastDays(SettingsService.getEntryPastLimit());
			//нужно парсить IntervalString руками
			for (Entry entry : entries) {
				entry.parseIntervalsString();
			}

			for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
				Entry entry = it.next();
				if (entry.getOpenedInterval() == null) {
					it.remove();
				}
			}

			Collections.sort(entries, new Comparator<Entry>() {
				@Override
				public int compare(Entry e1, Entry e2) {
					int diff = e1.getWorkDate().compareTo(e2.getWorkDate());
					if (diff == 0) {
						LocalTime lt1 = e1.getOpenedInterval().getStartTime().toLocalTime();
						LocalTime lt2 = e2.getOpenedInterval().getStartTime().toLocalTime();
						diff = lt1.compareTo(lt2);
					}

					return diff;
				}
			});

			return entries;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return Collections.emptyList();
		}
	}

	/**
	 * Collects validation objects in the fixed order MR, OP, TK, CL, MA, which the LinkedHashMap
	 * keeps. The master row is added when present; operator, client and matter are skipped when
	 * walled, while the timekeeper is added whenever set.
	 */
	@Override
	public LinkedHashMap<Validation.ValidationPriority, Validation> getBasicValidationsForEntry(GenericEntry entry) {
		LinkedHashMap<Validation.ValidationPriority, Validation> validations = new LinkedHashMap<Validation.ValidationPriority, Validation>();
		if (ServiceManager.getCommonValidationService().getMasterRow() != null)
			validations.put(Validation.ValidationPriority.MR, ServiceManager.getCommonValidationService().getMasterRow());

		if (entry.getOperator() != null && !entry.getOperator().isWalled())
			validations.put(Validation.ValidationPriority.OP, entry.getOperator());

		if (entry.getTimekeeper() != null)
			validations.put(Validation.ValidationPriority.TK, entry.getTimekeeper());

		if (entry.getClient() != null && !entry.getClient().isWalled())
			validations.put(Validation.ValidationPriority.CL, entry.getClient());

		if (entry.getMatter() != null && !entry.getMatter().isWalled())
			validations.put(Validation.ValidationPriority.MA, entry.getMatter());

		return validations;
	}

	/**
	 * Reloads operator and timekeeper from their tables, skipping null references; false only on a
	 * database error.
	 */
	@Override
	public boolean refreshEntryValidations(GenericEntry entry) {
		try {
			if (entry.getOperator() != null)
				getDatabaseHelper().getOperatorDAO().refresh(entry.getOperator());

			if (entry.getTimekeeper() != null)
				getDatabaseHelper().getTimekeeperDAO().refresh(entry.getTimekeeper());

			return true;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return false;
		}
	}

	/**
	 * Reloads the entry's own columns first, then its operator and timekeeper; the inner call's
	 * result is ignored.
	 */
	@Override
	public boolean refreshEntry(Entry entry) {
		try {
			getDatabaseHelper().getEntryDAO().refresh(entry);
			refreshEntryValidations(entry);
			return true;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return false;
		}
	}

	/**
	 * Soft-deletes inside one batch: each entry gets a new modify date, the deleted flag and an
	 * unsynchronized state, is saved, and has its proposed entries cleared. The running entry's id
	 * is read once before the loop and the timer stops when a deleted entry matches it ignoring
	 * case; with no running entry the id is null and equalsIgnoreCase returns false.
	 */
	@Override
	public void deleteEntries(final List<Entry> entries) {
		try {
			getDatabaseHelper().getEntryDAO().callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					AbstractEntry currentEntry = TimerService.getTimerService().getCurrentEntry();
					String currentId = currentEntry != null ? currentEntry.getId() : null;
					for (Entry entry : entries) {
						entry.setModifyDate(DateTime.now());//сразу выставляем дату редактирования
						entry.setDeleted(true);
						entry.setSynchronized(false);
						getDatabaseHelper().getEntryDAO().createOrUpdate(entry);
						ServiceManager.getProposedEntryService().clearProposedEntriesForTimeEntry(entry.getId());
						//проверяем, может эта запись сейчас запущена на таймере?
						if (entry.getId().equalsIgnoreCase(currentId))
							//таймер нужно остановить
							TimerService.getTimerService().stopTimer();
					}
					return null;
				}
			});
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
		}
	}

	/**
	 * Changes the released flag in one batch, skipping converted entries, entries already in the
	 * target state and entries with an opened interval. The released date follows the same rule as
	 * in saveEntry. Releasing three entries where one is converted and one still running writes
	 * only the third.
	 */
	@Override
	public void setEntriesReleased(final List<Entry> entries, final boolean released) {
		try {
			getDatabaseHelper().getEntryDAO().callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (Entry entry : entries) {
						if (!entry.isConverted()) { //converted entries are immutable
							if (entry.isReleased() != released) {
								if (entry.getOpenedInterval() == null) { //opened entry не может стать released
									entry.setModifyDate(DateTime.now());//сразу выставляем дату редактирования
									entry.setReleased(released);
									//released date
									DateTime releasedDt = released ? DateTime.now() : new DateTime(1900, 1, 1, 0, 0);
									entry.setReleasedDate(releasedDt);
									entry.setSynchronized(false);
									getDatabaseHelper().getEntryDAO().createOrUpdate(entry);
								}
							}
						}
					}
					return null;
				}
			});
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
		}
	}

	/**
	 * Entries linked to the given client and matter as selected by the DAO; an empty list on
	 * error.
	 */
	@Override
	public List<Entry> getEntriesForTransfer(Client fromClient, Matter fromMatter) {
		try {
			return getDatabaseHelper().getEntryDAO().getEntriesForTransfer(fromClient, fromMatter);
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return Collections.emptyList();
		}
	}

	@Override
	public long getEntriesCountForTransfer(Client fromClient, Matter fromMatter) {
		try {
			return getDatabaseHelper().getEntryDAO().getEntriesCountForTransfer(fromClient, fromMatter);
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * Looks up the conflicted copy by id in the conflicted table; null when absent or on error.
	 */
	@Override
	public ConflictedEntry getConflictedEntry(String id) {
		try {
			return getDatabaseHelper().getConflictedEntryDAO().queryForId(id);
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return null;
		}
	}

	/**
	 * The list is read through the entry DAO, while getConflictedEntriesCount counts rows of the
	 * conflicted table.
	 */
	@Override
	public List<Entry> getConflictedEntries() {
		try {
			return getDatabaseHelper().getEntryDAO().getConflictedEntries();
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return Collections.emptyList();
		}
	}

	@Override
	public long getConflictedEntriesCount() {
		try {
			return getDatabaseHelper().getConflictedEntryDAO().countOf();
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * Builds display rows pairing the local value with the server value in this order: operator,
	 * timekeeper, work date, amount, intervals, client, matter, user fields, comment, narrative,
	 * then the deleted, released and converted flags. Matter is omitted in clients-only mode and
	 * comment when HelperFunctions says it must not be shown.
	 */
	@Override
	public List<ConflictedEntry.ConflictRow> getConflictsFor(Entry serverEntry, Entry locateEntry, int priorityMode,
															 boolean isSingleIntervalMode) {
		UFResultHolder locateUserFieldResultHolder = ServiceManager.getUserFieldsService().getUserFields(locateEntry);
		UFResultHolder serverUserFieldResultHolder = ServiceManager.getUserFieldsService().getUserFields(serverEntry);

		IdNameFormatter idNameFormatter = new IdNameFormatter(priorityMode, SettingsService.validationIdRegex());

		//локально отрицательные записи тоже нужно учитывать
		boolean isNegativeEntry = serverEntry.getAmount() < 0 && locateEntry.getAmount() < 0;

		// The amount row gets the correction caption only when both versions are negative; a
		// single negative side keeps the ordinary caption.
		List<ConflictedEntry.ConflictRow> conflicts = new ArrayList<ConflictedEntry.ConflictRow>();
		//operator
		conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.CONFLICT_ENTRY_OPERATOR_CAPTION),
														idNameFormatter.format(locateEntry.getOperator()),
														idNameFormatter.format(serverEntry.getOperator())));
		//timekeeper
		conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.CONFLICT_ENTRY_TIMEKEEPER_CAPTION),
														idNameFormatter.format(locateEntry.getTimekeeper()),
														idNameFormatter.format(serverEntry.getTimekeeper())));
		//work date
		String locateAmount = DateUtils.getDateStringFromLong(locateEntry.getAmount(), SettingsService.getDisplayTimeMode()) +
				" " + TranslationService.getTranslation(Translations.HOUR_SHORT);
		// Both amounts are formatted here, ahead of the work date row, though the amount row is
		// added after it.
		String serverAmount = DateUtils.getDateStringFromLong(serverEntry.getAmount(), SettingsService.getDisplayTimeMode()) +
				" " + TranslationService.getTranslation(Translations.HOUR_SHORT);
		conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.CONFLICT_ENTRY_WORK_DATE_CAPTION),
														DateUtils.getDateCaption(locateEntry.getWorkDate()),
														DateUtils.getDateCaption(serverEntry.getWorkDate())));
		//amount
		conflicts.add(new ConflictedEntry.ConflictRow(
				TranslationService.getTranslation(isNegativeEntry ? Translations.CORRECTION_HOURS : Translations.ENTRY_HOURS),
				locateAmount, serverAmount));
		//intervals
		String locateIntervals = getIntervalsString(locateEntry, isSingleIntervalMode);
		String serverIntervals = getIntervalsString(serverEntry, isSingleIntervalMode);
		conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.CONFLICT_ENTRY_INTERVALS_CAPTION),
														locateIntervals, serverIntervals));
		//client
		conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.ENTRY_CLIENT_CAPTION),
														idNameFormatter.format(locateEntry.getClient()),
														idNameFormatter.format(serverEntry.getClient())));
		if (!SettingsService.isEnableClientsOnly()) {
			//matter
			conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.ENTRY_MATTER_CAPTION),
															idNameFormatter.format(locateEntry.getMatter()),
															idNameFormatter.format(serverEntry.getMatter())));
		}

		//user fields
		for (int i = 1; i <= 20; i++) {
			// User fields 1 to 20 are compared, and a row appears when at least one side holds a
			// non-empty value, so fields empty on both sides are hidden.
			UserField locateUserField = locateUserFieldResultHolder.getUserField(i);
			UserField serverUserField = serverUserFieldResultHolder.getUserField(i);

			//если локально пусто, а у сервера нет - нужно показать
			//если локально нет, а у сервера пусто - нужно показать
			if ((locateUserField != null && !UDFUtils.isUserFieldEmpty(locateUserField.getValue())) ||
					(serverUserField != null && !UDFUtils.isUserFieldEmpty(serverUserField.getValue()))) {
				// Each side is formatted on its own; a side lacking the field yields null.
				String locateFieldValue = prepareUdfValue(locateUserField, idNameFormatter);
				String serverFieldValue = prepareUdfValue(serverUserField, idNameFormatter);
				conflicts
						.add(new ConflictedEntry.ConflictRow(getUserFieldCaption(locateUserFieldResultHolder, serverUserFieldResultHolder, i), locateFieldValue, serverFieldValue));
			}
		}

		//comment
		if (HelperFunctions.isCommentMustBeShown()) {
			conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.COMMENT),
					locateEntry.getComment(), serverEntry.getComment()));
		}

		//narrative
		conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.ENTRY_NARATIVE_CAPTION),
														locateEntry.getNarrative(),
														serverEntry.getNarrative()));
		//deleted
		conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.CONFLICT_ENTRY_DELETED_CAPTION),
														locateEntry.isDeleted(), serverEntry.isDeleted()));
		//released
		conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.RELEASED_CAPTION),
														locateEntry.isReleased(), serverEntry.isReleased()));
		//converted
		conflicts.add(new ConflictedEntry.ConflictRow(TranslationService.getTranslation(Translations.CONVERTED_CAPTION),
														locateEntry.isConverted(), serverEntry.isConverted()));

		return conflicts;
	}

	/**
	 * Renders one user field for conflict display: null stays null, a validation field is
	 * formatted by id and name, a boolean field shows Yes when its text is Y and No for any other
	 * text, and other fields use toString.
	 */
	private String prepareUdfValue(UserField locateUserField, IdNameFormatter idNameFormatter) {
		String locateFieldValue = null;
		if (locateUserField != null) {
			if (locateUserField instanceof ValidationUserField) {
				locateFieldValue = idNameFormatter.format(((ValidationUserField) locateUserField).getValue());
			} else if (locateUserField instanceof BooleanUserField) {
				locateFieldValue = "Y".equals(locateUserField.toString()) ? "Yes" : "No";
			} else {
				locateFieldValue = locateUserField.toString();
			}
		}
		return locateFieldValue;
	}

	/**
	 * In multi-interval mode the manual adjustment comes first, followed by "; " when intervals
	 * exist. Each interval is written as start " - " stop, an opened one as start " - " alone, and
	 * they are joined by "; ", so two closed intervals give adj; s1 - e1; s2 - e2.
	 */
	private String getIntervalsString(Entry entry, boolean isSingleIntervalMode) {
		List<Interval> intervals = entry.getIntervals();

		StringBuilder intervalsBuilder = new StringBuilder();

		if (!isSingleIntervalMode) {
			//manual adjustment
			intervalsBuilder.append(DateUtils
					.getDateStringFromLong(entry.getManualAdjustment(), SettingsService.getDisplayTimeMode()));
			if (!intervals.isEmpty())
				intervalsBuilder.append("; ");
		}

		//intervals
		for (int i = 0; i < intervals.size(); i++) {
			Interval interval = intervals.get(i);

			StringBuilder intervalBuilder = new StringBuilder(DateUtils.getStringFromIntervalTime(interval.getStartTime()));
			intervalBuilder.append(" - ");
			if (!interval.isOpened())
				intervalBuilder.append(DateUtils.getStringFromIntervalTime(interval.getStopTime()));

			if (i != intervals.size() - 1)
				intervalBuilder.append("; ");
			// Adding the intervalBuilder content
			intervalsBuilder.append(intervalBuilder);

		}

		return intervalsBuilder.toString();
	}

	/**
	 * Each side's caption is the field's note or, when the field is missing, the translated
	 * default for that index. Equal captions appear once; captions A and B appear as A/B, local
	 * first.
	 */
	private String getUserFieldCaption(UFResultHolder locateUfrh, UFResultHolder serverUfrh, int index) {
		UserField locateUf = locateUfrh.getUserField(index);
		UserField serverUf = serverUfrh.getUserField(index);
		//мы всегда покажем подписьки для локальной и серверной версии, но они могут либо совпасть либо отличаться
		String locateCaption;
		if (locateUf == null)
			locateCaption = TranslationService.getUserFieldTranslation(index);
		else
			locateCaption = locateUf.getNote();

		String serverCaption;
		if (serverUf == null)
			serverCaption = TranslationService.getUserFieldTranslation(index);
		else
			serverCaption = serverUf.getNote();

		//если совпадает - прикольно, если нет отразим и то и то
		String resultCaption;
		if (locateCaption.equals(serverCaption))
			resultCaption = locateCaption;
		else
			resultCaption = locateCaption + "/" + serverCaption;

		return resultCaption;
	}

	/**
	 * Entry matching the template as found by the DAO; null when none or on error.
	 */
	@Override
	public Entry getEntryForTimeSaver(EntryTemplate template) {
		try {
			return getDatabaseHelper().getEntryDAO().getEntryForTimeSaver(template);
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return null;
		}
	}

	/**
	 * Returns the local entry when the resolving entry lies outside the mobile days window or when
	 * every group of attributes matches, otherwise null. The work date comparison uses the whole
	 * date.
	 */
	@Override
	public Entry tryResolve(Entry entry, Entry resolvingEntry, boolean onlySingleInterval) {
		//первым делом - смотрим на майдейс
		if (EntryUtils.isEntryOutOfMobileDays(resolvingEntry)) {
			// When the resolving entry lies outside the mobile days window the local entry is
			// returned without any comparison.
			return entry;
		}

		//1. смотрим на предметные признаки, такие как оператор + таймкипер + клиент [+ матер] (должно совпасть все)
		boolean isObjectAttributesMatch = false;
		//operator + timekeeper + client (ПРИ НЕОБХОДИМОСТИ + matter)
		if (SettingsService.isEnableClientsOnly()) {
			// In clients-only mode matter is not compared; otherwise all four references must be
			// equal under EqualsUtil.
			isObjectAttributesMatch = EqualsUtil.areEqual(entry.getOperator(), resolvingEntry.getOperator()) &&
					EqualsUtil.areEqual(entry.getTimekeeper(), resolvingEntry.getTimekeeper()) &&
					EqualsUtil.areEqual(entry.getClient(), resolvingEntry.getClient());
		} else {
			isObjectAttributesMatch = EqualsUtil.areEqual(entry.getOperator(), resolvingEntry.getOperator()) &&
					EqualsUtil.areEqual(entry.getTimekeeper(), resolvingEntry.getTimekeeper()) &&
					EqualsUtil.areEqual(entry.getClient(), resolvingEntry.getClient()) &&
					EqualsUtil.areEqual(entry.getMatter(), resolvingEntry.getMatter());
		}

		//2. смотрим на user fields
		boolean isUserFieldsMatch = true;
		// User fields 1 to 20 are compared as strings, and the loop stops at the first difference.
		int intI = 1;
		while (intI <= 20) {
			Object locateUFValue = entry.getUserFieldValue(intI);
			Object serverUFValue = resolvingEntry.getUserFieldValue(intI);
			String locateString = String.valueOf(locateUFValue);
			String serverString = String.valueOf(serverUFValue);

			// String.valueOf turns null into "null", so null is reset to the empty string; a null
			// on one side and an empty string on the other therefore match.
			if (locateUFValue == null)
				locateString = "";

			if (serverUFValue == null)
				serverString = "";

			if (!locateString.equals(serverString)) {
				isUserFieldsMatch = false;
				break;
			}
			intI++;
		}

		//3. смотрим на штуки из списка "flag"
		boolean isFlagsMatch = EqualsUtil.areEqual(entry.isReleased(), resolvingEntry.isReleased())
				&& EqualsUtil.areEqual(entry.isConverted(), resolvingEntry.isConverted())
				&& EqualsUtil.areEqual(entry.isDeleted(), resolvingEntry.isDeleted())
				&& EqualsUtil.areEqual(entry.isClosed(), resolvingEntry.isClosed())
				&& EqualsUtil.areEqual(entry.isApproved(), resolvingEntry.isApproved());

		//4. сравниваем остальные поля
		StringBuilder secondIntervalString;
		// In single-interval mode the resolving side is collapsed by EntryConverter, while the
		// local side builds its string with getIntervalsString(true).
		if (onlySingleInterval)
			secondIntervalString = EntryConverter.getSingleInterval(resolvingEntry);
		else
			secondIntervalString = resolvingEntry.getIntervalsString(false);

		//ситуация, когда у второй записи есть opened interval, а во второй записи его нет
		//обрезаем нул от строчки открытой записи
		if (onlySingleInterval && resolvingEntry.getOpenedInterval() != null) {
			// Only the first 12 characters are kept, so anything after them in the resolving
			// string plays no part in the comparison.
			secondIntervalString.delete(12, secondIntervalString.length());
		}

		// Intervals string, narrative, amount and the whole work date must all be equal.
		boolean isRestOfFieldsMatch = EqualsUtil.areEqual(entry.getIntervalsString(onlySingleInterval).toString(),
				secondIntervalString.toString())
				&& EqualsUtil.areEqual(entry.getNarrative(), resolvingEntry.getNarrative())
				&& EqualsUtil.areEqual(entry.getAmount(), resolvingEntry.getAmount())
				&& EqualsUtil.areEqual(entry.getWorkDate(), resolvingEntry.getWorkDate());

		// All four groups must match for the local entry to come back; a single mismatch yields
		// null.
		boolean isMatchSuccess = isObjectAttributesMatch && isUserFieldsMatch && isFlagsMatch && isRestOfFieldsMatch;
		if (isMatchSuccess)
			return entry;

		return null;
	}

	/**
	 * Adds the stored day amount excluding entry id, read with the flag false, to the timer's live
	 * total for that id; 300 stored plus 45 running gives 345. Zero on error.
	 */
	@Override
	public long getDayAmountWithoutEntry(LocalDate workDate, String id, boolean onlySingleInterval) {
		try {
			long amountWithoutEntry = getDatabaseHelper().getEntryDAO().getDayAmountWithoutEntry(workDate, id, false);
			long currentAmount = TimerService.getTimerService().getTotalForCurrentEntry(id, onlySingleInterval);

			return amountWithoutEntry + currentAmount;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * Same DAO query with the flag true, and without any live timer part.
	 */
	@Override
	public long getDayNegativeAmountWithoutEntry(LocalDate workDate, String id) {
		try {
			return getDatabaseHelper().getEntryDAO().getDayAmountWithoutEntry(workDate, id, true);
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * Stored day amount plus the live total of the timer's current entry, so 480 stored and 20
	 * running give 500; zero on error.
	 */
	@Override
	public long getDayAmount(LocalDate workDate, boolean onlySingLeInterval) {
		try {
			long amount = getDatabaseHelper().getEntryDAO().getDayAmount(workDate);
			long currentEntryAmount = TimerService.getTimerService().getTotalForCurrentEntry(onlySingLeInterval);
			long totalAmount = amount + currentEntryAmount;

			return totalAmount;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * Releases entries in the DAO and returns how many were affected; zero on error.
	 */
	@Override
	public int releaseEntriesForPeriod(LocalDate begin, LocalDate end) {
		try {
			return getDatabaseHelper().getEntryDAO().releaseEntriesForPeriod(begin, end);
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * The LocalDate overload already creates an interval at the current time of day; when
	 * createInterval is set that interval is replaced by one at date, so interval, entry date and
	 * timezone follow the given date time.
	 */
	@Override
	public Entry getNewEntry(DateTime date, String timekeeperId, String operatorId, boolean createInterval) {
		Entry entry = getNewEntry(date.toLocalDate(), timekeeperId, operatorId, createInterval);
		if (createInterval)
			createEmptyInterval(entry, date);

		return entry;
	}

	/**
	 * Gives the entry one zero-length interval that starts and stops at workDate, and sets entry
	 * date and timezone to match. Arrays.asList returns a fixed-size list, so code adding
	 * intervals copies them into a new list first, as the merge methods do.
	 */
	private void createEmptyInterval(Entry entry, DateTime workDate) {
		Interval emptyInterval = new Interval(workDate, workDate);
		entry.setEntryDate(workDate);
		entry.setTimezone(DateUtils.getCurrentTimezoneOffset());
		entry.setIntervals(Arrays.asList(emptyInterval));
	}

	/**
	 * Among today's timesaver entries, returns the latest stop time of entries lying wholly before
	 * start. With start 12:00, an entry with 09:00–10:00 and 10:30–11:00 gives 11:00 and one with
	 * 11:00–12:30 is dropped, so 11:00 comes back.
	 */
	@Override
	public DateTime getLastEntryStopTimeBefore(DateTime start) {
		try {
			List<Entry> entries = getDatabaseHelper().getEntryDAO().getTodayEntriesFromTimesaverWithIntervals();

			DateTime lastStopTime = null;
			DateTime stopTime;
			for (Iterator<Entry> entryIterator = entries.iterator(); entryIterator.hasNext(); ) {
				Entry matterItem = entryIterator.next();
				stopTime = null;
				boolean hasIntervalAfterStart = false;

				final List<Interval> intervals = matterItem.getIntervals();
				for (Iterator<Interval> intervalIterator = intervals.iterator(); intervalIterator.hasNext(); ) {
					Interval interval = intervalIterator.next();

					// One interval starting or stopping after start excludes the whole entry,
					// including its earlier intervals.
					if (interval.getStartTime().isAfter(start) || (interval.getStopTime() != null &&
							interval.getStopTime().isAfter(start))) {
						hasIntervalAfterStart = true;
						break;
					} else {
						stopTime = DateUtils.getMaxBetweenTwoDateTimes(stopTime, interval.getStopTime());
					}
				}

				// Removal affects only this local list; lastStopTime keeps its initial null if
				// every entry is dropped.
				if (hasIntervalAfterStart) {
					entryIterator.remove();
				} else {
					lastStopTime = DateUtils.getMaxBetweenTwoDateTimes(lastStopTime, stopTime);
				}
			}

			return lastStopTime;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return null;
		}
	}

	/**
	 * Of today's timesaver entries, returns the one whose last start stamp is greatest as a
	 * string, so the stamps must sort chronologically as text. Null when there are none or on
	 * error.
	 */
	@Override
	public Entry getLastRunningEntry(final boolean isSingleInterval) {
		try {
			List<Entry> entries = getDatabaseHelper().getEntryDAO().getTodayEntriesFromTimesaverWithIntervals();

			if (!entries.isEmpty()) {
				return Collections.max(entries, new Comparator<Entry>() {
					@Override
					public int compare(Entry entryItem1, Entry entryItem2) {
						String lastStartTime1 = EntryUtils.getLastStartStamp(entryItem1, isSingleInterval);
						String lastStartTime2 = EntryUtils.getLastStartStamp(entryItem2, isSingleInterval);
						return lastStartTime1.compareTo(lastStartTime2);
					}
				});
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
		}

		return null;
	}

	/**
	 * With no mergeable fields configured no query runs and an empty list comes back.
	 */
	@Override
	public List<Entry> getMergeableEntries(Entry entry) {
		try {
			String[] mergableFields = SettingsService.getMergableFields();
			if (mergableFields.length > 0) {
				return getDatabaseHelper().getEntryDAO().getMergeableEntries(mergableFields, entry);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
		}
		return Collections.emptyList();
	}

	/**
	 * Folds entries into opened in memory and returns opened: intervals are concatenated, manual
	 * adjustments summed, and narratives joined with "; ", each followed by that entry's own time
	 * in parentheses. Opened itself is not saved here; only templates of merged running timesaver
	 * entries are.
	 */
	@Override
	public Entry mergeAndGetEntry(Context c, Entry opened, List<Entry> entries, String note, boolean isSingleIntervalMode) {
		int displayTimeFormat = SettingsService.getDisplayTimeMode();

		List<Interval> intervals = new ArrayList<Interval>();
		// Only manual adjustments are summed; interval time travels in the merged interval list
		// and is counted when the amount is next computed.
		long amount = opened.getManualAdjustment();
		StringBuilder sb = new StringBuilder();
		sb.append(opened.getNarrative() != null ? opened.getNarrative() : "");
		sb.append("(").append(DateUtils.getDateStringFromLong(
				opened.getManualAdjustment() + IntervalsUtils.getTotalTimeForEntryIntervals(opened.getIntervals(),
						isSingleIntervalMode),
				displayTimeFormat)).append(")");
		intervals.addAll(opened.getIntervals());
		// Starts at 0 and takes the first nonzero type; once a later entry differs it becomes 999
		// and stays there. Types 3, 3 give 3, while 3, 4, 4 give 999.
		int captureEventTypeId = 0;
		for (Entry each : entries) {
			intervals.addAll(each.getIntervals());
			amount += each.getManualAdjustment();
			sb.append("; ");
			sb.append(each.getNarrative() != null ? each.getNarrative() : "");
			sb.append("(").append(DateUtils.getDateStringFromLong(
					each.getManualAdjustment() + IntervalsUtils.getTotalTimeForEntryIntervals(each.getIntervals(), isSingleIntervalMode),
					displayTimeFormat)).append(")");
			//таймеры
			if (each.getOpenedInterval() != null) {
				// A merged entry still running from a timesaver template has that template
				// re-pointed to opened's id and saved with the note.
				if (each.isCreatedInTimesaver()) {
					//список последовательных таймеров
					EntryTemplate entryTemplate = ServiceManager.getEntryTemplateService()
							.getTemplateForEntry(each, each.getWorkDate());
					ServiceManager.getEntryTemplateService().setEntryTemplateStatus(entryTemplate, opened.getId());
					ServiceManager.getEntryTemplateService().saveTemplate(entryTemplate, note);
				}
			}

			// событие; 999 - несколько разных типов
			if (captureEventTypeId != 0 && captureEventTypeId != each.getCaptureEventTypeId()) {
				captureEventTypeId = 999;
			} else {
				captureEventTypeId = each.getCaptureEventTypeId();
			}
		}

		// An opened entry without a type takes the merged one; one with a type keeps it when the
		// merged type is 0 or equal, and becomes 999 otherwise.
		if (opened.getCaptureEventTypeId() == 0) {
			//если его не было - в любом случае устанавливаем
			opened.setCaptureEventTypeId(captureEventTypeId);
		} else {
			//иначе берем наш, или Multiple, если что-то не совпадает с нашим
			if (captureEventTypeId != 0) {
				opened.setCaptureEventTypeId(captureEventTypeId == opened.getCaptureEventTypeId() ? captureEventTypeId : 999);
			}
		}

		opened.setIntervals(intervals);
		opened.setManualAdjustment(amount);
		opened.setNarrative(sb.toString());

		return opened;
	}

	/**
	 * Lists today's timesaver entries that are not bound to a timer template and are not
	 * corrections, each paired with a new template carrying its client, matter and the translated
	 * today group.
	 */
	@Override
	public List<TimeSaverEntry> getTimeSaverEntries() {
		try {
			List<Entry> entries = getDatabaseHelper().getEntryDAO().getTodaysEntriesForTimeSaver();
			//смотрим, есть ли среди этих записей такие, что прикреплены к какому-то таймеру
			Entry currentEntry = TimerService.getTimerService().getCurrentEntry();
			String dateQw = TranslationService.getTranslation(Translations.TODAYS_ENTRIES);
			List<TimeSaverEntry> result = new ArrayList<TimeSaverEntry>(entries.size());

			List<EntryTemplate> entryTemplateList;
			try {
				// A failed template query falls back to an empty list, so every entry counts as
				// unbound.
				entryTemplateList = getDatabaseHelper().getEntryTemplateDAO().getTemplatesForTimeSaver();
			} catch(Exception ex) {
				ExceptionHandler.handleException(LOG, ex);
				entryTemplateList = Collections.emptyList();
			}

			for (Entry curEntry : entries) {
				//проверяем наличие ассоциации
				if (!hasAssociationWithTimer(entryTemplateList, curEntry)) {
					if (!curEntry.isCorrection()) {//справку не берем тоже
						//перезалим значение autoRef, если необходимо
						ServiceManager.getEntryService().refreshEntry(curEntry);

						// The entry was refreshed just above so its autoRef matches the database;
						// the template gets a null id.
						EntryTemplate template = new EntryTemplate();
						template.setId(null);
						template.setClient(curEntry.getClient());
						template.setMatter(curEntry.getMatter());
						template.setGroup(dateQw);

						// The entry on the timer replaces the stored copy in the result, after
						// taking over the freshly loaded autoRef.
						if (currentEntry != null && curEntry.getId().equalsIgnoreCase(currentEntry.getId())) {
							currentEntry.setAutoRef(curEntry.getAutoRef());
							curEntry = currentEntry;
						}

						result.add(new TimeSaverEntry(template, curEntry));
					}
				}
			}

			return result;
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return Collections.emptyList();
		}
	}

	/**
	 * Returns true when a template's current entry id equals the entry's id ignoring case, and
	 * removes that template so it cannot match another entry; the list must allow removal whenever
	 * a match can occur.
	 */
	private boolean hasAssociationWithTimer(List<EntryTemplate> entryTemplates, Entry curItem) {
		for (Iterator<EntryTemplate> it = entryTemplates.iterator(); it.hasNext(); ) {
			EntryTemplate each = it.next();
			String templateCurRunningId = each.getCurrentEntryId();
			if (templateCurRunningId != null && templateCurRunningId.equalsIgnoreCase(curItem.getId())) {
				it.remove();
				return true;
			}
		}

		return false;
	}

	@Override
	public List<Entry> getEntriesWhereWalledUpdateRequired() {
		try {
			return getDatabaseHelper().getEntryDAO().getGenericEntriesWhereWalledUpdateRequired();
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return Collections.emptyList();
		}
	}

	/**
	 * Sums deletions from the operator, client, matter and user field value tables; each part
	 * catches its own errors and adds 0, so one failure does not stop the rest.
	 */
	@Override
	public int deleteNotUsedValidations() {
		return deleteNotUsedValidations("Operator", "operator", getDatabaseHelper().getOperatorDAO())
				+ deleteNotUsedValidations("Client", "client", getDatabaseHelper().getClientDAO())
				+ deleteNotUsedValidations("Matter", "matter", getDatabaseHelper().getMatterDAO())
				+ deleteNotUsedUserFieldValues();
	}

	/**
	 * Deletes rows whose _id appears neither in Entry.fieldName nor in EntryTemplate.fieldName:
	 * each SELECT is a left join kept where no row matched, and INTERSECT keeps ids unreferenced
	 * in both. The names are concatenated into the SQL, so only fixed identifiers such as those in
	 * deleteNotUsedValidations() belong here.
	 */
	private <T, ID extends Object> int deleteNotUsedValidations(String tableName, String fieldName, BaseDteDAO<T, ID> dao) {
		try {
			DeleteBuilder<T, ID> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().raw(tableName + "._id IN (SELECT " + tableName + "._id FROM " + tableName +
					" LEFT JOIN Entry ON " + tableName + "._id = Entry." + fieldName + " WHERE Entry." + fieldName + " IS NULL" +
					" INTERSECT" +
					" SELECT " + tableName + "._id FROM " + tableName + " LEFT JOIN EntryTemplate ON " + tableName + "._id = EntryTemplate." + fieldName +
					" WHERE EntryTemplate." + fieldName + " IS NULL)");
			return deleteBuilder.delete();
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * Same pattern for user field values, which entries keep inside their userfields text. A value
	 * with level 3 and id ABC counts as used when the text contains "u3":"ABC", matched by a LIKE
	 * built with SQL || concatenation; values found in neither table are deleted.
	 */
	private int deleteNotUsedUserFieldValues() {
		try {
			StringBuilder stringBuilder = new StringBuilder()
					.append("UserFieldValue").append(".").append("_id")
					.append(" IN (")
					.append("SELECT ").append("UserFieldValue").append(".").append("_id")
					.append(" FROM ").append("UserFieldValue")
					.append(" LEFT JOIN ").append("Entry")
					.append(" ON ").append("Entry").append(".").append("userfields")
					.append(" LIKE '%\"").append("u").append("' || ").append("UserFieldValue").append(".").append("level")
					.append(" || '\":\"' || ").append("UserFieldValue").append(".").append("id").append(" || '\"%'")
					.append(" WHERE ").append("Entry").append(".").append("userfields").append(" IS NULL")
					.append(" INTERSECT")
					.append(" SELECT ").append("UserFieldValue").append(".").append("_id")
					.append(" FROM ").append("UserFieldValue")
					.append(" LEFT JOIN ").append("EntryTemplate")
					.append(" ON ").append("EntryTemplate").append(".").append("userfields")
					.append(" LIKE '%\"").append("u").append("' || ").append("UserFieldValue").append(".").append("level")
					.append(" || '\":\"' || ").append("UserFieldValue").append(".").append("id").append(" || '\"%'")
					.append(" WHERE ").append("EntryTemplate").append(".").append("userfields").append(" IS NULL")
					.append(")");
			DeleteBuilder<UserFieldValue, String> deleteBuilder = getDatabaseHelper().getUserFieldValueDAO().deleteBuilder();
			deleteBuilder.where().raw(stringBuilder.toString());
			return deleteBuilder.delete();
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
			return 0;
		}
	}

	/**
	 * Copies user field values from the latest entry with the same client and matter into entry. A
	 * null MRU setting disables this, an empty set means every field, otherwise only listed keys;
	 * true when a value changed.
	 */
	@Override
	public boolean updateGenericEntryWithMruFields(GenericEntry entry) {
		boolean isEntryChanged = false;
		Set<String> mruFields = SettingsService.getMruFields();
		if (mruFields == null) {
			return isEntryChanged;
		}
		try {
			String[] result = getDatabaseHelper().getEntryDAO().getLastGenericEntryUserFieldsWithClientAndMatter(entry.getClient(), entry.getMatter());

			if (result != null) {
				String lastEntryUserFieldHolders = result[0];
				Map<String, Object> lastEntryUserFields = MappingUtils.userFieldValueHoldersToMap(lastEntryUserFieldHolders);

				boolean isFieldsEmpty = mruFields.isEmpty();
				for (Map.Entry<String, Object> mapEntry : lastEntryUserFields.entrySet()) {
					String key = mapEntry.getKey();
					//add only defined mru user fields (all of them, if none defined)
					if ((isFieldsEmpty || mruFields.contains(key))) {
						// Keys are one prefix character followed by the index, so u12 gives 12.
						int udfIndex = Integer.parseInt(key.substring(1, key.length()));
						Object o = mapEntry.getValue();
						String value = null;
						if (o != null) {
							value = o.toString();
						}

						// Null values and values already equal to the entry's are skipped, so a
						// repeated call reports false.
						if (value != null && !value.equals(entry.getUserFieldValue(udfIndex))) {
							entry.addUserFieldValueHolder(udfIndex, value);
							isEntryChanged = true;
						}
					}
				}
				return isEntryChanged;
			}

		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
		}
		return false;
	}

	/**
	 * False when none exist or on a database error.
	 */
	@Override
	public boolean unreleasedEntriesExistForDate(LocalDate date) {
		try {
			return getDatabaseHelper().getEntryDAO().unreleasedEntriesExistForDate(date);
		} catch (SQLException e) {
			ExceptionHandler.handleException(LOG, e);
		}
		return false;
	}

	/**
	 * Null, not an empty list, on a database error.
	 */
	@Override
	public List<Entry> getUnreleasedEntriesForDate(LocalDate forDate) {
		try {
			return getDatabaseHelper().getEntryDAO().getUnreleasedEntriesForDate(forDate);
		} catch (SQLException e) {
			ExceptionHandler.handleException(LOG, e);
		}
		return null;
	}

	/**
	 * Overload that always recalculates, saves and stores the proposed entries.
	 */
	@Override
	public void mergeEntryWithProposedEntries(Context c, final Entry entry,
											  final List<ProposedEntry> proposedEntries, boolean singleIntervalMode) {
		mergeEntryWithProposedEntries(c, entry, proposedEntries, singleIntervalMode, true);
	}

	/**
	 * Assigns proposed entries to entry: narratives and same-day captured intervals are added,
	 * captured time from other days moves to a new unassigned clone, and each proposal is marked
	 * assigned to entry's id. With reCalculate the amount is recomputed and validated and the
	 * entry saved, and the proposals are written only after a successful save.
	 */
	@Override
	public void mergeEntryWithProposedEntries(Context c, final Entry entry,
											  final List<ProposedEntry> proposedEntries, boolean singleIntervalMode, boolean reCalculate) {
		StringBuilder sb = new StringBuilder();
		if (entry.getNarrative() != null)
			sb.append(entry.getNarrative());
		List<Interval> intervals = new ArrayList<>();
		intervals.addAll(entry.getIntervals());
		boolean gapsOnly = ProposedEntryUtils.gapsOnly(proposedEntries);
		int gapsNumber = 0;
		int type = 0;
		int index = 0;
		for (ProposedEntry proposedEntry : proposedEntries) {
			boolean isAddedNarrative = true;
			// 996 - gap
			if (proposedEntry.getEventTypeId() == 996) {
				// A 996 proposal adds its narrative only when entry is new, gapsOnly holds and it
				// is the first such proposal; later ones, or any when gapsOnly is false, add no
				// text.
				gapsNumber++;
				if (EntryUtils.isEntryNew(entry) && gapsOnly && gapsNumber == 1) {
					isAddedNarrative = true;
				} else {
					isAddedNarrative = false;
				}
			}

			if (isAddedNarrative && !TextUtils.isEmpty(proposedEntry.getNarrative())) {
				// Text already in the narrative, checked after trimming, is not appended again;
				// new text is joined with a single space.
				if (sb.indexOf(proposedEntry.getNarrative().trim()) == -1) {
					sb.append(sb.length() > 0 ? " " : "").append(proposedEntry.getNarrative());
				}
			}

			// The day window is half-open: the start of workDate is included, the start of the
			// next day excluded.
			DateTime dateOfEntryStartTime = entry.getWorkDate().toDateTimeAtStartOfDay();
			DateTime dateOfEntryEndTime = entry.getWorkDate().toDateTimeAtStartOfDay().plusDays(1);

			List<CapturedTime> capturedTimeList = null;

			//Get CaptureTime which belong to proposedEntry and don't belong to current day
			try {
				// After the removal below, the loaded list holds only captured times from other
				// days. A load error leaves it null and the move step is skipped.
				capturedTimeList = getDatabaseHelper().getCapturedTimeDAO().getCapturedTimesForEntry(proposedEntry.getId());
				if (capturedTimeList != null) {
					for (Iterator<CapturedTime> iterator = capturedTimeList.iterator(); iterator.hasNext(); ) {
						CapturedTime capturedTime = iterator.next();
						if (capturedTime.getStartTime().equals(dateOfEntryStartTime)
								|| capturedTime.getStartTime().isAfter(dateOfEntryStartTime) && capturedTime.getStartTime().isBefore(dateOfEntryEndTime)) {
							iterator.remove();
						}
					}
				}
			} catch (SQLException e) {
				LOG.trace("### Error loading CaptureTime", e);
			}

			//Add intervals of CaptureTime which belongs to current day
			if (proposedEntry.getCapturedTimes() != null) {
				// Same-day captured times from the in-memory proposed entry become intervals and
				// are saved as unsynchronized; a failed update is only traced.
				for (CapturedTime captureTime : proposedEntry.getCapturedTimes()) {
					if (captureTime.getStartTime().equals(dateOfEntryStartTime)
							|| captureTime.getStartTime().isAfter(dateOfEntryStartTime) && captureTime.getStartTime().isBefore(dateOfEntryEndTime)) {
						intervals.add(new Interval(captureTime.getStartTime(), captureTime.getStopTime()));
						try {
							captureTime.setSynchronized(false);
							getDatabaseHelper().getCapturedTimeDAO().update(captureTime);
						} catch (SQLException e) {
							LOG.trace("### SQLException", e);
						}
					}
				}
			}

			//If CaptureTime belongs to other day let's move it to new ProposedEntry
			if (capturedTimeList != null && !capturedTimeList.isEmpty()) {
				// Other-day captured times are moved to a clone with a new random id: each row's
				// entryId is updated first, then the clone is created unassigned with no actual
				// entry. Failures are traced and the loop goes on.
				try {
					ProposedEntry newProposedEntry = proposedEntry.clone();
					newProposedEntry.setId(UUID.randomUUID().toString());

					for (CapturedTime capturedTime : capturedTimeList) {
						//update `entryId` in CaptureTime
						capturedTime.setEntryId(newProposedEntry.getId());
						capturedTime.setSynchronized(false);
						getDatabaseHelper().getCapturedTimeDAO().update(capturedTime);
					}

					//ProposedEntry relationship
					newProposedEntry.setCapturedTimes(capturedTimeList);

					//В этот раз клон будет неассоциированным
					newProposedEntry.setActualEntry(null);
					newProposedEntry.setAssigned(false);
					newProposedEntry.setSynchronized(false);
					getDatabaseHelper().getProposedEntryDAO().create(newProposedEntry);

				} catch (SQLException e) {
					LOG.trace("### SQLException", e);
				} catch (CloneNotSupportedException e) {
					LOG.trace("### CloneNotSupportedException", e);
				}
			}

			// These flags stay in memory until the batch update that follows a successful save.
			proposedEntry.setAssigned(true);
			proposedEntry.setActualEntry(entry.getId());
			proposedEntry.setSynchronized(false);
			// Types 5, 5 give 5 and 5, 7 give 999; an empty list leaves type at 0.
			if (index == 0) {
				type = proposedEntry.getEventTypeId();
			} else if (type != proposedEntry.getEventTypeId()) {
				type = 999;
			}
			index++;
		}
		// Client and matter are taken from the proposals only when entry has neither.
		if (entry.getClient() == null && entry.getMatter() == null) {
			ServiceManager.getProposedEntryService().assignProposedEntryClientMatterToActualEntry(entry, proposedEntries);
		}
		// Below, a nonzero existing capture type stays only when it equals the aggregate and
		// becomes 999 otherwise, while a zero type takes the aggregate.
		entry.setIntervals(intervals);
		entry.setNarrative(sb.toString());

		// ### Set captureEventTypeId ###
		if (entry.getCaptureEventTypeId() != 0) {
			// It can be Multiple
			entry.setCaptureEventTypeId(entry.getCaptureEventTypeId() != type ? 999 : type);
		} else {
			entry.setCaptureEventTypeId(type);
		}

		if (reCalculate) {
			// Get current validations
			Map<Validation.ValidationPriority, Validation> entryValidations = ServiceManager.getUserFieldsService().getEntryValidations(entry);
			// Calculate the amount
			final RoundingUtils.RoundingParams roundingParams = RoundingUtils.getRoundingParams(entryValidations);
			// The amount is rounded manual adjustment plus intervals; EntryUtils may then return a
			// corrected manual adjustment, which saveEntry folds into the amount again because it
			// runs with updateAmount true.
			long amount = RoundingUtils.roundTime(roundingParams, entry.getManualAdjustment()
					+ IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), singleIntervalMode));
			entry.setAmount(amount);

			// ### Validate and correct entry amount ###
			Long extraAmount = EntryUtils.validateEntryAmountAndGetManualAdjustment(c, entry, roundingParams, singleIntervalMode);
			if (extraAmount != null) {
				entry.setManualAdjustment(extraAmount);
			}

			//Здесь вызов saveEntry
			if (saveEntry(entry, entryValidations, true, singleIntervalMode)) {
				// Proposed entries are updated in one batch only after saveEntry returns true; a
				// refused or failed save leaves them unwritten while the captured time changes
				// above are already stored.
				try {
					getDatabaseHelper().getProposedEntryDAO().callBatchTasks(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							for (final ProposedEntry pe : proposedEntries) {
								getDatabaseHelper().getProposedEntryDAO().update(pe);
							}
							return null;
						}
					});
				} catch (Exception ex) {
					ExceptionHandler.handleException(LOG, ex);
				}
			}

		}
	}

	/**
	 * Picks a work date for an interval: today when now lies inside it, otherwise the work days
	 * where the interval overlaps the window from today minus the past limit to today plus the
	 * future limit, taking the first for a future entry and the last for a past one.
	 */
	@Override
	public LocalDate calculateWorkDate(org.joda.time.Interval entryInterval) {
		DateTime currentDate = DateTime.now();

		LocalDate newWorkDate;

		// Joda's contains includes the interval start and excludes its end.
		final boolean isCurrentDateWithinCurrentEntry = entryInterval.contains(currentDate.getMillis());
		if (isCurrentDateWithinCurrentEntry) {
			// current day is within an entry. set workDate to current day
			newWorkDate = currentDate.toLocalDate();
		} else {
			// check "entry future limit" and "entry past limit"
			int pastLimitDays = SettingsService.getEntryPastLimit();
			int futureLimitDays = SettingsService.getEntryFutureLimit();

			// toInterval on a LocalDate spans that whole day in the default zone, so the window
			// covers full days at both ends.
			LocalDate currentLocalDate = currentDate.toLocalDate();

			// determine the date using "current local date" +/- "entry future limit" +/- "entry past limit"
			final org.joda.time.Interval workDaysInterval = new org.joda.time.Interval(
					currentLocalDate.minusDays(pastLimitDays).toInterval().getStartMillis(),
					currentLocalDate.plusDays(futureLimitDays).toInterval().getEndMillis()
			);

			// get working days within workDaysInterval and intersecting with the entryInterval
			final List<LocalDate> entryWorkDaysWithinWorkDaysInterval = DateUtils.getWorkDays(entryInterval.overlap(workDaysInterval));

			if (!entryWorkDaysWithinWorkDaysInterval.isEmpty()) {
				if (entryWorkDaysWithinWorkDaysInterval.get(0).isAfter(currentLocalDate)) {
					// entry is in the future
					newWorkDate = entryWorkDaysWithinWorkDaysInterval.get(0);
				} else {
					// entry is in the past
					newWorkDate = entryWorkDaysWithinWorkDaysInterval.get(entryWorkDaysWithinWorkDaysInterval.size() - 1);
				}
			} else {
				// current workDaysInterval doesn't contain any workdays that entry intersects.
				// take the work day of workDaysInterval that is closest to the entry.
				final List<LocalDate> workDaysWithinWorkDaysInterval = DateUtils.getWorkDays(workDaysInterval);
				// With no overlapping work day the nearest end of the window is used. With a past
				// limit of 3 and today the 10th, an entry on the 2nd gets the earliest work day
				// from the 7th on.
				final LocalDate entryStartDate = new LocalDate(entryInterval.getStartMillis());

				// A window with no work days at all falls back to today.
				if (workDaysWithinWorkDaysInterval.isEmpty()) {
					// no work days within the allowed period
					newWorkDate = currentLocalDate;
				} else {
					if (entryStartDate.isAfter(currentLocalDate)) {
						// entry is in the future
						newWorkDate = workDaysWithinWorkDaysInterval.get(workDaysWithinWorkDaysInterval.size() - 1);
					} else if (entryStartDate.isBefore(currentLocalDate)) {
						// entry is in the past
						newWorkDate = workDaysWithinWorkDaysInterval.get(0);
					} else {
						// default value - current date
						newWorkDate = currentLocalDate;
					}
				}
			}
		}

		return newWorkDate;
	}

	/**
	 * Removes old (depends on settings) entries and associated validations.
	 */
	@Override
	public void deleteOldEntriesAndValidations() {
		try {
			// The edge is today minus the mobile entry days setting. Entries and conflicts are
			// deleted before clients and matters, so those left unused by the deleted entries are
			// removed in the same pass; any exception stops the remaining steps.
			LocalDate dateEdge = LocalDate.now().minusDays(SettingsService.getMobileTimEntryDays());
			int deletedEntries = getDatabaseHelper().getEntryDAO().deleteOldEntries(dateEdge);
			LOG.debug("Deleted entries count: " + deletedEntries);
			int deletedConflictedEntries = getDatabaseHelper().getConflictedEntryDAO().deleteOldConflictedEntries(dateEdge);
			LOG.debug("Deleted conflicted entries count: " + deletedConflictedEntries);
			int deletedClients = getDatabaseHelper().getClientDAO().deleteNotUsedClients();
			LOG.debug("Deleted clients count: " + deletedClients);
			int deletedMatters = getDatabaseHelper().getMatterDAO().deleteNotUsedMatters();
			LOG.debug("Deleted matters count: " + deletedMatters);
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
		}
	}

	@Override
	public void deleteOldUserFields() {
		try {
			getDatabaseHelper().getUserFieldValueDAO().deleteNotUsedUserFields();
		} catch (Exception ex) {
			ExceptionHandler.handleException(LOG, ex);
		}
	}

	/**
	 * False when absent or on a database error.
	 */
	@Override
	public boolean isConflictedEntryExist(String entryId) {
		try {
			return getDatabaseHelper().getConflictedEntryDAO().idExists(entryId);
		} catch (SQLException e) {
			ExceptionHandler.handleException(LOG, e);
		}
		return false;
	}

	/**
	 * The four lookups share isExistEntry and differ only in the table queried.
	 */
	@Override
	public boolean isEntryByUserFieldValue(String timeValidation, String userFieldTag, String userFieldValue) {
		return isExistEntry("Entry", timeValidation, userFieldTag, userFieldValue);
	}

	@Override
	public boolean isConflictedEntryByUserFieldValue(String timeValidation, String userFieldTag, String userFieldValue) {
		return isExistEntry("ConflictedEntry", timeValidation, userFieldTag, userFieldValue);
	}

	@Override
	public boolean isEntryTemplateByUserFieldValue(String timeValidation, String userFieldTag, String userFieldValue) {
		return isExistEntry("EntryTemplate", timeValidation, userFieldTag, userFieldValue);
	}

	@Override
	public boolean isProposedEntryByUserFieldValue(String timeValidation, String userFieldTag, String userFieldValue) {
		return isExistEntry("ProposedEntry", timeValidation, userFieldTag, userFieldValue);
	}

	/**
	 * Billable type from validations loaded from the database; when no billable is found or the
	 * lookup throws, BILLABLE is returned.
	 */
	@Override
	public Billable.BillableType getBillableTypeForEntry(GenericEntry entry, boolean isSingleIntervalMode) {
		Map<Validation.ValidationPriority, Validation> dbAppliedValidationsMap = ServiceManager.getUserFieldsService().getEntryValidations(entry);
		//определяем billable
		boolean allowUnrestricted = SettingsService.isAllowUnrestrictedBillableOverrides();
		Billable bill = null;
		try {
			bill = ServiceManager.getEntryService().getBillableForValidations(dbAppliedValidationsMap, allowUnrestricted);
		} catch (SQLException e) {
			ExceptionHandler.handleException(LOG, e);
		}
		Billable.BillableType type = bill != null ? Billable.getBillableType(bill.getCategory()) : Billable.BillableType.BILLABLE;
		return type;
	}

	/**
	 * Runs SELECT * on tableName with params as the WHERE clause and arg1 and arg2 bound as
	 * arguments, so params is expected to hold two ? placeholders. The ProposedEntry DAO only
	 * supplies the connection. isExists starts true, so an SQLException is logged and reported as
	 * true, while an empty result gives false.
	 */
	private boolean isExistEntry(String tableName, String params, String arg1, String arg2) {
		boolean isExists = true;
		try {
			GenericRawResults result = getDatabaseHelper().getProposedEntryDAO().queryRaw("SELECT * FROM " + tableName + " WHERE " + params, arg1,
					arg2);
			if (result == null || result.getFirstResult() == null) {
				isExists = false;
			}
		} catch (SQLException e) {
			ExceptionHandler.handleException(LOG, e);
		}
		return isExists;
	}
}
