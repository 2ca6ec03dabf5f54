/*
 * Checks that three ID3 frame classes (MLLT, PRIV and URL link frames) come back equal after being
 * written to and read from an Android Parcel, which Robolectric provides on the JVM. It also
 * checks that equals and hashCode compare contents and ids, and what toString shows.
 */
package id3.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Id3FramesTest {

    @Test
    public void framesComeBackFromAParcelEqual() {
        MpegLocationFrame mllt = new MpegLocationFrame(2, 418, 26, new int[] {1, 2}, new int[] {3, 4});
        PrivateFrame priv = new PrivateFrame("owner", new byte[] {9, 8});
        UrlLinkFrame wxxx = new UrlLinkFrame("WXXX", null, "http://example.org");

        assertEquals(mllt, roundTrip(mllt, MpegLocationFrame.CREATOR));
        assertEquals(priv, roundTrip(priv, PrivateFrame.CREATOR));
        UrlLinkFrame back = roundTrip(wxxx, UrlLinkFrame.CREATOR);
        assertEquals(wxxx, back);
        assertEquals("WXXX", back.id);
        // The null description must come back as null.
        assertNull(back.description);
    }

    @Test
    public void equalityComparesContentsIdsAndNullOwners() {
        // The arrays are separate instances, so equal hashes show that the hash uses the array
        // contents, not array identity.
        assertEquals(new MpegLocationFrame(1, 2, 3, new int[] {4}, new int[] {5}).hashCode(),
                new MpegLocationFrame(1, 2, 3, new int[] {4}, new int[] {5}).hashCode());
        // Null owners on both sides must still compare equal.
        assertEquals(new PrivateFrame(null, new byte[] {1}), new PrivateFrame(null, new byte[] {1}));
        assertNotEquals(new UrlLinkFrame("WOAR", null, "u"), new UrlLinkFrame("WXXX", null, "u"));
        assertEquals("MLLT", new MpegLocationFrame(0, 0, 0, new int[0], new int[0]).id);
        assertEquals("PRIV: owner=o", new PrivateFrame("o", new byte[0]).toString());
        // The description "d" does not appear in the URL frame's text.
        assertEquals("WOAR: url=u", new UrlLinkFrame("WOAR", "d", "u").toString());
    }

    private static <T extends Parcelable> T roundTrip(T frame, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            frame.writeToParcel(parcel, 0);
            // Reading must start where writing started, so the position is rewound before the
            // creator reads.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // Recycling in finally returns the Parcel to its pool even when reading throws.
            parcel.recycle();
        }
    }
}
