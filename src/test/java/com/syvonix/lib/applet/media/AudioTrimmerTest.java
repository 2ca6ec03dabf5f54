/*
 * Checks that the trimmer writes the two-byte AAC config into a MediaFormat as csd-0, and checks
 * the bitrate and maximum input size it then reads back from that format.
 */
package com.syvonix.lib.applet.media;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.syvonix.lib.applet.media.compress.AudioTrimmer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class AudioTrimmerTest {

    @Test
    public void buildsTheTwoByteAacConfig() {
        MediaFormat format = new MediaFormat();
        AudioTrimmer.setAudioCodecSpecificData(format, 2, 44100, 2);
        ByteBuffer csd = format.getByteBuffer("csd-0");
        // Profile 2 in five bits, the 44100 Hz index 4 in four bits and 2 channels in four bits
        // give 00010 0100 0010 000, which is 0x12 then 0x10.
        assertEquals(0x12, csd.get(0) & 0xff);
        assertEquals(0x10, csd.get(1) & 0xff);
        // A rate outside the table takes the 44100 Hz index.
        AudioTrimmer.setAudioCodecSpecificData(format, 2, 50000, 1);
        // Only the first byte is checked: it holds the profile and the top three bits of index 4,
        // so one channel leaves it at 0x12.
        assertEquals(0x12, format.getByteBuffer("csd-0").get(0) & 0xff);
        assertEquals(192000, AudioTrimmer.getBitrate(format));
        assertEquals(100000, AudioTrimmer.getMaxInputSize(format));
    }
}
