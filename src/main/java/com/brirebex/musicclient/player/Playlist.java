/*
 * Holds an ordered, parcelable list of MusicTrack with a selection cursor, where -1 means nothing
 * is selected. select, next, prev and random move the cursor; next and prev wrap around the ends.
 * Removals shift the cursor so it stays on the same track where it can, and getSelectedIndex
 * clamps any value past the end. Tracks can be found by music ID, or by path, then topic ID, then
 * music ID. The parcel holds the cursor, the count and then each track.
 */
package com.brirebex.musicclient.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

public class Playlist implements Parcelable {
    /**
     * Removals can push this past the end; getSelectedIndex pulls it back in range when read.
     */
    private int selected = -1;

    private ArrayList<MusicTrack> mPlaylist = new ArrayList<MusicTrack>();

    public Playlist() {
        super();
    }

    public boolean isEmpty() {
        return (mPlaylist.size() == 0);
    }

    public void clear() {
        mPlaylist.clear();
        selected = -1;
    }

    /**
     * Accepts only 0 to size-1. For example, with 3 tracks select(3) returns false and leaves the
     * selection as it was.
     */
    public boolean select(int position) {
        boolean result = false;

        if (!isEmpty() && position >= 0 && position <= (mPlaylist.size() - 1)) {
            selected = position;
            result = true;
        }

        return result;
    }

    /**
     * Going back from 0 wraps to the last index. From -1 it goes to -2, which also wraps to
     * size-1.
     */
    public void prev() {
        if (!isEmpty()) {
            selected--;

            if (selected < 0) {
                selected = mPlaylist.size() - 1;
            }
        }
    }

    /**
     * Going forward from -1 gives 0. From the last index it wraps to 0: with 3 tracks, 2 becomes 3
     * and then 0.
     */
    public void next() {
        if (!isEmpty()) {
            selected++;

            if (selected > (mPlaylist.size() - 1)) {
                selected = 0;
            }
        }
    }

    public void random() {
        if (!isEmpty()) {
            // A new Random is made on each call, and the result can be the index already selected.
            selected = new Random().nextInt(mPlaylist.size());
        }
    }

    /**
     * Writes the clamped value back into the field. With 2 tracks a stored 5 becomes 1, and an
     * empty list always gives -1.
     */
    public int getSelectedIndex() {
        if (isEmpty()) {
            selected = -1;
        }
        if (selected > mPlaylist.size() - 1) {
            selected = mPlaylist.size() - 1;
        }
        return selected;
    }

    public MusicTrack getSelectedTrack() {
        MusicTrack result = null;

        if (!isEmpty() && getSelectedIndex() >= 0) {
            result = mPlaylist.get(getSelectedIndex());
        }

        return result;
    }

    /**
     * Appends even when an equal track is already present, swallows any exception and always
     * returns -1.
     */
    public int addTrack(MusicTrack track) {
        int result = -1;
        try {
            mPlaylist.add(track);
        } catch (Exception e) {
        }
        return result;
    }

    public int size() {
        return mPlaylist == null ? 0 : mPlaylist.size();
    }

    public MusicTrack getTrack(int i) {
        // There is no bounds check: an index out of range throws IndexOutOfBoundsException.
        return mPlaylist.get(i);
    }

    /**
     * Returns the first track whose music ID equals musicId. A null or empty musicId returns -1
     * without searching.
     */
    public int getTrackIndex(String musicId) {
        if (!TextUtils.isEmpty(musicId)) {
            int size = mPlaylist.size();
            for (int i = 0; i < size; i++) {
                if (mPlaylist.get(i).getMusicID().equals(musicId))
                    return i;
            }
            return -1;
        } else {
            return -1;
        }

    }

    public void remove(int index) {
        if (mPlaylist != null && index < mPlaylist.size() && index >= 0) {
            // Removing the selected track moves the selection to the one before it. With the
            // selection at 2, remove(2) gives 1; with the selection at 0, remove(0) gives -1.
            if (selected >= index) {
                --selected;
            }
            mPlaylist.remove(index);
        }
    }

    public void remove(MusicTrack track) {
        if (mPlaylist != null) {
            // Removes the first equal element. Removing one before the selection moves it down one,
            // so it stays on the same track; it is also adjusted when it falls past the end.
            int index = mPlaylist.indexOf(track);
            if (index >= 0 && index < selected) {
                --selected;
            }
            mPlaylist.remove(track);
            // For example, with 3 tracks and the selection at 2, removing the track at 2 gives
            // index 2, which is not below 2. The size drops to 2, and this check moves the
            // selection to 1.
            if (selected >= mPlaylist.size()) {
                --selected;
            }
        }
    }

    public int describeContents() {

        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The write order of selection, count and then the tracks must match what createFromParcel
        // reads.
        final int size = mPlaylist.size();
        dest.writeInt(selected);
        dest.writeInt(size);
        for (MusicTrack mt : mPlaylist) {
            dest.writeParcelable(mt, flags);
        }
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Creator<Playlist>() {

        public Playlist createFromParcel(Parcel source) {
            final Playlist result = new Playlist();
            // The selection is restored before the tracks are added, which is safe because
            // addTrack does not touch it.
            result.selected = source.readInt();
            final int size = source.readInt();
            for (int i = 0; i < size; i++) {
                MusicTrack mt = source.readParcelable(MusicTrack.class.getClassLoader());
                result.addTrack(mt);
            }
            return result;
        }

        /**
         * Returns a new array of the desired size.
         *
         * @param size
         *            The length of the array.
         */
        public Playlist[] newArray(int size) {

            return new Playlist[size];
        }
    };

    // 按路径查找，否则按topicid，否则按md5（歌曲ID）
    public int isHadSong(String md5, String path, String topicid) {
        int size;
        // Only one key is used. A non-empty path is searched alone, even when it finds nothing and
        // topicid or md5 are given.
        if (!TextUtils.isEmpty(path)) {
            size = mPlaylist.size();
            for (int i = 0; i < size; i++) {
                String trackPath = mPlaylist.get(i).getMusicPath();
                if (!TextUtils.isEmpty(trackPath) && trackPath.equals(path)) {
                    return i;
                }
            }
        } else {
            // Reached only when path is empty. Entries with an empty topic ID never match.
            if (!TextUtils.isEmpty(topicid)) {
                size = mPlaylist.size();
                for (int i = 0; i < size; i++) {
                    String trackTopicId = mPlaylist.get(i).getTopicID();
                    if (!TextUtils.isEmpty(trackTopicId) && trackTopicId.equals(topicid)) {
                        return i;
                    }
                }
            } else {
                // The md5 argument is compared against each track's music ID, and tracks with an
                // empty ID are skipped.
                if (!TextUtils.isEmpty(md5)) {
                    size = mPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        String trackMusicId = mPlaylist.get(i).getMusicID();
                        if (!TextUtils.isEmpty(trackMusicId) && trackMusicId.equals(md5)) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }
}
