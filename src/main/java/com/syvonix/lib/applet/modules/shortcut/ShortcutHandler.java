/*
 * Declares addToDesktop, which takes a context, the applet's FinAppInfo and an icon URL; neither
 * the class nor the method is final.
 */
package com.syvonix.lib.applet.modules.shortcut;

import android.content.Context;

import com.syvonix.lib.applet.client.FinAppInfo;

public class ShortcutHandler {

    public void addToDesktop(Context context, FinAppInfo finAppInfo, String iconUrl) {
    }

}
