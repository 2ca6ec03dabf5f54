/*
 * Chain node that removes from a scope request the scopes whose outcome is already on record and
 * folds their recorded allow state into param.allow. It loads the app's privacy setting to get the
 * ask-once and always-ask groups. It then compares the request against the manager's recorded
 * scopes. Finally it either finishes the chain with the combined result or rewrites the request
 * list and passes it on.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import android.app.Application
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

class ScopeFilterChainNode : AbsScopeChainNode() {
    companion object {
        private const val TAG = "ScopeFilterChainNode"

        /**
         * Reads the privacy setting by appId, using an empty key when appId is null. The scope
         * manager then derives the two name groups from that setting and the request.
         */
        private fun getPrivacyRequestScopeStatus(param: ScopeRequestChainParam): PrivacyRequestScopeStatus {
            val app = param.activity.applicationContext as Application
            val store = StoreManager.getInstance(app).privacySettingStore
            val privacySetting = store.loadByKey(param.finAppInfo.appId.orEmpty())
            return param.scopeManager.getPrivacyRequestScopeStatus(param.scopeRequest, privacySetting)
        }
    }

    /**
     * 首选过滤
     * - 始终询问授权对应账户的权限过滤
     */
    override fun process(param: ScopeRequestChainParam) {
        val privacyRequestScopeStatus = getPrivacyRequestScopeStatus(param)
        val alwaysRequestScopeList = privacyRequestScopeStatus.alwaysRequestScopeNames
        val requestOnceScopeList = privacyRequestScopeStatus.requestOnceScopeNames
        // An always-ask request with no ask-once scopes skips filtering entirely, so every
        // requested scope goes on unchanged.
        if (param.scopeRequest.alwaysRequest && requestOnceScopeList.isEmpty()) {
            getNextNode()?.apply {
                process(param)
            }
        } else {
            // The recorded scopes supply each requested scope's prior status. The combined
            // location status drives the location shortcuts below.
            val appletScopeList = param.scopeManager.getAppletScopeList(false)
            val combineLocationScopeStatus = AppletScopeBean.getCombineLocationScopeStatus(appletScopeList)
            val leftRequestScopeList = param.scopeRequest.requestScopeList.let {
                // Filtering runs on a copy, so removals through the iterator leave the request's
                // own list untouched until it is rewritten below.
                val copyList: MutableList<AppletScopeBean> = it.toMutableList()
                val iterator = copyList.listIterator()
                while (iterator.hasNext()) {
                    val justRequestScope = iterator.next()
                    val appletScopeBean = appletScopeList.find { justRequestScope.scope == it.scope }
                    if (appletScopeBean != null) {
                        // 已授权过任一位置权限时，该位置权限视为允许
                        if (appletScopeBean.isLocationScope() && combineLocationScopeStatus.isAtLeastAllowWhenUsing() && !appletScopeBean.isAllow()) {
                            appletScopeBean.status = AppletScopeBean.Status.ALLOW
                        }
                        val scopeString = justRequestScope.scope
                        // Always-ask scopes stay in the list whatever their recorded status.
                        if (alwaysRequestScopeList.contains(scopeString)) {
                            // 每次都要问的继续处理
                        } else if (requestOnceScopeList.contains(scopeString)) {
                            // 已经弹出过框了倒是不用再次弹出，但是结果得受影响
                            param.allow = param.allow && appletScopeBean.isAllow()
                            iterator.remove()
                        } else if (!ScopeRequest.defaultAlwaysRequestScopeNames.contains(justRequestScope.scope)) {
                            // 弹过了就不再弹，根据申请结果处理(不用再添加)
                            param.allow = param.allow && appletScopeBean.isAllow()
                            iterator.remove()
                        }
                    } else if (justRequestScope.isLocationScope() && combineLocationScopeStatus.isAtLeastAllowWhenUsing() && !alwaysRequestScopeList.contains(justRequestScope.scope)) {
                        // 只要授权过任一一个位置权限就不再请求了
                        iterator.remove()
                    }
                }
                copyList.toList()
            }
            // When nothing is left to ask, the accumulated param.allow is the final answer; for
            // example, two recorded ALLOW scopes give allow=true.
            if (leftRequestScopeList.isEmpty()) {
                // 已无需要请求的权限，直接返回结果
                val filterResult = ScopeRequestChainResult()
                filterResult.allow = param.allow
                param.chainCallback?.onRequestDone(filterResult)
            } else {
                // The request's list is replaced in place, so later nodes reading
                // param.scopeRequest see only the remaining scopes.
                param.scopeRequest.requestScopeList.clear()
                param.scopeRequest.requestScopeList.addAll(leftRequestScopeList)
                getNextNode()?.process(param)
            }
        }
    }
}
