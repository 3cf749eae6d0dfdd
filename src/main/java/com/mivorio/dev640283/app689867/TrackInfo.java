package com.mivorio.dev640283.app689867;

/**
 * A track's artist, album and year tags; a missing tag is "".
 */
final class TrackInfo {
    /**
     * The fields are never null; a missing tag is "".
     */
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
