/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.sdk;

import android.content.Context;

/** The X5 core's entry: the stand-in carries no X5 core, so none is ever installed. */
public class QbSdk {

    /** The installed X5 core's version; 0 when there is none. */
    public static int getTbsVersion(Context context) {
        return 0;
    }
}
