/*
 * Maps a stored string value to its Color.ColorTarget enum constant.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.Color;

public interface ColorService {

    Color.ColorTarget getColorTargetFromValue(String value);

}
