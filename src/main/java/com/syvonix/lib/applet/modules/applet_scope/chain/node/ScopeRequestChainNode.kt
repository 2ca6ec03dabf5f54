/*
 * Chain node that asks for each remaining scope through its own dialog. It builds one dialog
 * helper per scope and gives each a callback that shares a single iterator over the helpers. It
 * then takes the first helper off that iterator and shows it, optionally after a pre-request
 * through the scope manager.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.AppletScopeDialogHelper
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

class ScopeRequestChainNode : AbsScopeChainNode() {

    companion object {
        private const val TAG = "ScopeRequestChainNode"
    }

    var enablePreRequest = true


    override fun process(param: ScopeRequestChainParam) {
        val helpers: ArrayList<AppletScopeDialogHelper> = arrayListOf()
        helpers.addAll(param.scopeRequest.requestScopeList.map { AppletScopeDialogHelper(param.activity, param.finAppInfo, param.finAppConfig, param.scopeManager, it, null) })

        val iterator = helpers.iterator()
        // 链接权限回调
        helpers.forEach { setScopeDialogCallback(param, it, iterator) }
        // The request list must hold at least one scope here, since next() on an empty iterator
        // throws.
        val firstDialog = iterator.next()

        if (enablePreRequest)
            // Only the first scope is pre-requested. A failed pre-request skips every dialog and
            // reports a denial through callbackOrNext.
            param.scopeManager.preRequestAuth(arrayOf(firstDialog.scopeString)) { preRequestSuccess ->
                if (preRequestSuccess) {
                    // 预先请求权限成功，才会弹框
                    firstDialog.show()
                } else {
                    // 预先请求权限失败，直接返回权限申请失败
                    val finAppScopeResult = ScopeRequestChainResult()
                    finAppScopeResult.allow = false
                    callbackOrNext(param, finAppScopeResult)
                }
            }
        else {
            firstDialog.show()
        }
    }


    private fun setScopeDialogCallback(
            param: ScopeRequestChainParam,
            scopeDialog: AppletScopeDialogHelper,
            iterator: Iterator<AppletScopeDialogHelper>
    ) {
        val scopeDialogCallback = ScopeDialogCallback(this, param, iterator)
        scopeDialog.requestCallback = scopeDialogCallback
    }

}
