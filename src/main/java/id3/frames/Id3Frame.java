package id3.frames;

import android.os.Parcelable;

/**
 * Base of the ID3 frames: the four-character frame id, and the Parcelable contract the frames
 * write themselves through.
 */
public abstract class Id3Frame implements Parcelable {

    public final String id;

    public Id3Frame(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return id;
    }
}
