/*
 * Defines reading, replacing, updating and resetting of stored server capability data; this getter
 * allows null, which ServerCapabilitiesDataProvider narrows to non-null.
 */
package com.telvofen.time.core.provider

import com.telvofen.time.core.model.ServerCapabilitiesData

interface ServerCapabilitiesProvider {
    fun getServerCapabilitiesData(): ServerCapabilitiesData?
    fun setServerCapabilitiesData(json: String?)
    fun updateServerCapabilitiesData(serverCapabilitiesData: ServerCapabilitiesData)
    fun clearMutableCapabilities()
    fun resetServerCapabilitiesData(preserveExclusions: Boolean)
}
