/*
 * Works out which actions from a fixed candidate array can be offered for a collection of items.
 * The per-item test is left to subclasses through isActionApplicable. The mode chosen at
 * construction decides how the per-item answers combine: as a union, where an action is kept if
 * any non-null item accepts it, or as an intersection, where a single refusal by a non-null item
 * removes it.
 */
package com.telvofen.time.service.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class ActionService<I, A> {
    private final ActionRestrictionMode mMode;
    private A[] mPossibleActions;

    public ActionService(ActionRestrictionMode mode, A[] possibleActions) {
        mMode = mode;
        mPossibleActions = possibleActions;
    }

    /**
     * Both branches build a fresh HashSet. With an empty collection, union mode returns an empty
     * set, while common-only mode returns every candidate because nothing removes them.
     */
    public Set<A> getApplicableActions(Collection<I> items) {
        Set<A> result = null;
        switch (mMode) {
            case MODE_ALLOW_ALL_APPLICABLE:
                result = new HashSet<A>();
                addApplicableActions(result, mPossibleActions, items);
                break;
            case MODE_ALLOW_COMMON_ONLY:
                result = new HashSet<A>(Arrays.asList(mPossibleActions));
                removeInapplicableActions(result, items);
                break;
        }
        return result;
    }

    /**
     * Removal goes through the iterator so the set can shrink while it is being walked. The inner
     * break stops at the first refusing item, since one refusal is enough.
     */
    private void removeInapplicableActions(Set<A> actions, Collection<I> items) {
        for (Iterator<A> iterator = actions.iterator(); iterator.hasNext();) {
            A action = iterator.next();
            for (I item : items) {
                if (item != null && !isActionApplicable(item, action)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Duplicate candidates collapse in the set. The inner break stops at the first accepting item.
     */
    private void addApplicableActions(Set<A> result, A[] possibleAction, Collection<I> items) {
        for (A action : possibleAction) {
            for (I item : items) {
                if (item != null && isActionApplicable(item, action)) {
                    result.add(action);
                    break;
                }
            }
        }
    }

    protected abstract boolean isActionApplicable(I item, A action);

    public static enum ActionRestrictionMode {
        MODE_ALLOW_ALL_APPLICABLE,
        MODE_ALLOW_COMMON_ONLY
    }

}
