package cn.ralrinex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
