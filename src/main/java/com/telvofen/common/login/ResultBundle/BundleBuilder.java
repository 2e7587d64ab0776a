/*
 * Builds result bundles through chained calls and hands them on, either returned from build() or
 * posted to callbacks on the main thread. Each chain writes into one shared pending ResultBundle.
 * Both build() and emit() take that pending bundle and replace it with an empty one, so every
 * chain starts fresh. The interface methods delegate to the named with... methods, which write
 * fixed keys such as "success", "error", "action", "value" and "previous-step". Additional actions
 * are kept as a map from title to contents under "additional-actions".
 */
package com.telvofen.common.login.ResultBundle;

import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BundleBuilder implements IBundleBuilder {
    @Override
    public BundleBuilder basedOn(IResultBundle bundle) {
        basedOnBundle(bundle);
        return this;
    }

    @Override
    public BundleBuilder with(String name, Serializable value) {
        withSerializable(name, value);
        return this;
    }

    @Override
    public BundleBuilder with(String name, String value) {
        withString(name, value);
        return this;
    }

    @Override
    public BundleBuilder withAction(String name) {
        withActionName(name);
        return this;
    }

    @Override
    public BundleBuilder withError() {
        withErrorResult();
        return this;
    }

    @Override
    public BundleBuilder withPreviousStep(String name) {
        withPreviousStepName(name);
        return this;
    }

    @Override
    public BundleBuilder withSuccess() {
        withSuccessResult();
        return this;
    }

    @Override
    public BundleBuilder withValue(Serializable value) {
        withValueSerializable(value);
        return this;
    }

    @Override
    public BundleBuilder withValue(String value) {
        withValueString(value);
        return this;
    }

    /**
     * Pending bundle that every with... call writes into. It is only swapped for a new one in
     * build() or emit(), so anything left from an unfinished chain carries into the next result.
     */
    private ResultBundle result = new ResultBundle();

    public BundleBuilder withSuccessResult() {
        this.result.putBoolean("success", true);
        this.result.putBoolean("error", false);
        return this;
    }

    /**
     * Also sets "action" to "error". A later withAction call in the same chain overwrites it,
     * because both write the same key.
     */
    public BundleBuilder withErrorResult() {
        this.result.putBoolean("success", false);
        this.result.putBoolean("error", true);
        this.result.putString("action", "error");
        return this;
    }

    /**
     * Copies every key of the source bundle, overwriting keys already set. Each value is cast to
     * Serializable, so a non-Serializable value throws ClassCastException.
     */
    public BundleBuilder basedOnBundle(IResultBundle data) {
        for (String key: data.keys()) {
            result.putSerializable(key, (Serializable)data.get(key));
        }

        return this;
    }

    public BundleBuilder withString(String key, String value) {
        result.putString(key, value);
        return this;
    }

    public BundleBuilder withSerializable(String key, Serializable value) {
        result.putSerializable(key, value);
        return this;
    }

    public BundleBuilder withValueString(String value) {
        return this.withString("value", value);
    }

    public BundleBuilder withValueSerializable(Serializable value) {
        return this.withSerializable("value", value);
    }

    public BundleBuilder withActionName(String name) {
        return this.withString("action", name);
    }

    public BundleBuilder withPreviousStepName(String name) {
        return this.withString("previous-step", name);
    }

    /**
     * Hands out the pending bundle itself rather than a copy, then starts a new one so later
     * chains cannot change what was returned.
     */
    @Override
    public IResultBundle build() {
        IResultBundle result = this.result;
        this.result = new ResultBundle();
        return result;
    }

    /**
     * The bundle is detached before posting, so chains started after emit returns do not leak into
     * it. Callbacks run later on the main looper, in list order, and all receive the same bundle.
     */
    @Override
    public void emit(final List<IBundleResultCallback> callbacks) {
        final IResultBundle temp = this.result;
        this.result = new ResultBundle();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (IBundleResultCallback callback : callbacks) {
                    callback.trigger(temp);
                }
            }
        });
    }

    public void emit(final IBundleResultCallback callback) {
        final IResultBundle temp = this.result;
        this.result = new ResultBundle();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.trigger(temp);
            }
        });
    }

    /**
     * Reuses the stored title-to-contents map when one exists and adds to it, so several calls
     * gather several actions. A repeated title replaces its earlier entry. Each entry holds only
     * the given "action".
     */
    public IBundleBuilder withAdditionalAction(String title, String action) {
        Map<String, Serializable> actionContents = new HashMap<>();
        actionContents.put("action", action);

        HashMap<String, Map<String, Serializable>> availableActions;

        if(this.result.getBundle().containsKey("additional-actions")) {
            availableActions = (HashMap<String, Map<String, Serializable>>)this.result.get("additional-actions");
        } else {
            availableActions = new HashMap<>();
        }

        availableActions.put(title, actionContents);
        this.result.putSerializable("additional-actions", availableActions);

        return this;
    }

    /**
     * Same as the two-argument form, but every key of data is copied into the entry first.
     * "action" is written last, so it wins over any "action" key in data.
     */
    public IBundleBuilder withAdditionalAction(String title, String action, IResultBundle data) {
        Map<String, Serializable> actionContents = new HashMap<>();
        for (String key : data.keys()) {
            actionContents.put(key, (Serializable)data.get(key));
        }
        actionContents.put("action", action);

        HashMap<String, Map<String, Serializable>> availableActions;

        if (this.result.getBundle().containsKey("additional-actions")) {
            availableActions = (HashMap<String, Map<String, Serializable>>)this.result.get("additional-actions");
        } else {
            availableActions = new HashMap<>();
        }

        availableActions.put(title, actionContents);
        this.result.putSerializable("additional-actions", availableActions);

        return this;
    }

    /**
     * Replaces any actions gathered so far with the map stored under "additional-actions" in data,
     * taking the same object rather than merging into it.
     */
    public IBundleBuilder withAdditionalActions(IResultBundle data) {
        HashMap<String, Map<String, Serializable>> actions = (HashMap<String, Map<String, Serializable>>)data.get("additional-actions");
        this.result.putSerializable("additional-actions", actions);
        return this;
    }
}
