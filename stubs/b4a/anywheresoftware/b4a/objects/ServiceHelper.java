// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.objects;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import anywheresoftware.b4a.BA;

/**
 * What a B4A service holds, and StarterHelper, which in B4A holds
 * modules back until a starter service is ready. This program has no starter service, so every
 * module goes ahead at once.
 */
public class ServiceHelper {
	/** How the runtime puts the service in the foreground; this program does it itself. */
	public int AutomaticForegroundMode;
	private final Service service;

	public ServiceHelper(Service service) {
		this.service = service;
	}

	/** Prepares what all services share; with no starter service there is nothing to prepare. */
	public static void init() {
	}

	public void StartForeground(int id, Notification notification) {
		service.startForeground(id, notification);
	}

	public static class StarterHelper {

		public static boolean startFromActivity(android.app.Activity activity, BA processBA, Runnable waitForLayout, boolean b) {
			return true;
		}

		public static boolean startFromServiceCreate(BA processBA, boolean b) {
			return true;
		}

		/** Runs the start handler and says that it ran. */
		public static boolean onStartCommand(BA processBA, Runnable handleStart) {
			handleStart.run();
			return true;
		}

		public static void addWaitForLayout(Runnable r) {
			BA.handler.post(r);
		}

		public static void removeWaitForLayout() {
		}

		/** The intent that started the service; a receiver's broadcast travels as b4a_internal_intent. */
		public static IntentWrapper handleStartIntent(Intent intent, ServiceHelper service, BA processBA) {
			IntentWrapper in = new IntentWrapper();
			if (intent != null && intent.hasExtra("b4a_internal_intent"))
				intent = intent.getParcelableExtra("b4a_internal_intent");
			in.setObject(intent);
			return in;
		}

		/** A receiver runs while the app may be in the background, so the service is started for the foreground. */
		public static void startServiceFromReceiver(Context context, Intent intent, boolean b, Class<?> baClass) {
			if (Build.VERSION.SDK_INT >= 26)
				context.startForegroundService(intent);
			else
				context.startService(intent);
		}
	}
}
