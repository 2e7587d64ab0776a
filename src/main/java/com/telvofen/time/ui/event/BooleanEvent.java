/*
 * Carries one on/off flag, readable as the public field or through getOn; ProgressBarHomeEvent
 * carries the same flag as its own event type.
 */
package com.telvofen.time.ui.event;

public class BooleanEvent {

    public boolean on;

    public BooleanEvent(boolean on) {
        this.on = on;
    }

    public boolean getOn(){
        return  on;
    }

    public static class ProgressBarHomeEvent extends BooleanEvent {
        public ProgressBarHomeEvent(boolean on) {
            super(on);
        }
    }
}
