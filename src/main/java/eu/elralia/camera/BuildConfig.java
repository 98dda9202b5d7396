package eu.elralia.camera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.elralia.camera";
  public static final String BUILD_TYPE = "release";
  // The system property api.base.url points runs and tests at a server on this machine.
  public static final String API_BASE_URL = System.getProperty("api.base.url", "https://api.vendor.example");
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "1.0.27";
}
