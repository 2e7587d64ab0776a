/*
 * Gives callers the number of pending entries without exposing how it is computed.
 */
package com.telvofen.time.ui.fragment;

public interface IPendingEntriesCountProvider {

    long getPendingEntriesCount();
}
