package com.solmevio.matty;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus and gives it back, saying whether that was granted; losing
 * focus pauses the service's sound.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True only when focus is granted now; a delayed or failed request gives false.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Below API 26: asks for focus of the given kind on the music stream.
     */
    boolean requestFocus(int focusGain) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus losses are negative constants, so every loss, even a duckable one, pauses and
        // gives focus back. A gain other than AUDIOFOCUS_GAIN changes nothing.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = AudioService.FocusState.FOCUSED;
        } else if (focusChange < 0) {
            service.focusState = AudioService.FocusState.NO_FOCUS;
            service.pauseIfPlaying();
        }
    }
}
