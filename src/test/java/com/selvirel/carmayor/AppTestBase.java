/*
 * Gives each app test a started StubServer, a launched MainActivity and helpers that drive the
 * main looper. server runs once per JVM and writes its address to the carmayor.site property for
 * the app. startApp builds the activity, login goes through the real login screen, and the wait
 * helpers advance Robolectric's main looper while real time passes, so background work and the
 * server can answer. stopApp tears the activity down after each test.
 */
package com.selvirel.carmayor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvirel.carmayor.stubserver.StubServer;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.MainFragment;
import com.selvirel.carmayorb.R;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stand-in server once for the whole run (unless carmayor.site points elsewhere), points
 * the app at it, and starts the app from its Activity as a phone would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	static synchronized StubServer server() {
		// Port 0 lets the system pick a free port; when carmayor.site is already set, no server
		// starts and server stays null.
		if (server == null && System.getProperty("carmayor.site") == null) {
			server = StubServer.start(0);
			System.setProperty("carmayor.site", server.getBaseUrl());
		}
		return server;
	}

	@Before
	public void startServer() {
		server();
	}

	@After
	public void stopApp() {
		if (controller != null) {
			// Runs the activity's remaining lifecycle, so each test ends with the activity
			// destroyed.
			controller.pause().stop().destroy();
		}
	}

	/** Starts the app and lets the welcome screen pass; the guide is skipped unless asked for. */
	protected MainActivity startApp(boolean showGuide) {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		App.getInstance().getUserService().setShowGuide(showGuide);
		idleFor(2100);
		return activity;
	}

	/** Logs in through LoginFragment as a user would, from the main screen. */
	protected void login(String phone, String password) {
		activity.getSupportFragmentManager().beginTransaction().add(R.id.container, new LoginFragment())
				.addToBackStack(null).commit();
		logInAt(waitForFragment(LoginFragment.class), phone, password);
	}

	/** Fills in and sends the login screen that is shown. */
	protected void logInAt(LoginFragment login, String phone, String password) {
		((EditText) login.getView().findViewById(R.id.editText1)).setText(phone);
		((EditText) login.getView().findViewById(R.id.editText2)).setText(password);
		login.getView().findViewById(R.id.btnLogin).performClick();
		// Done only once the user service reports a login and no login screen is visible.
		waitFor(() -> App.getInstance().getUserService().isLogin() && visible(LoginFragment.class) == null);
	}

	protected MainFragment main() {
		return (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag_MainFragment");
	}

	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the condition holds (work on other threads and the server goes on meanwhile). */
	protected void waitFor(Callable<Boolean> condition) {
		// The deadline is 10 s of real time, while the looper's own clock moves 50 ms per round.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
				// A real pause so that other threads get to run between rounds.
				Thread.sleep(10);
			}
		} catch (RuntimeException | AssertionError e) {
			// Assertion and runtime failures from the condition pass through unchanged; other
			// exceptions are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper one task at a time until the condition holds, so that a step can come between two tasks. */
	protected void runTasksUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// On timeout it returns without failing, so the caller must check the condition
		// afterwards.
		while (!condition.call() && System.currentTimeMillis() < end) {
			// With nothing queued, it waits in real time for other threads to post work.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/** Runs the main looper for a second and a half, so that what would follow by itself has followed. */
	protected void settle() {
		long end = System.currentTimeMillis() + 1500;
		// Real time, not looper time: waitFor keeps the looper running until 1.5 s have passed.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	protected void waitForToast(final String text) {
		// Only the latest toast counts; a toast replaced before a check is missed.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The topmost visible fragment of the given type in the Activity's container. */
	@SuppressWarnings("unchecked")
	/** Drags a finger over the view from one height to another, then lets the screen settle. */
	protected void drag(View v, float fromY, float toY) {
		// All events share down time t. Ten moves follow 10 ms apart in even steps, so 500 to 100
		// goes 460, 420 ... 100, then the lift comes at t + 120, all at x 100.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
		idleFor(1000);
	}

	/** Waits for the next activity that the app starts. */
	protected Intent nextStartedActivity() {
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda hand back what it found; each call consumes the
		// intent it returns.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * Keeps the last visible match in the manager's list, or returns null when none is visible.
	 */
	protected <F extends Fragment> F visible(Class<F> type) {
		F found = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.isVisible()) {
				found = (F) f;
			}
		}
		return found;
	}

	protected <F extends Fragment> F waitForFragment(final Class<F> type) {
		waitFor(() -> visible(type) != null);
		return visible(type);
	}

	/** All texts shown under a view (once laid out, only those on screen), one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Hidden views, and once laid out any view with no part on screen, are skipped along with
		// all their children.
		if (v.getVisibility() != View.VISIBLE || (v.isLaidOut() && !v.getGlobalVisibleRect(new Rect()))) {
			return;
		}
		// Buttons and edit fields are TextViews too; empty texts add no line.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
