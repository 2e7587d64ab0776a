/*
 * Callback that steps use to hand a finished result bundle onward.
 */
package com.telvofen.common.login.ResultBundle;

public interface IBundleResultCallback {
    void trigger(IResultBundle data);
}
