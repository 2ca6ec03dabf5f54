/*
 * Produces wheel label text from region, city or district models by returning the name of
 * whichever one it is given.
 */
package com.syvonix.lib.applet.picker.adapter;

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter;
import com.syvonix.lib.applet.page.cover.picker.model.RegionModel;

import org.jetbrains.annotations.NotNull;

/**
 * Lets one adapter serve wheels whose levels hold different model types from RegionModel.
 */
public final class ObjectValueAdapter extends TextFormatter<Object> {

    public ObjectValueAdapter() {
        super();
    }

    @NotNull
    @Override
    public Object formatText(@NotNull Object obj) {
        if (obj instanceof RegionModel) {
            return ((RegionModel) obj).getName();
        } else if (obj instanceof RegionModel.City) {
            return ((RegionModel.City) obj).getName();
        } else if (obj instanceof RegionModel.City.District) {
            return ((RegionModel.City.District) obj).getName();
        }
        // Any other object placed in a wheel is shown as an empty label rather than causing a
        // failure.
        return "";
    }
}
