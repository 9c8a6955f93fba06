package com.talverix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.ui.UIController;
import com.caldalio.umabase.ui.scenes.Scene;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talverix.stubs.server.BookingServerStub;
import com.talverix.stubs.server.GoogleApisRouting;
import com.talverix.stubs.server.GoogleWebServicesStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a device plays: it runs the booking server and Google stand-ins, creates the real
 * ControllerService when the app starts or binds it, routes maps.googleapis.com to the Google stand-in and
 * runs the main looper. Shared by the start example and the tests.
 */
public class AppHost {

	private static GoogleWebServicesStub google;

	public final Application app;
	public final BookingServerStub server;
	private ServiceController<ControllerService> service;
	private ActivityController<? extends Activity> activity;
	private int startId;

	public AppHost() throws Exception {
		app = org.robolectric.RuntimeEnvironment.getApplication();
		server = new BookingServerStub(BookingServerStub.PORT, BookingServerStub.DEFAULT_STEP_MILLIS);
		server.start();
		synchronized (AppHost.class) {
			if (google == null) {
				google = new GoogleWebServicesStub();
				google.start();
				GoogleApisRouting.install();
			}
		}
	}

	/** Starts the given activity as a launcher would, with a fresh ControllerService behind it. */
	public <A extends Activity> A launch(Class<A> activityClass) {
		return launch(activityClass, null);
	}

