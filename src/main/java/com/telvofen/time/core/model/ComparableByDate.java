/*
 * Lets objects expose a Joda DateTime as their sort key for ordering.
 */
package com.telvofen.time.core.model;

import org.joda.time.DateTime;

public interface ComparableByDate {

    public DateTime getDateTime();

}
