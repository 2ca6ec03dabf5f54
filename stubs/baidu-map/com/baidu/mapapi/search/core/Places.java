// Part of the Baidu map stand-in (no registry serves Baidu's map, search or location SDKs): the
// place book (places.tsv beside this file) and what the stand-in computes from it: distances,
// the nearest places, keyword matches, and WGS-84 to BD-09 conversion for location fixes.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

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
    /** Places farther than this from every entry of the book have no address. */
    public static final double ADDRESS_RANGE_M = 50_000;

    public static final class Place {
        public final String name, province, city, district, street, streetNumber, adCode, cityCode;
        public final LatLng location;

        Place(String[] f) {
            name = f[0];
            province = f[1];
            city = f[2];
            district = f[3];
            street = f[4];
            streetNumber = f[5];
            adCode = f[6];
            cityCode = f[7];
            location = new LatLng(Double.parseDouble(f[8]), Double.parseDouble(f[9]));
        }

        /** province + city (once for a municipality) + district + street + number. */
        public String address() {
            return province + (city.equals(province) ? "" : city) + district + street + streetNumber;
        }

        public PoiInfo toPoi() {
            PoiInfo poi = new PoiInfo();
            poi.name = name;
            poi.address = address();
            poi.province = province;
            poi.city = city;
            poi.area = district;
            poi.location = location;
            return poi;
        }
    }

    private static List<Place> book;

    private Places() {
    }

    public static synchronized List<Place> all() {
        if (book == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = Places.class.getResourceAsStream("places.tsv");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    list.add(new Place(line.split("\t")));
                }
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("the map stand-in's places.tsv is missing", e);
            }
            book = Collections.unmodifiableList(list);
        }
        return book;
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLng a, LatLng b) {
        double r = 6_371_000;
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The places within radius metres of the point, nearest first. */
    public static List<Place> near(final LatLng point, double radius) {
        List<Place> found = new ArrayList<>();
        for (Place p : all()) {
            if (distance(point, p.location) <= radius) found.add(p);
        }
        Collections.sort(found, Comparator.comparingDouble(p -> distance(point, p.location)));
        return found;
    }

    /** The nearest place within ADDRESS_RANGE_M, or null. */
    public static Place nearest(LatLng point) {
        List<Place> found = near(point, ADDRESS_RANGE_M);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Places whose name or address holds the keyword; those of the given city first. */
    public static List<Place> match(String keyword, String city) {
        List<Place> inCity = new ArrayList<>();
        List<Place> others = new ArrayList<>();
        if (keyword == null || keyword.trim().isEmpty()) return inCity;
        String k = keyword.trim();
        for (Place p : all()) {
            if (!p.name.contains(k) && !p.address().contains(k)) continue;
            boolean sameCity = city != null && !city.isEmpty() && (p.city.startsWith(city) || city.startsWith(p.city));
            (sameCity ? inCity : others).add(p);
        }
        inCity.addAll(others);
        return inCity;
    }

    // WGS-84 -> GCJ-02 -> BD-09, the published offset formulas (GCJ-02 applies inside China only).
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    public static LatLng wgs84ToBd09(double lat, double lng) {
        double gLat = lat;
        double gLng = lng;
        if (lng >= 72.004 && lng <= 137.8347 && lat >= 0.8293 && lat <= 55.8271) {
            double dLat = offsetLat(lng - 105.0, lat - 35.0);
            double dLng = offsetLng(lng - 105.0, lat - 35.0);
            double radLat = lat / 180.0 * Math.PI;
            double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
            double sqrtMagic = Math.sqrt(magic);
            dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
            dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
            gLat = lat + dLat;
            gLng = lng + dLng;
        }
        double z = Math.sqrt(gLng * gLng + gLat * gLat) + 0.00002 * Math.sin(gLat * X_PI);
        double theta = Math.atan2(gLat, gLng) + 0.000003 * Math.cos(gLng * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    private static double offsetLat(double x, double y) {
        double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return r;
    }

    private static double offsetLng(double x, double y) {
        double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return r;
    }
}
