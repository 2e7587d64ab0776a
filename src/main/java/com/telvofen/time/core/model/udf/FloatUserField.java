/*
 * Float user field with optional min and max bounds, which are stored but not compared with the
 * value anywhere in this class.
 */
package com.telvofen.time.core.model.udf;

import com.telvofen.time.core.model.entity.UserFieldEntity;

import java.util.Locale;

public class FloatUserField extends SpecialFormattedUserField {

	private static final long	serialVersionUID	= -388780339860584713L;

	public static final float	FLOAT_MULTIPLIER	= 100f;

	private Float				min;

	private Float				max;

	private Float				value;

	public Float getMin() {
		return min;
	}

	@SuppressWarnings("unused")
	public void setMin(Float min) {
		this.min = min;
	}

	public Float getMax() {
		return max;
	}

	@SuppressWarnings("unused")
	public void setMax(Float max) {
		this.max = max;
	}

	@Override
	public UserFieldEntity.UserFieldType getType() {
		return UserFieldEntity.UserFieldType.FLOAT;
	}

	@Override
	public String toString() {
		// Always two decimals with a dot separator whatever the device locale, e.g. 3.456 prints
		// as 3.46; a null value prints as an empty string.
		return value != null ? String.format(Locale.US, "%.2f", value) : "";
	}

	@Override
	public Float getValue() {
		return value != null ? value : null;
	}

	@Override
	public void setValue(String value) {
		// Unparseable or null input leaves the previous value unchanged, unlike DateUserField,
		// which resets to today.
		try {
			this.value = Float.valueOf(value);
		} catch (Exception e) {
			// Cannot convert value
		}
	}

}
