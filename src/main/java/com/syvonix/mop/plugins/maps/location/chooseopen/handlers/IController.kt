package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.os.Bundle
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment

/**
 * The location screen's controller: the view mode's LocationPanel or the select mode's
 * ChooseController. Written from LocationActivity's calls and the presenters' overrides.
 */
interface IController {

    fun getLayoutId(): Int

    fun onActivityCreated(activity: LocationActivity, savedInstanceState: Bundle?)

    fun setOnMapReady(mapFragment: MapFragment<*>)

    fun onResume() {}

    fun onDestroy()

    /**
     * Back pressed: true when the controller used it, so the activity stays.
     */
    fun clearMarkers(): Boolean = false
}
