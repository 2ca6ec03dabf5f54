/*
 * Caches LoadPath results by the triple of data, resource and transcode class. put stores a
 * missing path as the shared EMPTY sentinel. This lets callers tell a cached miss (isEmptyResult
 * is true) from a triple that was never stored (get returns null). Map access synchronizes on the
 * map, and get recycles one lookup key through an atomic slot.
 */
package typeregistry;

import androidx.collection.ArrayMap;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class MultiClassCache {
    // Stored in place of a missing load path so that misses are cached as well.
    public static final LoadPath<Object, Object, Object> EMPTY = new LoadPath<>(
            Object.class,
            Object.class,
            Object.class,
            Collections.<DecodePath<Object, Object, Object>>singletonList(
                    new DecodePath<>(
                            Object.class,
                            Object.class,
                            Object.class,
                            Collections.emptyList(),
                            new UnitTranscoder<>(),
                            null)),
            null);
    public final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache = new ArrayMap<>();
    // Lookup key reused between calls to avoid allocating one per lookup.
    public final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();

    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(
            Class<Data> dataClass,
            Class<TResource> resourceClass,
            Class<Transcode> transcodeClass) {
        MultiClassKey key = buildKey(dataClass, resourceClass, transcodeClass);
        LoadPath<Data, TResource, Transcode> cached;
        synchronized (cache) {
            cached = (LoadPath<Data, TResource, Transcode>) cache.get(key);
        }
        // The key is handed back for reuse only after the map read is done; a concurrent get that
        // finds the slot empty meanwhile builds its own key.
        reusableKey.set(key);
        return cached;
    }

    public final MultiClassKey buildKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        // Taking the key out of the slot gives this caller sole use of it while set mutates it.
        MultiClassKey key = reusableKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    public boolean isEmptyResult(LoadPath<?, ?, ?> path) {
        return EMPTY.equals(path);
    }

    public void put(
            Class<?> dataClass,
            Class<?> resourceClass,
            Class<?> transcodeClass,
            LoadPath<?, ?, ?> loadPath) {
        synchronized (cache) {
            // A new key is stored instead of the reusable one, because later lookups mutate the
            // reusable key and would corrupt this map entry.
            cache.put(
                    new MultiClassKey(dataClass, resourceClass, transcodeClass),
                    loadPath != null ? loadPath : EMPTY);
        }
    }
}
