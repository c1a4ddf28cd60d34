package anywheresoftware.b4a;

/**
 * Stand-in for B4A's runtime: what the runtime asks of a B4A activity.
 */
public interface B4AActivity {
	void addMenuItem(B4AMenuItem item);
}
