package gr.cytaza.tachograph.activities.tacho_read.ble;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String LIBRARY_PACKAGE_NAME = "gr.cytaza.tachograph";
}
