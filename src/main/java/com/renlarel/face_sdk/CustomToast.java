/*
 * Toast subclass whose only addition is one shared static Toast field.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.widget.Toast;

public class CustomToast extends Toast {
    public static Toast toast;

    public CustomToast(Context context) {
        super(context);
    }
}
