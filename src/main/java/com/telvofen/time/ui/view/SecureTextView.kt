/*
 * A TextView subclass whose three constructors pass their arguments straight to the superclass and
 * add no behaviour.
 */
package com.telvofen.time.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class SecureTextView : TextView {

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle)
}
