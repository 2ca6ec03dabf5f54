package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.view.View
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

/** The title bar's back button: closes the location screen. */
internal class BackButtonClickListener(private val activity: LocationActivity) : View.OnClickListener {
    override fun onClick(v: View) = activity.finish()
}
