// Stands in for the device OEM's WindowManager Extensions (androidx.window.extensions.layout,
// not served by any registry): a feature of the display, such as a fold or a hinge.
package androidx.window.extensions.layout;

public interface DisplayFeature {
}
