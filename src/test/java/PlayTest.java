/*
 * Plays the three missions through the emulator with the player's keys and checks what follows:
 * walking, observe mode, weapons and shots, enemies that patrol, spot, shoot and fall, hostages,
 * bombs, doors and mission end or failure. walk moves the player until a static reaches a value,
 * so each route is a series of straight legs. Actor fields are read by reflection from the
 * MIDlet's actors array, and test setup such as unlocks or health is written straight into
 * statics.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Play, from the three missions' starts, with the keys a player uses. */
public class PlayTest extends GameHarness {

	Object actor(int slot, String name) throws Exception {
		// The actor object comes from the MIDlet's class loader, so its fields are reached by
		// reflection rather than through a cast.
		Object actor = ((Object[]) get("actors"))[slot];
		java.lang.reflect.Field f = actor.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(actor);
	}

	/** Waits for the failure screen with this reason, then mission select. */
	void fails(int reason) throws Exception {
		// The failure screen, state 25, may come up to 20 s after the fatal event; mission select,
		// state 3, follows within 6 s.
		waitFor("screenState", 25, 20000);
		assertEquals((byte) reason, get("failReason"));
		waitFor("screenState", 3, 6000);
	}

	@Test
	public void eachMissionLoadsBriefsAndStartsPlay() throws Exception {
		for (int n = 1; n <= 3; n++) {
			// Mission 2 has 3 zones and the others 2; missionFlags start at 12, 5 and 14; each
			// start puts the player at y 148, and item 4 returns to the title for the next
			// startMission.
			startMission(n);
			assertEquals((short) n, get("levelNumber"));
			assertEquals(n == 2 ? 3 : 2, get("zoneCount"));
			assertEquals(n == 1 ? 12 : n == 2 ? 5 : 14, (int) (Short) get("missionFlags"));
			assertNotNull(get("mapImage"));
			assertEquals(148, get("Player.y"));
			choose(4);
		}
	}

