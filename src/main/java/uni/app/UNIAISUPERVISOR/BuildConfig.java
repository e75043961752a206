package uni.app.UNIAISUPERVISOR;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "uni.app.UNIAISUPERVISOR";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.1.21";
  public static final String UTSVersion = "42303736464631";
  public static final String OAK = "YOUR_OAK_KEY";
}
