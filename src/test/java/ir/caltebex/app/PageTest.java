/*
 * Checks behaviour on a page that has finished loading. The tests cover which links stay in the
 * WebView, and the order in which Back leaves video, goes back in history and closes the app. They
 * also cover the page's alert and confirm dialogs, downloads, the keyboard resizing the WebView,
 * and cookie flushes on pause. Each test starts from a fresh launch with the page finish delivered
 * by hand and the started-activity queue emptied, so the queue holds only what the test itself
 * causes.
 */
package ir.caltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Links, Back, the page's dialogs and video, downloads, the keyboard and pause, on a shown page. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
	ActivityController<main> activity;
	WebView w;

	/** The app is opened and its page has finished loading. */
	@Before
	public void loaded() throws Exception {
		Host.newProcess();
		activity = Host.launch();
		assertTrue(Host.runUntil(() -> shadowOf(main.webRef).getLastLoadedUrl() != null, 5000));
		Host.pageFinished();
		// 1.2 s after the finish is long enough for the splash to be hidden, as LaunchTest shows.
		Host.run(1200);
		w = main.webRef;
		// The permission request that the start made is not one of the activities that a test looks for.
		while (shadowOf(Host.app()).getNextStartedActivity() != null)
			;
	}

	void back() {
		// Calls onKeyDown directly rather than through the window, then runs the looper so any
		// posted work completes.
		activity.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.run(50);
	}

	@Test
	public void linksInsideTheSiteStayOthersGoToAnotherApp() {
		WebViewClient client = shadowOf(w).getWebViewClient();
		// Only https URLs on the site's own host stay in the WebView. A longer host that starts
		// with it, another host, or plain http is sent to another app with ACTION_VIEW.
		assertFalse(client.shouldOverrideUrlLoading(w, "https://webapp.example/x"));
		assertFalse(client.shouldOverrideUrlLoading(w, "https://webapp.example?a=1"));
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		for (String url : new String[] {"https://webapp.example.evil.test/", "https://other.test/", "http://webapp.example/x"}) {
			assertTrue(client.shouldOverrideUrlLoading(w, url));
			Intent view = shadowOf(Host.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
	}

	@Test
	public void backLeavesVideoThenGoesBackThenCloses() {
		View decor = activity.get().getWindow().getDecorView();
		View video = new View(activity.get());
		boolean[] hidden = {false};
		// Showing video adds the view to the decor view and sets the fullscreen flag. The first
		// Back removes the view, calls the hide callback and clears the flag before any page
		// navigation.
		main.chrome.onShowCustomView(video, () -> hidden[0] = true);
		assertSame(decor, video.getParent());
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		back();
		assertNull(video.getParent());
		assertTrue(hidden[0]);
		assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

		// With history, Back calls goBack once and keeps the activity open; without history, Back
		// finishes it.
		shadowOf(w).setCanGoBack(true);
		back();
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		assertFalse(activity.get().isFinishing());
		shadowOf(w).setCanGoBack(false);
		back();
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void pageDialogsAreRtlInTheAppFontAndAnswerThePage() {
		ArrayList<JsResult> confirmed = new ArrayList<>();
		// The list records what reaches the receiver. The check at the end expects only the alert
		// and the accepted confirm in it; the refused confirm is seen through wasCancelled
		// instead.
		JsResult alertResult = new JsResult(confirmed::add);
		main.chrome.onJsAlert(w, "https://webapp.example/app/", "سلام", alertResult);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.LAYOUT_DIRECTION_RTL, alert.getWindow().getDecorView().getLayoutDirection());
		TextView message = alert.findViewById(android.R.id.message);
		assertEquals("سلام", message.getText().toString());
		// The message and the button are checked by identity against the exact Typeface objects
		// that main.font returns.
		assertSame(main.font(false), message.getTypeface());
		assertEquals("باشه", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertSame(main.font(true), alert.getButton(DialogInterface.BUTTON_POSITIVE).getTypeface());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		JsResult[] confirms = {new JsResult(confirmed::add), new JsResult(confirmed::add)};
		int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
		// The first confirm is refused with the negative button and the second is accepted with
		// the positive one.
		for (int i = 0; i < 2; i++) {
			main.chrome.onJsConfirm(w, "https://webapp.example/app/", "حذف شود؟", confirms[i]);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("تأیید", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("انصراف", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			confirm.getButton(buttons[i]).performClick();
		}
		// Lets any posted result handling finish before the checks.
		Host.run(50);
		assertTrue(shadowOf(confirms[0]).wasCancelled());
		assertEquals(java.util.Arrays.asList(alertResult, confirms[1]), confirmed);
	}

	@Test
	public void downloadsGoToDownloadManagerOrAreRefused() {
		DownloadListener listener = shadowOf(w).getDownloadListener();
		// An https download goes to DownloadManager, with the title taken from
		// Content-Disposition, the site's cookie and the user agent the page passed.
		listener.onDownloadStart("https://webapp.example/files/mod.zip", "UA/1", "attachment; filename=\"mod.zip\"", "application/zip", 10);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertEquals("mod.zip", request.getTitle().toString());
		String cookie = null, agent = null;
		for (Pair<String, String> h : request.getRequestHeaders()) {
			if (h.first.equals("Cookie")) cookie = h.second;
			if (h.first.equals("User-Agent")) agent = h.second;
		}
		assertTrue(cookie.contains("gc_install="));
		assertEquals("UA/1", agent);
		assertEquals("دانلود شروع شد؛ پیشرفت را در اعلان‌ها ببینید.", ShadowToast.getTextOfLatestToast());

		// blob and data URLs are refused with a toast and queue nothing, so the count stays at 1.
		for (String url : new String[] {"blob:https://webapp.example/1", "data:text/plain,hi"}) {
			listener.onDownloadStart(url, "UA/1", "", "text/plain", 2);
			assertEquals("این نوع دانلود پشتیبانی نمی‌شود.", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(1, downloads.getRequestCount());

		// An unknown scheme is neither queued nor refused; it is opened in another app with
		// ACTION_VIEW.
		listener.onDownloadStart("httpx://webapp.example/a.zip", "UA/1", "", "application/zip", 2);
		Intent view = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("httpx://webapp.example/a.zip", view.getDataString());
	}

	/** Robolectric's visible window frame is the display: the keyboard shrinks it, as it would the frame. */
	@Test
	public void keyboardResizesTheWebViewUpToTheScreen() {
		View root = w.getRootView();
		int screen = root.getHeight();
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		// Shrinking the display by 200 px and dispatching a layout sets the WebView's height to
		// screen minus 200. Growing it 100 px past the screen caps the height at the original root
		// height.
		display.setHeight(screen - 200);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		Host.run(50);
		assertEquals(screen - 200, w.getLayoutParams().height);
		display.setHeight(screen + 100);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		Host.run(50);
		assertEquals(screen, w.getLayoutParams().height);
	}

	@Test
	public void everyPauseFlushesCookies() throws Exception {
		int[] flushes = {0};
		// Replaces the static cookie manager that ShadowCookieManager hands out, so that
		// CookieManager.getInstance returns this counting one.
		Field manager = ShadowCookieManager.class.getDeclaredField("cookieManager");
		manager.setAccessible(true);
		manager.set(null, new RoboCookieManager() {
			@Override
			public void flush() {
				flushes[0]++;
			}
		});
		activity.pause();
		assertEquals(1, flushes[0]);
		// Each pause adds exactly one flush, and the resume in between adds none.
		activity.resume();
		Host.run(50);
		activity.pause();
		assertEquals(2, flushes[0]);
	}
}
