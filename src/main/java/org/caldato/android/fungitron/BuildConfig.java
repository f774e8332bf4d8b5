package org.caldato.android.fungitron;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
