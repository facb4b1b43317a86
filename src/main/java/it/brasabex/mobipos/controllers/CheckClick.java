package it.brasabex.mobipos.controllers;

import android.os.SystemClock;

/**
 * Drops a second tap on the same kind of button (0 a sale-screen key, 1 a payment key) that comes
 * within a short time of the first, so a double tap does not run an operation twice.
 */
public class CheckClick {

    private static final long MIN_INTERVAL = 600L;
    private static final long[] lastClick = new long[2];

    public static synchronized boolean isClickEvent(int kind) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick[kind] != 0 && now - lastClick[kind] < MIN_INTERVAL)
            return false;
        lastClick[kind] = now;
        return true;
    }
}
