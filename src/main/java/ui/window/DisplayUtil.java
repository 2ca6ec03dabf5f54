/*
 * Fills the caller's Point with the display's real size through Display.getRealSize and returns
 * nothing.
 */
package ui.window;

import android.graphics.Point;
import android.view.Display;

public final class DisplayUtil {
    public static final DisplayUtil INSTANCE = new DisplayUtil();

    public final void getRealSize(Display display, Point outSize) {
        display.getRealSize(outSize);
    }
}
