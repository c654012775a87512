package com.lorrotor.androidplugin;

import android.app.Application;
import android.content.Context;

import com.lorrotor.thirdpart.FacebookManager;
import com.lorrotor.thirdpart.GetTuiPushManager;
import com.lorrotor.thirdpart.IThirdPart;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's Application: creates the third-party SDK managers that are present and hands them
 * the application hooks. The main activity hands them the activity hooks.
 */
public class UnityApplication extends Application {
    /** Reports payments; set once the application is created. */
    public static UnityApplication eventTracker = null;

    public final List<IThirdPart> thirdParts = new ArrayList<IThirdPart>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        for (IThirdPart part : new IThirdPart[]{new FacebookManager(), new GetTuiPushManager()}) {
            if (part.isSupport()) {
                thirdParts.add(part);
                part.applicationAttachBaseContext(this, base);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        eventTracker = this;
        for (IThirdPart part : thirdParts) {
            part.applicationInit(this);
        }
    }

    /**
     * A delivered purchase becomes Facebook's purchase event.
     */
    public void trackPurchase(String userId, String userName, int count, double price) {
        for (IThirdPart part : thirdParts) {
            if (part instanceof FacebookManager) {
                ((FacebookManager) part).OutPutLogToFaceBookPurchase();
            }
        }
    }
}
