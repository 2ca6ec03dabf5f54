package com.syvonix.lib.applet.main.state;

import callback.Action;

import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.jsbridge.BridgeCallbackHandler;
import com.syvonix.lib.applet.main.event.EventListener;
import com.syvonix.lib.applet.main.state2.FailureState;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.page.PageCore;

/**
 * The launcher keeps both getCurrentState and getState. Only getCurrentState decides the failure
 * check.
 */
public interface AppletLauncher {

    final class LauncherStateChecks {
        /**
         * Reads getCurrentState(), so the answer follows the latest transition. A null current
         * state gives false, because instanceof never matches null.
         */
        public static boolean isFailureState(AppletLauncher _this) {
            return _this.getCurrentState() instanceof FailureState;
        }
    }

    boolean isReady();

    void start(FinApplet applet, EventListener launchConfig);

    void addCallback(Action callback);

    boolean isFinished();

    boolean isLoaded();

    boolean isStarted();

    void resume(FinApplet applet, EventListener launchConfig);

    void restore(FinApplet applet, EventListener launchConfig);

    void setPaused(boolean paused);

    void reset();

    void release();

    void clear();

    void setLaunchConfig(EventListener launchConfig);

    AppletState getCurrentState();

    AppletState getState();

    void fail(PageCore pageCore, Error error);

    void onError(Error error);

    void failWithRetry(Error error, boolean cancelable);

    void transitionTo(EventListener stateEvent);

    void openPage(String url);

    void reportEvent(String event, String appId, Integer startupMode);

    void dispatchEvent(BridgeCallbackHandler page, String eventName);

    void dispatchCallback(BridgeCallbackHandler page, String callbackId);

    void setVisibleToUser(boolean visible);
}
