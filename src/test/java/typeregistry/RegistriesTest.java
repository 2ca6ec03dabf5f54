/*
 * Tests the type-keyed registries and caches used for image loading. HandlerRegistry returns the
 * first handler registered for a supertype of the asked class, and TypeRegistry returns the
 * handler for a resource class. KeyedRegistry keeps decoders in named buckets, and the bucket
 * order decides the search order. MultiClassCache and TypeListCache store results under a key of
 * three classes, and MultiClassCache marks a cached miss so it can be told apart from no entry.
 */
package typeregistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.imageload.EncoderProvider;
import app.imageload.FileEncoder;
import app.imageload.Options;
import app.imageload.ResourceDecoder;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.LoadPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RegistriesTest {

    @Test
    public void encodersAreFoundForTheirDataClassInRegistrationOrder() {
        HandlerRegistry encoders = new HandlerRegistry();
        FileEncoder<InputStream> streams = (data, file, options) -> true;
        FileEncoder<Object> anything = (data, file, options) -> false;
        // InputStream is registered before Object, so a FileInputStream matches the stream encoder
        // even though Object also accepts it.
        encoders.register(InputStream.class, streams);
        encoders.register(Object.class, anything);

        assertSame(streams, encoders.find(FileInputStream.class));
        assertSame(anything, encoders.find(String.class));
        // An empty registry answers null instead of throwing.
        assertNull(new HandlerRegistry().find(String.class));

        TypeRegistry resourceEncoders = new TypeRegistry();
        EncoderProvider<byte[]> bytes = new EncoderProvider<byte[]>() {
            @Override public EncodeStrategy getEncoder(Options options) { return EncodeStrategy.SOURCE; }
            @Override public boolean encode(Resource<byte[]> data, File file, Options options) { return true; }
        };
        resourceEncoders.register(byte[].class, bytes);
        // String has no entry, so find answers null.
        assertSame(bytes, resourceEncoders.find(byte[].class));
        assertNull(resourceEncoders.find(String.class));
    }

    @Test
    public void decodersAreSearchedInBucketOrderWhichPrioritiesChange() {
        KeyedRegistry decoders = new KeyedRegistry();
        ResourceDecoder<InputStream, String> a = decoder();
        ResourceDecoder<InputStream, StringBuilder> b = decoder();
        ResourceDecoder<File, String> c = decoder();
        decoders.register("a", a, InputStream.class, String.class);
        decoders.register("b", b, InputStream.class, StringBuilder.class);
        decoders.register("c", c, File.class, String.class);

        // FileInputStream is an InputStream, and String and StringBuilder are both CharSequences,
        // so a and b match in bucket order. c is left out because File is not a supertype of
        // FileInputStream.
        assertEquals(Arrays.asList(a, b), decoders.getEntries(FileInputStream.class, CharSequence.class));
        assertEquals(Arrays.asList(String.class, StringBuilder.class),
                decoders.getRegisteredTypes(InputStream.class, Object.class));
        // The asked data class must be a subtype of the registered one, and Object is neither an
        // InputStream nor a File, so nothing matches.
        assertTrue(decoders.getEntries(Object.class, String.class).isEmpty());

        // The named keys go first in the given order, including the unknown x. The remaining keys
        // a and c follow in their previous order, so b's decoder is now found before a's.
        decoders.reorderKeys(Arrays.asList("b", "x"));
        assertEquals(Arrays.asList("b", "x", "a", "c"), decoders.keys);
        assertEquals(Arrays.asList(b, a), decoders.getEntries(InputStream.class, Object.class));
    }

    @Test
    public void cachesKeepHitsAndMarkMisses() {
        MultiClassCache paths = new MultiClassCache();
        assertNull(paths.get(InputStream.class, String.class, String.class));
        // Putting null records a miss. get then returns a marker LoadPath instead of null, and
        // isEmptyResult recognises it.
        paths.put(InputStream.class, String.class, String.class, null);
        LoadPath<InputStream, String, String> miss = paths.get(InputStream.class, String.class, String.class);
        assertTrue(paths.isEmptyResult(miss));
        // A null from get means nothing was cached, which is different from a cached miss.
        assertFalse(paths.isEmptyResult(null));

        TypeListCache types = new TypeListCache();
        List<Class<?>> listed = Collections.singletonList(String.class);
        types.put(InputStream.class, Object.class, String.class, listed);
        assertSame(listed, types.get(InputStream.class, Object.class, String.class));
        // A different first class makes a different key.
        assertNull(types.get(File.class, Object.class, String.class));
    }

    /**
     * These decoders accept everything and decode to null; only their identity and their
     * registered classes matter to these tests.
     */
    private static <T, Z> ResourceDecoder<T, Z> decoder() {
        return new ResourceDecoder<T, Z>() {
            @Override public boolean handles(T source, Options options) { return true; }
            @Override public Resource<Z> decode(T source, int width, int height, Options options) { return null; }
        };
    }
}
