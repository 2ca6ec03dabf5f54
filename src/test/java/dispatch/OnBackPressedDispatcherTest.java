/*
 * Tests OnBackPressedDispatcher using callbacks that append their name to calls, a fallback that
 * appends "fallback", and a listener that records each change in whether any callback is enabled.
 * Back goes to the most recently added enabled callback whose owner is at least STARTED, and
 * otherwise to the fallback. Owner drives lifecycles through its own registry. A map-backed
 * platform dispatcher shows a callback registered while one is enabled and unregistered when none
 * is. NavigationFlags.enabled is static, so it is reset after every test.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnBackPressedDispatcherTest {

    private final List<String> calls = new ArrayList<>();
    private final List<Boolean> enabledStates = new ArrayList<>();
    /**
     * The first lambda is the fallback; the second receives each new overall enabled state.
     */
    private final OnBackPressedDispatcher dispatcher =
            new OnBackPressedDispatcher(() -> calls.add("fallback"), enabledStates::add);

    @After
    public void resetFlag() {
        NavigationFlags.enabled = false;
    }

    @Test
    public void backGoesToTheLastEnabledCallbackElseTheFallback() {
        Owner owner = new Owner(Lifecycle.State.RESUMED);
        BackPressedCallback first = callback("first");
        BackPressedCallback second = callback("second");
        dispatcher.addCallback(owner, first);
        dispatcher.addCallback(owner, second);

        // The first dispatch reaches "second", the newest callback. Once it is disabled, back
        // reaches "first", and once both are disabled it reaches the fallback.
        dispatcher.dispatchOnBackPressed();
        second.setEnabled(false);
        dispatcher.dispatchOnBackPressed();
        first.setEnabled(false);
        dispatcher.dispatchOnBackPressed();

        assertEquals(List.of("second", "first", "fallback"), calls);
        // Only changes are recorded: true when the first callback arrives and false when the last
        // one is disabled. Adding the second callback and disabling it add nothing.
        assertEquals(List.of(true, false), enabledStates);
        assertFalse(dispatcher.enabled);
    }

    @Test
    public void callbacksFollowTheirOwnersLifecycle() {
        // Both flag settings must give the same lifecycle behaviour. calls is cleared so that each
        // pass checks only its own dispatches.
        for (boolean flag : new boolean[] {false, true}) {
            NavigationFlags.enabled = flag;
            calls.clear();
            Owner owner = new Owner(Lifecycle.State.CREATED);
            dispatcher.addCallback(owner, callback("cb"));
            // A CREATED owner's callback is inactive, so this back reaches the fallback. At
            // STARTED it reaches "cb", and back at CREATED it reaches the fallback again.
            dispatcher.dispatchOnBackPressed();
            owner.registry.setCurrentState(Lifecycle.State.STARTED);
            dispatcher.dispatchOnBackPressed();
            owner.registry.setCurrentState(Lifecycle.State.CREATED);
            dispatcher.dispatchOnBackPressed();
            owner.registry.setCurrentState(Lifecycle.State.DESTROYED);
            assertEquals(List.of("fallback", "cb", "fallback"), calls);
            // Destroying the owner removes the dispatcher's lifecycle observer.
            assertEquals(0, owner.registry.getObserverCount());
        }
        Owner destroyed = new Owner(Lifecycle.State.DESTROYED);
        // Adding to an owner that is already destroyed leaves no observer registered.
        dispatcher.addCallback(destroyed, callback("never"));
        assertEquals(0, destroyed.registry.getObserverCount());
    }

    @Test
    public void removingACallbackDropsItsHandlerAndObserver() {
        Owner owner = new Owner(Lifecycle.State.RESUMED);
        BackPressedCallback cb = callback("cb");
        dispatcher.addCallback(owner, cb);
        // remove() detaches the callback from the dispatcher and also drops its lifecycle
        // observer.
        cb.remove();
        dispatcher.dispatchOnBackPressed();
        assertEquals(List.of("fallback"), calls);
        assertEquals(0, owner.registry.getObserverCount());
    }

    @Test
    public void platformBackReachesCallbacksWhileOneIsEnabled() {
        PlatformDispatcher platform = new PlatformDispatcher();
        dispatcher.registerOnBackInvokedCallback(platform);
        // With no callbacks yet, nothing is registered with the platform.
        assertTrue(platform.callbacks.isEmpty());

        BackPressedCallback cb = callback("cb");
        dispatcher.addCallback(new Owner(Lifecycle.State.RESUMED), cb);
        // One platform callback is registered, at PRIORITY_DEFAULT, once an enabled callback
        // exists.
        assertEquals(List.of(OnBackInvokedDispatcher.PRIORITY_DEFAULT), new ArrayList<>(platform.callbacks.values()));
        // Invoking the platform callback dispatches back to the app's callback.
        platform.callbacks.keySet().iterator().next().onBackInvoked();
        assertEquals(List.of("cb"), calls);

        cb.setEnabled(false);
        // Disabling the only enabled callback unregisters the platform callback.
        assertTrue(platform.callbacks.isEmpty());
    }

    @Test
    public void viewTagHoldsTheOwnerUnderItsPinnedId() {
        View view = new View(RuntimeEnvironment.getApplication());
        OnBackPressedOwner owner = new OnBackPressedOwner() {
            @Override public OnBackPressedDispatcher getOnBackPressedDispatcher() { return dispatcher; }
            @Override public Lifecycle getLifecycle() { return new Owner(Lifecycle.State.RESUMED).registry; }
        };
        ViewTags.setOnBackPressedTag(view, owner);
        // The owner is stored under the ViewTagIds.tagKeyBackPressed key and can be read back as
        // the same instance.
        assertSame(owner, view.getTag(ViewTagIds.tagKeyBackPressed));
    }

    private BackPressedCallback callback(String name) {
        return new BackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                calls.add(name);
            }
        };
    }

    private static final class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        /**
         * LifecycleRegistry refuses to move straight from INITIALIZED to DESTROYED, so the
         * registry passes through CREATED first.
         */
        Owner(Lifecycle.State state) {
            if (state == Lifecycle.State.DESTROYED) {
                registry.setCurrentState(Lifecycle.State.CREATED);
            }
            registry.setCurrentState(state);
        }

        @Override public Lifecycle getLifecycle() {
            return registry;
        }
    }

    /** The platform's predictive-back dispatcher, as an Activity's window would hold it. */
    private static final class PlatformDispatcher implements OnBackInvokedDispatcher {
        /**
         * Maps each registered callback to its priority in registration order. Registering the
         * same callback again replaces its priority.
         */
        final Map<OnBackInvokedCallback, Integer> callbacks = new LinkedHashMap<>();

        @Override public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) {
            callbacks.put(callback, priority);
        }

        @Override public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
            callbacks.remove(callback);
        }
    }
}
