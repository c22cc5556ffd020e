package com.prirozo.supplier;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prirozo.supplier";
  public static final String BUILD_TYPE = "release";
  public static final String SUPABASE_URL = "${supabase.url}";
  public static final String SUPABASE_PUBLISHABLE_KEY = "${supabase.publishableKey}";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "3.6";
}
