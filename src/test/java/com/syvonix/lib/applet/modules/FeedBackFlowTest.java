/*
 * Drives the feedback screens end to end under Robolectric, against the StoreFixture's local
 * server. openTheApplet starts FinAppHomeActivity with the fixture's config. Each test then walks
 * from screen to screen with next(), which reads the intent the current activity started and
 * builds the next activity from it. Submissions finish asynchronously, so the tests poll the
 * server's recorded feedback or the started intents, idling the main looper, until a ten-second
 * deadline. The fixture is created before each test and closed after it.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.IntentsKt;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitSuccessActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackTypeListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The feedback flow from the applet screen (opened with the SDK launcher's intent, behind the
 * sdk-key check): the entry's rows, the type list, the form submitted to the local store, the
 * submitted page.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedBackFlowTest {
    private StoreFixture store;
    private FinAppHomeActivity home;

    @Before
    public void openTheApplet() throws Exception {
        store = new StoreFixture();
        // The environment config is set before the home activity is built, so the screen starts
        // with the fixture's config.
        FinAppEnv.setFinAppConfig(store.config);
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppType("release");
        info.setFinStoreConfig(store.store);
        // The extras match the launcher's intent: the app id, the FinAppInfo serialised with the
        // shared Gson instance, and a session id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "demo")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        home = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
    }

    @After
    public void close() {
        store.close();
    }

    /** The screen the given one started, opened with the intent it was started with. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric removes the intent from its queue here, so each started screen can be taken
        // only once. The class check fails early if the flow went to another screen.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // visible() attaches the window, so clicks and layout work on the new screen.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    private FeedBackAppletActivity entry() {
        IntentsKt.startFeedBackApplet(home, "demo");
        return next(home, FeedBackAppletActivity.class);
    }

    private void tapType(Activity list, int position) {
        RecyclerView types = list.findViewById(R.id.rv_question_types);
        // A RecyclerView creates no rows until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null. The tall 2000-pixel layout gives room for
        // the rows being tapped.
        types.measure(0, 0);
        types.layout(0, 0, 480, 2000);
        types.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void aComplaintGoesFromTypeToStoreToTheSubmittedPage() throws Exception {
        FeedBackAppletActivity entry = entry();
        entry.findViewById(R.id.ll_report).performClick();
        FeedBackTypeListActivity list = next(entry, FeedBackTypeListActivity.class);
        RecyclerView types = list.findViewById(R.id.rv_question_types);
        // The complaint list holds 11 types. Position 0 is the pornographic one, which the form
        // then shows as its question type.
        assertEquals(11, types.getAdapter().getItemCount());

        tapType(list, 0);
        FeedBackSubmitActivity form = next(list, FeedBackSubmitActivity.class);
        assertEquals(form.getString(R.string.fin_applet_fdbk_type_pornographic),
                ((TextView) form.findViewById(R.id.tv_question_type)).getText().toString());
        ((EditText) form.findViewById(R.id.et_content)).setText("  bad pictures  ");
        form.findViewById(R.id.btn_submit).performClick();
        long end = System.currentTimeMillis() + 10_000;
        // Waits up to ten seconds for the server to record a body. The same deadline also bounds
        // the wait for the success screen below.
        while (store.server.feedback.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, store.server.feedback.size());
        JsonObject body = JsonParser.parseString(store.server.feedback.get(0)).getAsJsonObject();
        assertEquals("demo", body.get("appId").getAsString());
        // The content field is itself a JSON string inside the body, so it is parsed a second
        // time.
        JsonObject content = JsonParser.parseString(body.get("content").getAsString()).getAsJsonObject();
        assertEquals("complaint", content.get("questionType").getAsString());
        assertEquals("PORNOGRAPHIC", content.get("questionSubType").getAsString());
        assertEquals("bad pictures", content.get("content").getAsString());

        Intent success = null;
        // The success screen is started through the main looper, so the looper is idled until its
        // intent appears.
        while (success == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            success = Shadows.shadowOf(form).getNextStartedActivity();
        }
        assertEquals(FeedBackSubmitSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("complaint", success.getStringExtra("QUESTION_TYPE"));
        // Reaching the submitted page finishes every earlier screen of the flow.
        assertTrue(entry.isFinishing() && list.isFinishing() && form.isFinishing());
    }

    @Test
    public void aDysfunctionListsItsOwnTypesAndASuggestionSkipsTheList() {
        FeedBackAppletActivity entry = entry();
        entry.findViewById(R.id.ll_function_error).performClick();
        FeedBackTypeListActivity list = next(entry, FeedBackTypeListActivity.class);
        // The dysfunction list has its own 8 types. Tapping position 4 starts the form with the
        // CRASH sub-type key.
        assertEquals(8, ((RecyclerView) list.findViewById(R.id.rv_question_types)).getAdapter().getItemCount());
        tapType(list, 4);
        assertEquals("CRASH", Shadows.shadowOf(list).getNextStartedActivity().getStringExtra("QUESTION_SUB_TYPE_KEY"));

        entry.findViewById(R.id.ll_suggestion).performClick();
        // A suggestion skips the type list: the form opens directly from the entry with an empty
        // sub-type.
        FeedBackSubmitActivity form = next(entry, FeedBackSubmitActivity.class);
        assertEquals("proSuggestion", form.getIntent().getStringExtra("QUESTION_TYPE"));
        assertEquals("", form.getIntent().getStringExtra("QUESTION_SUB_TYPE_KEY"));
    }

    @Test
    public void nothingIsSentWithoutWordsAndAFailedSubmitStaysOnTheForm() throws Exception {
        IntentsKt.startFeedBackSubmit$default(home, "demo", "proSuggestion", null, 4, null);
        FeedBackSubmitActivity form = next(home, FeedBackSubmitActivity.class);
        form.findViewById(R.id.btn_submit).performClick();
        // With no content, nothing is sent and the form shows the content hint as a toast instead.
        assertEquals(form.getString(R.string.fin_applet_fdbk_content_hint), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the next submit has to fail.
        store.server.stop();
        ((EditText) form.findViewById(R.id.et_content)).setText("more colours");
        form.findViewById(R.id.btn_submit).performClick();
        // The button is disabled while a submit is in flight and enabled again once it fails; the
        // loop below waits for that.
        assertFalse(form.findViewById(R.id.btn_submit).isEnabled());
        long end = System.currentTimeMillis() + 10_000;
        while (!form.findViewById(R.id.btn_submit).isEnabled() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(form.findViewById(R.id.btn_submit).isEnabled());
        assertTrue(store.server.feedback.isEmpty());
        // There is no success screen and no finish, so the form stays open for another try.
        assertNull(Shadows.shadowOf(form).getNextStartedActivity());
        assertFalse(form.isFinishing());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string, returning null
     * if there is none; it finds the album choice in the sheet by its label.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aPictureFromTheAlbumGoesToTheNetDiskAndItsPathWithTheWords() throws Exception {
        IntentsKt.startFeedBackSubmit$default(home, "demo", "proSuggestion", null, 4, null);
        FeedBackSubmitActivity form = next(home, FeedBackSubmitActivity.class);
        RecyclerView images = form.findViewById(R.id.rv_img);
        images.measure(0, 0);
        images.layout(0, 0, 480, 400);
        // The "add" cell: the album or the camera, then the system's picker.
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_img).performClick();
        // The sheet opened by the add cell is the latest dialog Robolectric recorded.
        Dialog sheet = ShadowDialog.getLatestDialog();
        withText(sheet.getWindow().getDecorView(), form.getString(R.string.fin_applet_album)).performClick();
        // The album choice starts a GET_CONTENT picker for a result. The test answers that request
        // itself with a file Uri.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = new File(form.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8x8 PNG is enough to give the form a decodable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Shadows.shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        long end = System.currentTimeMillis() + 10_000;
        // The picked picture is added asynchronously, growing the adapter from its single add cell
        // to 2 items.
        while (images.getAdapter().getItemCount() < 2 && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, images.getAdapter().getItemCount());

        ((EditText) form.findViewById(R.id.et_content)).setText("see the picture");
        form.findViewById(R.id.btn_submit).performClick();
        // This loop reuses the earlier deadline, so the two waits together take at most ten
        // seconds.
        while (store.server.feedback.isEmpty() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, store.server.netDisk.size());
        JsonObject body = JsonParser.parseString(store.server.feedback.get(0)).getAsJsonObject();
        JsonObject content = JsonParser.parseString(body.get("content").getAsString()).getAsJsonObject();
        // The image entry in the content equals the key the net disk stored the upload under, so
        // the picture was uploaded before the feedback carrying its path was sent.
        assertEquals(store.server.netDisk.keySet().iterator().next(), content.getAsJsonArray("images").get(0).getAsString());
    }
}
