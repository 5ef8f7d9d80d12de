/*
 * Launches the game's launcher activity through GameRun and checks that it reads the sender id and
 * game name and sends GCM's REGISTER request, or, with no Google service package installed, sends
 * none and logs under the CRAZY tag without failing the launch.
 */
package com.dorvivel.sniper.shooting.commando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GCMNotificationActivityTest {

	@Test
	public void gameStartRequestsRegistrationForSenderFromMetaData() throws Exception {
		GameRun.install("com.google.android.gsf");
		// Cleared so that the asserts at 188 and 189 show the launch filled them in.
		CMConstants.SENDER_ID = null;
		CMConstants.gameName = null;

		Intent request = GameRun.startGame();

		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("1234567890", request.getStringExtra("sender"));
		assertEquals("1234567890", CMConstants.SENDER_ID);
		assertEquals("Sample Game", CMConstants.gameName);
	}

	@Test
	public void deviceWithoutGoogleServiceSendsNoRequestAndGameGoesOn() throws Exception {
		// No com.google.android.gsf is installed here, so the stub's checkDevice throws, and setup
		// completing is what shows the game goes on.
		assertNull(GameRun.startGame());
		assertEquals("CRAZY EXCEPTION", ShadowLog.getLogsForTag("CRAZY").get(0).msg);
	}
}
