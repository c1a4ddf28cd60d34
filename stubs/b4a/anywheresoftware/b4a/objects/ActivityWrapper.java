// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

/**
 * The activity as the program sees it, its layout and starting intent.
 */
public class ActivityWrapper extends PanelWrapper {

	public ActivityWrapper(BA ba, String eventName) {
		init(ba, eventName, (BALayout) ba.vg);
	}

	public void reinitializeForShell(BA ba, String eventName) {
		init(ba, eventName, (BALayout) ba.vg);
	}

	public IntentWrapper GetStartingIntent() {
		IntentWrapper in = new IntentWrapper();
		in.setObject(ba.activity.getIntent());
		return in;
	}
}
