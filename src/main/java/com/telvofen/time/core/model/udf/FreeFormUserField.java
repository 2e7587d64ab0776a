package com.telvofen.time.core.model.udf;

import com.telvofen.time.core.model.entity.UserFieldEntity;

/**
 * Free-text user field; the text is both its value and its identifier, and an unset value prints
 * as an empty string.
 */
public class FreeFormUserField extends UserField {

	private static final long	serialVersionUID	= 4817299530116386051L;

	private String				value;

	@Override
	public UserFieldEntity.UserFieldType getType() {
		return UserFieldEntity.UserFieldType.FREEFORM;
	}

	@Override
	public String toString() {
		// Never null, so it can be put into text directly.
		return value != null ? value : "";
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getValueIdentifier() {
		// Same as the value, so two fields with equal text have the same identifier.
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

}
