/*
 * Stores server capability settings as a JSON string in preferences and converts it to and from
 * ServerCapabilitiesData with Gson. Every read parses the stored string again, so each caller gets
 * a fresh object. Changes persist only when written back through update or set, as the clear and
 * reset methods do.
 */
package com.telvofen.time.core.provider

import com.google.gson.GsonBuilder
import com.telvofen.time.core.model.ServerCapabilitiesData
import com.telvofen.time.core.utils.PreferencesManager

class ServerCapabilitiesDataProvider(private val preferencesManager: PreferencesManager) :
    ServerCapabilitiesProvider {

    override fun getServerCapabilitiesData(): ServerCapabilitiesData {
        val json = preferencesManager.serverCapabilitiesJson
        return fromJson(json)
    }

    override fun setServerCapabilitiesData(json: String?) {
        preferencesManager.serverCapabilitiesJson = json
    }

    override fun updateServerCapabilitiesData(serverCapabilitiesData: ServerCapabilitiesData) {
        // Goes through the preferences manager's update method, while reset below replaces the
        // stored string through the property setter instead.
        val jsonData = GsonBuilder().create().toJson(serverCapabilitiesData)
        preferencesManager.updateServerCapabilitiesJson(jsonData)
    }

    override fun clearMutableCapabilities() {
        // Reads the current data, turns both exclusion flags on and writes the whole object back,
        // so all other fields keep their stored values.
        val serverCapabilitiesData = getServerCapabilitiesData().apply {
            isCaptureExclusion = true
            isCaptureContactExclusion = true
        }
        updateServerCapabilitiesData(serverCapabilitiesData)
    }

    override fun resetServerCapabilitiesData(preserveExclusions: Boolean) {
        val captureExclusion: Boolean
        val captureContactExclusion: Boolean
        // The old flags are read before the fresh object is built. For example, with
        // preserveExclusions true and stored flags true and false, the new data keeps true and
        // false while every other field returns to its default.
        val serverCapabilitiesData = getServerCapabilitiesData()
        captureExclusion = serverCapabilitiesData.isCaptureExclusion
        captureContactExclusion = serverCapabilitiesData.isCaptureContactExclusion
        val newData = ServerCapabilitiesData().apply {
            if (preserveExclusions) {
                this.isCaptureExclusion = captureExclusion
                this.isCaptureContactExclusion = captureContactExclusion
            }
        }
        val jsonData = GsonBuilder().create().toJson(newData)
        setServerCapabilitiesData(jsonData)
    }

    private fun fromJson(json: String?): ServerCapabilitiesData {
        // Any parsing exception falls back to a default ServerCapabilitiesData, so corrupt stored
        // JSON does not reach callers as an error.
        return try {
            GsonBuilder().serializeNulls().create()
                .fromJson(json, ServerCapabilitiesData::class.java)
        } catch (ex: Exception) {
            ServerCapabilitiesData()
        }
    }
}
