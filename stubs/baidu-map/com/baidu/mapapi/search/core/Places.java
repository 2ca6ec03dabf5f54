// Part of the Baidu map stand-in (no registry serves Baidu's map, search or location SDKs): the
// place book (places.tsv beside this file, in BD-09) and what the stand-in computes from it:
// distances, the nearest places, keyword matches. As the SDK does, it takes and gives points in the
// coordinate type SDKInitializer is set to (the book is converted; fixes come in WGS-84), with the
// app's own conversions (sdk.location.Coordinate).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.syvonix.lib.applet.sdk.location.CoordType;
import com.syvonix.lib.applet.sdk.location.Coordinate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class Places {
    /** Places farther than this from every entry of the book have no address. */
    public static final double ADDRESS_RANGE_M = 50_000;

    public static final class Place {
        public final String name, province, city, district, street, streetNumber, adCode, cityCode;
        public final LatLng location;

        Place(String[] f, CoordType type) {
            name = f[0];
            province = f[1];
            city = f[2];
            district = f[3];
            street = f[4];
            streetNumber = f[5];
            adCode = f[6];
            cityCode = f[7];
            Coordinate at = new Coordinate(Double.parseDouble(f[8]), Double.parseDouble(f[9]))
                    .convertCoordinate(CoordType.BD09LL, type);
            location = new LatLng(at.getLatitude(), at.getLongitude());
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

    private static final Map<CoordType, List<Place>> books = new EnumMap<>(CoordType.class);

    private Places() {
    }

    /** The coordinate type the SDK is set to. */
    public static CoordType sdkType() {
        return CoordType.valueOf(SDKInitializer.getCoordType().name());
    }

    /** A WGS-84 point (a device's fix) in [type]. */
    public static LatLng fromWgs84(double lat, double lng, CoordType type) {
        Coordinate at = new Coordinate(lat, lng).convertCoordinate(CoordType.WGS84, type);
        return new LatLng(at.getLatitude(), at.getLongitude());
    }

    /** The book, its points in the SDK's coordinate type. */
    public static synchronized List<Place> all() {
        CoordType type = sdkType();
        List<Place> book = books.get(type);
        if (book == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = Places.class.getResourceAsStream("places.tsv");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    list.add(new Place(line.split("\t"), type));
                }
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("the map stand-in's places.tsv is missing", e);
            }
            book = Collections.unmodifiableList(list);
            books.put(type, book);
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
}
