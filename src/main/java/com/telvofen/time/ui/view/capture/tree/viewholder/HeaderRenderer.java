package com.telvofen.time.ui.view.capture.tree.viewholder;

import android.content.Context;
import android.view.View;

import com.telvofen.time.core.utils.PreferencesManager;
import com.unnamed.b.atv.model.TreeNode;

/**
 * Draws a group header of the capture tree: its text (in italics when the client is only
 * suggested) and its total. A tap opens or closes the group.
 */
public class HeaderRenderer extends CaptureRenderer<CaptureGroup> {

    /** The group text comes with the names already in the preferred display form. */
    public HeaderRenderer(Context context, PreferencesManager preferencesManager) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, CaptureGroup group) {
        return createRow(false, true, group.text, null, group.total, group.soft);
    }
}
