/*
 * Receives a result bundle through a single callback method.
 */
package com.telvofen.common.login.ResultBundle;

public interface IDataReceiver {
    void onDataReceived(IResultBundle bundle);
}
