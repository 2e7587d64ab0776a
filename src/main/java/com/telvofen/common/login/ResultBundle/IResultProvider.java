/*
 * Lets a caller register the callback that receives results.
 */
package com.telvofen.common.login.ResultBundle;

public interface IResultProvider {
    void setResultCallback(IBundleResultCallback callback);
}
