package com.syvonix.lib.applet.modules.log;

import android.content.Context;
import android.util.Log;

/**
 * Writes straight to android.util.Log. init and updateConfig never read the config, and init
 * always returns true.
 */
public final class FLogImpl implements IFLog {
    @Override
    public boolean init(Context context, FLogConfig fLogConfig) {
        return true;
    }

    @Override
    public void updateConfig(Context context, FLogConfig fLogConfig) {
    }

    @Override
    public void v(String str, String str2) {
        // A null or empty message is dropped before Log is called. The tag is passed on unchanged.
        if (str2 == null || str2.length() == 0) {
            return;
        }
        Log.v(str, str2);
    }

    @Override
    public void d(String str, String str2) {
        if (str2 == null || str2.length() == 0) {
            return;
        }
        Log.d(str, str2);
    }

    @Override
    public void i(String str, String str2) {
        if (str2 == null || str2.length() == 0) {
            return;
        }
        Log.i(str, str2);
    }

    @Override
    public void w(String str, String str2) {
        if (str2 == null || str2.length() == 0) {
            return;
        }
        Log.w(str, str2);
    }

    @Override
    public void e(String str, String str2) {
        if (str2 == null || str2.length() == 0) {
            return;
        }
        Log.e(str, str2);
    }
}
