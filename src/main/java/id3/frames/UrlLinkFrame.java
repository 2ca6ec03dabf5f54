/*
 * Holds an ID3 URL link frame whose frame id comes from the caller, so one class serves whatever
 * id is passed in. It carries an optional description and the URL. Frames are parcelled as id,
 * description, url, and the Parcel constructor reads them back in that order.
 */
package id3.frames;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.util.Util;

public final class UrlLinkFrame extends Id3Frame {
    public static final Parcelable.Creator<UrlLinkFrame> CREATOR = new Parcelable.Creator<UrlLinkFrame>() {
        @Override public UrlLinkFrame createFromParcel(Parcel in) {
            return new UrlLinkFrame(in);
        }

        @Override public UrlLinkFrame[] newArray(int size) {
            return new UrlLinkFrame[size];
        }
    };

    public final String description;
    public final String url;

    public UrlLinkFrame(String id, String description, String url) {
        super(id);
        this.description = description;
        this.url = url;
    }

    public UrlLinkFrame(Parcel in) {
        // The id is read first because the superclass constructor needs it before any field is
        // set; this matches the write order.
        super(Util.castNonNull(in.readString()));
        // Description may be null; only id and url go through Util.castNonNull.
        description = in.readString();
        url = Util.castNonNull(in.readString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || UrlLinkFrame.class != obj.getClass()) return false;

        UrlLinkFrame other = (UrlLinkFrame) obj;
        // id is dereferenced directly, while description and url are compared null-tolerantly.
        return id.equals(other.id)
                && Util.areEqual(description, other.description)
                && Util.areEqual(url, other.url);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + id.hashCode();
        // Null description or url hashes as 0, consistent with the null-tolerant comparisons in
        // equals.
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The description is left out; only id and url are printed.
        return id + ": url=" + url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is what the Parcel constructor relies on when reading.
        dest.writeString(id);
        dest.writeString(description);
        dest.writeString(url);
    }
}
