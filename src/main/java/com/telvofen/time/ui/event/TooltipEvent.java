/*
 * Carries one validation priority, fixed at construction; the getter returns it unchanged under
 * the name validation type.
 */
package com.telvofen.time.ui.event;

import com.telvofen.time.core.model.entity.Validation;

public class TooltipEvent {

    private final Validation.ValidationPriority mValidationType;

    public TooltipEvent(Validation.ValidationPriority validationType) {
        mValidationType = validationType;
    }

    public Validation.ValidationPriority getValidationType() {
        return mValidationType;
    }
}
