package com.lorrotor.androidplugin;

import android.content.Context;

public class Localization {
    /**
     * The app's string resource with this name, formatted with the arguments.
     */
    public static String getString(Context context, String key, Object... params) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return context.getString(id, params);
    }
}
