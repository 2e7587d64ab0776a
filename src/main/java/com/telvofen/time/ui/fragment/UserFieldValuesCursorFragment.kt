/*
 * Lists the values of one validation user field, passed in the arguments under ARG_USERFIELD, so
 * one can be picked. onCreate reads the field, and the search object, loader, selected key and
 * title are all derived from its level, identifier, value and note. Picking a value that differs
 * from the field's current one posts a SaveEntryDataEvent on the default EventBus, and any valid
 * pick then pops the back stack.
 */
package com.telvofen.time.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ExpandableListView
import androidx.loader.content.Loader
import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.entity.UserFieldValue
import com.telvofen.time.core.model.udf.ValidationUserField
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.loader.UserFieldValueLoader
import com.telvofen.time.model.SearchObject
import com.telvofen.time.model.SearchValidation
import com.telvofen.time.service.BaseValidationService
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.event.SaveEntryDataEvent
import org.greenrobot.eventbus.EventBus

class UserFieldValuesCursorFragment : ValidationCursorFragment<UserFieldValue>() {

    private var userField: ValidationUserField? = null

    override val service: BaseValidationService
        @Suppress("UNCHECKED_CAST")
        get() = ServiceManager.getUserFieldsService() as BaseValidationService

    override val loaderId: Int
        get() = LoaderIDs.USERFIELD_VALUE_LOADER.ordinal

    override val searchObject: SearchObject
        get() {
            val validation = SearchValidation()
            // The key is "u" followed by the field's level, so level 2 gives "u2"; the list is the
            // field identifier, or empty without a field.
            validation.setFieldKey("u" + userField?.level)
            validation.list = userField?.identifier ?: ""
            validation.contains = searchKeyword
            val searchObject = SearchObject(arrayOf(validation))
            searchObject.searchType = SearchObject.SearchType.USERFIELDS
            return searchObject
        }

    /**
     * Throws if the fragment is detached; without a field it searches with an empty identifier and
     * level 0.
     */
    override val loader: Loader<DataWrapper<List<UserFieldValue>>>
        @Suppress("UNCHECKED_CAST")
        get() = UserFieldValueLoader(activity!!, userField?.identifier
                ?: "", userField?.level ?: 0, searchKeyword) as Loader<DataWrapper<List<UserFieldValue>>>

    /**
     * Null when there is no field or it has no value yet, which makes any click in onChildClick
     * post an event.
     */
    override val selectedValidationPk: String?
        get() {
            if (userField != null
                    && userField!!.value != null) {
                return userField!!.value!!.primaryKey
            }
            return null
        }

    /**
     * Uses the translated CHOOSE text followed by the note when a note exists; otherwise it falls
     * back to the generic caption.
     */
    override fun getTitle(): String =
        if (!TextUtils.isEmpty(userField?.note)) {
            TranslationService.getTranslation(Translations.CHOOSE) +
                    " " + userField?.note
        } else {
            TranslationService.getTranslation(Translations.USERFIELD_VALUE_LIST_CAPTION)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The field is read only here, so without arguments every field-derived value falls back
        // to its default.
        if (arguments != null) {
            userField = arguments!!.getSerializable(ARG_USERFIELD) as ValidationUserField?
        }
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {

        // A null child is logged and the click is reported as unhandled, with no event and no
        // navigation.
        val value = validationCursorAdapter?.getChild(groupPosition, childPosition) as UserFieldValue?
        if (value == null) {
            LOG.error("User field values is null")
            return false
        }

        // The keys are compared exactly, so a difference in case alone still posts the event.
        if (selectedValidationPk == null || value.getPrimaryKey() != selectedValidationPk) {
            // Notify listeners.
            EventBus.getDefault().post(
                    SaveEntryDataEvent(8, value)
            )
        }

        // Go back
        val manager = activity?.supportFragmentManager
        // The back stack is popped even when nothing changed, so picking the current value just
        // closes the list.
        manager?.popBackStack()

        return true
    }

    companion object {

        val TAG = UserFieldValuesCursorFragment::class.java.name

        const val ARG_USERFIELD = "userfield"

    }
}
