package app.ride.map;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * The running trip's clock: each run shows the trip's total minutes on the trip screen, then
 * counts one more minute for the next run. TripFragment schedules it every 60 s.
 */
public class TripTimerTask extends TimerTask {

    private final TripFragment tripFragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int minutes;

    public TripTimerTask(TripFragment tripFragment, int minutes) {
        this.tripFragment = tripFragment;
        this.minutes = minutes;
    }

    @Override
    public void run() {
        final int shownMinutes = minutes++;
        mainHandler.post(() -> {
            if (tripFragment.isAdded()) {
                tripFragment.setTotalTime(shownMinutes);
            }
        });
    }
}
