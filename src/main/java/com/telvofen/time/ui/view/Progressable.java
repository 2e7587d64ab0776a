/*
 * Implemented by anything that can show a progress message together with a percentage.
 */
package com.telvofen.time.ui.view;

public interface Progressable
{
    void updateProgress(String m, int percentage);
}
