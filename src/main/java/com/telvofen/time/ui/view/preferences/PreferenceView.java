/*
 * Base for preference rows. Each constructor inflates the subclass's layout into this
 * RelativeLayout, looks up both caption views, then passes the inflated view to init. These hooks
 * run during construction, so subclass overrides must not depend on the subclass's field
 * initializers or constructor body.
 */
package com.telvofen.time.ui.view.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class PreferenceView extends RelativeLayout {
    private LayoutInflater inflater;
    protected View view;
    protected TextView tvCaption;
    protected TextView tvSmallCaption;

    public PreferenceView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parentInit(context);
    }

    public PreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        parentInit(context);
    }

    public PreferenceView(final Context context) {
        super(context);
        parentInit(context);
    }

    protected void parentInit(Context context) {
        inflater = LayoutInflater.from(context);
        // With a non-null root the inflater attaches the layout and returns the root, so view is
        // this layout and lookups search its new children.
        view = inflater.inflate(getViewId(), this);
        tvCaption = getCaptionTextView(view);
        tvSmallCaption = getSmallCaptionTextView(view);
        // Called after the caption lookups so subclasses can already use tvCaption and
        // tvSmallCaption.
        init(view);
    }

    protected abstract void init(View master);

    protected abstract int getViewId();

    protected abstract TextView getCaptionTextView(final View peferenceView);

    protected abstract TextView getSmallCaptionTextView(final View peferenceView);

    /**
     * Writes both captions so the text is right whichever of the two a subclass currently shows.
     */
    public void setCaption(final String value) {
        tvCaption.setText(value);
        tvSmallCaption.setText(value);
    }
}
