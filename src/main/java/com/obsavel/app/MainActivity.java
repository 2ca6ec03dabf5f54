/*
 * Adds each plugin to the engine in configureFlutterEngine, after the base class's own setup, and
 * links the audio-permission plugin to this activity. One handler object, held in a field, is
 * shared by that plugin and by onRequestPermissionsResult, so results the activity receives reach
 * the same object that asked for them.
 */
package com.obsavel.app;

import app.contacts.ContactsPlugin;
import app.ringtone.RingtonePlugin;

import audio.permission.AudioPermissionHandler;
import audio.permission.AudioPermissionPlugin;

import blockednumbers.BlockedNumbersPlugin;

import com.obviNex.plugin.yy_obvinex.ObviNexPlugin;

import com.obsavel.plugin.yy_face.FacePlugin;

import contact.picker.ContactPhonePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import location.plugin.YyLocationPlugin;

import plugin.permission.PermissionChannelPlugin;
import pritavo.PritaVoPlugin;

/** The launcher: adds every plugin to its engine, as a generated plugin registrant would. */
public class MainActivity extends FlutterActivity {
    /** The record-audio permission's check and request, answered from this activity's permission results. */
    private final AudioPermissionHandler audioPermission = new AudioPermissionHandler();

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new BlockedNumbersPlugin());
        flutterEngine.getPlugins().add(new RingtonePlugin());
        flutterEngine.getPlugins().add(new PermissionChannelPlugin());
        flutterEngine.getPlugins().add(new ContactsPlugin());
        flutterEngine.getPlugins().add(new ContactPhonePlugin());
        flutterEngine.getPlugins().add(new PritaVoPlugin());
        flutterEngine.getPlugins().add(new YyLocationPlugin());
        flutterEngine.getPlugins().add(new FacePlugin());
        flutterEngine.getPlugins().add(new ObviNexPlugin());
        // The handler gets its activity before the plugin that calls it is registered.
        audioPermission.setActivity(this);
        flutterEngine.getPlugins().add(new AudioPermissionPlugin(this, audioPermission));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded whatever its request code, after the base class has seen it;
        // the handler is left to tell its own requests apart.
        audioPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
