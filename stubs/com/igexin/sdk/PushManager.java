// Stand-in for GeTui push's PushManager (the push service is not rebuilt): it remembers that push
// started and for which context, and hands a debug logger each line it logs.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static PushManager instance = null;

    /** The context push was started with; null until initialize. */
    public Context startedContext = null;
    private IUserLoggerInterface logger = null;

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        startedContext = context;
        log("push started for " + context.getPackageName());
    }

    public void setDebugLogger(Context context, IUserLoggerInterface logger) {
        this.logger = logger;
        log("debug logger set");
    }

    private void log(String line) {
        Log.d("PushManager", line);
        if (logger != null) {
            logger.log(line);
        }
    }
}
