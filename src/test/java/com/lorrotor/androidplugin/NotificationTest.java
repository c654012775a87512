/*
 * Exercises the notification manager under Robolectric and reads posted notifications and
 * scheduled alarms back through the notification and alarm manager shadows. The first test follows
 * shown text: while the game is flagged as in background, texts pile into one notification, newest
 * first. Dismissing that notification, cancelling everything, or showing text in the foreground
 * each leave the cached text empty. The second test saves a list of timed game notifications,
 * checks that only the nearest future one becomes an alarm, fires that alarm and checks that the
 * next entry is then armed.
 */
package com.lorrotor.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.Pump;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private Application app;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Every test starts in the background state, because showNotification posts nothing in the
        // foreground, as the first test shows after clearing this flag.
        UnityChatPlugin.isInBackground = true;
    }

    /**
     * Builds one entry in the JSON form the scheduler reads: the body text and an absolute
     * wall-clock time fromNow milliseconds ahead. A negative fromNow gives an entry that already
     * lies in the past.
     */
    private static String entry(String body, long fromNow) throws Exception {
        return new JSONObject().put("body", body).put("rtc_milliseconds", System.currentTimeMillis() + fromNow).toString();
    }

    @Test
    public void backgroundTextsStackNewestFirstInOneNotification() throws Exception {
        EvonyNotificationManager.showNotification(app, "first");
        EvonyNotificationManager.showNotification(app, "second");
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(0);
        // The newer text comes first, and the texts are joined with a newline.
        assertEquals("second\nfirst", shadowOf(shown).getContentText().toString());
        assertEquals("Game", shadowOf(shown).getContentTitle().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("sdk_android_fcm", open.getStringExtra("open_type"));

        // Sending the delete intent acts like the user dismissing the notification. Settling lets
        // that broadcast run before the cache is read.
        shown.deleteIntent.send();
        Pump.settle();
        assertEquals("", EvonyNotificationManager.getNotificationTextCache(app));

        EvonyNotificationManager.showNotification(app, "third");
        EvonyNotificationManager.setGameNotification(app, new String[]{entry("later", 60000)});
        // After both a shown text and a scheduled entry, one cancel must clear the notification,
        // the alarm and the cache together.
        EvonyNotificationManager.cancelAllPushNotifications(app);
        assertEquals(0, notifications.size());
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("", EvonyNotificationManager.getNotificationTextCache(app));

        UnityChatPlugin.isInBackground = false;
        EvonyNotificationManager.showNotification(app, "in game");
        // With the flag false, the text is dropped rather than cached for later.
        assertEquals(0, notifications.size());
        assertEquals("", EvonyNotificationManager.getNotificationTextCache(app));

        EvonyNotificationManager.setGCMUserid(app, "user-7");
        assertEquals("user-7", EvonyNotificationManager.getGCMUserid(app));
    }

    @Test
    public void theEarliestFutureGameNotificationIsScheduledAndTheNextFollows() throws Exception {
        EvonyNotificationManager.saveGameNotification(app, new String[]{entry("past", -10000), entry("later", 120000), entry("sooner", 300)});
        // The list is read back from storage and then scheduled, so the save and load round trip
        // is covered as well.
        EvonyNotificationManager.setGameNotification(app, EvonyNotificationManager.getGameNotification(app));
        // Of the three entries, the past one is skipped, and exactly one alarm is set, for
        // "sooner" (300 ms ahead) rather than "later" (120 s ahead).
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("sooner", shadowOf(alarm.operation).getSavedIntent().getStringExtra("body"));

        // Sleeping past the 300 ms mark puts "sooner" in the past by the time the receiver runs,
        // so the next pick is "later".
        Thread.sleep(400);
        alarms.fireAlarm(alarm);
        Pump.settle();
        assertEquals("sooner", shadowOf(notifications.getNotification(0)).getContentText().toString());
        assertEquals("later", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("body"));

        // Takes the "later" alarm off the queue, so the final check sees only what the following
        // call schedules.
        alarms.getNextScheduledAlarm();
        // An entry with a time but no body leads to no alarm.
        EvonyNotificationManager.setGameNotification(app, new String[]{new JSONObject().put("rtc_milliseconds", System.currentTimeMillis() + 60000).toString()});
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
