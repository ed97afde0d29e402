/*
 * Gives a Unity game device identifiers and posts local notifications, all through the Activity
 * that UnityPlayer currently holds. getAdvertisingId asks Play services for the ad id and falls
 * back to the Android settings id when that call throws. retrieveUUID keeps a random UUID in the
 * default shared preferences and passes it to the Unity object "FCMBridge". sendNotification
 * builds a notification whose tap reopens MessagingUnityPlayerActivity. Each method needs
 * UnityPlayer.currentActivity to be set before it runs.
 */
package com.garlarix.fcmclient;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class FCMManager {
	public static final String TAG = "FCMManager";
	private static final String[] TOPICS = {"global"};

	/**
	 * The result can be null, because the fallback returns null when the settings id is absent or
	 * is the excluded value. Play services refuses this lookup on the main thread, so such a call
	 * ends in the fallback.
	 */
	public static String getAdvertisingId () {
		String aid = "";
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
			aid = adInfo.getId();
			Log.i(TAG, "Android retrieved ad id: " + aid);
		} catch (Exception ex) {
			Log.i(TAG, "Could not retrieve AdID: " + ex.getClass() + " : " + ex.getMessage());
			// use android id on error
			aid = getAndroidId ();
		}

		return aid;
	}			

	private static String getAndroidId ()
	{
		String aid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (aid != null && aid.equals("9774d56d682e549c")) // treat this fixed id as missing
			aid = null;
		return aid;
	}

	/**
	 * The UUID is made once and committed synchronously, so later calls send the same value until
	 * app data is cleared. It reaches Unity through the RegisterAdvertisingId message and is not
	 * returned.
	 */
	private static void retrieveUUID()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String uuid = sharedPref.getString("generated-uuid", null);

		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("generated-uuid", uuid);
			editor.commit();
		}
		UnityPlayer.UnitySendMessage("FCMBridge", "RegisterAdvertisingId", uuid);
	}

	private static Activity getActivity ()
	{
		return UnityPlayer.currentActivity;
	}

	private static void sendNotification(String title, String body) {
		Log.i(TAG, "Send notification: " + body);

		Context context = FCMManager.getActivity();

		Intent intent = new Intent(context, MessagingUnityPlayerActivity.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// getIdentifier looks up the drawable by name at run time and returns 0 if app_icon is
		// missing.
		int iconDrawableId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());

		// On API 21 and later the small icon becomes a transparent color; older versions show
		// app_icon itself.
		boolean usesSilhouetteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconDrawableId))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		if (!usesSilhouetteIcon) {
			notificationBuilder.setSmallIcon(iconDrawableId);
		} else {
			notificationBuilder.setSmallIcon(android.R.color.transparent);
		}

		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Because the id is fixed at 0, each new notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(0, notificationBuilder.build());
		Log.i(TAG, "Notification sent: " + body);
	}

}
