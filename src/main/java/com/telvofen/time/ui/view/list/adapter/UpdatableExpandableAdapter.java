/*
 * Expandable selectable adapter whose content is replaced with a new item list.
 */
package com.telvofen.time.ui.view.list.adapter;

import java.util.List;

public abstract class UpdatableExpandableAdapter<T> extends SelectableExpandableAdapter<T>{

    public abstract void updateData(List<T> data);
}
