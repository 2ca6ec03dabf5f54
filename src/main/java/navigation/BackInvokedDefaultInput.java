package navigation;

import android.window.OnBackInvokedDispatcher;

/** A {@link BackInvokedInput} at the platform's default priority. */
public class BackInvokedDefaultInput extends BackInvokedInput {

    public BackInvokedDefaultInput(OnBackInvokedDispatcher onBackInvokedDispatcher) {
        super(onBackInvokedDispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT);
    }
}
