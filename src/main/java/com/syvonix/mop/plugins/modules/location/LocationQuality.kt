package com.syvonix.mop.plugins.modules.location

import android.location.Location

internal object LocationQuality {
    /**
     * A null current best always loses. Within two minutes, a more accurate fix wins. A newer fix
     * wins if it is not less accurate, or if it is at most 200 m less accurate and from the same
     * provider.
     */
    fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation === null) {
            return true
        }
        val timeDelta = location.time - currentBestLocation.time
        // The window is 120,000 ms either way.
        val isSignificantlyNewer = timeDelta > 1000 * 60 * 2
        val isSignificantlyOlder = timeDelta < -1000 * 60 * 2
        val isNewer = timeDelta > 0
        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved.
        if (isSignificantlyNewer) {
            return true
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200

        val isFromSameProvider = isSameProvider(location.provider, currentBestLocation.provider)

        // Determine location quality using a combination of timeliness and accuracy
        return when {
            isMoreAccurate            -> true
            isNewer && !isLessAccurate -> true
            isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> true
            else                      -> false
        }
    }

    /** Checks whether two providers are the same  */
    private fun isSameProvider(provider1: String?, provider2: String?): Boolean {
        // A null provider matches only another null.
        return if (provider1 == null){
            provider2 == null
        }else{
            provider1 == provider2
        }
    }
}
