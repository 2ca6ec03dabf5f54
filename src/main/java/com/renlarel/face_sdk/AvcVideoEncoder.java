/*
 * Sets up an H.264 MediaCodec encoder for recording. prepare picks a codec through a chain of
 * fallbacks and uses selectColorFormat to choose a color format the codec lists. It then
 * configures size, bit rate, 25 fps and a key-frame interval, starts the codec and notifies the
 * listener. release closes the encoder's Logger before the base class release runs.
 */
package com.renlarel.face_sdk;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

public class AvcVideoEncoder extends MediaEncoder {
	public Logger log;
	public AvcVideoEncoder(final Mp4Recorder muxerWrapper, final Listener listener, final int width, final int height) {
        super(muxerWrapper, listener);
        this.width = width;
        this.height = height;
        this.log = Logger.create("MediaVideoEncoder");
    }

    /**
     * Returns the first entry of the codec's colorFormats that is 19, 21 or the TI packed
     * semi-planar constant, or 0 when none matches. The thread priority is raised only around the
     * capability query and is restored in finally even if the query throws.
     */
    public static final int selectColorFormat(final MediaCodecInfo codecInfo, final String mimeType) {
        final MediaCodecInfo.CodecCapabilities caps;
        try {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            caps = codecInfo.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        int result = 0;
        for (int i = 0; i < caps.colorFormats.length; i++) {
            final int colorFormat = caps.colorFormats[i];
			if(colorFormat ==  19 ||
			        colorFormat == 21 ||
			        colorFormat ==  MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar /* 2130706688 */) {
				result = colorFormat;
                break;
			}
        }
        return result;
    }

    @Override
    public void prepare() throws IOException {
        // Resets per-recording state, so a re-prepared encoder starts with no track, no
        // end-of-stream and not capturing.
        trackIndex = -1;
        eosReceived = false;
        mIsCapturing = false;
        try {
            // Tries the codec named c2.android.avc.encoder first. If the LivenessSession singleton
            // flags it as unsupported, it is released and replaced by the default AVC encoder for
            // the MIME type.
            if((codec = MediaCodec.createByCodecName("c2.android.avc.encoder")) == null)
                return;
            if(!LivenessSession.SingletonHolder.instance.c2AvcEncoderSupported) {
                codec.release();
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            }
            colorFormat = selectColorFormat(codec.getCodecInfo(), MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch(Throwable t) {
            try {
                if((codec = MediaCodec.createByCodecName("OMX.google.h264.encoder")) == null)
                    return;
                if(!LivenessSession.SingletonHolder.instance.googleH264EncoderSupported) {
                    codec.release();
                    codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                }
                colorFormat = selectColorFormat(codec.getCodecInfo(), MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch(Throwable t2) {
                MediaCodec temp = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                codec = temp;
                if(temp == null)
                    return;
                colorFormat = selectColorFormat(temp.getCodecInfo(), MediaFormat.MIMETYPE_VIDEO_AVC);
            }
        }
        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // The float product is cast to int before halving: for 640x480, 640 × 13.333334 × 480 ≈
        // 4096000, halved to 2048000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int)(width * 13.333334F * height) / 2);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // KEY_I_FRAME_INTERVAL is in seconds, so at 25 fps a key frame is requested every 250
        // frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        final Listener listener = this.listener;
        if (listener != null) {
			// Listener exceptions are swallowed, so prepare still returns normally with the codec
			// already started.
			try {
                listener.onPrepared(this);
			} catch (final Exception e) {
            }
        }
    }

    @Override
    public void release() {
        // Nulling the field after closing means a second release call skips closing the logger
        // again.
        final Logger log = this.log;
        if (log != null) {
            log.close();
            this.log = null;
        }
        super.release();
    }
}
