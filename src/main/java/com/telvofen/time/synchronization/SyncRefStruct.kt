/*
 * Holds three synchronization reference values from the sync parameter service. The ids 1, 2 and 3
 * map, in constructor order, to the validation, entry and captured-auto references, and each init
 * call performs all three lookups.
 */
package com.telvofen.time.synchronization

import com.telvofen.time.service.ServiceManager

data class SyncRefStruct(private val validationRef: Long,
                         private val entryRef: Long,
                         private val capturedAutoRef: Long) {
    companion object {
        fun init(): SyncRefStruct {
            val syncParameterService = ServiceManager.getSyncParameterService()

            return SyncRefStruct(
                syncParameterService.getSyncParameterById(1),
                syncParameterService.getSyncParameterById(2),
                syncParameterService.getSyncParameterById(3))
        }
    }
}
