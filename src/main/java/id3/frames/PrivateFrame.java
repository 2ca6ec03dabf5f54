/*
 * Holds an ID3 PRIV frame: an owner string and an opaque byte payload. The Parcel constructor
 * reads the string and then the byte array, matching the order writeToParcel writes them.
 */
package id3.frames;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import androidx.media3.common.util.Util;

public final class PrivateFrame extends Id3Frame {
    public static final Parcelable.Creator<PrivateFrame> CREATOR = new Parcelable.Creator<PrivateFrame>() {
        @Override public PrivateFrame createFromParcel(Parcel in) {
            return new PrivateFrame(in);
        }

        @Override public PrivateFrame[] newArray(int size) {
            return new PrivateFrame[size];
        }
    };

    public final String owner;
    /**
     * The payload is stored as passed in; the constructor does not copy it.
     */
    public final byte[] privateData;

    public PrivateFrame(String owner, byte[] privateData) {
        super("PRIV");
        this.owner = owner;
        this.privateData = privateData;
    }

    public PrivateFrame(Parcel in) {
        super("PRIV");
        this.owner = Util.castNonNull(in.readString());
        this.privateData = Util.castNonNull(in.createByteArray());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Requires the exact PrivateFrame class.
        if (obj == null || PrivateFrame.class != obj.getClass()) return false;

        PrivateFrame other = (PrivateFrame) obj;
        // Util.areEqual accepts null owners, and the payload is compared by content.
        return Util.areEqual(owner, other.owner)
                && Arrays.equals(privateData, other.privateData);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // A null owner hashes as 0, matching the null-tolerant owner comparison in equals.
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(privateData);
        return result;
    }

    @Override
    public String toString() {
        // Prints only id and owner; the payload bytes are left out.
        return id + ": owner=" + owner;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(owner);
        dest.writeByteArray(privateData);
    }
}
