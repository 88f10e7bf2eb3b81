package br.com.callanix.trackpack;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
