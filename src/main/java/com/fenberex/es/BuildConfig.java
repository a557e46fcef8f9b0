package com.fenberex.es;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
