package com.alvoria.mili.commons.constants;

public class BuildConfig {
	public static final boolean DEBUG = false;
}
