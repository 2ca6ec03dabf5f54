/*
 * Implements IFLog by forwarding each message straight to android.util.Log at the matching
 * priority. init always returns true and updateConfig does nothing, so any FLogConfig passed in
 * has no effect on this implementation.
 */
package com.syvonix.lib.applet.modules.log;

import android.content.Context;
import android.util.Log;

public final class FLogImpl implements IFLog {
    @Override
    public boolean init(Context context, FLogConfig fLogConfig) {
        return true;
    }

    @Override
    public void updateConfig(Context context, FLogConfig fLogConfig) {
    }

    @Override
    public void v(String tag, String msg) {
        // Every level method drops null or empty messages, so nothing is written for them; the tag
        // is passed through unchecked.
        if (msg == null || msg.length() == 0) {
            return;
        }
        Log.v(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        Log.d(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        Log.i(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        Log.w(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        Log.e(tag, msg);
    }
}
