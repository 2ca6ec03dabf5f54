package com.syvonix.mop.plugins.maps.map.tasks;

import qe.a_2;

/**
 * Lets an a_2 be used wherever a Runnable is expected; each run calls invoke once.
 */
final class InvokeRunnable implements Runnable {

    private final a_2 supplier;

    public InvokeRunnable(a_2 supplier) {
        this.supplier = supplier;
    }

    @Override
    public final void run() {
        this.supplier.invoke();
    }
}
