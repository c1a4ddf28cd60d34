// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.keywords;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Consumer;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BA.ResumableSub;
import anywheresoftware.b4a.keywords.constants.KeyCodes;

/**
 * The keywords that a B4A program calls without an object.
 */
public class Common {
	public static final boolean True = true;
	public static final boolean False = false;
	public static final Object Null = null;
	/** Pixels per dip, set by BALayout.setDeviceScale. */
	public static float Density = 1;
	public static final AppInfo Application = new AppInfo();
	public static final Clock DateTime = new Clock();
	public static final android.view.Gravity Gravity = null;
	public static final KeyCodes KeyCodes = null;

	public static class AppInfo {
		public String getPackageName() {
			return BA.applicationContext.getPackageName();
		}

		public String getVersionName() throws Exception {
			Context ctx = BA.applicationContext;
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		}
	}

	public static class Clock {
		public long getNow() {
			return System.currentTimeMillis();
		}
	}

	public static int DipToCurrent(int dip) {
		return Math.round(dip * Density);
	}

	/** Percent of the width of the activity whose BA is given. */
	public static int PerXToCurrent(float percent, BA ba) {
		return (int) (ba.vg.getWidth() * percent / 100);
	}

	public static int PerYToCurrent(float percent, BA ba) {
		return (int) (ba.vg.getHeight() * percent / 100);
	}

	public static double Min(double a, double b) {
		return Math.min(a, b);
	}

	public static boolean Not(boolean value) {
		return !value;
	}

	public static boolean IsNumber(String text) {
		try {
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String NumberFormat2(double number, int minimumIntegers, int maximumFractions, int minimumFractions, boolean groupingUsed) {
		NumberFormat f = NumberFormat.getInstance(Locale.US);
		f.setMinimumIntegerDigits(minimumIntegers);
		f.setMaximumFractionDigits(maximumFractions);
		f.setMinimumFractionDigits(minimumFractions);
		f.setGroupingUsed(groupingUsed);
		return f.format(number);
	}

	public static void LogImpl(String id, String message, int color) {
		Log.i("B4A", message);
	}

	public static Exception LastException(BA ba) {
		return ba.sharedProcessBA.lastException;
	}

	/** Starts the given intent from the activity that is shown, else as a new task. */
	public static void StartActivity(BA ba, Object intent) {
		// Only an Intent is accepted in this stub; B4A's StartActivity also takes a module's class
		// or name, which would fail this cast.
		Intent i = (Intent) intent;
		android.app.Activity shown = ba.currentActivity();
		if (shown != null) {
			shown.startActivity(i);
		} else {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			BA.applicationContext.startActivity(i);
		}
	}

	public static void StartService(BA ba, Object service) throws ClassNotFoundException {
		BA.applicationContext.startService(new Intent(BA.applicationContext, serviceClass(ba, service)));
	}

	/** Starts the service at the given time: an alarm that goes to the service's receiver. */
	public static void StartServiceAt(BA ba, Object service, long time, boolean duringSleep) throws ClassNotFoundException {
		Class<?> c = serviceClass(ba, service);
		Context ctx = BA.applicationContext;
		Intent i = new Intent(ctx, Class.forName(c.getName() + "$" + c.getSimpleName() + "_BR"));
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.set(duringSleep ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, time, pi);
	}

	public static void StopService(BA ba, Object service) throws ClassNotFoundException {
		BA.applicationContext.stopService(new Intent(BA.applicationContext, serviceClass(ba, service)));
	}

	/** "" names the module of the given BA. */
	private static Class<?> serviceClass(BA ba, Object service) throws ClassNotFoundException {
		return "".equals(service) ? Class.forName(ba.className) : (Class<?>) service;
	}

	/** Goes on with the sub after the given milliseconds. */
	public static void Sleep(final BA ba, final ResumableSub sub, int milliseconds) {
		BA.handler.postDelayed(new Runnable() {
			public void run() {
				ba.resumeSub(sub, null);
			}
		}, milliseconds);
	}

	/** Goes on with the sub when the event is raised, with the event's parameters. */
	public static void WaitFor(String event, final BA ba, final ResumableSub sub, Object sender) {
		// The sender is ignored here, so any raise of the event resumes the sub; B4A, when given a
		// sender, resumes only for events from that sender.
		ba.sharedProcessBA.waitFor.put(event.toLowerCase(BA.cul), new Consumer<Object[]>() {
			public void accept(Object[] params) {
				ba.resumeSub(sub, params);
			}
		});
	}
}
