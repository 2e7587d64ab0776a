package com.telvofen.time.core.utils;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.model.udf.UserField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * User fields validations utils collection
 * 
 */
public final class UDFUtils {

  private static final Logger LOG = Logger.getLogger(Compressor.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

  private UDFUtils() {
  }

  public static Map<Integer, Object> getUserFieldsMap(GenericEntry entry) {
    Map<Integer, Object> map = new HashMap<Integer, Object>();
    // Scans user field slots 1 through 20 inclusive and keeps only non-null values, so an absent
    // key means no value.
    for (int i = 1; i <= 20; i++) {
      Object value = entry.getUserFieldValue(i);
      if (value != null) {
        map.put(i, value);
      }
    }
    return map;
  }

  /**
   * Extracts User field level
   * 
   * @param s
   *          - InheritedCriteria, for example "U1"
   * @return user field level, or -1 if the criteria is empty
   */
  public static final int parseLevel(String s) {
    if (TextUtils.isEmpty(s)) {
      return -1;
    } else {
      // Drops the first character, so "U1" gives 1 and "U12" gives 12; a non-numeric remainder
      // throws NumberFormatException.
      return Integer.valueOf(s.substring(1));
    }
  }

  /**
   * Checks whether a user field value is null or its string form is empty
   * 
   * @param s
   *          - user field value
   * @return true if the value is null or empty
   */
  public static boolean isUserFieldEmpty(Object s) {
    if (s == null) {
      return true;
    } else {
      // A value whose toString() is empty counts as empty.
      return TextUtils.isEmpty(s.toString());
    }
  }

  /**
   * Get level number from validation
   * 
   * @param p
   *          - validation priority
   * @return integer user field level or 0 (U0) default level
   */
  public static final int getStartLevel(Validation.ValidationPriority p) {
    int result = 0;
    try {
      // Keeps only the digits of the priority name, so a name containing "U3" gives 3. A name with
      // no digits makes parseInt("") throw, and the method then returns 0.
      result = Integer.parseInt(p.toString().replaceAll("\\D+", ""));
    } catch (Exception e) {
      LOG.debug(e.getLocalizedMessage());
    }
    return result;
  }

  /**
   * Levels that have no entry in the map are skipped, because Map.remove ignores missing keys.
   */
  public static final void clearDependedUF(List<Integer> fieldsToClear, Map<Integer, UserField> userFieldsLevels) {
    for (Integer i : fieldsToClear)
      userFieldsLevels.remove(i);
  }

  public static final void clearEntryUFValues(List<Integer> fieldsToClear, Entry entry) {
    for (Integer i : fieldsToClear)
      entry.removeUserFieldValueHolder(i);
  }

  public static final void clearDependedUFValidations(List<Integer> fieldsToClear, Map<Validation.ValidationPriority, Validation> validationsLevels) {
    // Maps each field number to its priority through fromLevel before removing it.
    for (Integer i : fieldsToClear)
      validationsLevels.remove(Validation.ValidationPriority.fromLevel(i.intValue()));
  }

}
