/*
 * Drives the app's Android surroundings under Robolectric for the start run and the tests. It
 * resets the app's static process state, sets whether the network has internet, launches the main
 * activity and advances the main looper in small steps while real threads keep working. It also
 * starts, stops and inspects services, alarms, notifications and views. Callers use newProcess
 * first, then launch, then alternate run or runUntil with checks. The static services map keeps
 * service controllers between calls within one run, so a repeated start reuses the service already
 * created.
 */
package ir.caltebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the start and the tests under Robolectric: a new process, the network,
 * the launcher, the main looper and the screen.
 */
public final class Host {
	/** The services that run, by class name. */
	private static final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();

	/**
	 * Every other helper reaches system services through this application, so they all share
	 * Robolectric's application for the current test.
	 */
	public static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Robolectric keeps classes loaded between tests; a new process starts with their first state.
	 * The old process's modules are paused, so that answers still on their way to it stay there.
	 * Its requests end before the site stand-in starts afresh, so none of them counts in the new one.
	 */
	public static void newProcess() throws Exception {
		if (main.processBA != null)
			main.processBA.setActivityPaused(true);
		if (notifyservice.processBA != null)
			notifyservice.processBA.setActivityPaused(true);
		sitestub.SiteServer.get().clear();
		// Each other thread still running app code gets up to 5 s to end. A thread still busy
		// after that is left running and the reset goes on.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && runsApp(t))
				t.join(5000);
		// The server is cleared a second time, after the joins, so anything recorded by requests
		// that ended during the wait is dropped before the next test counts hits.
		sitestub.SiteServer.get().clear();
		set(main.class, "processBA", null);
		set(main.class, "mostCurrent", null);
		set(main.class, "previousOne", null);
		set(main.class, "isFirst", true);
		set(main.class, "processGlobalsRun", false);
		set(main.class, "customView", null);
		set(notifyservice.class, "processBA", null);
		set(notifyservice.class, "mostCurrent", null);
		// The controllers belong to the old process; dropping them makes startRequestedServices
		// create each service afresh.
		services.clear();
		// A new process always begins with internet; tests that need it off call online(false)
		// after this.
		online(true);
	}

	/** Whether the thread runs the app's code: a request that the old process started. */
	private static boolean runsApp(Thread t) {
		// The whole stack is scanned, so a thread counts as the app's if any frame, not just the
		// top one, is in the ir.caltebex.app package.
		for (StackTraceElement e : t.getStackTrace())
			if (e.getClassName().startsWith("ir.caltebex.app."))
				return true;
		return false;
	}

	/**
	 * Writes a static field by reflection and reaches private fields through setAccessible. The
	 * null target works only because every field named is static. A misspelled name throws
	 * NoSuchFieldException.
	 */
	private static void set(Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The device's network, with or without internet. */
	public static void online(boolean internet) {
		// Each call installs a fresh capabilities object on the active network, so online(true)
		// after online(false) adds internet back instead of keeping the old state.
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		if (internet)
			shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	/** Opens the app as the launcher does. */
	public static ActivityController<main> launch() {
		// The intent comes from the package manager, so the activity starts with the launcher's
		// action and category as on a device. setup() then takes it through create, start, resume
		// and visible.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(main.class, launcher).setup();
	}

	/** Lets the main looper's clock run for the given time, while other threads work in real time. */
	public static void run(long millis) {
		// Advances in slices of at most 100 ms so that background threads get real time between
		// slices. For example, 250 ms runs as 100, 100 and 50. Each slice also sleeps 10 ms of
		// real time.
		for (long t = 0; t < millis; t += 100)
			step(Math.min(100, millis - t));
	}

	/** Runs until the condition holds, at most the given time; says whether it held. */
	public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
		// The condition is checked before every 10 ms slice and once more at the end. A condition
		// that already holds returns without moving the clock. A limit of 5000 allows up to 500
		// slices, each with a real 10 ms sleep.
		for (long t = 0; t < maxMillis; t += 10) {
			if (condition.getAsBoolean())
				return true;
			step(10);
		}
		return condition.getAsBoolean();
	}

	/**
	 * The looper clock moves by millis, but the real sleep is always 10 ms. Timed messages fire by
	 * looper time, while threads waiting on the network need real time to get their answers.
	 */
	private static void step(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it; the step only ends its
			// sleep early.
			Thread.currentThread().interrupt();
		}
	}

