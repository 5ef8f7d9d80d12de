package com.dorvivel.sniper.shooting.commando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GCMNotificationActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private GCMNotificationActivity startGame() {
		return Robolectric.buildActivity(GCMNotificationActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
				.setup().get();
	}

	@Test
	public void gameStartRequestsRegistrationForSenderFromMetaData() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		CMConstants.SENDER_ID = null;
		CMConstants.gameName = null;

		startGame();

		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("1234567890", request.getStringExtra("sender"));
		assertEquals("1234567890", CMConstants.SENDER_ID);
		assertEquals("Sample Game", CMConstants.gameName);
	}

	@Test
	public void deviceWithoutGoogleServiceSendsNoRequestAndGameGoesOn() {
		assertFalse(startGame().isFinishing());

		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("CRAZY EXCEPTION", ShadowLog.getLogsForTag("CRAZY").get(0).msg);
	}
}
