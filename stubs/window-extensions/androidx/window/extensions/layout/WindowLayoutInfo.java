// Stands in for the device OEM's WindowManager Extensions (androidx.window.extensions.layout,
// not served by any registry): the layout of a window, as the list of its display features
// (folds, hinges).
package androidx.window.extensions.layout;

import java.util.List;

public class WindowLayoutInfo {

    private final List<DisplayFeature> displayFeatures;

    public WindowLayoutInfo(List<DisplayFeature> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
