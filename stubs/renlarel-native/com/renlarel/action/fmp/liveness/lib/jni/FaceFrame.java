// Part of the stand-ins for the liveness SDK's native detectors (RenlaRelActionLiveDetector and
// RenlaRelFMPLiveDetector): what they read from a camera frame. An NV21 frame's luma plane (its
// first width*height bytes) is measured in plain Java: the mean of the centre box (the face), of
// the border around it, and of the centre box's upper, lower, left and right halves.
package com.renlarel.action.fmp.liveness.lib.jni;

final class FaceFrame {
    /** Quality answers, as the screens' tip table reads them. */
    static final int QUALITY_OK = 0;
    static final int QUALITY_NO_FACE = 1;
    static final int QUALITY_TOO_DARK = 2;
    static final int QUALITY_TOO_BRIGHT = 3;

    final int[] rect;
    final int centre;
    final int border;
    final int upper;
    final int lower;
    final int left;
    final int right;

    FaceFrame(byte[] frame, int width, int height) {
        int x0 = width / 4;
        int y0 = height / 4;
        int x1 = width - x0;
        int y1 = height - y0;
        rect = new int[]{x0, y0, x1 - x0, y1 - y0};
        int midX = width / 2;
        int midY = height / 2;
        long all = 0;
        long c = 0, u = 0, lo = 0, l = 0, r = 0;
        int nc = 0, nu = 0, nlo = 0, nl = 0, nr = 0;
        int pixels = Math.min(width * height, frame == null ? 0 : frame.length);
        for (int i = 0; i < pixels; i++) {
            int v = frame[i] & 0xff;
            all += v;
            int x = i % width;
            int y = i / width;
            if (x < x0 || x >= x1 || y < y0 || y >= y1) {
                continue;
            }
            c += v;
            nc++;
            if (y < midY) {
                u += v;
                nu++;
            } else {
                lo += v;
                nlo++;
            }
            if (x < midX) {
                l += v;
                nl++;
            } else {
                r += v;
                nr++;
            }
        }
        centre = mean(c, nc);
        int outside = pixels - nc;
        border = mean(all - c, outside);
        upper = mean(u, nu);
        lower = mean(lo, nlo);
        left = mean(l, nl);
        right = mean(r, nr);
    }

    private static int mean(long sum, int count) {
        return count == 0 ? 0 : (int) (sum / count);
    }

    /** A face stands out from the border; a dark or bright one is refused. */
    int quality() {
        if (Math.abs(centre - border) < 20) {
            return QUALITY_NO_FACE;
        }
        if (centre < 40) {
            return QUALITY_TOO_DARK;
        }
        if (centre > 220) {
            return QUALITY_TOO_BRIGHT;
        }
        return QUALITY_OK;
    }

    /** The frame's luma plane, flipped left to right. */
    static byte[] mirror(byte[] frame, int width, int height) {
        byte[] out = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[y * width + x] = frame[y * width + (width - 1 - x)];
            }
        }
        return out;
    }
}
