package com.dorvivel.sniper.shooting.commando;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity activity that reads GCM settings from its metadata when created and registers the device
 * if no registration id is stored. Notifications for package "self" also open this activity.
 */
public class GCMNotificationActivity extends UnityPlayerActivity {

	/**
	 * <p>
	 * Method start registration procedure at Google with the configured
	 * sender identifier.
	 * </p>
	 */
	public void GCMRegistration() {

		// checkDevice and checkManifest throw when the device or manifest cannot use GCM; the
		// catch below lets the activity keep running without push.
		try {
			// Make sure the device has the proper dependencies
			GCMRegistrar.checkDevice(this);
			// Make sure the manifest was properly set
			GCMRegistrar.checkManifest(this);

			// Get GCM registration id
			String regId = GCMRegistrar.getRegistrationId(this);

			// An empty id means nothing is stored yet. register only sends the request, and the id
			// arrives later in GCMIntentService.onRegistered.
			if (regId.equals("")) {
				// Send a sender id to Google GCM to request a token
				CMLogger.i("===> Going to register :: Sender ID :: " + CMConstants.SENDER_ID);
				GCMRegistrar.register(this, CMConstants.SENDER_ID);
				CMLogger.i("===> Request sent");
			} else {
				// Device is already registered
				CMLogger.i("Device already regsitered. Registration id: " + regId);
			}
		} catch (Exception e) {
			Log.i("CRAZY", "CRAZY EXCEPTION");
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Standard event of UnityPlayerActivity object (Activity). Calls on
	 * creation of activity. Method reads the GCM settings from the activity's
	 * metadata and starts registration.
	 * </p>
	 * 
	 * 
	 * @param savedInstanceState
	 *            Saved Activity's state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			PackageManager pm = getPackageManager();
			ActivityInfo ai = pm.getActivityInfo(getIntent().getComponent(),
					PackageManager.GET_META_DATA);
			Bundle extras = ai.metaData;
			// Everything after the first character of sender_id is kept.
			CMConstants.SENDER_ID = extras.getString("sender_id")
					.substring(1);
			CMConstants.gameName = extras.getString("game_name");
		} catch (Exception e) {
			// missing metadata: keep the current values
		}

		GCMRegistration();
	}
}
