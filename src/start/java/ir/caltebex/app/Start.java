/*
 * Runs the app once from a fresh process with events loaded into SiteServer. It finishes the page
 * load by hand and prints the screen before and after that, then saves a screenshot. Finally it
 * starts the services the app asked for and prints the notifications and the next alarm.
 */
package ir.caltebex.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import sitestub.SiteServer;

/**
 * The start: opens the app from the launcher under Robolectric with the site stand-in running, lets
 * it run, then prints what the screen shows and saves a screenshot as target/start.png. Run by the
 * README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Sends Robolectric's log to standard output, so the app's log lines appear between the
		// printed screens.
		ShadowLog.stream = System.out;
		Host.newProcess();
		SiteServer.get().addEvents("stubs/site/events.json");
		main activity = Host.launch().get();
		// Three seconds of looper time give the connection check time to be answered.
		Host.run(3000);
		System.out.println("== Screen after the check ==\n" + Host.screen(activity));
		// Robolectric's WebView renders nothing: the page that it was asked for finishes here.
		if (org.robolectric.Shadows.shadowOf(main.webRef).getLastLoadedUrl() != null) {
			Host.pageFinished();
			Host.run(1500);
		}
		System.out.println("== Screen ==\n" + Host.screen(activity));
		Host.screenshot(activity, "target/start.png");
		System.out.println("Screenshot: target/start.png");

		// The app asked for its notification service on resume; Android starts it.
		Host.startRequestedServices();
		// Waits for at least three notifications, for at most 10 s. The result is not checked, so
		// the run prints whatever has been posted by then.
		Host.runUntil(() -> Host.notifications().length >= 3, 10000);
		Host.run(500);
		System.out.println("== Notifications ==");
		for (android.service.notification.StatusBarNotification n : Host.notifications())
			System.out.println(Host.describe(n));
		// nextAlarm only peeks, so both calls read the same alarm.
		System.out.println("Next alarm: " + new java.util.Date(Host.nextAlarm().getTriggerAtMs()) + " for "
				+ org.robolectric.Shadows.shadowOf(Host.nextAlarm().operation).getSavedIntent().getComponent().getClassName());
	}
}
