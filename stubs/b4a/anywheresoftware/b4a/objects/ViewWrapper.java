// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.objects;

import android.view.View;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

/**
 * The base of the view wrappers. A view's events are raised as its
 * event name + "_" + event.
 */
public class ViewWrapper<T extends View> extends AbsObjectWrapper<T> {
	/** The id given to the last view made; the activity starts again from 0. */
	public static int lastId;

	protected BA ba;
	protected String eventName;

	protected void init(BA ba, String eventName, T view) {
		this.ba = ba;
		this.eventName = eventName.toLowerCase(BA.cul);
		view.setId(++lastId);
		setObject(view);
	}

	public void setColor(int color) {
		getObject().setBackgroundColor(color);
	}

	public boolean getVisible() {
		return getObject().getVisibility() == View.VISIBLE;
	}

	public void setVisible(boolean visible) {
		getObject().animate().cancel();
		getObject().setAlpha(1);
		getObject().setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setHeight(int height) {
		getObject().getLayoutParams().height = height;
		getObject().requestLayout();
	}

	/** Fades the view in or out over the given milliseconds. */
	public void SetVisibleAnimated(int duration, final boolean visible) {
		final View v = getObject();
		v.animate().cancel();
		if (visible) {
			v.setAlpha(0);
			v.setVisibility(View.VISIBLE);
		}
		v.animate().alpha(visible ? 1 : 0).setDuration(duration).withEndAction(new Runnable() {
			public void run() {
				setVisible(visible);
			}
		});
	}
}
