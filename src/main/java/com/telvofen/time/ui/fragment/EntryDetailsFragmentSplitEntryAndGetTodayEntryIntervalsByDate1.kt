/*
 * Comparator that sorts LocalDate values in ascending date order by delegating to
 * LocalDate.compareTo.
 */
package com.telvofen.time.ui.fragment

import java.util.Comparator

import org.joda.time.LocalDate

internal object EntryDetailsFragmentSplitEntryAndGetTodayEntryIntervalsByDate1 : Comparator<LocalDate> {
	override fun compare(
		o1: LocalDate, o2: LocalDate
	): Int {
		return o1.compareTo(o2)
	}
}
