/*
 * Releases an arbitrary object with the call that fits its type. AutoCloseable objects are closed,
 * executors go to ExecutorCloser, and TypedArray is recycled. MediaMetadataRetriever and MediaDrm
 * are released, and anything else goes to FallbackCloser. The checks run in order and the first
 * match wins. Any Throwable, checked or not, is rethrown unchanged.
 */
package dispatch;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public abstract class ResourceCloser {

    public static void close(Object obj) {
        try {
            // AutoCloseable is tested first, so an object that implements it is closed even if a
            // later branch also matches its type.
            if (obj instanceof AutoCloseable) {
                ((AutoCloseable) obj).close();
                return;
            }
            if (obj instanceof ExecutorService) {
                ExecutorCloser.close((ExecutorService) obj);
                return;
            }
            if (obj instanceof TypedArray) {
                ((TypedArray) obj).recycle();
                return;
            }
            if (obj instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) obj).release();
                return;
            }
            if (obj instanceof MediaDrm) {
                ((MediaDrm) obj).release();
                return;
            }
            FallbackCloser.close(obj);
        } catch (Throwable throwable) {
            // The throw keyword is only for the compiler; sneakyThrow itself throws the original
            // throwable.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows the original throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
