package com.dorvivel.sniper.shooting.commando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private static Intent registration(String regId) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(
				"registration_id", regId);
	}

	@Test
	public void registrationAnswerIsReportedToServerAndSaved() throws Exception {
		BlockingQueue<String> posts = new LinkedBlockingQueue<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/gamealert/api/registration", exchange -> {
			posts.add(exchange.getRequestMethod() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			CMConstants.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort()
					+ "/gamealert/api/registration";
			CMConstants.gameName = null;
			GameRun.setDeviceId("123");
			GameRun.install("com.google.android.gsf");

			assertTrue(GameRun.deliver(registration("R1")));

			assertEquals("POST {\"game_name\":\"Sample Game\",\"user_token\":\"R1\","
					+ "\"user_imei\":\"123\"}", posts.poll());
			assertEquals("1234567890", CMConstants.SENDER_ID);
			assertNull(GameRun.startGame());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unreachableServerIsLoggedAndServiceGoesOn() throws Exception {
		CMConstants.SERVER_URL = "http://127.0.0.1:1/gamealert/api/registration";

		assertTrue(GameRun.deliver(registration("R2")));

		assertTrue(ShadowLog.getLogsForTag("GCMNotification").stream()
				.anyMatch(log -> log.type == Log.ERROR));
	}
}
