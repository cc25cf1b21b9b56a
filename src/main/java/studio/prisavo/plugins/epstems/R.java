package studio.prisavo.plugins.epstems;

public final class R {
  private R() {}
}
