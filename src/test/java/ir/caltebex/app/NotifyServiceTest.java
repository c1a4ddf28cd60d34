/*
 * Checks the notify service as the app starts it. The tests cover its foreground notification, its
 * alarm ten minutes ahead, the poll's fields and cursor, back-off after failures, a request stuck
 * for over a minute, events turned into notifications and reports, and the alarm receiver that
 * restarts it. Tests read and set the service's static counters _fails and _busyat directly to
 * reach states that would otherwise take long to arise.
 */
package ir.caltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import sitestub.SiteServer;

/** The notification service, its polls, its notifications and its alarm receiver. */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
	static final String POLL = "/api/device/poll.php";

	SiteServer site;

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
		site = SiteServer.get();
		// Set to 300 for every test; the stuck-request test raises it to 4000.
		site.holdMillis = 300;
	}

	/** The app is opened and Android starts the service that it asks for. */
	@SuppressWarnings("unchecked")
	static ServiceController<notifyservice> startFromApp() throws Exception {
		// The launch queues a start of the service, and startRequestedServices creates and starts
		// it. The cast is needed because the shared map holds controllers of any service type.
		Host.launch();
		return (ServiceController<notifyservice>) Host.startRequestedServices();
	}

	static Notification shown(int id) {
		// Event n is posted with id 1000 + n; for example, event 42 becomes 1042. Returns null
		// while no such notification is posted.
		for (StatusBarNotification n : Host.notifications())
			if (n.getId() == id)
				return n.getNotification();
		return null;
	}

	@Test
	public void foregroundServiceSchedulesItselfAndPollsWithIdCursorAndVersion() throws Exception {
		notifyservice s = startFromApp().get();
		// The foreground notification has id 1, is ongoing and opens main on a tap.
		assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
		Notification fg = shadowOf(s).getLastForegroundNotification();
		assertEquals("GTA Center", fg.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("به جی تی ای سنتر خوش اومدی:)", fg.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((fg.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(main.class.getName(), shadowOf(fg.contentIntent).getSavedIntent().getComponent().getClassName());

		ShadowAlarmManager.ScheduledAlarm alarm = Host.nextAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger must be about 600000 ms, ten minutes, after now, give or take 5 s.
		assertTrue(Math.abs(System.currentTimeMillis() + 600000 - alarm.getTriggerAtMs()) < 5000);
		assertEquals(notifyservice.notifyservice_BR.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		assertTrue(Host.runUntil(() -> site.polls().size() >= 1, 5000));
		JSONObject poll = site.polls().get(0);
		assertEquals(store._installid(null), poll.getString("id"));
		// The first poll sends cursor -1. After event 5 is delivered, the next poll carries 5 and
		// the store keeps it.
		assertEquals(-1, poll.getLong("cursor"));
		assertEquals("1.0", poll.getString("v"));

		site.addEvent(5, "t", "b", "", "");
		assertTrue(Host.runUntil(() -> site.polls().get(site.polls().size() - 1).optLong("cursor") == 5, 5000));
		assertEquals(5L, store._cursor(null));
	}

	@Test
	public void failedPollsBackOffAndNotifyOffStopsTheService() throws Exception {
		site.failWith = 500;
		ServiceController<notifyservice> service = startFromApp();
		assertTrue(Host.runUntil(() -> notifyservice._fails == 1, 5000));
		// After one failure no poll comes for 2.9 s, and the next follows within 2 s more, a wait
		// of about 3 s.
		Host.run(2900);
		assertEquals(1, site.hits(POLL));
		assertTrue(Host.runUntil(() -> notifyservice._fails == 2, 2000));
		assertEquals(2, site.hits(POLL));
		notifyservice._fails = 29; // as after many failures in a row: the wait stops growing at 60 s
		// The wait scheduled after the second failure is about 6 s: no poll in 5.8 s, then the
		// third within 2 s more.
		Host.run(5800);
		assertEquals(2, site.hits(POLL));
		assertTrue(Host.runUntil(() -> notifyservice._fails == 30, 2000));
		// With 30 failures in a row the wait is about 60 s: no fourth poll in 59.8 s, then one
		// within 2 s more.
		Host.run(59800);
		assertEquals(3, site.hits(POLL));
		assertTrue(Host.runUntil(() -> site.hits(POLL) == 4, 2000));

		// With notify set to "0" in the store, a new start sends no poll and the service asks to
		// be stopped.
		store._setstr(null, "notify", "0");
		service.startCommand(0, 2);
		Host.run(100);
		assertEquals(4, site.hits(POLL));
		Intent stopped = shadowOf(Host.app()).getNextStoppedService();
		assertEquals(notifyservice.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void anAnswerThatCannotBeReadWaitsLikeAFailure() throws Exception {
		site.failWith = 200; // status 200 with a body that is not the events' JSON
		startFromApp();
		assertTrue(Host.runUntil(() -> notifyservice._fails == 1, 5000));
		Host.run(2900);
		assertEquals(1, site.hits(POLL));
		assertTrue(Host.runUntil(() -> notifyservice._fails == 2, 2000));
	}

	@Test
	public void onlyARequestPendingOverAMinuteIsDroppedAndItsAnswerIgnored() throws Exception {
		site.holdMillis = 4000;
		ServiceController<notifyservice> service = startFromApp();
		assertTrue(Host.runUntil(() -> site.hits(POLL) == 1, 5000));
		// A second start 200 ms later sends no new poll while the first is still pending.
		service.startCommand(0, 2);
		Host.run(200);
		assertEquals(1, site.hits(POLL));

		// Moving the busy mark back 61 s makes the pending request over a minute old, so the next
		// start drops it and polls again.
		notifyservice._busyat -= 61000;
		service.startCommand(0, 3);
		assertTrue(Host.runUntil(() -> site.hits(POLL) == 2, 5000));
		site.addEvent(7, "t", "b", "", "");
		assertTrue(Host.runUntil(() -> shown(1007) != null, 5000));
		Host.run(500);
		assertEquals(7L, store._cursor(null));
		// The dropped request's answer is ignored: there is one cursor update and one report, both
		// for event 7.
		assertEquals(1, site.reports().size());
	}

	@Test
	public void eventsAreReportedAndShownWithTheirTagsAndImages() throws Exception {
		startFromApp();
		site.addEvent(42, "News", "New mods are up", "/news", "https://service.example/files/banner.png");
		site.addEvent(43, "Status", "Maintenance", "https://other.test/a", "");
		assertTrue(Host.runUntil(() -> shown(1042) != null && shown(1043) != null, 8000));

		Notification image = shown(1042);
		assertEquals("gc_events", image.getChannelId());
		assertEquals("News", image.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("New mods are up", image.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		Bitmap icon = image.getLargeIcon().getBitmap();
		// The large icon is at most 256 px wide and exactly twice as wide as it is high.
		assertTrue(icon.getWidth() <= 256 && icon.getWidth() == 2 * icon.getHeight());
		ShadowPendingIntent tap = shadowOf(image.contentIntent);
		// The tap tag joins the notification id and the event's link with a bar. The request code
		// is the notification id, so each event keeps its own PendingIntent.
		assertEquals("1042|/news", tap.getSavedIntent().getStringExtra("Notification_Tag"));
		assertEquals(main.class.getName(), tap.getSavedIntent().getComponent().getClassName());
		assertEquals(1042, tap.getRequestCode());

		Notification plain = shown(1043);
		assertEquals("Maintenance", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// An empty image URL gives no large icon.
		assertNull(plain.getLargeIcon());
		assertEquals("1043|https://other.test/a", shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("Notification_Tag"));
		assertEquals(1043, shadowOf(plain.contentIntent).getRequestCode());

		// Each shown event is reported once as received, with the install id.
		assertTrue(Host.runUntil(() -> site.reports().size() == 2, 2000));
		for (JSONObject r : site.reports()) {
			assertEquals("received", r.getString("type"));
			assertEquals(store._installid(null), r.getString("id"));
			assertTrue(r.getInt("nid") == 42 || r.getInt("nid") == 43);
		}
	}

	@Test
	public void alarmReachesTheReceiverWhichStartsTheService() throws Exception {
		startFromApp();
		// fireAlarm consumes the alarm, so none is left until the restarted service schedules the
		// next one.
		Host.fireAlarm();
		Intent started = shadowOf(Host.app()).peekNextStartedService();
		assertEquals(notifyservice.class.getName(), started.getComponent().getClassName());
		// The receiver passes the broadcast it got to the service inside the b4a_internal_intent
		// extra.
		Intent broadcast = started.getParcelableExtra("b4a_internal_intent");
		assertEquals(notifyservice.notifyservice_BR.class.getName(), broadcast.getComponent().getClassName());
		assertNull(Host.nextAlarm());
		Host.startRequestedServices();
		assertNotNull(Host.nextAlarm());
	}
}
