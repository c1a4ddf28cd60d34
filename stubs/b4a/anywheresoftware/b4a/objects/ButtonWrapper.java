// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.objects;

import android.view.View;
import android.widget.Button;

import anywheresoftware.b4a.BA;

/**
 * A button, whose tap raises its click event.
 */
public class ButtonWrapper extends LabelWrapper {

	@Override
	public void Initialize(BA ba, String eventName) {
		init(ba, eventName, new Button(ba.context));
		getObject().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ButtonWrapper.this.ba.raiseEvent(v, ButtonWrapper.this.eventName + "_click");
			}
		});
	}
}
