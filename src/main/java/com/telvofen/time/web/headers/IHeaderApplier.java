/*
 * Contract for objects that write headers onto a NetworkRequest; composites call it on each child
 * in turn.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.web.NetworkRequest;

public interface IHeaderApplier {
    void applyHeaders(final NetworkRequest request);
}
