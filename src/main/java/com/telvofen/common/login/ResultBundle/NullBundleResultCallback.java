/*
 * Callback that ignores every bundle, for use where a callback is required but no result is
 * wanted.
 */
package com.telvofen.common.login.ResultBundle;

public class NullBundleResultCallback implements IBundleResultCallback {

    @Override
    public void trigger(IResultBundle bundle) {

    }
}
