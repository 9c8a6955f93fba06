/*
 * Lets the user change whether one booking is shared, sends the edit in the background, and then
 * leaves the screen. The constructor sets the shared switch from the booking when the app
 * customization enables shared bookings. Otherwise it forces the booking to unshared and hides the
 * controls. Save copies the switch into the booking, shows a progress dialog and calls
 * processBookingEdition on a worker thread with this scene as callback. Both callbacks switch to
 * the UI thread and dismiss the dialog; success returns to the previous state and an error shows a
 * toast.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.servicecallbacks.carbookings.EditBookingCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.AsyncUtils;

public class StdEditBookingScene extends Scene implements INavigateUpCapableScene, View.OnClickListener, EditBookingCallback, IBackCapableScene
{
	private Booking booking;
	private SwitchCompat switchshared;
	private ProgressDialog progressDialog;

	public StdEditBookingScene(TakseeUIController uic, Booking booking)
	{
		super(uic, R.layout.scn_editbooking, R.string.editbooking_title, 1);
		this.booking = booking;

		// When booking is null, switchshared stays null; _save tests booking first, so the switch
		// is never read in that case.
		if(booking!=null)
		{
			switchshared = (SwitchCompat) findViewById(R.id.editbooking_switch_shared);
			View lblshared=findViewById(R.id.editbooking_lbl_shared);
			View imgshared=findViewById(R.id.editbooking_img_shared_help);

			if(uic.getAppCustomization().enableSharedBookings())
			{
				switchshared.setChecked(booking.isShared());
				imgshared.setOnClickListener(this);
			}
			else
			{
				// This clears the flag on the booking object itself as soon as the scene is built,
				// not only at save time.
				booking.setShared(false);
				// INVISIBLE keeps the space the controls take in the layout, unlike GONE.
				switchshared.setVisibility(View.INVISIBLE);
				lblshared.setVisibility(View.INVISIBLE);
				imgshared.setVisibility(View.INVISIBLE);
			}
		}

		findViewById(R.id.editbooking_btn_save).setOnClickListener(this);
		findViewById(R.id.editbooking_btn_back).setOnClickListener(this);
	}

	@Override
	public void onNavigateUp()
	{
		_goBack();
	}

	@Override
	public boolean onBack()
	{
		_goBack();
		return true;
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.editbooking_btn_save)
		{
			_save();
		}
		else if(v.getId()==R.id.editbooking_btn_back)
		{
			_goBack();
		}
		else if(v.getId()==R.id.editbooking_img_shared_help)
		{
			_showSharedHelp();
		}
	}

	/**
	 * Back, up and the back button all open the details of the same booking, not the previous
	 * state.
	 */
	private void _goBack()
	{
		tuiController.gotoBookingDetails(booking);
	}

	private void _save()
	{
		if(booking!=null)
		{
			booking.setShared(switchshared.isChecked());
		}

		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getString(R.string.common_sendingRequest));
		progressDialog.show();

		// Inside the anonymous Runnable, this would mean the Runnable, so the scene is captured
		// here to pass as the edit callback.
		final StdEditBookingScene callback=this;
		AsyncUtils.execute(new Runnable()
		{
			@Override
			public void run()
			{
				tuiController.processBookingEdition(booking, callback);
			}
		});
	}

	@Override
	public void onBookingEditionOk(Booking editedBooking)
	{
		tuiController.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Both callbacks clear the field after dismissing, so a second result cannot
				// dismiss the same dialog again.
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
					progressDialog =null;
				}
				// On success the scene leaves by backToPrevState rather than by _goBack.
				tuiController.backToPrevState();
			}
		});
	}

	@Override
	public void onBookingEditionError(final String errDesc)
	{
		tuiController.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
					progressDialog =null;
				}
				// The dialog is dismissed first and the scene stays open, so the user can change
				// the switch and save again.
				tuiController.showToast(errDesc, true, 3);
			}
		});
	}

	private void _showSharedHelp()
	{
		tuiController.showStaticInfoDialog(R.string.bookingconfirm_share_help);
	}
}
