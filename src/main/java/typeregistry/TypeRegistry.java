/*
 * Maps classes to EncoderProvider instances. find returns the first registered provider whose
 * class equals or is a supertype of the requested type, or null when there is none. Entries are
 * searched in order of registration under the registry's lock, so earlier registrations take
 * precedence.
 */
package typeregistry;

import app.imageload.EncoderProvider;

import java.util.ArrayList;
import java.util.List;

public class TypeRegistry {
    public final List<TypeEntry<?>> entries = new ArrayList<>();

    public synchronized <T> void register(Class<T> type, EncoderProvider handler) {
        entries.add(new TypeEntry<>(type, handler));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> EncoderProvider<T> find(Class<T> type) {
        // Reading the size once is enough, because the lock held by find keeps register from
        // growing the list during the loop.
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            TypeEntry<?> entry = entries.get(i);
            if (entry.matches(type)) {
                return (EncoderProvider<T>) entry.handler;
            }
        }
        return null;
    }

    public static final class TypeEntry<T> {
        public final Class<T> type;
        public final EncoderProvider<T> handler;

        public TypeEntry(Class<T> type, EncoderProvider<T> handler) {
            this.type = type;
            this.handler = handler;
        }

        public boolean matches(Class<?> targetType) {
            return type.isAssignableFrom(targetType);
        }
    }
}
