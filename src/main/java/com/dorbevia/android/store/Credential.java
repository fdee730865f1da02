package com.dorbevia.android.store;

/**
 * One site's settings (0 or "" = the app's setting) and its HTTP login.
 */
public final class Credential
{

	public String host = "", path = "", userAgent = "", login = "", password = "";

	/**
	 * loadCount 1..3 downloads at once, threadCount 1..9 parts, speed 16..961 (961 = no limit).
	 */
	public int loadCount, threadCount, speed;

}
