package com.prirozo.supplier;

public final class R {
  private R() {}

  public static final class drawable {
    public static int coins247_launcher = 0x7f040000;

    private drawable() {}
  }

  public static final class raw {
    public static int coins247_message = 0x7f080000;

    private raw() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 0x7f090020;
    public static int google_api_key = 0x7f090021;
    public static int google_app_id = 0x7f090022;
    public static int google_crash_reporting_api_key = 0x7f090023;
    public static int google_storage_bucket = 0x7f090024;
    public static int project_id = 0x7f090063;

    private string() {}
  }

  public static final class style {
    public static int Theme_CoinOps = 0x7f0a0008;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;

    private xml() {}
  }
}
