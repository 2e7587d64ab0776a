/*
 * Reports two independent flags, whether the mobile time-entry days changed and whether the
 * time-capture days changed, so one event can cover both.
 */
package com.telvofen.time.ui.event;

public class MobileSettingChangedEvent{

    public static final int MOBILE_TIME_CAPTURE_DAYS = 0;
    public static final int MOBILE_TIME_ENTRY_DAYS = 1;

    private boolean mobileTimeEntryDaysChanged;
    private boolean mobileTimeCaptureDaysChanged;

    /**
     * Takes the entry-days flag first and the capture-days flag second, each kept unchanged for
     * its getter.
     */
    public MobileSettingChangedEvent(boolean mobileTimeEntryDaysChanged, boolean mobileTimeCaptureDaysChanged){
        this.mobileTimeEntryDaysChanged = mobileTimeEntryDaysChanged;
        this.mobileTimeCaptureDaysChanged = mobileTimeCaptureDaysChanged;
    }

    public boolean isMobileTimeEntryDaysChanged(){
        return mobileTimeEntryDaysChanged;
    }

    public boolean isMobileTimeCaptureDaysChanged(){
        return mobileTimeCaptureDaysChanged;
    }
}
