/*
 * Supplies today's date in the JVM default time zone as a Joda LocalDate.
 */
package com.telvofen.time.core.utils;

import org.joda.time.LocalDate;

public class CurrentDateProvider implements IDateProvider {

	@Override
	public LocalDate getDate() {
		return LocalDate.now();
	}
}
