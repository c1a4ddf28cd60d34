/*
 * Checks the launch path: the splash's logo, name colours and animated dots, and the WebView's
 * settings. It also checks the install id written to a cookie and to the config file, and that
 * exactly one ping is sent. The second test follows a successful ping through the page load until
 * the splash is hidden and its animation stops.
 */
package ir.caltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import sitestub.SiteServer;

/** The launch from the launcher, the splash, the WebView's set-up and the connection check. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	@Test
	public void launchShowsSplashAndSetsUpWebViewThenChecks() throws Exception {
		Host.launch();
		main m = main.mostCurrent;
		assertNotNull(m._ivlogo.getObject().getDrawable());
		// A true result shows that the splash consumes a touch at (10, 10).
		assertTrue(m._pnlsplash.getObject().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 10, 10, 0)));
		Spanned name = (Spanned) m._lblname.getObject().getText();
		ForegroundColorSpan[] colours = name.getSpans(0, name.length(), ForegroundColorSpan.class);
		// The name label is made of two coloured spans, in this order.
		assertEquals(0xffff6ec7, colours[0].getForegroundColor());
		assertEquals(0xff7cf5e3, colours[1].getForegroundColor());
		assertNotEquals(android.graphics.Typeface.DEFAULT_BOLD, m._lblname.getObject().getTypeface());
		String dots = m._lbldots.getObject().getText().toString();
		// 350 ms of looper time is enough for the dots to change at least once.
		Host.run(350);
		assertNotEquals(dots, m._lbldots.getObject().getText().toString());

		WebView w = (WebView) m._wv.getObject();
		assertTrue(w.getSettings().getJavaScriptEnabled());
		assertTrue(w.getSettings().getUserAgentString().endsWith(" CalteBexApp/1.0"));
		String id = store._installid(null);
		// The id is 32 lowercase hex characters, and the same value appears in the cookie and in
		// caltebex.cfg.
		assertTrue(id.matches("[0-9a-f]{32}"));
		assertTrue(CookieManager.getInstance().getCookie("https://webapp.example").contains("gc_install=" + id));
		String cfg = new String(Files.readAllBytes(new File(Host.app().getFilesDir(), "caltebex.cfg").toPath()));
		assertTrue(cfg.contains("install=" + id));

		SiteServer site = SiteServer.get();
		assertTrue(Host.runUntil(() -> site.hits("/api/ping.php") == 1, 5000));
	}

	@Test
	public void answeredPingLoadsTheSiteAndItsFinishHidesTheSplash() throws Exception {
		Host.launch();
		main m = main.mostCurrent;
		assertTrue(Host.runUntil(() -> m._lblstatus.getObject().getText().toString().equals("در حال بارگذاری..."), 5000));
		assertEquals("https://webapp.example/app/", shadowOf(main.webRef).getLastLoadedUrl());
		// Counting the splash from now shows its timing: it is still visible 800 ms after the
		// finish and gone by 1200 ms.
		main._splashat = System.currentTimeMillis(); // as if the splash had just been built
		Host.pageFinished();
		Host.run(800);
		assertTrue(m._pnlsplash.getVisible());
		Host.run(400);
		assertFalse(m._pnlsplash.getVisible());
		String dots = m._lbldots.getObject().getText().toString();
		// 26 s with no change shows that the dots stopped and that no load timeout fired once the
		// page had finished.
		Host.run(26000);
		assertEquals(dots, m._lbldots.getObject().getText().toString());
		assertFalse(m._btnretry.getVisible());
	}
}
