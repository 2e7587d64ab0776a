/*
 * Holds one process-wide MutableLiveData of entries. It is created on first access, and every
 * caller then gets the same instance, so observers and writers share its value.
 */
package com.telvofen.time.livedata

import androidx.lifecycle.MutableLiveData

import com.telvofen.time.core.model.entity.Entry

object SharedLiveDataHolder {
    private var entriesWithOpenedIntervalForPastDaysInstance: MutableLiveData<Collection<Entry>>? = null
    val entriesWithOpenedIntervalForPastDays: MutableLiveData<Collection<Entry>>
        get() {
            if (entriesWithOpenedIntervalForPastDaysInstance == null)
                entriesWithOpenedIntervalForPastDaysInstance = MutableLiveData()
            return entriesWithOpenedIntervalForPastDaysInstance!!
        }
}
