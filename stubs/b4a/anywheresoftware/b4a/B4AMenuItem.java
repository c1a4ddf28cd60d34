// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a;

/**
 * One options menu item added by the program.
 */
public class B4AMenuItem {
	public CharSequence title;
	public android.graphics.drawable.Drawable drawable;
	public boolean addToBar;
	public String eventName;
}
