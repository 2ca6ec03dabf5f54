/*
 * Opens a home activity for applet app1 with a default config and the launcher's extras, then
 * creates a SearchEditText on it whose listener collects each keyword it receives. After the text
 * is set, a DONE action and then a SEARCH action are sent. The list must hold "Coffee" exactly
 * once, which means only SEARCH passed the text on.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.mop.plugins.maps.widget.SearchEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The location picker's search box, in the applet's screen (opened behind the sdk-key check with
 * the launcher's intent): the keyboard's search key hands the typed keyword over, other keys do not.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchEditTextTest {

    @Test
    public void onlyTheSearchActionHandsTheKeywordOver() {
        // The environment's config is set first, before the activity the box uses as its context
        // is built.
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        info.setAppType("release");
        // The app info travels as its Gson JSON, and its id matches the EXTRA_APP_ID extra.
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                        .putExtra("EXTRA_APP_ID", "app1")
                        .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                        .putExtra("sessionId", "s1")).setup().get();
        SearchEditText box = new SearchEditText(activity);
        List<String> keywords = new ArrayList<>();
        // The listener is a Kotlin function type, so the Java lambda has to return Unit.INSTANCE.
        box.setOnSearchListener(k -> {
            keywords.add(k);
            return Unit.INSTANCE;
        });
        box.setText("Coffee");
        // If DONE also handed the text over, the list would hold "Coffee" twice and the comparison
        // below would fail.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("Coffee"), keywords);
    }
}
