package com.solmevio.matty;

/**
 * The tags of a track beyond its title and URL.
 */
public class TrackDetails {

    /**
     * A lookup fills tags the sound lacks with empty strings, never null.
     */
    final String artist;
    final String album;
    final String genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
