/*
 * Drives GCMIntentService through GameRun with the intents GCM would deliver, then checks what
 * comes out: the registration POST to a local HttpServer, the saved sender and game name, error
 * logs under the GCMNotification tag, the notifications posted and where tapping them leads, and a
 * REGISTER request sent again after a recoverable error. Several tests change static fields of
 * CMConstants and CMLogger's debugging mode. Each test therefore sets what it depends on before it
 * delivers anything.
 */
package com.dorvivel.sniper.shooting.commando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	/**
	 * A null regId leaves registration_id unset for the stub, which is how the last test reaches
	 * the unregistered and error branches of GCMBaseIntentService.
	 */
	private static Intent registration(String regId) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(
				"registration_id", regId);
	}

	@Test
	public void registrationAnswerIsReportedToServerAndSaved() throws Exception {
		BlockingQueue<String> posts = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port, which is read back at 58; backlog 0 means the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/gamealert/api/registration", exchange -> {
			posts.add(exchange.getRequestMethod() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// Length -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			CMConstants.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort()
					+ "/gamealert/api/registration";
			// Cleared so that the game_name in the expected body shows the service loads the name
			// on its own.
			CMConstants.gameName = null;
			GameRun.setDeviceId("123");
			GameRun.install("com.google.android.gsf");

			// poll() at 66 does not wait, so the test relies on the POST having finished before
			// the service stopped itself and deliver returned.
			assertTrue(GameRun.deliver(registration("R1")));

			assertEquals("POST {\"game_name\":\"Sample Game\",\"user_token\":\"R1\","
					+ "\"user_imei\":\"123\"}", posts.poll());
			assertEquals("1234567890", CMConstants.SENDER_ID);
			// The stub saved the id when the registration answer arrived, and with it saved the
			// test expects a relaunch to send no REGISTER request.
			assertNull(GameRun.startGame());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unreachableServerIsLoggedAndServiceGoesOn() throws Exception {
		// Port 1 on loopback, where nothing is expected to listen, makes the connection fail;
		// deliver still returning true means the service finished despite the error.
		CMConstants.SERVER_URL = "http://127.0.0.1:1/gamealert/api/registration";

		assertTrue(GameRun.deliver(registration("R2")));

		assertTrue(ShadowLog.getLogsForTag("GCMNotification").stream()
				.anyMatch(log -> log.type == Log.ERROR));
	}

	@Test
	public void marketMessageOpensMarketPageUnlessPackageInstalled() throws Exception {
		// Messages have the form type;title;text;package, and type 1 is expected to lead to the
		// market page of the named package.
		Notification notification = GameRun.push("1;Tank Wars;Try it;com.example.tank");
		assertEquals(android.R.drawable.btn_star_big_on, notification.icon);
		assertEquals("Try it", notification.tickerText);
		assertEquals("Tank Wars", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Try it", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = GameRun.tap(notification);
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("market://details?id=com.example.tank", tap.getDataString());

		GameRun.install("com.example.tank");
		// Once the package is installed, the same message must post nothing.
		assertNull(GameRun.push("1;Tank Wars;Try it;com.example.tank"));
	}

	@Test
	public void appMessageOpensGameOrMarketPageUnlessPackageInstalled() throws Exception {
		// The package "self" is expected to open the game's own activity instead of a market page.
		Notification notification = GameRun.push("2;My Game;New level;self");
		assertEquals(R.drawable.app_icon, notification.icon);
		assertEquals(GCMNotificationActivity.class.getName(), GameRun.tap(notification)
				.getComponent().getClassName());

		assertEquals("market://details?id=com.example.tank", GameRun.tap(
				GameRun.push("2;My Game;New level;com.example.tank")).getDataString());

		GameRun.install("com.example.tank");
		assertNull(GameRun.push("2;My Game;New level;com.example.tank"));
	}

	@Test
	public void malformedMessageShowsNothingAndServiceGoesOn() throws Exception {
		// A type that is not a number is expected to post nothing and to log the bad value in
		// quotes.
		assertNull(GameRun.push("x;Bad;Type;com.example.bad"));
		assertTrue(ShadowLog.getLogsForTag("GCMNotification").stream()
				.anyMatch(log -> log.type == Log.ERROR && log.msg.contains("\"x\"")));
		// A message with no separators must still let the service finish.
		assertTrue(GameRun.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "no separator")));
	}

	@Test
	public void loggerIsSilentWhenDebuggingModeIsOff() throws Exception {
		// Restored in finally so that logging is on again even if the push throws.
		CMLogger.setDebuggingMode(false);
		try {
			GameRun.push("x;Bad;Type;com.example.bad");
		} finally {
			CMLogger.setDebuggingMode(true);
		}
		assertTrue(ShadowLog.getLogsForTag("GCMNotification").isEmpty());
	}

	@Test
	public void recoverableErrorSendsRegistrationRequestAgain() throws Exception {
		GameRun.install("com.google.android.gsf");
		// Launching first takes up the initial REGISTER request, so getNextStartedService at 142
		// returns the one the stub sends again after SERVICE_NOT_AVAILABLE.
		GameRun.startGame();

		GameRun.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(
				"error", "SERVICE_NOT_AVAILABLE"));

		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("1234567890", request.getStringExtra("sender"));
	}

	@Test
	public void deletedMessagesUnregisteredAndErrorsAreLogged() throws Exception {
		// An int extra, matching the stub's getIntExtra.
		GameRun.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(
				"message_type", "deleted_messages").putExtra("total_deleted", 3));
		GameRun.deliver(registration(null).putExtra("unregistered", "com.example"));
		GameRun.deliver(registration(null).putExtra("error", "ACCOUNT_MISSING"));

		// Only messages that start with Received or Device are kept, in delivery order, so other
		// logging around these calls does not affect the comparison.
		assertEquals("[Received deleted messages notification, Device unregistered, "
				+ "Received error: ACCOUNT_MISSING]", ShadowLog.getLogsForTag(
				"GCMNotification").stream().map(log -> log.msg).filter(
				msg -> msg.startsWith("Received") || msg.startsWith("Device")).toList()
				.toString());
	}
}
