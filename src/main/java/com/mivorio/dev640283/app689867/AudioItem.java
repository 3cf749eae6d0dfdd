package com.mivorio.dev640283.app689867;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset path under the playlist's folder for an asset,
 * and a web address for the other kinds.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, one per word of the AudioNNNNNN_track_types arrays.
     */
    public enum Source {
        /**
         * Parcels carry these by name(), so renaming a constant makes valueOf throw on items
         * parcelled under the old name.
         */
        ASSET, URL, STREAM, PLAYLIST;

        /**
         * A live stream: it has no end and no file to download.
         */
        public boolean isStream() {
            return this == STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order: title, description, uri, source name, then
            // artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /**
     * An item that stands for no track, so it is the same as no entry of a playlist.
     */
    public static AudioItem empty() {
        // Blank title and uri, so isSameAs matches it only against another blank item.
        return new AudioItem("", "", "", Source.ASSET);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // True for two nulls; a null and an item are never the same.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only a remote audio file can go into the download cache.
     */
    public boolean isDownloadable() {
        return source == Source.URL;
    }

    /**
     * Anything but an asset has an address worth showing to the user.
     */
    public boolean showUrl() {
        return source != Source.ASSET;
    }

    /**
     * The same track: same address and title, even in another copy of the playlist.
     */
    public boolean isSameAs(AudioItem other) {
        // Description, source and tags are ignored; TextUtils.equals treats two nulls as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        // source must not be null, as name() is called on it.
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }
}
