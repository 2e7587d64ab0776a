/*
 * Callback that receives each parsed Validation, one call per validation.
 */
package com.telvofen.time.synchronization.callback;

import com.telvofen.time.core.model.entity.Validation;

public interface ValidationParseListener
{
	void onValidationParsed(Validation validation);
}
