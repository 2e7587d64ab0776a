/*
 * Maps a Boolean to the settings' TRUE_VALUE or FALSE_VALUE text; a null value throws when it is
 * unboxed.
 */
package com.telvofen.time.core.serializers.typeFormatters;

import com.telvofen.time.core.settings.SettingsService;

public class BooleanValueFormatter implements ITypeFormatter {
    @Override
    public String format(Object value) {
        return (Boolean)value ? SettingsService.TRUE_VALUE : SettingsService.FALSE_VALUE;
    }
}
