/*
 * ORMLite persister that stores a Joda DateTime as UTC text in "yyyy-MM-dd'T'HH:mm:ss" form and
 * reads it back as UTC through DateUtils.getJsonDate.
 */
package com.telvofen.time.core.utils;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateTimeUTCPersister extends StringType {

    private static final DateTimeUTCPersister INSTANCE = new DateTimeUTCPersister();

    public static DateTimeUTCPersister getSingleton() {
        return INSTANCE;
    }

    private DateTimeUTCPersister() {
        super(SqlType.STRING, new Class[]{DateTime.class});
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        DateTime date = (DateTime) javaObject;

        // Converting to UTC first puts all stored values on one clock; for example 14:30 at +02:00
        // is written as 12:30, without milliseconds.
        return date != null ? date.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss") : null;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        // Null passes through unchanged in both directions.
        return sqlArg != null ? DateUtils.getJsonDate((String) sqlArg, DateTimeZone.UTC) : null;
    }
}
