/*
 * Tests Player's zone rectangles directly, in the test's own class loader with no emulator; each
 * test calls reset first because the statics outlive tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The zone rules that walking, shots and doorways rest on. */
public class PlayerTest {

	@Test
	public void triggerAreasSpanEitherWayAndAreForgottenWithTheZone() {
		Player.reset();
		// The first area spans x 92-99 and y 50-61: (92, 61) is inside, x 100 and y 49 are not.
		Player.addTrigger(7, 100, 50, -8, 12);
		Player.addTrigger(9, 0, 144, 4, 24);
		assertEquals(7, Player.triggerAt(92, 61));
		assertEquals(63, Player.triggerAt(100, 55));
		assertEquals(63, Player.triggerAt(95, 49));
		assertEquals(9, Player.triggerAt(0, 148));
		assertEquals(63, Player.triggerAt(4, 148));
		Player.reset();
		assertEquals(63, Player.triggerAt(0, 148));
	}

	@Test
	public void obstaclesBlockUntilAnOpenedDoorClearsThemAndTheZoneEdgesHold() {
		Player.reset();
		// The obstacle covers x 128-159 and y 62-77, its far edges excluded; a clear area over it
		// wins, and reset forgets both.
		Player.addObstacle(128, 62, 32, 16);
		assertFalse(Player.canMoveTo(128, 62));
		assertFalse(Player.canMoveTo(159, 77));
		assertTrue(Player.canMoveTo(160, 70));
		assertTrue(Player.canMoveTo(140, 78));
		assertTrue(Player.canMoveTo(0, 0));
		assertFalse(Player.canMoveTo(-1, 10));
		assertFalse(Player.canMoveTo(10, 192));
		Player.addClearArea(128, 62, 32, 24);
		assertTrue(Player.canMoveTo(140, 70));
		Player.reset();
		assertTrue(Player.canMoveTo(140, 70));
	}
}
