package com.torterex.smarty;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.torterex.GoProChina";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "china";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.0.27";
}
