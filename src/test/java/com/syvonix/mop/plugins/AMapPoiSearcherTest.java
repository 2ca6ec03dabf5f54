package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvonix.mop.plugins.maps.location.model.Poi;
import com.syvonix.mop.plugins.maps.location.poi.search.AMapPoiSearcher;
import com.syvonix.mop.plugins.maps.location.poi.search.PoiSearchCallback;
import com.syvonix.mop.plugins.maps.map.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * AMap's POI searcher (the chooser's searcher when AMap's SDKs are chosen; its location client
 * needs AMap's native service, so the chooser itself can't run it here): the around search pages
 * the places within 5 km by 20, the keyword search finds by name, and a cancelled search answers
 * nothing (the AMap search stand-in computes from its place book).
 */
@RunWith(RobolectricTestRunner.class)
public class AMapPoiSearcherTest {
    private final List<List<Poi>> pages = new ArrayList<>();
    private final PoiSearchCallback callback = new PoiSearchCallback() {
        @Override
        public void onSuccess(List<Poi> poiList, String city) {
            pages.add(poiList);
        }

        @Override
        public void onFailure(String errMsg) {
            throw new AssertionError(errMsg);
        }
    };
    private final AMapPoiSearcher searcher = new AMapPoiSearcher(RuntimeEnvironment.getApplication());
    private final LatLng tianAnMen = new LatLng(39.908776, 116.397590);

    @Test
    public void aroundSearchPagesByTwentyAndKeywordSearchFindsByName() {
        searcher.setAroundCallback(callback);
        searcher.searchAround(tianAnMen, 1);
        shadowOf(Looper.getMainLooper()).idle();
        searcher.searchAround(tianAnMen, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, pages.get(0).size());
        assertEquals("天安门", pages.get(0).get(0).getName());
        assertEquals("北京市北京市东城区东长安街1号", pages.get(0).get(0).getAddress());
        assertEquals(2, pages.get(1).size());

        searcher.setKeywordCallback(callback);
        searcher.searchKeyword("公园", tianAnMen, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pages.get(2).size());
        assertEquals("中山公园", pages.get(2).get(0).getName());
    }

    @Test
    public void aCancelledSearchAnswersNothing() {
        searcher.setKeywordCallback(callback);
        searcher.searchKeyword("公园", tianAnMen, 1);
        searcher.cancelKeywordSearch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pages.size());
    }
}
