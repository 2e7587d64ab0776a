/*
 * Boolean user field that parses Y or N in either case into a three-state Boolean and prints it
 * back as Y or N.
 */
package com.telvofen.time.core.model.udf;

import com.telvofen.time.core.model.entity.UserFieldEntity;

public class BooleanUserField extends SpecialFormattedUserField {

	private static final long	serialVersionUID	= -8997511283814834162L;

	public static final String	TRUE_VALUE			= "Y";

	public static final String	FALSE_VALUE			= "N";

	private Boolean				value;

	@Override
	public UserFieldEntity.UserFieldType getType() {
		return UserFieldEntity.UserFieldType.BOOLEAN;
	}

	@Override
	public String toString() {
		// Null and false both print as N, so a value cleared by unrecognised input is written back
		// as false.
		return value != null && value ? TRUE_VALUE : FALSE_VALUE;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		// Any other string, including null or "yes", clears the value to null.
		if (TRUE_VALUE.equalsIgnoreCase(value)) {
			this.value = true;
		} else if (FALSE_VALUE.equalsIgnoreCase(value)) {
			this.value = false;
		} else {
			this.value = null;
		}
	}

}
