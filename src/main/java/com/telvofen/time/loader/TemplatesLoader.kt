/*
 * Loads entry templates off the UI thread by passing the constraint to the entry-template service
 * and returning its nickname-ordered list as is; no exception is caught here.
 */
package com.telvofen.time.loader

import android.content.Context

import com.telvofen.time.core.model.entity.EntryTemplate
import com.telvofen.time.service.ServiceManager

class TemplatesLoader(context: Context, private val constraint: String) : UiBaseLoader<List<EntryTemplate>>(context) {

    companion object {
        private const val serialVersionUID = 5403736384351545941L
    }

    override fun loadInBackground(): List<EntryTemplate> {
        return ServiceManager.getEntryTemplateService().getEntryTemplatesOrderByNickname(constraint)
    }
}
