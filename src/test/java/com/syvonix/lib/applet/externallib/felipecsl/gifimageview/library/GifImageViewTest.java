/*
 * Decodes a fixed one-frame GIF, gives it to a GifImageView under Robolectric's native graphics,
 * and checks that the width and height are read from the GIF bytes as soon as setGif returns. The
 * main looper is idled by hand after each step, so any work the view has posted runs before the
 * drawable is checked, and no drawable appears until start is called.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A cover image's GIF: its size is read from the bytes and frames show once it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifImageViewTest {
    // a 2x1 GIF, one frame
    private static final byte[] GIF = Base64.decode(
            "R0lGODlhAgABAIAAAP8AAAAA/yH5BAAAAAAALAAAAAACAAEAAAICBAoAOw==", Base64.DEFAULT);

    @Test
    public void showsFramesOnlyAfterStart() {
        GifImageView view = new GifImageView(RuntimeEnvironment.getApplication());
        view.setGif(GIF);
        assertEquals(2, view.getGifWidth());
        assertEquals(1, view.getGifHeight());
        // Idling runs whatever setGif posted to the main thread, so the null drawable below shows
        // that setting the GIF alone puts no frame on the view.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        view.start();
        // Once playback has started, idling again lets the posted frame update reach the view
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view.getDrawable());
        // Stops the playback started above, so it does not run on past the test.
        view.stop();
    }
}
