/*
 * Drives the app's account flows end to end on Robolectric: logging in and out, password recovery,
 * sign-up with SMS code validation, profile and password changes, and token renewal. Each test
 * gets a fresh AppHost, launches the app's MainActivity and waits for the login scene before
 * acting. The tests then act through the host's typing, clicking and dialog helpers, where clicks
 * and dialog presses step the main looper but typing does not. They check both the scene reached
 * and, through host.server, what the booking server recorded, such as mails and pending validation
 * codes.
 */
package com.talverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.scenes.SignUpConfirmationCodeScene2;
import com.caldalio.umabase.ui.scenes.StdChangePassScene2;
import com.caldalio.umabase.ui.scenes.StdHomeScene2;
import com.caldalio.umabase.ui.scenes.StdLoginScene2;
import com.caldalio.umabase.ui.scenes.StdSettingsScene2;
import com.caldalio.umabase.ui.scenes.StdSignUpScene2;
import com.caldalio.umabase.ui.scenes.StdUserProfileScene2;
import com.talverix.app.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Account every login test uses; the server must already hold it with password secret1 and
	 * display name Ana, as the welcome-dialog checks below assume.
	 */
	private static final String ANA = "ana@talverix.example";

	/**
	 * Rebuilt in setUp, so each test has its own booking server, service and activity.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		// Constructing the host starts a booking server; the Google service lives in a static
		// field of AppHost and is started only once per JVM.
		host = new AppHost();
		host.launch(MainActivity.class);
		// Every test assumes it starts on the login form; AppHost.view fails at once if the
		// expected field is not in the current scene.
		host.waitForScene(StdLoginScene2.class);
	}

	@After
	public void tearDown() {
		// Destroys the activity and service as well, then stops the server, so the next test's
		// host can start a new server on the same fixed port.
		host.stopServers();
	}

	/**
	 * Only fills and submits the form and waits for nothing, so callers can then assert on an
	 * error dialog or toast; logInAsAna goes all the way to home.
	 */
	private void logIn(String email, String password) {
		host.type(R.id.login_et_userid, email);
		host.type(R.id.login_et_pass, password);
		host.click(R.id.login_btn_login);
	}

	/**
	 * Runs through the welcome dialog to the home scene; with a wrong password that dialog never
	 * appears and waitFor fails after its timeout.
	 */
	private void logInAsAna(String password) {
		host.logIn(ANA, password, "Ana");
	}

	/** Drawer → Settings, then the settings row with this text. */
	private void settings(String row) {
		host.pressMenuEntry("Settings");
		host.waitForScene(StdSettingsScene2.class);
		// A null row only opens the settings scene, for tests that inspect the list itself.
		if (row == null) return;
		ListView list = host.view(R.id.settings_list);
		// Only rows currently laid out as children are searched, and the child index is used as
		// the adapter position.
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row matches when any text within it equals row exactly.
			if (textsOf(list.getChildAt(i)).contains(row)) {
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				// Steps the looper so the scene change triggered by the row is under way before
				// the caller waits for it.
				host.step();
				return;
			}
		}
		throw new AssertionError("No settings row " + row);
	}

	/**
	 * Flattens a view into its TextViews' texts in depth-first order; unlike AppHost's collector
	 * it keeps hidden and empty texts, and a view that is neither a TextView nor a ViewGroup
	 * yields an empty list.
	 */
	private static List<String> textsOf(View v) {
		if (v instanceof TextView) return Arrays.asList(String.valueOf(((TextView) v).getText()));
		java.util.ArrayList<String> out = new java.util.ArrayList<>();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(textsOf(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	private String toastAfter(Runnable action) {
		// Clearing recorded toasts first makes host.toast(), which waits until any toast exists,
		// return the one this action raised rather than an earlier one.
		ShadowToast.reset();
		action.run();
		return host.toast();
	}

	/**
	 * Fixed name, surname and password; only e-mail and phone vary, so tests can use a taken
	 * address or check how the phone is shown.
	 */
	private void signUp(String email, String phone) {
		host.click(R.id.login_btn_signup);
		host.waitForScene(StdSignUpScene2.class);
		host.type(R.id.signup2_et_name, "Eva");
		host.type(R.id.signup2_et_surname, "Lasheras");
		host.type(R.id.signup2_et_email, email);
		host.type(R.id.signup2_et_phone, phone);
		host.type(R.id.signup2_et_pass, "secret3");
		// The terms switch is set directly instead of clicked, so it ends up checked whatever its
		// previous state.
		host.<Switch>view(R.id.signup2_chk_tosheader).setChecked(true);
		host.click(R.id.signup2_btn_createaccount);
	}

	@Test
	public void logInGoesHomeWithTheUser() {
		logIn(ANA, "secret1");
		host.dialogWith("Welcome, Ana!");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdHomeScene2.class);
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
		logIn(ANA, "wrong");
		// A rejected login shows a dialog, not a toast, and leaves the app on the login scene.
		host.dialogWith(host.app.getString(R.string.login_error_badCredentials));
		assertEquals("StdLoginScene2", host.sceneName());
	}

	@Test
	public void emptyPasswordIsRefusedByTheForm() {
		// The password stays empty, and the form answers with the required-field toast instead of
		// the server's bad-credentials dialog.
		host.type(R.id.login_et_userid, ANA);
		host.click(R.id.login_btn_login);
		assertEquals(host.app.getString(R.string.signup_error_requiredField), host.toast());
		assertEquals("StdLoginScene2", host.sceneName());
	}

	@Test
	public void aStoredUserGoesStraightHomeAfterARestart() {
		logInAsAna("secret1");
		// Destroys activity and service, so only what the app persisted survives into the
		// relaunch.
		host.close();
		host.launch(MainActivity.class);
		// Right after launch the splash scene shows; with a stored user it then moves straight to
		// home, skipping login.
		assertEquals("SplashScene", host.sceneName());
		host.waitForScene(StdHomeScene2.class);
		host.openDrawer();
		// The drawer header must show the stored name and e-mail, which proves the user data
		// itself was restored.
		assertEquals("Ana", host.<TextView>view(R.id.root_navdrawer_txt_header).getText().toString());
		assertEquals(ANA, host.<TextView>view(R.id.root_navdrawer_txt_headersubtitle).getText().toString());
	}

	@Test
	public void recoverPasswordMailsTheUserAndRefusesAnUnknownEmail() {
		host.type(R.id.login_et_userid, ANA);
		// With the e-mail already typed, the reset link sends the recovery mail at once; exactly
		// one mail must reach ANA.
		host.click(R.id.login_txt_resetPass);
		host.dialogWith(host.app.getString(R.string.resetpass_passwordRecoverySentOK));
		assertEquals(1, host.server.mailsTo(ANA).size());

		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// With the field empty, the reset link instead asks for the address in its own dialog.
		host.type(R.id.login_et_userid, "");
		host.click(R.id.login_txt_resetPass);
		((TextView) host.dialogWith(host.app.getString(R.string.resetpass_resetPassTitle)).findViewById(R.id.resetpass_et_email))
				.setText("nobody@talverix.example");
		assertEquals(host.app.getString(R.string.tbooking_error_badPassRecoveryResponse),
				toastAfter(() -> host.pressDialogButton(DialogInterface.BUTTON_POSITIVE)));
		// An unknown address yields the bad-response toast and no mail on the server.
		assertTrue(host.server.mailsTo("nobody@talverix.example").isEmpty());
	}

	@Test
	public void signUpCreatesTheAccountAndAsksForTheSmsCode() {
		signUp("eva@talverix.example", "611222333");
		host.waitForScene(SignUpConfirmationCodeScene2.class);
		// The header shows the phone with +34 in front, e.g. 611222333 becomes +34611222333; the
		// screen texts serve as the failure message.
		assertTrue(host.texts().toString(), host.texts().contains(host.app.getString(R.string.signup_confcode_header, "+34611222333")));
		// After sign-up the server keeps a pending code for the new address.
		assertNotNull(host.server.validationCodeOf("eva@talverix.example"));
	}

	@Test
	public void theSmsCodeValidatesTheUserAndCanBeSentAgain() {
		signUp("eva@talverix.example", "611222333");
		host.waitForScene(SignUpConfirmationCodeScene2.class);
		String first = host.server.validationCodeOf("eva@talverix.example");

		// Types a code that surely differs from the real one: 1111 when the server's code is 0000,
		// otherwise 0000.
		host.type(R.id.signup_et_code, first.equals("0000") ? "1111" : "0000");
		assertEquals(host.app.getString(R.string.tbooking_error_invalidValidationCode), toastAfter(() -> host.click(R.id.signup_btn_validate)));

		assertEquals(host.app.getString(R.string.signup_msg_validationCodeSentOK), toastAfter(() -> host.click(R.id.signup_img_codehelp)));
		// The help icon asks for a new code, so the server's code is read again after the resend.
		String second = host.server.validationCodeOf("eva@talverix.example");

		host.type(R.id.signup_et_code, second);
		host.click(R.id.signup_btn_validate);
		host.dialogWith(host.app.getString(R.string.signup_msg_userValidatedOK));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdHomeScene2.class);
		// Once the user is validated, the server no longer keeps a code for them.
		assertNull(host.server.validationCodeOf("eva@talverix.example"));
	}

	@Test
	public void settingsLeadToProfileChangePasswordAndLogout() {
		logInAsAna("secret1");
		settings(null);
		// Exact rows and order of the settings list; textsOf yields one text per row here.
		assertEquals(Arrays.asList("Edit profile", "Change password", "Log out"), textsOf(host.view(R.id.settings_list)));
		// settings() reopens Settings through the drawer each time, so each row is reached from
		// whatever scene the previous step left.
		settings("Edit profile");
		host.waitForScene(StdUserProfileScene2.class);
		assertEquals("Ana", host.<TextView>view(R.id.userprofile2_et_name).getText().toString());
		settings("Change password");
		host.waitForScene(StdChangePassScene2.class);
		// Logging out first asks for confirmation; this test stops at that dialog.
		settings("Log out");
		host.dialogWith(host.app.getString(R.string.settings_logout_confirmation));
	}

	@Test
	public void logoutWipesTheSessionAndReturnsToLogin() {
		logInAsAna("secret1");
		settings("Log out");
		host.dialogWith(host.app.getString(R.string.settings_logout_confirmation));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdLoginScene2.class);
		// After the confirmed logout a relaunch lands on login again, so the stored user was
		// removed, not only the in-memory session.
		host.close();
		host.launch(MainActivity.class);
		host.waitForScene(StdLoginScene2.class);
	}

	/**
	 * Leaves the app on the login form, ready for the next logIn call.
	 */
	private void logOut() {
		settings("Log out");
		host.dialogWith(host.app.getString(R.string.settings_logout_confirmation));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdLoginScene2.class);
	}

	@Test
	public void editProfileReachesTheServerAndAnEmailChangeAsksForThePassword() {
		logInAsAna("secret1");
		settings("Edit profile");
		host.waitForScene(StdUserProfileScene2.class);
		host.type(R.id.userprofile2_et_name, "Anabel");
		host.click(R.id.userprofile2_btn_save);
		// A name change alone is saved without asking for the password.
		host.waitForScene(StdHomeScene2.class);

		settings("Edit profile");
		host.waitForScene(StdUserProfileScene2.class);
		// The reloaded profile shows the name the server stored.
		assertEquals("Anabel", host.<TextView>view(R.id.userprofile2_et_name).getText().toString());
		host.type(R.id.userprofile2_et_email, "anabel@talverix.example");
		host.click(R.id.userprofile2_btn_save);
		((TextView) host.dialog().findViewById(R.id.dlgchckpass_et_pass)).setText("secret1");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdHomeScene2.class);

		logOut();
		// Logging in with the new e-mail and the old password, and being welcomed as Anabel, shows
		// both changes reached the server.
		logIn("anabel@talverix.example", "secret1");
		host.dialogWith("Welcome, Anabel!");
	}

	@Test
	public void aNewMobileNumberGetsAnSmsCodeThatValidatesTheUser() {
		logInAsAna("secret1");
		settings("Edit profile");
		host.waitForScene(StdUserProfileScene2.class);
		host.type(R.id.userprofile2_et_phone, "699888777");
		host.click(R.id.userprofile2_btn_save);
		host.waitForScene(StdHomeScene2.class);
		// A phone change leaves a pending validation code on the server, read before the app asks
		// for it.
		String code = host.server.validationCodeOf(ANA);
		assertNotNull(code);

		// Trying to book with an unvalidated user raises the not-validated dialog, whose button
		// leads to the code scene.
		host.click(R.id.bookingmap2_btn_next);
		host.dialogWith(host.app.getString(R.string.bookingmap_error_userNotValidated_msg));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(SignUpConfirmationCodeScene2.class);
		assertTrue(host.texts().contains(host.app.getString(R.string.signup_confcode_header, "+34699888777")));
		host.type(R.id.signup_et_code, code);
		host.click(R.id.signup_btn_validate);
		host.dialogWith(host.app.getString(R.string.signup_msg_userValidatedOK));
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdHomeScene2.class);
		// The client's own user object must also be marked validated afterwards.
		assertTrue(host.service().getCurrentUser().isValidated());
	}

	@Test
	public void changedPasswordWorksOnTheNextLogin() {
		logInAsAna("secret1");
		settings("Change password");
		host.waitForScene(StdChangePassScene2.class);
		host.type(R.id.changepass2_et_oldpass, "secret1");
		host.type(R.id.changepass2_et_newpass, "secret9");
		host.click(R.id.changepass2_btn_save);
		// A successful change returns to the settings scene.
		host.waitForScene(StdSettingsScene2.class);
		logOut();
		// Succeeds only if the server now accepts secret9.
		logInAsAna("secret9");
	}

	@Test
	public void signUpWithATakenEmailGoesToLogin() {
		// The toast is captured around the whole sign-up, after which the app goes back to login.
		String message = toastAfter(() -> signUp(ANA, "611222333"));
		assertEquals("There is already an account with this e-mail address", message);
		host.waitForScene(StdLoginScene2.class);
	}

	@Test
	public void aWrongCurrentPasswordChangesNothing() {
		logInAsAna("secret1");
		settings("Change password");
		host.waitForScene(StdChangePassScene2.class);
		host.type(R.id.changepass2_et_oldpass, "secret0");
		host.type(R.id.changepass2_et_newpass, "secret9");
		assertEquals("The current password is not correct", toastAfter(() -> host.click(R.id.changepass2_btn_save)));
		// A wrong current password leaves the app on the change-password scene.
		assertEquals("StdChangePassScene2", host.sceneName());

		settings("Edit profile");
		host.waitForScene(StdUserProfileScene2.class);
		host.type(R.id.userprofile2_et_email, "anabel@talverix.example");
		host.click(R.id.userprofile2_btn_save);
		((TextView) host.dialog().findViewById(R.id.dlgchckpass_et_pass)).setText("secret0");
		assertEquals(host.app.getString(R.string.userprofile_error_badSecFieldPassCheck),
				toastAfter(() -> host.pressDialogButton(DialogInterface.BUTTON_POSITIVE)));
		assertEquals("StdUserProfileScene2", host.sceneName());

		logOut();
		// Logging in under the original e-mail with secret1 proves neither the password nor the
		// e-mail changed.
		logInAsAna("secret1");
	}

	@Test
	public void aRejectedTokenIsRenewedAndTheRequestGoesThrough() {
		logInAsAna("secret1");
		settings("Edit profile");
		host.waitForScene(StdUserProfileScene2.class);
		// Revoking every token makes the next request fail its token check; reaching home
		// afterwards means the app got a new token and repeated the save.
		host.server.revokeAllTokens();
		host.type(R.id.userprofile2_et_name, "Anabel");
		host.click(R.id.userprofile2_btn_save);
		host.waitForScene(StdHomeScene2.class);
		logOut();
		logIn(ANA, "secret1");
		// The welcome name after a fresh login confirms the renamed profile was stored.
		host.dialogWith("Welcome, Anabel!");
	}

	@Test
	public void aRejectedTokenThatCannotBeRenewedLogsOut() {
		logInAsAna("secret1");
		settings("Edit profile");
		host.waitForScene(StdUserProfileScene2.class);
		host.server.revokeAllTokens();
		// With the server's hash changed too, the stored secret1 no longer matches, so the token
		// cannot be renewed and the app drops to login with the no-response toast.
		host.server.setPasswordHash(ANA, "changed-elsewhere");
		host.type(R.id.userprofile2_et_name, "Anabel");
		String message = toastAfter(() -> host.click(R.id.userprofile2_btn_save));
		host.waitForScene(StdLoginScene2.class);
		assertEquals(host.app.getString(R.string.tbooking_error_noResponseTryLater), message);
	}
}
