/*
 * Lifecycle owner that also provides an OnBackPressedDispatcher.
 */
package dispatch;

import androidx.lifecycle.LifecycleOwner;

/**
* 生命周期所有者
*/
public interface OnBackPressedOwner extends LifecycleOwner {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
