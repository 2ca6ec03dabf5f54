/*
 * Builds FeedBackSubmitSuccessActivity directly from an intent that carries only QUESTION_TYPE and
 * checks which title it chooses. It then checks that FeedBackBaseActivity.Companion.finishAll
 * finishes every one of these screens still open. Two activities are opened in the same test, so
 * finishAll can be seen closing more than one.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.modules.feedback.FeedBackBaseActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitSuccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feedback flow's end: the submitted page tells a complaint from other feedback; finishAll closes the flow's screens. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackSubmitSuccessActivityTest {

    private Activity open(String questionType) {
        return Robolectric.buildActivity(FeedBackSubmitSuccessActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedBackSubmitSuccessActivity.class)
                        .putExtra("QUESTION_TYPE", questionType)).setup().get();
    }

    private String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_submit_success_title)).getText().toString();
    }

    @Test
    public void aComplaintHasItsOwnWordingAndFinishAllClosesTheFlow() {
        // "complaint" gets its own successful-complaint title, while "proSuggestion" gets the
        // general has-been-submitted title.
        Activity complaint = open("complaint");
        Activity suggestion = open("proSuggestion");
        assertEquals(complaint.getString(R.string.fin_applet_fdbk_report_complaint_successful), title(complaint));
        assertEquals(suggestion.getString(R.string.fin_applet_fdbk_report_has_been_submitted), title(suggestion));
        // Checked before finishAll, so the later assertions show that finishAll, not the setup,
        // finished the screen.
        assertFalse(complaint.isFinishing());

        FeedBackBaseActivity.Companion.finishAll();
        assertTrue(complaint.isFinishing());
        assertTrue(suggestion.isFinishing());
    }
}
