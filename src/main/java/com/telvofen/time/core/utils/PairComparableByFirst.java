/*
 * An Android Pair ordered only by its first element; second values never affect compareTo.
 */
package com.telvofen.time.core.utils;

import android.util.Pair;

public class PairComparableByFirst<F extends Comparable<F>, S> extends Pair<F, S> implements Comparable<PairComparableByFirst<F, S>> {

    public PairComparableByFirst(F f, S s) {
        super(f, s);
    }

    @Override
    public int compareTo(PairComparableByFirst<F, S> o) {
        return first.compareTo(o.first);
    }
}
