/*
 * Checks that a DebouncedHeightListener attached to a PopupKeyboardHeightProvider hears only the
 * settled height of a burst, and only when that height changes. It also hears nothing once
 * detached. Heights are fed in through dispatchHeightChange, and the main looper's fake clock is
 * advanced so the pending report can fire.
 */
package com.syvonix.lib.applet.utils.keyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Keyboard heights reach a listener once they settle, only when they change. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardHeightTest {
    private final List<String> heard = new ArrayList<>();

    /**
     * Each callback appends a readable entry, so the whole sequence heard can be compared in one
     * assertion.
     */
    private final DebouncedHeightListener listener = new DebouncedHeightListener() {
        @Override
        public void onKeyboardShown(int height) {
            heard.add("shown " + height);
        }

        @Override
        public void onKeyboardHidden(int height) {
            heard.add("hidden " + height);
        }
    };

    @Test
    public void aBurstOfHeightsGivesItsLastOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PopupKeyboardHeightProvider provider = new PopupKeyboardHeightProvider(activity);
        listener.attach(provider);
        int portrait = Configuration.ORIENTATION_PORTRAIT;
        // Three changes in quick succession: 300, then 800 twice.
        provider.dispatchHeightChange(300, portrait, true);
        provider.dispatchHeightChange(800, portrait, true);
        provider.dispatchHeightChange(800, portrait, true);
        // After 60 ms of looper time the pending report fires. Only the last height, 800, is
        // reported, and once, even though 800 arrived twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(List.of("shown 800"), heard);
        // The provider keeps the last dispatched height.
        assertEquals(800, provider.getKeyboardHeight());

        // The hide is allowed to fire before detach; 500 is dispatched after detach and never
        // reaches the list.
        provider.dispatchHeightChange(0, portrait, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        listener.detach();
        provider.dispatchHeightChange(500, portrait, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(List.of("shown 800", "hidden 0"), heard);
    }
}
