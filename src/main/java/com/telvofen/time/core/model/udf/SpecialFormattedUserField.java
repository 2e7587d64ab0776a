/*
 * Base for scalar user fields whose value identifier is the string form of the value, so a null
 * value yields "null".
 */
package com.telvofen.time.core.model.udf;

public abstract class SpecialFormattedUserField extends UserField {

	private static final long	serialVersionUID	= -7344761858168178986L;

	@Override
	public String getValueIdentifier() {
		return String.valueOf(getValue());
	}
}
