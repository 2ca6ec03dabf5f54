// Stand-in for the push SDK's core (pushcore), which no registry serves: its callback interface.
package pushcore;

/**
 * Stands in for the push SDK's callback interface (pushcore, not served by any registry): what
 * com.solmevia.push.sdk.PushReceiver hands each push message or registration result to.
 */
public interface PushCallback {
    void onReceivePassThroughMessage(String messageId, String data);

    void onNotificationMessageArrived(String messageId, String data);

    void onNotificationMessageCancel(String messageId, String data);

    void onNotificationMessageClicked(int type, String messageId, String data);

    void onRegister(String rid);

    void onRegisterError(int errorCode, String errorMsg);

    void onUnRegister(String rid);

    void onUnRegisterError(int errorCode, String errorMsg);
}
