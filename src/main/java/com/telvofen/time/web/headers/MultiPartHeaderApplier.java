/*
 * Combines the output of its child appliers into one header named by the group key. Children write
 * into a scratch request, each resulting header becomes a key=value pair, and the pairs are joined
 * by StringUtils.join into a single value on the real request.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.utils.StringUtils;
import com.telvofen.time.web.NetworkRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiPartHeaderApplier extends BaseCompositeHeaderApplier {
    private NetworkRequest.KnownHeaders multiHeaderGroupName;

    public MultiPartHeaderApplier(NetworkRequest.KnownHeaders name) {
        this.multiHeaderGroupName = name;
    }

    @Override
    public void applyHeaders(NetworkRequest request) {
        // With no children the group header is left out entirely.
        if (appliers.isEmpty()) {
            return;
        }
        List<String> headersList = new ArrayList<>();
        // A separate request keeps child headers off the real request; only the joined value
        // reaches it.
        NetworkRequest nestedRequest = new NetworkRequest();
        for (IHeaderApplier applier : appliers) {
            applier.applyHeaders(nestedRequest);
        }

        for (Map.Entry<String, String> entry : nestedRequest.headers()) {
            headersList.add(entry.getKey() + "=" + entry.getValue());
        }
        request.setHeader(multiHeaderGroupName, StringUtils.join(headersList));
    }
}
