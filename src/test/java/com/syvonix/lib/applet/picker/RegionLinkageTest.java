/*
 * Loads the region list from the app's assets with Gson and feeds it to a three-level
 * LinkagePickerView. It then checks that the second and third wheels are rebuilt from whatever is
 * selected on the level above. Robolectric supplies the Application and its assets.
 */
package com.syvonix.lib.applet.picker;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView;
import com.syvonix.lib.applet.page.cover.picker.model.RegionModel;
import com.syvonix.lib.applet.picker.adapter.ObjectValueAdapter;
import com.syvonix.lib.applet.picker.provider.NestedWheelItemsProvider;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The region wheels: the shipped region list, each level fed from the one before it. */
@RunWith(RobolectricTestRunner.class)
public class RegionLinkageTest {
    @Test
    public void citiesAndDistrictsFollowTheSelectedProvince() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        // The anonymous TypeToken subclass keeps the generic List<RegionModel> type at runtime, so
        // Gson builds RegionModel elements rather than plain maps.
        List<RegionModel> regions = new Gson().fromJson(
                new InputStreamReader(ctx.getAssets().open("picker/region.json"), StandardCharsets.UTF_8),
                new TypeToken<List<RegionModel>>() {}.getType());
        LinkagePickerView lpv = new LinkagePickerView(ctx);
        lpv.setTextFormatter(new ObjectValueAdapter());
        lpv.setData(regions, new NestedWheelItemsProvider());

        // Positions are zero-based, one per level: the third province, its second city and that
        // city's second district.
        lpv.setSelectedPositions(2, 1, 1);
        assertEquals("深圳市", ((RegionModel.City) lpv.getLinkage2SelectedItem()).getName());
        // The district wheel is checked by its text at index 1 and by its selected position, not
        // through the selected item.
        assertEquals("南山区", lpv.getLinkage3WheelView().getItemText(1));
        assertEquals(1, lpv.getLinkage3WheelView().getSelectedPosition());

        // another province brings its own cities and districts, selection back at their first
        lpv.getLinkage1WheelView().setSelectedPosition(0);
        // Selecting the first province leaves the city wheel holding that province's cities, here
        // one, and resets both lower selections to index 0.
        assertEquals(1, lpv.getLinkage2WheelView().getItemCount());
        assertEquals("东城区", ((RegionModel.City.District) lpv.getLinkage3SelectedItem()).getName());
        assertEquals(0, lpv.getLinkage3WheelView().getSelectedPosition());
    }
}
