/*
 * Contract for fragments that can report a display title through getTitle.
 */
package com.telvofen.time.ui.fragment;

public interface TitledFragment {

    String getTitle();
}
