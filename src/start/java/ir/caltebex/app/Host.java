package ir.caltebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the start and the tests under Robolectric: a new process, the network,
 * the launcher, the main looper and the screen.
 */
public final class Host {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Robolectric keeps classes loaded between tests; a new process starts with their first state. */
	public static void newProcess() throws Exception {
		set(main.class, "processBA", null);
		set(main.class, "mostCurrent", null);
		set(main.class, "previousOne", null);
		set(main.class, "isFirst", true);
		set(main.class, "processGlobalsRun", false);
		set(main.class, "customView", null);
		set(notifyservice.class, "processBA", null);
		set(notifyservice.class, "mostCurrent", null);
		online(true);
	}

	private static void set(Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The device's network, with or without internet. */
	public static void online(boolean internet) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		if (internet)
			shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	/** Opens the app as the launcher does. */
	public static ActivityController<main> launch() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(main.class, launcher).setup();
	}

	/** Lets the main looper's clock run for the given time, while other threads work in real time. */
	public static void run(long millis) {
		for (long t = 0; t < millis; t += 100)
			step(Math.min(100, millis - t));
	}

	/** Runs until the condition holds, at most the given time; says whether it held. */
	public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
		for (long t = 0; t < maxMillis; t += 10) {
			if (condition.getAsBoolean())
				return true;
			step(10);
		}
		return condition.getAsBoolean();
	}

	private static void step(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Plays the renderer: the page that the WebView was last asked for has finished loading. */
	public static void pageFinished() {
		WebView w = main.webRef;
		shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
	}

	/** The visible views of the window, one line each, with their texts and the WebView's URL. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		describe(activity.getWindow().getDecorView(), "", sb);
		return sb.toString();
	}

	private static void describe(View v, String indent, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		sb.append(indent).append(v.getClass().getSimpleName()).append(" [").append(v.getLeft()).append(',')
				.append(v.getTop()).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
		if (v instanceof TextView)
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		if (v instanceof WebView)
			sb.append(" url=").append(shadowOf((WebView) v).getLastLoadedUrl());
		sb.append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
	}

	public static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
