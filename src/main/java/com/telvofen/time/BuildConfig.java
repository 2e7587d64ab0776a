package com.telvofen.time;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvofen.time";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mainApp";
  public static final int VERSION_CODE = 895;
  public static final String VERSION_NAME = "2022.2.2.895";
  public static final String CloudServerURL = "";
  public static final String DEFAULT_DATABASE = "";
  public static final String DEFAULT_PASSWORD = "";
  public static final String DEFAULT_URL = "";
  public static final String DEFAULT_USER = "";
  public static final boolean UseGood = false;
  public static final long BUILD_DATE = 1660316232016L;
  public static final boolean USE_CRASH_REPORTS = true;
  public static final String DISTRIBUTION = "GooglePlay";
  public static final String HostnameVerificationEnabled = "true";
  public static final String AppCenterId = "YOUR_APP_CENTER_ID";
  public static final String VersionSuffix = "";
  public static final boolean USE_FLAG_SECURE = true;
}
