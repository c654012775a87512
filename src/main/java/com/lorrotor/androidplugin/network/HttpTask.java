package com.lorrotor.androidplugin.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.http.RequestBuilder;

import org.json.JSONArray;

/**
 * Network work for the chat: translation by the translation service, and timeouts. Requests run
 * off the main thread; every callback runs on it.
 */
public class HttpTask {
    /**
     * The translation service's address. It answers a JSON array whose first entry lists the
     * translated pieces and whose third entry is the detected source language.
     */
    public static String translateUrl = "https://translate.googleapis.com/translate_a/single";

    private static HttpTask instance = null;

    public static HttpTask getInstance() {
        if (instance == null) {
            instance = new HttpTask();
        }
        return instance;
    }

    public interface TranslateCallback {
        public void onTranslateFinish(String translate, String sourceLanguage, String targetLanguage);
    }

    public interface TimeoutCallback {
        public void onTimeout();
    }

    /**
     * A failed request is only logged; the callback is not called.
     */
    public void translateTextByGoogle(final long id, final String targetLanguage, final String text, final TranslateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String answer = new RequestBuilder(translateUrl).addParam("client", "gtx").addParam("sl", "auto")
                            .addParam("tl", targetLanguage).addParam("dt", "t").addParam("q", text).send();
                    JSONArray root = new JSONArray(answer);
                    JSONArray pieces = root.getJSONArray(0);
                    final StringBuilder translate = new StringBuilder();
                    for (int i = 0; i < pieces.length(); i++) {
                        translate.append(pieces.getJSONArray(i).getString(0));
                    }
                    final String sourceLanguage = root.getString(2);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTranslateFinish(translate.toString(), sourceLanguage, targetLanguage);
                        }
                    });
                } catch (Exception e) {
                    Log.e("HttpTask", "translate " + id + " to " + targetLanguage + " failed: " + e);
                }
            }
        }).start();
    }

    public void startTimeoutTask(long milliseconds, final TimeoutCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onTimeout();
            }
        }, milliseconds);
    }
}
