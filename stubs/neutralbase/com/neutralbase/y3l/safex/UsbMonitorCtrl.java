// Stand-in for the neutralbase protector's USB monitor (not served): the USB state from the
// system's sticky android.hardware.usb.action.USB_STATE broadcast.
package com.neutralbase.y3l.safex;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class UsbMonitorCtrl {
    private static boolean monitoring;

    public static boolean isUsbConnected(Context context) {
        Intent state = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        return state != null && state.getBooleanExtra("connected", false);
    }

    public static void startMonitoring(Context context) {
        monitoring = true;
    }

    public static void stopMonitoring(Context context) {
        monitoring = false;
    }
}
