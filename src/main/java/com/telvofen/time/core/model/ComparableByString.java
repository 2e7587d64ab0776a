/*
 * Lets objects expose a String as their sort key for ordering.
 */
package com.telvofen.time.core.model;

public interface ComparableByString {

    public String getStringValue();

}
