/*
 * Declares what a page core's text-input controller offers: methods taking a params string and a
 * callback id to update, show or remove inputs and text areas, keyboard show, hide and dismiss,
 * scroll adjustment, selection and focused-input queries, resume, pause and destroy hooks, and
 * lookups that return the editor for an input or text area. Through the extended listener it also
 * receives keyboard height changes.
 */
package com.syvonix.lib.applet.input.editor;

import kotlin.Pair;

import com.syvonix.lib.applet.page.KeyboardHeightListener;

public interface PageCoreController extends KeyboardHeightListener {

    void updateInput(String params, String callbackId);

    void updateNativeInput(String params, String callbackId);

    void updateNativeTextArea(String params, String callbackId);

    void removeNativeInput(String params, String callbackId);

    void removeNativeTextArea(String params, String callbackId);

    void updateTextAreaBridge(String params, String callbackId);

    void showTextAreaKeyboard(String params, String callbackId);

    void adjustScroll(Float translationY, Integer scrollYBy);

    void showKeyboard(String params, String callbackId);

    void setCurrentEditor(BaseTextEditor editor);

    Pair<Integer, Integer> getSelection();

    long getFocusedInputId();

    void onResume();

    void onPause();

    void onDestroy();

    void dismissKeyboard();

    void hideKeyboard();

    /**
     * Looked up by the input's show params. showTextArea below does the same for a text area.
     */
    TextEditorEditText showInput(String params);

    TextEditorEditText showTextArea(String params);

    int getScrolledDelta();

    PageCoreView getPageCoreView();

}
