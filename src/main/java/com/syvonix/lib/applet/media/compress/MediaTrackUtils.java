package com.syvonix.lib.applet.media.compress;

import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * Finds a media file's tracks by kind.
 */
public final class MediaTrackUtils {

    private MediaTrackUtils() {
    }

    /** The index of the first audio (or video) track, or -1 if there is none. */
    public static int findTrackIndex(MediaExtractor extractor, boolean audio) {
        String prefix = audio ? "audio/" : "video/";
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
