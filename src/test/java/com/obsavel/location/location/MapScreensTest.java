/*
 * Drives the map picker and the detail screen through the handler the harness's messenger holds
 * for the location channel. Each test sends a call and reads the intent the main activity was
 * asked to start. It then builds that activity with Robolectric and advances the paused main
 * looper so the map's asynchronous lookups finish. For the picker, the finished activity's result
 * is handed back through the main activity's shadow, and only then does the pending Reply hold the
 * plugin's answer. Helpers build a drag gesture, force a list layout so row holders exist, and
 * search a view tree for a text.
 */
package com.obsavel.location.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.poi.ViewIds;

import com.obsavel.app.AppHarness;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The picker and detail screens, opened through the yy_location channel as MainActivity registers it. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    private static final String CHANNEL = "yy_location";
    private AppHarness app;
    /**
     * The main activity's shadow records every intent the plugin starts and takes results back in
     * for it.
     */
    private ShadowActivity main;

    @Before
    public void setUp() {
        // the Baidu SDK's coordinate type as a new process has it (an applet's maps plug-in sets
        // GCJ-02 in the SDK, and the tests share one JVM)
        com.baidu.mapapi.SDKInitializer.setCoordType(com.baidu.mapapi.CoordType.BD09LL);
        app = AppHarness.start();
        main = shadowOf(app.controller.get());
    }

    /**
     * Calls the handler directly with a fresh Reply, then runs the tasks already due on the main
     * looper, so an answer posted back to the main thread is recorded before the caller reads the
     * Reply.
     */
    private AppHarness.Reply send(String method, Map<String, Object> args) {
        AppHarness.Reply reply = new AppHarness.Reply();
        app.messenger.getMethodCallHandler(CHANNEL).onMethodCall(new MethodCall(method, args), reply);
        idleFor(0);
        return reply;
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due by then; with 0
     * only tasks already due run.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * With isNeedSnapshot true the answer carries a non-empty imagePath and a base64Str; with
     * false, imagePath is the empty string, as the tests check. The coordinates and city go as
     * strings.
     */
    private static Map<String, Object> pick(boolean snapshot) {
        Map<String, Object> args = new HashMap<>();
        args.put("latitude", "39.915119");
        args.put("longitude", "116.403963");
        args.put("city", "北京市");
        args.put("isNeedSnapshot", snapshot);
        return args;
    }

    /** Starts the screen the plugin asked for, as Android would, and lets its map load. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if the plugin aimed its intent at another activity, before anything is
        // built from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and map exist
        // when the test reads them.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idleFor(500);
        return activity;
    }

    /** Hands the picker's result back to MainActivity, which passes it to the plugin. */
    private void returnResult(ShadowActivity.IntentForResult request, Activity picker) {
        // The picker's result code and intent sit on its shadow after finish(); nothing delivers
        // them on its own.
        ShadowActivity shadow = shadowOf(picker);
        // Matches the result to the original request so MainActivity's result handling sees the
        // same request the plugin made.
        main.receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        idleFor(0);
    }

    /**
     * Builds one gesture from (300, 300): a down, moves at half and full offset 50 ms apart, then
     * an up at 150 ms, all sharing one down time. A negative dx drags left, which moves the map's
     * centre east.
     */
    private static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = 300;
        float y = 300;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Measures and lays the list out at exactly 1080×1500 each time. Without a layout pass,
     * findViewHolderForAdapterPosition returns null. A position with no laid-out row also gives
     * null, so this helper would throw.
     */
    private static TextView rowName(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1500);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(ViewIds.nameViewId);
    }

    @Test
    public void dragReverseGeocodesTheCentreAndConfirmAnswersThePickedPlace() {
        AppHarness.Reply reply = send("openMapSelect", pick(false));
        // The picker is started for a result; the request keeps the intent, which returnResult
        // needs later.
        ShadowActivity.IntentForResult request = main.getNextStartedActivityForResult();
        // The init_latLng extra holds the latitude string exactly as it was sent, trailing digits
        // included.
        assertEquals("39.915119", request.intent.getStringExtra("init_latLng"));
        MapSelectActivity picker = open(MapSelectActivity.class, request.intent);

        RecyclerView pois = picker.findViewById(ViewIds.poiList);
        assertEquals("天安门", rowName(pois, 0).getText().toString());

        // About 98 px west at zoom 17 moves the centre 0.00105 degrees east, onto the palace museum.
        drag(picker.findViewById(ViewIds.mapView), -98, 0);
        // 400 ms lets the reverse geocode of the new centre come back and refill the list before
        // row 0 is read.
        idleFor(400);
        assertEquals("劳动人民文化宫", rowName(pois, 0).getText().toString());

        picker.findViewById(ViewIds.confirmButton).performClick();
        // Confirm finishes the picker itself; its result waits on the shadow until returnResult
        // hands it on.
        assertTrue(picker.isFinishing());
        returnResult(request, picker);

        Map<?, ?> value = (Map<?, ?>) reply.value;
        assertEquals("劳动人民文化宫", value.get("sematicDescription"));
        assertEquals("北京市", value.get("province"));
        assertEquals("北京市", value.get("city"));
        assertEquals("110101", value.get("adCode"));
        assertEquals("北京市东城区东长安街5号劳动人民文化宫", value.get("address"));
        // The latitude comes back as a string. It is compared as a number to within 1e-6, so
        // 39.915030 matches the geocoded centre, not the 39.915119 that was sent.
        assertEquals(39.915030, Double.parseDouble((String) value.get("latitude")), 1e-6);
        // Without a snapshot the key is present with an empty string, not left out.
        assertEquals("", value.get("imagePath"));
    }

    @Test
    public void keywordSuggestsPlacesAndConfirmAddsTheMapCardImage() throws Exception {
        AppHarness.Reply reply = send("openMapSelect", pick(true));
        ShadowActivity.IntentForResult request = main.getNextStartedActivityForResult();
        MapSelectActivity picker = open(MapSelectActivity.class, request.intent);

        // The search box is read only after the bar is tapped, since the tap is what brings it up.
        picker.findViewById(ViewIds.searchBar).performClick();
        EditText search = picker.findViewById(ViewIds.searchBox);
        search.setText("广场");
        // Gives the keyword lookup 400 ms of looper time before the suggestions are read.
        idleFor(400);
        RecyclerView suggestions = picker.findViewById(ViewIds.suggestionList);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // Places of the current city come first.
        assertEquals("天安门广场", rowName(suggestions, 0).getText().toString());
        assertEquals("人民广场", rowName(suggestions, 1).getText().toString());

        ((View) rowName(suggestions, 1).getParent().getParent()).performClick();
        idleFor(400);
        picker.findViewById(ViewIds.confirmButton).performClick();
        // A short idle runs what the confirm posted before the result is handed back.
        idleFor(10);
        returnResult(request, picker);

        Map<?, ?> value = (Map<?, ?>) reply.value;
        // The answer follows the suggestion that was picked, in Shanghai, not the Beijing city the
        // picker opened with.
        assertEquals("上海市", value.get("city"));
        assertEquals("黄浦区", value.get("area"));
        assertEquals("310101", value.get("adCode"));
        File card = new File((String) value.get("imagePath"));
        assertTrue(card.length() > 0);
        // The picker hands back the card's path alone; its bytes would overflow the result's binder transaction.
        assertFalse(shadowOf(picker).getResultIntent().hasExtra("base64Str"));
        // base64Str in the Dart answer equals the file's bytes encoded, so it is rebuilt on the
        // plugin side from imagePath after the result arrives.
        assertEquals(java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(card.toPath())), value.get("base64Str"));
    }

    @Test
    public void listsKeepOneSelectionAndTheSearchBoxClearsFromItsIcon() {
        send("openMapSelect", pick(false));
        MapSelectActivity picker = open(MapSelectActivity.class, main.getNextStartedActivityForResult().intent);
        RecyclerView pois = picker.findViewById(ViewIds.poiList);
        // Row 1 is picked below; row 0 starts as another place.
        assertEquals("天安门城楼", rowName(pois, 1).getText().toString());

        ((View) rowName(pois, 1).getParent().getParent()).performClick();
        // Only the picked row shows its selection icon; the one that led before is hidden.
        assertEquals(View.GONE, selectionIcon(pois, 0).getVisibility());
        assertEquals(View.VISIBLE, selectionIcon(pois, 1).getVisibility());
        // The picked place becomes the map's centre, whose nearest place now heads the list.
        idleFor(400);
        assertEquals("天安门城楼", rowName(pois, 0).getText().toString());

        picker.findViewById(ViewIds.searchBar).performClick();
        EditText search = picker.findViewById(ViewIds.searchBox);
        // The box is focused before typing, as it would be under a user's finger.
        search.requestFocus();
        search.setText("外");
        // Index 2 is the right drawable (left, top, right, bottom); it appears once the box holds
        // text.
        assertNotNull(search.getCompoundDrawables()[2]);
        // The explicit layout fixes the box's width at 800, so the touch position below lands at a
        // known spot.
        search.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        search.layout(0, 0, 800, 120);
        long t = SystemClock.uptimeMillis();
        // Aims 4 px left of where the right padding starts, inside the area where the end drawable
        // is drawn.
        float x = 800 - search.getPaddingRight() - 4;
        // Only an up event goes in, straight to onTouchEvent, so the box must clear itself on
        // ACTION_UP.
        search.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 60, 0));
        assertEquals("", search.getText().toString());
        // With the text gone, the clear icon is removed again.
        assertNull(search.getCompoundDrawables()[2]);
    }

    /**
     * Calls rowName for its layout pass alone, so the holder at that position exists before the
     * icon is looked up.
     */
    private static View selectionIcon(RecyclerView list, int position) {
        rowName(list, position);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(ViewIds.selectionIconId);
    }

    @Test
    public void leavingThePickerAnswersNullAndASecondPickWaitsForTheFirst() {
        AppHarness.Reply reply = send("openMapSelect", pick(false));
        ShadowActivity.IntentForResult request = main.getNextStartedActivityForResult();
        // While the first pick is open, a second openMapSelect fails at once with this message,
        // and the first reply stays pending.
        assertEquals("地图选点进行中", send("openMapSelect", pick(false)).errorMessage);
        MapSelectActivity picker = open(MapSelectActivity.class, request.intent);

        // Back finishes the picker with no place picked.
        picker.findViewById(ViewIds.backButton).performClick();
        returnResult(request, picker);

        // Leaving completes the first call with success(null): done, no value and no error code.
        assertTrue(reply.done);
        assertNull(reply.value);
        assertNull(reply.errorCode);
    }

    @Test
    public void detailShowsTheAddressAndConfirmOffersTheSystemMap() {
        Map<String, Object> args = new HashMap<>();
        args.put("desLatitude", "31.245180");
        args.put("desLongitude", "121.497370");
        args.put("city", "上海市");
        AppHarness.Reply reply = send("openMapDetail", args);
        // The detail screen is started without asking for a result, so the call completes as soon
        // as it is sent.
        assertTrue(reply.done);
        MapSelectedActivity detail = open(MapSelectedActivity.class, main.getNextStartedActivity());

        assertEquals("上海市黄浦区中山东一路1号",
            ((TextView) detail.findViewById(R.id.iv_display_details_name)).getText().toString());
        assertEquals("外滩附近0米", ((TextView) detail.findViewById(R.id.iv_display_details_details)).getText().toString());

        detail.findViewById(R.id.ll_check_current_position_btn).performClick();
        // The confirm opens a chooser dialog; it is the latest dialog shown.
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        TextView systemMap = findText(chooser.getWindow().getDecorView(), "系统地图");
        assertNotNull(systemMap);
        systemMap.performClick();
        Intent geo = shadowOf(detail).getNextStartedActivity();
        // The coordinates are written as doubles, so 31.245180 prints as 31.24518 and 121.497370
        // as 121.49737. The label in brackets is the detail line shown above.
        assertEquals("geo:31.24518,121.49737?q=31.24518,121.49737(外滩附近0米)", geo.getDataString());
    }

    /**
     * Searches depth first, the view itself before its children and children in index order, and
     * returns the first match or null. contentEquals compares the characters alone, so a styled
     * text still matches.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
