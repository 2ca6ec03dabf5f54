package com.syvonix.lib.applet.media.compress;

/**
 * Hears how far a compression or trim has come, as a fraction from 0 to 1.
 */
public interface CompressListener {
    void onProgress(float progress);
}
