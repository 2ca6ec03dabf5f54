/*
 * Receives one camera frame as raw bytes with its width and height.
 */
package com.telvafen.y3l.ndkcamera;

public interface ICameraFrameCallback {
        void onGetCameraFrame(byte[] frame, int width, int height);
    }
