/*
 * Gives each FragmentActivity one LifecycleRegistry by attaching a headless LifecycleFragment
 * under a fixed tag and reusing that fragment on later calls.
 */
package com.syvonix.lib.applet.lifecycle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleRegistry;

public final class LifecycleExtKt {

    private final static String LIFECYCLE_FRAGMENT_TAG = "fin.lifecycle_fragment_tag";

    public static final LifecycleRegistry getLifecycleRegistry(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment found = fm.findFragmentByTag(LIFECYCLE_FRAGMENT_TAG);
        LifecycleFragment fragment = found instanceof LifecycleFragment ? (LifecycleFragment) found : null;
        if (fragment == null) {
            fragment = new LifecycleFragment();
            // commitNow makes the add synchronous, so the next findFragmentByTag sees it; allowing
            // state loss lets it run even after the activity has saved state.
            fm.beginTransaction().add(fragment, LIFECYCLE_FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        return fragment.getLifecycleRegistry();
    }
}
