/*
 * Builds ILocationClient instances by reflection from the map plugin's LocationClient and
 * LocationUtils classes, and tells callers whether those classes can be used. The two factory
 * functions take the same six arguments in the same order. createLocationClient calls a
 * constructor, and createLocationClientViaUtils calls a static factory method.
 * isLocationClientAvailable and canUseLocationClient turn a missing class into false rather than
 * an exception, so callers can check them before creating a client.
 */
package com.syvonix.lib.applet.api.location

import android.content.Context
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.mop.plugins.maps.location.LocationUtils
import com.syvonix.mop.plugins.modules.location.LocationClient

/**
 * Booleans are looked up as javaPrimitiveType, so the constructor must take primitive boolean
 * parameters. coordType may be null and is passed through as is. Reflection failures and a failed
 * cast to ILocationClient are not caught here and reach the caller.
 */
fun createLocationClient(
    context: Context,
    continuousLocation: Boolean,
    enableHighAccuracy: Boolean,
    enableAltitude: Boolean,
    coordType: CoordType?,
    locationCallback: LocationCallback
): ILocationClient {
    // Referencing LocationClient loads its class before the reflective lookup, so a missing class
    // fails here, as in isLocationClientAvailable.
    LocationClient
    // 通过反射调用地图插件中 LocationClient 的构造方法
    return LocationClient::class.java.getDeclaredConstructor(
        Context::class.java,
        Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType,
        CoordType::class.java,
        LocationCallback::class.java
    ).newInstance(
        context,
        continuousLocation,
        enableHighAccuracy,
        enableAltitude,
        coordType,
        locationCallback
    ) as ILocationClient
}

/**
 * The null receiver passed to invoke means the method is called as a static method. The parameter
 * types must match exactly, as in createLocationClient.
 */
fun createLocationClientViaUtils(
    context: Context,
    continuousLocation: Boolean,
    enableHighAccuracy: Boolean,
    enableAltitude: Boolean,
    coordType: CoordType?,
    locationCallback: LocationCallback
): ILocationClient {
    // 通过反射调用地图插件中的 LocationUtils.createLocationClient
    return LocationUtils::class.java.getDeclaredMethod(
        "createLocationClient",
        Context::class.java,
        Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType,
        CoordType::class.java,
        LocationCallback::class.java
    ).invoke(
        null,
        context,
        continuousLocation,
        enableHighAccuracy,
        enableAltitude,
        coordType,
        locationCallback
    ) as ILocationClient
}

fun isLocationClientAvailable(): Boolean {
    return try {
        // Touching LocationClient forces its class to load. A missing class here
        // (ClassNotFoundException or NoClassDefFoundError) means false.
        LocationClient
        true
    } catch (e: ClassNotFoundException) {
        false
    } catch (e: NoClassDefFoundError) {
        false
    }
}

/**
 * The reflective call returns the plugin's own answer. Exceptions thrown inside it, such as
 * InvocationTargetException, are not caught and propagate.
 */
fun canUseLocationClient(context: Context): Boolean {
    return try {
        LocationUtils::class.java.getDeclaredMethod("hasLocationClientCanUse", Context::class.java)
            .invoke(null, context) as Boolean
    } catch (e: ClassNotFoundException) {
        false
    } catch (e: NoClassDefFoundError) {
        false
    } catch (e: NoSuchMethodException) {
        false
    }
}
