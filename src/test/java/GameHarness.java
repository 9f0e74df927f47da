import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Assert;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the game in an in-process headless MicroEmulator; each test starts it afresh with an empty record store. */
public abstract class GameHarness {
	static MIDlet midlet;

	@Before
	public void startGame() throws Exception {
		if (MIDletBridge.getMicroEmulator() == null) {
			Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "r6Main"}));
			t.setDaemon(true);
			t.start();
			midlet = midlet(null);
		} else {
			endGame();
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
			restart();
		}
	}

	/** Waits for a started MIDlet r6Main other than old. */
	MIDlet midlet(MIDlet old) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != old && m.getClass().getName().equals("r6Main")) {
				return m;
			}
		}
		throw new AssertionError("r6Main did not start");
	}

	boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Waits up to ms for this test's MIDlet to end (after notifyDestroyed the emulator shows its launcher); true once it has. */
	boolean ended(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !ended() && System.currentTimeMillis() < end; Thread.sleep(20)) {
		}
		return ended();
	}

	/** Ends the game's frame loop, which destroys the MIDlet, and waits for that. */
	void endGame() throws Exception {
		set("running", false);
		if (!ended(3000)) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
	}

	/** Starts r6Main again in a new class loader, as the phone does, keeping the record stores. */
	void restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = midlet(midlet);
	}

	void pause() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	void resume() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	void press(int code) {
		key(code, true);
	}

	void release(int code) {
		key(code, false);
	}

	/** Key events go to the display's event queue; they are dropped once the MIDlet has ended. */
	void key(int code, boolean down) {
		MIDletContext c = MIDletBridge.getMIDletContext(midlet);
		DisplayAccess d = c == null ? null : c.getMIDletAccess().getDisplayAccess();
		if (d != null && down) {
			d.keyPressed(code);
		} else if (d != null) {
			d.keyReleased(code);
		}
	}

	/** Presses and releases a key, then waits two frames. */
	void tap(int code) throws Exception {
		press(code);
		Thread.sleep(50);
		release(code);
		Thread.sleep(200);
	}

	/** "name" is a static of GameCanvas, "Class.name" one of another game class. */
	Field field(String name) throws Exception {
		int dot = name.indexOf('.');
		Class<?> c = Class.forName(dot < 0 ? "GameCanvas" : name.substring(0, dot), true, midlet.getClass().getClassLoader());
		Field f = c.getDeclaredField(name.substring(dot + 1));
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return field(name).get(null);
	}

	void set(String name, Object value) throws Exception {
		Field f = field(name);
		Class<?> t = f.getType();
		if (value instanceof Number) {
			Number n = (Number) value;
			value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue() : t == int.class ? (Object) n.intValue() : t == long.class ? (Object) n.longValue() : value;
		}
		f.set(null, value);
	}

	static boolean same(Object a, Object b) {
		return a instanceof Number && b instanceof Number ? ((Number) a).longValue() == ((Number) b).longValue() : a == null ? b == null : a.equals(b);
	}

	/** Polls the static until it equals value (numbers compared by value); fails after ms. */
	void waitFor(String name, Object value, long ms) throws Exception {
		Object v = null;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (same(v = get(name), value)) {
				return;
			}
		}
		Assert.fail(name + " is " + v + ", not " + value);
	}

	/** The top-left 128x128 pixels of the emulator's screen as 0xRRGGBB values. */
	int[] screen() {
		int[] px = new int[128 * 128];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(px, 0, 128, 0, 0, 128, 128);
		for (int i = 0; i < px.length; i++) {
			px[i] &= 0xffffff;
		}
		return px;
	}

	/** Holds a key for ms, then releases it. */
	void hold(int code, long ms) throws Exception {
		press(code);
		Thread.sleep(ms);
		release(code);
		Thread.sleep(150);
	}

	/** Holds a direction key until the static equals value, closing pop-ups on the way; then waits out a zone change. */
	void walk(int code, String name, int value) throws Exception {
		press(code);
		for (long end = System.currentTimeMillis() + 20000; !same(get(name), value); Thread.sleep(5)) {
			if (same(get("screenState"), 53)) {
				release(code);
				tap(53);
				press(code);
			}
			Assert.assertTrue("walking to " + name + " " + value + ", at " + get("Player.x") + "," + get("Player.y"), System.currentTimeMillis() < end);
		}
		// A zone change sets loadPending before it moves the player; a key released before the
		// zone is built would be missed, so the release waits for the fade back, when the player is held.
		waitFor("loadPending", false, 3000);
		release(code);
		waitFor("selectedEntity", 255, 5000);
		Thread.sleep(150);
	}

	/** From the title: the menu's first item, mission n (unlocking it), the briefing pages and the objective card, then play. */
	void startMission(int n) throws Exception {
		waitFor("screenState", 2, 15000);
		boolean[] unlocked = (boolean[]) get("levelUnlocked");
		unlocked[2] |= n > 1;
		unlocked[3] |= n > 2;
		choose(0);
		for (int i = 1; i < n; i++) {
			tap(56);
		}
		tap(53);
		playFromBriefing();
	}

	/** Turns the briefing pages, waits out the objective card and starts play. */
	void playFromBriefing() throws Exception {
		waitFor("screenState", 17, 10000);
		while (same(get("screenState"), 17)) {
			tap(56);
		}
		waitFor("screenState", 71, 2000);
		Thread.sleep(1000);
		tap(53);
		waitFor("screenState", 6, 2000);
	}

	/** Opens the options menu and chooses the item at cursor (down from the first). */
	void choose(int cursor) throws Exception {
		tap(-6);
		Assert.assertEquals(true, get("optionsOpen"));
		for (int i = 0; i < cursor; i++) {
			tap(56);
		}
		tap(53);
	}
}
