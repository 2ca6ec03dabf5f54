/*
 * Holds the ID3 MLLT (MPEG location lookup table) frame and moves it through a Parcel. It carries
 * the spacing between references in frames, bytes and milliseconds, plus per-reference byte and
 * millisecond deviation arrays. The Parcel constructor must read exactly the order writeToParcel
 * writes: three ints, then the byte-deviation array, then the millisecond-deviation array. equals
 * and hashCode compare the arrays by content, keeping the two consistent.
 */
package id3.frames;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import androidx.media3.common.util.Util;

public final class MpegLocationFrame extends Id3Frame {
    /**
     * Android rebuilds instances through this static CREATOR, which delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MpegLocationFrame> CREATOR = new Parcelable.Creator<MpegLocationFrame>() {
        @Override public MpegLocationFrame createFromParcel(Parcel in) {
            return new MpegLocationFrame(in);
        }

        @Override public MpegLocationFrame[] newArray(int size) {
            return new MpegLocationFrame[size];
        }
    };

    public final int framesBetweenReferences;
    public final int bytesBetweenReferences;
    public final int millisecondsBetweenReferences;
    /**
     * Both arrays are stored as passed in; the constructor does not copy them.
     */
    public final int[] bytesDeviations;
    public final int[] millisecondsDeviations;

    public MpegLocationFrame(
            int framesBetweenReferences,
            int bytesBetweenReferences,
            int millisecondsBetweenReferences,
            int[] bytesDeviations,
            int[] millisecondsDeviations) {
        super("MLLT");
        this.framesBetweenReferences = framesBetweenReferences;
        this.bytesBetweenReferences = bytesBetweenReferences;
        this.millisecondsBetweenReferences = millisecondsBetweenReferences;
        this.bytesDeviations = bytesDeviations;
        this.millisecondsDeviations = millisecondsDeviations;
    }

    public MpegLocationFrame(Parcel in) {
        super("MLLT");
        // These reads must stay in the same order as the writes in writeToParcel, or fields
        // receive each other's values.
        framesBetweenReferences = in.readInt();
        bytesBetweenReferences = in.readInt();
        millisecondsBetweenReferences = in.readInt();
        // createIntArray yields null when a null array was written, so both arrays go through
        // Util.castNonNull.
        bytesDeviations = Util.castNonNull(in.createIntArray());
        millisecondsDeviations = Util.castNonNull(in.createIntArray());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        MpegLocationFrame other = (MpegLocationFrame) obj;

        // Arrays.equals compares element by element and treats two null arrays as equal.
        return (framesBetweenReferences == other.framesBetweenReferences
                && bytesBetweenReferences == other.bytesBetweenReferences
                && millisecondsBetweenReferences == other.millisecondsBetweenReferences
                && Arrays.equals(bytesDeviations, other.bytesDeviations)
                && Arrays.equals(millisecondsDeviations, other.millisecondsDeviations));
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields equals compares, so frames that are equal always produce the
        // same hash.
        int result = 17;
        result = 31 * result + framesBetweenReferences;
        result = 31 * result + bytesBetweenReferences;
        result = 31 * result + millisecondsBetweenReferences;
        result = 31 * result + Arrays.hashCode(bytesDeviations);
        result = 31 * result + Arrays.hashCode(millisecondsDeviations);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(framesBetweenReferences);
        dest.writeInt(bytesBetweenReferences);
        dest.writeInt(millisecondsBetweenReferences);
        dest.writeIntArray(bytesDeviations);
        dest.writeIntArray(millisecondsDeviations);
    }
}
