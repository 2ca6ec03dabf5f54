/*
 * Checks whether two software H.264 encoders can be created by name and records each result in one
 * of the owner session's two flags. The two checks are independent. Any Throwable, including the
 * exception createByCodecName throws for a name the device lacks, sets that flag to false.
 */
package com.renlarel.face_sdk;

import android.media.MediaCodec;

public class CodecProbeTask implements Runnable {

    public final LivenessSession owner;

    public CodecProbeTask(LivenessSession owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            MediaCodec encoder = MediaCodec.createByCodecName("c2.android.avc.encoder");
            owner.c2AvcEncoderSupported = DeviceUtil.isCodecSupported(encoder);
        } catch (Throwable ex) {
            owner.c2AvcEncoderSupported = false;
        }

        try {
            MediaCodec mediaCodec = MediaCodec.createByCodecName("OMX.google.h264.encoder");
            owner.googleH264EncoderSupported = DeviceUtil.isCodecSupported(mediaCodec);
        } catch (Throwable t) {
            owner.googleH264EncoderSupported = false;
        }
    }
}
