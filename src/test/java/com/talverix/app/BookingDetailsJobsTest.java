/*
 * Robolectric tests that log a seeded user in, open the booking details screen and run each of its
 * jobs the way a user reaches them, checking the screen, the intents started and what the server
 * then reports. Each test builds its own AppHost in logInAs, moves the server's ride with
 * host.server.advance, and then forces the app to sync by pausing and resuming it or by ageing the
 * cached bookings. View helpers search the visible view tree by exact text and climb to the
 * clickable ancestor. Reflection reaches the overflow popup's window and the map's markers. The
 * last tests call the booking-state and refresh rules and the service's callbacks directly.
 */
package com.talverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.booking.impl.t.TBookingClient;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.servicecallbacks.carbookings.PreCancelBookingRequestCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.RequestCallFromDriverCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.ShareBookingTextRequestCallback;
import com.caldalio.umabase.ui.scenes.StdBookingDetailsScene2;
import com.caldalio.umabase.ui.scenes.StdHistoricBookingsScene;
import com.caldalio.umabase.ui.scenes.StdHomeScene2;
import com.caldalio.umabase.ui.scenes.StdLoginScene2;
import com.caldalio.umabase.ui.util.BookingStateHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talverix.app.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The booking details jobs on the seeded live booking 5002 of Leo (requested, 45 minutes ahead,
 * from Delicias station to the airport) and the finished booking 5001 of Ana, both on the booking-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailsJobsTest {

	private static final String DELICIAS = "Estación Zaragoza-Delicias, Avenida de Navarra, 80, Zaragoza";
	private static final String AIRPORT = "Aeropuerto de Zaragoza, Carretera del Aeropuerto, Zaragoza";
	/**
	 * Id of the seeded live ride; each host.server.advance(LEO_RIDE) moves it one state further
	 * and returns its status.
	 */
	private static final long LEO_RIDE = 5002;
	/**
	 * One minute in milliseconds, the unit of Booking's timestamps.
	 */
	private static final long MINUTE = 60_000;

	/**
	 * Stays null in the tests that never log in, such as the state-mapping and refresh-rule tests.
	 */
	private AppHost host;
	/**
	 * Taken just before and after the AppHost is built, so together they bound when the server
	 * seeded the ride and its pickup time.
	 */
	private long seededFrom, seededTo;

	@After
	public void tearDown() {
		// The null check lets tearDown run for tests that never created a host.
		if (host != null) host.stopServers();
	}

	private void logInAs(String email, String password, String name) throws Exception {
		// The timestamps bracket only the constructor, since the seeded bookings are created there
		// and not at launch.
		seededFrom = System.currentTimeMillis();
		host = new AppHost();
		seededTo = System.currentTimeMillis();
		host.launch(MainActivity.class);
		host.waitForScene(StdLoginScene2.class);
		host.logIn(email, password, name);
	}

	/** Leo logs in and opens his booking from the drawer. */
	private void openLeosBooking() throws Exception {
		logInAs("leo@talverix.example", "secret2", "Leo");
		openDrawer(R.id.bookingmap2_btn_menu);
		tap(host.view(R.id.root_navdrawer), DELICIAS);
		host.waitForScene(StdBookingDetailsScene2.class);
	}

	private void openDrawer(int menuButton) {
		host.click(menuButton);
		DrawerLayout drawer = host.view(R.id.root_drawerLayout);
		// The click only starts opening the drawer, so the drawer must report itself open before
		// its rows are searched.
		host.waitFor("the drawer open", () -> drawer.isDrawerOpen(Gravity.START));
	}

	private String text(int id) {
		return host.<TextView>view(id).getText().toString();
	}

	private void waitForText(int id, String expected) {
		// The quoted text is the wait's description if it times out.
		host.waitFor("\"" + expected + "\"", () -> expected.equals(text(id)));
	}

	/**
	 * Searches depth-first in child order and returns the first visible TextView whose whole text
	 * equals the given text. An invisible view ends the search of its whole subtree, so hidden
	 * rows never match, and null means no match.
	 */
	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/** The row or button around the text shown under root, once it shows. */
	private View row(View root, String text) {
		// Waiting first guarantees that the second find below is non-null.
		host.waitFor("\"" + text + "\"", () -> find(root, text) != null);
		View v = find(root, text);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		return v;
	}

	private void tap(View root, String text) {
		row(root, text).performClick();
		// Runs the work that the click posted before the caller checks the result.
		host.step();
	}

	private static List<String> texts(View v, List<String> out) {
		// Collects the non-empty texts of visible TextViews in depth-first order. An invisible
		// ViewGroup ends the loop, so none of its children are read, and the row assertion depends
		// on this order.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** Runs a toolbar action of the details screen as a user finds it: holding an icon shows its name, the overflow icon lists the rest. */
	private void action(String name) throws ReflectiveOperationException {
		for (int id : new int[]{R.id.bookingdetails2_img_action_main, R.id.bookingdetails2_img_action_secondary, R.id.bookingdetails2_img_action_overflow}) {
			View icon = host.view(id);
			// Resetting before each long-click keeps a toast from an earlier icon from matching
			// this one.
			ShadowToast.reset();
			// The long-click must be handled and its toast must name the action; only then does a
			// plain click on the same icon run it.
			if (icon.getVisibility() == View.VISIBLE && icon.performLongClick() && name.equals(ShadowToast.getTextOfLatestToast())) {
				ShadowToast.reset();
				host.click(id);
				return;
			}
		}
		ShadowToast.reset();
		// When no icon's name matches, the action is looked for in the overflow popup.
		host.click(R.id.bookingdetails2_img_action_overflow);
		// The popup is not in the activity's view tree, so the window views are read from
		// WindowManagerGlobal's private list. The newest window, the last one, is taken to be the
		// popup.
		Object globalWindows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		Field views = globalWindows.getClass().getDeclaredField("mViews");
		views.setAccessible(true);
		List<View> windows = new ArrayList<>((List<View>) views.get(globalWindows));
		tap(windows.get(windows.size() - 1), name);
	}

	private Intent startedActivity() {
		// Peeking does not consume the intent, so the wait can poll. getNextStartedActivity then
		// removes it, and a later call sees the next activity started.
		host.waitFor("an activity started", () -> shadowOf(host.app).peekNextStartedActivity() != null);
		return shadowOf(host.app).getNextStartedActivity();
	}

	/** The intent a chooser offers to share. */
	private Intent shared() {
		Intent chooser = startedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A chooser carries the intent it offers in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Where the taxi marker stands on the details map, or null. */
	private LatLng taxiMarker() {
		// Reads the map view's private map and its private marker list. The marker tagged 3 is the
		// one returned.
		try {
			Object mapView = host.view(R.id.bookingdetails2_map);
			Field f = mapView.getClass().getDeclaredField("map");
			f.setAccessible(true);
			Object map = f.get(mapView);
			f = map.getClass().getDeclaredField("markers");
			f.setAccessible(true);
			for (Object m : (List<?>) f.get(map))
				if (Integer.valueOf(3).equals(((Marker) m).getTag())) return ((Marker) m).getPosition();
			return null;
		} catch (ReflectiveOperationException e) {
			// Rethrown unchecked so that the method can be called inside waitFor lambdas.
			throw new AssertionError(e);
		}
	}

	// ---- one test per job

	@Test
	public void detailsShowTheServersBookingAndFollowItAsTheServerMovesItOn() throws Exception {
		logInAs("leo@talverix.example", "secret2", "Leo");
		// The cache must hold the active bookings before the restart, so that the next launch
		// opens one of them directly.
		host.waitFor("the active bookings", () -> !host.service().getCachedActiveBookings().isEmpty());
		// The next start of the app opens the soonest active booking.
		host.close();
		host.launch(MainActivity.class);
		host.waitForScene(StdBookingDetailsScene2.class);
		waitForText(R.id.bookingdetails2_txt_state, "Looking for a taxi");
		assertEquals(DELICIAS, text(R.id.bookingdetails2_txt_main_text));
		assertEquals(AIRPORT, text(R.id.bookingdetails2_txt_secondary_text));
		// While no taxi is assigned, the big field shows the price and the subtitle shows the
		// payment method.
		assertEquals("19.40 €", text(R.id.bookingdetails2_txt_time_big));
		assertEquals("Cash", text(R.id.bookingdetails2_txt_time_subtitle));

		host.server.advance(LEO_RIDE);
		// Only the resume makes the app fetch the advanced ride; the advance alone changes nothing
		// on screen.
		host.pauseAndResume();
		waitForText(R.id.bookingdetails2_txt_state, "Taxi on its way");
		// Once a taxi is assigned, the main text shows the taxi and its vehicle in place of the
		// pickup.
		assertEquals("9003 - Hyundai Ioniq · 2468 BCD", text(R.id.bookingdetails2_txt_main_text));

		// Two minutes after the last sync the confirmed booking is due, and the refresher's tick syncs it.
		host.server.advance(LEO_RIDE);
		// Ageing by two minutes plus one second passes the two-minute interval that
		// liveBookingsAreRefreshedOnTheirOwnTimetable checks with 121 s.
		for (Booking b : host.service().getCachedActiveBookings()) b.setLastSyncTS(b.getLastSyncTS() - 2 * MINUTE - 1000);
		// The check runs on a new thread, and waitForText keeps polling until its result reaches
		// the screen.
		new Thread(host.service()::checkForBookingRefresh).start();
		waitForText(R.id.bookingdetails2_txt_state, "Finished");
		// After finishing, the screen again shows the price and the pickup address.
		assertEquals("19.40 €", text(R.id.bookingdetails2_txt_time_big));
		assertEquals(DELICIAS, text(R.id.bookingdetails2_txt_main_text));
	}

	@Test
	public void theTaxiMarkerFollowsTheServersPositionsAndTheEtaComesFromTheDistanceMatrix() throws Exception {
		openLeosBooking();
		host.server.advance(LEO_RIDE);
		host.pauseAndResume();
		// The marker only appears after the resume has fetched a ride with an assigned taxi.
		host.waitFor("the taxi on the map", () -> taxiMarker() != null);
		LatLng first = taxiMarker();
		// Taxi 9003 drives from where it stood (41.661, -0.899) to the pickup (41.6586, -0.9117).
		assertTrue(first.toString(), first.latitude <= 41.661 && first.latitude >= 41.6586 && first.longitude <= -0.899 && first.longitude >= -0.9117);
		// About 1.1 km away as the crow flies: 1.3 times that by road at 30 km/h.
		waitForText(R.id.bookingdetails2_txt_time_big, "2 min");
		// Accepts 1.0 to 1.4 km, in line with the estimate in the comment above.
		assertTrue(text(R.id.bookingdetails2_txt_time_subtitle), text(R.id.bookingdetails2_txt_time_subtitle).matches("1\\.[0-4] km"));

		// Distance in degrees, used only to compare with the next position.
		double before = Math.hypot(first.latitude - 41.6586, first.longitude + 0.9117);
		host.pauseAndResume();
		// A second resume fetches a newer position, which must be closer to the pickup than the
		// first one.
		host.waitFor("the taxi nearer the pickup", () -> Math.hypot(taxiMarker().latitude - 41.6586, taxiMarker().longitude + 0.9117) < before);
	}

	@Test
	public void cancelShowsTheServersTermsThenCancelsOnTheServer() throws Exception {
		openLeosBooking();
		action("Cancel booking");
		// This is the server's own text for a ride with no taxi yet, so the dialog shows the
		// server's terms.
		host.dialogWith("Do you really want to cancel this booking? No taxi has been assigned yet, so cancelling is free.");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Your booking has been cancelled.", host.toast());
		// The toast is read first, and after it the app leaves the details screen for the home
		// screen.
		host.waitForScene(StdHomeScene2.class);
		// advance() leaves a closed booking as it is and tells its status.
		assertEquals(-20, host.server.advance(LEO_RIDE));
		openDrawer(R.id.bookingmap2_btn_menu);
		// The cancelled ride no longer has a row in the drawer.
		assertNull(find(host.view(R.id.root_navdrawer), DELICIAS));
	}

	@Test
	public void shareHandsTheServersTextToTheChooser() throws Exception {
		openLeosBooking();
		action("Share");
		Intent send = shared();
		assertEquals("My cab booking", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The addresses are quoted so they match literally; the time must follow the pattern
		// dd/MM/yyyy HH:mm and end with a period.
		assertTrue(text, text.matches(Pattern.quote("I'm taking a taxi from " + DELICIAS + " to " + AIRPORT + " at ") + "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\."));
	}

	@Test
	public void requestingACallFromTheDriverShowsTheServersAnswer() throws Exception {
		openLeosBooking();
		// The ride is advanced to a taxi on its way before asking, and the answer then names the
		// vehicle and a phone number.
		host.server.advance(LEO_RIDE);
		host.pauseAndResume();
		waitForText(R.id.bookingdetails2_txt_state, "Taxi on its way");
		action("Ask the driver to call me");
		host.dialogWith("Ask the driver to call you?");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.dialogWith("The driver of Hyundai Ioniq · 2468 BCD will call you at +34 600333444 shortly.");
	}

	@Test
	public void dialCallsTheBaseUntilATaxiIsAssignedThenItsDriver() throws Exception {
		openLeosBooking();
		// With no taxi assigned, dialling goes to the base's number.
		action("Call the driver");
		Intent dial = startedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+34976000200", dial.getDataString());

		host.server.advance(LEO_RIDE);
		host.pauseAndResume();
		waitForText(R.id.bookingdetails2_txt_state, "Taxi on its way");
		action("Call the driver");
		// After the advance, the same action dials the assigned taxi's number.
		assertEquals("tel:+34600900003", startedActivity().getDataString());
	}

	@Test
	public void repeatAndReturnTripStartANewBookingWithTheAddresses() throws Exception {
		openLeosBooking();
		action("Repeat booking");
		// Repeat keeps the same order of addresses; the return trip below swaps them.
		host.dialogWith("Book a new cab with the same pickup and destination?");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdHomeScene2.class);
		waitForText(R.id.bookingmap2_et_pickup, DELICIAS);
		assertEquals(AIRPORT, text(R.id.bookingmap2_et_dest));

		openDrawer(R.id.bookingmap2_btn_menu);
		// Repeating left the details screen, so the ride is reopened from the drawer.
		tap(host.view(R.id.root_navdrawer), DELICIAS);
		host.waitForScene(StdBookingDetailsScene2.class);
		action("Book the return trip");
		host.dialogWith("Book a new cab from the destination back to the pickup address?");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdHomeScene2.class);
		waitForText(R.id.bookingmap2_et_pickup, AIRPORT);
		assertEquals(DELICIAS, text(R.id.bookingmap2_et_dest));
	}

	@Test
	public void reportingAProblemMailsSupportAboutTheBooking() throws Exception {
		openLeosBooking();
		action("Report a problem");
		Intent mail = shared();
		// Arrays.toString turns the recipient array into one string for comparison.
		assertEquals("[support@talverix.example]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Problem with booking 5002", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Booking: 5002\nPickup: " + DELICIAS + "\nDestination: " + AIRPORT + "\nTime: "));
		assertTrue(body, body.contains("\nPassenger: Leo\n"));
	}

	@Test
	public void addToCalendarInsertsAnEventAtThePickup() throws Exception {
		openLeosBooking();
		action("Add to calendar");
		Intent event = startedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		long begin = event.getLongExtra("beginTime", 0);
		// The seeded pickup lies 45 minutes after seeding, and seeding happened between seededFrom
		// and seededTo.
		assertTrue(begin >= seededFrom + 45 * MINUTE && begin <= seededTo + 45 * MINUTE);
		// The calendar event always lasts 20 minutes from the pickup.
		assertEquals(begin + 20 * MINUTE, event.getLongExtra("endTime", 0));
		assertEquals("Cab pickup at " + DELICIAS, event.getStringExtra("title"));
		assertEquals(DELICIAS, event.getStringExtra("eventLocation"));
	}

	@Test
	public void theDrawerListsTheActiveBookingsFromTheServerAndOpensThem() throws Exception {
		logInAs("leo@talverix.example", "secret2", "Leo");
		openDrawer(R.id.bookingmap2_btn_menu);
		View row = row(host.view(R.id.root_navdrawer), DELICIAS);
		// The row's texts, in view order, are the state, the price, the pickup, the destination
		// and the payment method.
		assertEquals(List.of("Looking for a taxi", "19.40 €", DELICIAS, AIRPORT, "Cash"), texts(row, new ArrayList<>()));
		row.performClick();
		host.waitForScene(StdBookingDetailsScene2.class);
		waitForText(R.id.bookingdetails2_txt_state, "Looking for a taxi");
		assertEquals(DELICIAS, text(R.id.bookingdetails2_txt_main_text));
	}

	@Test
	public void historyListsThePastBookingsFromTheServerAndOpensThem() throws Exception {
		logInAs("ana@talverix.example", "secret1", "Ana");
		openDrawer(R.id.bookingmap2_btn_menu);
		tap(host.view(R.id.root_navdrawer), "Booking history");
		host.waitForScene(StdHistoricBookingsScene.class);
		ListView list = host.view(R.id.historicbookings_list);
		// Waits for an adapter that holds exactly one row, the one finished booking.
		host.waitFor("the history", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		List<String> row = texts(list.getAdapter().getView(0, null, list), new ArrayList<>());
		assertTrue(row.toString(), row.containsAll(List.of("Completed", AIRPORT, "Plaza del Pilar, Zaragoza", "23.42 €")));
		// The row view comes from the adapter because the ListView may not have laid out any
		// children.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.waitForScene(StdBookingDetailsScene2.class);
		waitForText(R.id.bookingdetails2_txt_state, "Finished");
		assertEquals(AIRPORT, text(R.id.bookingdetails2_txt_main_text));
		assertEquals("23.42 €", text(R.id.bookingdetails2_txt_time_big));
	}

	// ---- the rules and error paths they rest on

	private static String stateShown(int status, Integer dispatch) {
		// Builds a booking from a server status and an optional dispatch status, and returns the
		// app state with its display text, for example "1 Confirmed" for status 10 with dispatch
		// 1300.
		Booking b = new Booking();
		b.setState(TBookingClient._T2GenericBookingState(status, dispatch));
		// The dispatch status is set only when one is given, so null leaves the booking's default.
		if (dispatch != null) b.setDispatchStatus(dispatch);
		return b.getState() + " " + BookingStateHelper.getBookingDisplayState(RuntimeEnvironment.getApplication(), b, false);
	}

	@Test
	public void serverStatusesMapToTheAppsStatesAndTheirTexts() {
		assertEquals("1 Requested", stateShown(5, null));
		assertEquals("1 Requested", stateShown(10, 1000));
		assertEquals("1 Looking for a cab", stateShown(10, 1500));
		assertEquals("1 Confirmed", stateShown(10, 1300));
		assertEquals("1 Requested", stateShown(-30, null));
		assertEquals("1 Requested", stateShown(99, null));
		assertEquals("2 Confirmed", stateShown(20, null));
		assertEquals("2 Your cab is arriving", stateShown(20, 2000));
		assertEquals("2 On the way", stateShown(20, 2500));
		// Dispatch 3000 gives Completed even while the server status is still 20.
		assertEquals("4 Completed", stateShown(20, 3000));
		assertEquals("4 Completed", stateShown(30, 3000));
		assertEquals("3 Cancelled", stateShown(-10, null));
		assertEquals("3 Cancelled", stateShown(-20, null));
		assertEquals("3 Cancelled", stateShown(-40, null));

		Context ctx = RuntimeEnvironment.getApplication();
		Booking b = new Booking();
		b.setState(2);
		b.setDispatchStatus(2000);
		b.setStatusText("Taxi on its way");
		// With true, only the status text is shown; with false, the dispatch text comes first, on
		// a line of its own.
		assertEquals("Taxi on its way", BookingStateHelper.getBookingDisplayState(ctx, b, true));
		assertEquals("Your cab is arriving\nTaxi on its way", BookingStateHelper.getBookingDisplayState(ctx, b, false));
	}

	private static boolean due(int state, int dispatch, long pickupIn, long syncedAgo) {
		// Long.MIN_VALUE stands for a field left at 0, meaning no pickup time or never synced; any
		// other value is an offset from now.
		long now = System.currentTimeMillis();
		Booking b = new Booking();
		b.setState(state);
		b.setDispatchStatus(dispatch);
		b.setServerPickupTS(pickupIn == Long.MIN_VALUE ? 0 : now + pickupIn);
		b.setLastSyncTS(syncedAgo == Long.MIN_VALUE ? 0 : now - syncedAgo);
		return b.needsToBeRefreshed();
	}

	@Test
	public void liveBookingsAreRefreshedOnTheirOwnTimetable() {
		// never is the sentinel passed to due, and s is one second in milliseconds.
		long never = Long.MIN_VALUE, s = 1000;
		// Never synced, not live, or not yet sent: no refresh.
		assertFalse(due(1, 1500, 0, never));
		assertFalse(due(0, 0, 0, 30 * MINUTE));
		assertFalse(due(3, 0, 0, 30 * MINUTE));
		assertFalse(due(4, 3000, 0, 30 * MINUTE));
		// Requested without a taxi: every minute from 13 minutes before the pickup on.
		assertFalse(due(1, 1500, 30 * MINUTE, 10 * MINUTE));
		assertFalse(due(1, 1500, 12 * MINUTE, 50 * s));
		// Twelve minutes before the pickup, a sync 61 s old is due while one 50 s old is not.
		assertTrue(due(1, 1500, 12 * MINUTE, 61 * s));
		assertTrue(due(1, 1500, -30 * MINUTE, 61 * s));
		// Without a pickup time the no-taxi rule never fires, even after 30 minutes.
		assertFalse(due(1, 1500, never, 30 * MINUTE));
		// Requested with tracking, or confirmed: every two minutes.
		assertFalse(due(1, 2000, 30 * MINUTE, 119 * s));
		assertTrue(due(1, 2000, 30 * MINUTE, 121 * s));
		assertFalse(due(2, 2000, 30 * MINUTE, 119 * s));
		assertTrue(due(2, 2000, 30 * MINUTE, 121 * s));
		// The customer on board: every ten minutes.
		assertFalse(due(2, 2500, -5 * MINUTE, 9 * MINUTE));
		assertTrue(due(2, 2500, -5 * MINUTE, 10 * MINUTE + s));
	}

	@Test
	public void detailsOpenedOnDataOlderThanHalfAMinuteSyncItAtOnce() throws Exception {
		logInAs("leo@talverix.example", "secret2", "Leo");
		host.waitFor("the active bookings", () -> !host.service().getCachedActiveBookings().isEmpty());
		// This is the object from the login sync; opening the drawer fetches again and replaces
		// it.
		Booking synced = host.service().getCachedActiveBookings().get(0);
		openDrawer(R.id.bookingmap2_btn_menu);
		// The wait for a different object makes the ageing below act on the bookings the details
		// screen will use.
		host.waitFor("the drawer's fetch", () -> host.service().getCachedActiveBookings().get(0) != synced);
		tap(host.view(R.id.root_navdrawer), DELICIAS);
		host.waitForScene(StdBookingDetailsScene2.class);

		host.server.advance(LEO_RIDE);
		// 31 s is just past the half-minute limit, so reopening the details must sync at once.
		for (Booking b : host.service().getCachedActiveBookings()) b.setLastSyncTS(b.getLastSyncTS() - 31_000);
		// From the details screen the drawer opens with that screen's own menu button.
		openDrawer(R.id.bookingdetails2_btn_menu);
		tap(host.view(R.id.root_navdrawer), DELICIAS);
		waitForText(R.id.bookingdetails2_txt_state, "Taxi on its way");
	}

	/** Records the server answers that the details screen would get. */
	private static class Answers implements ShareBookingTextRequestCallback, PreCancelBookingRequestCallback, RequestCallFromDriverCallback {
		final List<String> got = new ArrayList<>();

		public void onShareBookingTextOK(Booking b, String text) { got.add("share:" + text); }

		public void onShareBookingTextError(Booking b, String error) { got.add("share error"); }

		public void onPreCancelBookingOK(Booking b, String msg) { got.add("pre-cancel:" + msg); }

		public void onPreCancelBookingError(Booking b, String error) { got.add("pre-cancel error"); }

		public void onRequestCallFromDriverOk(String msg) { got.add("call:" + msg); }

		public void onRequestCallFromDriverError(String error) { got.add("call error"); }
	}

	@Test
	public void detailsActionsFallBackWhenTheServerHasNoTextOrRefuses() throws Exception {
		openLeosBooking();
		// A 404 is an answer without text: the screen then uses its own texts (share template, default terms, nothing).
		Booking unknown = new Booking();
		// No ride has this id on the server, so each request gets a 404.
		unknown.setId(424242);
		unknown.setPickup(new BookingAddress(DELICIAS, 41.6586, -0.9117));
		Answers answers = new Answers();
		host.service().processGetBookingShareText(answers, host.app, unknown);
		host.service().processPreCancelBooking(answers, host.app, unknown);
		host.service().processRequestCallFromDriver(host.app, answers, unknown);
		// Read straight after the calls, so each callback has already run when its process method
		// returns; all three get empty text and none is reported as an error.
		assertEquals(List.of("share:", "pre-cancel:", "call:"), answers.got);

		// The trip ended on the server unseen by the app: no cancellation terms, then the server's refusal.
		host.server.advance(LEO_RIDE);
		// Two advances end the ride on the server without the app syncing it.
		host.server.advance(LEO_RIDE);
		action("Cancel booking");
		// No terms came from the server, so the dialog shows the app's own question.
		host.dialogWith("Do you want to cancel this booking?");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("This booking can no longer be cancelled", host.toast());
		// A refused cancel keeps the details screen open.
		assertEquals("StdBookingDetailsScene2", host.sceneName());
		// A status of 30 shows the ride was still finished and not cancelled.
		assertEquals(30, host.server.advance(LEO_RIDE));
	}
}
