// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.keywords.constants;

/**
 * Key codes, as Android numbers them.
 */
public class KeyCodes {
	/**
	 * Only the back key is defined in this stub, unlike the full set in B4A.
	 */
	public static final int KEYCODE_BACK = android.view.KeyEvent.KEYCODE_BACK;
}
