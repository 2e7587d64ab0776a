/*
 * Base listener whose callbacks all do nothing, so a subclass overrides only the events it
 * handles.
 */
package com.telvofen.time.core.gd;

import java.util.Map;

public class GDStateAdapter {

    public void onAuthorized() {
    }
    public void onLocked() {
    }

    public void onUpdateConfig(Map<String, Object> config) {
    }

    public void onUpdatePolicy(Map<String, Object> policy) {
    }

    public void onUpdateServices() {
    }

    public void onWiped() {
    }

}
