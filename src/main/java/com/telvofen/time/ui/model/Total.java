/*
 * Accumulates durations in long counters, three by release state and three by billing category
 * going by their names, plus a captured value that is set rather than summed. The add methods
 * change this instance and return it, so calls can be chained. The fixed serialVersionUID ties
 * serialized data to the current field set.
 */
package com.telvofen.time.ui.model;

import java.io.Serializable;

public class Total implements Serializable {
    private static final long serialVersionUID = 5740818473475768097L;
    /**
     * Counters start at 0 with the no-argument constructor, while the six-argument constructor can
     * put any value in them, including -1.
     */
    private long released = 0;
    private long unreleased = 0;
    private long converted = 0;
    private long billable = 0;
    private long nonbillable = 0;
    private long probono = 0;
    /**
     * captured has no add method and no constructor parameter; it changes only through
     * setCaptured, which overwrites it and does not chain.
     */
    private long captured = 0;

    public Total() {

    }

    public Total(long released, long unreleased, long converted, long billable, long nonbillable, long probono) {
        this.released = released;
        this.unreleased = unreleased;
        this.converted = converted;
        this.billable = billable;
        this.nonbillable = nonbillable;
        this.probono = probono;
    }

    /**
     * A stored -1 is reset to 0 before adding, so released -1 followed by addReleased(30) gives
     * 30, not 29; every add method here follows the same rule.
     */
    public Total addReleased(long value) {
        if (released == -1)
            released = 0;
        released += value;
        return this;
    }

    public Total addUnreleased(long value) {
        if (unreleased == -1)
            unreleased = 0;
        unreleased += value;
        return this;
    }

    public Total addConverted(long value) {
        if (converted == -1)
            converted = 0;
        converted += value;
        return this;
    }

    public Total addBillable(long value) {
        if (billable == -1)
            billable = 0;
        billable += value;
        return this;
    }

    public Total addNonBillable(long value) {
        if (nonbillable == -1)
            nonbillable = 0;
        nonbillable += value;
        return this;
    }

    public Total addProbono(long value) {
        if (probono == -1)
            probono = 0;
        probono += value;
        return this;
    }

    public void setCaptured(long captured) {
        this.captured = captured;
    }

    public long getReleased() {
        return released;
    }

    public long getUnreleased() {
        return unreleased;
    }

    public long getConverted() {
        return converted;
    }

    public long getBillable() {
        return billable;
    }

    public long getNonbillable() {
        return nonbillable;
    }

    public long getProbono() {
        return probono;
    }

    public long getCaptured() {
        return captured;
    }
}
