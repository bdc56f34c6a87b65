/*
 * Turns audio focus changes into pause and resume calls on AudioService. It wraps both focus APIs:
 * the request object form for O and later, and the listener form before that. The service chooses
 * which pair to call and tracks whether it holds focus.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Asks for and gives back audio focus for {@link AudioService}, and pauses it while another app
 * has the focus: a short loss resumes playback when the focus returns, a lasting one does not.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;
    private boolean resumeOnGain;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocusLegacy(int durationHint) {
        // This object is registered as the listener, so the legacy path also reaches
        // onAudioFocusChange.
        return audioManager.requestAudioFocus(this, service.getAudioStream(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocusLegacy() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Playback resumes only when the pause came from a short loss while playing. A gain
            // after a lasting loss, or after a pause by the user, changes nothing.
            if (resumeOnGain) {
                resumeOnGain = false;
                service.playIfPaused(null);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            resumeOnGain = false;
            service.pause(true);
        } else {
            resumeOnGain = service.isPlaying();
            service.pause(false);
        }
    }
}
