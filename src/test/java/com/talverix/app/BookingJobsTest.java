/*
 * Robolectric tests that run the booking flow from the login screen through the map, the
 * confirmation, the booking-break form and the details screen. After each step they read back the
 * bookings the server recorded for the account as JSON. setUp builds a fresh AppHost and tearDown
 * stops its servers. The helpers chain: homeAsAna logs in and passes the welcome dialog,
 * pickupFromGps sets the pickup, and businessBookingBreaks continues from there to the break form,
 * whose editors breakEditors returns in order. The last two tests check the update dialog the app
 * shows at launch.
 */
package com.talverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.scenes.BookingBreaksScene2;
import com.caldalio.umabase.ui.scenes.StdAddressSelectorScene2;
import com.caldalio.umabase.ui.scenes.StdBookingConfirmationScene2;
import com.caldalio.umabase.ui.scenes.StdBookingDetailsScene2;
import com.caldalio.umabase.ui.scenes.StdEditPreBookingsScene;
import com.caldalio.umabase.ui.scenes.StdHomeScene2;
import com.caldalio.umabase.ui.scenes.StdLoginScene2;
import com.caldalio.umabase.ui.scenes.StdPaymentProfilesScene;
import com.fasterxml.jackson.databind.JsonNode;
import com.talverix.app.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

	/**
	 * The account whose bookings the server reports back to the tests.
	 */
	private static final String ANA = "ana@talverix.example";
	/** What the Google stand-in gives for ana's street, where the tests put the device. */
	private static final String ALFONSO = "Calle de Alfonso I, 10, 50003 Zaragoza";

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stopServers();
	}

	private void logIn(String email, String password) {
		host.type(R.id.login_et_userid, email);
		host.type(R.id.login_et_pass, password);
		// Only submits the login; the caller waits for the result.
		host.click(R.id.login_btn_login);
	}

	private void homeAsAna() {
		host.launch(MainActivity.class);
		host.waitForScene(StdLoginScene2.class);
		logIn(ANA, "secret1");
		host.dialogWith("Welcome, Ana!");
		// The welcome dialog must be dismissed before the home scene shows.
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdHomeScene2.class);
	}

	/** The device's GPS gets a fix on ana's street; the map centres there and its address becomes the pickup. */
	private void pickupFromGps() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(41.6538);
		l.setLongitude(-0.8795);
		// A fresh fix with a 10 m accuracy and the current time, so the app takes it as the
		// device's position.
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Waits until the app has turned the fix into an address and put it in the pickup field.
		host.waitFor("the pickup", () -> ALFONSO.equals(host.<TextView>view(R.id.bookingmap2_et_pickup).getText().toString()));
	}

	private void chooseProfile(String name) {
		host.click(R.id.bookingmap2_pnl_pm);
		host.waitForScene(StdPaymentProfilesScene.class);
		host.clickRow(host.view(R.id.paymentprofiles_list), name);
		host.waitForScene(StdHomeScene2.class);
	}

	/** Opens the pickup-time dialog, presses the picker's button with this text, then OK. */
	private void pickTime(String pickerButton) {
		host.click(R.id.bookingmap2_btn_when);
		Dialog d = host.dialogWith(pickerButton);
		// dialogWith waits for a dialog that contains the button's text; the button is then found
		// in that dialog's window and pressed before OK.
		AppHost.withText(d.getWindow().getDecorView(), pickerButton).performClick();
		d.findViewById(R.id.bookingtime_btn_ok).performClick();
		host.step();
	}

	/** From the details of the booking just made, the drawer's "New booking" button back to the map. */
	private void newBookingFromDrawer() {
		// The menu entry is found by the app's own label string.
		host.pressMenuEntry(host.app.getString(R.string.lbli_navmenu_newbooking));
		host.waitForScene(StdHomeScene2.class);
		// The new booking starts from the device's position again, so the pickup address is filled
		// in once more.
		host.waitFor("the pickup", () -> ALFONSO.equals(host.<TextView>view(R.id.bookingmap2_et_pickup).getText().toString()));
	}

	private List<JsonNode> anasBookings() {
		return host.server.bookingsOf(ANA);
	}

	private JsonNode lastBooking() {
		List<JsonNode> l = anasBookings();
		// The last booking the server lists is taken as the one made most recently.
		return l.get(l.size() - 1);
	}

	/** The editors of the booking-break scene, in the order of the breaks. */
	private List<View> breakEditors() {
		ViewGroup c = host.view(R.id.bbreaks_container);
		List<View> out = new ArrayList<>();
		for (int i = 0; i < c.getChildCount(); i++) {
			// Only Spinners and EditTexts are kept, so labels drop out. AutoCompleteTextView is a
			// kind of EditText, so it is kept too.
			if (c.getChildAt(i) instanceof Spinner || c.getChildAt(i) instanceof EditText) out.add(c.getChildAt(i));
		}
		return out;
	}

	private void confirmBreaks() {
		// The confirm button carries the tag "BBS.confirm" inside the form.
		host.<ViewGroup>view(R.id.bbreaks_container).findViewWithTag("BBS.confirm").performClick();
		host.step();
	}

	/** Business profile, "Next", then "Continue" on the confirmation: the booking-break form. */
	private List<View> businessBookingBreaks() {
		chooseProfile("Talverix Logistics");
		host.click(R.id.bookingmap2_btn_next);
		host.waitForScene(StdBookingConfirmationScene2.class);
		host.click(R.id.bookingconfirm2_btn_confirm);
		host.waitForScene(BookingBreaksScene2.class);
		return breakEditors();
	}

	/** Opens the search dialog of a searchable break and waits for its list to show the text. */
	private ListView searchBreakValues(View editor, String query, String expectedRow) {
		editor.performClick();
		Dialog d = host.dialog();
		// A null query leaves the search empty, so the dialog lists its recently used values.
		if (query != null) ((TextView) d.findViewById(R.id.bbsearch_et_search)).setText(query);
		ListView list = d.findViewById(R.id.bbsearch_list);
		// Waits for any row whose texts contain the expected one, since the values load after the
		// dialog opens.
		host.waitFor("the row " + expectedRow, () -> host.rows(list).stream().anyMatch(r -> r.contains(expectedRow)));
		return list;
	}

	@Test
	public void bookingOnTheMapMakesAPreBookingOnTheServer() throws Exception {
		homeAsAna();
		pickupFromGps();
		host.click(R.id.bookingmap2_panel_dest);
		host.waitForScene(StdAddressSelectorScene2.class);
		host.type(R.id.addresssel_et_search, "Plaza del Pilar");
		host.clickRow(host.view(R.id.addresssel_list), "Plaza del Pilar, 50003 Zaragoza");
		host.waitForScene(StdHomeScene2.class);
		assertEquals("Plaza del Pilar, 50003 Zaragoza", host.<TextView>view(R.id.bookingmap2_et_dest).getText().toString());
		// Taken before picking, so the recorded pickup must fall shortly after it.
		long tomorrow = System.currentTimeMillis() + 86400000L;
		pickTime("+1 day");
		String shownOnHome = host.<TextView>view(R.id.bookingmap2_txt_markerinfo_subtitle).getText().toString();
		host.click(R.id.bookingmap2_btn_next);
		host.waitForScene(StdBookingConfirmationScene2.class);

		JsonNode b = lastBooking();
		// The server already holds the booking at status 5 when the confirmation shows, before
		// anything is confirmed.
		assertEquals(5, b.path("status").asInt());
		assertEquals(ALFONSO, b.path("origin").path("addressField").asText());
		assertEquals("Plaza del Pilar, 50003 Zaragoza", b.path("destination").path("addressField").asText());
		assertEquals(201, b.path("idUserPaymentProfile").asInt());
		long pickup = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(b.path("timeBookingStart").asText()).getTime();
		// Allows one minute before and six minutes after the moment taken above; for example, a
		// picker that rounds the time up still passes.
		assertTrue("pickup " + b.path("timeBookingStart"), pickup > tomorrow - 60000 && pickup < tomorrow + 6 * 60000);
		// The time shown on the home screen must be the time part of the pickup the server
		// recorded.
		assertTrue(b.path("timeBookingStart").asText().endsWith(" " + shownOnHome));
	}

	@Test
	public void aBookingWithoutPickupIsRefused() {
		homeAsAna();
		assertTrue(host.view(R.id.bookingmap2_btn_next).isShown());
		host.click(R.id.bookingmap2_btn_next);
		assertEquals(host.app.getString(R.string.bookingmap_error_noPickup), host.toast());
		assertEquals("StdHomeScene2", host.sceneName());
		// The refused request added no booking, so only the seeded one remains.
		assertEquals(1, anasBookings().size());
	}

	@Test
	public void confirmingRequestsTheChosenProductAndOpensTheDetails() {
		homeAsAna();
		pickupFromGps();
		host.click(R.id.bookingmap2_btn_next);
		host.waitForScene(StdBookingConfirmationScene2.class);
		ViewPager pager = host.view(R.id.bookingconfirm2_pager_ptype);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(host.texts().contains("Request Taxi\nAs soon as possible"));
		// The second product; the booking later records it as product type 2.
		pager.setCurrentItem(1);
		host.step();
		assertTrue(host.texts().contains("XL vans can take a little longer to arrive"));

		host.click(R.id.bookingconfirm2_btn_markerinfo_edit);
		host.waitForScene(StdEditPreBookingsScene.class);
		assertEquals("Ana", host.<TextView>view(R.id.editprebooking_txt_name).getText().toString());
		host.type(R.id.editprebooking_txt_name, "Luis");
		host.type(R.id.editprebooking_txt_comment, "Gate B");
		host.click(R.id.editprebooking_btn_save);
		host.waitForScene(StdBookingConfirmationScene2.class);
		// The confirmation shows the edited passenger, the comment and the chosen product.
		assertTrue(host.texts().containsAll(List.of("Luis", "Gate B", "Request Taxi XL\nAs soon as possible")));

		host.click(R.id.bookingconfirm2_btn_confirm);
		host.waitForScene(StdBookingDetailsScene2.class);
		assertEquals("Booking sent", host.toast());
		JsonNode b = lastBooking();
		// Confirming moves the booking from status 5 to 10.
		assertEquals(10, b.path("status").asInt());
		assertEquals(2, b.path("idSelectedProductType").asInt());
		assertEquals("Luis", b.path("passengerName").asText());
		assertEquals("Gate B", b.path("messages").path(0).path("message").asText());
	}

	@Test
	public void aPreBookingThatExpiredOnTheServerIsMadeAgainAndConfirmed() {
		homeAsAna();
		pickupFromGps();
		host.click(R.id.bookingmap2_btn_next);
		host.waitForScene(StdBookingConfirmationScene2.class);
		long expired = lastBooking().path("id").asLong();
		// The ride is removed from the server's private map under the server's lock. The app must
		// then create the booking again before it can confirm it.
		synchronized (host.server) {
			ReflectionHelpers.<Map<Long, ?>>getField(host.server, "rides").remove(expired);
		}

		host.click(R.id.bookingconfirm2_btn_confirm);
		host.waitForScene(StdBookingDetailsScene2.class);
		assertEquals("Booking sent", host.toast());
		assertEquals(10, lastBooking().path("status").asInt());
	}

	@Test
	public void businessBookingAsksForItsBreaksAndSendsThem() {
		homeAsAna();
		pickupFromGps();
		List<View> editors = businessBookingBreaks();
		// Confirming with no department chosen is refused, and the form stays open.
		confirmBreaks();
		assertEquals("Department is required.", host.toast());
		assertEquals("BookingBreaksScene2", host.sceneName());

		((Spinner) editors.get(0)).setSelection(2);
		((TextView) editors.get(1)).setText("12345");
		host.clickRow(searchBreakValues(editors.get(2), "beta", "Beta fleet renewal"), "Beta fleet renewal");
		assertEquals("Beta fleet renewal", ((TextView) editors.get(2)).getText().toString());
		AutoCompleteTextView costCentre = (AutoCompleteTextView) editors.get(3);
		// The cost centre starts with a value already filled in.
		assertEquals("CC-100", costCentre.getText().toString());
		// Typed as a user does: the values found for "CC-3" are offered once the next character is typed.
		costCentre.setText("CC-3");
		host.waitFor("the suggestion CC-300", () -> {
			// Each poll types "CC-30" again until the adapter holds exactly one suggestion.
			costCentre.setText("CC-30");
			return costCentre.getAdapter().getCount() == 1;
		});
		// Robolectric's window never shows the drop-down by itself (its visibility stays GONE), so it is opened here.
		costCentre.showDropDown();
		// The drop-down's private popup picks the first suggestion just as a tap would.
		ReflectionHelpers.<ListPopupWindow>getField(costCentre, "mPopup").performItemClick(0);
		assertEquals("CC-300", costCentre.getText().toString());
		confirmBreaks();
		host.waitForScene(StdBookingDetailsScene2.class);

		JsonNode b = lastBooking();
		assertEquals(10, b.path("status").asInt());
		List<String> values = new ArrayList<>();
		for (JsonNode bb : b.path("bookingBreaks")) values.add(bb.path("id").asInt() + "=" + bb.path("value").asText());
		// The break ids 11 to 14 follow the order of the editors. Each value sent is the spinner's
		// text, the typed number, the project code or the chosen suggestion.
		assertEquals(List.of("11=Operations", "12=12345", "13=PRJ-BETA", "14=CC-300"), values);
	}

	@Test
	public void breakValuesMustMatchTheirPatternAndAreOfferedAgainNextTime() {
		homeAsAna();
		pickupFromGps();
		List<View> editors = businessBookingBreaks();
		((Spinner) editors.get(0)).setSelection(1);
		((TextView) editors.get(1)).setText("1234");
		confirmBreaks();
		// The toast names the break and the rule its value failed.
		assertEquals("The value of Employee number is not valid: Five digits", host.toast());
		((TextView) editors.get(1)).setText("54321");
		((TextView) editors.get(3)).setText("CC-1");
		confirmBreaks();
		assertEquals("The value of Cost centre is not valid: Format CC-000", host.toast());
		((TextView) editors.get(3)).setText("cc-300");
		host.clickRow(searchBreakValues(editors.get(2), "delta", "Delta customer visits"), "Delta customer visits");
		confirmBreaks();
		host.waitForScene(StdBookingDetailsScene2.class);
		// The value was typed in lower case but is sent upper-cased, so it passes the CC-000
		// format.
		assertEquals("CC-300", lastBooking().path("bookingBreaks").path(3).path("value").asText());

		newBookingFromDrawer();
		chooseProfile("Talverix Logistics");
		pickTime("+1 day");
		host.click(R.id.bookingmap2_btn_next);
		host.waitForScene(StdBookingConfirmationScene2.class);
		host.click(R.id.bookingconfirm2_btn_confirm);
		host.waitForScene(BookingBreaksScene2.class);
		editors = breakEditors();
		AutoCompleteTextView employee = (AutoCompleteTextView) editors.get(1);
		// The employee number sent last time is the only value offered.
		assertEquals(1, employee.getAdapter().getCount());
		assertEquals("54321", employee.getAdapter().getItem(0));
		ListView recent = searchBreakValues(editors.get(2), null, "Delta customer visits");
		// The first row holds the "RECENTLY USED" header and the value used before.
		assertEquals(List.of("RECENTLY USED", "Delta customer visits"), host.rows(recent).get(0));
		host.clickRow(recent, "Delta customer visits");
		// The chosen value only reaches the editor after the dialog's work has run, so the test
		// waits for it.
		host.waitFor("the project", () -> "Delta customer visits".equals(((TextView) breakEditors().get(2)).getText().toString()));
	}

	@Test
	public void aSecondBookingFromTheSamePickupWithin15MinutesIsCaughtAsDuplicate() {
		homeAsAna();
		pickupFromGps();
		host.click(R.id.bookingmap2_btn_next);
		host.waitForScene(StdBookingConfirmationScene2.class);
		host.click(R.id.bookingconfirm2_btn_confirm);
		host.waitForScene(StdBookingDetailsScene2.class);
		// The count after the first booking; the checks below measure against it.
		int made = anasBookings().size();

		newBookingFromDrawer();
		host.click(R.id.bookingmap2_btn_next);
		// Same pickup and again as soon as possible, so the duplicate warning appears before
		// anything is sent.
		host.dialogWith("Possible duplicate booking");
		List<String> texts = host.dialogTexts();
		assertTrue(texts.toString(), texts.get(1).startsWith("You already have a booking from " + ALFONSO + " at "));
		// Declining returns to the details screen and leaves the server's count unchanged.
		host.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		host.waitForScene(StdBookingDetailsScene2.class);
		assertEquals(made, anasBookings().size());

		newBookingFromDrawer();
		// A pickup one day later is not caught as a duplicate, so Next makes the booking at once.
		pickTime("+1 day");
		host.click(R.id.bookingmap2_btn_next);
		host.waitForScene(StdBookingConfirmationScene2.class);
		assertEquals(made + 1, anasBookings().size());
		host.click(R.id.bookingconfirm2_btn_confirm);
		host.waitForScene(StdBookingDetailsScene2.class);

		newBookingFromDrawer();
		host.click(R.id.bookingmap2_btn_next);
		host.dialogWith("Possible duplicate booking");
		// Accepting the warning goes on to the confirmation, and the server gets a new booking.
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdBookingConfirmationScene2.class);
		assertEquals(made + 2, anasBookings().size());
	}

	@Test
	public void anUpdateAboveTheAppVersionIsOfferedAndCanWait() {
		host.server.setAppVersions(4, 5);
		host.launch(MainActivity.class);
		// With these version values the update dialog can be put off with "Later", and login
		// proceeds afterwards.
		host.dialogWith("Later");
		assertTrue(host.dialogTexts().contains("Update now"));
		host.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		host.waitForScene(StdLoginScene2.class);
		logIn(ANA, "secret1");
		host.dialogWith("Welcome, Ana!");
	}

	@Test
	public void anAppBelowTheMinimumVersionMustUpdate() {
		host.server.setAppVersions(5, 5);
		host.launch(MainActivity.class);
		Dialog d = host.dialogWith(host.app.getString(R.string.updateApp_updateRequired));
		assertFalse(host.dialogTexts().contains("Later"));
		// Three back presses do not close the required-update dialog.
		for (int i = 0; i < 3; i++) {
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			host.step();
		}
		assertTrue(d.isShowing());
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		// Pressing update starts the app's store page.
		Intent store = shadowOf(host.app).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.talverix.app", store.getDataString());
	}
}
