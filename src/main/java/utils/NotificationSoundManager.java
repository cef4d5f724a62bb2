package utils;

import android.media.MediaPlayer;

/**
 * The notification sound that notices arriving while no trip screen is there would play (no part
 * here plays one); the trip screen stops it when it takes over.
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

    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
