package studio.prisavo.ep_patchstudio;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;
    public static final int ic_launcher_background = 0x7f05006f;
    public static final int purple_200 = 0x7f050308;
    public static final int purple_500 = 0x7f050309;
    public static final int purple_700 = 0x7f05030a;
    public static final int teal_200 = 0x7f050317;
    public static final int teal_700 = 0x7f050318;
    public static final int white = 0x7f05031b;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f0700a6;
    public static final int ic_launcher_foreground = 0x7f0700a7;

    private drawable() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0000;
    public static final int ic_launcher_foreground = 0x7f0d0001;
    public static final int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f10001c;
    public static final int main_activity_title = 0x7f10005d;

    private string() {}
  }

  public static final class style {
    public static final int Theme_ep_patchstudio = 0x7f110274;

    private style() {}
  }

  public static final class xml {
    public static final int file_paths = 0x7f130001;

    private xml() {}
  }
}
