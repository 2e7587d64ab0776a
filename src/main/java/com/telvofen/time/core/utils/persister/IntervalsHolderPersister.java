/*
 * ORMLite persister that stores an IntervalsUtils.IntervalsDataHolder field in a string column:
 * writes call toUtcFormat, and reads rebuild the holder with fromUtcString, with null passed
 * through both ways. The private constructor leaves the instance from getSingleton as the only
 * one.
 */
package com.telvofen.time.core.utils.persister;

import com.telvofen.time.core.utils.IntervalsUtils;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

/**
 * Persister storing an intervals data holder as a UTC formatted string column.
 */
public class IntervalsHolderPersister extends StringType {
  private static final IntervalsHolderPersister INSTANCE = new IntervalsHolderPersister();

  private IntervalsHolderPersister() {
    super(SqlType.STRING, new Class[] { IntervalsUtils.IntervalsDataHolder.class });
  }

  public static IntervalsHolderPersister getSingleton() {
    return INSTANCE;
  }

  @Override
  public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
    IntervalsUtils.IntervalsDataHolder intervalHolder = (IntervalsUtils.IntervalsDataHolder) javaObject;
    return intervalHolder != null ? intervalHolder.toUtcFormat() : null;
  }

  @Override
  public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
    // toString is used instead of a cast, so any non-null column value is read as text.
    return sqlArg != null ? IntervalsUtils.IntervalsDataHolder.fromUtcString(sqlArg.toString()) : null;
  }
}