	@Test
	public void walkingMovesEightWaysStopsAtEdgesAndWallsAndTheCameraFollows() throws Exception {
		startMission(1);
		// Colours of the first play frame on rows 117 and 118, at x 5, 40 and 95.
		int[] screen = screen();
		assertEquals(0xff0000, screen[118 * 128 + 5]);
		assertEquals(0xcccccc, screen[117 * 128 + 40]);
		assertEquals(0xffff00, screen[118 * 128 + 95]);
		// The digit keys follow the keypad layout, 1 up-left through 9 down-right, and -1 to -4 go
		// up, down, left and right; a 150 ms hold must move each coordinate by the sign in moves,
		// as key 49 gives (-1, -1).
		int[] keys = { 49, 50, 51, 52, 54, 55, 56, 57, -1, -2, -3, -4 };
		int[][] moves = { { -1, -1 }, { 0, -1 }, { 1, -1 }, { -1, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 }, { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
		for (int i = 0; i < keys.length; i++) {
			int x = (Integer) get("Player.x"), y = (Integer) get("Player.y");
			hold(keys[i], 150);
			assertEquals("key " + keys[i], moves[i][0], Integer.signum((Integer) get("Player.x") - x));
			assertEquals("key " + keys[i], moves[i][1], Integer.signum((Integer) get("Player.y") - y));
		}
		// Holding left at x 0 keeps it at 0: the zone edge blocks the step. At x 64 a wall stops
		// the climb at y 100, and after half a second the camera has settled at (0, 44).
		walk(52, "Player.x", 0);
		hold(52, 300);
		assertEquals(0, get("Player.x"));
		walk(54, "Player.x", 64);
		walk(50, "Player.y", 100);
		hold(50, 300);
		assertEquals(100, get("Player.y"));
		Thread.sleep(500);
		assertEquals(0, get("cameraX"));
		assertEquals(44, get("cameraY"));
	}

	@Test
	public void observeModePansWithoutMovingThePlayer() throws Exception {
		startMission(1);
		// Key # toggles observe mode; a held 6 only turns the player to facing 2 and pans the
		// camera, and leaving resets cameraTargetX to 0. 5 also leaves observe mode, firing
		// nothing.
		tap(35);
		assertEquals(true, get("observeMode"));
		hold(54, 300);
		assertEquals(16, get("Player.x"));
		assertEquals(2, get("Player.facing"));
		assertTrue((Integer) get("cameraTargetX") >= 16);
		tap(35);
		assertEquals(false, get("observeMode"));
		assertEquals(0, get("cameraTargetX"));
		tap(35);
		tap(53);
		assertEquals(false, get("observeMode"));
		assertEquals((short) 0, get("totalShots"));
	}

	@Test
	public void weaponsChangeAndShotsFlyToTheirRangeOrStopAtWalls() throws Exception {
		startMission(1);
		// Key * changes weapon: weapon 2 is reached only once sniperUnlocked is set, and two more
		// taps wrap back to 0.
		tap(42);
		assertEquals(1, get("Player.weapon"));
		tap(42);
		set("sniperUnlocked", true);
		tap(42);
		assertEquals(2, get("Player.weapon"));
		tap(42);
		tap(42);
		assertEquals(0, get("Player.weapon"));
		// Facing right in open air: the shot flies about 50 px. A second press within the delay
		// does not fire.
		int far = 0;
		// The quick press fires; the tap that follows comes within the fire delay, so ammo drops
		// by one only, to 33, and totalShots is 1.
		press(53);
		release(53);
		tap(53);
		// Samples projectile slot 0 for about 600 ms, keeping its largest x, which must reach 74.
		for (int i = 0; i < 20; i++, Thread.sleep(30)) {
			far = Math.max(far, ((short[]) get("projectileX"))[0]);
		}
		assertTrue("reached " + far, far >= 74);
		assertEquals(33, ((int[]) get("Player.ammo"))[0]);
		assertEquals((short) 1, get("totalShots"));
		// Facing up just below a wall: the shot ends at it.
		walk(54, "Player.x", 64);
		walk(50, "Player.y", 100);
		Thread.sleep(3000);
		tap(53);
		assertEquals((short) 2, get("totalShots"));
		Thread.sleep(300);
		// Fired upward under the wall at y 100, the shot's projectileStartX is 0 and its y never
		// goes below 88.
		assertEquals((short) 0, ((short[]) get("projectileStartX"))[0]);
		assertTrue(((short[]) get("projectileY"))[0] >= 88);
		((int[]) get("Player.ammo"))[0] = 0;
		// With no ammo Player.fire returns before counting, so totalShots stays 2.
		Thread.sleep(3000);
		tap(53);
		assertEquals((short) 2, get("totalShots"));
	}

	@Test
	public void aSpotterKilledInTimeStopsTheAlertAndStaysDown() throws Exception {
		startMission(3);
		// Mission 3, zone 1: at (112, 144) actor 1 has spotted the player and is highlighted as
		// the aimed-at enemy, and no hostage is left.
		walk(54, "currentZone", 1);
		walk(50, "Player.y", 144);
		walk(54, "Player.x", 112);
		assertEquals(1, get("targetIndex"));
		assertEquals((short) 1, actor(1, "highlight"));
		assertEquals((short) 0, get("hostagesLeft"));
		// One shot turns the spotter into a body, type 100, fallen to frame 5 within a second, and
		// it clears the spot before the alert is raised; the message line counts three enemies
		// left and hitCount is 1.
		tap(53);
		Thread.sleep(1000);
		assertEquals((short) 100, actor(1, "type"));
		assertEquals((short) 5, actor(1, "frame"));
		assertEquals(-1, get("targetIndex"));
		assertEquals(false, get("detected"));
		assertEquals("剩余敌人:   3", ((String[]) get("messageLines"))[0]);
		assertEquals((short) 1, get("hitCount"));
		// After leaving and coming back the body is in slot 0 at x 156, still type 100 at frame 5.
		walk(52, "currentZone", 0);
		walk(54, "currentZone", 1);
		assertEquals((short) 100, actor(0, "type"));
		assertEquals((short) 156, actor(0, "x"));
		assertEquals((short) 5, actor(0, "frame"));
	}

	@Test
	public void enemiesPatrolNoticeRaiseTheAlertAndShootThePlayerDown() throws Exception {
		startMission(1);
		// Mission 1 starts with 3 actors; a second later actor 1 stands at x 120 while actor 2 has
		// patrolled past x 72.
		assertEquals(3, get("actorCount"));
		Thread.sleep(1000);
		assertEquals((short) 120, actor(1, "x"));
		assertTrue((Short) actor(2, "x") > 72);
		walk(54, "currentZone", 1);
		// At y 68 in zone 1 actor 1 spots the player; detected follows within 3 s with stance 3,
		// then the player must be hit within 8 s.
		walk(50, "Player.y", 68);
		assertEquals(1, get("targetIndex"));
		waitFor("detected", true, 3000);
		assertEquals((byte) 3, get("stance"));
		for (long end = System.currentTimeMillis() + 8000; (Integer) get("Player.health") == 100; Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		set("Player.health", 1);
		// Health set to 1 lets the next hit end the mission with failure reason 2.
		fails(2);
	}

	@Test
	public void aHostageInTheLineOfFireDiesAndFailsTheMission() throws Exception {
		startMission(3);
		walk(54, "currentZone", 1);
		// At x 112 in zone 1 the one hostage is in the line of fire and is shot, failing the
		// mission with reason 1.
		walk(54, "Player.x", 112);
		assertEquals((short) 1, get("hostagesLeft"));
		fails(1);
	}

	@Test
	public void missionOnePlayedToTheEnd() throws Exception {
		startMission(1);
		// The store room hostage's flag byte is 0: at the lowest difficulty that hides enemies only.
		((byte[]) get("entityFlag"))[17] = 0;
		// Holding 6 brings up the pop-up, state 53, within 3 s, and it stays up while the key is
		// held; 5 closes it.
		press(54);
		waitFor("screenState", 53, 3000);
		Thread.sleep(1000);
		assertEquals(53, get("screenState"));
		release(54);
		tap(53);
		assertEquals(6, get("screenState"));
		// With entityFlag[17] cleared the store room hostage is shown: it is rescued at zone 0's
		// right side, the message reading one of two.
		walk(54, "hostagesLeft", 1);
		assertEquals("人质救出    1/2", ((String[]) get("messageLines"))[0]);
		// Zone 1 has 2 actors, slot 0 the hostage at x 144, and the player enters at x 8; going
		// back left it arrives in zone 0 at x 164.
		walk(54, "currentZone", 1);
		assertEquals("燃料贮藏区", ((String[]) get("messageLines"))[0]);
		assertEquals(2, get("actorCount"));
		assertEquals((short) 4, actor(0, "type"));
		assertEquals((short) 144, actor(0, "x"));
		assertEquals(8, get("Player.x"));
		walk(52, "currentZone", 0);
		assertEquals(164, get("Player.x"));
		walk(54, "currentZone", 1);
		walk(51, "Player.x", 48);
		walk(50, "Player.y", 96);
		// Key 0 held 6 s at (48, 96) plants the bomb: bombsLeft falls to 0 and missionFlags from
		// 12 to 8, losing the 4 bit.
		hold(48, 6000);
		assertEquals((short) 0, get("bombsLeft"));
		assertEquals((short) 8, get("missionFlags"));
		walk(51, "Player.y", 88);
		// The closed door blocks the way into the store room until its switch is used.
		walk(54, "Player.x", 136);
		hold(50, 1000);
		assertEquals(68, get("Player.y"));
		walk(56, "Player.y", 88);
		walk(52, "Player.x", 96);
		// Key 0 at x 96 works the door switch; 800 ms later doorState[0] is 5 and the climb at x
		// 136 now passes y 68.
		tap(48);
		Thread.sleep(800);
		assertEquals((byte) 5, ((byte[]) get("doorState"))[0]);
		walk(54, "Player.x", 136);
		walk(50, "Player.y", 24);
		// Reaching y 24 ends the mission, state 19, with 3 initial enemies and time counted; after
		// the text pages come state 81, medal bits 2, and with -7 mission select, mission 2 now
		// unlocked.
		waitFor("screenState", 19, 6000);
		assertEquals((short) 3, get("initialEnemies"));
		assertTrue((Long) get("missionElapsed") > 0);
		tap(53);
		waitFor("screenState", 17, 2000);
		while (same(get("screenState"), 17)) {
			tap(56);
		}
		assertEquals(81, get("screenState"));
		assertEquals((byte) 2, ((byte[]) get("medalBits"))[0]);
		tap(-7);
		assertEquals(3, get("screenState"));
		assertEquals(true, ((boolean[]) get("levelUnlocked"))[2]);
	}

	@Test
	public void theExitARiggedDoorAndATimedBomb() throws Exception {
		startMission(2);
		// Reaching y 16 drops missionFlags from 5 to 4, losing the 1 bit.
		walk(50, "Player.y", 16);
		assertEquals((short) 4, get("missionFlags"));
		walk(56, "Player.y", 148);
		walk(54, "currentZone", 1);
		walk(50, "Player.y", 32);
		walk(54, "Player.x", 48);
		// After the bomb, bombsLeft is 1 and half a second later doorState[0] is 5.
		hold(48, 6000);
		assertEquals((short) 1, get("bombsLeft"));
		Thread.sleep(500);
		assertEquals((byte) 5, ((byte[]) get("doorState"))[0]);
		walk(56, "Player.y", 76);
		walk(54, "Player.x", 160);
		walk(56, "Player.y", 148);
		walk(54, "currentZone", 2);
		// Entering zone 2 sets canAct false and bombTimer[0] has started counting down from 104;
		// even at x 0 the player stays in zone 2 until the timer fails the mission with reason 0.
		assertEquals(false, get("canAct"));
		assertTrue(((int[]) get("bombTimer"))[0] < 104);
		walk(52, "Player.x", 0);
		Thread.sleep(2000);
		assertEquals(2, get("currentZone"));
		fails(0);
	}
}
