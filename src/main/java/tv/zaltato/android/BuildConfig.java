package tv.zaltato.android;

/** The build's constants, which Android's build would generate; this build is a release one. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
