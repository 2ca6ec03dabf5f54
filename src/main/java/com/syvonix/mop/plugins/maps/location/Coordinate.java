/*
 * Immutable latitude and longitude pair with value equality: two instances holding the same two
 * doubles are equal and hash alike, so they can serve as map keys or set members.
 */
package com.syvonix.mop.plugins.maps.location;

public final class Coordinate {
    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Coordinate)) {
            return false;
        } else {
            Coordinate coordinate = (Coordinate)other;
            // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from
            // -0.0, which keeps equals consistent with the bit-based hashCode.
            return Double.compare(this.latitude, coordinate.latitude) == 0 && Double.compare(this.longitude, coordinate.longitude) == 0;
        }
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(this.latitude);
        // Folds the 64-bit pattern into 32 bits by XOR of its high and low halves, as
        // Double.hashCode does. The latitude hash is then multiplied by 31 and the longitude hash
        // is added.
        int result = (int)(bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.longitude);
        return result * 31 + (int)(bits ^ bits >>> 32);
    }

    @Override
    public String toString() {
        return "Coordinate(latitude=" + this.latitude + ", longitude=" + this.longitude + ")";
    }
}
