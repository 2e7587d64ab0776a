/*
 * Builds all the data for one day page in a single background load: the entry list, the day's
 * entry count, the day's statistics and, under two conditions, the proposed entries. Each period
 * query passes from as both start and end, so it covers exactly one day.
 */
package com.telvofen.time.loader

import android.content.Context

import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.ProposedEntry
import com.telvofen.time.core.provider.ServerCapabilitiesProvider
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.model.StatisticBasedData

import org.apache.log4j.Logger
import org.joda.time.LocalDate

class EntryCursorLoader(context: Context,
                        private val preferencesManager: PreferencesManager,
                        private val serverCapabilitiesProvider: ServerCapabilitiesProvider,
                        private val from: LocalDate,
                        private val unreleaseOnly: Boolean
) : UiBaseLoader<EntryCursorLoader.DayPageData>(context) {

    companion object {
        private const val serialVersionUID = -3247542060829863524L
        private val LOG = Logger.getLogger(EntryCursorLoader::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }

    private val deviceInfo: DeviceUtils = DeviceUtils.getInstance()

    /**
     * count stays 0 and the list fields stay null until loadInBackground fills them.
     * proposedEntries is left null unless both time-capture conditions below hold.
     */
    class DayPageData: StatisticBasedData() {
        var count: Long = 0
        var results: List<Entry>? = null
        var proposedEntries: List<ProposedEntry>? = null
    }

    override fun loadInBackground(): DayPageData {
        LOG.info("Loading entries ...")

        val data = DayPageData()
        val filter = preferencesManager.filter
        // With unreleaseOnly set, the unreleased query is used and the preference filter is not
        // passed to it. The filter still applies to the statistics.
        val entries =
            if (unreleaseOnly) ServiceManager.getEntryService().getUnreleasedEntriesForDate(from)
            else ServiceManager.getEntryService().getEntriesByDateResults(from, filter)
        // The !! requires server capabilities to be loaded already. If they are null, the load
        // throws.
        val isSingleIntervalSupported = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
        val statisticPageData = with(ServiceManager.getEntryService()) {
            getStatisticPageData(from, from, filter, isSingleIntervalSupported)
        }

        // The count comes from a period query without the filter, so it can differ from the size
        // of results.
        data.count = ServiceManager.getEntryService().getEntriesCountByPeriod(from, from)
        data.results = entries
        data.statisticPageData = statisticPageData

        // Proposed entries are loaded only when time capture is enabled for the user's preference
        // and the device reports a dual panel.
        if (SettingsService.enableTimeCapture(preferencesManager.showCapturedTime())) {
            if (deviceInfo.isDualPanel) {
                data.proposedEntries = ServiceManager.getProposedEntryService().getProposedEntriesForDate(from)
            }
        }

        LOG.info("Entries loaded")

        return data
    }
}
