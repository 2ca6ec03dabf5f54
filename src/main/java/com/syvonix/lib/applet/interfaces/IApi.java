package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A group of JS APIs: the names it answers and the call, with the activity's lifecycle.
 */
public interface IApi {
    String[] apis();

    void invoke(String event, JSONObject param, ICallback callback);

    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback);
}
