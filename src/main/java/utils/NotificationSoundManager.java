package utils;

/**
 * The notification sound that notices arriving while no trip screen is there would play; no part
 * here plays one, so the trip screen's stop, when it takes over, has nothing to stop.
 */
public class NotificationSoundManager {

    private static NotificationSoundManager instance;

    private NotificationSoundManager() {
    }

    public static NotificationSoundManager getInstance() {
        if (instance == null) {
            instance = new NotificationSoundManager();
        }
        return instance;
    }

    public void stopSound() {
    }
}
