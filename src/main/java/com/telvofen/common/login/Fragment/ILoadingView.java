/*
 * A view that can show or hide a loading indicator and report whether it is showing.
 */
package com.telvofen.common.login.Fragment;

public interface ILoadingView extends IView {

    boolean loading();
    void startLoading();
    void stopLoading();
}
