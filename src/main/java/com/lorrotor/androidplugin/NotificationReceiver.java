package com.lorrotor.androidplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * "<package>.notification": a game notification's alarm went off; it is shown and the next saved
 * one is scheduled. "<package>.notification.delete": the user dismissed the notification.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = context.getPackageName() + ".notification";
        if (action.equals(intent.getAction())) {
            EvonyNotificationManager.showNotification(context, intent.getStringExtra("body"));
            EvonyNotificationManager.setGameNotification(context, EvonyNotificationManager.getGameNotification(context));
        } else if ((action + ".delete").equals(intent.getAction())) {
            EvonyNotificationManager.setNotificationTextCache(context, "");
        }
    }
}
