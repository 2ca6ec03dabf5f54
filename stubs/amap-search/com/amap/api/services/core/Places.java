// Part of the AMap search SDK stand-in (com.amap.api.services, whose POI search asks AMap's
// servers, which can't be reached here): the place book (places.tsv beside this file) and what the
// POI search computes from it: distances, places near a point, keyword matches.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Places {
    private static List<PoiItem> book;

    private Places() {
    }

    public static synchronized List<PoiItem> all() {
        if (book == null) {
            List<PoiItem> list = new ArrayList<>();
            try (InputStream in = Places.class.getResourceAsStream("places.tsv");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] f = line.split("\t");
                    list.add(new PoiItem(String.valueOf(list.size() + 1), f[0], f[1], f[2], f[3], f[4],
                            new LatLonPoint(Double.parseDouble(f[5]), Double.parseDouble(f[6]))));
                }
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("the search stand-in's places.tsv is missing", e);
            }
            book = Collections.unmodifiableList(list);
        }
        return book;
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude()))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * The places whose name or address holds the keyword (an empty one matches all), within radius
     * metres of the centre (none: everywhere), nearest the centre first (none: in book order).
     */
    public static List<PoiItem> find(String keyword, final LatLonPoint centre, double radius) {
        List<PoiItem> found = new ArrayList<>();
        String k = keyword == null ? "" : keyword.trim();
        for (PoiItem p : all()) {
            if (!p.getTitle().contains(k) && !p.getSnippet().contains(k)) continue;
            if (centre != null && distance(centre, p.getLatLonPoint()) > radius) continue;
            found.add(p);
        }
        if (centre != null) found.sort(Comparator.comparingDouble(p -> distance(centre, p.getLatLonPoint())));
        return found;
    }
}
