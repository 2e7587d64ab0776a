/*
 * Base list adapter that serves rows from an in-memory list of E. The count and close paths read
 * and write the list only through getResults and setResults. A subclass that overrides both with
 * its own storage therefore redirects them. setResults notifies observers only when a different
 * list instance is passed.
 */
package com.telvofen.time.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class AbstractCursorAdapter<E> : BaseAdapter {

    /* ====================================================================================

     Variables

     ==================================================================================== */

    private var results: List<E>? = null
    protected var context: Context

    protected var inflater: LayoutInflater

    /* ====================================================================================

     Constructors

     ==================================================================================== */

    constructor(context: Context, results: List<E>?) {
        this.context = context
        this.inflater = LayoutInflater.from(context)
        this.results = results
        setResults(results)
    }

    protected open fun getResults(): List<E>? {
        return results
    }

    /**
     * Lists are compared by identity, not contents, so passing the same list after changing it
     * does not trigger a refresh.
     */
    protected open fun setResults(results: List<E>?) {
        if (this.results !== results) {
            this.results = results
            this.notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return getResults()?.size ?: 0
    }

    /**
     * Ids are just positions, so an item's id changes whenever the list before it changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    open fun close() {
        if (getResults() != null) {
            setResults(null)
            notifyDataSetChanged()
        }
    }

    abstract override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
}
