/*
 * Reports, as an error result, that the firm's registration could not be found, and offers an
 * action to enter the server address by hand.
 */
package com.telvofen.common.login.ErrorNotifications;

import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;

import java.util.List;

public class CantFindProductsError {

    private final IBundleBuilder bundleBuilder;

    public CantFindProductsError(IBundleBuilder bundleBuilder) {
        this.bundleBuilder = bundleBuilder;
    }

    /**
     * Builds the error bundle and emits it to the given callbacks; the extra action's "settings"
     * id is the one Flow.onSettings matches to run its settings step.
     */
    public void emit(List<IBundleResultCallback> callback) {
        bundleBuilder.withError()
                .withValue("We could not find your firm registration information. To proceed, enter the server address manually.")
                .withAdditionalAction("Enter Server URL", "settings")
                .emit(callback);
    }

}
