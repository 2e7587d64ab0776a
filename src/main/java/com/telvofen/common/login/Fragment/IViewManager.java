/*
 * Shows views and removes them, either one at a time or back to a tagged view.
 */
package com.telvofen.common.login.Fragment;

public interface IViewManager {

    void show(IView view);

    void pop();

    void popTo(String tag);
}
