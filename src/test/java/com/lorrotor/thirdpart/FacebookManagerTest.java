/*
 * Drives the Facebook manager the application holds first in its list, against the activity
 * Robolectric started, and reads the results from the messages sent to Unity. Each flow starts a
 * screen for result. The answer helper takes the intent that was started and feeds a result back
 * to the activity, which passes it on to the manager. Login turns the returned profile into one
 * pipe-joined message, and shares report their outcome as a platform and word pair. The last test
 * reads the private logger by reflection to check the names and parameters of three app events.
 */
package com.lorrotor.thirdpart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.lorrotor.androidplugin.MainActivity;
import com.lorrotor.androidplugin.UnityApplication;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Packages;
import testsupport.Pump;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
    private MainActivity activity;
    private FacebookManager facebook;

    @Before
    public void setUp() {
        // Clears the messages sent to Unity, so each test counts only its own.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 0 of the manager list holds the Facebook manager, as StartTest also checks.
        facebook = (FacebookManager) ((UnityApplication) activity.getApplication()).thirdParts.get(0);
    }

    /** The screen the SDK started answers, as the device would hand it to the game's activity. */
    private Intent answer(int resultCode, Intent data) {
        // Throws a null pointer exception if no screen was started for result, so every call must
        // follow a call that starts one.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        return screen.intent;
    }

    @Test
    public void loginSendsTheProfileToUnityAndACancelSendsNothing() {
        facebook.login();
        answer(Activity.RESULT_OK, new Intent().putExtra("user_id", "42").putExtra("name", "Ann").putExtra("email", "ann@example.com"));
        // Waits, because the profile message arrives asynchronously.
        Pump.until(() -> Pump.unity("OnFacebookLogin").size() == 1);
        assertEquals("42|Ann|ann@example.com", Pump.unity("OnFacebookLogin").get(0));

        facebook.login();
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled login still sends one message, with every field empty: "||".
        assertEquals(Arrays.asList("42|Ann|ann@example.com", "||"), Pump.unity("OnFacebookLogin"));
    }

    @Test
    public void sharesReportTheirResult() throws Exception {
        facebook.shareToFacebook("https://example.com/page", "", 0, "");
        // A link share puts the URL into the "link" extra of the intent it starts.
        assertEquals("https://example.com/page", answer(Activity.RESULT_OK, null).getStringExtra("link"));

        File video = new File(activity.getApplication().getExternalFilesDir("/DCIM/Camera"), "clip.mp4");
        // Writes the video into the app's external DCIM/Camera files directory, where the manager
        // looks it up by file name.
        new FileWriter(video).append("video").close();
        UnityPlayer.messages.clear();
        facebook.shareToFacebook("Look", "http://img/x.png", 1, "clip.mp4");
        // Without the Facebook app installed, the video share opens the website instead. That
        // screen gets no answer, so it reports nothing.
        Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://www.facebook.com/", browser.getDataString());

        // Installing the package switches video shares to the app path.
        Packages.install("com.facebook.katana");
        facebook.shareToFacebook("Look", "http://img/x.png", 1, "clip.mp4");
        Intent shared = answer(Activity.RESULT_CANCELED, null);
        assertTrue(shared.getStringExtra("video").endsWith("/DCIM/Camera/clip.mp4"));
        facebook.shareToFacebook("Look", "http://img/x.png", 1, "clip.mp4");
        answer(Activity.RESULT_OK, null);
        facebook.shareToFacebook("Look", "http://img/x.png", 1, "clip.mp4");
        answer(Activity.RESULT_FIRST_USER, null);
        facebook.shareToFacebook("Look", "http://img/x.png", 1, "missing.mp4");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The answers cancelled, OK and first-user map, in that order, to cancelled, succeed and
        // failed. A missing file starts no screen and reports no_video.
        assertEquals(Arrays.asList("facebook|cancelled", "facebook|succeed", "facebook|failed", "facebook|no_video"),
                Pump.unity("OnShareResult"));
    }

    @Test
    public void appEventsCarryCurrencyTypeAndContentIds() throws Exception {
        // The activation is logged with the application when the activity starts.
        assertTrue(Pump.logged("AppEventsLogger", "activateApp: " + activity.getApplication()));
        facebook.OutPutLogToFaceBookAddToChart();
        facebook.OutPutLogToFaceBookPurchase();
        facebook.OutPutLogToFaceBookViewContent();
        Field field = FacebookManager.class.getDeclaredField("logger");
        field.setAccessible(true);
        AppEventsLogger logger = (AppEventsLogger) field.get(facebook);
        assertEquals(Arrays.asList("fb_mobile_add_to_cart", "fb_mobile_purchase", "fb_mobile_content_view"), logger.eventNames);
        for (Bundle event : logger.eventParameters) {
            assertEquals("USD", event.getString("fb_currency"));
            assertEquals("product", event.getString("fb_content_type"));
            JSONArray ids = new JSONArray(event.getString("fb_content_id"));
            // Each event carries fifty content ids, held as a JSON array in one string.
            assertEquals(50, ids.length());
            assertEquals("4wb7zcbekp", ids.getString(0));
        }
    }
}
