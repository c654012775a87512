/*
 * Drives the plug-in from script lines on standard input inside a Robolectric test. main runs the
 * test class through JUnit and turns the result into an exit code. run starts the server classes,
 * stores what they return in the plug-in's static URL fields, builds MainActivity, then passes
 * each line to call. call takes the first word as the command and acts on billing, payment, login,
 * social, notification or chat, using the shared controller, the pay screen and the plug-in's
 * static state. After every line, settle drains the main looper, so output caused by one line
 * prints before the next line runs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import ChatMessage.nano.Chatmessage;

import Msg.nano.Common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alverex.pay.sdk;
import com.alverex.pay.sdkActivity;
import com.changyou.gamesdk.lib.R;
import com.lorrotor.androidplugin.ChatMessage;
import com.lorrotor.androidplugin.EvonyNotificationManager;
import com.lorrotor.androidplugin.MainActivity;
import com.lorrotor.androidplugin.UnityApplication;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.lorrotor.androidplugin.network.HttpTask;
import com.lorrotor.thirdpart.FacebookManager;
import com.lorrotor.thirdpart.IThirdPart;
import com.tencent.tauth.IUiListener;

import googlepay.GooglePaymentManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.GameServer;
import standin.TranslationService;
import standin.WeChatPayApi;
import testsupport.Packages;

/**
 * Plays Unity's part: starts the app from its manifest under Robolectric, with the stand-in
 * servers, then makes one call of the Unity side per line of standard input and prints what Unity
 * receives (UnitySendMessage) and the plug-in's log lines. The lines it takes are in README.md.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PluginExample {

    public static void main(String[] args) {
        // Runs the class as a JUnit run so that the Robolectric runner sets up the Android
        // environment, and prints the stack trace of each failure.
        Result result = new JUnitCore().run(PluginExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the run passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The activity command replaces this, so later commands act on the newest MainActivity.
     */
    private ActivityController<MainActivity> game;
    private final sdk paySdk = new sdk();
    /**
     * Set by the pay command and read by pay.tap. A pay.tap line without an earlier pay line has
     * no screen, and run prints the resulting error.
     */
    private sdkActivity payScreen;
    /**
     * The same listener goes to both login.qq and login.qq.result, so a completion or cancellation
     * that comes later is printed.
     */
    private final IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            System.out.println("QQ login complete: " + response);
        }

        @Override
        public void onCancel() {
            System.out.println("QQ login cancelled");
        }
    };

    @Test
    public void run() throws Exception {
        // The static host and translate URL are assigned before the activity is built, so its
        // setup already sees them.
        UnityChatPlugin.HttpHost = GameServer.start();
        HttpTask.translateUrl = TranslationService.start();
        WeChatPayApi.start();
        game = Robolectric.buildActivity(MainActivity.class).setup();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // A blank line or a line starting with # is skipped and nothing is echoed for it.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // Splits at the first space. "billing.user a b c" gives the command billing.user
                // and the args "a b c". A line with no space gets empty args.
                call(line.split(" ", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "");
            } catch (Exception e) {
                // An exception from one command is printed, and the loop goes on to the next line.
                System.out.println("error: " + e);
            }
            // The looper is drained after each line, so posted work finishes under the line that
            // caused it.
            settle();
        }
    }

    /** Runs the main looper until nothing has come to it for a while. */
    private void settle() throws InterruptedException {
        // Returns only after 40 idle checks in a row, each 20 ms apart, which is about 800 ms. Any
        // pending work resets the count, so a steady stream of posts keeps it running.
        for (int quiet = 0; quiet < 40; quiet++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
            }
            Thread.sleep(20);
        }
    }

    private void call(String command, String args) throws Exception {
        Activity activity = game.get();
        Application app = RuntimeEnvironment.getApplication();
        // Empty args give no words rather than one empty word, because "".split(" ") would return
        // [""].
        String[] words = args.isEmpty() ? new String[0] : args.split(" ");
        switch (command) {
            case "pause": game.pause(); break;
            case "resume": game.resume(); break;
            case "wait":
                // Advances the looper clock in 20 ms steps alongside real sleeps. For example,
                // "wait 2" runs 100 steps, so delayed tasks due within 2 s run.
                for (long waited = 0; waited < Long.parseLong(args) * 1000; waited += 20) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                }
                break;
            case "activity": game = Robolectric.buildActivity(MainActivity.class).setup(); break;
            case "install": Packages.install(args); break;

            case "billing.start": GooglePaymentManager.getInstance().setActivity(activity); break;
            case "billing.prices": GooglePaymentManager.getInstance().setProductIds(new ArrayList<String>(Arrays.asList(words))); break;
            // Needs at least three words. Fewer throw, and run reports the error.
            case "billing.user": GooglePaymentManager.getInstance().setUserInfo(words[0], words[1], words[2]); break;
            // The whole args string is passed as one product id, spaces included.
            case "billing.buy": GooglePaymentManager.getInstance().doPayment(args, false); break;
            case "billing.link": GooglePaymentManager.getInstance().launchExternalLink(words[0], Integer.parseInt(words[1])); break;

            case "pay.init":
                paySdk.Init(activity);
                // The pay SDK is pointed at the same host that chat uses.
                paySdk.SetURL(UnityChatPlugin.HttpHost);
                break;
            case "pay":
                // The fifth word is optional and defaults to empty.
                paySdk.Pay(words[0], words[1], words[2], words[3], words.length > 4 ? words[4] : "");
                // The screen that Pay started for a result is taken from the shadow activity, and
                // its intent is used to build a real sdkActivity. The loop then prints each
                // button's label, or (none) when the layout lacks that id.
                payScreen = Robolectric.buildActivity(sdkActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
                for (int id : new int[]{R.id.alipay, R.id.wechatpay}) {
                    View button = payScreen.findViewById(id);
                    System.out.println("pay screen button: " + (button == null ? "(none)" : ((TextView) button).getText()));
                }
                break;
            case "pay.tap": payScreen.findViewById(args.equals("wechat") ? R.id.wechatpay : R.id.alipay).performClick(); break;
            case "login.wechat": paySdk.loginWeiXin(); break;
            case "login.qq": paySdk.loginQQ("all", qqListener); break;
            case "login.qq.result":
                // "ok" maps to RESULT_OK and any other first word to RESULT_CANCELED. The
                // remaining k=v words become the result's extras.
                paySdk.activityResult(activity, 11101, words[0].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        extras(Arrays.copyOfRange(words, 1, words.length)), qqListener);
                break;

            case "fb.login": facebook().login(); break;
            case "fb.result":
                // Peeks rather than takes, so the screen stays queued. With no started screen this
                // is null, and the next line fails with an error.
                ShadowActivity.IntentForResult screen = shadowOf(activity).peekNextStartedActivityForResult();
                // Any word other than ok or cancel sends result code 1. For example, "fb.result
                // error k=v" answers 1 with extra k.
                int resultCode = words[0].equals("ok") ? Activity.RESULT_OK : words[0].equals("cancel") ? Activity.RESULT_CANCELED : 1;
                System.out.println("screen " + screen.intent.getAction() + " answers " + words[0]);
                shadowOf(activity).receiveResult(screen.intent, resultCode, extras(Arrays.copyOfRange(words, 1, words.length)));
                break;
            case "fb.video":
                // Writes a file containing "video", named by args, under the app's external files
                // DCIM/Camera directory.
                File video = new File(app.getExternalFilesDir("/DCIM/Camera"), args);
                new FileWriter(video).append("video").close();
                break;
            case "fb.share":
                // "link URL" shares a link with type 0. Any other first word passes words 3, 2 and
                // 1 with type 1, so "video a b c" calls shareToFacebook(c, b, 1, a).
                if (words[0].equals("link")) {
                    facebook().shareToFacebook(words[1], "", 0, "");
                } else {
                    facebook().shareToFacebook(words[3], words[2], 1, words[1]);
                }
                ShadowActivity.IntentForResult opened = shadowOf(activity).peekNextStartedActivityForResult();
                // Only a screen started with a negative request code is taken off the queue and
                // printed. Others stay queued for fb.result.
                if (opened != null && opened.requestCode < 0) {
                    System.out.println("started " + shadowOf(activity).getNextStartedActivityForResult().intent);
                }
                break;
            case "fb.event":
                if (args.equals("addtocart")) facebook().OutPutLogToFaceBookAddToChart();
                if (args.equals("purchase")) facebook().OutPutLogToFaceBookPurchase();
                if (args.equals("view")) facebook().OutPutLogToFaceBookViewContent();
                break;
            // Stores the parsed boolean under AGREE in the "file" preferences. commit writes it
            // before returning, so the next line sees it.
            case "push.agree": app.getSharedPreferences("file", 0).edit().putBoolean("AGREE", Boolean.parseBoolean(args)).commit(); break;

            case "notify.show": EvonyNotificationManager.showNotification(app, args); printNotification(); break;
            case "notify.dismiss":
                // Sends the delete intent of notification id 0, as dismissing it would. It then
                // drains the looper so the receiver runs before the cache is read.
                shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).deleteIntent.send();
                settle();
                System.out.println("cached text: " + EvonyNotificationManager.getNotificationTextCache(app));
                break;
            case "notify.cancelall": EvonyNotificationManager.cancelAllPushNotifications(app); printNotification(); break;
            case "notify.userid":
                EvonyNotificationManager.setGCMUserid(app, args);
                System.out.println("push user id: " + EvonyNotificationManager.getGCMUserid(app));
                break;
            case "notify.save":
                ArrayList<String> entries = new ArrayList<String>();
                // Entries are "seconds text" separated by ";". For example, "60 hello; 120 bye"
                // gives two entries whose rtc_milliseconds are 60 s and 120 s from now.
                for (String entry : args.split(";")) {
                    String[] parts = entry.trim().split(" ", 2);
                    entries.add(new JSONObject().put("body", parts[1])
                            .put("rtc_milliseconds", System.currentTimeMillis() + Long.parseLong(parts[0]) * 1000).toString());
                }
                EvonyNotificationManager.saveGameNotification(app, entries.toArray(new String[0]));
                // Schedules from the entries read back out of storage, so printAlarm shows what
                // saving actually kept.
                EvonyNotificationManager.setGameNotification(app, EvonyNotificationManager.getGameNotification(app));
                printAlarm();
                break;
            case "notify.alarm":
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                // Fires the earliest scheduled alarm, then settles so its work finishes before the
                // notification and the next alarm are printed.
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                settle();
                printNotification();
                printAlarm();
                break;

            case "chat.set":
                for (String setting : words) {
                    // Each word is key=value, split at the first "=". Unknown keys are ignored.
                    // Because words split on spaces, a me=JSON value must contain no spaces.
                    String[] kv = setting.split("=", 2);
                    if (kv[0].equals("me")) UnityChatPlugin.myself = fill(new Common.user_summary(), new JSONObject(kv[1]));
                    if (kv[0].equals("lang")) UnityChatPlugin.userLanguage = kv[1];
                    if (kv[0].equals("pre")) UnityChatPlugin.preTranslateLanguage = kv[1].split(",");
                    if (kv[0].equals("world")) UnityChatPlugin.enableWorldChannelAutoTranslate = Boolean.parseBoolean(kv[1]);
                    if (kv[0].equals("guild")) UnityChatPlugin.enableGuildChannelAutoTranslate = Boolean.parseBoolean(kv[1]);
                    if (kv[0].equals("arab")) UnityChatPlugin.arab = Boolean.parseBoolean(kv[1]);
                    // "bubble=3:gold" maps skin type 3 to the bubble name gold.
                    if (kv[0].equals("bubble")) UnityChatPlugin.skinBubbleNames.put(Integer.parseInt(kv[1].split(":")[0]), kv[1].split(":")[1]);
                }
                break;
            case "chat.receive":
            case "chat.send":
                // The first word is the channel type and the rest of args is the message JSON. The
                // session id is always 0.
                final ChatMessage message = ChatMessage.buildFromMessageContent(Integer.parseInt(words[0]), 0,
                        fill(new Chatmessage.message_content(), new JSONObject(args.substring(args.indexOf(' ') + 1))));
                message.setTranslateCallback(new ChatMessage.MessageTranslateCallback() {
                    @Override
                    public void onMessageTranslated(ChatMessage translated) {
                        System.out.println("translated: " + translated.getTranslateText());
                    }
                });
                // Prints every derived field, so the settings from chat.set can be checked against
                // one message.
                System.out.println(message.getClass().getSimpleName() + ": text=" + message.getText() + " name=" + message.getName()
                        + " avatar=" + message.getAvatarUrl() + " frame=" + message.getAvatarFrameUrl() + " graph=" + message.getAvatarGraphUrl()
                        + " guild=" + (message.hasGuild() ? message.getGuildName() : "(none)") + " vip=" + message.getVipLevel()
                        + " side=" + message.getSide() + " title=" + app.getResources().getResourceEntryName(message.getTitleTypeImage(app))
                        + " bubble=" + message.bubbleName() + " showTranslate=" + message.isShowTranslate());
                // Only chat.send sends. chat.receive stops after printing, and any translation it
                // starts reports through the callback.
                if (command.equals("chat.send")) {
                    message.sendMessage();
                }
                break;
            default:
                System.out.println("unknown line: " + command + " (see README.md)");
        }
    }

    private FacebookManager facebook() {
        // Returns the first FacebookManager in the application's third-party list, and throws when
        // none is registered.
        for (IThirdPart part : ((UnityApplication) RuntimeEnvironment.getApplication()).thirdParts) {
            if (part instanceof FacebookManager) {
                return (FacebookManager) part;
            }
        }
        throw new IllegalStateException("no Facebook SDK");
    }

    /** An intent whose extras are the k=v words. */
    private static Intent extras(String[] pairs) {
        Intent data = new Intent();
        for (String pair : pairs) {
            // Each pair is split at the first "=", so a value may itself contain "=". A word
            // without "=" throws ArrayIndexOutOfBoundsException.
            data.putExtra(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        }
        return data;
    }

    /** Sets the object's fields from the JSON object's keys, nested objects and arrays too. */
    private static <T> T fill(T target, JSONObject json) throws Exception {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each key must name a public field exactly. getField throws NoSuchFieldException for
            // any other key.
            Field field = target.getClass().getField(key);
            Class<?> type = field.getType();
            // Array elements must be JSON objects. Each one becomes a new instance of the
            // component type, built with its no-argument constructor and filled recursively.
            if (type.isArray()) {
                JSONArray items = json.getJSONArray(key);
                Object array = Array.newInstance(type.getComponentType(), items.length());
                for (int i = 0; i < items.length(); i++) {
                    Array.set(array, i, fill(type.getComponentType().getDeclaredConstructor().newInstance(), items.getJSONObject(i)));
                }
                field.set(target, array);
            } else if (json.get(key) instanceof JSONObject) {
                field.set(target, fill(type.getDeclaredConstructor().newInstance(), json.getJSONObject(key)));
            } else if (type == int.class) {
                field.setInt(target, json.getInt(key));
            } else if (type == long.class) {
                field.setLong(target, json.getLong(key));
            } else {
                field.set(target, json.getString(key));
            }
        }
        return target;
    }

    private static void printNotification() {
        Application app = RuntimeEnvironment.getApplication();
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads only notification id 0, the same id that notify.dismiss uses.
        android.app.Notification shown = shadowOf(manager).getNotification(0);
        // Line breaks in the text become " | " so that each notification prints on one output
        // line.
        System.out.println(shown == null ? "notification: (none)" : "notification: " + shadowOf(shown).getContentTitle()
                + " / " + shadowOf(shown).getContentText().toString().replace("\n", " | "));
    }

    private static void printAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // Prints whole seconds until the trigger, truncated, so 60500 ms prints 60. The body comes
        // from the extra in the alarm's saved intent.
        System.out.println(alarm == null ? "alarm: (none)" : "alarm in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000
                + " s: " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("body"));
    }
}
