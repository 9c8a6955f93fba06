package com.talverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.scenes.StdHomeScene2;
import com.caldalio.umabase.ui.scenes.StdLoginScene2;
import com.talverix.app.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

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

	private void logIn(String email, String password) {
		host.type(R.id.login_et_userid, email);
		host.type(R.id.login_et_pass, password);
		host.click(R.id.login_btn_login);
	}

	@Test
	public void logInGoesHomeWithTheUser() {
		logIn("ana@talverix.example", "secret1");
		host.dialogWith("Welcome, Ana!");
		host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		host.waitForScene(StdHomeScene2.class);
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
		logIn("ana@talverix.example", "wrong");
		host.dialogWith(host.app.getString(R.string.login_error_badCredentials));
		assertEquals("StdLoginScene2", host.sceneName());
	}

	@Test
	public void emptyPasswordIsRefusedByTheForm() {
		host.type(R.id.login_et_userid, "ana@talverix.example");
		host.click(R.id.login_btn_login);
		assertEquals(host.app.getString(R.string.signup_error_requiredField), host.toast());
		assertEquals("StdLoginScene2", host.sceneName());
	}
}
