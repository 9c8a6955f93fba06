/*
 * Lists the user's recent bookings sorted with BookingAliveAndDateComparator, or shows an
 * empty-state frame when there are none. If the controller reports the bookings as unsynchronized,
 * the constructor shows an indeterminate progress bar and starts a sync with this scene as the
 * callback. The sync and booking-update callbacks then rebuild the list on the UI thread through
 * _refreshBookings. The closed flag set in close() keeps late callbacks away from the views.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.servicecallbacks.carbookings.SyncBookingsProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.BookingListAdapter;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.comparators.BookingAliveAndDateComparator;

import java.util.ArrayList;
import java.util.Collections;

public class StdBookingListScene extends Scene implements AdapterView.OnItemClickListener, IBookingUpdateListenerScene, SyncBookingsProcessCallback {

    /**
     * Null while there are no bookings; built by the constructor or later by _refreshBookings, and
     * after that only given new content.
     */
    private BookingListAdapter adapter;
    private boolean closed = false;
    private ProgressBar progressBar;

    public StdBookingListScene(TakseeUIController tuiController) {
        super(tuiController, R.layout.scn_std_bookinglist, R.string.bookinglist_title, R.drawable.minilogo, 1, _getMenuId(tuiController), true);
        progressBar = (ProgressBar) findViewById(R.id.bookinglist_progress);
        ArrayList<Booking> lastBookings = tuiController.getLastBookings();
        // With no bookings the adapter stays null and the with-bookings frame is hidden.
        if (lastBookings == null || lastBookings.size() == 0) {
            findViewById(R.id.bookinglist_frame_nobookings).setVisibility(View.VISIBLE);
            findViewById(R.id.bookinglist_frame_withbookings).setVisibility(View.GONE);
        } else {
            // The controller's list is sorted in place before being copied into the array the
            // adapter shows.
            Collections.sort(lastBookings, new BookingAliveAndDateComparator());
            ListView listView = (ListView) findViewById(R.id.bookinglist_list);
            adapter = new BookingListAdapter(getContext(), lastBookings.toArray(new Booking[lastBookings.size()]), StdBookingListScene.this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        // A sync starts only when the controller says the bookings are not synchronized, for
        // example after an update callback set that flag to false.
        if (!tuiController.areBookingsSynchronized()) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            final SyncBookingsProcessCallback callback = StdBookingListScene.this;
            AsyncUtils.execute(new Runnable() {
                @Override
                public void run() {
                    tuiController.processSyncBookings(callback, getContext());
                }
            });
        }
    }

    /**
     * Returns the no-user menu whatever controller is passed.
     */
    private static int _getMenuId(TakseeUIController tuiController) {
        int res = R.menu.menubookinglist_nouser;
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the new-booking item acts, by going back to the previous state; true is returned
        // for every item.
        if (item.getItemId() == R.id.bookinglist_menu_newbooking) {
            tuiController.backToPrevState();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's current array, which _refreshBookings may have replaced
        // with a freshly sorted one.
        Booking item = adapter.getItem(position);
        tuiController.gotoBookingDetails(item);
    }

    public void repeatBooking(Booking b, String analyticsTag) {
        tuiController.trackUsageEvent(analyticsTag, "action", "repeat");
        tuiController.startNewBooking(b, false);
        tuiController.gotoHome();
    }

    @Override
    public void onBookingUpdated(Booking updatedBooking, final String msg) {
        // The bookings are flagged unsynchronized before the refresh; a non-empty message is shown
        // as a toast after the list is rebuilt.
        tuiController.setBookingsSynchronized(false);
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tuiController.playSound_BookingUpdated();
                _refreshBookings();
                if (ValidationUtils.isNoEmpty(msg)) {
                    tuiController.showToast(msg, true, 0);
                }
            }
        });
    }

    @Override
    public void onTaxiTrackingAvailable(Booking updatedBooking, final String msg) {
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tuiController.playSound_BookingUpdated();
                _refreshBookings();
                if (ValidationUtils.isNoEmpty(msg)) {
                    tuiController.showToast(msg, true, 0);
                }
            }
        });
    }

    @Override
    public void onSyncBookingsOK() {
        // The flag is set even when the scene has already closed; only the view work is skipped.
        tuiController.setBookingsSynchronized(true);
        if (!closed) {
            tuiController.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    _refreshBookings();
                }
            });
        }
    }

    /**
     * Re-reads and re-sorts the controller's bookings and toggles the two frames. It reuses the
     * existing adapter through setContent and builds one only when the scene started empty.
     */
    protected void _refreshBookings() {
        if (!closed) {
            ArrayList<Booking> lastBookings = tuiController.getLastBookings();
            if (lastBookings == null || lastBookings.size() == 0) {
                findViewById(R.id.bookinglist_frame_nobookings).setVisibility(View.VISIBLE);
                findViewById(R.id.bookinglist_frame_withbookings).setVisibility(View.GONE);
            } else {
                findViewById(R.id.bookinglist_frame_nobookings).setVisibility(View.GONE);
                findViewById(R.id.bookinglist_frame_withbookings).setVisibility(View.VISIBLE);
                Collections.sort(lastBookings, new BookingAliveAndDateComparator());
                if (adapter == null) {
                    adapter = new BookingListAdapter(getContext(), lastBookings.toArray(new Booking[lastBookings.size()]), StdBookingListScene.this);
                    ListView listView = (ListView) findViewById(R.id.bookinglist_list);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(this);
                } else {
                    Booking[] bookingArray = lastBookings.toArray(new Booking[lastBookings.size()]);
                    adapter.setContent(bookingArray);
                }
            }
        }
    }

    @Override
    public void onSyncBookingsError(String errMsg) {
        // On error the progress bar is only hidden; the list stays as it was and the synchronized
        // flag is not set.
        if (!closed) {
            tuiController.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void close() {
        super.close();
        // The progress bar is stopped here as well, because a sync still running would otherwise
        // leave it spinning; closed is set last.
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.INVISIBLE);
        closed = true;
    }
}
