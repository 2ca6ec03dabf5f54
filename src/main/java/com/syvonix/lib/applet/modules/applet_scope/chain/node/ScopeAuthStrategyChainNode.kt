/*
 * Chain node that, when the config's description strategy is 2, checks each requested scope for a
 * description in the packaged appJson or the stored privacy setting. Scopes with neither are
 * marked DISALLOW on the request itself. If none remain, the chain ends with a refusal. Otherwise,
 * as with any other strategy, control moves to the next node.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import com.syvonix.lib.applet.rest.model.PrivacySetting
import org.json.JSONObject

class ScopeAuthStrategyChainNode : AbsScopeChainNode() {

    companion object {
        private const val TAG = "ScopeAuthStrategyChainNode"


        /**
         * 策略值为 2 时，没有权限描述的权限会被禁止
         */
        fun isForbiddenStrategy(authDescStrategy: Int) =
                authDescStrategy == 2

        /**
         * 获取未被禁止授权的权限列表
         * @param appJson 小程序的 appJson
         * @param privacySetting 隐私设置
         */
        fun getNotForbiddenScope(activity: Context, scopeRequest: ScopeRequest, privacySetting: PrivacySetting?, appJson: String?): ArrayList<AppletScopeBean> {
            // Works on the request's own beans. Each scope without a description gets DISALLOW set
            // in place, so later nodes see those marks, and the remaining beans are returned as a
            // list.
            val scopeList = scopeRequest.requestScopeList
            // The packaged permission object is keyed by scope name, and each entry holds a desc
            // string. A malformed appJson makes the JSONObject constructor throw here.
            val permissionObj = appJson?.let { JSONObject(it).optJSONObject("permission") }
            // With no stored privacy setting and no usable packaged permission block, there is no
            // source of descriptions, so every requested scope is denied and an empty list is
            // returned.
            if (privacySetting == null && permissionObj.isNullOrEmpty()) {
                scopeList.forEach { it.status = AppletScopeBean.Status.DISALLOW }
                return ArrayList()
            }

            scopeList.forEach { appletScopeBean ->
                val permissionId = AppletScopeBean.scopeToPermissionId(appletScopeBean.scope)
                // 优先使用包内
                val showDesc = permissionObj?.optJSONObject(appletScopeBean.scope)?.optString("desc") ?: ""
                // The packaged desc takes priority, and the stored privacy setting is asked only
                // when that desc is empty. For example, a scope whose packaged entry has a desc
                // keeps its status even with no setting, while a scope found in neither source is
                // marked DISALLOW.
                val showDetailInfo =
                        showDesc.ifEmpty {
                            privacySetting?.getPrivacyPermissionShowDesc(activity, permissionId)
                        }.isNullOrEmpty()
                if (showDetailInfo) appletScopeBean.status = AppletScopeBean.Status.DISALLOW
            }
            // Beans that were already DISALLOW before this call are dropped too, not only the ones
            // marked here.
            return scopeList.filter { it.status != AppletScopeBean.Status.DISALLOW } as ArrayList
        }
    }

    override fun process(param: ScopeRequestChainParam) {
        val authDescStrategy = param.finAppConfig.authDescStrategy
        if (isForbiddenStrategy(authDescStrategy)) {
            // 包内和包外都没有权限描述文案时，直接禁止该权限
            val offlineApplet = param.finAppInfo.isLocalApplet
            // Local applets skip the stored privacy setting and rely only on their packaged
            // appJson.
            val store =
                    if (offlineApplet) null
                    else StoreManager.getInstance(param.activity.applicationContext as Application)
                            .privacySettingStore.loadByKey(param.finAppInfo.appId.orEmpty())
            val notForbiddenScopeList = getNotForbiddenScope(param.activity, param.scopeRequest, store, param.finAppInfo.appJson)
            // An empty list ends the chain with a denial, and no later node runs. Otherwise the
            // next node gets the same param, whose beans now carry the DISALLOW marks.
            if (notForbiddenScopeList.isEmpty()){
                // 内容为空，表明所有权限都被禁止
                disAllowAll(param)
            }else{
                getNextNode()?.process(param)
            }
        } else {
            // Any other strategy value leaves the request untouched and passes it on.
            getNextNode()?.process(param)
        }
    }

    /**
     * Sends a denied result straight to the chain callback; if none is set, the request ends with
     * no report.
     */
    private fun disAllowAll(param: ScopeRequestChainParam) {
        val requestResult = ScopeRequestChainResult()
        requestResult.allow = false
        param.chainCallback?.onRequestDone(requestResult)
    }

}
