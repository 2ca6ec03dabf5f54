/*
 * Opens a custom menu page when the capsule's "more" button is tapped, and shows the SDK's default
 * menu when the tap context is not an Activity or when launching the page throws. The tapping
 * Activity and appId are registered with MoreMenuManager before the Intent is built. The same
 * manager then fills the Intent's extras, so the menu page receives what was registered for this
 * tap.
 */
package app.vallelio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.obviNex.plugin.yy_obvinex.MoreMenuManager
import com.obviNex.plugin.yy_obvinex.YyObvinexMoreMenuActivity
import com.syvonix.lib.applet.sdk.api.CapsuleHandler

/**
 * 胶囊「⋯」自定义点击（覆盖 [com.syvonix.lib.applet.sdk.api.CapsuleHandler.onMoreButtonClick]）：
 * 把当前 [Activity] 登记到 [MoreMenuManager]，再无动画打开 [YyObvinexMoreMenuActivity]。
 *
 * ========== 兜底 ==========
 * - context 不是 Activity：退回 SDK 默认菜单。
 * - 启动菜单页失败：记 log 后退回 SDK 默认菜单。
 */
class ObvinexCapsuleHandler : CapsuleHandler() {
    companion object {
        private const val TAG = "YyObvinexCapsule"
    }

    // ========== 入口：胶囊「⋯」→ 注册 Activity 到 MoreMenuManager，打开更多菜单页 ==========
    override fun onMoreButtonClick(context: Context, appId: String, handler: CapsuleHandler.MoreButtonClickHandler) {
        val activity = context as? Activity
        if (activity == null) {
            Log.w(TAG, "onMoreButtonClick: context is not Activity, fallback to default menu")
            super.onMoreButtonClick(context, appId, handler)
            return
        }
        val mgr = MoreMenuManager
        // Registration happens outside the try block, so it stays in place even when the launch
        // fails and the default menu is shown instead.
        mgr.registerActivity(activity, appId)
        try {
            val intent = Intent(activity, YyObvinexMoreMenuActivity::class.java)
            mgr.putMoreMenuExtras(intent, activity, appId)
            activity.startActivity(intent)
            // Passing 0 for both the enter and exit animation makes the menu page appear with no
            // transition.
            activity.overridePendingTransition(0, 0)
        } catch (t: Throwable) {
            Log.e(TAG, "start more menu activity failed, fallback to default menu", t)
            super.onMoreButtonClick(context, appId, handler)
        }
    }
}
