package nl.nordato.apps;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's uri is a file name in the playlist's asset folder;
 * every other track's uri is a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the track-type arrays name, in lower case: asset, remote, live and feed.
     */
    public enum Type {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Reads a track-type array entry, such as "asset".
         */
        public static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Type.REMOTE, "", "", "");

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return !isAsset();
    }

    /**
     * A URL is worth sharing; an asset's file name is not.
     */
    public boolean sharesUrl() {
        return isRemote();
    }

    public boolean isSame(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSame(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
