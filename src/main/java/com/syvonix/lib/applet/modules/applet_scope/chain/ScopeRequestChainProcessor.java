/*
 * Runs scope request nodes as a chain in the order they were added: the first node is kept here,
 * and each later one is appended to the tail through setNextNode. start hands the parameters to
 * the first node and does nothing if no node was added.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.modules.applet_scope.chain.node.AbsScopeChainNode;

public final class ScopeRequestChainProcessor {

    private AbsScopeChainNode firstNode;

    public final void addNode(@NonNull AbsScopeChainNode node) {
        if (firstNode == null) {
            firstNode = node;
        } else {
            firstNode.setNextNode(node);
        }
    }

    public final void start(@NonNull ScopeRequestChainParam param) {
        if (firstNode != null) {
            firstNode.process(param);
        }
    }

}
