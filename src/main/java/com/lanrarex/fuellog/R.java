package com.lanrarex.fuellog;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_calendar = 0x7f010000;
    public static int ic_chevron_down = 0x7f010001;
    public static int ic_chevron_right = 0x7f010002;
    public static int ic_close = 0x7f010003;
    public static int ic_data = 0x7f010004;
    public static int ic_export = 0x7f010005;
    public static int ic_fuel = 0x7f010006;
    public static int ic_home = 0x7f010007;
    public static int ic_more = 0x7f010008;
    public static int ic_plus = 0x7f010009;
    public static int ic_settings = 0x7f01000a;
    public static int ic_trash = 0x7f01000b;
    public static int ic_trend_down = 0x7f01000c;
    public static int ic_trend_up = 0x7f01000d;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f020000;
    public static int record_full = 0x7f020001;
    public static int record_partial = 0x7f020002;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f030000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f040000;
  }
}
