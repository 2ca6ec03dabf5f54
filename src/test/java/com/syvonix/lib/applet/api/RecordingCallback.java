/*
 * Stands in for a call's ICallback and records each answer as a string. getEvent returns null, and
 * the two startActivity methods do nothing.
 */
package com.syvonix.lib.applet.api;

import android.content.Intent;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The JS side's answer channel of one call: each answer is recorded as "ok|fail|cancel json". */
public class RecordingCallback implements ICallback {
    /**
     * Answers in arrival order; a fail or cancel without a result is recorded as the bare word.
     */
    public final List<String> answers = new ArrayList<>();

    @Override
    public void onSuccess(JSONObject result) {
        answers.add("ok " + result);
    }

    @Override
    public void onFail() {
        answers.add("fail");
    }

    @Override
    public void onFail(JSONObject result) {
        // When a result is given, it follows the word after one space.
        answers.add("fail " + result);
    }

    @Override
    public void onCancel() {
        answers.add("cancel");
    }

    @Override
    public void onCancel(JSONObject result) {
        answers.add("cancel " + result);
    }

    @Override
    public Event getEvent() {
        return null;
    }

    @Override
    public void startActivity(Intent intent) {
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
    }
}
