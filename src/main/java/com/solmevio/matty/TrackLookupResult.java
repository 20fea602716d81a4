package com.solmevio.matty;

/**
 * What a track lookup found: whether the track could be read, and its details when it has tags.
 */
public class TrackLookupResult {

    /**
     * True when the sound could not be read.
     */
    final boolean failed;
    private final TrackDetails details;

    TrackLookupResult(boolean failed, TrackDetails details) {
        this.failed = failed;
        this.details = details;
    }

    boolean hasDetails() {
        return details != null;
    }

    /**
     * Check hasDetails first; otherwise the listener is given null.
     */
    void requestDetails(TrackDetailsListener listener) {
        listener.onTrackDetails(details);
    }
}
