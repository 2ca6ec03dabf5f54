/*
 * Opens the cast device popup over the host activity and checks what its device list shows and
 * what picking a device does. setUp builds the popup controller around a bottom bar controller
 * this class keeps, creates a devices popup for a 5000 ms clip, shows it, and after one simulated
 * second takes the latest dialog and its device RecyclerView. Tests then feed devices into the
 * shared DLNA handler, advance the main looper, and read the adapter's items, the bar's state and
 * whether the dialog still shows.
 */
package com.syvonix.lib.applet.media.video.cast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.drakeet.multitype.MultiTypeAdapter;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.media.video.cast.DLNACastHandler;
import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper;
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * The video cast popup over a launched applet's screen, with its real host (behind the sdk-key
 * check; no line of the program opens it yet): devices from the cast engine's stand-in, one picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class CastPopupTest {

    /**
     * Held by the test so it can read the connecting state and visibility the popup sets after a
     * device is picked.
     */
    private final CastingBottomBarUIController bar = new CastingBottomBarUIController();
    private Dialog sheet;
    private RecyclerView list;
    private BridgeHost host;

    @Before
    public void setUp() throws Exception {
        host = new BridgeHost();
        CastPopupUIController popup = new CastPopupUIController(host.getActivity(), host.app, bar);
        popup.init();
        popup.createDevicesPopup(true, new VideoData("https://media.test/clip.mp4", "clip", 5000L));
        popup.showPopup();
        // Runs the work posted while showing, so the dialog exists before getLatestDialog reads
        // it.
        idle(1000);
        sheet = ShadowDialog.getLatestDialog();
        list = sheet.findViewById(R.id.rv_fin_cast_devices);
    }

    @After
    public void close() {
        host.close();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<?> items() {
        return ((MultiTypeAdapter) list.getAdapter()).getItems();
    }

    @Test
    public void noDeviceFoundThenClosed() {
        assertTrue(sheet.isShowing());
        // With no device offered for 10 s, the list holds a single title item reading "No device
        // found".
        idle(10_000);
        assertEquals(1, items().size());
        assertEquals("No device found", ((CastTitleItem) items().get(0)).getTitle());
        sheet.findViewById(R.id.iv_fin_cast_close).performClick();
        idle(0);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void offeredDeviceListedAndChosen() {
        DLNACastHandler engine = DLNACastHandlerHelper.INSTANCE.getDlnaCastHandler();
        CastMediaDevice tv = new CastMediaDevice("tv1", "Living room TV", "MediaRenderer");
        // The MediaServer device is offered too but not listed: the list ends up with only the
        // title and the TV.
        engine.addDevice(new CastMediaDevice("nas", "NAS", "MediaServer"));
        engine.addDevice(tv);
        idle(0);
        assertEquals(2, items().size());
        assertEquals("Devices to connect", ((CastTitleItem) items().get(0)).getTitle());
        assertSame(tv, ((CastDeviceItem) items().get(1)).getDevice());

        // RecyclerView binds no view holders before measure and layout, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(0);
        // Picking a device sets the bar to connecting and shows it, hands the clip's URL to the
        // handler as the cast video, records the device and closes the sheet.
        assertEquals(CastingBottomBarUIController.State.CONNECTING, bar.getState());
        assertFalse(bar.isHidden());
        assertEquals("https://media.test/clip.mp4", engine.getCastVideo().getPath());
        assertSame(tv, CastPopupUIController.Companion.getCastingDev());
        assertFalse(sheet.isShowing());
    }
}
