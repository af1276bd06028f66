package com.telratro.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_dmxwifi_background = 2130837508;
    public static int ic_launcher_background = 2130837509;

    private color() {}
  }

  public static final class drawable {
    public static int dmxwifi_logo = 2130968576;
    public static int dmxwifi_splash = 2130968577;
    public static int ic_dmx_mark_foreground = 2130968584;
    public static int ic_dmxwifi_foreground = 2130968585;
    public static int ic_launcher_foreground = 2130968586;
    public static int lotus_logo = 2130968587;
    public static int splash_blank = 2130968601;
    public static int uenotech_logo = 2130968602;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_dmx_mark = 2131230720;
    public static int ic_dmx_mark_round = 2131230721;
    public static int ic_dmxwifi = 2131230722;
    public static int ic_dmxwifi_round = 2131230723;
    public static int ic_launcher = 2131230724;
    public static int ic_launcher_round = 2131230725;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296257;

    private string() {}
  }

  public static final class style {
    public static int Theme_TelraTro = 2131361802;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131492864;

    private xml() {}
  }
}