	/** Plays the renderer: the page that the WebView was last asked for has finished loading. */
	public static void pageFinished() {
		// main.webRef must already have been set by a launched activity. Before any load, the last
		// loaded URL is null and is passed on as null.
		WebView w = main.webRef;
		shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
	}

	/** Starts the services that the app asked for (create once, then a start each time) and stops those it stopped. */
	@SuppressWarnings("unchecked")
	public static ServiceController<? extends Service> startRequestedServices() throws Exception {
		// Holds the controller of the most recent start, which is returned; it stays null when no
		// start was queued.
		ServiceController<? extends Service> last = null;
		Intent i;
		// Drains every start queued since the last call, in order. A class seen before reuses its
		// controller, so onCreate runs once and onStartCommand runs once per start.
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			String name = i.getComponent().getClassName();
			last = services.get(name);
			if (last == null) {
				last = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
				services.put(name, last);
			}
			// Every start made here passes start id 1; tests that call startCommand themselves use
			// 2 or 3.
			last.withIntent(i).startCommand(0, 1);
		}
		// Stops are drained only after all starts. A service started and stopped in the same batch
		// is therefore created, started and then destroyed. A stop for a service never built here
		// is ignored.
		while ((i = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> stopped = services.remove(i.getComponent().getClassName());
			if (stopped != null)
				stopped.destroy();
		}
		// This may be a controller that a later stop has already destroyed.
		return last;
	}

	/**
	 * Peeks without removing, so two calls see the same alarm; returns null when nothing is
	 * scheduled.
	 */
	public static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** The alarm goes off: its broadcast reaches the receiver that it names. */
	public static void fireAlarm() throws Exception {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// getNextScheduledAlarm removes the alarm, so nextAlarm returns null afterwards until
		// something schedules again. The pending intent's saved intent must name a receiver
		// component, which is built with its no-argument constructor and called directly.
		Intent i = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app(), i);
	}

	/**
	 * Only notifications still posted are listed, including the foreground service's own one.
	 */
	public static StatusBarNotification[] notifications() {
		return ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
	}

	/** One line a notification: id, channel, title, text, the tag that a tap hands to the app and the large icon's size. */
	public static String describe(StatusBarNotification sbn) {
		Notification n = sbn.getNotification();
		// A notification with no tap intent prints tag=null, and one without a large icon prints
		// none.
		String tag = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent().getStringExtra("Notification_Tag");
		String icon = n.getLargeIcon() == null ? "none" : n.getLargeIcon().getBitmap().getWidth() + "x" + n.getLargeIcon().getBitmap().getHeight();
		return sbn.getId() + " [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " tag=" + tag + " large icon=" + icon;
	}

	/** The visible views of the window, one line each, with their texts and the WebView's URL. */
	public static String screen(Activity activity) {
		// Starting from the decor view includes the window's own frame views as well as the app's
		// views.
		StringBuilder sb = new StringBuilder();
		describe(activity.getWindow().getDecorView(), "", sb);
		return sb.toString();
	}

	private static void describe(View v, String indent, StringBuilder sb) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// The position is relative to the parent, followed by the size. For example, a line reads
		// TextView [0,48 1080x96] and then the text in quotes.
		sb.append(indent).append(v.getClass().getSimpleName()).append(" [").append(v.getLeft()).append(',')
				.append(v.getTop()).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
		if (v instanceof TextView)
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		if (v instanceof WebView)
			sb.append(" url=").append(shadowOf((WebView) v).getLastLoadedUrl());
		sb.append('\n');
		// Each level of children is indented two more spaces, so depth can be read from the
		// indent.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
	}

	public static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality argument has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
