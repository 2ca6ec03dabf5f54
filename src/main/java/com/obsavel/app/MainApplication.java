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
        // ShareHost's own start, YyObvinexShareInitProvider, is not in the build yet.
        ShareHost.INSTANCE.install(this);
    }
}
