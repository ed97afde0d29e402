/*
 * Exercises FCMManager's static methods under Robolectric, including private ones. Each call runs
 * on a fresh thread that is joined before any assertion. A game activity is created before every
 * test, so UnityPlayer.currentActivity is set. The tests check that the advertising id falls back
 * to Settings.Secure.ANDROID_ID, and that a generated UUID is stored in default shared preferences
 * and reported under the "Unity" log tag on every call. They also check that notifications carry
 * the given title and text and reuse id 0.
 */
package com.garlarix.fcmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Calls FCMManager as the game does: from the engine's own thread, private methods by reflection. */
@RunWith(RobolectricTestRunner.class)
public class FCMManagerTest {
	private Activity activity;

	@Before
	public void createGameActivity() {
		// setup() runs onCreate, which sets UnityPlayer.currentActivity to this activity before
		// any FCMManager call.
		activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
	}

	/**
	 * Invokes each declared method with the given name on a null receiver and returns the last
	 * result. A failure inside the method arrives wrapped by reflection and is rethrown here on
	 * the test thread.
	 */
	private Object call(String name, Object... args) throws Throwable {
		// One-element arrays let the lambda hand values back, since captured locals must be
		// effectively final.
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		Thread engine = new Thread(() -> {
			try {
				for (Method method : FCMManager.class.getDeclaredMethods()) {
					if (method.getName().equals(name)) {
						method.setAccessible(true);
						result[0] = method.invoke(null, args);
					}
				}
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		engine.start();
		// join() waits for the call to finish and makes the lambda's writes visible before they
		// are read.
		engine.join();
		if (failure[0] != null)
			throw failure[0];
		return result[0];
	}

	private void setAndroidId(String androidId) {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
	}

	@Test
	public void advertisingIdFallsBackToAndroidIdWithoutPlayServices() throws Throwable {
		setAndroidId("a1b2c3d4e5f60718");
		assertEquals("a1b2c3d4e5f60718", call("getAdvertisingId"));
	}

	@Test
	public void fixedAndroidIdCountsAsNone() throws Throwable {
		setAndroidId("9774d56d682e549c");
		// The test expects this particular ANDROID_ID to give null rather than be returned as the
		// id.
		assertNull(call("getAdvertisingId"));
	}

	@Test
	public void uuidIsMadeOnceKeptAndSentToFCMBridgeEachCall() throws Throwable {
		call("retrieveUUID");
		String kept = PreferenceManager.getDefaultSharedPreferences(activity).getString("generated-uuid", null);
		assertNotNull(kept);
		// Throws IllegalArgumentException, failing the test, if the stored value is not a
		// well-formed UUID.
		UUID.fromString(kept);
		call("retrieveUUID");
		assertEquals(kept, PreferenceManager.getDefaultSharedPreferences(activity).getString("generated-uuid", null));

		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			sent.add(item.msg);
		// UnitySendMessage logs as object.method(message), so this is the kept uuid sent to
		// FCMBridge.RegisterAdvertisingId.
		String expected = "FCMBridge.RegisterAdvertisingId(" + kept + ")";
		// Exactly two entries: the second call resends the kept value rather than skipping it or
		// making a new one.
		assertEquals(List.of(expected, expected), sent);
	}

	private StatusBarNotification onlyNotification() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] active = manager.getActiveNotifications();
		assertEquals(1, active.length);
		return active[0];
	}

	@Test
	public void notificationShowsTitleTextAndIconAndOpensGameActivity() throws Throwable {
		call("sendNotification", "Daily reward", "Come back");
		StatusBarNotification posted = onlyNotification();
		Notification notification = posted.getNotification();
		assertEquals(0, posted.getId());
		assertEquals("Daily reward", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertNotNull(notification.getLargeIcon());
		// Tapping the notification must open the game activity.
		assertEquals(MessagingUnityPlayerActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void newNotificationReplacesTheLast() throws Throwable {
		call("sendNotification", "Daily reward", "Come back");
		call("sendNotification", "Daily reward", "Your chest is ready");
		StatusBarNotification posted = onlyNotification();
		// Both posts use id 0, so the second replaces the first and only its text remains.
		assertEquals(0, posted.getId());
		assertEquals("Your chest is ready", posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
