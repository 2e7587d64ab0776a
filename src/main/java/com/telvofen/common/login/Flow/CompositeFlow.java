/*
 * Collects Flow objects in insertion order; add returns this so calls can be chained.
 */
package com.telvofen.common.login.Flow;

import java.util.ArrayList;
import java.util.List;

public class CompositeFlow {

    private List<Flow> flows = new ArrayList<Flow>();

    public CompositeFlow add(Flow flow) {
        flows.add(flow);
        return this;
    }
}
