package com.solmevio.matty;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One MediaPlayer for one source: it is prepared at once, and tells which commands it takes.
 */
class PlayerController implements MediaPlayer.OnPreparedListener {

    enum Command {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private boolean prepared;

    PlayerController(AudioService service, String source) throws IOException {
        this.service = service;
        // Attributes and listeners go in before prepareAsync, so preparation uses them and no
        // callback is missed.
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        mediaPlayer.setOnBufferingUpdateListener(service);
        mediaPlayer.setDataSource(source);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the service is told, so a start from its callback is not ignored.
        prepared = true;
        service.onPrepared(mp);
    }

    /**
     * Seeking needs a prepared player.
     */
    boolean supports(Command command) {
        return prepared;
    }

    void seekTo(int milliseconds) {
        mediaPlayer.seekTo(milliseconds);
    }

    /**
     * Starts a prepared player that is not playing yet; a playing one goes on.
     */
    void start() {
        if (prepared && !mediaPlayer.isPlaying())
            mediaPlayer.start();
    }

    void pause() {
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    void release() {
        // After this the player can't be used again.
        mediaPlayer.release();
    }
}
