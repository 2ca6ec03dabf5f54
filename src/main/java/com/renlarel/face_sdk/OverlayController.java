/*
 * Collects timestamped step and face-rectangle events under its own monitor. start() sets the time
 * origin and enables recording, stop() disables it, and reset() clears the list and starts again.
 * configure() chooses which kinds are kept and the minimum gap between rectangles. Nothing is
 * recorded before start(), and getEvents() returns a copy, so callers can read it while recording
 * goes on.
 */
package com.renlarel.face_sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Tracks the colour-flash session for the result: each step change and, at most once per
 * interval (ms), the face rectangle, as "step:N@ms" and "rect:x,y,w,h@ms" events counted from
 * start().
 */
public class OverlayController {
    public final Activity activity;
    public final List<String> events = new ArrayList<>();
    public boolean trackRect;
    public boolean trackSteps;
    public int interval;
    public long startTime;
    public long lastRectTime;
    public boolean running;

    public OverlayController(Activity activity) {
        this.activity = activity;
    }

    public void configure(boolean trackRect, boolean trackSteps, int interval) {
        this.trackRect = trackRect;
        this.trackSteps = trackSteps;
        this.interval = interval;
    }

    public synchronized void start() {
        startTime = System.currentTimeMillis();
        lastRectTime = 0L;
        running = true;
    }

    public synchronized void stop() {
        running = false;
    }

    public synchronized void reset() {
        events.clear();
        start();
    }

    public synchronized void setStep(int step) {
        if (running && trackSteps) {
            events.add("step:" + step + "@" + (System.currentTimeMillis() - startTime));
        }
    }

    public synchronized void setFaceRect(int x, int y, int width, int height) {
        long now = System.currentTimeMillis();
        // A lastRectTime of 0 lets the first rectangle after start() through; later ones need
        // interval ms since the last kept one. With interval 200, rectangles at +0, +150 and +210
        // ms keep the first and the third.
        if (running && trackRect && (lastRectTime == 0L || now - lastRectTime >= interval)) {
            lastRectTime = now;
            events.add("rect:" + x + "," + y + "," + width + "," + height + "@" + (now - startTime));
        }
    }

    public synchronized Collection<String> getEvents() {
        return new ArrayList<>(events);
    }
}
