/*
 * First check in the chain. When the app config turns on auto authorization, it marks every
 * requested scope as allowed, saves each through the scope manager and reports straight to the
 * callback, so later nodes never run. Otherwise it forwards the request to the next node; if there
 * is none, no callback is made.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback;
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam;
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult;

public final class ScopeCheckAutoAuthorizeChainNode extends AbsScopeChainNode {

    @Override
    public void process(@NonNull ScopeRequestChainParam param) {
        if (FinAppEnv.INSTANCE.getFinAppConfig().isAppletAutoAuthorize()) {
            // 自动授权时，将请求的权限全部置为允许，并直接返回结果
            for (AppletScopeBean scope : param.getScopeRequest().getRequestScopeList()) {
                scope.setStatus(AppletScopeBean.Status.ALLOW);
                param.getScopeManager().updateAppletScope(scope);
            }

            final ScopeRequestChainResult scopeRequestChainResult = new ScopeRequestChainResult();
            // The allow flag is copied from the param as it was passed in, not derived from the
            // scope statuses just set.
            scopeRequestChainResult.setAllow(param.getAllow());

            final IScopeRequestChainCallback callback = param.getChainCallback();
            if (callback != null) {
                callback.onRequestDone(scopeRequestChainResult);
            }
        } else {
            //继续下一步
            final AbsScopeChainNode nextNode = getNextNode();
            if (nextNode != null) {
                nextNode.process(param);
            }
        }
    }


}
