/*
 * Adds the view-holder pattern to AbstractListAdapter. getView inflates viewId only when no
 * recycled view is passed, asks the subclass for a holder through createHolder and stores it in
 * the view's tag. On every call it puts the row's item into holder.data before calling bindHolder.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class HolderBasedListAdapter<E> extends AbstractListAdapter<E> {
    protected int viewId;

    public HolderBasedListAdapter(Context context, int viewId, List<E> dataObjects) {
        super(context, dataObjects);
        this.viewId = viewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BasicViewHolder viewHolder;
        if (convertView == null) {
            // Inflating with a null parent means layout parameters on the layout's root element
            // are not applied.
            convertView = inflater.inflate(viewId, null);
            viewHolder = createHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BasicViewHolder) convertView.getTag();
        }
        // data is filled before bindHolder so subclasses read the item from the holder instead of
        // calling getItem again.
        viewHolder.data = getItem(position);
        bindHolder(viewHolder, position);
        return convertView;
    }

    protected abstract BasicViewHolder createHolder(View convertView);

    protected abstract void bindHolder(BasicViewHolder holder, int position);

    /**
     * Inside this class and its subclasses the name BasicViewHolder means this nested class, which
     * hides the one declared in AbstractListAdapter.
     */
    public static class BasicViewHolder {
        public Object data;
    }
}
