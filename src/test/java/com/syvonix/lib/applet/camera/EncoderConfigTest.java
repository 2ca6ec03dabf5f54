/*
 * Checks that the audio and video encoder configs take their settings from a request and then fit
 * them into codec capabilities built with Robolectric's shadow builder. The caps helper turns a
 * mime type and string key-value pairs into audio or video capabilities. Each test compares the
 * resulting bitrate, sample rate, size and frame rate against fixed numbers that follow from those
 * capability ranges.
 */
package com.syvonix.lib.applet.camera;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.syvonix.lib.applet.media.audio.AudioConfig;
import com.syvonix.lib.applet.media.audio.SimpleAudioConfig;
import com.syvonix.lib.applet.media.config.video.VideoConfig;
import com.syvonix.lib.applet.media.config.video.VideoConfig2;
import com.syvonix.lib.applet.utils.CanvasSize;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;

/** The audio and video encoder configs fit the request into what the codec supports. */
@RunWith(RobolectricTestRunner.class)
public class EncoderConfigTest {

    /**
     * keyValues alternates key and value, so it must hold an even count; each pair is stored in
     * the format as a string, as in "bitrate-range" then "8000-48000".
     */
    private static Object caps(String mime, String... keyValues) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        for (int i = 0; i < keyValues.length; i += 2) format.setString(keyValues[i], keyValues[i + 1]);
        CodecCapabilitiesBuilder builder =
                CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true);
        // An audio mime returns AudioCapabilities at once. Any other mime gets one AVC baseline
        // profile at level 3.1 and the surface colour format before its video capabilities are
        // built. Callers cast the Object result to the type that matches the mime.
        if (mime.startsWith("audio/")) return builder.build().getAudioCapabilities();
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        return builder.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .build().getVideoCapabilities();
    }

    @Test
    public void audioBitrateComesFromTheRequestClampedToTheCodec() throws Exception {
        MediaCodecInfo.AudioCapabilities audio =
                (MediaCodecInfo.AudioCapabilities) caps("audio/mp4a-latm", "bitrate-range", "8000-48000");
        // With a null request the config takes the top of the codec's 8000-48000 range, 48000, and
        // a sample rate of 44100 Hz.
        AudioConfig byDefault = new SimpleAudioConfig(null).createConfig(audio);
        assertEquals(48000, byDefault.getBitrate());
        assertEquals(44100, byDefault.getSampleRate());
        // The requested 32000 lies inside the range, so it is used unchanged.
        JSONObject asked = new JSONObject("{\"data\":{\"audioBitrate\":32000}}");
        assertEquals(32000, new SimpleAudioConfig(asked).createConfig(audio).getBitrate());
    }

    @Test
    public void videoSizeIsEvenedAndFittedAndRateFollowsQuality() {
        MediaCodecInfo.VideoCapabilities video = (MediaCodecInfo.VideoCapabilities) caps("video/avc",
                "size-range", "2x2-640x480",
                "alignment", "2x2", "bitrate-range", "1-1500000", "frame-rate-range", "1-60");
        // 333 is odd and the alignment is 2x2, so the width rises to 334 while 360 already fits.
        // Quality 1 yields 1000000 bps and 30 fps here.
        VideoConfig2 small = new VideoConfig(new CanvasSize(333, 360), 1).createConfig(video);
        assertEquals(334, small.getWidth());
        assertEquals(360, small.getHeight());
        assertEquals(1000000, small.getBitrate());
        assertEquals(30, small.getFrameRate());
        // 800 x 1000 is beyond the 640x480 limit, so it is brought down to 640 x 478, which is
        // within range and even. Quality 0 yields 1468416 bps, which is 640 x 478 x 4.8 and under
        // the 1500000 cap, at 24 fps.
        VideoConfig2 big = new VideoConfig(new CanvasSize(800, 1000), 0).createConfig(video);
        assertEquals(640, big.getWidth());
        assertEquals(478, big.getHeight());
        assertEquals(1468416, big.getBitrate());
        assertEquals(24, big.getFrameRate());
    }
}
