package dispatch;

import java.lang.reflect.InvocationTargetException;

/**
 * Closes a resource of no known type through its public close() method; a resource without one
 * throws IllegalArgumentException, and what close() throws is thrown as it is.
 */
public final class FallbackCloser {

    public static void close(Object resource) throws Throwable {
        try {
            resource.getClass().getMethod("close").invoke(resource);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalArgumentException(resource.getClass() + " can not be closed", e);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
