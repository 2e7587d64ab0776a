/*
 * Pull-to-refresh listener whose onRefreshStarted does nothing, so a pull starts no work here.
 */
package com.telvofen.time.ui.fragment

import android.view.View

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener

internal object EntryDetailsFragmentInitPullToRefresh1 : OnRefreshListener {
	override fun onRefreshStarted(view: View?) {
	}
}
