package com.dorvivel.sniper.shooting.commando;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * CMConstants.SENDER_ID is read when the service is constructed, so the value assigned later
	 * in onStart does not reach this call.
	 */
	public GCMIntentService() {
		super(CMConstants.SENDER_ID);
	}

	/**
	 * Sends reqObj as the body when it is non-null and returns the whole response with line breaks
	 * removed. Any failure is rethrown wrapped in a plain Exception.
	 */
	private String callHTTPAction(final String urlString, final String reqObj)
			throws Exception {
		String response = "";
		OutputStream out = null;
		BufferedReader in = null;
		try {
			URL url;
			try {
				CMLogger.i("URL -> " + urlString);
				CMLogger.i("request: " + reqObj);
				url = new URL(urlString);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new Exception(ex);
			}
			try {
				CMLogger.i("going to create connection...");
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				CMLogger.i("connection created..." + connection);
				// Only connecting is limited, to 10000 ms (10 s); reading has no timeout here.
				connection.setConnectTimeout(10000);
				connection.setDoInput(true);
				// Enabling output makes HttpURLConnection send a POST; with a null reqObj the
				// request stays a GET.
				if (reqObj != null) {
					connection.setDoOutput(true);
					out = connection.getOutputStream();
					// The body is encoded with the platform default charset.
					out.write(reqObj.getBytes());
					out.flush();
					out.close();
				}
				CMLogger.i("getting input stream...");
				in = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				CMLogger.i("stream opened...");
				String inputLine;
				CMLogger.i("going to read response...");
				while ((inputLine = in.readLine()) != null) {
					// readLine strips line terminators, so a body of "a\nb" is returned as "ab".
					response = response.concat(inputLine);
				}
				CMLogger.i("response: " + response);
				in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new Exception(ex);
			}
		} finally {
			// This repeats the closes for paths where an exception skipped them. Closing an
			// already closed stream has no effect.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				throw new Exception(ex);
			}
		}
		return response;
	}

	/**
	 * <p>
	 * Method generate application's notification to user. Notification can
	 * include only game's installation advertiser and can be clicked.
	 * </p>
	 * 
	 * 
	 * @param context
	 *            Context of activity
	 * @param gameName
	 *            Short game's description
	 * @param notificationText
	 *            Full game's description
	 * @return void
	 */
	private void generateAppNotification(Context context, String gameName,
			String notificationText) {
		// notificationText;packageName

		String ticker = notificationText.substring(0,
				notificationText.indexOf(";"));
		// notificationText must look like "ticker;package", e.g. "New level;self" gives ticker
		// "New level" and package "self". Without a ';' the substring above throws, and onMessage
		// catches it.
		String packageName = notificationText.substring(
				notificationText.indexOf(";") + 1, notificationText.length());

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification();

		// The icon is looked up by name in this package; getIdentifier returns 0 when no such
		// drawable exists.
		notification.icon = context.getResources().getIdentifier("app_icon",
				"drawable", "com.dorvivel.sniper.shooting.commando");
		notification.tickerText = ticker;
		Intent appIntent;
		// "self" opens this app. Any other package gets no notification if it is installed;
		// otherwise the notification opens its market page.
		if (packageName.equalsIgnoreCase("self")) {
			appIntent = new Intent(context, GCMNotificationActivity.class);
		} else if (isGameInstalled(context, packageName)) {
			return;
		} else {
			appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ packageName));
		}
		appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				appIntent, 0);
		notification.contentIntent = pendingIntent;

		notification.setLatestEventInfo(context, gameName, ticker,
				pendingIntent);

		notification.when = System.currentTimeMillis();

		// Auto cancel removes the notification once it is tapped.
		notification.flags = notification.flags
				| Notification.FLAG_AUTO_CANCEL;

		// выполняем Notification
		notificationManager.notify(0, notification);
	}

	/**
	 * <p>
	 * Method generate market's notification to user. Notification can include
	 * only game's installation advertiser and click on it redirect user to
	 * the market page of the game
	 * </p>
	 * 
	 * 
	 * @param context
	 *            Context of activity
	 * @param gameName
	 *            Short game's description
	 * @param notificationText
	 *            Full game's description
	 * @return void
	 */
	private void generateMarketNotification(Context context, String gameName,
			String notificationText) {
		// notificationText;packageName

		String ticker = notificationText.substring(0,
				notificationText.indexOf(";"));
		// Same "ticker;package" format as the app notification.
		String packageName = notificationText.substring(
				notificationText.indexOf(";") + 1, notificationText.length());

		// No notification is shown for a package that is already installed.
		if (isGameInstalled(context, packageName)) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification();

		notification.icon = android.R.drawable.btn_star_big_on;
		notification.tickerText = ticker;
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ packageName));
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				marketIntent, 0);
		notification.contentIntent = pendingIntent;
		notification.setLatestEventInfo(context, gameName, ticker,
				pendingIntent);

		notification.when = System.currentTimeMillis();

		notification.flags = notification.flags
				| Notification.FLAG_AUTO_CANCEL;

		// выполняем Notification
		notificationManager.notify(0, notification);
	}

	/**
	 * <p>
	 * Method check installation of game.
	 * </p>
	 * 
	 * 
	 * @param context
	 *            Context of activity
	 * @param packageName
	 *            Name of package, which is checking
	 * @return Return true if game installed and false if not installed
	 */
	private boolean isGameInstalled(Context context, String packageName) {
		boolean installed = false;
		try {
			// getPackageInfo throws for an unknown package. Any exception, including one from a
			// null or empty name, counts as not installed.
			if (context.getPackageManager().getPackageInfo(packageName, 0) != null) {
				installed = true;
			}
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * <p>
	 * Method make registration on server.
	 * </p>
	 * 
	 * 
	 * @param regId
	 *            Google registration identifier
	 * @param gameName
	 *            Game's name
	 * @param hardwareId
	 *            Device identifier
	 * @return Always returns true; failures are only logged
	 */
	private boolean registerOnServer(String regId, String gameName,
			String hardwareId) {
		// The JSON body has the form {"game_name":…, "user_token":…, "user_imei":…}.
		try {
			JSONObject jsonRegistration = new JSONObject();
			jsonRegistration.put("game_name", gameName);
			jsonRegistration.put("user_token", regId);
			jsonRegistration.put("user_imei", hardwareId);
			CMLogger.i("===> JSON String: " + jsonRegistration.toString());
			callHTTPAction(CMConstants.SERVER_URL, jsonRegistration.toString());
		} catch (JSONException jsonException) {
			CMLogger.e(jsonException);
		} catch (Exception ex) {
			CMLogger.e(ex);
		}
		return true;
	}

	public String getDeviceId(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		// Needs the READ_PHONE_STATE permission, and may return null when no id is available.
		return telephonyManager.getDeviceId();
	}

	/**
	 * <p>
	 * Method calls when the server has deleted pending messages.
	 * </p>
	 * 
	 * @param context
	 *            Context of activity
	 * @param total
	 *            Number of deleted messages
	 * 
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		CMLogger.i("Received deleted messages notification");
	}

	/**
	 * <p>
	 * Method calls when error has been occured.
	 * </p>
	 * 
	 * @param context
	 *            Context of activity
	 * @param errorId
	 * 
	 */
	@Override
	public void onError(Context context, String errorId) {
		CMLogger.e("Received error: " + errorId);
	}

	/**
	 * <p>
	 * Method calls when message has been obtained.
	 * </p>
	 * 
	 * @param context
	 *            Context of activity
	 * @param intent
	 *            Intent with message
	 * 
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		CMLogger.i("===> Received message");
		Bundle extras = intent.getExtras();
		String message = "";
		if (extras != null) {
			CMLogger.i(extras.getString("message"));
			message = extras.getString("message");

		}

		// Messages look like "type;gameName;ticker;package", e.g. "1;Sniper;Try it;pkg.name". A
		// message without ';' is ignored.
		if (message != null && message.length() > 0
				&& message.indexOf(";") >= 0) {
			String messageType = message.substring(0, message.indexOf(";"));
			String messageText = message.substring(
					message.indexOf(";") + 1, message.length());

			// A type that cannot be parsed stays 0, matches no case below, and the message is
			// dropped.
			int notificationType = 0;
			try {
				notificationType = Integer.parseInt(messageType);
			} catch (NumberFormatException nfe) {
				CMLogger.e(nfe);
			}

			CMLogger.i("===> notificationType = " + notificationType);
			
			// Type 2 builds an app notification and type 1 a market notification. Any other type
			// is ignored.
			switch (notificationType) {
			case 2:
				try {
					String gameName = messageText.substring(0,
							messageText.indexOf(";"));
					messageText = messageText.substring(
							messageText.indexOf(";") + 1,
							messageText.length());
					generateAppNotification(context, gameName, messageText);
				} catch (Exception e) {
					CMLogger.e(e);
				}
				break;
			case 1:
				try {
					String gameName = messageText.substring(0,
							messageText.indexOf(";"));
					messageText = messageText.substring(
							messageText.indexOf(";") + 1,
							messageText.length());
					generateMarketNotification(context, gameName, messageText);
				} catch (Exception e) {
					CMLogger.e(e);
				}
				break;
			}

		}

	}

	/**
	 * <p>
	 * Method calls when recoverable error has been occured.
	 * </p>
	 * 
	 * @param context
	 *            Context of activity
	 * @param errorId
	 * 
	 * @return result of recoverable error
	 * 
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		CMLogger.i("Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * <p>
	 * Method calls when device has been registered.
	 * </p>
	 * 
	 * @param context
	 *            Context of activity
	 * @param regId
	 * 
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		CMLogger.i("===> Device registered: regId = " + regId);
		CMLogger.i("===> Game name: " + CMConstants.gameName);
		// Server registration is skipped while gameName is null or empty, e.g. when onStart could
		// not read the metadata.
		if (CMConstants.gameName != null && !CMConstants.gameName.equals("")) {
			CMLogger.i("===> Registered successfully, now sending to server"
					+ CMConstants.gameName);
			registerOnServer(regId, CMConstants.gameName, getDeviceId(context));
		}
	}

	/**
	 * <p>
	 * Method calls when service has been started.
	 * </p>
	 * 
	 * @param intent
	 * @param startId
	 * 
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		CMLogger.i("===> onStart GCMIntentService: " + intent.getComponent());
		try {
			// The settings are read before super.onStart queues the intent, so onRegistered and
			// onMessage see these values.
			ServiceInfo serviceInfo = getPackageManager().getServiceInfo(
					intent.getComponent(), PackageManager.GET_META_DATA);
			Bundle extras = serviceInfo.metaData;
			CMConstants.gameName = extras.getString("game_name");
			// get().toString() is used because the manifest stores a numeric metadata value as a
			// number rather than a String.
			CMConstants.SENDER_ID = extras.get("sender_id").toString();
			CMLogger.i("===> Game name: " + CMConstants.gameName);
		} catch (PackageManager.NameNotFoundException e) {
			CMLogger.e(e);
		}

		super.onStart(intent, startId);
	}

	/**
	 * <p>
	 * Method calls when device has been unregistered.
	 * </p>
	 * 
	 * @param context
	 *            Context of activity
	 * @param regId
	 * 
	 */
	@Override
	protected void onUnregistered(Context context, String regId) {
		CMLogger.i("Device unregistered");
	}

}
