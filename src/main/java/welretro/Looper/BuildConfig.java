package welretro.Looper;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
