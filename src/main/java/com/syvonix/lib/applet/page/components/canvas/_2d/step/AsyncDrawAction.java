/*
 * Base for draw actions that deliver their result later: execute receives a context and a Kotlin
 * callback that takes a result of type R.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 异步绘制行为
 */
public abstract class AsyncDrawAction<R> implements OnDrawAction {
    public abstract void execute(Context context, Function1<? super R, Unit> block);
}
