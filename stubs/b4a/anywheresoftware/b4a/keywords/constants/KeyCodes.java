package anywheresoftware.b4a.keywords.constants;

/**
 * Stand-in for B4A's runtime: key codes, as Android numbers them.
 */
public class KeyCodes {
	public static final int KEYCODE_BACK = android.view.KeyEvent.KEYCODE_BACK;
}
