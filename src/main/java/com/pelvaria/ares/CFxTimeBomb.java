/*
 * Expiry check that always reports the version as not expired.
 */
package com.pelvaria.ares;

public class CFxTimeBomb
{
	private static final String LAST_TIME = "last.time";
	private static final String BOMB_PREFS = "bomb.prefs";

	public static boolean IsVersionExpired()
	{
		return false;
	}


}
