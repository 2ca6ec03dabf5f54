package com.syvonix.lib.applet.main.state;

import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.main.loader.AppletHome;
import com.syvonix.lib.applet.main.event.EventListener;
import com.syvonix.lib.applet.main.state2.FailureState;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.page.PageCore;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The launcher keeps both getCurrentState and getPreviousState. Only getCurrentState decides the
 * failure check.
 */
public interface AppletLauncher {

    final class LauncherStateChecks {
        /**
         * Reads getCurrentState(), so the answer follows the latest transition. A null current
         * state gives false, because instanceof never matches null.
         */
        public static boolean isFailureState(AppletLauncher launcher) {
            return launcher.getCurrentState() instanceof FailureState;
        }
    }

    boolean isReady();

    /** Preloads the applet's newer version (the update check), unless an update is forced. */
    void start(FinApplet applet, EventListener listener);

    boolean isServiceLoaded();

    boolean isLoaded();

    /** Launches the cached applet (its info known, its archive on disk). */
    void restore(FinApplet applet, EventListener listener);

    /** Fetches the applet's info, framework and package, then launches it. */
    void downloadApplet(FinApplet applet, EventListener listener);

    /** Downloads an encrypted applet. */
    void loadRemote(EventListener listener);

    /** Downloads an applet directly (a plain download, no info request first). */
    void loadLocal(EventListener listener);

    /** Launches the applet's first page (relaunch: again, over what is shown). */
    void launchPage(boolean relaunch);

    /** Starts loading the service layer. */
    void loadService();

    /** Ends the service load timeout. */
    void cancelServiceTimeout();

    /** Arms the service load timeout. */
    void startServiceTimeout();

    AppletState getCurrentState();

    AppletState getPreviousState();

    void fail(PageCore pageCore, Error error);

    /** The cold start: the applet's screen is set up, or the given error is reported. */
    void coldStart(Error error);

    void failWithRetry(Error error, boolean retryable);

    /** A load pipeline event (download_applet_start, ...) moves to its state. */
    void transitionState(String event);

    /** The first page is up: the launch ends (its type, page path and web view id). */
    void finishLaunch(String launchType, String pagePath, Integer webViewId);

    /** The service layer has started (its app.json). */
    void onServiceStart(AppletHome home, String appJson);

    /** The service layer is ready. */
    void onServiceReady(AppletHome home, String payload);

    void setReady(boolean ready);

    /** Runs the listener once, when the launcher next becomes ready (an embedded applet's restart). */
    void addOnReadyListener(Function0<Unit> listener);

    /** The hot launch: the stored applet is checked for an update, then the given start runs. */
    void showHotLaunch(Function0<Unit> restart);
}
