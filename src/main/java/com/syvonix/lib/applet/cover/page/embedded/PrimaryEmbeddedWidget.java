package com.syvonix.lib.applet.cover.page.embedded;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.input.editor.TextEditorEditText;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget;

import java.util.Map;

/**
 * Resolves its editor by code through findEditor.
 */
public final class PrimaryEmbeddedWidget extends EmbeddedWidgetView {
    public PrimaryEmbeddedWidget(PageCore pageCore, Map<String, String> params, IEmbeddedWidget localWidget) {
        super(pageCore, params, localWidget);
        if (pageCore == null) throw null;
        if (params == null) throw null;
        if (localWidget == null) throw null;
    }

    @Override
    public TextEditorEditText createEmbeddedView(String inputStyle) {
        // The inputStyle string is passed on unchanged: the input's show parameters, which make or find its embedded editor.
        if (inputStyle == null) throw null;
        return getTextEditorManager().showInput(inputStyle);
    }
}
