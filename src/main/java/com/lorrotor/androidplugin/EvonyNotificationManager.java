/*
 * Shows chat notifications while the app is in the background and schedules stored game reminders
 * with AlarmManager. Notification text builds up in SharedPreferences: each showNotification puts
 * the new message in front of the cached text and shows the whole under notification id 0,
 * replacing the previous one, until cancelNotification clears both. Game reminders are JSON
 * strings with body and rtc_milliseconds. saveGameNotification and getGameNotification keep them
 * as a JSON array, and setGameNotification arms one alarm for the earliest future reminder,
 * delivered to NotificationReceiver.
 */
package com.lorrotor.androidplugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvonyNotificationManager {

    public final static String EXTRA_KEY = "open_type";
    public final static String EXTRA_VALUE = "sdk_android_fcm";

    /**
     * All values live in one private preferences file, and commit() writes each change before
     * returning.
     */
    private final static String NOTIFICATION_SP = "notification";
    private final static String KEY_NOTIFICATION = "key_notification";
    private final static String KEY_GCM_USERID = "key_userid";
    private static final String KEY_GAME_NOTIFICATION = "key_game_notification";

    public static String getGCMUserid(Context context) {
        return context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE).getString(KEY_GCM_USERID, "");
    }

    public static void setGCMUserid(Context context, String userid) {
        // Concatenating with an empty string turns a null userid into the text null.
        context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE).edit().putString(KEY_GCM_USERID, userid + "").commit();
    }

    public static String getNotificationTextCache(Context context) {
        return context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE).getString(KEY_NOTIFICATION, "");
    }

    public static void setNotificationTextCache(Context context, String text) {
        context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE).edit().putString(KEY_NOTIFICATION, text).commit();
    }

    /**
     * Clears the cache first so the next notification starts a new list, then removes every
     * notification this app has posted.
     */
    public static void cancelNotification(Context context) {
        setNotificationTextCache(context, "");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void showNotification(Context context, String message) {
        // In the foreground nothing changes: neither the cache nor the shown notification, and
        // nothing is recorded.
        if (!UnityChatPlugin.isInBackground) return;
        Log.d("tttt", "showNotification" + message);
        String ticker = message;
        String notificationTextCache = getNotificationTextCache(context);

        // Newest first: with cached text A and message B the shown text is B, newline, A. That
        // text is saved back, so the list keeps growing until cleared.
        if (!TextUtils.isEmpty(notificationTextCache)) {
            message = message + "\n" + notificationTextCache;
        }

        setNotificationTextCache(context, message);
        String title = "Evony";
        // From Android 8.0 a channel is required; creating channel 1 again on each call keeps it
        // registered without resetting the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "1";
            String name = "Evony";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            //启用通知指示灯
            mChannel.enableLights(true);
            //指示灯颜色
            mChannel.setLightColor(Color.RED);
            //显示桌面图标角标
            mChannel.setShowBadge(true);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

            Notification.Builder builder = new Notification.Builder(context, id);
            // The title stays Evony when the app label cannot be read as a resource; with labelRes
            // 0, getText throws and the catch swallows it.
            try {
                ApplicationInfo ai = context.getApplicationInfo();

                CharSequence text = context.getText(ai.labelRes);
                if (text != null)
                    title = text.toString();
            } catch (Exception e) {

            }
            // This branch uses the ic_notification drawable; the older branch uses ic_launcher.
            builder.setSmallIcon(Utility.getDrawableId(context, "ic_notification"));
            builder.setContentText(message);
            builder.setContentTitle(title);
            builder.setTicker(ticker);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setVibrate(new long[]{290, 120, 30, 120});
            builder.setStyle(new Notification.BigTextStyle().bigText(message).setBigContentTitle(title));
            // A tap reopens the launcher activity; SINGLE_TOP with CLEAR_TOP brings an existing
            // instance forward instead of stacking a new one, and the extra marks the launch.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra(EXTRA_KEY, EXTRA_VALUE);

            // FLAG_UPDATE_CURRENT replaces the extras of the pending intent with request code 0,
            // so there is one tap intent at a time.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Dismissing the notification broadcasts <package>.notification.delete to
            // NotificationReceiver.
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0,
                    new Intent(context.getPackageName() + ".notification.delete", null,
                            context.getApplicationContext(), NotificationReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            Notification notification = builder.build();
            // On Android 8.0 and later the channel's light settings take precedence over these
            // fields.
            notification.ledARGB = 0xff00ff00;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // The fixed id 0 makes each call replace the previous notification, which is why the
            // text is accumulated instead.
            mNotificationManager.notify(0, notification);
        } else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            try {
                ApplicationInfo ai = context.getApplicationInfo();

                CharSequence text = context.getText(ai.labelRes);
                if (text != null)
                    title = text.toString();
            } catch (Exception e) {

            }
            builder.setSmallIcon(Utility.getDrawableId(context, "ic_launcher"));
            builder.setContentText(message);
            builder.setContentTitle(title);
            builder.setTicker(ticker);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setVibrate(new long[]{290, 120, 30, 120});
            builder.setStyle(new NotificationCompat.BigTextStyle(builder).bigText(message).setBigContentTitle(title));
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra(EXTRA_KEY, EXTRA_VALUE);

            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0,
                    new Intent(context.getPackageName() + ".notification.delete", null,
                            context.getApplicationContext(), NotificationReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            Notification notification = builder.build();
            notification.ledARGB = 0xff00ff00;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
        }


        // Runs only after a notification was posted.
        UnityChatPlugin.RecordShowNotification();
    }

    /**
     * Overwrites any earlier list; an empty array is stored as [].
     */
    public static void saveGameNotification(Context context, String[] data) {
        SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE);
        JSONArray json = new JSONArray();
        for (String s : data) {
            json.put(s);
        }
        String notifications = json.toString();
        sp.edit().putString(KEY_GAME_NOTIFICATION, notifications).commit();
    }

    public static String[] getGameNotification(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE);
        // A missing key reads as [] and malformed data as an empty array, so the result is never
        // null.
        String notifications = sp.getString(KEY_GAME_NOTIFICATION, "[]");
        try {
            JSONArray json = new JSONArray(notifications);
            String[] notificationArray = new String[json.length()];
            for (int i = 0; i < json.length(); i++) {
                notificationArray[i] = json.getString(i);
            }
            return notificationArray;
        } catch (JSONException e) {
            return new String[0];
        }
    }

    /**
     * Picks the earliest rtc_milliseconds strictly after now, with -1 meaning none yet; for
     * reminders at now+60000 and now+30000 the second wins. Past entries are ignored. A malformed
     * entry throws JSONException and stops the loop, so no alarm is set.
     */
    public static void setGameNotification(Context context, String[] data) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long now = System.currentTimeMillis();
            long nextNotifyTime = -1;
            String nextNotifyBody = "";
            for (int i = 0; i < data.length; i++) {
                JSONObject pushData = new JSONObject(data[i]);
                String body = pushData.getString("body");
                long milliseconds = pushData.getLong("rtc_milliseconds");

                if (milliseconds > now && (nextNotifyTime == -1 || nextNotifyTime > milliseconds)) {
                    nextNotifyTime = milliseconds;
                    nextNotifyBody = body;
                }
            }
            if (nextNotifyTime != -1) {
                String packageName = context.getPackageName();
                // The action, component and request code 0 match those in
                // cancelAllPushNotifications, so FLAG_UPDATE_CURRENT reuses the pending intent and
                // cancel can find it; extras play no part in that match.
                Intent i = new Intent(packageName + ".notification", null, context.getApplicationContext(), NotificationReceiver.class);
                i.setClassName(packageName, "com.lorrotor.androidplugin.NotificationReceiver");
                i.putExtra("body", nextNotifyBody);
                PendingIntent deliveryIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                // set replaces an earlier alarm with a matching PendingIntent, so one reminder is
                // armed at a time; from API 19 the system may deliver it later than the exact
                // time.
                am.set(AlarmManager.RTC_WAKEUP, nextNotifyTime, deliveryIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the same PendingIntent identity to cancel the armed alarm, then clears shown
     * notifications and the cached text.
     */
    public static void cancelAllPushNotifications(Context context) {
        String packageName = context.getPackageName();
        Intent i = new Intent(packageName + ".notification", null, context.getApplicationContext(), NotificationReceiver.class);
        PendingIntent deliveryIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(deliveryIntent);

        cancelNotification(context);
    }
}
