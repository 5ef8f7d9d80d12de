package com.dorvivel.sniper.shooting.commando;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game on a device played by Robolectric:
 * mvn -q test -Dtest=GameRun [-Dinstalled=package,package]
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		for (String packageName : System.getProperty("installed",
				"com.google.android.gsf").split(",")) {
			if (!packageName.isEmpty()) {
				PackageInfo info = new PackageInfo();
				info.packageName = packageName;
				shadowOf(app.getPackageManager()).installPackage(info);
			}
		}
		startGame();
	}

	/** Launches the game as the home screen does and prints what it asked of GCM. */
	private void startGame() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(
				app.getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup();
		Intent request = shadowOf(app).getNextStartedService();
		System.out.println(request == null ? "GCM: no registration request sent"
				: "GCM: " + request.getAction() + " sender="
						+ request.getStringExtra("sender"));
	}
}
