package id3.frames;

import android.os.Parcel;
import android.os.Parcelable;

import util.NullSafety;

/**
 * Holds a URL link frame whose id comes from the caller rather than being fixed.
 */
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
        // The id is written first, so it must be read first, before the other fields.
        super(NullSafety.nonNull(in.readString()));
        // Description may be null; only id and url go through NullSafety.nonNull.
        description = in.readString();
        url = NullSafety.nonNull(in.readString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || UrlLinkFrame.class != obj.getClass()) return false;

        UrlLinkFrame other = (UrlLinkFrame) obj;
        // The id is part of equality, so links with the same url but different ids differ.
        return id.equals(other.id)
                && NullSafety.equal(description, other.description)
                && NullSafety.equal(url, other.url);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + id.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return id + ": url=" + url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(description);
        dest.writeString(url);
    }
}
