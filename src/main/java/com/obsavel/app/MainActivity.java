package com.obsavel.app;

import app.ringtone.RingtonePlugin;

import blockednumbers.BlockedNumbersPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import plugin.permission.PermissionChannelPlugin;

/** The launcher: adds every plugin to its engine, as a generated plugin registrant would. */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new BlockedNumbersPlugin());
        flutterEngine.getPlugins().add(new RingtonePlugin());
        flutterEngine.getPlugins().add(new PermissionChannelPlugin());
    }
}
