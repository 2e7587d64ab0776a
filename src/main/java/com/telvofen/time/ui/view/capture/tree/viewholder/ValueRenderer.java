package com.telvofen.time.ui.view.capture.tree.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.telvofen.time.core.model.entity.CapturedTime;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.utils.DateUtils;
import com.unnamed.b.atv.model.TreeNode;

/**
 * Draws a proposed entry of the capture tree: the time of its latest capture and its event type,
 * its narrative, and its amount. A long press starts selection mode with this entry selected.
 */
public class ValueRenderer extends CaptureRenderer<ProposedEntry> {

    private View.OnLongClickListener onLongClickListener;
    private View row;

    public ValueRenderer(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, ProposedEntry entry) {
        StringBuilder title = new StringBuilder();
        CapturedTime time = entry.getMostRecentTime();
        if (time != null) {
            title.append(DateUtils.getTimeInLocalFormat(time.getStartTime().toLocalTime()));
            if (time.getStopTime() != null) {
                title.append(" - ").append(DateUtils.getTimeInLocalFormat(time.getStopTime().toLocalTime()));
            }
        }
        if (!TextUtils.isEmpty(entry.getEventType())) {
            title.append(title.length() > 0 ? "  " : "").append(entry.getEventType());
        }
        row = createRow(true, false, title.toString(), entry.getNarrative(), entry.getAmount(), entry.isSoftClient());
        installLongClick();
        return row;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        onLongClickListener = listener;
        installLongClick();
    }

    private void installLongClick() {
        if (row == null || onLongClickListener == null) return;
        row.setOnLongClickListener(v -> {
            if (tView == null || tView.selectModeEnabled()) return false;
            tView.setSelectionModeEnabled(true);
            tView.selectNode(mNode, true);
            return onLongClickListener.onLongClick(v);
        });
    }
}
