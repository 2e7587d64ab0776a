/*
 * Base for BaseAdapter subclasses that keep their rows in one list. Count, item lookup and
 * position-as-id are answered from that list, and building each row view is left to subclasses.
 * The inflater and context are captured at construction for subclasses to use.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractListAdapter<E> extends BaseAdapter {
    protected List<E> dataObjects;
    protected LayoutInflater inflater;

    protected Context context;

    public AbstractListAdapter(Context context, List<E> dataObjects) {
        inflater = LayoutInflater.from(context);
        this.dataObjects = dataObjects;
        this.context = context;
        // A null list becomes an empty ArrayList so getCount never meets null; only the
        // constructor does this replacement, setData stores whatever it is given.
        if (dataObjects == null) {
            this.dataObjects = new ArrayList<E>();
        }
    }

    @Override
    public int getCount() {
        return dataObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return dataObjects.get(position);
    }

    public void setData(List<E> items) {
        // Keeps the caller's list reference rather than copying items, then notifyDataSetChanged
        // makes the attached list redraw.
        dataObjects = items;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes when rows are inserted or removed before
        // it.
        return position;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    public static class BasicViewHolder {
        public Object data;
    }
}
