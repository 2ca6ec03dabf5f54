/*
 * Base for one link in the scope request chain, where each node keeps a reference to the one after
 * it.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback;
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam;
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult;

public abstract class AbsScopeChainNode {
    private AbsScopeChainNode nextNode;

    public abstract void process(@NonNull ScopeRequestChainParam param);

    public final AbsScopeChainNode getNextNode() {
        return nextNode;
    }

    /**
     * Passes the same param on to the next node or, at the tail, reports the result to the param's
     * callback if it has one; the result is used only at the tail.
     */
    public final void callbackOrNext(@NonNull ScopeRequestChainParam param, @NonNull ScopeRequestChainResult result) {
        if (nextNode == null) {
            final IScopeRequestChainCallback callback = param.getChainCallback();
            if (callback != null) {
                callback.onRequestDone(result);
            }
        } else {
            nextNode.process(param);
        }
    }

    /**
     * Walks to the tail recursively, so calling setNextNode(x) on A in a chain A→B attaches x
     * after B; the length of the chain bounds the recursion depth.
     */
    public final void setNextNode(AbsScopeChainNode node) {
        if (nextNode == null) {
            this.nextNode = node;
        } else {
            nextNode.setNextNode(node);
        }
    }
}
