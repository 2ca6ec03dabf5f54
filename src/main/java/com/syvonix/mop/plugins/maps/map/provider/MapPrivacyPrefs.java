/*
 * Static accessors over one SharedPreferences file named "map_sdk_initializer", holding the chosen
 * map, the coordinate type, the secret key and per-provider privacy consent. Tencent and Baidu
 * flags are stored as booleans, while each Amap entry packs three booleans into one comma-joined
 * string that its getter splits back. Writes use apply(), so a later read in this process sees the
 * value at once while the disk write happens in the background.
 */
package com.syvonix.mop.plugins.maps.map.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;

public class MapPrivacyPrefs {
    private static final String SECRET_KEY = "secretKey";
    private static final String COORD = "coordType";
    private static final String USING_MAP = "usingMap";
    private static final String TENCENT = "tencentMapAgreePrivacy";
    private static final String AMAP = "amapAgreePrivacy";
    private static final String BAIDU = "baiduMapAgreePrivacy";
    private static final String TENCENT_LOCATION = "tencentLocationAgreePrivacy";
    private static final String AMAP_LOCATION = "amapLocationAgreePrivacy";
    private static final String BAIDU_LOCATION = "baiduLocationAgreePrivacy";


    /**
     * Looked up on every call; with MODE_MULTI_PROCESS the framework rechecks the file for changes
     * made by other processes.
     */
    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("map_sdk_initializer", Context.MODE_MULTI_PROCESS);
    }

    public static void setUsingMap(Context ctx, MapSDKInitializer.UsingMap usingMap) {
        // Stored by enum constant name, so getUsingMap must find the same name in UsingMap; an
        // unknown stored name makes valueOf throw IllegalArgumentException.
        getPrefs(ctx).edit().putString(USING_MAP, usingMap.name()).apply();
    }

    public static MapSDKInitializer.UsingMap getUsingMap(Context ctx) {
        String usingMap = getPrefs(ctx).getString(USING_MAP, null);
        // With nothing stored the result is AUTO.
        return usingMap != null ? MapSDKInitializer.UsingMap.valueOf(usingMap) : MapSDKInitializer.UsingMap.AUTO;
    }

    public static void setCoordType(Context ctx, String coordType) {
        getPrefs(ctx).edit().putString(COORD, coordType).apply();
    }

    public static String getCoordType(Context ctx) {
        String coordType = getPrefs(ctx).getString(COORD, null);
        // An unset coordinate type falls back to the GCJ02 constant's name.
        return coordType != null ? coordType : MapSDKInitializer.CoordType.GCJ02.name();
    }

    public static void setSecretKey(Context ctx,String secretKey){
        getPrefs(ctx).edit().putString(SECRET_KEY, secretKey).apply();
    }
    public static String getSecretKey(Context ctx){
        // Null until setSecretKey has stored a value.
        return getPrefs(ctx).getString(SECRET_KEY, null);
    }


    public static void setTencentMapAgreePrivacy(Context ctx, Boolean agree) {
        // agree is a boxed Boolean that is unboxed for putBoolean, so it must not be null.
        getPrefs(ctx).edit().putBoolean(TENCENT, agree).apply();
    }

    public static boolean getTencentMapAgreePrivacy(Context ctx) {
        return getPrefs(ctx).getBoolean(TENCENT, false);
    }


    public static void setAmapAgreePrivacy(Context ctx, boolean isContains, boolean isShow, boolean isAgree) {
        // Saved as text such as "true,false,true", in the order isContains, isShow, isAgree.
        getPrefs(ctx).edit().putString(AMAP, isContains + "," + isShow + "," + isAgree).apply();
    }

    public static boolean[] getAmapAgreePrivacy(Context ctx) {
        String agrees = getPrefs(ctx).getString(AMAP, "");
        // An absent key or a stored empty string gives three false flags; otherwise indexes 0 to 2
        // of the split are read in the setter's order.
        if (agrees.isEmpty()) {
            return new boolean[]{false, false, false};
        } else {
            String[] agree = agrees.split(",");
            return new boolean[]{
                    Boolean.parseBoolean(agree[0]),
                    Boolean.parseBoolean(agree[1]),
                    Boolean.parseBoolean(agree[2])
            };
        }
    }


    public static void setBaiduMapAgreePrivacy(Context ctx, boolean agree) {
        getPrefs(ctx).edit().putBoolean(BAIDU, agree).apply();
    }

    public static boolean getBaiduMapAgreePrivacy(Context ctx) {
        return getPrefs(ctx).getBoolean(BAIDU, false);
    }

    public static void setTencentLocationAgreePrivacy(Context ctx, Boolean agree) {
        getPrefs(ctx).edit().putBoolean(TENCENT_LOCATION, agree).apply();
    }

    public static boolean getTencentLocationAgreePrivacy(Context ctx) {
        return getPrefs(ctx).getBoolean(TENCENT_LOCATION, false);
    }


    public static void setAmapLocationAgreePrivacy(Context ctx, boolean isContains, boolean isShow, boolean isMapMode) {
        // Same three-part format as the Amap map entry, but here the third flag is isMapMode.
        getPrefs(ctx).edit().putString(AMAP_LOCATION, isContains + "," + isShow + "," + isMapMode).apply();
    }

    public static boolean[] getAmapLocationAgreePrivacy(Context ctx) {
        String agrees = getPrefs(ctx).getString(AMAP_LOCATION, "");
        if (agrees.isEmpty()) {
            return new boolean[]{false, false, false};
        } else {
            String[] agree = agrees.split(",");
            return new boolean[]{
                    Boolean.parseBoolean(agree[0]),
                    Boolean.parseBoolean(agree[1]),
                    Boolean.parseBoolean(agree[2])
            };
        }
    }


    public static void setBaiduLocationAgreePrivacy(Context ctx, boolean agree) {
        getPrefs(ctx).edit().putBoolean(BAIDU_LOCATION, agree).apply();
    }

    public static boolean getBaiduLocationAgreePrivacy(Context ctx) {
        return getPrefs(ctx).getBoolean(BAIDU_LOCATION, false);
    }
}
