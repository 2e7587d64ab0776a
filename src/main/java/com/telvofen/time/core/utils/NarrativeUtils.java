package com.telvofen.time.core.utils;

import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.settings.SettingsService;

/**
 * Class to check whether a narrative can be selected for the given narrative lists
 */

public class NarrativeUtils{

    /*
    * Checks whether the given Narrative is selectable at the moment
    * */
    public static boolean isNarrativeSelectable(String narrativeCode, String privateLookupCode, Narrative narrative) {
        // Without a list code, no narrative is selectable.
        if(narrative == null || narrative.getList() == null)
            return false;
        // Timekeeper narrative codes are matched only when that setting is on; private lookup
        // codes require a private narrative.
        if(SettingsService.isTimekeeperNarrativeCodes() && narrative.getList().equalsIgnoreCase(narrativeCode))
            return true;
        else if(narrative.getList().equalsIgnoreCase(privateLookupCode ) && narrative.isPrivate())
            return true;
        return false;
    }
}
