package com.mivorio.dev377547.app659475;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is (uri and type) and what the screens show about it.
 * Parcelable, so it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from. The names are the strings of the track type resource
     * array. A FEED track is a podcast feed (RSS) whose items become REMOTE_FILE tracks.
     */
    public enum Type {
        REMOTE_FILE,
        ASSET,
        LOCAL_FILE,
        LIVE_STREAM,
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Fills the fields of a new item; fields left null stay null. */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String date;
        public int durationSeconds;
        public Type type;

        public Builder() {
        }

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.date = date;
            item.durationSeconds = durationSeconds;
            item.type = type;
            return item;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String description;
    /** The date as the feed wrote it; DateParser reads it. */
    public String date;
    public String uri;
    public Type type;
    public int durationSeconds;

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.description = in.readString();
            item.date = in.readString();
            item.uri = in.readString();
            String typeName = in.readString();
            item.type = (typeName != null) ? Type.valueOf(typeName) : null;
            item.durationSeconds = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    AudioItem() {
    }

    /** An item with no uri and no type, which is the same as no real track. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.equals(b));
    }

    public boolean isRemote() {
        return (type == Type.REMOTE_FILE) || (type == Type.LIVE_STREAM) || (type == Type.FEED);
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a remote file can be downloaded into the cache: a live stream has no end. */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean isLiveStream() {
        return (type != null) && type.isLiveStream();
    }

    /** The same track: the same audio source, whatever the other fields say. */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri) && (type == other.type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri)
                && (type == other.type)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(date, other.date)
                && (durationSeconds == other.durationSeconds);
    }

    @Override
    public int hashCode() {
        return ((uri != null) ? uri.hashCode() : 0) * 31 + ((type != null) ? type.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(description);
        out.writeString(date);
        out.writeString(uri);
        out.writeString((type != null) ? type.name() : null);
        out.writeInt(durationSeconds);
    }
}