	/** Starts the activity with the given intent (e.g. a notification's), with a fresh ControllerService behind it. */
	public <A extends Activity> A launch(Class<A> activityClass, Intent intent) {
		service = Robolectric.buildService(ControllerService.class).create();
		ComponentName name = new ComponentName(app, ControllerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent(app, ControllerService.class)));
		activity = Robolectric.buildActivity(activityClass, intent).setup();
		return activityClass.cast(activity.get());
	}

	/** Stops the activity and the service as leaving the app and the system killing it would. */
	public void close() {
		if (activity != null) activity.pause().stop().destroy();
		if (service != null) service.destroy();
		activity = null;
		service = null;
	}

	public void stopServers() {
		close();
		server.stop();
	}

	public ControllerService service() {
		return service.get();
	}

	public Activity activity() {
		return activity.get();
	}

	/** Hands the intents that the app started to the service, as the system does, and runs the main looper once. */
	public void step() {
		ShadowApplication shadow = shadowOf(app);
		Intent started;
		while ((started = shadow.getNextStartedService()) != null) {
			if (started.getComponent() != null
					&& ControllerService.class.getName().equals(started.getComponent().getClassName())) {
				// The system creates the service when none runs (e.g. a push while the app is away).
				if (service == null) service = Robolectric.buildService(ControllerService.class).create();
				service.withIntent(started).startCommand(0, ++startId);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		if (activity != null) computeScroll(activity.get().getWindow().getDecorView());
	}

	/** What drawing a frame does for scroll animations (the drawer sliding, scrollers), which Robolectric never draws. */
	private static void computeScroll(View v) {
		v.computeScroll();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) computeScroll(g.getChildAt(i));
		}
	}

	/** Runs the device until the condition holds; fails after the timeout. */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.nanoTime() + 20_000_000_000L;
		while (true) {
			step();
			if (condition.getAsBoolean()) return;
			if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what + "; scene: " + sceneName());
			sleep(20);
		}
	}

	/** Runs the device until the current scene is of the given class. */
	public <S extends Scene> S waitForScene(Class<S> sceneClass) {
		waitFor(sceneClass.getSimpleName(), () -> sceneClass.isInstance(scene()));
		return sceneClass.cast(scene());
	}

	public Scene scene() {
		try {
			Field ui = com.caldalio.umabase.activities.BaseActivity.class.getDeclaredField("uiController");
			ui.setAccessible(true);
			Field current = UIController.class.getDeclaredField("currentScene");
			current.setAccessible(true);
			return (Scene) current.get(ui.get(activity.get()));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public String sceneName() {
		Scene s = activity == null ? null : scene();
		return s == null ? "none" : s.getClass().getSimpleName();
	}

	public <V extends View> V view(int id) {
		View v = activity.get().findViewById(id);
		if (v == null) throw new AssertionError("No view " + app.getResources().getResourceEntryName(id) + " in " + sceneName());
		return (V) v;
	}

	/** Logs in through the login form as a user does and waits for the home screen. */
	public void logIn(String email, String password, String name) {
		type(com.caldalio.umabase.R.id.login_et_userid, email);
		type(com.caldalio.umabase.R.id.login_et_pass, password);
		click(com.caldalio.umabase.R.id.login_btn_login);
		dialogWith("Welcome, " + name + "!");
		pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		waitForScene(com.caldalio.umabase.ui.scenes.StdHomeScene2.class);
	}

	public void type(int id, String text) {
		this.<TextView>view(id).setText(text);
	}

	public void click(int id) {
		View v = view(id);
		if (!v.performClick()) throw new AssertionError("Click on " + app.getResources().getResourceEntryName(id) + " not handled");
		step();
	}

	/** The dialog on top, once one is showing. */
	public Dialog dialog() {
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Runs the device until the dialog on top shows the given text. */
	public Dialog dialogWith(String text) {
		waitFor("a dialog with \"" + text + "\"", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d == null || !d.isShowing()) return false;
			List<String> out = new ArrayList<>();
			collect(d.getWindow().getDecorView(), out);
			return out.contains(text);
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of the dialog on top (title, message, buttons, fields). */
	public List<String> dialogTexts() {
		List<String> out = new ArrayList<>();
		collect(dialog().getWindow().getDecorView(), out);
		return out;
	}

	/** Presses a button of the dialog on top, after the app's one-second double-tap guard. */
	public void pressDialogButton(int which) {
		Dialog d = dialog();
		sleep(1100);
		Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
				: ((android.support.v7.app.AlertDialog) d).getButton(which);
		b.performClick();
		step();
	}

	/** Text of the latest toast, whether plain or the app's custom view. */
	public String toast() {
		waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
		Toast t = ShadowToast.getLatestToast();
		if (ShadowToast.getTextOfLatestToast() != null) return ShadowToast.getTextOfLatestToast();
		List<String> out = new ArrayList<>();
		collect(t.getView(), out);
		return String.join(" ", out);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the visible TextViews (buttons and fields included) under the activity's content. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		collect(activity.get().getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** Opens the navigation drawer, as a swipe from the left edge does, and waits until it shows. */
	public void openDrawer() {
		android.support.v4.widget.DrawerLayout drawer = view(com.caldalio.umabase.R.id.root_drawerLayout);
		drawer.openDrawer(android.view.Gravity.START, false);
		waitFor("the drawer open", () -> drawer.isDrawerOpen(android.view.Gravity.START));
	}

	/** Puts the device at this position, as a fresh GPS fix would. */
	public void setLocation(double lat, double lon) {
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** The view that shows this row of the list, once the list has scrolled it into sight. */
	public View row(int listId, int position) {
		android.widget.ListView list = view(listId);
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			step();
		}
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		if (v == null) throw new AssertionError("Row " + position + " of " + app.getResources().getResourceEntryName(listId) + " not shown");
		return v;
	}

	/** Taps this row of the list. */
	public void clickRow(int listId, int position) {
		android.widget.ListView list = view(listId);
		View v = row(listId, position);
		if (!list.performItemClick(v, position, list.getAdapter().getItemId(position)))
			throw new AssertionError("Tap on row " + position + " not handled");
		step();
	}

	/** The texts of each row of the list, as its adapter draws them. */
	public List<List<String>> rows(android.widget.ListView list) {
		List<List<String>> out = new ArrayList<>();
		android.widget.ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			List<String> row = new ArrayList<>();
			collect(a.getView(i, null, list), row);
			out.add(row);
		}
		return out;
	}

	/** Runs the device until a row of the list shows the text, then presses that row as a finger would. */
	public void clickRow(android.widget.ListView list, String text) {
		int[] pos = {-1};
		waitFor("a row with \"" + text + "\"", () -> {
			List<List<String>> rows = rows(list);
			for (int i = rows.size() - 1; i >= 0; i--) if (rows.get(i).contains(text)) pos[0] = i;
			return pos[0] >= 0;
		});
		list.performItemClick(list.getAdapter().getView(pos[0], null, list), pos[0], list.getAdapter().getItemId(pos[0]));
		step();
	}

	/**
	 * Opens the side menu and taps its entry with this text; the app runs it once the menu has closed. Robolectric
	 * draws no frames, so the drawer's slide animations are played to their end at once.
	 */
	public void pressMenuEntry(String text) {
		android.support.v4.widget.DrawerLayout drawer = view(com.caldalio.umabase.R.id.root_drawerLayout);
		drawer.openDrawer(android.view.Gravity.START, false);
		step();
		View entry = withText(view(com.caldalio.umabase.R.id.root_navdrawer), text);
		if (entry == null) throw new AssertionError("No menu entry \"" + text + "\"");
		entry.performClick();
		drawer.closeDrawer(android.view.Gravity.START, false);
		step();
	}

	/** Taps the visible view showing exactly this text, or the nearest clickable row around it. */
	public void clickText(String text) {
		clickText(activity.get().getWindow().getDecorView(), text);
	}

	/** Taps the visible view under root (e.g. a dialog's) showing exactly this text, or the nearest clickable row around it. */
	public void clickText(View root, String text) {
		View v = withText(root, text);
		if (v == null) throw new AssertionError("No \"" + text + "\" in " + sceneName() + ": " + texts());
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			View parent = (View) v.getParent();
			if (parent instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				step();
				return;
			}
			v = parent;
		}
		v.performClick();
		step();
	}

	static View withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = withText(g.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Presses the device's Back key. */
	public void pressBack() {
		activity.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		activity.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		step();
	}

	/** Delivers a GCM push: starts the app's listener service with the message data as extras and the sender in "from". */
	public void push(String... keysAndValues) {
		Intent intent = new Intent(app, com.caldalio.umabase.services.GCMListenerService.class)
				.putExtra("from", app.getString(com.caldalio.umabase.R.string.custom_gcm_senderID));
		for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		Robolectric.buildService(com.caldalio.umabase.services.GCMListenerService.class, intent).create().startCommand(0, 1).destroy();
		step();
	}

	/** The app leaves the foreground for a moment (the screen goes off and on again) and comes back. */
	public void pauseAndResume() {
		activity.pause().resume();
		step();
	}

	/** A GET on the booking server (or its web pages), with the API token as the app sends it. */
	public static String serverGet(String url, String apiToken) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (apiToken != null) c.setRequestProperty("Authorization", "Token " + apiToken);
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A booking-server resource's "response", read with the API token as the app reads it. */
	public static JsonNode serverJson(String path, String apiToken) {
		try {
			return new ObjectMapper().readTree(serverGet("http://127.0.0.1:18080" + path, apiToken)).path("response");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
