/*
 * Hosts a map screen in one of two modes read from the launching intent: viewing a given location
 * or picking one. The mode picks the controller, which supplies the layout and receives lifecycle
 * and back events. The sdk extra picks which map fragment fills R.id.mapLayout. The fragment
 * reaches the controller through attachMapFragment, which works only once onCreate has assigned
 * mapFragment.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.BaiduMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.LocationMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.TencentMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.handlers.ChooseController
import com.syvonix.mop.plugins.maps.location.chooseopen.handlers.IController
import com.syvonix.mop.plugins.maps.location.chooseopen.handlers.LocationPanel
import com.syvonix.mop.plugins.maps.location.model.LocationInfo

class LocationActivity : BaseActivity() {

    companion object {

        /**
         * View-mode intent: the location travels as a single LocationInfo extra, with scale
         * narrowed to Float.
         */
        fun createViewIntent(context: Context,
                             appId: String,
                             sdk: String,
                             latitude: Double,
                             longitude: Double,
                             scale: Double,
                             name: String,
                             address: String) =
            Intent(context, LocationActivity::class.java)
                .putExtra("EXTRA_APP_ID", appId)
                .putExtra("sdk", sdk)
                .putExtra("is_select_mode", false)
                .putExtra("location_info", LocationInfo(latitude, longitude, scale.toFloat(), name, address))

        fun createSelectIntent(context: Context,
                               appId: String,
                               sdk: String,
                               latitude: Double?,
                               longitude: Double?): Intent {
            return Intent(context, LocationActivity::class.java).apply {
                putExtra("EXTRA_APP_ID", appId)
                putExtra("sdk", sdk)
                putExtra("is_select_mode", true)
                // Null coordinates are left out rather than stored, so the absence of the extra
                // marks that no start position was given.
                if (latitude != null) {
                    putExtra("latitude", latitude)
                }
                if (longitude != null) {
                    putExtra("longitude", longitude)
                }
            }
        }

    }

    internal val isSelectMode: Boolean by lazy { intent.getBooleanExtra("is_select_mode", false) }

    private lateinit var mapFragment: MapFragment<*>

    /**
     * Both this and sdk are lazy, so the controller may refer to sdk even though sdk is declared
     * later; a missing sdk extra becomes an empty string.
     */
    private val iController: IController by lazy {
        if (isSelectMode) {
            ChooseController(sdk ?: "")
        } else {
            LocationPanel(sdk ?: "")
        }
    }

    private val sdk: String? by lazy { intent.getStringExtra("sdk") }

    override fun initStatusBarStyle(): StatusBarStyle {
        // Only amap and tencent get the automatic front colour; baidu, any other value and a
        // missing extra get the dark one.
        return if (sdk == "amap" || sdk == "tencent") {
            StatusBarStyle.TRANSPARENT_FRONT_AUTO
        } else {
            StatusBarStyle.TRANSPARENT_FRONT_DARK
        }
    }

    override fun onBackPressed() {
        // A true result means the controller consumed the press, so the activity stays open.
        if (iController.clearMarkers()) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        super.onCreate(savedInstanceState)
        OrientationUtil.configOrientation(this)
        // The controller's layout must contain R.id.mapLayout, since the fragment transaction
        // below replaces into it.
        setContentView(iController.getLayoutId())
        iController.onActivityCreated(this, savedInstanceState)

        // Night mode is only logged here and changes nothing else.
        val isNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        FLog.d("LocationActivity", "onCreate isNightMode=$isNightMode")

        // Any sdk other than baidu or amap, including a missing one, gets the Tencent fragment;
        // for example a null sdk yields TencentMapFragment together with the dark status bar.
        mapFragment = when (sdk) {
            "baidu" -> {
                BaiduMapFragment.create(this)
            }
            "amap" -> {
                LocationMapFragment.create(this)
            }
            else -> {
                TencentMapFragment.create(this)
            }
        }

        // The cast needs every MapFragment implementation to also be a Fragment, or it throws
        // ClassCastException.
        supportFragmentManager.beginTransaction()
            .replace(R.id.mapLayout, mapFragment as Fragment)
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        iController.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        iController.onResume()
    }

    /**
     * Reading the lateinit mapFragment before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    fun attachMapFragment() {
        iController.setOnMapReady(mapFragment)
    }

}
