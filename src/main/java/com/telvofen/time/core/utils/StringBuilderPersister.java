/*
 * ORMLite persister that stores a StringBuilder field in a string column: writes go through
 * toString, and reads wrap the stored string in a new StringBuilder, with null passed through both
 * ways.
 */
package com.telvofen.time.core.utils;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

/**
 * Persister storing a StringBuilder as a string column.
 */
public class StringBuilderPersister extends StringType {

  /**
   * Shared instance returned by getSingleton; the protected constructor still allows subclasses.
   */
  private static final StringBuilderPersister INSTANCE = new StringBuilderPersister();

  protected StringBuilderPersister() {
    super(SqlType.STRING, new Class[] { StringBuilder.class });
  }

  public static StringBuilderPersister getSingleton() {
    return INSTANCE;
  }

  @Override
  public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
    StringBuilder strBuilder = (StringBuilder) javaObject;
    return strBuilder != null ? strBuilder.toString() : null;
  }

  @Override
  public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
    // Each read yields a fresh builder, and the cast expects the column value to be a String.
    return sqlArg != null ? new StringBuilder((String) sqlArg) : null;
  }
}
