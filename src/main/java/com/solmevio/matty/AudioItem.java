package com.solmevio.matty;

/**
 * One sound of a playlist: its title, the URL it is fetched from, a description and its track type.
 */
public class AudioItem {

    final String title;
    /**
     * The key the audio cache downloads the sound under and the key its broadcasts carry.
     */
    final String url;
    final String description;
    final String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
