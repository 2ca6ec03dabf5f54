package com.syvonix.mop.plugins.maps.map.tasks;

import kotlin.jvm.functions.Function0;

/**
 * Lets a Function0 be used wherever a Runnable is expected; each run calls invoke once.
 */
final class InvokeRunnable implements Runnable {

    private final Function0<?> supplier;

    public InvokeRunnable(Function0<?> supplier) {
        this.supplier = supplier;
    }

    @Override
    public final void run() {
        this.supplier.invoke();
    }
}
