// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.objects;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import anywheresoftware.b4a.BA;

/**
 * A WebView whose client raises OverrideUrl (its answer says whether
 * the link was taken elsewhere) and PageFinished.
 */
public class WebViewWrapper extends ViewWrapper<WebView> {

	public void Initialize(BA ba, String eventName) {
		// JavaScript and zoom stay off, as in Android's WebView, unlike B4A's WebView, which
		// enables both by default.
		init(ba, eventName, new WebView(ba.context));
		getObject().setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Object taken = WebViewWrapper.this.ba.raiseEvent(view, WebViewWrapper.this.eventName + "_overrideurl", url);
				return taken != null && (Boolean) taken;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				WebViewWrapper.this.ba.raiseEvent(view, WebViewWrapper.this.eventName + "_pagefinished", url);
			}
		});
	}

	public void LoadUrl(String url) {
		getObject().loadUrl(url);
	}

	public void Back() {
		getObject().goBack();
	}
}
