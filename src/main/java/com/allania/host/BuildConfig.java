package com.allania.host;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mytolino.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 511013649;
  public static final String VERSION_NAME = "5.11.1";
}
