package com.obsavel.app;

import blockednumbers.BlockedNumbersPlugin;

import com.obsavel.plugin.yy_face.FacePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/** The launcher: adds every plugin to its engine, as a generated plugin registrant would. */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new BlockedNumbersPlugin());
        flutterEngine.getPlugins().add(new FacePlugin());
    }
}
