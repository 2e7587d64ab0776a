package com.telvofen.time.ui.event;

/**
 * Событие, вызываемое после того как изменился фильтр
 */
public class FilterUpdatedEvent extends BooleanEvent {
    /**
     * Always carries true; the type itself is the signal.
     */
    public FilterUpdatedEvent() {
        super(true);
    }
}
