/*
 * Plays the app on a Robolectric device. A runnable test launches the game, answers its GCM
 * registration, relaunches it and pushes messages read from system properties, printing each
 * outcome. The static helpers are shared with the other tests: startGame launches the launcher
 * activity and returns the REGISTER request it started, deliver runs GCMIntentService on one
 * intent and waits for it to stop, and push clears notifications, delivers a message and returns
 * what was posted. install and setDeviceId shape the fake device and must come before the launch
 * or delivery they affect.
 */
package com.dorvivel.sniper.shooting.commando;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game on a device played by Robolectric, with GCM's answers:
 * mvn -q test -Dtest=GameRun [-Dinstalled=package,package] [-Dserver=url]
 * [-Dimei=id] [-DregId=id] [-Dmessages='type;game;text;package|...']
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {

	@Test
	public void run() throws Exception {
		// Sends log output to the console so the game's own logging appears among the printed
		// results.
		ShadowLog.stream = System.out;
		for (String packageName : System.getProperty("installed",
				"com.google.android.gsf").split(",")) {
			// -Dinstalled= gives a single empty entry, which is skipped, so nothing is installed
			// and the device lacks the Google service.
			if (!packageName.isEmpty()) {
				install(packageName);
			}
		}
		CMConstants.SERVER_URL = System.getProperty("server",
				"http://127.0.0.1:8080/gamealert/api/registration");
		setDeviceId(System.getProperty("imei", "356938035643809"));

		Intent request = startGame();
		System.out.println(request == null ? "GCM: no registration request sent"
				: "GCM: " + request.getAction() + " sender="
						+ request.getStringExtra("sender"));
		if (request != null) {
			deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(
					"registration_id",
					System.getProperty("regId", UUID.randomUUID().toString())));
			// The second launch comes after the stub saved the registration id, so it shows
			// whether the activity asks GCM again.
			System.out.println("Game reopened: "
					+ (startGame() == null ? "no registration request sent"
							: "registration request sent again"));
		}
		// The pipe is escaped because split takes a regex, and a bare | would split between every
		// character.
		for (String message : System.getProperty("messages", "").split("\\|")) {
			if (!message.isEmpty()) {
				System.out.println("Message \"" + message + "\": " + describe(push(message)));
			}
		}
	}

	private static String describe(Notification notification) {
		return notification == null ? "no notification" : "notification title="
				+ notification.extras.get(Notification.EXTRA_TITLE) + " text="
				+ notification.extras.get(Notification.EXTRA_TEXT) + " icon="
				+ RuntimeEnvironment.getApplication().getResources().getResourceName(
						notification.icon) + " tap=" + tap(notification).toUri(0);
	}

	/** The intent that tapping the notification starts. */
	static Intent tap(Notification notification) {
		// Robolectric keeps the intent wrapped in the notification's PendingIntent, so this reads
		// it without starting anything.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	static void install(String packageName) {
		// Adding a PackageInfo to the shadow package manager is what lets GCMRegistrar.checkDevice
		// find com.google.android.gsf.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.installPackage(info);
	}

	static void setDeviceId(String deviceId) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(
				TelephonyManager.class)).setDeviceId(deviceId);
	}

	/** Launches the game as the home screen does; answers the request it sent to GCM, or null. */
	static Intent startGame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Resolves the activity that the manifest marks as launcher, so callers need not name it;
		// setup then takes it through create, start and resume.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(
				app.getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup();
		// Each call takes the next queued started service, so a request left over from an earlier
		// launch would be returned here.
		return shadowOf(app).getNextStartedService();
	}

	/** Hands an intent to GCMIntentService as GCM's receiver does; answers whether it was handled. */
	static boolean deliver(Intent intent) throws InterruptedException {
		intent.setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class);
		// startCommand(0, 1) passes start id 1, and IntentService calls stopSelf with that id
		// after onHandleIntent returns on its worker thread.
		ServiceController<GCMIntentService> service = Robolectric.buildService(
				GCMIntentService.class, intent).create().startCommand(0, 1);
		// Polls up to 300 times at 50 ms, about 15 s; if handling throws or never ends, the
		// service does not stop itself and the result is false.
		for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		boolean handled = shadowOf(service.get()).isStoppedBySelf();
		// Destroying quits the worker thread, so each delivery starts from a fresh service
		// instance.
		service.destroy();
		return handled;
	}

	/** Clears the notifications, then pushes a message as GCM's receiver does; answers what it posted, or null. */
	static Notification push(String message) throws InterruptedException {
		NotificationManager notifications = RuntimeEnvironment.getApplication()
				.getSystemService(NotificationManager.class);
		// Cancelling first makes get(0) at 318 the notification from this message alone.
		notifications.cancelAll();
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message",
				message));
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		return posted.isEmpty() ? null : posted.get(0);
	}
}
