/*
 * Exposes the shared LiveData of entries with opened intervals for past days and refills it on
 * demand from the entry service, synchronously.
 */
package com.telvofen.time.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.livedata.SharedLiveDataHolder
import com.telvofen.time.service.ServiceManager

/**
 * Viewmodel that provides entries with opened intervals.
 */
class EntryViewModel : ViewModel() {

    val entriesWithOpenedIntervals: LiveData<Collection<Entry>>
        get() = SharedLiveDataHolder.entriesWithOpenedIntervalForPastDays

    fun loadEntriesWithOpenedIntervals() {
        // setValue must run on the main thread, and every observer of the shared holder sees the
        // new collection.
        SharedLiveDataHolder.entriesWithOpenedIntervalForPastDays.setValue(
            ServiceManager.getEntryService().getEntriesWithOpenedIntervalForPastDays()
        )
    }
}
