/*
 * A list-type user field that holds a UserFieldValue object set directly and refuses to parse its
 * value from a string.
 */
package com.telvofen.time.core.model.udf;

import com.telvofen.time.core.model.entity.UserFieldEntity;
import com.telvofen.time.core.model.entity.UserFieldValue;

public class ValidationUserField extends UserField {

	private static final long serialVersionUID = -4180467012220141450L;
	/**
	 * Null until setValue(UserFieldValue) is called. The String overload never assigns it.
	 */
	private UserFieldValue value;

	@Override
	public UserFieldEntity.UserFieldType getType() {
		return UserFieldEntity.UserFieldType.LIST;
	}

	
	@Override
	public String getValueIdentifier() {
		// Requires a value to have been set first. With none set, this dereference throws
		// NullPointerException.
		return value.getIdentifier();
	}

	@Override
	public UserFieldValue getValue() {
		return value;
	}	

	public void setValue(UserFieldValue value) {
		this.value = value;
	}	
	
	@Override
	/**
	 * parse string is not supported as its should be primary key
	 */
	public void setValue(String value) {
		throw new UnsupportedOperationException("parse string is not supported as its should be primary key. Use " +
				"setValue(UserFieldValue) instead");
	}
	
}
