// Stand-in for Baidu Location SDK's com.baidu.location.BDLocation (not served by any registry): one
// location fix with its type code and address.
package com.baidu.location;

public class BDLocation {
    public static final int TypeNone = 0;
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    int locType;
    double latitude;
    double longitude;
    String province;
    String city;
    String district;
    String addrStr;
    String adCode;
    String cityCode;
    String countryCode;
    String coorType;
    Float radius;
    Double altitude;
    Float speed;
    float direction = -1f;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /** The coordinate system of the fix: "bd09ll" when asked for, else the device's own "wgs84". */
    public String getCoorType() {
        return coorType;
    }

    public String getLocTypeDescription() {
        return "locType " + locType;
    }

    public boolean hasRadius() {
        return radius != null;
    }

    public float getRadius() {
        return radius == null ? 0f : radius;
    }

    public boolean hasAltitude() {
        return altitude != null;
    }

    public double getAltitude() {
        return altitude == null ? 0.0 : altitude;
    }

    public boolean hasSpeed() {
        return speed != null;
    }

    /** In km/h, as the SDK gives it. */
    public float getSpeed() {
        return speed == null ? 0f : speed;
    }

    /** The device's heading in degrees, or -1 when the fix has none. */
    public float getDirection() {
        return direction;
    }
}
