// Stands in for the device OEM's WindowManager Extensions (androidx.window.extensions.layout,
// not served by any registry): the layout component a foldable's system provides. Only the
// listener members the code calls.
package androidx.window.extensions.layout;

import android.app.Activity;
import android.content.Context;

import java.util.function.Consumer;

public interface WindowLayoutComponent {

    void addWindowLayoutInfoListener(Activity activity, Consumer<WindowLayoutInfo> consumer);

    void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer);

    void addWindowLayoutInfoListener(Context context, Consumer<WindowLayoutInfo> consumer);
}
