package app.poi;

/**
 * Drawable resource ids held as plain ints. They must match the packaged resources.
 */
public abstract class DrawableIds {
    public static int iconFirst = 2131231079;

    public static int iconSecond = 2131231081;

    public static int iconThird = 2131231136;

    /** The marker held at the map's centre while it is dragged. */
    public static int centerMarker = iconThird;

    /** The marker on the position the picker was opened at. */
    public static int targetMarker = iconSecond;
}
