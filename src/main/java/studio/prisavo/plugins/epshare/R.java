package studio.prisavo.plugins.epshare;

public final class R {
  private R() {}
}
