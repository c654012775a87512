// Stand-in for Tencent's QQ SDK Tencent class (QQ sign-in is not rebuilt): login starts the QQ
// sign-in screen for a result, and onActivityResultData hands that screen's result to a listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;

    /** The values of the last completed sign-in; null until one completes. */
    private static JSONObject session = null;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return session != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(new Intent("com.tencent.stub.LOGIN").putExtra("scope", scope), REQUEST_LOGIN);
        return 0;
    }

    /**
     * A sign-in result: RESULT_OK completes with every value the screen returned, any other
     * result is a cancel. Other request codes are not QQ's.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            listener.onCancel();
            return true;
        }
        JSONObject values = new JSONObject();
        for (String key : data.getExtras().keySet()) {
            try {
                values.put(key, data.getExtras().get(key));
            } catch (Exception ignore) {
            }
        }
        session = values;
        listener.onComplete(values);
        return true;
    }
}
