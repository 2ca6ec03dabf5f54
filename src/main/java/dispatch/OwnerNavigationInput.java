package dispatch;

import androidx.lifecycle.LifecycleOwner;

/** Whose a navigation handler is: the callback, and the lifecycle owner it was added with. */
public final class OwnerNavigationInput {
    public final BackPressedCallback callback;
    public final LifecycleOwner owner;

    public OwnerNavigationInput(BackPressedCallback callback, LifecycleOwner owner) {
        this.callback = callback;
        this.owner = owner;
    }
}
