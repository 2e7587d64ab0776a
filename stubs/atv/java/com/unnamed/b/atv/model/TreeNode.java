/*
 * Stand-in for the customised fork of AndroidTreeView (com.unnamed.b.atv) that the app was built
 * with: the served com.github.bmelnychuk:atv lacks the fork's selection members
 * (SelectionChangeListener, AndroidTreeView.getSelectedValue/selectModeEnabled/setLongClickListener).
 * A node of the tree: its value, children, expanded and selected state, and the holder that draws it.
 * The app sorts nodes with its comparators of ComparableByString / ComparableByDate: a node compares as its value.
 */
package com.unnamed.b.atv.model;

import android.content.Context;
import android.view.View;

import com.telvofen.time.core.model.ComparableByDate;
import com.telvofen.time.core.model.ComparableByString;
import com.unnamed.b.atv.view.AndroidTreeView;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

public class TreeNode implements ComparableByString, ComparableByDate {

    /** Told by a node holder when a selection change has left nothing selected in the tree. */
    public interface SelectionChangeListener {
        void afterNoItemsSelected();
    }

    private final Object value;
    private final List<TreeNode> children = new ArrayList<>();
    private TreeNode parent;
    private boolean selected;
    private boolean expanded;
    private BaseNodeViewHolder viewHolder;

    public static TreeNode root() {
        // The library's root is made unselectable; here it is an ordinary node that can be marked
        // selected.
        return new TreeNode(null);
    }

    public TreeNode(Object value) {
        this.value = value;
    }

    public TreeNode addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        return value instanceof ComparableByString ? ((ComparableByString) value).getStringValue() : null;
    }

    @Override
    public DateTime getDateTime() {
        return value instanceof ComparableByDate ? ((ComparableByDate) value).getDateTime() : null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** The root is level 0, its children level 1, and so on. */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public TreeNode setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public TreeNode setViewHolder(BaseNodeViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        if (viewHolder != null) {
            viewHolder.mNode = this;
        }
        return this;
    }

    public BaseNodeViewHolder getViewHolder() {
        return viewHolder;
    }

    /** Draws one node; the tree places the children's views under it. */
    public abstract static class BaseNodeViewHolder<E> {
        protected AndroidTreeView tView;
        protected TreeNode mNode;
        protected Context context;
        private View view;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        @SuppressWarnings("unchecked")
        public View getView() {
            if (view == null) {
                // Returns the node's own view only; the library wraps it in a view that also holds
                // the children, while the tree view here adds the children's container beside it.
                view = createNodeView(mNode, (E) mNode.getValue());
            }
            return view;
        }

        public void setTreeView(AndroidTreeView treeView) {
            tView = treeView;
        }

        public AndroidTreeView getTreeView() {
            return tView;
        }

        /** Called when the node is expanded or collapsed. */
        public void toggle(boolean expanded) {
        }

        /** Called when the tree's selection mode or selection changes, to redraw the selection. */
        public void toggleSelectionMode(boolean selectionMode) {
        }
    }
}
