/*
 * A SearchView subclass that passes each of its three constructors' arguments straight to the
 * superclass and adds no behaviour of its own.
 */
package com.telvofen.time.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SearchView

class SecureSearchView : SearchView {

    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        ctx,
        attrs,
        defStyleAttr
    )
}
