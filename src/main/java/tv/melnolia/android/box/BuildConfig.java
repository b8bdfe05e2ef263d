package tv.melnolia.android.box;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.melnolia.android.box.metronet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "metronet";
  public static final int VERSION_CODE = 20011;
  public static final String VERSION_NAME = "2.0.11";
}
