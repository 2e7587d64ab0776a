/*
 * Loads the narratives that match a text constraint, in the service's ordering by id, for one
 * owner id.
 */
package com.telvofen.time.loader

import android.content.Context

import com.telvofen.time.core.model.entity.Narrative
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.ServiceManager

class NarrativeLoader(context: Context, private val preferencesManager: PreferencesManager,
                      private val constraint: String, private val privateOnly: Boolean) : UiBaseLoader<MutableList<out Narrative>>(context) {

    companion object {
        private const val serialVersionUID = -8994551058766118537L
    }

    override fun loadInBackground(): MutableList<Narrative> {
        // The owner is the timekeeper id when timekeeper narrative codes are enabled in settings,
        // otherwise the operator id. privateOnly is passed through unchanged.
        return ServiceManager.getNarrativeService().getNarrativesOrderedByIdResults(constraint, if (SettingsService.isTimekeeperNarrativeCodes()) preferencesManager.timekeeperId else preferencesManager.operatorId, privateOnly)
    }
}
