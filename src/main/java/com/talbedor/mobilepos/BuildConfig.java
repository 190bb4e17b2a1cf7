package com.talbedor.mobilepos;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.talbedor.mobilepos";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 95;
  public static final String VERSION_NAME = "9.5";
}
