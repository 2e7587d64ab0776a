/*
 * Defines the chained builder that workflow steps use to assemble result bundles and deliver them.
 * Calls add keys to a pending bundle, and emit passes the finished bundle to callbacks.
 */
package com.telvofen.common.login.ResultBundle;

import java.io.Serializable;
import java.util.List;

public interface IBundleBuilder {
    IBundleBuilder basedOn(IResultBundle data);
    IBundleBuilder with(String name, Serializable value);
    IBundleBuilder with(String name, String value);
    IBundleBuilder withValue(Serializable value);
    IBundleBuilder withValue(String value);
    IBundleBuilder withAction(String name);
    IBundleBuilder withPreviousStep(String name);
    IBundleBuilder withError();
    IBundleBuilder withSuccess();

    @Deprecated
    /** @deprecated DO NOT USE **/
    IResultBundle build();

    /**
     * Delivers the pending bundle to every callback in the list and clears the builder for the
     * next chain.
     */
    void emit(List<IBundleResultCallback> callbacks);

    IBundleBuilder withAdditionalAction(String title, String action);
    IBundleBuilder withAdditionalAction(String title, String action, IResultBundle data);
    IBundleBuilder withAdditionalActions(IResultBundle data);
}
