package com.solmevio.matty;

/**
 * Takes the details of a looked-up track.
 */
public interface TrackDetailsListener {
    /**
     * Can be given null when the track has no tags.
     */
    void onTrackDetails(TrackDetails trackDetails);
}
