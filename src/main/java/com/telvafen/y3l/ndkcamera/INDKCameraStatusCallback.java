/*
 * Reports the camera becoming available or becoming unavailable.
 */
package com.telvafen.y3l.ndkcamera;

public interface INDKCameraStatusCallback {

        void onCameraAvaliable();

        void onCameraUnAvaliable();
    }
