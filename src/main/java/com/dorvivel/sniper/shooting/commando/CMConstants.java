package com.dorvivel.sniper.shooting.commando;

/**
 * Settings that the activity and the service read from their meta-data and
 * share.
 */
public class CMConstants {

	public static String SENDER_ID;
	public static String gameName;
	/**
	 * Tests and GameRun overwrite this with a local server address.
	 */
	public static String SERVER_URL = "http://203.0.113.10/gamealert/api/registration";
}
