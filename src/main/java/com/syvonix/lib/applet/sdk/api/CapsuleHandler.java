/*
 * Overridable hooks for the capsule's close and more buttons, where each base method does nothing
 * with the handler object it receives. An override can call that handler to get the default
 * behaviour. CloseButtonClickHandler forwards to the AppHost's navigation bar close notification,
 * and MoreButtonClickHandler opens the default more menu. Custom menu entries come from
 * getRegisteredMoreMenuItems and are handled in onRegisteredMoreMenuItemClicked; in the base class
 * these return null and do nothing.
 */
package com.syvonix.lib.applet.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.offlineweb.OfflineWebManager;
import com.syvonix.lib.applet.menu.DefaultMenuController;
import com.syvonix.lib.applet.menu.MenuController;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem;

import java.util.List;

/**
 * 胶囊按钮处理
 */

public class CapsuleHandler {

    /**
     * The base ignores handle, so an override that wants the default close must call
     * handle.closeApplet() itself.
     */
    public void onCloseButtonClick(Context context, String appId, final CloseButtonClickHandler handle) {
    }

    /**
     * 关闭按钮点击处理
     */
    public static final class CloseButtonClickHandler {
        private final AppHost appHost;

        public CloseButtonClickHandler(AppHost appHost) {
            this.appHost = appHost;
        }

        /**
         * 关闭 Applet
         */
        public final void closeApplet() {
            appHost.notifyNavigationBarClose();
        }
    }

    /**
     * The base ignores handle; an override calls handle.changeDefaultMoreMenuVisibility() to show
     * the default menu.
     */
    public void onMoreButtonClick(Context context, String appId, final MoreButtonClickHandler handle) {
    }

    /**
     * 更多按钮点击处理，可控制默认更多菜单的显示
     */
    public static final class MoreButtonClickHandler {
        private final Host host;

        public MoreButtonClickHandler(Host host) {
            this.host = host;
        }

        /**
         * 调用默认的更多菜单
         */
        public final void changeDefaultMoreMenuVisibility() {
            // Offline web apps go to the AppHost page manager, and all others go to the menu
            // controller. Nothing happens if the host is not an AppHost, the manager is null, or
            // the controller is not a DefaultMenuController.
            boolean offlineWeb = host.getFinAppInfo().isOfflineWeb();
            if (offlineWeb) {
                // 离线 Web 小程序由 OfflineWebManager 处理更多菜单
                if (host instanceof AppHost) {
                    OfflineWebManager offlineWebManager = ((AppHost) host).getPageManager();
                    if (offlineWebManager != null) {
                        offlineWebManager.openMoreMenu();
                    }
                }
            } else {
                MenuController menuController = host.getMenuController();
                if (menuController instanceof DefaultMenuController) {
                    ((DefaultMenuController) menuController).openMoreMenu();
                }
            }
        }
    }


    /**
     * 仅设置注册的自定义信息，默认弹框控制在上一层的 onMoreButtonClick 方法
     */
    public List<MoreMenuItem> getRegisteredMoreMenuItems(Context context, String appId) {
        // Null here leaves no registered custom items.
        return null;
    }

    public void onRegisteredMoreMenuItemClicked(Context context, String appId, String identifier, String url, String title, Bitmap iconBitmap, final IAppletHandler.IAppletCallback callback) {
    }

}
