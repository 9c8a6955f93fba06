/*
 * Shows past bookings from the controller's cache and refreshes them in the background. The
 * constructor renders the cached list at once, shows an indeterminate progress bar, and starts
 * getHistoryBookings on a worker thread with this scene as callback. onListBookings ignores the
 * list it receives; it hides the bar and re-renders from the cache. Booking updates also
 * re-render, play a sound and may show a toast. The closed flag set by close() stops later
 * callbacks from touching the views, and back or up clears the navigation stack and goes home.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.servicecallbacks.carbookings.FetchBookingsCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.HistoricBookingListAdapter;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.ArrayList;

public class StdHistoricBookingsScene extends Scene implements AdapterView.OnItemClickListener,
		IBookingUpdateListenerScene, FetchBookingsCallback, INavigateUpCapableScene, IBackCapableScene
{
	private ProgressBar progressBar;
	private HistoricBookingListAdapter adapter;
	/**
	 * This is set only in close(); once true, _refreshBookings and onListBookings leave the views
	 * alone.
	 */
	private boolean closed;

	public StdHistoricBookingsScene(TakseeUIController uic)
	{
		super(uic, R.layout.scn_std_historicbookings, R.string.historicbookings_title, 1);
		this.closed=false;

		progressBar=(ProgressBar) findViewById(R.id.historicbookings_progress);
		// The cached bookings are rendered before the fetch starts, so the user sees older data
		// while the bar spins.
		_refreshBookings();
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);

		final FetchBookingsCallback cb=this;
		AsyncUtils.execute(new Runnable()
		{
			@Override
			public void run()
			{
				tuiController.getHistoryBookings(cb);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The item listener is set only when the adapter is created, so the adapter is non-null
		// whenever this runs.
		Booking bk=adapter.getItem(position);
		tuiController.gotoBookingDetails(bk);
	}

	@Override
	public void onBookingUpdated(Booking b, final String msg)
	{
		tuiController.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				tuiController.playSound_BookingUpdated();
				// The view is re-rendered from the cache; the Booking parameter itself is not
				// used.
				_refreshBookings();
				// A toast appears only when the update carries a message.
				if(ValidationUtils.isNoEmpty(msg))
				{
					tuiController.showToast(msg, true, 0);
				}
			}
		});
	}

	@Override
	public void onTaxiTrackingAvailable(Booking b, String msg)
	{

	}

	protected void _refreshBookings()
	{
		if(!closed)
		{
			ArrayList<Booking> bookings = tuiController.getCachedHistoricBookings();
			if(bookings!=null && bookings.size()!=0)
			{
				findViewById(R.id.historicbookings_frame_nobookings).setVisibility(View.GONE);
				findViewById(R.id.historicbookings_frame_withbookings).setVisibility(View.VISIBLE);

				// The first non-empty render creates the adapter and wires the list once; later
				// renders only swap the array through setContent.
				if(adapter==null)
				{
					// The cached list is copied into an array, so the adapter holds a snapshot of
					// the cache at that moment.
					adapter=new HistoricBookingListAdapter(getContext(), bookings.toArray(new Booking[bookings.size()]), this, tuiController);
					ListView listView=(ListView)findViewById(R.id.historicbookings_list);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(this);
				}
				else
				{
					adapter.setContent(bookings.toArray(new Booking[bookings.size()]));
				}
			}
			else
			{
				// A null or empty cache shows the no-bookings frame instead of the list.
				findViewById(R.id.historicbookings_frame_nobookings).setVisibility(View.VISIBLE);
				findViewById(R.id.historicbookings_frame_withbookings).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onListBookings(ArrayList<Booking> bookings, boolean allowMoreFetch)
	{
		// closed is checked before posting, and _refreshBookings checks it again when the posted
		// task runs after a later close().
		if(!closed)
		{
			tuiController.runOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressBar.setIndeterminate(false);
					progressBar.setVisibility(View.INVISIBLE);
					_refreshBookings();
				}
			});
		}
	}

	@Override
	public void onNavigateUp()
	{
		_back();
	}

	@Override
	public boolean onBack()
	{
		_back();
		return true;
	}

	private void _back()
	{
		// Back does not return to the previous scene; it empties the navigation stack before
		// showing home.
		tuiController._clearNavStack();
		tuiController.gotoHome(true);
	}

	@Override
	public void close()
	{
		// The bar is stopped, and closed is set, so any pending fetch callback becomes a no-op.
		super.close();
		progressBar.setIndeterminate(false);
		progressBar.setVisibility(View.INVISIBLE);
		closed=true;
	}
}
