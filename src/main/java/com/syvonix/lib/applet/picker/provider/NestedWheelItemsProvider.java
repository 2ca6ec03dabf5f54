package com.syvonix.lib.applet.picker.provider;

import androidx.annotation.NonNull;

import java.util.Collections;

import com.syvonix.lib.applet.externallib.picker.provider.TripleLinkageProvider;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.page.cover.picker.model.RegionModel;

import java.util.List;

public final class NestedWheelItemsProvider implements TripleLinkageProvider {

    @NonNull
    @Override
    public List<Object> provideSecondData(@NonNull WheelView wheelView) {
        // The first wheel holds RegionModel objects, and their children feed the next level.
        RegionModel selectedItem = (RegionModel) wheelView.getSelectedItem();
        List children = selectedItem != null ? selectedItem.getCities() : null;
        return children != null ? children : Collections.emptyList();
    }

    @NonNull
    @Override
    public List<Object> provideThirdData(@NonNull WheelView firstWheelView, @NonNull WheelView secondWheelView) {
        // The second wheel holds RegionModel.City, a different type from the first wheel, so each
        // cast must match its level. The first wheel is not read.
        RegionModel.City selectedItem = (RegionModel.City) secondWheelView.getSelectedItem();
        List children = selectedItem != null ? selectedItem.getDistricts() : null;
        // Empty list, never null, when nothing is selected or the item has no children.
        return children != null ? children : Collections.emptyList();
    }
}
