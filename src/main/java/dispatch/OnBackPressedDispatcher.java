/*
 * Routes back events through a BackEventDispatcher. That dispatcher is owned by a lazily built
 * CallbackImpl and created with an action that runs the constructor's Runnable. addCallback turns
 * a BackPressedCallback into a navigation handler tied to a lifecycle observer.
 * registerOnBackInvokedCallback adds platform back events as inputs. Enabled-state changes
 * reported to CallbackImpl are stored in enabled and passed to the optional consumer.
 */
package dispatch;

import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import androidx.core.util.Consumer;

import navigation.BackEventDispatcher;
import navigation.BackEventHandler;
import navigation.BackInvokedDefaultInput;
import navigation.BackInvokedInput;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class OnBackPressedDispatcher {

    public final Runnable onBackPressed;

    public final Consumer<Boolean> onEnabledChanged;

    /**
     * Kotlin's lazy builds CallbackImpl, and with it the BackEventDispatcher, on the first getImpl
     * call and then reuses it.
     */
    public final Lazy handler;
    public boolean enabled;


    public OnBackPressedDispatcher(Runnable runnable) {
        // With no consumer, enabled-state changes are only stored in the field.
        this(runnable, null);
    }

    public OnBackPressedDispatcher(Runnable runnable, Consumer<Boolean> consumer) {
        this.onBackPressed = runnable;
        this.onEnabledChanged = consumer;
        this.handler = LazyKt.lazy(new Function0<CallbackImpl>() {
            public final CallbackImpl invoke() {
                return OnBackPressedDispatcher.this.new CallbackImpl();
            }
        });
    }

    public final void addCallback(LifecycleOwner lifecycleOwner, BackPressedCallback callback) {
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        // A destroyed owner gets nothing registered, not even an observer, so the callback is
        // silently ignored.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        BackPressedCallback.NavigationHandler navigationHandler = callback.createNavigationEventHandler$activity(new OwnerNavigationInput(callback, lifecycleOwner));

        // With the flag, the handler is registered now but inactive until ON_START. Without it,
        // the observer adds it at ON_START.
        if (NavigationFlags.enabled) {
            navigationHandler.setActive(false);
            getCallbackDispatcher().addHandler(navigationHandler, BackEventDispatcher.PRIORITY_DEFAULT);
        }
        LifecycleCallbackObserver lifecycleCallbackObserver = new LifecycleCallbackObserver(navigationHandler, this, lifecycle);
        lifecycle.addObserver(lifecycleCallbackObserver);
        // Closing the callback unregisters the observer, so later lifecycle events no longer add,
        // activate or remove the handler.
        callback.addCloseable$activity(() -> OnBackPressedDispatcher.removeObserver(lifecycle, lifecycleCallbackObserver));
    }

    public final void registerOnBackInvokedCallback(OnBackInvokedDispatcher dispatcher) {
        // The same platform dispatcher feeds two inputs, one at overlay priority and one at
        // default priority.
        getCallbackDispatcher().addInput(new BackInvokedInput(dispatcher), BackEventDispatcher.PRIORITY_OVERLAY);
        getCallbackDispatcher().addInput(new BackInvokedDefaultInput(dispatcher), BackEventDispatcher.PRIORITY_DEFAULT);
    }

    public final BackEventDispatcher getCallbackDispatcher() {
        return getImpl().getCallbackHandler();
    }

    public final CallbackImpl getImpl() {
        return (CallbackImpl) this.handler.getValue();
    }

    public final void dispatchOnBackPressed() {
        getImpl().dispatchBack();
    }

    public final class CallbackImpl extends BackEventHandler {
        public final BackEventDispatcher callbackHandler;

        public CallbackImpl() {
            // The action captures the outer dispatcher, so it reads onBackPressed at dispatch
            // time.
            BackEventDispatcher backHandler = new BackEventDispatcher(() -> runOnBackPressed(OnBackPressedDispatcher.this));
            // Attaching this handler links it to the dispatcher before the field is published.
            backHandler.attach(this);
            this.callbackHandler = backHandler;
        }

        public static void runOnBackPressed(OnBackPressedDispatcher onBackPressedDispatcher) {
            Runnable runnable = OnBackPressedDispatcher.getOnBackPressed(onBackPressedDispatcher);
            // A dispatcher built with a null Runnable runs nothing here.
            if (runnable != null) {
                runnable.run();
            }
        }

        public final BackEventDispatcher getCallbackHandler() {
            return this.callbackHandler;
        }

        public final void dispatchBack() {
            // Delegates to handleBack inherited from BackEventHandler.
            handleBack();
        }

        @Override
        public void onEnabledStateChanged(boolean enabled) {
            // The field is updated before the consumer is called, so a consumer reading enabled
            // sees the new value.
            OnBackPressedDispatcher.setEnabled(OnBackPressedDispatcher.this, enabled);
            Consumer<Boolean> consumer = OnBackPressedDispatcher.onEnabledChanged(OnBackPressedDispatcher.this);
            if (consumer != null) {
                consumer.accept(enabled);
            }
        }
    }

    public static final Runnable getOnBackPressed(OnBackPressedDispatcher dispatcher) {
        return dispatcher.onBackPressed;
    }

    public static final Consumer<Boolean> onEnabledChanged(OnBackPressedDispatcher dispatcher) {
        return dispatcher.onEnabledChanged;
    }

    /**
     * Used by the closeable registered in addCallback.
     */
    public static void removeObserver(Lifecycle lifecycle, LifecycleCallbackObserver lifecycleCallbackObserver) {
        lifecycle.removeObserver(lifecycleCallbackObserver);
    }

    public static final void setEnabled(OnBackPressedDispatcher dispatcher, boolean enabled) {
        dispatcher.enabled = enabled;
    }
}
