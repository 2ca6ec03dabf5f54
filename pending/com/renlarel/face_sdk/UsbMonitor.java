/*
 * Tracks USB connection state from the system USB_STATE broadcast, holding one process-wide
 * instance. UsbStateReceiver updates the connected flag on each broadcast. When a connection
 * arrives while the pending flag is set, it posts a UsbConnectTask to the monitor's handler, so
 * handler must already exist whenever pending is true.
 */
package com.renlarel.face_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

public class UsbMonitor {
    public static UsbMonitor instance;
    public UsbStateReceiver usbReceiver;
    public HandlerThread handlerThread;
    public Handler handler;
    public boolean pending = false;
    public boolean connected = false;
    public Context context;

    public UsbMonitor(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the single instance; only the context from the first call is kept, and later
     * callers' contexts are ignored.
     */
    public static UsbMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new UsbMonitor(context);
        }
        return instance;
    }

    /**
     * Static setter that returns the value it stored, so callers can use the assignment inline.
     */
    public static boolean setConnected(UsbMonitor monitor, boolean connected) {
        monitor.connected = connected;
        return connected;
    }

    public class UsbStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("android.hardware.usb.action.USB_STATE")) {
                if (intent.getExtras().getBoolean("connected", false)) {
                    UsbMonitor.setConnected(UsbMonitor.this, true);
                    // Checking and clearing pending under the monitor's lock makes one pending
                    // request produce at most one posted UsbConnectTask, even if several connect
                    // broadcasts arrive.
                    synchronized (UsbMonitor.this) {
                        if (UsbMonitor.this.pending) {
                            UsbMonitor.this.pending = false;
                            UsbMonitor.this.handler.post(new UsbConnectTask(UsbMonitor.this));
                        }
                    }
                    return;
                }
                // Any USB_STATE broadcast whose connected extra is absent or false marks the
                // monitor disconnected.
                UsbMonitor.setConnected(UsbMonitor.this, false);
            }
        }
    }
}
