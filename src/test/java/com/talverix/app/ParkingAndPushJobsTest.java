/*
 * Robolectric tests that drive the app through AppHost against its local test servers, covering
 * four areas: parking bookings (details, cancellation, the in-app web booking flow), push messages
 * received in the foreground and while the app is closed, push-token registration and its deletion
 * at log-out, and how the GCM listener turns push payloads into intents for the controller
 * service. Each test gets a fresh host that setUp leaves on the login scene, and tearDown stops
 * the host's servers. Small helpers read back cached bookings, posted notifications, the install's
 * token and the intent a push starts, so assertions can check state beyond the screen.
 */
package com.talverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.services.GCMListenerService;
import com.caldalio.umabase.ui.scenes.NewParkingBookingWebScene;
import com.caldalio.umabase.ui.scenes.StdBookingDetailsScene2;
import com.caldalio.umabase.ui.scenes.StdHomeScene2;
import com.caldalio.umabase.ui.scenes.StdLoginScene2;
import com.caldalio.umabase.ui.scenes.StdParkingBookingDetailsScene;
import com.caldalio.umabase.ui.scenes.StdSettingsScene2;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.talverix.app.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ParkingAndPushJobsTest {

	/**
	 * Created anew for every test in setUp, so no UI or server state carries over between tests.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.launch(MainActivity.class);
		// Waiting here guarantees the launch has settled on the login scene before any test calls
		// logIn.
		host.waitForScene(StdLoginScene2.class);
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, failed ones included, so the next test's host starts
		// with its servers stopped.
		host.stopServers();
	}

	/**
	 * Polls through waitFor instead of asserting at once, because the drawer's entries can appear
	 * only after it has opened.
	 */
	private void openDrawerShowing(String text) {
		host.openDrawer();
		host.waitFor("\"" + text + "\" in the drawer", () -> host.texts().contains(text));
	}

	@Test
	public void parkingBookingIsListedShownAndCancelledOnTheServer() {
		host.logIn("leo@talverix.example", "secret2", "Leo");
		openDrawerShowing("Parking Aeropuerto P1");
		assertTrue(host.texts().contains("Parking Delicias"));
		host.clickText("Parking Aeropuerto P1");
		host.waitForScene(StdParkingBookingDetailsScene.class);
		assertTrue(host.texts().containsAll(List.of("Confirmed", "Carretera del Aeropuerto, s/n, Zaragoza",
				"Flight to Palma", "Free cancellation up to 24 hours before entry", "28.50 €")));

		// The confirmation dialog repeats the booking's cancellation policy; confirming it must
		// switch the scene to the cancelled state and hide the cancel label.
		host.click(R.id.parkingbookingdetails_lbl_cancel);
		host.dialogWith("Free cancellation up to 24 hours before entry");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitFor("the cancelled state", () -> host.texts().contains(host.app.getString(R.string.bookingdetails_state_cancelled)));
		assertEquals(View.INVISIBLE, host.view(R.id.parkingbookingdetails_lbl_cancel).getVisibility());
		// Checks the server itself with the user's API token: of the two active bookings only the
		// other one, id 8102, must remain.
		JsonNode left = AppHost.serverJson("/parking/talverix/bookings/active", host.service().getCurrentUserAPIAuthToken()).path("bookings");
		assertEquals(1, left.size());
		assertEquals(8102, left.get(0).path("id").asLong());

		// The non-refundable booking offers no cancellation.
		host.pressBack();
		host.waitForScene(StdHomeScene2.class);
		openDrawerShowing("Parking Delicias");
		host.clickText("Parking Delicias");
		host.waitForScene(StdParkingBookingDetailsScene.class);
		assertTrue(host.texts().contains("Non-refundable"));
		// The second booking was never cancelled, so its details still open, but without a cancel
		// option.
		assertEquals(View.INVISIBLE, host.view(R.id.parkingbookingdetails_lbl_cancel).getVisibility());
	}

	@Test
	public void newParkingBookingWebLoadsTheSessionUrlAndDoneRefreshesTheList() throws Exception {
		// A simulated GPS fix is set before log-in so the web scene has a position to send;
		// 41.6580 and -0.9120 reach the URL as "41.658" and "-0.912".
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.6580);
		here.setLongitude(-0.9120);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		host.logIn("leo@talverix.example", "secret2", "Leo");
		openDrawerShowing("Parking Delicias");
		host.clickText(host.app.getString(R.string.bookinglist_menu_newparkingbooking));
		host.waitForScene(NewParkingBookingWebScene.class);

		WebView web = host.view(R.id.newparkingbookingweb_web);
		ShadowWebView shadow = shadowOf(web);
		// The shadow only records loaded URLs, so the start URL is parsed back to check its path
		// and its t (API token), p, webview, lat and lon parameters.
		Uri start = Uri.parse(shadow.getLastLoadedUrl());
		assertEquals("/parking-web/new/navHint=start", start.getPath());
		assertEquals(host.service().getCurrentUserAPIAuthToken(), start.getQueryParameter("t"));
		assertEquals("212", start.getQueryParameter("p"));
		assertEquals("true", start.getQueryParameter("webview"));
		assertEquals("41.658", start.getQueryParameter("lat"));
		assertEquals("-0.912", start.getQueryParameter("lon"));
		// Until the finish page is reached only the discard label is offered.
		assertEquals(View.VISIBLE, host.view(R.id.newparkingbookingweb_txt_dicard).getVisibility());
		assertEquals(View.GONE, host.view(R.id.newparkingbookingweb_txt_done).getVisibility());

		// The page the WebView shows, and the user following its "finish" link for the nearest car park.
		String page = AppHost.serverGet(start.toString(), null);
		// Extracts the href of the anchor whose text begins with "Finish booking" from the page
		// the server would render.
		Matcher link = Pattern.compile("href=\"([^\"]+)\">Finish booking").matcher(page);
		assertTrue(page, link.find());
		// Unescapes the HTML entity and resolves the link against the start URL, so a relative
		// "/x?a=1&amp;b=2" becomes an absolute URL on the same host with "a=1&b=2".
		String finish = new URL(new URL(start.toString()), link.group(1).replace("&amp;", "&")).toString();
		assertTrue(finish, finish.contains("parking=PK-ZGZ-DEL"));
		// Requesting the finish URL on the server is what actually books the car park, since the
		// shadow WebView fetches nothing.
		assertTrue(AppHost.serverGet(finish, null).contains("Parking booked"));
		// The WebViewClient callback is invoked by hand so the scene reacts to the finish URL as
		// it would when a real page starts loading.
		web.loadUrl(finish);
		shadow.getWebViewClient().onPageStarted(web, finish, null);
		host.step();
		assertEquals(View.VISIBLE, host.view(R.id.newparkingbookingweb_txt_done).getVisibility());
		assertEquals(View.GONE, host.view(R.id.newparkingbookingweb_txt_dicard).getVisibility());

		host.click(R.id.newparkingbookingweb_txt_done);
		host.waitForScene(StdHomeScene2.class);
		// The two parking bookings the user already had plus the one just made give three cached
		// active parking bookings.
		host.waitFor("the list refreshed", () -> host.service().getCachedActiveParkingBookings().size() == 3);
		host.openDrawer();
		host.waitFor("the new booking in the drawer", () -> Collections.frequency(host.texts(), "Parking Delicias") == 2);
	}

	/**
	 * Linear search of the cached active bookings; returns null when the id is absent, which the
	 * waitFor conditions rely on.
	 */
	private Booking activeBooking(long id) {
		for (Booking b : host.service().getCachedActiveBookings())
			if (b.getId() == id) return b;
		return null;
	}

	@Test
	public void pushesInTheForegroundUpdateTheBookingOpenTrackingAndShowMessages() {
		host.logIn("leo@talverix.example", "secret2", "Leo");
		host.openDrawer();
		host.clickText(host.app.getString(R.string.settings_title));
		host.waitForScene(StdSettingsScene2.class);
		// The booking must be cached before the push arrives, otherwise the push would have no
		// cached booking to update.
		host.waitFor("booking 5002 cached", () -> activeBooking(5002) != null);

		// The server moves the booking on and returns its new status, 20, which the push then
		// carries.
		assertEquals(20, host.server.advance(5002));
		host.push("type", "1", "idBooking", "5002", "status", "20", "message", "Your cab is on its way");
		host.waitFor("the toast", () -> host.toast().equals("Your cab is on its way"));
		// Status 20 maps to STATE_CONFIRMED, as pushMessagesAreHandedToTheServiceByType also
		// asserts, and the assigned car's description is refreshed.
		host.waitFor("booking 5002 assigned", () -> activeBooking(5002).getState() == Booking.STATE_CONFIRMED);
		assertTrue(activeBooking(5002).getAssignedCarDesc().contains("2468 BCD"));

		// A type 2 push in the foreground asks, in a dialog naming the booking id, whether to open
		// tracking; accepting opens the booking details.
		host.push("type", "2", "idBooking", "5002");
		host.dialogWith(host.app.getString(R.string.notifications_taxiTrackingAvailable_msg, 5002));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdBookingDetailsScene2.class);

		// In the foreground a type 4 message shows as a dialog right away and leaves no unread
		// messages behind.
		host.push("type", "4", "message", "Your driver is waiting at door B");
		host.dialogWith("Your driver is waiting at door B");
		assertTrue(host.service().getUnreadMessages().isEmpty());
	}

	/**
	 * Scans every posted notification and returns the first whose content text matches, or null;
	 * String.valueOf turns a null text into "null" instead of throwing.
	 */
	private Notification notificationSaying(String text) {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (text.equals(String.valueOf(shadowOf(n).getContentText()))) return n;
		return null;
	}

	@Test
	public void pushesWhileAwayNotifyOpenTheBookingAndKeepTheMessageUnread() {
		host.logIn("leo@talverix.example", "secret2", "Leo");
		host.waitFor("booking 5002 cached", () -> activeBooking(5002) != null);
		// Closing the app makes the following pushes arrive in the background, where they become
		// notifications.
		host.close();

		assertEquals(20, host.server.advance(5002));
		host.push("type", "1", "idBooking", "5002", "status", "20", "message", "Your cab is on its way");
		host.waitFor("the booking notification", () -> notificationSaying("Your cab is on its way") != null);
		// Relaunches MainActivity with the intent saved in the notification's PendingIntent, which
		// is what tapping the notification would deliver.
		host.launch(MainActivity.class, shadowOf(notificationSaying("Your cab is on its way").contentIntent).getSavedIntent());
		host.waitForScene(StdBookingDetailsScene2.class);
		assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains("2468 BCD")));
		host.close();

		host.push("type", "4", "message", "Your driver is waiting at door B");
		host.waitFor("the message notification", () -> notificationSaying("Your driver is waiting at door B") != null);
		host.launch(MainActivity.class, shadowOf(notificationSaying("Your driver is waiting at door B").contentIntent).getSavedIntent());
		host.dialogWith("Your driver is waiting at door B");
	}

	/** The install's GCM token as the Instance ID stand-in keeps it (a new one once deleted). */
	private String installToken() {
		try {
			// Asks for a token with the app's sender ID and the GCM scope; the IOException becomes
			// an AssertionError because the callers include waitFor lambdas, which cannot throw
			// checked exceptions.
			return InstanceID.getInstance(host.app).getToken(host.app.getString(R.string.custom_gcm_senderID), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void pushTokenReachesTheServerAtStartAndIsDeletedAtLogOut() {
		host.logIn("leo@talverix.example", "secret2", "Leo");
		// asText("") yields an empty string when the field is missing, so the poll waits until the
		// server holds some token for the user.
		String apiToken = host.service().getCurrentUserAPIAuthToken();
		// Right after the log-in, with no restart of the app.
		host.waitFor("the device token on the server",
				() -> !AppHost.serverJson("/api/talverix/users/me", apiToken).path("user").path("deviceTokenAndroid").asText("").isEmpty());
		// The token on the server must be exactly the one this install currently holds.
		String deviceToken = installToken();
		assertEquals(deviceToken, AppHost.serverJson("/api/talverix/users/me", apiToken).path("user").path("deviceTokenAndroid").asText());

		host.openDrawer();
		host.clickText(host.app.getString(R.string.settings_title));
		host.waitForScene(StdSettingsScene2.class);
		host.clickText(host.app.getString(R.string.settings_logout));
		host.dialogWith(host.app.getString(R.string.settings_logout_confirmation));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdLoginScene2.class);
		// The install's token is deleted: a new one is issued from then on.
		host.waitFor("the device token deleted", () -> !deviceToken.equals(installToken()));
		// Reads the user record with the API token captured before log-out.
		host.waitFor("the device token blanked on the server",
				() -> AppHost.serverJson("/api/talverix/users/me", apiToken).path("user").path("deviceTokenAndroid").asText("").isEmpty());
	}

	/** The intent the push listener hands to ControllerService, or null when it hands none. */
	private Intent handOver(String... data) {
		// Builds the intent as GCM would deliver it, with "from" set to the sender ID; data must
		// hold key/value pairs, since an odd count would index past the array.
		Intent push = new Intent(host.app, GCMListenerService.class).putExtra("from", host.app.getString(R.string.custom_gcm_senderID));
		for (int i = 0; i < data.length; i += 2) push.putExtra(data[i], data[i + 1]);
		while (shadowOf(host.app).getNextStartedService() != null) ;
		Robolectric.buildService(GCMListenerService.class, push).create().startCommand(0, 1);
		// Null when the listener started no service for this push.
		return shadowOf(host.app).getNextStartedService();
	}

	@Test
	public void pushMessagesAreHandedToTheServiceByType() {
		Intent state = handOver("type", "1", "idBooking", "5002", "status", "20", "message", "On its way");
		// A type 1 push becomes a "gcm.bsu" intent; with no commandDispatch field, dspState is -1.
		assertEquals("gcm.bsu", state.getAction());
		assertEquals(5002, state.getLongExtra("id", 0));
		assertEquals(Booking.STATE_CONFIRMED, state.getIntExtra("state", 0));
		assertEquals("On its way", state.getStringExtra("msg"));
		assertEquals(-1, state.getIntExtra("dspState", 0));
		// Status 30 maps to STATE_DONE and -20 to STATE_CANCELLED.
		assertEquals(Booking.STATE_DONE, handOver("type", "1", "idBooking", "5002", "status", "30").getIntExtra("state", 0));
		assertEquals(Booking.STATE_CANCELLED, handOver("type", "1", "idBooking", "5002", "status", "-20").getIntExtra("state", 0));

		Intent tracking = handOver("type", "2", "idBooking", "5002");
		assertEquals("gcm.tta", tracking.getAction());
		assertEquals(5002, tracking.getLongExtra("id", 0));
		Intent text = handOver("type", "4", "message", "Door B");
		assertEquals("gcm.tms", text.getAction());
		assertEquals("Door B", text.getStringExtra("msg"));
		// Type 5 reuses the "gcm.bsu" action with STATE_SENT and no message; a commandDispatch
		// value, here 3000, is passed through as dspState.
		Intent dispatch = handOver("type", "5", "idBooking", "5002");
		assertEquals("gcm.bsu", dispatch.getAction());
		assertEquals(5002, dispatch.getLongExtra("id", 0));
		assertEquals(Booking.STATE_SENT, dispatch.getIntExtra("state", 0));
		assertNull(dispatch.getStringExtra("msg"));
		assertEquals(3000, handOver("type", "5", "idBooking", "5002", "commandDispatch", "3000").getIntExtra("dspState", 0));

		// Malformed or unknown messages reach no booking.
		assertNull(handOver("type", "1", "idBooking", "50O2", "status", "20"));
		// The cases are an id containing a letter, a type 1 push with no status, an empty id, a
		// zero id that does parse, and an unknown type.
		assertNull(handOver("type", "1", "idBooking", "5002"));
		assertNull(handOver("type", "2", "idBooking", ""));
		assertNull(handOver("type", "5", "idBooking", "0"));
		assertNull(handOver("type", "7", "idBooking", "5002"));
	}
}
