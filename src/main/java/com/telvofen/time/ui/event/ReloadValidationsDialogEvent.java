/*
 * Carries one show flag, fixed at construction and read through isShow.
 */
package com.telvofen.time.ui.event;

public class ReloadValidationsDialogEvent {

    private boolean show;

    public ReloadValidationsDialogEvent(boolean show){
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
