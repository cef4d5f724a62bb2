package utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one notification sound at a time (a raw resource), for notices that arrive while no trip
 * screen is there to play its own; the trip screen stops it when it takes over.
 */
public class NotificationSoundManager {

    private static NotificationSoundManager instance;
    private MediaPlayer mediaPlayer;

    private NotificationSoundManager() {
    }

    public static NotificationSoundManager getInstance() {
        if (instance == null) {
            instance = new NotificationSoundManager();
        }
        return instance;
    }

    /**
     * Replaces any sound still playing.
     */
    public void playSound(Context context, int rawId) {
        stopSound();
        mediaPlayer = MediaPlayer.create(context.getApplicationContext(), rawId);
        mediaPlayer.setOnCompletionListener(player -> stopSound());
        mediaPlayer.start();
    }

    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
