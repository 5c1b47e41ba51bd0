package jp.fenvovex.catalog;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
