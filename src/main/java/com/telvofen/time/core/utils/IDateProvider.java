/*
 * Declares a single source of a Joda LocalDate for callers.
 */
package com.telvofen.time.core.utils;

import org.joda.time.LocalDate;

public interface IDateProvider {
    LocalDate getDate();
}
