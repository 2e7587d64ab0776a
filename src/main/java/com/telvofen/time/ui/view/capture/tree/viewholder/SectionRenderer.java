package com.telvofen.time.ui.view.capture.tree.viewholder;

import android.content.Context;
import android.view.View;

import com.unnamed.b.atv.model.TreeNode;

/**
 * Draws a thread of the capture tree: its event name, the client assigned to it, and its total.
 * In selection mode it selects all its entries.
 */
public class SectionRenderer extends CaptureRenderer<CaptureThread> {

    public SectionRenderer(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, CaptureThread thread) {
        String client = thread.client != null ? thread.client.getClientName() : null;
        return createRow(true, true, thread.getEventName(), client, thread.total,
                thread.client != null && !thread.client.isHardClient());
    }
}
