/*
 * Date user field holding a Joda LocalDate, parsed from and printed with the special user-field
 * date format in DateUtils.
 */
package com.telvofen.time.core.model.udf;

import com.telvofen.time.core.model.entity.UserFieldEntity;
import com.telvofen.time.core.utils.DateUtils;

import org.joda.time.LocalDate;

public class DateUserField extends SpecialFormattedUserField {

	private static final long	serialVersionUID	= -5549662405312029687L;

	/**
	 * Starts at today's date, so a field that is never set reports the current day rather than
	 * null.
	 */
	private LocalDate			value				= LocalDate.now();

	@Override
	public UserFieldEntity.UserFieldType getType() {
		return UserFieldEntity.UserFieldType.DATE;
	}

	@Override
	public String toString() {
		return value != null ? DateUtils.getStringFromSpecialFieldDate(value) : "";
	}

	@Override
	public LocalDate getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		try {
			this.value = DateUtils.fromCaption(value, DateUtils.SPECIAL_UF_DATE_FORMATTER);
		} catch (Exception e) {
			this.value = LocalDate.now();
		}
	}

}
