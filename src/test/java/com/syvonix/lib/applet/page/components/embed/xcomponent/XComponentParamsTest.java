/*
 * Checks how XComponentParams.Companion.fromJson turns the page's insert JSON, the app info and a
 * page path into parameters. Present fields and style values are read through, absent parts fall
 * back to defaults, and text that is not JSON yields null.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.client.FinAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An XComponent's insert parameters as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class XComponentParamsTest {
    private final FinAppInfo info = new FinAppInfo();

    @Test
    public void readsTheComponentAndItsStyle() {
        // The page path is not part of the JSON; getPagePath returns the third argument as passed.
        XComponentParams p = XComponentParams.Companion.fromJson(
                "{\"xComponentId\":\"x1\",\"tag\":\"map\",\"id\":\"m\",\"data\":{\"k\":1},"
                        + "\"style\":{\"width\":120,\"height\":80.5}}", info, "pages/index");
        assertEquals("x1", p.getXComponentId());
        assertEquals("map", p.getTag());
        assertEquals(1, p.getData().optInt("k"));
        assertEquals(120f, p.getStyle().getWidth(), 0f);
        assertEquals(80.5f, p.getStyle().getHeight(), 0f);
        assertEquals("pages/index", p.getPagePath());
    }

    @Test
    public void missingPartsTakeTheirDefaultsAndBadJsonGivesNull() {
        // Here "data" is a number, yet getData still gives an empty object. With no style at all
        // the width reads 0, while a style object that lacks a width gives NaN.
        XComponentParams p = XComponentParams.Companion.fromJson("{\"data\":5}", info, "p");
        assertEquals(0, p.getData().length());
        assertEquals(0f, p.getStyle().getWidth(), 0f);
        assertTrue(Float.isNaN(XComponentParams.Companion.fromJson(
                "{\"style\":{\"height\":1}}", info, "p").getStyle().getWidth()));
        assertNull(XComponentParams.Companion.fromJson("not json", info, "p"));
    }
}
