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
import com.talverix.stubs.server.BookingServerStub;
import com.talverix.stubs.server.GoogleApisRouting;
import com.talverix.stubs.server.GoogleWebServicesStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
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
		if (System.getProperty("applog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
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
		service = Robolectric.buildService(ControllerService.class).create();
		ComponentName name = new ComponentName(app, ControllerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent(app, ControllerService.class)));
		activity = Robolectric.buildActivity(activityClass).setup();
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
			if (service != null && started.getComponent() != null
					&& ControllerService.class.getName().equals(started.getComponent().getClassName())) {
				service.withIntent(started).startCommand(0, ++startId);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		if (activity != null) computeScroll(activity.get().getWindow().getDecorView());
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

	/** Moves scrolls and slides (the drawer's) on by one frame, as the device's draw pass does. */
	private static void computeScroll(View v) {
		v.computeScroll();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) computeScroll(g.getChildAt(i));
		}
	}

	/** The app leaves the foreground for a moment (the screen goes off and on again) and comes back. */
	public void pauseAndResume() {
		activity.pause().resume();
		step();
	}
}
