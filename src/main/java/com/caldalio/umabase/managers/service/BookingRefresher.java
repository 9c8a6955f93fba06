package com.caldalio.umabase.managers.service;

import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.util.Debug;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Re-syncs the live bookings from time to time through ControllerService.checkForBookingRefresh,
 * on a timer thread of its own. Each booking decides in Booking.needsToBeRefreshed whether it is
 * due (every minute at the most), so the timer ticks twice a minute.
 */
public class BookingRefresher {

    private static final long TICK_MS = 30 * 1000;

    private final ControllerService service;
    private Timer timer;

    public BookingRefresher(ControllerService service) {
        this.service = service;
    }

    public synchronized void start() {
        if (timer == null) {
            timer = new Timer("BookingRefresher", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // An exception would end the timer thread, and with it every later refresh.
                    try {
                        service.checkForBookingRefresh();
                    } catch (Throwable e) {
                        Debug.e("BookingRefresher: Error refreshing bookings", e);
                    }
                }
            }, TICK_MS, TICK_MS);
        }
    }

    /**
     * A refresh already running finishes, but no other one starts.
     */
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
