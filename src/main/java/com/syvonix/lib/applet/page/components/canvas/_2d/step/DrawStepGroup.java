/*
 * Composite DrawStep that forwards onCreate, onPrepare, onDraw and onRecycle to its child steps in
 * list order, so a group can be used wherever a single step is expected. The group keeps the
 * caller's list, not a copy, so later changes to that list change what the group runs.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

import java.util.List;

/**
 * 绘制步骤组，按顺序执行组内所有绘制步骤
 */
public final class DrawStepGroup implements DrawStep {

    /**
     * The name starts as an empty string rather than null and only changes through setName.
     */
    private String name = "";

    private final List<DrawStep> steps;

    @SuppressWarnings("unchecked")
    public DrawStepGroup(List<? extends DrawStep> steps) {
        // The unchecked cast is sound for reading, because every element is a DrawStep; the group
        // itself never adds to the list.
        this.steps = (List<DrawStep>) steps;
    }

    @Override
    public void onCreate() {
        for (DrawStep step : steps) {
            step.onCreate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        for (DrawStep step : steps) {
            step.onDraw(canvas);
        }
    }

    @Override
    public void onPrepare() {
        for (DrawStep step : steps) {
            step.onPrepare();
        }
    }

    @Override
    public void onRecycle() {
        for (DrawStep step : steps) {
            step.onRecycle();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
