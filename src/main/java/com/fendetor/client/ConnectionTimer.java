/*
 * Counts and shows connection uptime as an hh:mm:ss text. Each one-second tick formats the hours,
 * minutes and seconds fields held on MainActivity, advances them, and writes the text to the
 * activity's connection-time view. Because the counters live on the activity, restarting the timer
 * continues the count instead of resetting it.
 */
package com.fendetor.client;

import android.os.CountDownTimer;
import android.util.Log;

public final class ConnectionTimer extends CountDownTimer {
    public final MainActivity mainActivity;

    public ConnectionTimer(MainActivity mainActivity) {
        // Runs 824000 ms in 1000 ms steps; onFinish starts it again, so the clock keeps counting.
        super(824000L, 1000L);
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onFinish() {
        start();
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        final MainActivity mainActivity = this.mainActivity;
        // The text is built before the counters advance, so it shows the state before this tick:
        // at 00:00:59 the view shows 00:00:59, and the fields then become 00:01:00.
        mainActivity.uptimeText = MainActivity.padTwoDigits(mainActivity, mainActivity.hours) + ":"
                + MainActivity.padTwoDigits(mainActivity, mainActivity.minutes) + ":"
                + MainActivity.padTwoDigits(mainActivity, mainActivity.seconds);
        if (mainActivity.seconds == 59) {
            mainActivity.minutes++;
            mainActivity.seconds = 0;
        } else {
            mainActivity.seconds++;
        }
        // Hours never wrap, so they keep growing past 23.
        if (mainActivity.minutes == 60) {
            mainActivity.minutes = 0;
            mainActivity.hours++;
        }
        Log.d("marshal_mainACtivity", "onTick: " + mainActivity.uptimeText);
        mainActivity.connectionTime.setText(mainActivity.uptimeText);
    }
}
