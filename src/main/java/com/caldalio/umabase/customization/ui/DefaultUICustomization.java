/*
 * Default UI set that CommonAppCustomization hands out. It keeps the common scenes and toast,
 * sends custom help to the standard help screen and adds a second button to the booking error
 * dialog.
 */
package com.caldalio.umabase.customization.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.util.ValidationUtils;

public class DefaultUICustomization extends CommonUICustomization {

    @Override
	public boolean isEnableHelpOnMapScene() {
		return false;
	}

    @Override
	public void showCustomHelp(TakseeUIController tuic){
		tuic.gotoStdHelp();
	}
    
    @Override
    public void showOnBookingErrorDialog(final TakseeUIController tuic, String serverCustomMsg) {
        AlertDialog.Builder alert = DialogUtils.getAlertBuilder(tuic.getContext());

        alert.setCancelable(true);

        alert.setTitle(tuic.getContext().getString(R.string.bookingmap_errorOnPreBooking_title));

        // A null or empty server message falls back to the generic localized text.
        if(ValidationUtils.isEmpty(serverCustomMsg)) {
            alert.setMessage(R.string.bookingmap_errorOnPreBooking_msg);
        } else {
            alert.setMessage(serverCustomMsg);
        }

        alert.setNegativeButton(R.string.bookingmap_errorOnPreBooking_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The extra button closes the dialog first and then asks the controller to open the
        // supported-cities web page.
        alert.setPositiveButton(R.string.bookingmap_errorOnPreBooking_supportedCities, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tuic.openWeb_SupportedCities();
            }
        });

        alert.create().show();
    }
}
