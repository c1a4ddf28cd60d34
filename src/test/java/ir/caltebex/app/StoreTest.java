/*
 * Robolectric tests of the settings that the store module keeps: the install id, the cursor and
 * the notify switch. Each value is checked again after restart() reloads the process state.
 */
package ir.caltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings kept in caltebex.cfg. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
		main.initializeProcessGlobals();
		// The store subs below are called with a null BA; building this one sets the static
		// BA.applicationContext.
		new anywheresoftware.b4a.BA(Host.app(), null, null, "ir.caltebex.app", "ir.caltebex.app.store");
	}

	/** A new process reads the file again, as after a restart. */
	private static void restart() throws Exception {
		Host.newProcess();
		main.initializeProcessGlobals();
	}

	@Test
	public void installIdIsMadeOnceAndKeptAcrossRestarts() throws Exception {
		String id = store._installid(null);
		// The id is 32 lowercase hex digits and stays the same on every call.
		assertTrue(id.matches("[0-9a-f]{32}"));
		assertEquals(id, store._installid(null));
		restart();
		assertEquals(id, store._installid(null));
	}

	@Test
	public void cursorAndNotifySettings() throws Exception {
		// The defaults when nothing is stored: the cursor is -1 and notifications are on.
		assertEquals(-1L, store._cursor(null));
		assertTrue(store._notifyon(null));
		store._setcursor(null, 1234567L);
		store._setstr(null, "notify", "0");
		restart();
		assertEquals(1234567L, store._cursor(null));
		assertFalse(store._notifyon(null));
		// A stored cursor that is not a number reads back as -1, the same as no value at all.
		store._setstr(null, "cursor", "abc");
		assertEquals(-1L, store._cursor(null));
	}
}
