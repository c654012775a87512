package com.lorrotor.androidplugin;

import Msg.nano.Common;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state that the game (Unity) sets for the plug-in, and the messages the plug-in sends back to
 * the game's "(singleton) ChatPluginAndroid" object.
 */
public class UnityChatPlugin {
    private static final String UNITY_OBJECT = "(singleton) ChatPluginAndroid";

    /** The game server's address, for payment orders and deliveries. */
    public static String HttpHost = "";
    public static String googleStoreCountryCode = "";
    public static boolean isSOHA = false;
    public static String sohaAccessToken = "";
    public static String uin = null;
    /** True while no game activity is in the foreground; notifications show only then. */
    public static boolean isInBackground = true;

    public static Common.user_summary myself = null;
    public static boolean arab = false;
    public static boolean enableGuildChannelAutoTranslate = false;
    public static boolean enableWorldChannelAutoTranslate = false;
    /** Languages an own message is translated into before it is sent. */
    public static String[] preTranslateLanguage = new String[0];
    /** The user's language as the game names it; the device's language when empty. */
    public static String userLanguage = "";
    /** Bubble name of each chat skin, by its type id. */
    public static HashMap<Integer, String> skinBubbleNames = new HashMap<Integer, String>();

    public static String GetSohaAccessToken() {
        return sohaAccessToken;
    }

    /**
     * The user's language in Google Translate's codes: Chinese by script (zh-CN, zh-TW), any
     * other language by its language code alone.
     */
    public static String getUserLanguageForGoogle() {
        String language = TextUtils.isEmpty(userLanguage) ? Locale.getDefault().toLanguageTag() : userLanguage;
        if (language.startsWith("zh")) {
            return language.contains("TW") || language.contains("HK") || language.contains("Hant") ? "zh-TW" : "zh-CN";
        }
        return language.split("[-_]")[0];
    }

    public static String SkinBubbleName(int typeId) {
        String name = skinBubbleNames.get(typeId);
        return name == null ? "" : name;
    }

    public static void onGetSkuDetailPrice(HashMap<String, String> prices) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnGetSkuDetailPrice", new JSONObject(prices).toString());
    }

    public static void notifyPaySuccess(String productId, String remark) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnPaySuccess", productId + "|" + remark);
    }

    public static void notifyFacebookLogin(String uid, String name, String email) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnFacebookLogin", uid + "|" + name + "|" + email);
    }

    public static void ReportShareResult(String platform, String result) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnShareResult", platform + "|" + result);
    }

    public static void RecordShowNotification() {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnShowNotification", "");
    }

    /**
     * Hands a chat message that is ready to be sent, with its translations, to the game.
     */
    public static void sendChatMessage(ChatMessage message) {
        try {
            JSONObject json = new JSONObject();
            json.put("channelType", message.getChannelType());
            json.put("sessionId", message.sessionId);
            json.put("type", message.getMessageType());
            json.put("clientId", message.getClientId());
            json.put("text", message.getText());
            json.put("multiLanText", message.getMultiLanTextJsonData());
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnSendChatMessage", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
