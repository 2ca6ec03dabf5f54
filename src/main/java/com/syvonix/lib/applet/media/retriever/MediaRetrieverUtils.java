/*
 * Releases a MediaMetadataRetriever, through ResourceCloser on Android Q and later and through
 * release() on older versions. Any Throwable is printed and swallowed, so callers never see a
 * failure.
 */
package com.syvonix.lib.applet.media.retriever;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import androidx.annotation.NonNull;

import dispatch.ResourceCloser;

public final class MediaRetrieverUtils {

    public static final void releaseRetriever(@NonNull MediaMetadataRetriever retriever) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ResourceCloser.close(retriever);
            } else {
                retriever.release();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
