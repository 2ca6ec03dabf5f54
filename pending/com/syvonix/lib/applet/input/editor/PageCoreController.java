package com.syvonix.lib.applet.input.editor;

import ae.l_2;

import com.syvonix.lib.applet.page.KeyboardHeightListener;

/**
 * Bridge between text editors and a page. It also receives keyboard height changes through
 * KeyboardHeightListener.
 */
public interface PageCoreController extends KeyboardHeightListener {

    void sendToPageView(String event, String param);

    void sendToWebView(String event, String param);

    void sendToServiceView(String event, String param);

    void sendToPage(String event, String param);

    void sendKeyboardEvent(String event, String param);

    void sendInputEvent(String event, String param);

    void sendEditorState(String event, String param);

    /**
     * Both arguments are boxed and may be null.
     */
    void updateKeyboardHeight(Float height, Integer duration);

    void notifyEditorEvent(String event, String param);

    void registerEditor(BaseTextEditor editor);

    l_2 getPendingState();

    long nextInputId();

    void onResume();

    void onPause();

    void onDestroy();

    void clearAll();

    void release();

    /**
     * Looked up by a code string. findEditorById below uses a separate id key.
     */
    TextEditorEditText findEditor(String code);

    TextEditorEditText findEditorById(String id);

    int getEditorCount();

    PageCoreView getPageCoreView();

}
