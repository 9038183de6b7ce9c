package photo.decoration.photores;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
