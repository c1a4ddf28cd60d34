// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.objects;

import android.app.Activity;
import android.content.pm.PackageManager;

import anywheresoftware.b4a.BA;

/**
 * Asks for a dangerous permission through the activity that is shown.
 * The answer arrives as the activity_permissionresult event (permission, granted).
 */
public class RuntimePermissions {

	public void CheckAndRequest(BA ba, String permission) {
		Activity activity = ba.currentActivity();
		boolean granted = BA.applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		if (granted || activity == null) {
			ba.raiseEventFromDifferentThread(null, null, 0, "activity_permissionresult", false, new Object[] {permission, granted});
			return;
		}
		activity.requestPermissions(new String[] {permission}, 1);
	}
}
