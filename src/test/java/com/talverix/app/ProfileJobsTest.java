/*
 * Robolectric tests that drive the address picker, favourite addresses, payment profiles, business
 * authorization codes and the help screen through AppHost against its local servers. Picker
 * helpers turn the list adapter's entries into "type title" strings, find a row's star by its
 * position in that list, and identify the star's state by the drawable resource it was created
 * from. Favourite changes are checked against the server's stored list, and failures are provoked
 * by stopping the server. Every test starts from the login scene reached in setUp, and tearDown
 * stops the servers.
 */
package com.talverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.ui.adapters.AddressSelectionAdapter2;
import com.caldalio.umabase.ui.scenes.StdAddAuthorizationScene2;
import com.caldalio.umabase.ui.scenes.StdAddressSelectorScene2;
import com.caldalio.umabase.ui.scenes.StdEditPaymentProfileScene;
import com.caldalio.umabase.ui.scenes.StdHelpScene2;
import com.caldalio.umabase.ui.scenes.StdHomeScene2;
import com.caldalio.umabase.ui.scenes.StdLoginScene2;
import com.caldalio.umabase.ui.scenes.StdPaymentProfilesScene;
import com.talverix.app.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Addresses, favourites, payment profiles, business authorizations and help. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	/**
	 * Account most tests log in with; the others use the second test user.
	 */
	private static final String ANA = "ana@talverix.example";

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.launch(MainActivity.class);
		host.waitForScene(StdLoginScene2.class);
	}

	@After
	public void tearDown() {
		host.stopServers();
	}

	// ---- address picker

	/** Taps the home screen's pickup field (a first tap may only switch the marker to it) until the picker opens. */
	private void openPicker() {
		host.click(R.id.bookingmap2_panel_pickup);
		// The scene is checked right after the first click with no wait, so a second click is made
		// only when the first did not open the picker.
		if (!(host.scene() instanceof StdAddressSelectorScene2)) host.click(R.id.bookingmap2_panel_pickup);
		host.waitForScene(StdAddressSelectorScene2.class);
	}

	/** The picker's rows as "kind title" (0 location, 1 favourite, 6 server suggestion, 7 geocoder). */
	private List<String> rows() {
		// Reads adapter items rather than row views, so entries that are not on screen are listed
		// too.
		ListAdapter a = this.<ListView>view(R.id.addresssel_list).getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			GeoCoderResultEntry e = (GeoCoderResultEntry) a.getItem(i);
			out.add(e.getType() + " " + e.getTitle());
		}
		return out;
	}

	private void waitForRows(String... wanted) {
		// containsAll ignores order and extra rows, so the wait ends as soon as the wanted rows
		// are present.
		host.waitFor("rows " + Arrays.toString(wanted), () -> rows().containsAll(Arrays.asList(wanted)));
	}

	private void waitForToast(String text) {
		// Comparing from the expected text keeps a null toast a plain mismatch.
		host.waitFor("the toast \"" + text + "\"", () -> text.equals(host.toast()));
	}

	private <V extends View> V view(int id) {
		return host.view(id);
	}

	private ImageView star(String row) {
		// Finds the row view at the position that row holds in rows().
		return host.row(R.id.addresssel_list, rows().indexOf(row)).findViewById(R.id.addressselitem_img_fav);
	}

	private int starIcon(String row) {
		// ic_addresssel_addfav marks a row that can be added, ic_addresssel_delfav a favourite
		// that can be removed.
		return shadowOf(star(row).getDrawable()).getCreatedFromResId();
	}

	/** Taps the star of a row that is not a favourite and saves it under this alias. */
	private void addFavourite(String row, String alias) {
		star(row).performClick();
		Dialog d = host.dialogWith(host.app.getString(R.string.bookingmap_add_favaddress));
		((EditText) d.findViewById(R.id.favaddress_et_alias)).setText(alias);
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void pickAnAddressFromTheHomeScreen() {
		// The position is set before log-in so the picker's first row, type 0, is the
		// reverse-geocoded current location.
		host.setLocation(41.6488, -0.8891);
		host.logIn(ANA, "secret1", "Ana");
		openPicker();
		waitForRows("0 Paseo de la Independencia, 24, 50004 Zaragoza", "1 Home", "6 Plaza de España");

		// A query's results include the favourites that match it.
		host.type(R.id.addresssel_et_search, "Alfonso");
		// Also waits until the adapter has left its static list, so the favourite is known to come
		// from the query's results rather than the default list.
		host.waitFor("the matching favourite among the results", () -> rows().contains("1 Home")
				&& !((AddressSelectionAdapter2) this.<ListView>view(R.id.addresssel_list).getAdapter()).isStaticList());
		host.type(R.id.addresssel_et_search, "Delicias");
		waitForRows("6 Estación Zaragoza-Delicias", "7 Avenida de Navarra, 80, 50011 Zaragoza");
		host.clickRow(R.id.addresssel_list, rows().indexOf("7 Avenida de Navarra, 80, 50011 Zaragoza"));

		host.waitForScene(StdHomeScene2.class);
		// Choosing a geocoder row returns home with its title as the pickup text.
		assertEquals("Avenida de Navarra, 80, 50011 Zaragoza", this.<TextView>view(R.id.bookingmap2_et_pickup).getText().toString());
	}

	@Test
	public void starAddsAndRemovesFavouritesOnTheServer() {
		host.logIn(ANA, "secret1", "Ana");
		openPicker();
		waitForRows("1 Home", "6 Plaza de España");
		assertEquals(R.drawable.ic_addresssel_addfav, starIcon("6 Plaza de España"));

		addFavourite("6 Plaza de España", "Office");
		// The server keeps insertion order, giving ["Home", "Office"]; the added row now shows as
		// a type 1 favourite with the remove icon.
		host.waitFor("the server to store Office", () -> host.server.favouritesOf(ANA).equals(Arrays.asList("Home", "Office")));
		assertEquals(R.drawable.ic_addresssel_delfav, starIcon("1 Office"));

		star("1 Home").performClick();
		host.dialogWith(host.app.getString(R.string.favaddresses_confirm_unfav));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitFor("the server to drop Home", () -> host.server.favouritesOf(ANA).equals(Arrays.asList("Office")));
		assertFalse(rows().contains("1 Home"));

		// An add that the server does not store leaves the row as it was and says why.
		host.type(R.id.addresssel_et_search, "");
		// Clearing the search reloads the default list; stopping the server then makes the next
		// add fail.
		waitForRows("1 Office");
		host.server.stop();
		addFavourite("6 Aeropuerto de Zaragoza", "Airport");
		waitForToast(host.app.getString(R.string.tbooking_error_noResponseTryLater));
		// The failed add leaves the row a non-favourite with its add icon.
		assertEquals(R.drawable.ic_addresssel_addfav, starIcon("6 Aeropuerto de Zaragoza"));
		// So does a removal that the server does not make; the favourite comes back with the list.
		ShadowToast.reset();
		star("1 Office").performClick();
		host.dialogWith(host.app.getString(R.string.favaddresses_confirm_unfav));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForToast(host.app.getString(R.string.tbooking_error_noResponseTryLater));
		// Clearing reloads the list, and the favourite the server never deleted is shown again.
		host.type(R.id.addresssel_et_search, "");
		waitForRows("1 Office");
	}

	@Test
	public void favouriteAddedFromASearchComesBackFromTheServerUnderAUniqueAlias() {
		host.logIn(ANA, "secret1", "Ana");
		openPicker();
		waitForRows("1 Home");
		host.type(R.id.addresssel_et_search, "Goya");
		waitForRows("7 Avenida de Goya, 50006 Zaragoza");

		// " home " is rejected as an existing alias, matching "Home" once spaces and case are
		// ignored, and a blank alias is refused, so the server still stores only Home.
		addFavourite("7 Avenida de Goya, 50006 Zaragoza", " home ");
		waitForToast(host.app.getString(R.string.favaddress_error_aliasalreadyExists));
		addFavourite("7 Avenida de Goya, 50006 Zaragoza", "  ");
		waitForToast(host.app.getString(R.string.favaddress_error_noAlias));
		assertEquals(Arrays.asList("Home"), host.server.favouritesOf(ANA));

		addFavourite("7 Avenida de Goya, 50006 Zaragoza", "Gym");
		// The row turns into a favourite at once, before the server has confirmed the add.
		assertEquals(R.drawable.ic_addresssel_delfav, starIcon("1 Gym"));
		host.waitFor("the server to store Gym", () -> host.server.favouritesOf(ANA).equals(Arrays.asList("Home", "Gym")));

		// The first clearing of the search after the server has confirmed the add reloads the default list.
		host.waitFor("the reloaded list", () -> {
			host.click(R.id.addresssel_imgbtn_clr);
			return rows().containsAll(Arrays.asList("1 Home", "1 Gym"));
		});
		assertEquals(R.drawable.ic_addresssel_delfav, starIcon("1 Gym"));
	}

	@Test
	public void addressListGroupsByKindAndSuggestsThePaymentAccountsPlaces() {
		host.setLocation(41.6488, -0.8891);
		host.logIn(ANA, "secret1", "Ana");
		openPicker();
		waitForRows("0 Paseo de la Independencia, 24, 50004 Zaragoza", "1 Home", "6 Aeropuerto de Zaragoza");
		// Location, then favourites, then the server's suggestions nearest first; the company's own place is
		// suggested only when booking on its account.
		assertEquals(Arrays.asList("0 Paseo de la Independencia, 24, 50004 Zaragoza", "1 Home", "6 Paseo de la Independencia",
				"6 Plaza de España", "6 Calle de Alfonso I", "6 Plaza del Pilar", "6 Hospital Universitario Miguel Servet",
				"6 Estación Central de Autobuses", "6 Estación Zaragoza-Delicias", "6 Aeropuerto de Zaragoza"), rows());

		// A query lists the server's suggestions before the geocoder's results.
		host.type(R.id.addresssel_et_search, "Estación");
		waitForRows("6 Estación Central de Autobuses");
		host.waitFor("geocoder results", () -> rows().stream().anyMatch(r -> r.startsWith("7 ")));
		List<String> kinds = new ArrayList<>();
		// Each row's first character is its type; an ascending sort leaving the order unchanged
		// proves every type 6 row precedes every type 7 row. This relies on single-digit types.
		for (String r : rows()) kinds.add(r.substring(0, 1));
		List<String> sorted = new ArrayList<>(kinds);
		sorted.sort(null);
		assertEquals(sorted, kinds);
		host.clickRow(R.id.addresssel_list, 0);
		host.waitForScene(StdHomeScene2.class);

		host.click(R.id.bookingmap2_pnl_pm);
		host.waitForScene(StdPaymentProfilesScene.class);
		// Row 1 is the company account profile, the same row
		// choosePaymentProfileAndChangeItsDefaultMethod selects.
		host.clickRow(R.id.paymentprofiles_list, 1);
		host.waitForScene(StdHomeScene2.class);
		openPicker();
		waitForRows("6 Talverix Logistics HQ");
	}

	@Test
	public void queryWithNoMatchEmptiesTheList() {
		host.logIn(ANA, "secret1", "Ana");
		openPicker();
		waitForRows("1 Home");
		host.type(R.id.addresssel_et_search, "Delicias");
		waitForRows("6 Estación Zaragoza-Delicias", "7 Avenida de Navarra, 80, 50011 Zaragoza");

		// The first search must have ended fully so the next visibility changes belong to the new
		// query.
		View progress = view(R.id.addresssel_progress);
		host.waitFor("the search to end", () -> progress.getVisibility() != View.VISIBLE);

		// The booking server holds its answer until the geocoder has answered and the list has been shown.
		synchronized (host.server) {
			host.type(R.id.addresssel_et_search, "Xyzzy");
			host.waitFor("the search to start", () -> progress.getVisibility() == View.VISIBLE);
			host.waitFor("the geocoder's answer", () -> progress.getVisibility() != View.VISIBLE);
		}
		host.waitFor("an empty list", () -> rows().isEmpty());
	}

	// ---- payment profiles and authorizations

	private void openProfiles() {
		host.click(R.id.bookingmap2_pnl_pm);
		host.waitForScene(StdPaymentProfilesScene.class);
	}

	@Test
	public void choosePaymentProfileAndChangeItsDefaultMethod() {
		host.logIn(ANA, "secret1", "Ana");
		openProfiles();
		// Each profile is listed with its default method as subtitle.
		assertTrue(host.texts().containsAll(Arrays.asList("Personal", "Cash", "Talverix Logistics", "Company account")));
		host.clickRow(R.id.paymentprofiles_list, 1);
		host.waitForScene(StdHomeScene2.class);
		assertEquals("Talverix Logistics", this.<TextView>view(R.id.bookingmap2_txt_pm_name).getText().toString());

		openProfiles();
		host.row(R.id.paymentprofiles_list, 0).findViewById(R.id.itempaymentprofile_btn_edit).performClick();
		host.waitForScene(StdEditPaymentProfileScene.class);
		assertTrue(host.texts().containsAll(Arrays.asList("Payment methods for Personal", "Cash", "Visa **** 4242")));
		// Choosing the second method makes it the profile's default and returns to the profile
		// list.
		host.clickRow(R.id.editpayprofile_list, 1);
		host.waitForScene(StdPaymentProfilesScene.class);
		// The subtitle is the default method the server now reports.
		assertTrue(host.texts().containsAll(Arrays.asList("Personal", "Visa **** 4242")));
	}

	@Test
	public void cabBookingOffersOnlyCabProfilesAndKeepingTheDefaultSendsNothing() {
		host.logIn("leo@talverix.example", "secret2", "Leo");
		openProfiles();
		// This user has a single profile and no parking profile is offered.
		assertEquals(1, this.<ListView>view(R.id.paymentprofiles_list).getAdapter().getCount());
		assertFalse(host.texts().contains("Parking"));

		host.row(R.id.paymentprofiles_list, 0).findViewById(R.id.itempaymentprofile_btn_edit).performClick();
		host.waitForScene(StdEditPaymentProfileScene.class);
		host.clickRow(R.id.editpayprofile_list, 0);
		// Choosing the method that is already the default shows no progress dialog, since no
		// request is made.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.waitForScene(StdPaymentProfilesScene.class);
	}

	@Test
	public void linkAuthorizationByItsCode() {
		host.logIn(ANA, "secret1", "Ana");
		openProfiles();
		host.click(R.id.paymentprofiles_btn_new);
		host.waitForScene(StdAddAuthorizationScene2.class);

		host.type(R.id.addauth_et_code, "EBRO-0000");
		host.click(R.id.addauth_btn_addAuth);
		// A code the server does not know gives an error toast and the form stays open.
		waitForToast(host.app.getString(R.string.tbooking_error_invalidAuthCode));

		host.click(R.id.addauth_img_codehelp);
		// The code-help dialog is prefilled with the user's e-mail; confirming it makes the server
		// mail the code.
		assertTrue(host.dialogTexts().contains(ANA));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitFor("the code mail", () -> host.server.mailsTo(ANA).contains("Your authorization code for Ebro Consulting is EBRO-4821"));
		waitForToast(host.app.getString(R.string.addauth_resendcodeOK));

		// Surrounding spaces and lower case are accepted: the code still matches the mailed one.
		host.type(R.id.addauth_et_code, " ebro-4821 ");
		host.click(R.id.addauth_btn_addAuth);
		host.dialogWith(host.app.getString(R.string.addauth_msg_authLinkedOK));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdPaymentProfilesScene.class);
		assertTrue(host.texts().contains("Ebro Consulting"));
	}

	@Test
	public void authorizationErrorsKeepTheUserOnTheForm() {
		host.logIn("leo@talverix.example", "secret2", "Leo");
		openProfiles();
		host.click(R.id.paymentprofiles_btn_new);
		host.waitForScene(StdAddAuthorizationScene2.class);

		host.click(R.id.addauth_btn_addAuth);
		// Submitting an empty code is refused before anything is sent.
		waitForToast(host.app.getString(R.string.addauth_error_requiredField));

		host.click(R.id.addauth_img_codehelp);
		Dialog d = host.dialog();
		EditText email = d.findViewById(R.id.resendauthcode_et_email);
		email.setText("leo@");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// A malformed address keeps the dialog open with an error on the field.
		assertTrue(d.isShowing());
		assertEquals(host.app.getString(R.string.signup_error_badEmail), email.getError().toString());

		email.setText("leo@talverix.example");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// A well-formed address without a pending authorization shows the server's message, and
		// the user stays on the form.
		waitForToast("There is no pending authorization for this e-mail address");
		assertEquals("StdAddAuthorizationScene2", host.sceneName());
	}

	// ---- help

	private Intent started() {
		// Takes the next queued started activity, or null when none was started.
		return shadowOf(host.activity()).getNextStartedActivity();
	}

	@Test
	public void helpHandsOnToPageMailAndPhone() {
		host.logIn(ANA, "secret1", "Ana");
		host.pressMenuEntry(host.app.getString(R.string.navmenu_help));
		host.waitForScene(StdHelpScene2.class);
		assertEquals("v2.0.0 (4)", this.<TextView>view(R.id.help_txt_appver).getText().toString());

		// Rows 0 to 2 hand off to other apps: the FAQ page with ACTION_VIEW, a mail to support
		// with ACTION_SEND, and the support number with ACTION_DIAL.
		host.clickRow(R.id.help2_list, 0);
		Intent faq = started();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals("http://127.0.0.1:18080/pages/faq", faq.getDataString());

		host.clickRow(R.id.help2_list, 1);
		Intent mail = started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("support@talverix.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		host.clickRow(R.id.help2_list, 2);
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+34976000100", dial.getDataString());
	}

	@Test
	public void helpListFollowsTheConfiguration() {
		host.logIn(ANA, "secret1", "Ana");
		host.pressMenuEntry(host.app.getString(R.string.navmenu_help));
		host.waitForScene(StdHelpScene2.class);
		// No chat: the customer-chat service is not configured. Terms last, always.
		List<String> titles = new ArrayList<>();
		ListAdapter a = this.<ListView>view(R.id.help2_list).getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			titles.add(((TextView) a.getView(i, null, view(R.id.help2_list)).findViewById(R.id.settingsitem_txt_title)).getText().toString());
		assertEquals(Arrays.asList(host.app.getString(R.string.help_faq), host.app.getString(R.string.help_sendmsg),
				host.app.getString(R.string.help_call), host.app.getString(R.string.help_pickup_locations),
				host.app.getString(R.string.help_tos)), titles);

		host.clickRow(R.id.help2_list, 3);
		// Row 3 opens the pickup locations page.
		assertEquals("http://127.0.0.1:18080/pages/pickup-spots", started().getDataString());

		// With no terms URL configured, the terms bundled with the app are shown.
		host.clickRow(R.id.help2_list, 4);
		assertTrue(String.join(" ", host.dialogTexts()).contains("Talverix terms of service"));
		// The bundled terms are shown in a dialog, so no activity is started.
		assertEquals(null, started());

		host.click(R.id.help_txt_appver);
		// Tapping the version label opens the app's store listing for its package.
		assertEquals("https://play.google.com/store/apps/details?id=com.talverix.app", started().getDataString());
	}
}
