// Stand-in for the Facebook SDK's AppEventsLogger: logs each event and keeps it for tests to read.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    /** Logged event names and their parameters, in the same order. */
    public final List<String> eventNames = new ArrayList<>();
    public final List<Bundle> eventParameters = new ArrayList<>();

    public static void activateApp(Application application) {
        Log.d(TAG, "activateApp: " + application);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, "logEvent: " + eventName + " " + parameters);
        eventNames.add(eventName);
        eventParameters.add(parameters);
    }
}
