// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a;

/**
 * The state of the runtime's own modal dialogs.
 */
public class Msgbox {
	public static boolean isDismissing;

	/** Closes the runtime's own modal dialogs; this program opens none, so there is none to close. */
	public static void dismiss(boolean includeSubs) {
		isDismissing = true;
	}
}
