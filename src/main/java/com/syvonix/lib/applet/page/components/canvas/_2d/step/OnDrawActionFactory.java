package com.syvonix.lib.applet.page.components.canvas._2d.step;

import org.json.JSONArray;

/**
 * Turns one draw command (its name and JSON arguments) into a step.
 */
public interface OnDrawActionFactory {
    DrawStep create(String name, JSONArray args);
}
