/*
 * Edits the passenger name, phone and comments of the controller's current booking in place and
 * returns to the previous state. Nothing is sent to a service here. The fields are filled in the
 * constructor only when a current booking exists.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.View;
import android.widget.EditText;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.ValidationUtils;

public class StdEditPreBookingsScene extends Scene implements INavigateUpCapableScene, View.OnClickListener
{
	private Booking booking;
	private EditText txtPassName;
	private EditText txtPassPhone;
	private EditText txtComments;

	public StdEditPreBookingsScene(TakseeUIController uic)
	{
		super(uic, R.layout.scn_editprebooking, R.string.bookingconfirm_title, 1);
		// The booking is read once, at construction, and later edits change that same object.
		booking=uic.getCurrentBooking();

		// Without a booking the text fields stay null; _save guards them with the same check.
		if(booking!=null)
		{
			txtPassName=(EditText)findViewById(R.id.editprebooking_txt_name);
			txtPassName.setText(booking.getPassengerName());
			txtPassPhone=(EditText)findViewById(R.id.editprebooking_txt_phone);
			txtPassPhone.setText(booking.getPhoneNumberPassenger());
			txtComments=(EditText)findViewById(R.id.editprebooking_txt_comment);
			txtComments.setText(booking.getComments());
		}

		findViewById(R.id.editprebooking_btn_save).setOnClickListener(this);
	}

	@Override
	public void onNavigateUp()
	{
		tuiController.backToPrevState();
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.editprebooking_btn_save)
		{
			_save();
		}
	}

	private void _save()
	{
		if(booking!=null)
		{
			tuiController.hideSWKeyboard();
			String n=txtPassName.getText().toString();
			// Name and phone are written only when ValidationUtils.isNoEmpty accepts them, so
			// otherwise the booking keeps its earlier value. Comments are always overwritten, so
			// clearing that field clears them.
			if(ValidationUtils.isNoEmpty(n))
			{
				booking.setPassengerName(n);
			}
			n=txtPassPhone.getText().toString();
			if(ValidationUtils.isNoEmpty(n))
			{
				booking.setPhoneNumberPassenger(n);
			}
			booking.setComments(txtComments.getText().toString());
		}

		// The scene returns to the previous state even when there was no booking to edit.
		tuiController.backToPrevState();
	}

}
