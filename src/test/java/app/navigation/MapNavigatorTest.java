/*
 * Drives the map navigation chooser under Robolectric. With Baidu, Amap and Tencent maps
 * installed, the chooser sheet lists them, and tapping one starts an activity whose data URI is
 * that app's route-plan deep link. Baidu receives the coordinates as given, tagged bd09ll, while
 * Amap and Tencent receive the converted pair 31.239499,121.490770. A second test checks that a
 * destination name with & and # is encoded so the link's other query parameters survive.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The navigation chooser: installed map apps get route-plan deep links, BD-09 converted for the others. */
@RunWith(RobolectricTestRunner.class)
public class MapNavigatorTest {
    /**
     * The six-decimal form of these values appears verbatim in the Baidu link.
     */
    private static final double LAT = 31.245180;
    private static final double LNG = 121.497370;

    @Test
    public void eachInstalledMapAppGetsItsRoutePlanLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installing these packages in the shadow package manager makes the apps appear present to
        // the navigator.
        for (String pkg : new String[]{"com.baidu.BaiduMap", "com.autonavi.minimap", "com.tencent.map"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        // The sheet is shown from this themed context, but started activities are still recorded
        // on the underlying activity, which is where the shadow reads them.
        ContextThemeWrapper themed = new ContextThemeWrapper(activity,
            com.google.android.material.R.style.Theme_MaterialComponents_Light);

        MapNavigator navigator = new MapNavigator();
        navigator.showMapChooser(themed, LAT, LNG, "外滩");
        // The latest dialog is the sheet that was just shown; its view tree is searched for the
        // entry labels.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // No system map entry is offered here.
        assertNull(find(sheet, "系统地图"));
        find(sheet, "百度地图").performClick();
        // The click starts an intent aimed directly at the Baidu package.
        Intent baidu = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        assertEquals("baidumap://map/direction?origin=我的位置&destination=latlng:31.245180,121.497370|name:外滩"
            + "&coord_type=bd09ll&src=org.example.sample", baidu.getDataString());

        // Amap and Tencent take GCJ-02 (BD-09's offsets undone with Baidu's 3000/180 factor).
        navigator.showMapChooser(themed, LAT, LNG, "外滩");
        // A fresh sheet is shown, and its Amap entry is tapped.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "高德地图").performClick();
        String amap = shadowOf(activity).getNextStartedActivity().getDataString();
        // sourceApplication is the app's label as read from the package manager.
        assertEquals("androidamap://route/plan?sourceApplication=" + activity.getApplicationInfo().loadLabel(activity.getPackageManager())
            + "&dlat=31.239499&dlon=121.490770&dname=外滩&dev=0", amap);

        // Called directly with the Tencent package, which skips the sheet.
        navigator.launchRoutePlan(activity, "com.tencent.map", LAT, LNG, "外滩");
        assertEquals("qqmap://map/routeplan?from=我的位置&to=外滩&tocoord=31.239499,121.490770",
            shadowOf(activity).getNextStartedActivity().getDataString());
        // Runs whatever the clicks left queued on the main looper before the test ends.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aNameWithQueryDelimitersKeepsTheLinksOtherParameters() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A name containing &, space and #.
        new MapNavigator().launchRoutePlan(activity, "com.tencent.map", LAT, LNG, "A&B #1");
        android.net.Uri link = shadowOf(activity).getNextStartedActivity().getData();
        // getQueryParameter decodes the value. If & were left raw, "to" would read as "A"; a raw #
        // would turn the rest of the link into a fragment and lose tocoord.
        assertEquals("A&B #1", link.getQueryParameter("to"));
        assertEquals("31.239499,121.490770", link.getQueryParameter("tocoord"));
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * when none matches.
     */
    private static TextView find(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
