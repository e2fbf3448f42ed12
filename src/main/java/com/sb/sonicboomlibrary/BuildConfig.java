package com.sb.sonicboomlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sb.sonicboomlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 21561;
  public static final String VERSION_NAME = "2.1.56.1-310e";
}
