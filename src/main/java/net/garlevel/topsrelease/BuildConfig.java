package net.garlevel.topsrelease;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "net.garlevel.topsrelease";

  public static final String VERSION_NAME = "2021.1";

  public static final boolean DEBUG_APPLICATION = false;

  public static final boolean USE_QA_URL = false;

  public static final boolean LOG_ERROR_MESSAGES = true;

  public static final int VERSION_CODE = 20210100;
}
