// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a;

/**
 * What the runtime asks of a B4A activity.
 */
public interface B4AActivity {
	void addMenuItem(B4AMenuItem item);
}
