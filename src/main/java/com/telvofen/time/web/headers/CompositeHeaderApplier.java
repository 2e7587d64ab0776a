/*
 * Runs every child applier against the same request in the order they were added, so later
 * children write after earlier ones.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.web.NetworkRequest;

public class CompositeHeaderApplier extends BaseCompositeHeaderApplier {

    @Override
    public void applyHeaders(final NetworkRequest request) {
        for (IHeaderApplier applier : appliers) {
            applier.applyHeaders(request);
        }
    }
}
