/*
 * Exercises features offered by the base library's own MainActivity: adding and removing bank
 * cards, the card form's field checks, editing a requested booking and the shared-booking offers
 * on confirmation. Each test starts on the login scene with a fresh AppHost and acts through its
 * helpers, as AccountJobsTest does. Besides checking the screen, tests read the booking server's
 * JSON API with the token the running service holds, so they can assert on what the server
 * actually stored. Helpers such as openAddCard chain several scene changes, and each waits for its
 * scene before the next step.
 */
package com.talverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.activities.MainActivity;
import com.caldalio.umabase.ui.scenes.StdAddCardScene;
import com.caldalio.umabase.ui.scenes.StdAddPaymentMethodScene2;
import com.caldalio.umabase.ui.scenes.StdAddressSelectorScene2;
import com.caldalio.umabase.ui.scenes.StdBookingConfirmationScene2;
import com.caldalio.umabase.ui.scenes.StdBookingDetailsScene2;
import com.caldalio.umabase.ui.scenes.StdEditBookingScene;
import com.caldalio.umabase.ui.scenes.StdHomeScene2;
import com.caldalio.umabase.ui.scenes.StdLoginScene2;
import com.caldalio.umabase.ui.scenes.StdPaymentMethodsScene;
import com.caldalio.umabase.ui.scenes.StdSettingsScene2;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs only the base app offers: its MainActivity installs DefaultAppCustomization2 (cards, shared bookings). */
@RunWith(RobolectricTestRunner.class)
public class BaseAppJobsTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// This is the library's MainActivity, imported here in place of the app package's.
		host.launch(MainActivity.class);
		host.waitForScene(StdLoginScene2.class);
	}

	@After
	public void tearDown() {
		host.stopServers();
	}

	/** A resource of the booking server, read with the app's API token as the app reads it. */
	private JsonNode serverGet(String path) {
		// Prefixes the API path and returns the resource's response node; it uses the current
		// user's token, so a user must be logged in.
		return AppHost.serverJson("/api/talverix" + path, host.service().getCurrentUserAPIAuthToken());
	}

	private List<String> cardHintsOnServer() {
		List<String> hints = new ArrayList<>();
		// Collects each stored card's hint in the server's order; a missing cards node yields an
		// empty list.
		for (JsonNode c : serverGet("/users/me").path("user").path("cards")) hints.add(c.path("hint").asText());
		return hints;
	}

	private void fillCard(String number, String month, String year, String cvc) {
		host.type(R.id.addcard_et_card, number);
		host.type(R.id.addcard_et_month, month);
		host.type(R.id.addcard_et_year, year);
		host.type(R.id.addcard_et_cvc, cvc);
		// Submits at once; callers check the toast or dialog that follows.
		host.click(R.id.addcard_btn_addCard);
	}

	private static String yearsAhead(int years) {
		// Current year plus years, modulo 100 and zero-padded to two digits; a year ending in 99
		// plus 1 gives 00.
		return String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) + years) % 100);
	}

	/** Settings, payment methods (listing Ana's card), new, bank card. */
	private void openAddCard() {
		host.logIn("ana@talverix.example", "secret1", "Ana");
		host.openDrawer();
		host.clickText(host.app.getString(R.string.settings_title));
		host.waitForScene(StdSettingsScene2.class);
		host.clickText(host.app.getString(R.string.settings_paymentmethods));
		host.waitForScene(StdPaymentMethodsScene.class);
		// Ana's existing card must be listed first, which the later hint assertions rely on.
		assertTrue(host.texts().contains("Personal Visa"));
		host.click(R.id.paymentmethods_btn_new);
		host.waitForScene(StdAddPaymentMethodScene2.class);
		// Menu entries are reached by their visible text, so the strings must match the shown
		// labels exactly.
		host.clickText(host.app.getString(R.string.addpm_bankcard));
		host.waitForScene(StdAddCardScene.class);
	}

	@Test
	public void cardIsAddedFromSettingsAndRemovedAgain() {
		openAddCard();

		fillCard("4111 1111 1111 1112", "12", yearsAhead(2), "123");
		// A refused number raises a toast and leaves the server with only the existing 4242 hint.
		assertEquals(host.app.getString(R.string.addcard_error_badCardNumber), host.toast());
		assertEquals(List.of("**** 4242"), cardHintsOnServer());

		fillCard("5555 5555 5555 4444", "12", yearsAhead(2), "123");
		host.dialogWith(host.app.getString(R.string.addcard_msg_cardAddedOK));
		// A valid card is stored at once, and its hint keeps only the last four digits, here 4444.
		assertEquals(List.of("**** 4242", "**** 4444"), cardHintsOnServer());
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdAddPaymentMethodScene2.class);
		// Back leads from the add-method scene to the payment-method list, which refreshes on its
		// own.
		host.pressBack();
		host.waitForScene(StdPaymentMethodsScene.class);
		host.waitFor("the new card listed", () -> host.texts().contains("MASTERCARD **** 4444"));

		ListView list = host.view(R.id.paymentmethods_list);
		View row = null;
		// Among the laid-out children, the last row whose name matches is kept.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.pmlistitem_txt_name)).getText().toString().equals("MASTERCARD **** 4444"))
				row = list.getChildAt(i);
		row.findViewById(R.id.pmlistitem_img_delete).performClick();
		host.dialogWith(host.app.getString(R.string.paymentmethods_removeCardConfiration));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Loops until the latest toast is the removal one, since earlier toasts are never cleared
		// in this test.
		host.waitFor("the removal toast", () -> host.toast().equals(host.app.getString(R.string.paymentmethods_cardRemovedOk)));
		assertEquals(List.of("**** 4242"), cardHintsOnServer());
		host.waitFor("the list without the card", () -> host.scene() instanceof StdPaymentMethodsScene
				&& !host.texts().contains("MASTERCARD **** 4444") && host.texts().contains("Personal Visa"));
	}

	/** Taps an action of the booking details toolbar's overflow popup. */
	private void overflowAction(String text) {
		host.click(R.id.bookingdetails2_img_action_overflow);
		// Uses the popup Robolectric recorded last, so the click above must have opened it.
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		ViewGroup items = popup.getContentView().findViewById(R.id.overflowmenu_root);
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView t = items.getChildAt(i).findViewById(R.id.item_overflowmenu_txt);
			if (t.getText().toString().equals(text)) {
				items.getChildAt(i).performClick();
				host.step();
				return;
			}
		}
		throw new AssertionError("No action " + text);
	}

	@Test
	public void requestedBookingIsEditedOnTheServer() {
		host.logIn("leo@talverix.example", "secret2", "Leo");
		host.openDrawer();
		// Leo's booking is found in the drawer by its pickup address, and tapping it opens its
		// details.
		host.clickText("Estación Zaragoza-Delicias, Avenida de Navarra, 80, Zaragoza");
		host.waitForScene(StdBookingDetailsScene2.class);
		overflowAction(host.app.getString(R.string.common_edit));
		host.waitForScene(StdEditBookingScene.class);
		SwitchCompat shared = host.view(R.id.editbooking_switch_shared);
		// The booking starts shared; unchecking and saving must show up on the server as booking
		// 5002 no longer shared.
		assertTrue(shared.isChecked());
		shared.setChecked(false);
		host.click(R.id.editbooking_btn_save);
		host.waitForScene(StdHomeScene2.class);
		assertFalse(serverGet("/v2/bookings/5002").path("service").path("shared").asBoolean());
	}

	@Test
	public void sharedBookingsAreOfferedOnConfirmation() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.6586);
		here.setLongitude(-0.9117);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		// The GPS fix is simulated before login so the home scene can fill the pickup from it.
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		host.logIn("ana@talverix.example", "secret1", "Ana");
		host.waitFor("the pickup address", () -> host.<TextView>view(R.id.bookingmap2_et_pickup).getText().length() > 0);

		// Leo's shared ride from the station starts in 45 minutes: book one for about the same time.
		host.click(R.id.bookingmap2_btn_when);
		Dialog when = host.dialog();
		// Eight presses of +5 min move the pickup 40 minutes ahead, close to the shared ride 45
		// minutes out.
		for (int i = 0; i < 8; i++) host.clickText(when.getWindow().getDecorView(), "+5 min");
		// The OK button sits in the dialog, not the activity, so it is clicked directly and the
		// looper stepped by hand.
		when.findViewById(R.id.bookingtime_btn_ok).performClick();
		host.step();
		host.click(R.id.bookingmap2_panel_dest);
		host.waitForScene(StdAddressSelectorScene2.class);
		host.type(R.id.addresssel_et_search, "Aeropuerto");
		// Suggestions come from the address search, which answers later, so the test waits for
		// them.
		host.waitFor("the airport suggested", () -> host.texts().contains("Aeropuerto de Zaragoza"));
		host.clickText("Aeropuerto de Zaragoza");
		host.waitForScene(StdHomeScene2.class);
		host.click(R.id.bookingmap2_btn_next);
		host.waitForScene(StdBookingConfirmationScene2.class);

		Dialog offers = host.dialogWith(host.app.getString(R.string.sharedbookingslist_dialogtitle));
		ListView list = offers.findViewById(R.id.sharedbookingslist_list);
		// Exactly one shared offer; its row is built from the adapter directly, not taken from the
		// laid-out list.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Estación Zaragoza-Delicias, Avenida de Navarra, 80, Zaragoza",
				((TextView) row.findViewById(R.id.itemsharedbooking_txt_pickup)).getText().toString());
		assertEquals("Aeropuerto de Zaragoza, Carretera del Aeropuerto, Zaragoza",
				((TextView) row.findViewById(R.id.itemsharedbooking_txt_dest)).getText().toString());
		assertTrue(row.findViewById(R.id.itemsharedbooking_btn_call).isEnabled());
	}

	private void toastSays(int message) {
		// Repeats until the latest toast has this text, since toast() alone returns whatever toast
		// is latest and earlier ones are never cleared.
		host.waitFor(host.app.getString(message), () -> host.toast().equals(host.app.getString(message)));
	}

	@Test
	public void cardFormChecksNumberExpiryAndSecurityCode() {
		openAddCard();

		// Each fill breaks one field: a short number, month 13, a year in the past, then a
		// four-digit code.
		fillCard("4111 1111 111", "12", yearsAhead(1), "123");
		toastSays(R.string.addcard_error_badCardNumber);
		fillCard("4111 1111 1111 1111", "13", yearsAhead(1), "123");
		toastSays(R.string.addcard_error_badMonth);
		fillCard("4111 1111 1111 1111", "12", yearsAhead(-1), "123");
		toastSays(R.string.addcard_error_badYear);
		fillCard("4111 1111 1111 1111", "12", yearsAhead(1), "1234");
		toastSays(R.string.addcard_error_badCVC);
		// None of the refused cards reached the server.
		assertEquals(List.of("**** 4242"), cardHintsOnServer());

		// AMEX takes four digits; a leading zero of the code survives the trip to the server.
		fillCard("3782 822463 10005", "12", yearsAhead(0), "0123");
		// An expiry in the current year is accepted, and the hint again keeps the last four
		// digits, 0005.
		host.dialogWith(host.app.getString(R.string.addcard_msg_cardAddedOK));
		assertEquals(List.of("**** 4242", "**** 0005"), cardHintsOnServer());
	}
}
