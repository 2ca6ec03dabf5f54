// Stand-in for the Tencent search SDK's com.tencent.lbssearch.TencentSearch (its searches ask
// Tencent's servers, which can't be reached here). The answers are computed from the stand-in's
// place book (places.tsv beside this file, GCJ-02): explore gives the places within the radius of
// the point, nearest first (with autoExtend the radius doubles until one is found), by page;
// geo2address gives the address of the nearest place within 50 km; suggestion gives the places
// whose name or address holds the keyword, the region's city first, nearest the point first, by
// page. Answers come on the main looper.
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.ExploreParam;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SuggestionParam;
import com.tencent.lbssearch.object.result.ExploreResultObject;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.SuggestionResultObject;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TencentSearch {
    private static final double ADDRESS_RANGE_M = 50_000;
    private static List<String[]> book;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context and key are ignored here, so a missing or wrong key never makes a search fail,
     * unlike the SDK, which sends its key with each request to Tencent's servers.
     */
    public TencentSearch(Context context, String secretKey) {
    }

    public void explore(ExploreParam param, HttpResponseListener<BaseObject> listener) {
        List<String[]> found = new ArrayList<>();
        double radius = param.boundary.radius;
        while (true) {
            found = near(param.boundary.point, radius);
            if (!found.isEmpty() || !param.boundary.autoExtend || radius >= 2 * Math.PI * 6_371_000) break;
            radius *= 2;
        }
        ExploreResultObject answer = new ExploreResultObject();
        answer.count = found.size();
        answer.data = new ArrayList<>();
        for (String[] p : page(found, param.pageSize, param.pageIndex)) {
            ExploreResultObject.SearchResultData d = new ExploreResultObject.SearchResultData();
            d.id = p[7];
            d.title = p[0];
            d.address = address(p);
            d.latLng = point(p);
            d.ad_info = new ExploreResultObject.AdInfo();
            d.ad_info.province = p[1];
            d.ad_info.city = p[2];
            d.ad_info.district = p[3];
            answer.data.add(d);
        }
        answer(listener, answer);
    }

    /**
     * The getPoi flag is never read here, so no nearby places come with the address, whereas in
     * the SDK it asks for them.
     */
    public void geo2address(Geo2AddressParam param, HttpResponseListener<BaseObject> listener) {
        Geo2AddressResultObject answer = new Geo2AddressResultObject();
        answer.result = new Geo2AddressResultObject.ReverseAddressResult();
        List<String[]> found = near(param.location, ADDRESS_RANGE_M);
        if (!found.isEmpty()) {
            String[] p = found.get(0);
            answer.result.address = address(p);
            answer.result.address_component = new Geo2AddressResultObject.AddressComponent();
            answer.result.address_component.province = p[1];
            answer.result.address_component.city = p[2];
            answer.result.address_component.district = p[3];
        }
        answer(listener, answer);
    }

    public void suggestion(SuggestionParam param, HttpResponseListener<BaseObject> listener) {
        List<String[]> inRegion = new ArrayList<>();
        List<String[]> others = new ArrayList<>();
        String k = param.keyword == null ? "" : param.keyword.trim();
        for (String[] p : sorted(all(), param.location)) {
            if (k.isEmpty() || (!p[0].contains(k) && !address(p).contains(k))) continue;
            boolean sameCity = param.region != null && !param.region.isEmpty()
                    && (p[2].startsWith(param.region) || param.region.startsWith(p[2]));
            (sameCity ? inRegion : others).add(p);
        }
        inRegion.addAll(others);
        SuggestionResultObject answer = new SuggestionResultObject();
        answer.count = inRegion.size();
        answer.data = new ArrayList<>();
        for (String[] p : page(inRegion, param.pageSize, param.pageIndex)) {
            SuggestionResultObject.SuggestionData d = new SuggestionResultObject.SuggestionData();
            d.id = p[7];
            d.title = p[0];
            d.address = address(p);
            d.province = p[1];
            d.city = p[2];
            d.district = p[3];
            d.latLng = point(p);
            answer.data.add(d);
        }
        answer(listener, answer);
    }

    /**
     * Every answer goes to onSuccess with its status left at 0, and onFailure is never called,
     * unlike the SDK, which reports a failed request through it.
     */
    private void answer(HttpResponseListener<BaseObject> listener, BaseObject answer) {
        handler.post(() -> listener.onSuccess(answer.status, answer));
    }

    private static List<String[]> page(List<String[]> list, int size, int index) {
        int s = Math.max(1, size);
        int from = Math.max(0, index - 1) * s;
        return list.subList(Math.min(from, list.size()), Math.min(from + s, list.size()));
    }

    private static String address(String[] p) {
        return p[1] + (p[2].equals(p[1]) ? "" : p[2]) + p[3] + p[4];
    }

    private static LatLng point(String[] p) {
        return new LatLng(Double.parseDouble(p[5]), Double.parseDouble(p[6]));
    }

    private static List<String[]> near(LatLng centre, double radius) {
        List<String[]> found = new ArrayList<>();
        for (String[] p : sorted(all(), centre)) {
            if (distance(centre, point(p)) <= radius) found.add(p);
        }
        return found;
    }

    private static List<String[]> sorted(List<String[]> list, final LatLng centre) {
        List<String[]> copy = new ArrayList<>(list);
        if (centre != null) copy.sort(Comparator.comparingDouble(p -> distance(centre, point(p))));
        return copy;
    }

    /** Great-circle distance in metres. */
    private static double distance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The book's places: name, province, city, district, address, latitude, longitude, id. */
    private static synchronized List<String[]> all() {
        if (book == null) {
            List<String[]> list = new ArrayList<>();
            try (InputStream in = TencentSearch.class.getResourceAsStream("places.tsv");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] f = line.split("\t");
                    list.add(new String[]{f[0], f[1], f[2], f[3], f[4], f[5], f[6], String.valueOf(list.size() + 1)});
                }
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("the search stand-in's places.tsv is missing", e);
            }
            book = Collections.unmodifiableList(list);
        }
        return book;
    }
}
