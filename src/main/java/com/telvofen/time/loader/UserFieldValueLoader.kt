/*
 * Fetches user field values for a list, level and constraint from the user-fields service off the
 * UI thread and returns them in a DataWrapper.
 */
package com.telvofen.time.loader

import android.content.Context

import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.entity.UserFieldValue
import com.telvofen.time.service.ServiceManager

class UserFieldValueLoader(context: Context,
                           private val list: String,
                           private val level: Int,
                           private val constraint: String) : UiBaseLoader<DataWrapper<out MutableList<out UserFieldValue>>>(context)
{
    companion object {
        private const val serialVersionUID = -8843320703092217315L
    }

    override fun loadInBackground(): DataWrapper<MutableList<UserFieldValue>> {
        // orEmpty turns a null service result into an empty list, and toMutableList gives the
        // wrapper a new mutable copy; service exceptions are not caught here.
        val userFieldValueList: MutableList<UserFieldValue> = ServiceManager.getUserFieldsService()
                .getUserFieldValueResults(list, level, constraint).orEmpty().toMutableList()

        return DataWrapper(userFieldValueList)
    }
}
