/*
 * Integer user field with optional min and max bounds, which are stored but not compared with the
 * value anywhere in this class.
 */
package com.telvofen.time.core.model.udf;

import com.telvofen.time.core.model.entity.UserFieldEntity;

public class IntegerUserField extends SpecialFormattedUserField {

	private static final long	serialVersionUID	= 1998456048758810512L;

	private Integer				min;

	private Integer				max;

	private Integer				value;

	public Integer getMin() {
		return min;
	}

	@SuppressWarnings("unused")
	public void setMin(Integer min) {
		this.min = min;
	}

	public Integer getMax() {
		return max;
	}

	@SuppressWarnings("unused")
	public void setMax(Integer max) {
		this.max = max;
	}

	@Override
	public UserFieldEntity.UserFieldType getType() {
		return UserFieldEntity.UserFieldType.INT;
	}

	@Override
	public String toString() {
		// A null value prints as an empty string rather than "null".
		return value != null ? String.valueOf(value) : "";
	}

	@Override
	public Integer getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		// Input such as "12.5", " 7" or null makes Integer.valueOf throw; the exception is
		// swallowed and the previous value is kept.
		try {
			this.value = Integer.valueOf(value);
		} catch (Exception e) {
			// Cannot convert value
		}
	}

}
