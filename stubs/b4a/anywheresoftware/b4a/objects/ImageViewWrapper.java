// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.objects;

import android.widget.ImageView;

import anywheresoftware.b4a.BA;

/**
 * An image view.
 */
public class ImageViewWrapper extends ViewWrapper<ImageView> {

	public void Initialize(BA ba, String eventName) {
		init(ba, eventName, new ImageView(ba.context));
	}
}
