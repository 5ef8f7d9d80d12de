// Small replacement for Google's GCM client helper library, which no registry
// serves: only the calls that this project makes, written from them.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

public final class GCMRegistrar {

	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PROPERTY_REG_ID = "regId";

	/** Throws UnsupportedOperationException when the device lacks Google's GCM service. */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package "
					+ GSF_PACKAGE);
		}
	}

	/** Throws IllegalStateException when the app does not declare its C2D_MESSAGE permission. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission "
					+ permission);
		}
	}

	/** The id saved by the last registration answer, "" when there is none. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Sends GCM's registration request for the given senders. */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		// Unlike Google's library, this stub adds no "app" PendingIntent extra, only the sender
		// list.
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm",
				Context.MODE_PRIVATE);
	}

	private GCMRegistrar() {
	}
}
