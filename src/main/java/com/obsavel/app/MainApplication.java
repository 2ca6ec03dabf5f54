package com.obsavel.app;

import android.app.Application;

import app.nfcintent.NfcIntentHelper;
import app.vallelio.EngineGroupHolder;
import app.vallelio.ShareHost;

import io.flutter.embedding.engine.FlutterEngineGroup;

/** The app's Application: does what the code asks of Application.onCreate. */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EngineGroupHolder.INSTANCE.attach(new FlutterEngineGroup(this));
        NfcIntentHelper.INSTANCE.install(this);
        // ShareHost's own start is YyObvinexShareInitProvider, which Android makes at process start;
        // the Robolectric start makes a provider only on first use, so it installs here too (once).
        ShareHost.INSTANCE.install(this);
    }
}
