package com.cynoria.guru;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cynoria.guru";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cynoria";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
