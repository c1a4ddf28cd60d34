/*
 * Checks how the status label and the Retry button respond to no internet, a failing server, a
 * page load that takes too long, and failed page loads. Each test starts a new process through
 * Host. It then steers SiteServer's failWith, the network state and the WebView client's error
 * callbacks, and reads the app's views through main.mostCurrent.
 */
package ir.caltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import sitestub.SiteServer;

/** No internet, a server that fails, a page that takes too long or fails, and Retry. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * These are the exact texts the status label shows. They are compared with equals, so the app
	 * and these constants must match character for character.
	 */
	static final String CHECKING = "در حال بررسی اتصال...";
	static final String LOADING = "در حال بارگذاری...";
	static final String NO_INTERNET = "اتصال به اینترنت برقرار نیست.";
	static final String UNREACHABLE = "سرور در دسترس نیست. اتصال اینترنت خود را بررسی کنید.";
	static final String TOO_LONG = "بارگذاری بیش از حد طول کشید.";
	static final String SERVER_ERROR = "خطا در اتصال به سرور.";

	SiteServer site;

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
		site = SiteServer.get();
	}

	/**
	 * Valid only after a launch has set main.mostCurrent.
	 */
	static String status() {
		return main.mostCurrent._lblstatus.getObject().getText().toString();
	}

	static boolean shows(String status) {
		// Polls for up to 5 s of looper time and returns false if the text never appears.
		return Host.runUntil(() -> status().equals(status), 5000);
	}

	static void retry() {
		// performClick runs the button's listener at once, so the status can be checked right
		// after without running the looper.
		main.mostCurrent._btnretry.getObject().performClick();
	}

	@Test
	public void offlineAndFailingServerOfferRetryAndResumeChecksAgain() throws Exception {
		Host.online(false);
		ActivityController<main> activity = Host.launch();
		assertTrue(shows(NO_INTERNET));
		main m = main.mostCurrent;
		assertTrue(m._btnretry.getVisible());
		assertFalse(m._lbldots.getVisible());
		// Zero hits shows that no ping was sent while the device had no internet.
		assertEquals(0, site.hits("/api/ping.php"));

		Host.online(true);
		// From here every request is answered with status 500.
		site.failWith = 500;
		retry();
		assertEquals(CHECKING, status());
		assertFalse(m._btnretry.getVisible());
		assertTrue(shows(UNREACHABLE));
		assertTrue(m._btnretry.getVisible());

		site.failWith = 0;
		// Pausing and resuming the same activity starts a new check, which now succeeds.
		activity.pause().resume();
		assertTrue(shows(LOADING));
	}

	@Test
	public void slowOrFailedPageBringsTheSplashBackAndRetryReloadsIt() throws Exception {
		Host.launch();
		main m = main.mostCurrent;
		assertTrue(shows(LOADING));
		// 25.1 s of looper time without onPageFinished is enough to pass the app's load limit.
		Host.run(25100);
		assertEquals(TOO_LONG, status());
		assertTrue(m._btnretry.getVisible());

		retry();
		assertTrue(shows(LOADING));
		WebView w = main.webRef;
		WebViewClient client = shadowOf(w).getWebViewClient();
		// A failed image and a 404 on a main-frame request both leave the status at LOADING; only
		// the 502 below brings the splash back.
		client.onReceivedError(w, request("https://webapp.example/app/logo.png", false), error());
		client.onReceivedHttpError(w, request("https://webapp.example/app/x", true), response(404));
		Host.run(100);
		assertEquals(LOADING, status());

		client.onReceivedHttpError(w, request("https://webapp.example/app/shop", true), response(502));
		// On the server error the app loads about:blank, and the splash shows its error only once
		// that blank page finishes.
		assertEquals("about:blank", shadowOf(w).getLastLoadedUrl());
		Host.pageFinished();
		Host.run(100);
		assertTrue(m._pnlsplash.getVisible());
		assertEquals(SERVER_ERROR, status());
		assertTrue(m._btnretry.getVisible());

		// A main-frame connection error while offline shows NO_INTERNET. Retry then reloads the
		// failed cart URL rather than the site's home.
		client.onReceivedError(w, request("https://webapp.example/app/cart", true), error());
		Host.online(false);
		Host.run(100);
		assertEquals(NO_INTERNET, status());
		Host.online(true);
		retry();
		assertTrue(shows(LOADING));
		assertEquals("https://webapp.example/app/cart", shadowOf(w).getLastLoadedUrl());
	}

	/**
	 * Only the URL and the main-frame flag matter to the app's callbacks; the other answers are
	 * fixed values and the headers are null.
	 */
	static WebResourceRequest request(final String url, final boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	static WebResourceError error() {
		return new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
			public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
		};
	}

	static WebResourceResponse response(int status) {
		// Only the status code matters here; the reason text is arbitrary, and the headers and
		// body are null.
		return new WebResourceResponse("text/html", "utf-8", status, "status", null, null);
	}
}
