package com.evvalin.classroommonitor;

public final class BuildConfig {

	public static final String BUILD_TYPE = "release";
	public static final String APPLICATION_ID = "com.evvalin.classroommonitor";
	public static final boolean DEBUG = false;
	public static final String API_BASE = "https://portal.example";
	public static final String ALLOWED_HOST = "portal.example";
	public static final String LOGIN_URL = "https://portal.example/login?redirect=/console";
	public static final String CONSOLE_URL = "https://portal.example/console";
	public static final String VERSION_NAME = "1.1.2";
	public static final int VERSION_CODE = 11012;

}
