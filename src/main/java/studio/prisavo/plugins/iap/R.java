package studio.prisavo.plugins.iap;

public final class R {
  private R() {}
}
