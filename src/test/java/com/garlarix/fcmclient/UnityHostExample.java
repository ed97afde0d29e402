/*
 * Drives FCMManager once from end to end, printing results instead of asserting them. System
 * properties can set ANDROID_ID and the notification's title and body. The game activity is
 * created so that UnityPlayer.currentActivity exists. A thread named UnityMain then fetches the
 * advertising id, runs retrieveUUID twice and posts one notification. After the join, the id and
 * every active notification are printed.
 */
package com.garlarix.fcmclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * The start: plays the Unity engine's part, which is not here. Run it with
 * mvn -q test -Dtest=UnityHostExample -DandroidId=... -Dtitle=... -Dbody=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Throwable {
		// Echoes log output to the console, including the "Unity" message each retrieveUUID call
		// sends.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		String androidId = System.getProperty("androidId");
		// Without -DandroidId, the emulated device's default ANDROID_ID is kept.
		if (androidId != null)
			Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup();

		String[] advertisingId = new String[1];
		Throwable[] failure = new Throwable[1];
		// The engine calls the plug-in from its own thread, reaching private methods through JNI.
		Thread engine = new Thread(() -> {
			try {
				// Called directly, so unlike the other two it needs no reflection.
				advertisingId[0] = FCMManager.getAdvertisingId();
				Method retrieveUUID = FCMManager.class.getDeclaredMethod("retrieveUUID");
				retrieveUUID.setAccessible(true);
				retrieveUUID.invoke(null);
				retrieveUUID.invoke(null);
				Method sendNotification = FCMManager.class.getDeclaredMethod("sendNotification", String.class, String.class);
				sendNotification.setAccessible(true);
				// Falls back to "Hello" and "From FCMManager" when -Dtitle or -Dbody is absent.
				sendNotification.invoke(null, System.getProperty("title", "Hello"), System.getProperty("body", "From FCMManager"));
			} catch (Throwable t) {
				failure[0] = t;
			}
		}, "UnityMain");
		engine.start();
		engine.join();
		// Rethrows the thread's failure, so a broken call fails the run instead of printing
		// partial output.
		if (failure[0] != null)
			throw failure[0];

		System.out.println("Advertising id: " + advertisingId[0]);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
			Notification notification = posted.getNotification();
			System.out.println("Notification " + posted.getId() + ": title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ", text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ ", large icon=" + (notification.getLargeIcon() != null));
		}
	}
}
