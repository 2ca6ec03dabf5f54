/*
 * Receives push broadcasts and turns each one into a call on the PushCallback held by
 * CodecConfig.INSTANCE. onReceive fetches that callback and, when one is registered, hands the
 * intent to dispatchMessage. dispatchMessage reads the message type, id, app data and error fields
 * from the extras and picks the callback method by type. Broadcasts that arrive while no callback
 * is registered are logged and dropped.
 */
package com.solmevia.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import pushcore.CodecConfig;
import pushcore.LoadContext;
import pushcore.PushCallback;

public final class PushReceiver extends BroadcastReceiver {

  public final void dispatchMessage(Intent intent, PushCallback callback) {
    // Absent int extras default to 0, and a type of 0 or any unlisted type matches no case and
    // produces no callback.
    int messageType = intent.getIntExtra("key_message_type", 0);
    String messageId = intent.getStringExtra("key_message_id");
    String appData = intent.getStringExtra("key_app_data");
    int errorCode = intent.getIntExtra("key_error_code", 0);
    String errorMsg = intent.getStringExtra("key_error_msg");
    LoadContext.log("handleMessage, messageType: " + messageType + ", messageId: " + messageId + ", errorCode: " + errorCode + ", errorMsg: " + errorMsg);

    switch (messageType) {
      case 1:
        LoadContext.log("onReceivePassThroughMessage: " + messageId);
        callback.onReceivePassThroughMessage(messageId, appData);
        return;
      case 10:
        LoadContext.log("onNotificationMessageArrived: " + messageId);
        callback.onNotificationMessageArrived(messageId, appData);
        return;
      case 12:
        LoadContext.log("onNotificationMessageCancel: " + messageId);
        callback.onNotificationMessageCancel(messageId, appData);
        return;
      case 11:
        LoadContext.log("onNotificationMessageClicked 0: " + messageId);
        // The four click types 11, 21, 22 and 23 share one callback and are told apart by passing
        // the type through as its first argument.
        callback.onNotificationMessageClicked(11, messageId, appData);
        return;
      case 21:
        LoadContext.log("onNotificationMessageClicked 1: " + messageId);
        callback.onNotificationMessageClicked(21, messageId, appData);
        return;
      case 22:
        LoadContext.log("onNotificationMessageClicked 2: " + messageId);
        callback.onNotificationMessageClicked(22, messageId, appData);
        return;
      case 23:
        LoadContext.log("onNotificationMessageClicked 3: " + messageId);
        callback.onNotificationMessageClicked(23, messageId, appData);
        return;
      case 31:
        // Registration succeeds only when errorCode is 0 and a non-empty rid is present.
        if (errorCode == 0) {
          String rid = intent.getStringExtra("key_rid");
          if (TextUtils.isEmpty(rid)) {
            LoadContext.log("onRegisterError: " + rid);
            // A zero error code with a missing or empty rid is still reported as a registration
            // error, with code 0.
            callback.onRegisterError(0, errorMsg);
            return;
          }
          LoadContext.log("onRegister: " + rid);
          callback.onRegister(rid);
          return;
        }
        LoadContext.log("onRegisterError: " + errorCode + ", " + errorMsg);
        callback.onRegisterError(errorCode, errorMsg);
        return;
      case 32:
        if (errorCode == 0) {
          String rid = intent.getStringExtra("key_rid");
          LoadContext.log("onUnRegister: " + rid);
          // rid is passed on as read and may be null if the extra is absent.
          callback.onUnRegister(rid);
          return;
        }
        LoadContext.log("onRegisterError: " + errorCode + ", " + errorMsg);
        callback.onUnRegisterError(errorCode, errorMsg);
        return;
      default:
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    PushCallback callback = CodecConfig.INSTANCE.getCallback();
    LoadContext.log("onReceive: " + intent + ", " + callback);
    if (callback != null) {
      dispatchMessage(intent, callback);
    }
  }
}
