/*
 * Keeps FileEncoder instances keyed by class, and find returns the first one whose registered
 * class is the requested type or a supertype of it. Because order of registration decides, an
 * earlier supertype entry wins over a later, more specific one. find returns null when nothing
 * matches, and both methods synchronize on the registry.
 */
package typeregistry;

import app.imageload.FileEncoder;

import java.util.ArrayList;
import java.util.List;

public class HandlerRegistry {
    public final List<HandlerEntry<?>> entries = new ArrayList<>();

    public synchronized <T> void register(Class<T> type, FileEncoder handler) {
        entries.add(new HandlerEntry<>(type, handler));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> FileEncoder<T> find(Class<T> type) {
        for (HandlerEntry<?> entry : entries) {
            if (entry.matches(type)) {
                return (FileEncoder<T>) entry.handler;
            }
        }
        return null;
    }

    public static final class HandlerEntry<T> {
        public final Class<T> type;
        public final FileEncoder<T> handler;

        public HandlerEntry(Class<T> type, FileEncoder<T> handler) {
            this.type = type;
            this.handler = handler;
        }

        public boolean matches(Class<?> targetType) {
            return type.isAssignableFrom(targetType);
        }
    }
}
