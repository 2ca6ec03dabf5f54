package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;

import com.syvonix.mop.plugins.maps.widget.SearchEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/** The location picker's search box: the keyboard's search key hands the typed keyword over, other keys do not. */
@RunWith(RobolectricTestRunner.class)
public class SearchEditTextTest {

    @Test
    public void onlyTheSearchActionHandsTheKeywordOver() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        SearchEditText box = new SearchEditText(activity);
        List<String> keywords = new ArrayList<>();
        box.setOnSearchListener(k -> {
            keywords.add(k);
            return Unit.INSTANCE;
        });
        box.setText("Coffee");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("Coffee"), keywords);
    }
}
