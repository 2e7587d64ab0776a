/*
 * An EditText that opts out of autofill. On API 26 and above it reports no autofill type; on older
 * versions, where that constant does not exist, it keeps the superclass value.
 */
package com.telvofen.common.login.Common

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.EditText

class EditTextWithDisabledAutofill: EditText {
    constructor(ctx:Context) : super(ctx) {}

    constructor(ctx:Context, attrs:AttributeSet) : super(ctx,attrs) {}

    constructor(ctx:Context, attrs:AttributeSet, defStyleAttr:Int) : super(ctx,attrs,defStyleAttr) {}

    override fun getAutofillType():Int = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         View.AUTOFILL_TYPE_NONE
    } else {
        super.getAutofillType()
    }
}
