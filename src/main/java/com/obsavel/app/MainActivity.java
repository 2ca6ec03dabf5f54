package com.obsavel.app;

import app.contacts.ContactsPlugin;
import app.ringtone.RingtonePlugin;

import blockednumbers.BlockedNumbersPlugin;

import com.obviNex.plugin.yy_obvinex.ObviNexPlugin;

import com.obsavel.plugin.yy_face.FacePlugin;

import contact.picker.ContactPhonePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import location.plugin.LocationPlugin2;

import plugin.permission.PermissionChannelPlugin;
import pritavo.PritaVoPlugin;

/** The launcher: adds every plugin to its engine, as a generated plugin registrant would. */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new BlockedNumbersPlugin());
        flutterEngine.getPlugins().add(new RingtonePlugin());
        flutterEngine.getPlugins().add(new PermissionChannelPlugin());
        flutterEngine.getPlugins().add(new ContactsPlugin());
        flutterEngine.getPlugins().add(new ContactPhonePlugin());
        flutterEngine.getPlugins().add(new PritaVoPlugin());
        flutterEngine.getPlugins().add(new LocationPlugin2());
        flutterEngine.getPlugins().add(new FacePlugin());
        flutterEngine.getPlugins().add(new ObviNexPlugin());
    }
}
