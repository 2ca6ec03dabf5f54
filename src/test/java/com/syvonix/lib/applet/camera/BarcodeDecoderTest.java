/*
 * Tests for BarcodeDecoder on 120x120 ARGB frames built from a ZXing QR matrix. The default
 * decoder from the holder reads both a dark-on-light code and an inverted one. A decoder made with
 * its second flag false, or a plain white frame, yields null.
 */
package com.syvonix.lib.applet.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvonix.lib.applet.camera2.BarcodeDecoder;
import com.syvonix.lib.applet.camera2.DefaultDecoderHolderKt;

import org.junit.Test;

/** A QR frame decodes, dark-on-light or inverted; a frame without a code gives null. */
public class BarcodeDecoderTest {

    private static int[] qr(String text, boolean inverted) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        int[] argb = new int[120 * 120];
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                // A pixel is black when the module is set and inverted is false, or when the
                // module is unset and inverted is true. For example, a set module in an inverted
                // frame is white.
                argb[y * 120 + x] = (m.get(x, y) != inverted) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return argb;
    }

    @Test
    public void decodesPlainAndInvertedQr() throws Exception {
        BarcodeDecoder decoder = DefaultDecoderHolderKt.getDefaultDecoderHolder().invoke();
        Result plain = decoder.decode(120, 120, qr("camera-qr", false));
        assertEquals("camera-qr", plain.getText());
        assertEquals(BarcodeFormat.QR_CODE, plain.getBarcodeFormat());
        assertEquals("inverted", decoder.decode(120, 120, qr("inverted", true)).getText());
    }

    @Test
    public void qrOffAndBlankFramesGiveNull() throws Exception {
        assertNull(new BarcodeDecoder(true, false).decode(120, 120, qr("camera-qr", false)));
        int[] blank = new int[120 * 120];
        java.util.Arrays.fill(blank, 0xFFFFFFFF);
        assertNull(new BarcodeDecoder(true, true).decode(120, 120, blank));
    }
}
