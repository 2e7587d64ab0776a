/*
 * ORMLite persister that stores a Joda LocalDate as "yyyy-MM-dd" text and reads it back through
 * DateUtils.getDbDate.
 */
package com.telvofen.time.core.utils;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import org.joda.time.LocalDate;

public class DatePersister extends StringType {

	/**
	 * ORMLite obtains persisters through the static getSingleton method, so this one instance
	 * serves every mapped field.
	 */
	private static final DatePersister INSTANCE = new DatePersister();

	public static DatePersister getSingleton() {
        return INSTANCE;
    }

	private DatePersister() {
		super(SqlType.STRING, new Class[] {LocalDate.class});
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		LocalDate date = (LocalDate)javaObject;
		// A null date is stored as SQL NULL.
		if(date == null) {
			return null;
		}
		return date.toString("yyyy-MM-dd");
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		return DateUtils.getDbDate((String)sqlArg);
	}
}
