/*
 * Robolectric tests that drive the main activity through the Host helpers and check what it did,
 * using the Android shadows and the reports that the SiteServer has collected. Each test begins
 * with Host.newProcess and a fresh SiteServer.get() handle. The first test follows the order of
 * requests on resume: the notification service starts and POST_NOTIFICATIONS is asked for. Only
 * once that permission is answered does the battery-optimization dialog appear, and it is shown
 * only once across processes. The other tests send notification taps, carried as a
 * "Notification_Tag" extra of the form "id|target", and check where each tap lands and that its
 * click is reported once.
 */
package ir.caltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import sitestub.SiteServer;

/** What main does on resume, the permissions it asks and the notification taps it opens. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
	/**
	 * The stub web site; its reports() list holds what it received, as JSONObjects with type, nid
	 * and id, read in order.
	 */
	SiteServer site;

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
		site = SiteServer.get();
	}

	/**
	 * Builds the intent that a tapped notification delivers, with the same flags and extra key
	 * that NotificationWrapper.SetInfo2New sets; the tag has the form "id|target", as in
	 * "1042|/news".
	 */
	static Intent tap(String tag) {
		Intent i = new Intent(Host.app(), main.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return i.putExtra("Notification_Tag", tag);
	}

	/**
	 * The URL last loaded into main's static WebView, or null before anything has loaded.
	 */
	static String lastUrl() {
		return shadowOf(main.webRef).getLastLoadedUrl();
	}

	@Test
	public void resumeStartsServiceAsksNotificationsOnceThenBatteryOnceEver() throws Exception {
		ActivityController<main> activity = Host.launch();
		Host.run(100);
		// The first service started must be notifyservice.
		assertEquals(notifyservice.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		ShadowActivity.PermissionsRequest asked = shadowOf(activity.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
		// A pause and resume before the permission is answered must not ask again, because the
		// same request object is still the last one, and must not show the battery dialog yet.
		activity.pause().resume();
		Host.run(100);
		assertSame(asked, shadowOf(activity.get()).getLastRequestedPermission());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Sends the answer back as the system would; 0 is PackageManager.PERMISSION_GRANTED, and
		// the shadow grants the permission first so that a later check agrees.
		activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
		Host.run(100);
		AlertDialog battery = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ادامه", battery.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("بعداً", battery.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Tapping the positive button must open the system screen that asks to exempt this package
		// from battery optimization.
		battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		// Other activities may have been started earlier, so they are skipped until the battery
		// request appears.
		Intent settings = shadowOf(Host.app()).getNextStartedActivity();
		while (!"android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS".equals(settings.getAction()))
			settings = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("package:ir.caltebex.app", settings.getDataString());

		// Once ever: a new process with the permission granted goes straight past the question.
		Host.newProcess();
		Host.launch();
		Host.run(200);
		// The latest dialog is still the earlier one, so no new battery dialog was shown.
		assertSame(battery, ShadowAlertDialog.getLatestAlertDialog());

		// "Later" does nothing, and with notifications off nothing is started or asked.
		store._setstr(null, "battery_asked", "0");
		main._askbatteryexemption();
		Host.run(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.run(100);
		store._setstr(null, "notify", "0");
		Host.newProcess();
		// Empties both queues of started services and activities, so the asserts below see only
		// what this launch starts.
		while (shadowOf(Host.app()).getNextStartedService() != null || shadowOf(Host.app()).getNextStartedActivity() != null)
			;
		Host.launch();
		Host.run(200);
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void tapOpensANewMainAtItsTargetOnceAndReportsTheClick() throws Exception {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1042, new Notification.Builder(Host.app(), "gc_events").setSmallIcon(android.R.drawable.ic_dialog_info).build());
		ActivityController<main> activity = Robolectric.buildActivity(main.class, tap("1042|/news")).setup();
		assertTrue(Host.runUntil(() -> "https://webapp.example/news".equals(lastUrl()), 5000));
		// The notification 1042 posted above must be gone once main opens its target.
		assertEquals(0, Host.notifications().length);
		assertTrue(Host.runUntil(() -> site.reports().size() == 1, 5000));
		JSONObject click = site.reports().get(0);
		assertEquals("click", click.getString("type"));
		// The report's nid is 42 for the tag's id 1042, and its id is the install id kept by
		// store.
		assertEquals(42, click.getInt("nid"));
		assertEquals(store._installid(null), click.getString("id"));

		// Once the page has finished, a pause and resume must not replay the tap: the URL stays
		// the same and there is still one report.
		Host.pageFinished();
		activity.pause().resume();
		Host.run(300);
		assertEquals("https://webapp.example/news", lastUrl());
		assertEquals(1, site.reports().size());
	}

	@Test
	public void tapWhileTheSplashIsOfflineOpensItsTargetOnceTheCheckPasses() throws Exception {
		// With the network off, main stays on its splash. The tap arrives as a new intent while
		// main waits, and it must still open after going online, once the check passes.
		Host.online(false);
		ActivityController<main> activity = Host.launch();
		Host.run(100);
		Host.online(true);
		activity.pause().newIntent(tap("1045|/promo")).resume();
		assertTrue(Host.runUntil(() -> lastUrl() != null, 5000));
		assertEquals("https://webapp.example/promo", lastUrl());
	}

	@Test
	public void tapOnARunningMainOpensItsTargetOrDropsIt() throws Exception {
		ActivityController<main> activity = Host.launch();
		assertTrue(Host.runUntil(() -> lastUrl() != null, 5000));
		Host.pageFinished();
		while (shadowOf(Host.app()).getNextStartedActivity() != null)
			;

		// A target on another host leaves the app: main starts an ACTION_VIEW intent for the URL
		// instead of loading it.
		activity.pause().newIntent(tap("1043|https://other.test/a")).resume();
		Host.run(100);
		Intent view = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://other.test/a", view.getDataString());

		// A relative target loads in the web view of the main that is already running.
		activity.pause().newIntent(tap("1045|/promo")).resume();
		Host.run(100);
		assertEquals("https://webapp.example/promo", lastUrl());
		// Tags that are dropped: a protocol-relative URL to another host, an empty id and no
		// separator; none of them may change the page or start an activity.
		for (String dropped : new String[] {"1044|//evil.test", "|/x", "7"}) {
			activity.pause().newIntent(tap(dropped)).resume();
			Host.run(100);
			assertEquals("https://webapp.example/promo", lastUrl());
		}
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// Exactly three click reports are expected across all five taps.
		assertTrue(Host.runUntil(() -> site.reports().size() == 3, 5000));
		assertNotNull(activity.get());
	}
}
