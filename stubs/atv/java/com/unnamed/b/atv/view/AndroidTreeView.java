/*
 * Stand-in for the customised fork of AndroidTreeView (com.unnamed.b.atv) that the app was built
 * with (see TreeNode). Lays the nodes out in a scrolling column, each node's children under it in
 * a container of the default container style; a tap expands or collapses a node, or in selection
 * mode selects it with its children (unless its holder handles taps); a long press starts
 * selection mode on the node (unless its holder handles long presses).
 */
package com.unnamed.b.atv.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.unnamed.b.atv.model.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class AndroidTreeView {

    private final Context context;
    private final TreeNode root;
    private int containerStyle;
    private boolean selectionMode;
    private View.OnLongClickListener longClickListener;
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<LinearLayout> childContainers = new ArrayList<>();

    public AndroidTreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
    }

    public void setDefaultContainerStyle(int style) {
        containerStyle = style;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    public View getView() {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        nodes.clear();
        childContainers.clear();
        for (TreeNode child : root.getChildren()) {
            addNode(column, child);
        }
        scrollView.addView(column);
        return scrollView;
    }

    private void addNode(LinearLayout parent, final TreeNode node) {
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder == null) return;
        holder.setTreeView(this);
        View nodeView = holder.getView();
        parent.addView(nodeView);
        final LinearLayout children = new LinearLayout(context, null, 0, containerStyle);
        children.setOrientation(LinearLayout.VERTICAL);
        if (children.getPaddingLeft() == 0) {
            // a style without padding still shows the children indented under their node
            children.setPadding(Math.round(16 * context.getResources().getDisplayMetrics().density), 0, 0, 0);
        }
        children.setVisibility(node.isExpanded() ? View.VISIBLE : View.GONE);
        parent.addView(children);
        nodes.add(node);
        childContainers.add(children);
        // Every child's view is built now, expanded or not; the library builds a node's children
        // only when the node expands.
        for (TreeNode child : node.getChildren()) {
            addNode(children, child);
        }
        if (!nodeView.hasOnClickListeners()) {
            nodeView.setOnClickListener(v -> {
                if (selectionMode) {
                    selectNode(node, !node.isSelected());
                } else {
                    toggleNode(node);
                }
            });
        }
        if (!nodeView.isLongClickable()) {
            nodeView.setOnLongClickListener(v -> {
                if (selectionMode || longClickListener == null) return false;
                setSelectionModeEnabled(true);
                selectNode(node, true);
                return longClickListener.onLongClick(v);
            });
        }
        holder.toggle(node.isExpanded());
        holder.toggleSelectionMode(selectionMode);
    }

    /** Expands a collapsed node with children, or collapses an expanded one. */
    public void toggleNode(TreeNode node) {
        if (!node.isLeaf()) {
            setExpanded(node, !node.isExpanded());
        }
    }

    private void setExpanded(TreeNode node, boolean expanded) {
        node.setExpanded(expanded);
        int index = nodes.indexOf(node);
        if (index >= 0) {
            childContainers.get(index).setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        node.getViewHolder().toggle(expanded);
    }

    /** Expands every node down to the given level (1 = the top nodes). */
    public void expandLevel(int level) {
        for (TreeNode node : nodes) {
            if (node.getLevel() <= level && !node.isLeaf()) {
                setExpanded(node, true);
            }
        }
    }

    public void setSelectionModeEnabled(boolean enabled) {
        selectionMode = enabled;
        if (!enabled) {
            for (TreeNode node : nodes) {
                node.setSelected(false);
            }
        }
        refresh();
    }

    public boolean selectModeEnabled() {
        return selectionMode;
    }

    /** Selects or clears a node and every node under it. */
    public void selectNode(TreeNode node, boolean selected) {
        setSelectedDeep(node, selected);
        refresh();
    }

    private void setSelectedDeep(TreeNode node, boolean selected) {
        node.setSelected(selected);
        for (TreeNode child : node.getChildren()) {
            setSelectedDeep(child, selected);
        }
    }

    public List<TreeNode> getSelected() {
        List<TreeNode> selected = new ArrayList<>();
        collectSelected(root, selected);
        return selected;
    }

    private void collectSelected(TreeNode node, List<TreeNode> selected) {
        for (TreeNode child : node.getChildren()) {
            if (child.isSelected()) selected.add(child);
            collectSelected(child, selected);
        }
    }

    /** The values of the selected nodes that are of the given class. */
    public <E> List<E> getSelectedValue(Class<E> clazz) {
        List<E> values = new ArrayList<>();
        for (TreeNode node : getSelected()) {
            if (clazz.isInstance(node.getValue())) {
                values.add(clazz.cast(node.getValue()));
            }
        }
        return values;
    }

    private void refresh() {
        for (TreeNode node : nodes) {
            node.getViewHolder().toggleSelectionMode(selectionMode);
        }
    }
}
