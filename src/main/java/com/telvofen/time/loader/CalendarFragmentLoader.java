/*
 * Loads the data behind a calendar view for a fixed from–to date range. It gets per-date totals
 * keyed by LocalDate and statistic chart pages, both from the entry service, using the user's
 * current filter and the server's single-interval setting. The constructor only stores its
 * arguments; all querying happens in loadInBackground, which packs both results into one
 * CalendarFragmentData.
 */
package com.telvofen.time.loader;

import android.content.Context;

import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.model.CalendarFragmentData;
import com.telvofen.time.ui.model.DailyTotal;
import com.telvofen.time.ui.view.chart.StatisticChartView;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class CalendarFragmentLoader extends UiBaseLoader<CalendarFragmentData> {

    /**
     * Derived from the Class object's hash code, which stays fixed while the process runs but is
     * not guaranteed to match across runs.
     */
    public static final int ID = CalendarFragmentLoader.class.hashCode();
    private static final Logger LOG = Logger.getLogger(CalendarFragmentLoader.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    private static final long serialVersionUID = -3247542060829863524L;

    private final PreferencesManager preferencesManager;
    private final ServerCapabilitiesProvider serverCapabilitiesProvider;
    private final LocalDate from;
    private final LocalDate to;

    public CalendarFragmentLoader(Context context, PreferencesManager preferencesManager,
                                  ServerCapabilitiesProvider serverCapabilitiesProvider, LocalDate from, LocalDate to) {
        super(context);
        this.preferencesManager = preferencesManager;
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
        this.from = from;
        this.to = to;
    }

    @Override
    public CalendarFragmentData loadInBackground() {
        LOG.info("Loading data for Calendar Fragment...");
        // Filter and interval mode are read on each load rather than in the constructor, so a
        // reload picks up changed preferences or server capabilities.
        DataFilter filter = preferencesManager.getFilter();
        boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        // Whether captured time counts in the totals is decided by
        // SettingsService.enableTimeCapture from the user's show-captured-time preference; the
        // chart query below takes no such flag.
        Map<LocalDate, DailyTotal> totals = ServiceManager.getEntryService().getPeriodTotals(
                from, to, filter, SettingsService.enableTimeCapture(preferencesManager.showCapturedTime()), singleInterval);
        List<StatisticChartView.StatisticPageData> pageDatas = ServiceManager.getEntryService().getStatisticPageData(from, to, filter, singleInterval);
        CalendarFragmentData data = new CalendarFragmentData();
        data.setTotals(totals);
        data.setStatisticPageData(pageDatas);
        LOG.debug("Data for Calendar Fragment loaded");
        return data;
    }
}
