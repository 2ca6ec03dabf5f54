// Stand-in for Flutter's PluginRegistry listener interfaces.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Declares only these two listeners; Flutter's PluginRegistry also has NewIntentListener.
 */
public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
