/*
 * Maps a string to a Color.ColorTarget by comparing it, ignoring case, with each constant's
 * toString. It returns the first match, or ERRONEOUS when nothing matches, which includes null
 * input because equalsIgnoreCase returns false for null.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.core.model.entity.Color;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.ColorService;

public class ColorServiceImpl extends AbstractDatabaseService implements ColorService {

    @Override
    public Color.ColorTarget getColorTargetFromValue(String value) {
        Color.ColorTarget containerTargetType = Color.ColorTarget.ERRONEOUS;
        for (Color.ColorTarget cType : Color.ColorTarget.values()) {
            if (cType.toString().equalsIgnoreCase(value)) {
                containerTargetType = cType;
                break;
            }
        }
        return containerTargetType;
    }

}
