/*
 * Source of stored Setting records, queried by SettingsService whenever its cache has no entry.
 */
package com.telvofen.time.core.settings;

import com.telvofen.time.core.model.entity.Setting;

import java.util.List;

public interface SettingsProvider {
    List<Setting> getAllSettings();
    Setting getSetting(String key);
}
