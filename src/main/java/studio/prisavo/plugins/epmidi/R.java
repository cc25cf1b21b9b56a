package studio.prisavo.plugins.epmidi;

public final class R {
  private R() {}
}
