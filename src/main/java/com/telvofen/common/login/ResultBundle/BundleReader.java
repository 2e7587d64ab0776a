/*
 * Gives read-only, type-checked access to list values held in an IResultBundle.
 */
package com.telvofen.common.login.ResultBundle;

import java.util.List;

public class BundleReader implements IBundleReader {
    private final IResultBundle bundle;

    public BundleReader(IResultBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public boolean hasList(String key) {
        // False when the key is missing or its value is not a List.
        return bundle.keys().contains(key) && bundle.get(key) instanceof List;
    }

    @Override
    public List getList(String key) {
        return (List)bundle.get(key);
    }
}
