package anywheresoftware.b4a;

/**
 * Stand-in for B4A's runtime: one options menu item added by the program.
 */
public class B4AMenuItem {
	public CharSequence title;
	public android.graphics.drawable.Drawable drawable;
	public boolean addToBar;
	public String eventName;
}
