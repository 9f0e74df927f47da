/*
 * Drives the title, options menu, text pages, mission select, in-game menu and MIDlet life cycle
 * through the emulator with key taps, and checks the outcome by reading and setting GameCanvas
 * statics by reflection. Each test begins with an empty record store, so tests that check saving
 * call endGame and then restart, which keeps the stores. Keys 48-57 are the digits 0-9 and 35 is
 * #, the MIDP key codes; 53 chooses, 50 and 56 move up and down in the menus.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The title, its options menu, text pages, mission select, saved progress and the MIDlet's life. */
public class MenuTest extends GameHarness {

	@Test
	public void startShowsLogoCopyrightLoadingAndTheBlinkingTitle() throws Exception {
		// Records each distinct screenState in the order it appears, dropping repeats, until the
		// title state 2 or 15 s; a state shorter than the 10 ms poll could be missed.
		List<Object> states = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 15000; !same(get("screenState"), 2) && System.currentTimeMillis() < end; Thread.sleep(10)) {
			if (states.isEmpty() || !same(states.get(states.size() - 1), get("screenState"))) {
				states.add(get("screenState"));
			}
		}
		assertEquals("[208, 209, 100, 101, 102, 103, 104, 105]", states.toString());
		assertEquals(100, get("loadProgress"));
		assertNotNull(((Object[]) get("resources"))[0]);
		// The blinking sprite at (105, 116) is drawn on half the frames.
		boolean shown = false, hidden = false;
		// Thirty samples 40 ms apart, about 1.2 s, of the pixel at (110, 118), index 118 * 128 +
		// 110, must see it both yellow and black.
		for (int i = 0; i < 30; i++, Thread.sleep(40)) {
			int pixel = screen()[118 * 128 + 110];
			shown |= pixel == 0xffff00;
			hidden |= pixel == 0;
		}
		assertTrue(shown && hidden);
	}

	@Test
	public void optionsMenuMovesWithTwoAndEightAndCloses() throws Exception {
		waitFor("screenState", 2, 15000);
		tap(-7);
		assertEquals(true, get("optionsOpen"));
		// Down twice takes the cursor from 0 to 2; up twice reaches 0, and a third up wraps round
		// to 6.
		tap(56);
		tap(-2);
		assertEquals((byte) 2, get("menuCursor"));
		tap(50);
		tap(50);
		tap(-1);
		assertEquals((byte) 6, get("menuCursor"));
		tap(-7);
		assertEquals(false, get("optionsOpen"));
		assertEquals(2, get("screenState"));
	}

	@Test
	public void difficultySkipsLockedLevelsAndIsSaved() throws Exception {
		waitFor("screenState", 2, 15000);
		choose(1);
		assertEquals((byte) 0, get("difficulty"));
		assertEquals(true, get("optionsOpen"));
		set("armorUnlocked", true);
		// With armorUnlocked set, difficulty cycles 0, 1, 0, 1; the last value, 1, must come back
		// after the restart.
		tap(53);
		assertEquals((byte) 1, get("difficulty"));
		tap(53);
		assertEquals((byte) 0, get("difficulty"));
		tap(53);
		endGame();
		restart();
		waitFor("screenState", 2, 15000);
		assertEquals((byte) 1, get("difficulty"));
		assertEquals((byte) 12, ((byte[][]) get("menuItems"))[0][1]);
	}

	@Test
	public void soundItemTurnsEffectsOffAndOn() throws Exception {
		waitFor("screenState", 2, 15000);
		Object sound = get("sound");
		// getState is called by reflection: it reads 0 before the sound item, 1 after it.
		assertEquals(0, sound.getClass().getMethod("getState").invoke(sound));
		choose(2);
		assertEquals(false, get("soundEnabled"));
		assertEquals((byte) 3, ((byte[][]) get("menuItems"))[0][2]);
		assertEquals(1, sound.getClass().getMethod("getState").invoke(sound));
		// Up to 开始, mission select and back to the title, which plays effect 0 only with sound on.
		tap(50);
		tap(50);
		tap(53);
		tap(-7);
		assertEquals(1, sound.getClass().getMethod("getState").invoke(sound));
		// Turning sound back on and returning to the title again changes getState to 0, and the
		// object's data is then soundData[0], effect 0.
		choose(2);
		assertEquals((byte) 4, ((byte[][]) get("menuItems"))[1][3]);
		tap(50);
		tap(50);
		tap(53);
		tap(-7);
		assertEquals(0, sound.getClass().getMethod("getState").invoke(sound));
		assertSame(((byte[][]) get("soundData"))[0], sound.getClass().getField("data").get(sound));
	}

	@Test
	public void helpAndAboutPagesTurnAndLeave() throws Exception {
		waitFor("screenState", 2, 15000);
		choose(3);
		assertEquals(17, get("screenState"));
		assertEquals(0, get("scriptPosition"));
		// Key 8 and key -2 turn forward, 2 turns back one page, -1 returns to the first page and
		// -6 leaves for the title.
		tap(56);
		int second = (Integer) get("scriptPosition");
		assertTrue(second > 0);
		tap(-2);
		tap(50);
		assertEquals(second, get("scriptPosition"));
		tap(-1);
		assertEquals(0, get("scriptPosition"));
		tap(-6);
		assertEquals(2, get("screenState"));
		// The fifth item opens centered text at scriptOffsets[1]; five forward turns run past its
		// end back to the title.
		choose(4);
		assertEquals(true, get("textCentered"));
		assertEquals((int) ((short[]) get("scriptOffsets"))[1], get("scriptPosition"));
		for (int i = 0; i < 5; i++) {
			tap(56);
		}
		assertEquals(2, get("screenState"));
	}

	@Test
	public void missionSelectSkipsLockedMissionsAndStartsTheChosenOne() throws Exception {
		waitFor("screenState", 2, 15000);
		choose(0);
		assertEquals(3, get("screenState"));
		// Mission select keeps its choice between visits: it is 1 on leaving, so later one press
		// of 8 reaches the newly unlocked mission 2, which key -6 starts.
		tap(56);
		assertEquals(1, get("briefingChoice"));
		((boolean[]) get("levelUnlocked"))[2] = true;
		tap(-2);
		tap(56);
		assertEquals(2, get("briefingChoice"));
		tap(50);
		assertEquals(1, get("briefingChoice"));
		tap(-7);
		assertEquals(2, get("screenState"));
		choose(0);
		tap(56);
		tap(-6);
		waitFor("screenState", 17, 10000);
		assertEquals((short) 2, get("levelNumber"));
	}

	@Test
	public void inGameMenuReturnsRestartsShowsObjectivesHelpAndMainMenu() throws Exception {
		startMission(1);
		// In play the menu's items are: 0 back to play, 1 restart, 2 objectives at
		// scriptOffsets[4], 4 main menu, 5 the text at position 0.
		choose(0);
		assertEquals(false, get("optionsOpen"));
		assertEquals(6, get("screenState"));
		short[] offsets = (short[]) get("scriptOffsets");
		choose(2);
		assertEquals((int) offsets[4], get("scriptPosition"));
		tap(53);
		assertEquals(6, get("screenState"));
		choose(5);
		assertEquals(0, get("scriptPosition"));
		tap(-7);
		assertEquals(6, get("screenState"));
		// The player walks from x 16 to 24 so that the restart can be seen putting it back at 16.
		walk(54, "Player.x", 24);
		choose(1);
		waitFor("screenState", 17, 10000);
		assertEquals(16, get("Player.x"));
		playFromBriefing();
		choose(4);
		assertEquals(2, get("screenState"));
	}

	@Test
	public void progressIsKeptInRecordStoreR6() throws Exception {
		waitFor("screenState", 2, 15000);
		// A fresh store unlocks slots 0 and 1 only.
		assertArrayEquals(new boolean[] { true, true, false, false }, (boolean[]) get("levelUnlocked"));
		((boolean[]) get("levelUnlocked"))[2] = true;
		((byte[]) get("medalBits"))[0] = 2;
		// The sound item changes a saved setting; after the restart, in a new class loader, the
		// unlocks, medal bits and sound setting all come back.
		choose(2);
		endGame();
		restart();
		assertArrayEquals(new boolean[] { true, true, true, false }, (boolean[]) get("levelUnlocked"));
		assertEquals((byte) 2, ((byte[]) get("medalBits"))[0]);
		assertEquals(false, get("soundEnabled"));
		assertEquals((byte) 3, ((byte[][]) get("menuItems"))[0][2]);
	}

	@Test
	public void pauseDuringPlayMutesAndOpensTheMenuAndResumeShowsTheGame() throws Exception {
		startMission(1);
		// pauseApp mutes, opens the menu and stops frameCount for 400 ms; startApp lets it run
		// again, and 5 then closes the menu.
		pause();
		assertEquals(false, get("soundEnabled"));
		assertEquals(true, get("optionsOpen"));
		int frame = (Integer) get("frameCount");
		Thread.sleep(400);
		assertEquals(frame, get("frameCount"));
		resume();
		Thread.sleep(400);
		assertTrue((Integer) get("frameCount") > frame);
		tap(53);
		assertEquals(false, get("optionsOpen"));
		assertEquals(6, get("screenState"));
	}

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		waitFor("screenState", 2, 15000);
		((boolean[]) get("levelUnlocked"))[3] = true;
		// Exit, item 5, must end the MIDlet within 3 s and have saved the unlock of slot 3, since
		// restart reads only the record store.
		choose(5);
		assertTrue(ended(3000));
		restart();
		assertEquals(true, ((boolean[]) get("levelUnlocked"))[3]);
	}
}
