/*
 * Background loader that fetches, through the entry service, the unreleased entries for the single
 * date given at construction.
 */
package com.telvofen.time.loader

import android.content.Context

import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.service.ServiceManager

import org.apache.log4j.Logger
import org.joda.time.LocalDate

class CapturedEntriesLoader(context: Context, private val from: LocalDate) : UiBaseLoader<List<Entry>>(context) {

    override fun loadInBackground(): List<Entry> {
        LOG.info("Loading entries fro capture time ...")

        val entries = ServiceManager.getEntryService().getUnreleasedEntriesForDate(from)

        LOG.info("Entries loaded ...")

        return entries
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context, from: LocalDate): CapturedEntriesLoader = CapturedEntriesLoader(context, from)

        private val LOG = Logger.getLogger(CapturedEntriesLoader::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }

}
