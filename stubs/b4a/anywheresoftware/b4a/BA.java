// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The link between Android and a B4A module. It finds the module's subs
 * (static methods named "_" + lower-case name) and raises events by calling them on the main
 * thread. Events raised while the module is paused wait until it is resumed.
 */
public class BA {
	public static final Handler handler = new Handler(Looper.getMainLooper());
	public static Context applicationContext;
	public static final Locale cul = Locale.US;

	public final Context context;
	/** The layout that the module's views are placed in, or null for a service. */
	public final ViewGroup vg;
	public final Activity activity;
	public Service service;
	public HashMap<String, Method> htSubs;
	public final SharedProcessBA sharedProcessBA;
	/** The module's class name; StartServiceAt and StopService name it with "". */
	public final String className;

	/** State shared by a module's process BA and the activity BAs made with it as parent. */
	public static class SharedProcessBA {
		public WeakReference<BA> activityBA;
		public Exception lastException;
		public final HashMap<String, Consumer<Object[]>> waitFor = new HashMap<String, Consumer<Object[]>>();
		private boolean paused;
		private final ArrayList<Runnable> held = new ArrayList<Runnable>();
	}

	public BA(Context context, ViewGroup vg, BA processBA, String packageName, String className) {
		this.context = context;
		this.vg = vg;
		this.activity = context instanceof Activity ? (Activity) context : null;
		this.className = className;
		applicationContext = context.getApplicationContext();
		if (processBA == null) {
			sharedProcessBA = new SharedProcessBA();
		} else {
			sharedProcessBA = processBA.sharedProcessBA;
			htSubs = processBA.htSubs;
		}
	}

	public void loadHtSubs(Class<?> module) {
		htSubs = new HashMap<String, Method>();
		for (Method m : module.getDeclaredMethods()) {
			if (m.getName().startsWith("_") && Modifier.isStatic(m.getModifiers()))
				htSubs.put(m.getName().substring(1).toLowerCase(cul), m);
		}
	}

	public boolean subExists(String sub) {
		return htSubs.containsKey(sub.toLowerCase(cul));
	}

	public void setActivityPaused(boolean paused) {
		sharedProcessBA.paused = paused;
		if (!paused) {
			for (Runnable r : sharedProcessBA.held)
				handler.post(r);
			sharedProcessBA.held.clear();
		}
	}

	public boolean isActivityPaused() {
		return sharedProcessBA.paused;
	}

	/** Hooks are subs that the runtime calls around Android's callbacks; this program has none. */
	public boolean runHook(String hook, Object target, Object[] args) {
		return false;
	}

	public Object raiseEvent(Object sender, String event, Object... params) {
		return raiseEvent2(sender, false, event, false, params);
	}

	/**
	 * Calls the sub named event and returns its result. A resumable sub waiting for the event gets
	 * it instead. On a paused module the call waits for the resume, unless allowDuringPause.
	 */
	public Object raiseEvent2(final Object sender, final boolean allowDuringPause, String event,
			final boolean throwErrorIfMissing, final Object... params) {
		final String name = event.toLowerCase(cul);
		if (sharedProcessBA.paused && !allowDuringPause) {
			sharedProcessBA.held.add(new Runnable() {
				public void run() {
					raiseEvent2(sender, allowDuringPause, name, throwErrorIfMissing, params);
				}
			});
			return null;
		}
		Consumer<Object[]> waiting = sharedProcessBA.waitFor.remove(name);
		if (waiting != null) {
			waiting.accept(params);
			return null;
		}
		Method sub = htSubs.get(name);
		if (sub == null) {
			if (throwErrorIfMissing)
				throw new RuntimeException("Sub " + name + " was not found.");
			return null;
		}
		try {
			return sub.invoke(null, params == null ? new Object[0] : params);
		} catch (InvocationTargetException e) {
			// In this stub an error in a sub comes out as a RuntimeException around its cause,
			// whereas B4A catches it and shows its error dialog.
			throw new RuntimeException("Error in sub " + name, e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void raiseEventFromUI(final Object sender, final String event, final Object... params) {
		handler.post(new Runnable() {
			public void run() {
				raiseEvent2(sender, false, event, false, params);
			}
		});
	}

	/** Raises the event on the main thread, whichever thread calls. */
	public void raiseEventFromDifferentThread(final Object sender, Object container, int taskId,
			final String event, final boolean throwErrorIfMissing, final Object[] params) {
		handler.post(new Runnable() {
			public void run() {
				raiseEvent2(sender, false, event, throwErrorIfMissing, params);
			}
		});
	}

	/** Runs a resumable sub on from where it waits, once the module is not paused. */
	public void resumeSub(final ResumableSub sub, final Object[] result) {
		if (sharedProcessBA.paused) {
			sharedProcessBA.held.add(new Runnable() {
				public void run() {
					resumeSub(sub, result);
				}
			});
			return;
		}
		try {
			sub.resume(this, result);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The activity that is shown, or null. */
	public Activity currentActivity() {
		BA ba = sharedProcessBA.activityBA == null ? null : sharedProcessBA.activityBA.get();
		return ba == null ? null : ba.activity;
	}

	/** Activity results go to the objects that started an activity for a result; this program starts none. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void setLastException(Exception e) {
		sharedProcessBA.lastException = e;
		Log.w("B4A", e);
	}

	public static void LogInfo(String text) {
		Log.i("B4A", text);
	}

	/**
	 * Always false in this stub, so code it guards takes the non-shell path; B4A answers from the
	 * BA's shell mode.
	 */
	public static boolean isShellModeRuntimeCheck(BA ba) {
		return false;
	}

	public static boolean ObjectToBoolean(Object o) {
		return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(String.valueOf(o));
	}

	public static double ObjectToNumber(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
	}

	public static long ObjectToLongNumber(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : (long) Double.parseDouble(String.valueOf(o));
	}

	public static String ObjectToString(Object o) {
		return String.valueOf(o);
	}

	public static CharSequence ObjectToCharSequence(Object o) {
		return o instanceof CharSequence ? (CharSequence) o : String.valueOf(o);
	}

	public static String NumberToString(int number) {
		return Integer.toString(number);
	}

	/** A sub that can wait (Sleep, Wait For) and go on later from its saved state. */
	public abstract static class ResumableSub {
		public int state;

		public abstract void resume(BA ba, Object[] result) throws Exception;
	}
}
