/*
 * Picks a form view from a user field's type and copies the field's level onto it. Integer and
 * float fields are cast to their specific models so that their optional min and max can be set on
 * the form. Boolean, date and freeform fields get a form built from the context alone. Any other
 * type falls back to an EntryDetailsValidationView, and the final cast to UserFieldForm throws
 * ClassCastException if the chosen view is not one.
 */
package com.telvofen.time.ui.view.udf

import android.content.Context
import com.telvofen.time.core.model.entity.UserFieldEntity.UserFieldType
import com.telvofen.time.core.model.udf.FloatUserField
import com.telvofen.time.core.model.udf.IntegerUserField
import com.telvofen.time.core.model.udf.UserField
import com.telvofen.time.ui.view.EntryDetailsValidationView

/**
 * Creates [UserFieldForm] UI element for the corresponding user field type
 */
object UserFieldViewFactory {

    @JvmStatic
    fun getUserFieldView(userField: UserField, context: Context): UserFieldForm {
        val view = when (userField.type) {
            UserFieldType.INT -> {
                val userFieldView = IntForm(context)
                // Precondition: an INT-typed field must be an IntegerUserField, or this cast
                // throws.
                val specificUserField = userField as IntegerUserField
                // A null min or max is skipped, so the form keeps its own default bound on that
                // side.
                specificUserField.min?.let { userFieldView.setMinValue(it.toInt()) }
                specificUserField.max?.let { userFieldView.setMaxValue(it.toInt()) }
                userFieldView
            }
            UserFieldType.BOOLEAN -> BooleanForm(context)
            UserFieldType.DATE -> DateForm(context)
            UserFieldType.FLOAT -> {
                val userFieldView = FloatForm(context)
                val specificUserField = userField as FloatUserField
                specificUserField.min?.let { userFieldView.setMinValue(it.toFloat()) }
                specificUserField.max?.let { userFieldView.setMaxValue(it.toFloat()) }
                userFieldView
            }
            UserFieldType.FREEFORM -> FreeForm(context)
            else -> EntryDetailsValidationView(context)
        } as UserFieldForm

        // The level is set on every kind of form, including the fallback view.
        view.level = userField.level
        return view
    }
}
