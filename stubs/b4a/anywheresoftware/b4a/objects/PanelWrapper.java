// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.objects;

import android.view.MotionEvent;
import android.view.View;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

/**
 * A panel, which places its views by left, top, width and height. Its
 * touch event gets the action and the point, and its answer says whether the touch was used.
 */
public class PanelWrapper extends ViewWrapper<BALayout> {

	public void Initialize(BA ba, String eventName) {
		init(ba, eventName, new BALayout(ba.context));
		getObject().setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				Object used = PanelWrapper.this.ba.raiseEvent(v, PanelWrapper.this.eventName + "_touch",
						e.getAction(), e.getX(), e.getY());
				return used != null && (Boolean) used;
			}
		});
	}

	public void AddView(View view, int left, int top, int width, int height) {
		getObject().addView(view, new BALayout.LayoutParams(left, top, width, height));
	}
}
