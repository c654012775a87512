/*
 * Checks how the application and its main activity wire in the third-party managers under
 * Robolectric. The first test appends a recording proxy to the application's manager list and
 * drives an activity through its lifecycle. It then checks the order of the hook calls and that
 * pausing flags the game as in background. The second test builds the activity under three consent
 * states and checks that push starts, with the application as its context, only once the stored
 * flag is true.
 */
package com.lorrotor.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.igexin.sdk.PushManager;
import com.lorrotor.thirdpart.FacebookManager;
import com.lorrotor.thirdpart.GetTuiPushManager;
import com.lorrotor.thirdpart.IThirdPart;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.Pump;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private UnityApplication app;

    @Before
    public void setUp() {
        app = (UnityApplication) RuntimeEnvironment.getApplication();
        // Clears the context the push manager recorded at start, so each test sees only the starts
        // it causes itself.
        PushManager.getInstance().startedContext = null;
    }

    @Test
    public void theMainActivityHandsItsHooksToEveryManager() {
        assertTrue(app.thirdParts.get(0) instanceof FacebookManager);
        assertTrue(app.thirdParts.get(1) instanceof GetTuiPushManager);
        final List<String> calls = new ArrayList<String>();
        // The proxy records each IThirdPart method name and returns null. That works only while
        // every hook is void.
        app.thirdParts.add((IThirdPart) Proxy.newProxyInstance(IThirdPart.class.getClassLoader(), new Class<?>[]{IThirdPart.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));

        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(UnityChatPlugin.isInBackground);
        game.pause();
        assertTrue(UnityChatPlugin.isInBackground);
        // Hands a result with no data straight to the activity, to check that the activity
        // forwards it to every manager.
        game.get().onActivityResult(64206, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("activityCreate", "activityStart", "activityResume", "activityPause", "activityResult"), calls);
        assertTrue(Pump.logged("GPBV3", "onActivityResult handled"));
    }

    @Test
    public void pushStartsOnlyAfterTheUserAgreed() {
        // No consent flag is stored at all here.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(PushManager.getInstance().startedContext);

        app.getSharedPreferences("file", 0).edit().putBoolean("AGREE", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(PushManager.getInstance().startedContext);

        app.getSharedPreferences("file", 0).edit().putBoolean("AGREE", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(app, PushManager.getInstance().startedContext);
    }
}
