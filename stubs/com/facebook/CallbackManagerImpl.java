// Stand-in for the Facebook SDK's CallbackManagerImpl: keeps the callbacks per request code.
package com.facebook;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, List<Callback>> callbacks = new HashMap<>();

    /**
     * Adds to a list, so a second callback for one request code runs beside the first; the SDK
     * keeps one per code and replaces it.
     */
    public void registerCallback(int requestCode, Callback callback) {
        List<Callback> list = callbacks.get(requestCode);
        if (list == null) {
            list = new ArrayList<>();
            callbacks.put(requestCode, list);
        }
        list.add(callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Callback> list = callbacks.get(requestCode);
        if (list == null) {
            return false;
        }
        boolean handled = false;
        for (Callback callback : new ArrayList<>(list)) {
            handled |= callback.onActivityResult(resultCode, data);
        }
        return handled;
    }
}
