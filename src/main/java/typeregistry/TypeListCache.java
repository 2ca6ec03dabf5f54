/*
 * Caches the list of registered resource classes for each data, resource and transcode class
 * triple; get returns null for a triple that was never stored. Lookups borrow one recycled key
 * from an atomic slot, while put stores a newly built key so that map keys never change
 * afterwards.
 */
package typeregistry;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import androidx.collection.ArrayMap;

import com.bumptech.glide.util.MultiClassKey;

public class TypeListCache {
    public final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();
    public final ArrayMap<MultiClassKey, List<Class<?>>> cache = new ArrayMap<>();

    public List<Class<?>> get(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        MultiClassKey key = reusableKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey(dataClass, resourceClass, transcodeClass);
        } else {
            // A borrowed key is overwritten in place; no other get holds it while it is out of the
            // slot.
            key.set(dataClass, resourceClass, transcodeClass);
        }

        List<Class<?>> cached;
        synchronized (cache) {
            cached = (List<Class<?>>) cache.get(key);
        }

        reusableKey.set(key);
        return cached;
    }

    public void put(
            Class<?> dataClass,
            Class<?> resourceClass,
            Class<?> transcodeClass,
            List<Class<?>> registeredResourceClasses) {
        synchronized (cache) {
            cache.put(
                    new MultiClassKey(dataClass, resourceClass, transcodeClass),
                    registeredResourceClasses);
        }
    }
}
