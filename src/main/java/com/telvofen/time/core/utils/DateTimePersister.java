/*
 * ORMLite persister that stores a Joda DateTime as "yyyy-MM-dd'T'HH:mm:ss" text in the value's own
 * zone, with no offset or milliseconds, and parses it back through DateUtils.getJsonDate.
 */
package com.telvofen.time.core.utils;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import org.joda.time.DateTime;

public class DateTimePersister extends StringType {

    private static final DateTimePersister INSTANCE = new DateTimePersister();

    public static DateTimePersister getSingleton() {
        return INSTANCE;
    }

    private DateTimePersister() {
        super(SqlType.STRING, new Class[]{DateTime.class});
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        DateTime date = (DateTime) javaObject;

        // Because the zone is not written, the stored text is the local wall-clock time; null
        // stays null.
        return date != null ? date.toString("yyyy-MM-dd'T'HH:mm:ss") : null;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        return sqlArg != null ? DateUtils.getJsonDate((String) sqlArg) : null;
    }
}
