/*
 * Holds an ordered list of child appliers for subclasses to run; children stay in insertion order
 * and duplicates are kept.
 */
package com.telvofen.time.web.headers;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCompositeHeaderApplier implements IHeaderApplier {
    ArrayList<IHeaderApplier> appliers = new ArrayList<>();

    public void addApplier(final IHeaderApplier applier) {
        appliers.add(applier);
    }

    /**
     * Adds each element through addApplier in list order, so the list order becomes the run order.
     */
    public void addAppliers(final List<IHeaderApplier> appliersList) {
        for (IHeaderApplier applier : appliersList) {
            addApplier(applier);
        }
    }

}
