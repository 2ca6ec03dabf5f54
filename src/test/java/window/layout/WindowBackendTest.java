/*
 * Tests the window-layout backends against Device, a WindowLayoutComponent that only records
 * listeners. Given this device and callbacks, the factory returns the empty backend. The
 * activity-based backend registers one component listener per activity, sends each layout to all
 * of that activity's consumers and replays the last layout to a late one. A context that is not an
 * activity gets an empty layout at once. The context-based backend registers once per context, and
 * removing the last consumer unregisters from the component.
 */
package window.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.core.util.Consumer;
import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import window.extensions.ExtensionCallbacks;

@RunWith(RobolectricTestRunner.class)
public class WindowBackendTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty listener
     * list.
     */
    private final Device device = new Device();

    @Test
    public void withoutDeviceExtensionsTheBackendSendsNothing() {
        WindowLayoutBackend backend = WindowBackend.Companion.createBackend(device, new ExtensionCallbacks());
        assertTrue(backend instanceof EmptyWindowBackend);
    }

    @Test
    public void anActivitySubscribesOnceAndItsLayoutGoesToEveryListener() {
        ExtensionWindowBackend backend = new ExtensionWindowBackend(device, new ExtensionCallbacks());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<WindowLayoutInfo> first = new ArrayList<>();
        List<WindowLayoutInfo> second = new ArrayList<>();
        Consumer<WindowLayoutInfo> firstListener = first::add;
        backend.addListener(activity, Runnable::run, firstListener);
        WindowLayoutInfo folded = new WindowLayoutInfo(Collections.emptyList());
        // The layout arrives through the single registered component listener before the second
        // consumer joins.
        device.listeners.get(0).accept(folded);
        Consumer<WindowLayoutInfo> secondListener = second::add;
        // The second consumer of the same activity receives the last layout straight away, and no
        // new component listener is added.
        backend.addListener(activity, Runnable::run, secondListener);

        assertEquals(1, device.listeners.size());
        assertEquals(List.of(folded), first);
        assertEquals(List.of(folded), second);

        // One consumer is still left for the activity, so the component listener stays registered.
        backend.removeListener(firstListener);
        assertEquals(1, device.listeners.size());
        backend.removeListener(secondListener);
        assertTrue(device.listeners.isEmpty());
    }

    @Test
    public void aContextThatIsNoActivityGetsAnEmptyLayoutAtOnce() {
        ExtensionWindowBackend backend = new ExtensionWindowBackend(device, new ExtensionCallbacks());
        List<WindowLayoutInfo> got = new ArrayList<>();
        // The application is not an Activity, so nothing registers with the device, and the
        // consumer receives one layout immediately.
        backend.addListener(RuntimeEnvironment.getApplication(), Runnable::run, got::add);
        assertEquals(1, got.size());
        assertTrue(device.listeners.isEmpty());
    }

    @Test
    public void newerExtensionsTakeAnyContextOncePerContext() {
        UiContextWindowBackend backend = new UiContextWindowBackend(device);
        Context context = RuntimeEnvironment.getApplication();
        List<WindowLayoutInfo> got = new ArrayList<>();
        Consumer<WindowLayoutInfo> first = got::add;
        Consumer<WindowLayoutInfo> second = got::add;
        backend.addListener(context, Runnable::run, first);
        // The same context again adds no second component listener.
        backend.addListener(context, Runnable::run, second);
        assertEquals(1, device.listeners.size());
        // One component callback reaches both consumers, so got ends up with two entries.
        device.listeners.get(0).accept(new WindowLayoutInfo(Collections.emptyList()));
        assertEquals(2, got.size());

        backend.removeListener(first);
        backend.removeListener(second);
        assertTrue(device.listeners.isEmpty());
    }

    /** The device's layout component, as a foldable's system would provide it. */
    public static final class Device implements WindowLayoutComponent {
        /**
         * Both add overloads and the remove use this one list, so the tests can count
         * registrations whichever overload a backend calls.
         */
        final List<java.util.function.Consumer<WindowLayoutInfo>> listeners = new ArrayList<>();

        @Override
        public void addWindowLayoutInfoListener(Activity activity, java.util.function.Consumer<WindowLayoutInfo> consumer) {
            listeners.add(consumer);
        }

        @Override
        public void removeWindowLayoutInfoListener(java.util.function.Consumer<WindowLayoutInfo> consumer) {
            // Only the first equal consumer is dropped, and an unknown consumer leaves the list
            // unchanged.
            listeners.remove(consumer);
        }

        @Override
        public void addWindowLayoutInfoListener(Context context, java.util.function.Consumer<WindowLayoutInfo> consumer) {
            listeners.add(consumer);
        }
    }
}
