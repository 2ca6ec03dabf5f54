/*
 * Groups ResourceDecoder entries into buckets named by string keys and answers lookups by data and
 * resource class. keys holds the bucket order, entriesByKey holds the buckets, and
 * getOrCreateBucket keeps the two in step. Lookups walk keys in order, so reorderKeys changes
 * which decoders come first.
 */
package typeregistry;

import app.imageload.ResourceDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyedRegistry {

    public final List<String> keys = new ArrayList<>();
    public final Map<String, List<KeyedEntry<?, ?>>> entriesByKey = new HashMap<>();

    public synchronized <T, R> void register(
            String key, ResourceDecoder factory, Class<T> dataClass, Class<R> resourceClass) {
        List<KeyedEntry<?, ?>> entries = getOrCreateBucket(key);
        entries.add(new KeyedEntry<>(dataClass, resourceClass, factory));
    }

    public synchronized <T, R> List<ResourceDecoder<T, R>> getEntries(
            Class<T> dataClass, Class<R> resourceClass) {
        List<ResourceDecoder<T, R>> result = new ArrayList<>();
        // Buckets are visited in key order and entries within a bucket in order of registration,
        // so the result follows that priority.
        for (String key : keys) {
            List<KeyedEntry<?, ?>> bucket = entriesByKey.get(key);
            // A key added by reorderKeys without a registered bucket has no map entry and is
            // skipped.
            if (bucket == null) {
                continue;
            }
            for (KeyedEntry<?, ?> entry : bucket) {
                if (entry.handles(dataClass, resourceClass)) {
                    result.add((ResourceDecoder<T, R>) entry.factory);
                }
            }
        }
        return result;
    }

    public final synchronized List<KeyedEntry<?, ?>> getOrCreateBucket(String key) {
        if (!keys.contains(key)) {
            keys.add(key);
        }
        List<KeyedEntry<?, ?>> bucket = entriesByKey.get(key);
        if (bucket == null) {
            bucket = new ArrayList<>();
            entriesByKey.put(key, bucket);
        }
        return bucket;
    }

    public synchronized <T, R> List<Class<R>> getRegisteredTypes(
            Class<T> dataClass, Class<R> resourceClass) {
        List<Class<R>> result = new ArrayList<>();
        for (String key : keys) {
            List<KeyedEntry<?, ?>> bucket = entriesByKey.get(key);
            if (bucket == null) {
                continue;
            }
            for (KeyedEntry<?, ?> entry : bucket) {
                if (entry.handles(dataClass, resourceClass)
                        && !result.contains(entry.resourceClass)) {
                    result.add((Class<R>) entry.resourceClass);
                }
            }
        }
        return result;
    }

    // Prioritized keys come first; the remaining keys keep their previous order.
    public synchronized void reorderKeys(List<String> prioritizedKeys) {
        List<String> remaining = new ArrayList<>(keys);
        keys.clear();
        // Prioritized keys are added even if they were never registered. For example, keys [a, b,
        // c] reordered with [c] become [c, a, b].
        for (String key : prioritizedKeys) {
            keys.add(key);
        }
        for (String key : remaining) {
            if (!prioritizedKeys.contains(key)) {
                keys.add(key);
            }
        }
    }

    public static class KeyedEntry<T, R> {
        public final Class<T> dataClass;
        public final Class<R> resourceClass;
        public final ResourceDecoder factory;

        public KeyedEntry(Class<T> dataClass, Class<R> resourceClass, ResourceDecoder factory) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.factory = factory;
        }

        /**
         * The registered data class must be a supertype of the requested data class, while the
         * requested resource class must be a supertype of the registered one. For example, an
         * entry for (Object, Integer) handles a request for (String, Number) but not one for
         * (String, Long).
         */
        public boolean handles(Class<?> data, Class<?> resource) {
            return dataClass.isAssignableFrom(data) && resource.isAssignableFrom(resourceClass);
        }
    }
}
