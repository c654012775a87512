/*
 * Each lifecycle override calls the superclass first, then walks the parts list held by
 * UnityApplication in the order the application added them. That list is filled in the
 * application's attachBaseContext, before any activity exists, so every part has had its
 * application hooks by the time the activity hooks arrive. Resume and pause also flip
 * UnityChatPlugin.isInBackground, and an activity result goes to the Google billing manager before
 * the parts see it.
 */
package com.lorrotor.androidplugin;

import android.content.Intent;
import android.os.Bundle;

import com.lorrotor.thirdpart.IThirdPart;
import com.unity3d.player.UnityPlayerActivity;

import googlepay.GooglePaymentManager;

import java.util.List;

/**
 * The game's main activity: hands each activity hook to every third-party manager.
 */
public class MainActivity extends UnityPlayerActivity {

    /**
     * Casts getApplication(), so the activity only works inside UnityApplication; it returns the
     * application's own list, so parts added there show up here.
     */
    private List<IThirdPart> thirdParts() {
        return ((UnityApplication) getApplication()).thirdParts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (IThirdPart part : thirdParts()) {
            part.activityCreate(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (IThirdPart part : thirdParts()) {
            part.activityStart(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (IThirdPart part : thirdParts()) {
            part.activityRestart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the parts resume, so they already see the game as in the foreground.
        UnityChatPlugin.isInBackground = false;
        for (IThirdPart part : thirdParts()) {
            part.activityResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before the parts pause; notifications are shown only while this is true.
        UnityChatPlugin.isInBackground = true;
        for (IThirdPart part : thirdParts()) {
            part.activityPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (IThirdPart part : thirdParts()) {
            part.activityStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (IThirdPart part : thirdParts()) {
            part.activityDestroy(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (IThirdPart part : thirdParts()) {
            part.activityNewIntent(this, intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google billing sees every result, whatever its request code, ahead of the parts.
        GooglePaymentManager.getInstance().onActivityResult(requestCode, resultCode, data);
        for (IThirdPart part : thirdParts()) {
            part.activityResult(this, requestCode, resultCode, data);
        }
    }
}
