/*
 * Covers typed options with defaults, how stored option values feed a disk cache key digest,
 * removal, and equality by key. It also checks HttpException's message and status, rewinding a
 * ByteBuffer, and a byte array resource.
 */
package app.imageload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import data.buffer.ByteArrayResource;
import data.buffer.ByteBufferRewinder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class OptionsTest {

    /**
     * QUALITY defaults to 90. Its updater writes the key's UTF-8 bytes and then the value as a
     * single byte, so 50 becomes the byte 50.
     */
    private static final Option<Integer> QUALITY = Option.create("quality", 90,
            (keyBytes, value, digest) -> {
                digest.update(keyBytes);
                digest.update(value.byteValue());
            });

    @Test
    public void storedValuesGoIntoTheCacheKeyAndDefaultsStandIn() throws Exception {
        Options options = new Options();
        assertEquals(90, options.get(QUALITY));
        // put returns the Options, so calls chain. The "tag" option is made with Option.of and has
        // no updater.
        options.put(QUALITY, 50).put(Option.of("tag"), "x");
        assertEquals(50, options.get(QUALITY));

        MessageDigest actual = MessageDigest.getInstance("SHA-256");
        options.updateDiskCacheKey(actual);
        // The expected digest is exactly "quality" followed by byte 50. This shows the "tag"
        // option adds nothing to the key and the stored 50 is used, not the default.
        MessageDigest expected = MessageDigest.getInstance("SHA-256");
        expected.update("quality".getBytes(StandardCharsets.UTF_8));
        expected.update((byte) 50);
        assertArrayEquals(expected.digest(), actual.digest());

        // After removal, a keyless Option.of has no default, so the lookup gives null.
        assertNull(options.remove(Option.of("quality")).get(Option.of("quality")));
        // Options compare equal by key alone, whatever their default or updater.
        assertEquals(Option.of("quality"), QUALITY);
    }

    @Test
    public void httpFailureCarriesItsStatus() {
        HttpException e = new HttpException(404);
        assertEquals("Http request failed, status code: 404", e.getMessage());
        assertEquals(404, e.statusCode);
    }

    @Test
    public void buffersRewindAndBytesAreHeldAsGiven() throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {1, 2, 3});
        // The position is moved to 2 so that the rewind has something to reset.
        buffer.position(2);
        ByteBuffer back = (ByteBuffer) new ByteBufferRewinder.Factory().build(buffer).rewindAndGet();
        assertSame(buffer, back);
        assertEquals(0, back.position());

        byte[] bytes = {7, 7};
        ByteArrayResource resource = new ByteArrayResource(bytes);
        // The resource hands back the same array it was given.
        assertSame(bytes, resource.get());
        assertEquals(2, resource.getSize());
    }
}
