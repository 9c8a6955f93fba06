/*
 * Builds the payment methods list from the current user's cards. In selection mode only, meaning a
 * non-null listener, it also adds the user's authorizations and each payment code the app
 * customization allows for the current booking and user. An empty list hides the ListView and
 * keeps the "no payment methods" header. Otherwise the header is hidden and the adapter is
 * installed. Tapping an item in selection mode hands it to the listener and returns to the
 * previous state. Removing a card asks for confirmation, runs the controller request on a worker
 * thread and, on success, reopens this scene with the same listener so the list is rebuilt.
 */
package com.caldalio.umabase.ui.scenes;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.user.Authorization;
import com.caldalio.umabase.model.user.CreditCard;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.model.util.PaymentMethodDescriptor;
import com.caldalio.umabase.servicecallbacks.user.RemoveCardProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.PaymentMethodListAdapter;
import com.caldalio.umabase.util.AsyncUtils;

import java.util.ArrayList;

/**
 * UI logic for the payment methods list screen.
 * <br/>
 *
 */
public class StdPaymentMethodsScene extends Scene implements AdapterView.OnItemClickListener, INavigateUpCapableScene, View.OnClickListener {

	/**
	 * Stays null when the list is empty. In that case no item listener or adapter is attached.
	 */
	private ListAdapter adapter;

	/**
	 * Null means view-only mode, with no authorizations, no allowed-code entries and no item
	 * clicks.
	 */
	private OnPaymentMethodSelectionListener selectionListener;

	public interface OnPaymentMethodSelectionListener {
		void onPaymentMethodSelected(PaymentMethodDescriptor pm);
	}

	/**
	 * @param selectionListener If not null, the list will be in 'selectionMode' and the selected method passed
	 *                          to the callback.
	 */
	public StdPaymentMethodsScene(TakseeUIController tuiController, OnPaymentMethodSelectionListener selectionListener)
	{
		super(tuiController, R.layout.scn_std_paymentmethods, R.string.paymentmethods_title, R.drawable.minilogo, 1, _getMenuId(tuiController), true);
		this.selectionListener = selectionListener;
		ArrayList<PaymentMethodDescriptor> list = new ArrayList<PaymentMethodDescriptor>(8);
		User u = tuiController.getCurrentUser();

		if (u != null) {
			// Cards
			CreditCard[] cards = u.getCards();
			if (cards != null && cards.length > 0) {
				for (int i = 0; i < cards.length; i++) {
					list.add(new PaymentMethodDescriptor(cards[i]));
				}
			}
			// Authorizations
			if (selectionListener != null) {
				Authorization[] authos = u.getAuthorizations();
				if (authos != null && authos.length > 0) {
					for (int i = 0; i < authos.length; i++) {
						Authorization auth = authos[i];
						int mpInt = auth.getPaymentMethod();

						// A generic credit card authorization expands into one entry per payment method
						if (mpInt == 10) {
							list.add(new PaymentMethodDescriptor(auth, 11));
							list.add(new PaymentMethodDescriptor(auth, 13));
							list.add(new PaymentMethodDescriptor(auth, 12));
							list.add(new PaymentMethodDescriptor(auth, 14));
							list.add(new PaymentMethodDescriptor(auth, 15));
						} else {
							list.add(new PaymentMethodDescriptor(auth, mpInt));
						}
					}
				}
			}

		}
		// Cash payment
        Booking b = tuiController.getCurrentBooking();
		// Each of the five checks requires selection mode and the customization's approval for
		// that code, the current booking and the user.
		if (selectionListener != null && tuiController.getAppCustomization().allowsPM(11, b, u)) {
			list.add(new PaymentMethodDescriptor(11, getString(R.string.pm_cash)));
		}
		if (selectionListener != null && tuiController.getAppCustomization().allowsPM(13, b, u)) {
            list.add(new PaymentMethodDescriptor(13, getString(R.string.pm_visa)));
        }
		if (selectionListener != null && tuiController.getAppCustomization().allowsPM(12, b, u)) {
            list.add(new PaymentMethodDescriptor(12, getString(R.string.pm_mastercard)));
        }
		if (selectionListener != null && tuiController.getAppCustomization().allowsPM(14, b, u)) {
			list.add(new PaymentMethodDescriptor(14, getString(R.string.pm_amex)));
		}
		if (selectionListener != null && tuiController.getAppCustomization().allowsPM(15, b, u)) {
			list.add(new PaymentMethodDescriptor(15, getString(R.string.pm_diners)));
		}
		findViewById(R.id.paymentmethods_btn_new).setOnClickListener(this);
		ListView lv = (ListView) findViewById(R.id.paymentmethods_list);

		if (list.size() == 0)
		{
			lv.setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.paymentmethods_header_noPM).setVisibility(View.GONE);

			// The scene itself is handed to the adapter along with the descriptors as an array.
			adapter = new PaymentMethodListAdapter(getContext(), list.toArray(new PaymentMethodDescriptor[list.size()]), this, true);

			// Rows respond to clicks only in selection mode.
			lv.setClickable(selectionListener != null);

            if (selectionListener != null) {
                lv.setOnItemClickListener(this);
            }

			lv.setAdapter(adapter);
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.paymentmethods_btn_new) {
			tuiController.gotoStdAddPaymentMethod();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// The position indexes the same array given to the adapter, so order matches the build
		// order above.
		PaymentMethodDescriptor pm = (PaymentMethodDescriptor) adapter.getItem(i);
		if (pm != null && selectionListener != null) {
			selectionListener.onPaymentMethodSelected(pm);
			// The listener runs before the scene is left, so it sees the selection while this
			// scene is still current.
			tuiController.backToPrevState();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.paymentmethods_menu_addAuthorization) {
			tuiController.gotoStdAddAuthorization();
		} else if (item.getItemId() == R.id.paymentmethods_menu_addCard) {
			tuiController.gotoStdAddCard(null);
		}

		// Every menu item, matched or not, is reported as handled.
		return true;
	}

	@Override
	public void onNavigateUp() {
		tuiController.backToPrevState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The add-card entry is dropped when the customization disables card payment.
		if (!tuiController.getAppCustomization().enablePayWithCard()) {
			menu.removeItem(R.id.paymentmethods_menu_addCard);
		}

		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * A descriptor without a credit card does nothing. Success reopens this scene on the UI thread
	 * with the same listener. Errors go through showToastFromExternalThread because the callback
	 * is not posted to the UI thread first.
	 */
	public void _deleteCard(PaymentMethodDescriptor pm) {
		final CreditCard card = pm.getCreditCard();

		if (card != null) {
			tuiController.askForConfirmation(R.string.common_confirmationTitle, R.string.paymentmethods_removeCardConfiration, R.string.common_delete, R.string.common_cancel,
					new Runnable() {
						@Override
						public void run() {
							AsyncUtils.execute(new Runnable() {
								@Override
								public void run() {
									tuiController.processRemoveCard(new RemoveCardProcessCallback() {
										@Override
										public void onRemoveCardOk() {
											tuiController.runOnUIThread(new Runnable() {
												@Override
												public void run() {
													tuiController.showToast(R.string.paymentmethods_cardRemovedOk, true, 1);
													tuiController.gotoStdPaymentMethods(selectionListener);
												}
											});
										}

										@Override
										public void onRemoveCardError(String error) {
											tuiController.showToastFromExternalThread(error, true, 3);
										}
									}, card);
								}
							});
						}
					}
			);
		}
	}

	/**
	 * Returns 0 whatever controller is passed, and that value is the menu id given to super.
	 */
	private static int _getMenuId(TakseeUIController tuiController) {
		return 0;
	}
}
