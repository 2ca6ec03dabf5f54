package com.obsavel.app;

import android.app.Application;

import app.vallelio.EngineGroupHolder;

import io.flutter.embedding.engine.FlutterEngineGroup;

/** The app's Application: does what the code asks of Application.onCreate. */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EngineGroupHolder.INSTANCE.attach(new FlutterEngineGroup(this));
    }
}
