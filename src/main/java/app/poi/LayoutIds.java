/*
 * Holds layout resource ids as mutable static ints: four fixed literals, and two values read from
 * R.layout.
 */
package app.poi;

public abstract class LayoutIds {
    public static int poiLayoutId = 2131492894;

    public static int routesIntentLayoutId = 2131492895;

    /** The layout for item of PoiAdapter */
    public static int itemLayoutId = 2131492896;

    public static int selectMapPoiLayoutId = 2131492900;

    public static int activityMapSelect = R.layout.activity_map_select;

    public static int mapCard = R.layout.map_card_layout;
}
