package com.obsavel.app;

import appletstore.AppletStoreServer;
import livenessserver.LivenessServer;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start under Robolectric: starts MainApplication and MainActivity, then plays the Dart
 * side from the calls file named by -Dcalls, one call a line: channel, method, optional JSON
 * arguments. Each reply is printed. Lines that are empty or start with # are skipped. A line
 * "answer picked URI|cancelled|granted|denied" is what the user does on the next system screen
 * (a picker, the permission dialog) that a call opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name the calls file: -Dcalls=FILE");
        }
        // The liveness service's stand-in; calls name its host as ${liveness_host}.
        LivenessServer liveness = LivenessServer.start();
        // The applet store's stand-in, serving the test applets; calls name it as ${applet_store}.
        File store = new File(Launcher.class.getResource("/applet-store").toURI());
        AppletStoreServer applets = AppletStoreServer.start(new File(store, "applets"), new File(store, "framework"), "1.0.0");
        AppHarness app = AppHarness.start();
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim().replace("${liveness_host}", liveness.host()).replace("${applet_store}", applets.url());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("answer ")) {
                app.screenAnswers.add(line.substring(7).trim());
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            Object arguments = parts.length > 2 ? AppHarness.fromJson(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println("< " + app.call(parts[0], parts[1], arguments));
        }
        liveness.stop();
        applets.stop();
    }
}
