/*
 * Declares a state's name and one shared resolver that turns a state object into a fixed label
 * chosen by its class. The resolver tests the state against the known classes in a fixed
 * instanceof chain, so the first match decides the label. Callers reach the resolver through
 * RESOLVER.
 */
package com.syvonix.lib.applet.main.state;

import com.syvonix.lib.applet.main.domaincrt.AppletPreloader;
import com.syvonix.lib.applet.main.domaincrt.DownloadAppletState;
import com.syvonix.lib.applet.main.domaincrt.DownloadFrameworkState;
import com.syvonix.lib.applet.main.domaincrt.DownloadPackageState;
import com.syvonix.lib.applet.main.domaincrt.GetAppletInfoState;
import com.syvonix.lib.applet.main.domaincrt.GetFrameworkInfoState;
import com.syvonix.lib.applet.main.domaincrt.LocalAppletLoader;
import com.syvonix.lib.applet.main.domaincrt.NormalDownloadState;
import com.syvonix.lib.applet.main.domaincrt.RemoteAppletLoader;
import com.syvonix.lib.applet.main.domaincrt.UnzipAppletState;
import com.syvonix.lib.applet.main.domaincrt.UnzipFrameworkState;
import com.syvonix.lib.applet.main.domaincrt.UnzipPackageState;
import com.syvonix.lib.applet.main.state.idle.IdleState;
import com.syvonix.lib.applet.main.startup.AppInfoLoadState;
import com.syvonix.lib.applet.main.startup.ColdStartState;
import com.syvonix.lib.applet.main.startup.JsBridgeEventState;
import com.syvonix.lib.applet.main.startup.PageLaunchState;
import com.syvonix.lib.applet.main.startup.ServiceLoadState;
import com.syvonix.lib.applet.main.startup.ServiceStartState;
import com.syvonix.lib.applet.main.state2.ErrorState;
import com.syvonix.lib.applet.main.state2.FailureState;
import com.syvonix.lib.applet.main.state2.LaunchState;
import com.syvonix.lib.applet.main.coldstart.HotLaunchPage;

public interface AppletState {

    /**
     * As an interface field this is implicitly public static final, and it is the outside way to
     * the resolver, since INSTANCE is package-private.
     */
    StateNameResolver RESOLVER = StateNameResolver.INSTANCE;

    String getName();

    final class StateNameResolver {
        static final StateNameResolver INSTANCE = new StateNameResolver();

        /**
         * The private constructor keeps INSTANCE the only resolver.
         */
        private StateNameResolver() {
        }

        /**
         * Worked trace: an UnzipFrameworkState fails the first six tests and returns
         * FinAppletUnzipFrameworkState at the seventh. A null state fails every instanceof and
         * reaches the final throw, where state.getClass() raises NullPointerException instead.
         */
        public final String resolve(AppletState state) {
            // Order matters: the first matching test wins, so a new class that extends a listed
            // one must be tested before its parent.
            if (state instanceof AppletPreloader) {
                return "FinAppletCheckUpdateState";
            } else if (state instanceof RemoteAppletLoader) {
                return "FinAppletCryptDownloadState";
            } else if (state instanceof LocalAppletLoader) {
                return "FinAppletDirectDownloadState";
            } else if (state instanceof GetAppletInfoState) {
                return "FinAppletGetAppletInfoState";
            } else if (state instanceof GetFrameworkInfoState) {
                return "FinAppletGetFrameworkInfoState";
            } else if (state instanceof DownloadFrameworkState) {
                return "FinAppletDownloadFrameworkState";
            } else if (state instanceof UnzipFrameworkState) {
                return "FinAppletUnzipFrameworkState";
            } else if (state instanceof DownloadAppletState) {
                return "FinAppletDownloadAppletState";
            } else if (state instanceof UnzipAppletState) {
                return "FinAppletUnzipAppletState";
            } else if (state instanceof DownloadPackageState) {
                return "FinAppletDownloadPackageState";
            } else if (state instanceof UnzipPackageState) {
                return "FinAppletUnzipPackageState";
            } else if (state instanceof NormalDownloadState) {
                return "FinAppletNormalDownloadState";
            } else if (state instanceof IdleState) {
                return "FinAppletIdleState";
            } else if (state instanceof AppInfoLoadState) {
                // Labels do not follow class names: AppInfoLoadState reports
                // FinAppletHasCacheLaunchState, and JsBridgeEventState reports
                // FinAppletServiceReadyState.
                return "FinAppletHasCacheLaunchState";
            } else if (state instanceof PageLaunchState) {
                return "FinAppletPageLoadState";
            } else if (state instanceof ServiceLoadState) {
                return "FinAppletServiceLoadState";
            } else if (state instanceof JsBridgeEventState) {
                return "FinAppletServiceReadyState";
            } else if (state instanceof ServiceStartState) {
                return "FinAppletServiceStartState";
            } else if (state instanceof ColdStartState) {
                // This is the imported startup ColdStartState; the coldstart package's class with
                // the same simple name is tested by full name below and gets
                // FinAppletColdStartState.
                return "FinGameServiceLoadState";
            } else if (state instanceof FailureState) {
                return "FinAppletFailureState";
            } else if (state instanceof ErrorState) {
                return "FinAppletPageFailureState";
            } else if (state instanceof LaunchState) {
                return "FinAppletSuccessState";
            } else if (state instanceof com.syvonix.lib.applet.main.coldstart.ColdStartState) {
                return "FinAppletColdStartState";
            } else if (state instanceof HotLaunchPage) {
                return "FinAppletHotStartState";
            } else {
                // A state with no branch here ends in a ClassCastException whose message carries
                // its class name, so each new state class needs its own branch.
                throw new ClassCastException("请补全 when (state) 条件判断，state is " + state.getClass().getName());
            }
        }
    }
}
