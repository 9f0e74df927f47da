/*
 * Runs a game on a 128x128 full-screen canvas. A thread calls repaint about every 100 ms, and
 * paint dispatches on screenState to loading steps, the logo, title, text pages, the mission list,
 * results screens and the in-game loop. In play, updateFrame moves Player, the actors and the
 * projectiles and checks triggers, rescues and bomb defusing, and drawWorld draws the zone and
 * advances door animations, bomb timers and fades. loadLevel reads a mission's object, trigger and
 * entity tables once, and initLevel rebuilds the current zone's 192x192 background and its actor
 * and bomb slots on each zone change. Almost all state is static and shared with Player and Actor,
 * many indices use 255 for "none", and syncRecords saves progress to a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key handling, painting and the game thread all run through this one canvas, which the
 * constructor makes the current display.
 */
class GameCanvas extends FullCanvas implements Runnable {

	static Image mapImage;
	static byte difficulty;
	static InputStream stream;
	static boolean observeMode;
	static byte stance;
	static boolean detected;
	/**
	 * Counts down once per frame in updateFrame while detected or a target is set. drawWorld also
	 * uses it as the length in pixels of the red alert bar.
	 */
	static int alertTimer;
	/**
	 * Index into actors of the current target, or -1 for none; it is reset to -1 when that actor
	 * goes down.
	 */
	static int targetIndex = -1;
	static short alertLevel;
	static int currentZone;
	static int zoneCount;
	/**
	 * False while the zone holds a timed bomb. checkInteract starts no zone change then, and
	 * defusing a timed bomb sets it back to true.
	 */
	static boolean canAct = true;
	/**
	 * Background tile number for each of the six zones, read from /idx in initLevel.
	 */
	static int zoneBackgrounds[] = new int[6];
	static boolean soundEnabled = true;
	static short objectCount;
	/**
	 * Per object definition: obstacle width and height in pixels (a file nibble times 4), flags (1
	 * obstacle, 8 no tile, 0x20 flip horizontal, 0x40 flip vertical), and a tile index from /idx.
	 */
	static byte objectOffsetX[] = new byte[300];
	static byte objectOffsetY[] = new byte[300];
	static byte objectFlags[] = new byte[300];
	static short objectTiles[] = new short[300];
	static int tileCount;
	static short markerX;
	static short markerY;
	/**
	 * Set every frame in updateFrame from fireDelays by difficulty and weapon.
	 */
	static long fireDelay;
	static long lastFireTime;
	/**
	 * Reset to 3 before each frame's actor updates.
	 */
	static byte aiBudget;
	/**
	 * Actor index marked with highlight 1 this frame, or 255; updateFrame moves the highlight when
	 * it changes.
	 */
	static short hoveredIndex;
	static short updateCount;
	/**
	 * Up to four bombs in the current zone. bombEntity is 255 once a bomb is defused, and
	 * bombTimer 65535 means no countdown.
	 */
	static short bombX[] = new short[4];
	static short bombY[] = new short[4];
	static int bombTimer[] = new int[4];
	static short bombEntity[] = new short[4];
	static short bombCount;
	/**
	 * Frames of holding key 0 left before the active bomb is removed.
	 */
	static short fuseCountdown;
	static short activeBomb;
	/**
	 * Message texts of the current mission, indexed by the numbers in entityMessage and
	 * completionScreens.
	 */
	static String levelTexts[] = new String[16];
	static short mapEntityCount;
	/**
	 * Per map entity. Coordinates are zone-local after loading, and entityZone is -1 for a point
	 * outside every zone.
	 */
	static byte entityZone[] = new byte[150];
	static short entityX[] = new short[150];
	static short entityY[] = new short[150];
	/**
	 * Four link slots per entity; 255 is empty. Links pair trigger entities with destinations and
	 * doors with the entities that open them.
	 */
	static short entityLinks[][] = new short[4][150];
	static boolean entityActive[] = new boolean[150];
	/**
	 * Bomb slot of a bomb entity in the current zone, or 255.
	 */
	static short entityBombSlot[] = new short[150];
	/**
	 * Bomb countdown start: the low nibble of the packed file byte times 8, so 0 means an untimed
	 * bomb.
	 */
	static short entityTimer[] = new short[150];
	/**
	 * levelTexts index to show when this entity is reached, or -1 for none.
	 */
	static byte entityMessage[] = new byte[150];
	static byte entityType[] = new byte[150];
	static byte entityAwareness[] = new byte[150];
	static byte entityFlag[] = new byte[150];
	/**
	 * Sixteen reusable actor objects, created once in loadStep and refilled by initLevel for each
	 * zone.
	 */
	static Actor actors[] = new Actor[16];
	/**
	 * Frames left for the bottom-bar message; set to 22, and while nonzero it replaces the HUD.
	 */
	static byte messageTimer;
	/**
	 * Unit steps for the eight directions, clockwise from up (0 up, 2 right, 4 down, 6 left), the
	 * same numbering as the movement keys and moveCamera.
	 */
	static final byte directions[][] = { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 } };
	/**
	 * Map origin of each zone on a 3x2 grid 256 pixels apart; zoneAt uses only the first 192x192
	 * pixels of each cell.
	 */
	static final short[][] zoneOrigins = { { 0, 0 }, { 256, 0 }, { 512, 0 }, { 0, 256 }, { 256, 256 }, { 512, 256 } };
	/**
	 * Per doorType: [0] is added to the door's y and [1] is taken off its obstacle height.
	 */
	static int frameOffsets[][] = { { 2, 8 }, { 6, 10 }, { 2, 4 }, { 2, 4 }, { 0, 16 }, { 0, 0 } };
	/**
	 * Doors found by loadLevel, in entity order; the door arrays hold at most 15.
	 */
	static short doorCount;
	/**
	 * Set by openDoor when it shows a door message, so updateBomb can skip its own count message.
	 */
	static boolean pendingEvent;
	static byte doorZone[] = new byte[15];
	static short doorX[] = new short[15];
	static short doorY[] = new short[15];
	static byte doorType[] = new byte[15];
	/**
	 * 0 closed, 1 to 4 opening (one step per drawn frame), 5 open.
	 */
	static byte doorState[] = new byte[15];
	static short doorEntity[] = new short[15];
	/**
	 * Object definition used for the door's obstacle and size; openDoor adds 6 to switch to the
	 * open form.
	 */
	static short doorObject[] = new short[15];
	static short triggerCount;
	static short triggerX[] = new short[50];
	static short triggerY[] = new short[50];
	/**
	 * Trigger area width and height in pixels, stored divided by 4 in the file.
	 */
	static byte triggerSpanX[] = new byte[50];
	static byte triggerSpanY[] = new byte[50];
	static boolean triggerArmed[] = new boolean[50];
	static boolean triggerHidden[] = new boolean[50];
	static byte triggerZone[] = new byte[50];
	/**
	 * Fade overlay: fadeLevel is the thickness of the black bars, fadeStep is added to it each
	 * drawn frame, and fadeMask bit 1 draws side bars and bit 2 top and bottom bars.
	 */
	static byte fadeLevel;
	static byte fadeStep;
	static short fadeMask;
	/**
	 * Ten projectile slots. Each frame a shot moves by its dx and dy and is checked at the
	 * midpoint of that step.
	 */
	static short projectileHalfSize[] = new short[10];
	static short projectileX[] = new short[10];
	static short projectileY[] = new short[10];
	static short projectilePrevX[] = new short[10];
	static short projectilePrevY[] = new short[10];
	static short projectileStartX[] = new short[10];
	static short projectileStartY[] = new short[10];
	static byte projectileDx[] = new byte[10];
	static byte projectileDy[] = new byte[10];
	static short projectileShooter[] = new short[10];
	static short projectileDamage[] = new short[10];
	/**
	 * Squared range; 2500 means the shot ends past 50 pixels from where it started.
	 */
	static int projectileMaxDist2[] = new int[10];
	/**
	 * missionFlags narrowed to the current zone. initLevel clears the hostage (8), bomb (4) and
	 * enemy (2) bits for objectives the zone lacks.
	 */
	static short objectiveFlags;
	/**
	 * Mission objective bits: 8 hostages, 4 bombs, 2 enemies, 1 reach the exit. The mission ends
	 * when all are cleared.
	 */
	static short missionFlags;
	/**
	 * Number of filled actor slots in the current zone.
	 */
	static int actorCount;
	static short initialEnemies;
	static short enemiesLeft;
	static short zoneEnemies;
	static short initialBombs;
	static short bombsLeft;
	static short zoneBombs;
	static short initialHostages;
	static short hostagesLeft;
	static short zoneHostages;
	static short totalShots;
	static short hitCount;
	static short exitEntity;
	static short selectedEntity;
	static boolean missionFailed;
	/**
	 * levelTexts index shown when all bombs are defused [0], all hostages rescued [1], all enemies
	 * down [2], or the mission starts [3]; 255 means none, as set in loadLevel.
	 */
	static short completionScreens[] = new short[4];
	/**
	 * Frames played in the current mission; reset by startGame.
	 */
	static int tickCount;
	static int shotTimer;
	static short levelNumber;
	static short pendingZone;
	/**
	 * Index into failMessages: 0 when a bomb timer reaches zero, 1 when a hostage is killed, 2
	 * when the player's health reaches zero.
	 */
	static byte failReason;
	private static String failMessages[] = { "炸弹被引爆", "人质死亡", "队员被杀" };
	static byte muzzleX[][] = { { 9, 16, 18, 18, 5, -2, -2, 0 }, { 11, 16, 18, 17, 6, -2, -2, 0 }, { 10, 16, 18, 18, 8, -2, -2, 0 },
			{ 7, 12, 14, 13, 7, 1, 0, 3 } };
	static byte muzzleY[][] = { { -2, -1, 6, 12, 13, 12, 6, -1 }, { -2, -1, 6, 12, 13, 12, 6, -1 },
			{ -1, -1, 5, 13, 15, 12, 5, -1 }, { 0, 2, 6, 9, 13, 9, 6, 1 } };
	/**
	 * [difficulty][column]: columns 0-2 are the player's weapons, 3-5 are enemy types 1-3 as 2 +
	 * type.
	 */
	static int weaponDamage[][] = { { 100, 50, 100, 8, 4, 12 }, { 100, 50, 100, 10, 6, 14 }, { 100, 50, 100, 12, 8, 16 } };
	static int reactionTimes[][] = { { 6, 4, 10, 5, 10, 7 }, { 6, 4, 10, 5, 10, 7 }, { 6, 4, 10, 5, 10, 7 } };
	/**
	 * [difficulty][Player.weapon], read into fireDelay each frame.
	 */
	static final short fireDelays[][] = { { 2900, 2500, 4800, 2800, 3000, 3300, 3200, 3400, 3500 },
			{ 2900, 2500, 4800, 3000, 3200, 3400, 3300, 3400, 3500 },
			{ 2900, 2500, 4800, 3000, 3200, 3400, 3300, 3400, 3500 } };
	/**
	 * Squared ranges: player shots use the weapon index, enemy shots 2 + type + stance. A type 3
	 * enemy at stance 3 uses 8, the last entry.
	 */
	static final short projectileRanges[] = { 2500, 1800, 3969, 2000, 1600, 3025, 2000, 1600, 3025 };
	static String messageLines[] = new String[5];
	/**
	 * ORed into every pixel that drawSprite expands from 8-bit and 4-bit images.
	 */
	static short colorMask = 0;
	static boolean loadingLevel = false;
	/**
	 * Image slots, with three resourceInfo entries each (width, height, depth): 0-19 are sprites
	 * from /img and 20 onward are tiles from /t.
	 */
	public static Object resources[] = new Object[181];
	public static short resourceInfo[] = new short[543];
	public static short palette[] = new short[256];
	/**
	 * Per-image 16-colour palettes for depth-4 sprites. There are only 20 rows, so a depth-4 image
	 * needs a slot below 20.
	 */
	public static short palettes[][] = new short[20][16];
	static int soundCount;
	static byte soundData[][];
	static Sound sound;
	/**
	 * Alert countdown restored by resetAlert, per difficulty.
	 */
	static final byte alertTimes[] = { 15, 10, 7 };
	/**
	 * -1 when idle. paint counts it down and turns sound back on when it reaches zero, after
	 * raiseAlert muted it.
	 */
	static int soundCooldown = -1;
	static Graphics graphics;
	static int loadProgress = -1;
	static int frameCount = 0;
	static int stateStartFrame = 0;
	/**
	 * Current screen: 208-209 logo and notice, 100-105 loading, 2 title, 3 mission list, 121-123
	 * mission load, 71 intro, 6 play, 53 pop-up, 54 zone load, 10 end fade, 19 results, 25 failed,
	 * 81 medals, 17 text pages.
	 */
	static int screenState = 208;
	/**
	 * Key code currently held, 0 after release; holding key 0 drives updateBomb.
	 */
	private static long lastKey;
	/**
	 * Set by drawWorld once a fade-out passes 70, and cleared after the next load step has run.
	 */
	static boolean loadPending;
	static boolean running = true;
	/**
	 * While true, run skips its repaint. keyPressed sets it during key handling and clears it at
	 * the end.
	 */
	static boolean repaintPending;
	static boolean missionComplete;
	/**
	 * Screen to go back to when a text page is left.
	 */
	static int returnScreen;
	static boolean menuBackPending;
	/**
	 * The soft keys open the options menu only while this is set.
	 */
	static boolean hudVisible;
	static boolean optionsOpen = false;
	static DirectGraphics directGraphics;
	static boolean actionPressed;
	static boolean confirmPressed;
	static boolean selectPressed;
	/**
	 * Highlighted mission (1-3) on the mission list; it becomes levelNumber when chosen.
	 */
	static int briefingChoice;
	/**
	 * Top-left of the 128-pixel view into the 192-pixel zone image. The target is where the view
	 * is heading, and cameraX/Y ease toward it.
	 */
	static int cameraX;
	static int cameraY;
	static int cameraTargetX;
	static int cameraTargetY;
	static long globalTicks;
	static long missionStartTime;
	static long missionElapsed;
	static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static byte menuPage;
	private static byte menuCursor;
	/**
	 * menuLabels indices per page: row 0 is the title menu, row 1 the in-game menu. Entries 3/4
	 * (sound) and 11-13 (difficulty) are rewritten as settings change.
	 */
	public static byte menuItems[][] = { { 1, 11, 4, 6, 10, 7, 9 }, { 0, 2, 5, 4, 8, 6, 7 } };
	private static byte menuSizes[] = { 7, 7 };
	private static boolean screenFlashing;
	private static String zoneNames[] = { "\u8D27\u8FD0\u573A", "\u63A7\u5236\u5854\u5730\u533A", "\u673A\u573A\u8DD1\u9053" };
	private static String missionNames[] = { "\u76D7\u706B\u884C\u52A8", "\u94A2\u722A\u884C\u52A8", "\u730E\u9E70\u65F6\u523B" };
	private static String menuLabels[] = { "\u8FD4\u56DE\u6E38\u620F", "\u5F00\u59CB", "\u91CD\u65B0\u5F00\u59CB", "\u97F3\u6548: \u5173",
			"\u97F3\u6548: \u5F00", "\u4EFB\u52A1\u63CF\u8FF0", "\u5E2E\u52A9", "\u9000\u51FA", "\u4E3B\u83DC\u5355", "\u8FD4\u56DE", "\u5173\u4E8E",
			"\u7B49\u7EA7: \u65B0\u5175", "\u7B49\u7EA7: \u719F\u7EC3", "\u7B49\u7EA7: \u7CBE\u82F1" };
	private static int textLength;
	private static char scriptChars[];
	/**
	 * Start of each '$' section in scriptChars: 0 and 1 are general texts, and mission L uses
	 * (L-1)*3 plus 2, 3 and 4.
	 */
	private static short scriptOffsets[] = new short[11];
	/**
	 * Index of the first character of the text page on screen.
	 */
	private static int scriptPosition;
	private static boolean textCentered = false;
	static Image logoImage = null;
	/**
	 * Indexed by mission number 1-3; 2 and 3 are saved by syncRecords.
	 */
	static boolean levelUnlocked[] = { true, true, false, false };
	/**
	 * Per difficulty: bit 1 << levelNumber is set for each mission completed, so 14 means all
	 * three.
	 */
	static byte medalBits[] = { 0, 0, 0 };
	static boolean sniperUnlocked;
	static boolean armorUnlocked;
	static boolean eliteUnlocked;
	// Help, credits and briefing pages: '\n' ends a line, '^' ends a page, '$' starts a new section
	private static String briefingText = "\uff0d\u79fb\u52a8\uff0d\n\u5411\u4e0a\u548c\u5411\u4e0b\u7684\u79fb\u52a8\uff0c\n\u4f60\u53ef\u4ee5\u4f7f\u75282\u548c8\u952e\u3002\n\u5411\u5de6\u548c\u5411\u53f3\u7684\u79fb\u52a8\u4e3a\n4\u548c6\u952e\u3002\u4e5f\u53ef\u4ee5\u4f7f\u7528\n1,3,7\u548c9\u952e\u3002\n^\n"
			+ "\u4f60\u4e5f\u53ef\u4ee5\u4f7f\u7528\u7535\u8bdd\u4e2d\n\u7684\u65b9\u5411\u952e\u3002\n\n\uff0d\u6b66\u5668\uff0d\n5\u952e\u6216\u9009\u62e9\u952e\u4e3a\u5c04\u51fb\uff0c\n*\u53f7\u952e\u4e3a\u6b66\u5668\u5207\u6362\u952e\u3002\n^\n"
			+ "\u6bcf\u4e00\u79cd\u6b66\u5668\u90fd\u6709\u81ea\u8eab\n\u7684\u5c04\u7a0b\u548c\u51c6\u786e\u7387\u3002\n\n\uff0d\u52a8\u4f5c\u952e\uff0d\n0\u952e\u4e3a\u5f00\u95e8\u548c\u62c6\u9664\u70b8\n\u5f39\u3002(\u4fdd\u6301\u6309\u4f4f\u952e5\u79d2)\n^\n"
			+ "5\u952e\u4e3a\u8b66\u6212\u6a21\u5f0f\u3002\n\n\uff0d\u4eba\u8d28\uff0d\n\u79fb\u52a8\u5230\u4ed6\u4eec\u8eab\u8fb9\u5c31\u53ef\n\u4ee5\u4f7f\u4e4b\u83b7\u6551\u3002\n^\n"
			+ " \uff0d\u83dc\u5355\uff0d\n\u6309\u53f3\u9009\u62e9\u952e\u5f39\u51fa\uff0c\u53ef\n\u4ee5\u83b7\u5f97\u4efb\u52a1\u63cf\u8ff0\u3001\u5e2e\n\u52a9\u4fe1\u606f\u53ca\u5176\u5b83\u8bbe\u5b9a\u3002\n^\n"
			+ "$\u5f69\u8679\u516d\u53f7\u4e4b\u76fe\u724c\u884c\u52a8\n\u7248\u672c 1.1.2\n\u661f\u8fb0\u6e38\u620f \u7248\u6743\u6240\u6709\n\u4fe1\u606f\u548c\u652f\u6301\nwww.studio.example\nsupport@studio.example\n\n\u9879\u76ee\u7ecf\u7406\nMara Lind\n^\n"
			+ "\n\u7a0b\u5e8f\u8bbe\u8ba1\nTom Reyes\n\u827a\u672f\u6307\u5bfc\nLeo Brandt\n\n^\n"
			+ "\n\u56fe\u5f62\u8bbe\u8ba1\nNina Holt\n^\n"
			+ "\n\n\u6e38\u620f\u8bbe\u8ba1\nPaul Keane\n^\n"
			+ "\u6d4b\u8bd5\u4eba\u5458\nEric Dunn\nSamWeller\nOwen Price\nIvan Moss\nHugo Lane\n^\n"
			+ "$\u62a5\u544a\uff1a\n\u4e00\u5bb6\u70bc\u6cb9\u5382\u4e2d\u532a\u5f92\u6b63\n\u5728\u4ece\u4e8b\u6050\u6016\u6d3b\u52a8\uff0c\u8bf7\n\u62c6\u9664\u70b8\u5f39\uff0c\u89e3\u6551\u4eba\u8d28\n^\n"
			+ "$\u5982\u679c\u70b8\u5f39\u771f\u7684\u88ab\u5f15\u7206\n\u540e\u679c\u5c06\u4e0d\u582a\u8bbe\u60f3\u3002\n^\n\u5e72\u7684\u4e0d\u9519\uff0c\u4f19\u8ba1\uff01\n^\n"
			+ "$\u4efb\u52a1\uff1a\n\uff0d\u8425\u6551\u5168\u90e8\u4eba\u8d28\n\uff0d\u62c6\u9664\u70b8\u5f39\n^\n"
			+ "$\u62a5\u544a\uff1a\n\u5f00\u66fc\u673a\u573a\u88ab\u532a\u5f92\u63a7\u5236\n\uff0c\u5e76\u5b89\u6709\u70b8\u5f39\u3002\u8bf7\u786e\n\u4fdd\u5927\u697c\u5b89\u5168\uff0c\u9632\u6b62\u7206\n\u70b8\uff01\n^\n"
			+ "$\u5728\u4f60\u786e\u4fdd\u63a7\u5236\u5854\u7684\u5b89\n\u5168\u4e4b\u540e\uff0c\u963f\u5c14\u6cd5\u5c0f\u961f\n^\n\u4f1a\u7167\u987e\u90a3\u4e9b\u654c\u4eba\u7684\u3002\n\u5e72\u7684\u4e0d\u9519\uff01\u64a4\u79bb\uff01\n^\n"
			+ "$\u4efb\u52a1\uff1a\n\uff0d\u62c6\u9664\u70b8\u5f39\n^\n"
			+ "$\u62a5\u544a\uff1a\n\u532a\u5f92\u52ab\u6301\u4eba\u8d28\u9a7e\u673a\u9003\n\u79bb\uff0c\u673a\u4e0a\u88c5\u6709\u70b8\u5f39\uff0c\n\u5168\u9760\u4f60\u4e86\uff0c\u4f19\u8ba1\uff01\n^\n"
			+ "$\u6e17\u900f\u884c\u52a8\u540e\uff0c\u963f\u5c14\u6cd5\n\u72d9\u51fb\u624b\u4e5f\u5df2\u7ecf\u8fdb\u5165\u3002\n^\n\u51e0\u4e2a\u521d\u51fa\u8305\u5e90\u7684\u6050\u6016\n\u5206\u5b50\u5df2\u7ecf\u88ab\u538b\u5236\u3002\n^\n\u6240\u6709\u4eba\u8d28\u5df2\u83b7\u6551\uff0c\u673a\n\u573a\u5df2\u7ecf\u5f7b\u5e95\u5b89\u5168\u4e86\uff01\n^\n"
			+ "$\u4efb\u52a1\uff1a\n\uff0d\u62c6\u9664\u70b8\u5f39\n\uff0d\u8425\u6551\u5168\u90e8\u4eba\u8d28\n^\n$";

	/**
	 * Becomes the visible display and starts run on a new thread, so frames begin right after
	 * construction.
	 */
	public GameCanvas() {
		Display.getDisplay(r6Main.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * A read of -1 at end of stream comes back as 255 after the mask, and an exception gives 0.
	 */
	private static int readUnsignedByte(InputStream inputstream) {
		try {
			return inputstream.read() & 0xff;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Big-endian: bytes 0x01 then 0x2C give 300.
	 */
	private static short readShort(InputStream inputstream) {
		return (short) ((readUnsignedByte(inputstream) << 8) + readUnsignedByte(inputstream));
	}

	// Reads one image resource: 4 = 16-colour with its own palette, 8 = indexed, 16 = converted to colours
	private static void loadSprite(int index, int depth, InputStream inputstream) {
		// Width and height are little-endian: bytes 0x10 0x00 give 16. Any exception leaves the
		// slot as it was, including its resourceInfo.
		try {
			int width = inputstream.read() + (inputstream.read() << 8);
			int height = inputstream.read() + (inputstream.read() << 8);
			switch (depth) {
				case 8:
					byte pixels[] = new byte[width * height];
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							pixels[row * width + col] = (byte) inputstream.read();
						}

					}

					resources[index] = pixels;
					break;

				case 4:
					// Two pixels per byte, so an odd width loses its last column.
					byte packed[] = new byte[(width / 2) * height];
					// All listed colours are read, but only the first 16 are kept.
					int colorCount = inputstream.read();
					for (int c = 0; c < colorCount; c++) {
						// Little-endian 16-bit colour, drawn later as 4444 ARGB.
						short color = (short) ((inputstream.read() & 0xff) | ((inputstream.read() & 0xff) << 8));
						if (c < 16) {
							palettes[index][c] = color;
						}
					}

					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width / 2; col++) {
							packed[row * (width / 2) + col] = (byte) inputstream.read();
						}

					}

					resources[index] = packed;
					break;

				case 16:
					short colors[] = new short[width * height];
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							// Converted through the global palette at load time, so the palette
							// from loadStep must already be in place.
							colors[row * width + col] = palette[inputstream.read() & 0xff];
						}

					}

					resources[index] = colors;
					break;

				default:
					break;
			}
			// Recorded only after the pixels load; drawSprite reads these three entries to
			// interpret the slot.
			resourceInfo[index * 3] = (short) width;
			resourceInfo[index * 3 + 1] = (short) height;
			resourceInfo[index * 3 + 2] = (short) depth;
		} catch (Exception e) {
		}
	}

	/**
	 * Draws one frame of an image whose frames are stacked vertically. With height 48 and frames
	 * 3, frameHeight is 16 and frame 2 starts 32 rows down.
	 */
	static void drawSprite(Graphics graphics, int index, int x, int y, int frame, int transform, int frames) {
		if (resources[index] == null) {
			return;
		}
		short width = resourceInfo[index * 3];
		short height = resourceInfo[index * 3 + 1];
		short depth = resourceInfo[index * 3 + 2];
		int frameHeight = height / frames;
		// Skips images entirely off the 128x128 screen; a clip wider than 128, such as the
		// 192-wide zone image, always draws.
		if (graphics.getClipWidth() > 128 || (x + width > 0 && x < 128 && y + height > 0 && y < 128)) {
			DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
			if (depth == 16) {
				directgraphics.drawPixels((short[]) resources[index], true, width * frameHeight * frame, width, x, y, width, frameHeight, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
			} else {
				int out = 0;
				byte pixels[] = (byte[]) resources[index];
				short colors[] = null;
				switch (depth) {
					case 8:
						colors = new short[width * frameHeight];
						for (int row = 0; row < frameHeight; row++) {
							// Start of this row in the frame: width * frameHeight * frame skips
							// the frames above.
							int pos = width * frameHeight * frame + row * width;
							for (int col = 0; col < width; col++) {
								colors[out] = palette[pixels[pos++] & 0xff];
								colors[out] |= colorMask;
								out++;
							}

						}

						break;

					case 4:
						colors = new short[width * frameHeight];
						for (int row = 0; row < frameHeight; row++) {
							// Same as the 8-bit case, but at half width because each byte holds
							// two pixels.
							int pos = (width / 2) * frameHeight * frame + row * (width / 2);
							for (int col = 0; col < width / 2; col++) {
								short spritePalette[] = palettes[index];
								int pair = pixels[pos++] & 0xff;
								// The high nibble is the left pixel of the pair.
								colors[out] = spritePalette[pair >> 4];
								colors[out] |= colorMask;
								colors[out + 1] = spritePalette[pair & 0xf];
								colors[out + 1] |= colorMask;
								out += 2;
							}

						}

						break;

					default:
						break;
				}
				directgraphics.drawPixels(colors, true, 0, width, x, y, width, frameHeight, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
		}
	}

	/**
	 * Runs one loading step per paint for screenState 100-105; paint then advances the state.
	 * States 102 and 103 only redraw the bar.
	 */
	private static void loadStep() {
		try {
			switch (screenState) {
				case 100:
					// The stream was opened on /g by the logo screen; 256 little-endian colours
					// are read first.
					for (int i = 0; i < 256; i++) {
						int color = (stream.read() & 0xff) | ((stream.read() & 0xff) << 8);
						palette[i] = (short) color;
					}

					splitBriefing();
					loadProgress = 0;
					break;

				case 101:
					loadProgress = 5;
					soundCount = 13;
					soundData = new byte[soundCount][];
					for (int i = 0; i < soundCount; i++) {
						// Each of the 13 sounds is a 16-bit little-endian length followed by that
						// many bytes.
						short length = (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
						soundData[i] = new byte[length];
						stream.read(soundData[i], 0, length);
					}

					// The first sound initialises the single Sound object that playSound reuses.
					sound = new Sound(soundData[0], Sound.FORMAT_TONE);
					sound.setSoundListener(null);
					for (int i = 0; i < 16; i++) {
						actors[i] = new Actor();
					}

					stream.close();
					stream = null;
					break;

				case 104:
					loadProgress = 90;
					break;

				case 105:
					stream = "a".getClass().getResourceAsStream("/img");
					loadSprite(0, 4, stream);
					stream.close();
					loadProgress = 100;
					break;

				default:
					break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Zone whose 192x192 area contains the point, or -1 for points in the 64-pixel gaps. For
	 * example (300, 10) lies in zone 1, at local (44, 10).
	 */
	private static byte zoneAt(int x, int y) {
		for (int i = 0; i < 6; i++) {
			if (x >= zoneOrigins[i][0] && x < zoneOrigins[i][0] + 192 && y >= zoneOrigins[i][1] && y < zoneOrigins[i][1] + 192) {
				return (byte) i;
			}
		}

		return -1;
	}

	/**
	 * Clears detection and targeting and restores the countdown for the difficulty.
	 */
	private static void resetAlert() {
		detected = false;
		alertTimer = alertTimes[difficulty];
		stance = 0;
		targetIndex = -1;
		alertLevel = 0;
		if (sound.getState() == Sound.SOUND_PLAYING) {
			sound.stop();
		}
	}

	/**
	 * Acts once per detection. It plays sound 12, then mutes sound so other sounds don't cut it
	 * off; paint turns sound back on after 10 frames through soundCooldown.
	 */
	public static final void raiseAlert() {
		if (detected) {
			return;
		}
		detected = true;
		alertTimer = 40;
		stance = 3;
		alertLevel = 2;
		if (soundEnabled) {
			soundCooldown = 10;
			playSound(12);
			soundEnabled = false;
		}
	}

	/**
	 * Reads the level file "/" + levelNumber in this order: zone count, mission flags, big-endian
	 * object count, 2 bytes per object, trigger count and 5 bytes per trigger, entity count and 10
	 * bytes per entity, then the placement groups read by initLevel.
	 */
	private static void loadLevel() {
		try {
			// Resources are looked up by mission number, so mission 2 reads "/2".
			InputStream inputstream = "/".getClass().getResourceAsStream("/" + levelNumber);
			Player.weapon = 0;
			zoneCount = inputstream.read();
			missionFlags = (short) readUnsignedByte(inputstream);
			objectCount = readShort(inputstream);
			for (int i = 0; i < objectCount; i++) {
				// High nibble times 4 is the width, low nibble times 4 the height: 0x35 gives 12
				// by 20.
				short packed = (short) readUnsignedByte(inputstream);
				objectOffsetX[i] = (byte) (packed >> 4 << 2);
				objectOffsetY[i] = (byte) ((packed & 0xf) << 2);
				objectFlags[i] = (byte) inputstream.read();
			}

			triggerCount = (short) readUnsignedByte(inputstream);
			loadProgress = 25;
			for (int j = 0; j < triggerCount; j++) {
				// File coordinates are pixels divided by 4, so a byte covers up to 1020 pixels
				// before it is made zone-local.
				triggerX[j] = (short) (readUnsignedByte(inputstream) << 2);
				triggerY[j] = (short) (readUnsignedByte(inputstream) << 2);
				triggerZone[j] = zoneAt(triggerX[j], triggerY[j]);
				if (triggerZone[j] >= 0) {
					triggerX[j] -= zoneOrigins[triggerZone[j]][0];
					triggerY[j] -= zoneOrigins[triggerZone[j]][1];
				}
				triggerSpanX[j] = (byte) (readUnsignedByte(inputstream) << 2);
				triggerSpanY[j] = (byte) (readUnsignedByte(inputstream) << 2);
				int flags = readUnsignedByte(inputstream);
				triggerArmed[j] = (flags & 1) != 0;
				triggerHidden[j] = (flags & 2) != 0;
			}

			mapEntityCount = (short) readUnsignedByte(inputstream);
			// Totals for the whole mission, later copied into the initial counts used for progress
			// messages.
			bombsLeft = 0;
			hostagesLeft = 0;
			enemiesLeft = 0;
			actorCount = 0;
			doorCount = 0;
			bombCount = 0;
			for (int k = 0; k < mapEntityCount; k++) {
				entityX[k] = (short) (readUnsignedByte(inputstream) << 2);
				entityY[k] = (short) (readUnsignedByte(inputstream) << 2);
				entityZone[k] = zoneAt(entityX[k], entityY[k]);
				if (entityZone[k] >= 0) {
					entityX[k] -= zoneOrigins[entityZone[k]][0];
					entityY[k] -= zoneOrigins[entityZone[k]][1];
				}
				entityLinks[0][k] = (short) readUnsignedByte(inputstream);
				entityLinks[1][k] = (short) readUnsignedByte(inputstream);
				entityLinks[2][k] = (short) readUnsignedByte(inputstream);
				entityLinks[3][k] = (short) readUnsignedByte(inputstream);
				entityActive[k] = false;
				entityBombSlot[k] = 255;
				short packed = (short) readUnsignedByte(inputstream);
				// Packed byte 0x23 gives timer 3*8 = 24 and message 2-1 = 1; a high nibble of 0
				// gives -1, no message.
				entityTimer[k] = (short) ((packed & 0xf) << 3);
				entityMessage[k] = (byte) ((packed >>> 4) - 1);
				short type = (short) readUnsignedByte(inputstream);
				entityType[k] = (byte) type;
				entityAwareness[k] = (byte) readUnsignedByte(inputstream);
				entityFlag[k] = (byte) readUnsignedByte(inputstream);
				// Above the lowest difficulty every entity gets flag 1, so enemies with flag 0
				// appear only at the lowest level.
				if (difficulty > 0) {
					entityFlag[k] = 1;
				}
				// Types: 1-3 enemies (only with a nonzero flag), 4 hostage, 5 player start, 6
				// exit, 7 and 8 always active, 9 bomb, 10-15 doors, 100 downed enemy, 101
				// rescued or removed.
				if (type == 4) {
					hostagesLeft++;
				} else if (type >= 1 && type <= 3 && entityFlag[k] != 0) {
					enemiesLeft++;
				} else if (type == 9) {
					bombsLeft++;
				} else if (type == 5) {
					Player.x = entityX[k];
					Player.y = entityY[k];
				} else if (type >= 10 && type < 16) {
					// doorCount must stay within 15, the size of the door arrays.
					doorCount++;
				}
			}
			initialHostages = hostagesLeft;
			initialBombs = bombsLeft;
			initialEnemies = enemiesLeft;
			hitCount = 0;
			totalShots = 0;
			loadProgress = 35;
			// Second pass: door slots are filled in entity order, and doors and types 7 and 8
			// start active so findNearestEntity measures them by distance.
			int slot = 0;
			for (int l = 0; l < mapEntityCount; l++) {
				short type = entityType[l];
				if (type >= 10 && type < 16) {
					doorX[slot] = entityX[l];
					doorY[slot] = entityY[l];
					doorZone[slot] = entityZone[l];
					short kind = doorType[slot] = (byte) (type - 10);
					// The last 12 object definitions belong to doors. Kind k uses objectCount -
					// 12 + k, and openDoor moves it 6 further: with 40 objects, kind 2 uses 30,
					// then 36.
					doorObject[slot] = (short) (objectCount - 12 + kind);
					doorState[slot] = 0;
					doorEntity[slot] = (short) l;
					entityActive[l] = true;
					slot++;
				} else if (type == 7 || type == 8) {
					entityActive[l] = true;
				}
			}
			loadProgress = 40;
			// Skips the placement groups, a little-endian length followed by that many bytes;
			// initLevel reads them.
			inputstream.skip(inputstream.read() & 0xff | (inputstream.read() & 0xff) << 8);
			for (int l2 = 0; l2 < 4; l2++) {
				completionScreens[l2] = 255;
			}
			loadProgress = 55;
			for (int i3 = 0; i3 < 16; i3++) {
				levelTexts[i3] = null;
			}
			// levelTexts indices are the message numbers stored in entityMessage and
			// completionScreens.
			switch (levelNumber - 1) {
				case 0:
					levelTexts[0] = "燃料贮藏区";
					levelTexts[1] = "返回潜入区";
					levelTexts[2] = "i你可以使用暗袭。^提示：按5键射击。";
					levelTexts[3] = "i营救你所遇到的所有^人质。^提示：走近人质可以^救出他。";
					levelTexts[4] = "中控区";
					levelTexts[5] = "东区";
					levelTexts[6] = "南区";
					levelTexts[7] = "i报告有更多的人质在^东部。^提示：一直往右方前^进。";
					levelTexts[8] = "进入装货区";
					levelTexts[9] = "i你接受过拆弹训练。^提示：按住0键可拆^除炸弹。";
					levelTexts[10] = "i必须确保这幢建筑的^安全。^提示：按0或5键开门。";
					levelTexts[11] = "i要使用奇袭的战术。^提示：按#键进入侦^察模式。";
					break;

				case 1:
					levelTexts[0] = "使用电梯";
					levelTexts[1] = "这个门从另一个方向^才能打开。";
					levelTexts[2] = "潜入一层";
					levelTexts[3] = "返回一层";
					levelTexts[4] = "三层";
					levelTexts[5] = "停车场";
					levelTexts[6] = "i一些门上装有机关。^提示：拆除炸弹后再^开门。";
					levelTexts[7] = "i炸弹将在10秒内被^引爆。^提示：必须尽快干掉^炸弹附近的守卫。";
					levelTexts[8] = "i雷达附近已经设置了^定时炸弹。^提示：利用维修处的^门到达控制塔顶。";
					levelTexts[9] = "i紧急出口的大门，^通往一层。";
					levelTexts[10] = "通往控制塔顶";
					levelTexts[11] = "通往二层";
					levelTexts[12] = "通往控制塔入口";
					break;

				case 2:
					levelTexts[0] = "通往入口";
					levelTexts[1] = "通往机场跑道";
					levelTexts[2] = "i通往乘客区的大门被^打开。小心前进。";
					levelTexts[3] = "乘客区A";
					levelTexts[4] = "乘客区B";
					levelTexts[5] = "乘客区C";
					levelTexts[6] = "i必须避免平民的伤亡。^提示：尽快消灭人质^附近的守卫。";
					levelTexts[7] = "移动至货仓。";
					break;

				default:
					break;
			}
			System.gc();
			inputstream.close();
		} catch (Exception e) {
		}
	}

	// Builds the current zone: background image, obstacles, triggers, actors and bombs
	private static int initLevel() {
		try {
			loadingLevel = true;
			// Frees sprite slots 1-18 before the tiles load, to make room in memory.
			for (int i = 1; i < 19; i++) {
				resources[i] = null;
			}
			System.gc();
			resetAlert();
			activeBomb = 255;
			canAct = true;
			for (int i = 0; i < 10; i++) {
				projectileStartX[i] = 0;
			}
			Player.reset();
			mapImage = null;
			System.gc();
			stream = "a".getClass().getResourceAsStream("/t");
			// All tiles load into slots 20 onward, and the ones this mission's objects never use
			// are dropped right after.
			tileCount = stream.read() & 0xff;
			for (int i = 0; i < tileCount; i++) {
				loadSprite(20 + i, 8, stream);
			}
			stream.close();
			stream = null;
			System.gc();
			boolean tileUsed[] = new boolean[tileCount];
			stream = "a".getClass().getResourceAsStream("/idx");
			// /idx begins with one length-prefixed entry per mission, listing a tile byte for each
			// object; the earlier missions' entries are skipped.
			for (int i = 0; i < levelNumber - 1; i++) {
				stream.skip(stream.read() & 0xff);
			}
			// length byte of this level's entry
			stream.read();
			for (int i = 0; i < objectCount; i++) {
				// Objects with flag 8 have no tile byte and are never drawn.
				if ((objectFlags[i] & 8) == 0) {
					objectTiles[i] = (short) (stream.read() & 0xff);
					tileUsed[objectTiles[i]] = true;
				}
			}
			for (int i = 0; i < tileCount; i++) {
				if (!tileUsed[i]) {
					resources[20 + i] = null;
				}
			}
			stream.close();
			stream = "a".getClass().getResourceAsStream("/idx");
			// After the three mission entries come six background bytes per mission, one per zone.
			for (int i = 1; i < 4; i++) {
				stream.skip(stream.read() & 0xff);
			}
			for (int i = 0; i < (levelNumber - 1) * 6; i++) {
				stream.read();
			}
			for (int i = 0; i < 6; i++) {
				zoneBackgrounds[i] = stream.read() & 0xff;
			}
			stream.close();
			stream = null;
			System.gc();
			// The zone image is built once here, and each frame drawWorld draws it offset by the
			// camera.
			mapImage = Image.createImage(192, 192);
			Graphics mapGraphics = mapImage.getGraphics();
			int background = zoneBackgrounds[currentZone];
			short tileWidth = resourceInfo[(20 + background) * 3];
			short tileHeight = resourceInfo[(20 + background) * 3 + 1];
			// The background tile's size sets the step, and the <= lets the last row and column
			// run past the edge.
			for (int y = 0; y <= 192; y += tileHeight) {
				for (int x = 0; x <= 192; x += tileWidth) {
					drawSprite(mapGraphics, 20 + background, x, y, 0, 0, 1);
				}
			}
			stream = "a".getClass().getResourceAsStream("/" + levelNumber);
			// Skips to the placement groups: 1 zone-count byte, 1 flags byte, 2 object-count
			// bytes, 2 bytes per object, 1 plus 5 per trigger, 1 plus 10 per entity, then the 2-byte
			// group length that loadLevel used to skip them. Any change to a record size in
			// loadLevel must be mirrored here.
			stream.skip(4 + objectCount * 2 + 1 + triggerCount * 5 + 1 + mapEntityCount * 10 + 2);
			int groupCount = readUnsignedByte(stream);
			int group = 0;
			while (group < groupCount) {
				int object = readUnsignedByte(stream);
				if (object == 255) {
					group++;
					continue;
				}
				// Count byte 255 means a 16-bit little-endian count follows: 255, 0x2C, 0x01 gives
				// 300.
				int countByte = readUnsignedByte(stream);
				int count;
				if (countByte == 255) {
					count = stream.read() & 0xff | (stream.read() & 0xff) << 8;
				} else {
					count = countByte;
				}
				int xs[] = new int[count];
				int ys[] = new int[count];
				// All x bytes come before all y bytes within an entry.
				for (int i = 0; i < count; i++) {
					xs[i] = readUnsignedByte(stream) << 2;
				}
				for (int i = 0; i < count; i++) {
					ys[i] = readUnsignedByte(stream) << 2;
				}
				for (int i = 0; i < count; i++) {
					int px = xs[i];
					int py = ys[i];
					byte zone = zoneAt(px, py);
					// Only placements in this zone are used, and objects whose tile matches the
					// background are left out.
					if (zone == currentZone && objectTiles[object] != zoneBackgrounds[zone]) {
						int localX = px - zoneOrigins[zone][0];
						int localY = py - zoneOrigins[zone][1];
						if ((objectFlags[object] & 1) != 0) {
							Player.addObstacle(localX, localY, objectOffsetX[object], objectOffsetY[object]);
						}
						if ((objectFlags[object] & 8) == 0) {
							int flipX = (objectFlags[object] & 0x20) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;
							int flipY = (objectFlags[object] & 0x40) != 0 ? DirectGraphics.FLIP_VERTICAL : 0;
							drawSprite(mapGraphics, 20 + objectTiles[object], localX, localY, 0, flipX | flipY, 1);
						}
					}
				}
			}
			stream.close();
			stream = null;
			// Tiles are already baked into mapImage, so their images are released.
			for (int i = 0; i < tileCount; i++) {
				resources[20 + i] = null;
			}
			System.gc();
			// Door obstacles use frameOffsets: a type 1 door starts 6 pixels lower and is 10
			// pixels shorter than its object.
			for (int i = 0; i < doorCount; i++) {
				if (doorZone[i] == currentZone) {
					short frame = doorObject[i];
					if ((objectFlags[frame] & 1) != 0) {
						Player.addObstacle(doorX[i], doorY[i] + frameOffsets[doorType[i]][0], objectOffsetX[frame], objectOffsetY[frame] - frameOffsets[doorType[i]][1]);
					}
				}
			}
			for (int i = 0; i < triggerCount; i++) {
				if (triggerZone[i] == currentZone) {
					Player.addTrigger(i, triggerX[i], triggerY[i], triggerSpanX[i], triggerSpanY[i]);
				}
			}
			// objectiveFlags starts as missionFlags, and the three masks below clear the bits for
			// objectives missing from this zone. For example 0xF with no bombs becomes 0xB.
			actorCount = 0;
			bombCount = 0;
			objectiveFlags = missionFlags;
			zoneHostages = 0;
			zoneBombs = 0;
			zoneEnemies = 0;
			for (int i = 0; i < mapEntityCount; i++) {
				if (currentZone == entityZone[i]) {
					short type = entityType[i];
					if (type == 4) {
						actorCount++;
						zoneHostages++;
					} else if (type >= 1 && type <= 3 && entityFlag[i] != 0) {
						actorCount++;
						zoneEnemies++;
					} else if (type == 100) {
						actorCount++;
					} else if (type == 9) {
						bombCount++;
						zoneBombs++;
					}
				}
			}
			if (zoneHostages == 0) {
				objectiveFlags &= 7;
			}
			if (zoneBombs == 0) {
				objectiveFlags &= 0xb;
			}
			if (zoneEnemies == 0) {
				objectiveFlags &= 0xd;
			}
			short bombSlot = 0;
			short actorSlot = 0;
			for (int i = 0; i < mapEntityCount; i++) {
				if (currentZone == entityZone[i]) {
					short type = entityType[i];
					if (type != 101) {
						// Hostages, plus enemies whose flag is set; && binds tighter than ||.
						if (type == 4 || type >= 1 && type <= 3 && entityFlag[i] != 0) {
							actors[actorSlot].id = actorSlot;
							actors[actorSlot].x = entityX[i];
							actors[actorSlot].y = entityY[i];
							actors[actorSlot].offsetX = 0;
							actors[actorSlot].offsetY = 0;
							actors[actorSlot].type = type;
							actors[actorSlot].entityIndex = (short) i;
							if (type == 4) {
								actors[actorSlot].health = 1;
							} else {
								// Type 1 enemies start stationary in state 3, while types 2 and 3
								// start moving in state 0.
								if (type == 1) {
									actors[actorSlot].moving = false;
									actors[actorSlot].state = 3;
								} else {
									actors[actorSlot].moving = true;
									actors[actorSlot].state = 0;
								}
								actors[actorSlot].health = 100;
							}
							actors[actorSlot].lastNode = (short) i;
							actors[actorSlot].frame = (short) i;
							actors[actorSlot].pathStep = 0;
							actors[actorSlot].animFrame = 0;
							actors[actorSlot].speed = 1;
							actors[actorSlot].fallSpeed = 0;
							actors[actorSlot].awareness = entityAwareness[i];
							actors[actorSlot].baseAwareness = entityAwareness[i];
							actors[actorSlot].highlight = 0;
							actorSlot++;
						} else if (type == 100) {
							actors[actorSlot].id = actorSlot;
							actors[actorSlot].x = entityX[i];
							actors[actorSlot].y = entityY[i];
							actors[actorSlot].type = type;
							actors[actorSlot].health = -1;
							actors[actorSlot].highlight = 0;
							actors[actorSlot].frame = 5;
							actorSlot++;
						} else if (type == 9) {
							bombX[bombSlot] = entityX[i];
							bombY[bombSlot] = entityY[i];
							// 65535 marks a bomb with no running countdown. A timed bomb counts
							// down from its entity's timer and holds the player in its zone.
							bombTimer[bombSlot] = entityTimer[i] != 0 ? entityTimer[i] : 65535;
							// Any timed bomb in the zone turns canAct off until it is defused.
							canAct &= entityTimer[i] == 0;
							bombEntity[bombSlot] = (short) i;
							entityBombSlot[i] = bombSlot;
							bombSlot++;
						} else if (type == 6) {
							exitEntity = (short) i;
							entityActive[i] = true;
						}
					}
				}
			}
			try {
				// Sprites 0-19 are reloaded in order from /img, all at depth 4.
				stream = "a".getClass().getResourceAsStream("/img");
				loadSprite(0, 4, stream);
				loadSprite(1, 4, stream);
				loadSprite(2, 4, stream);
				loadSprite(3, 4, stream);
				loadSprite(4, 4, stream);
				for (int i = 5; i <= 19; i++) {
					loadSprite(i, 4, stream);
				}
				stream.close();
			} catch (Exception e) {
			}
			// Centres the view so the player is at (64, 56) on screen, then clamps it.
			cameraTargetX = cameraX = Player.x - 64;
			cameraTargetY = cameraY = Player.y - 56;
			clampCamera();
			loadingLevel = false;
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * When the player stands on a visible armed trigger area, the entity nearest that point is
	 * used. If it links elsewhere and canAct holds, a fade to the linked entity starts. Otherwise,
	 * reaching the exit clears mission bit 1.
	 */
	public static final void checkInteract() {
		// Does nothing while the player stands outside every visible trigger.
		int trigger = visibleTriggerAt(Player.x, Player.y);
		if (trigger != 255 && triggerArmed[trigger]) {
			int entity = findNearestEntity(triggerX[trigger], triggerY[trigger]);
			if (entity != 255) {
				int link = getLink(entity, 255);
				if (link != 255 && canAct) {
					selectedEntity = (short) link;
					fadeLevel = 5;
					fadeStep = 5;
					fadeMask = 1;
					playSound(4);
				} else if (entity == exitEntity) {
					missionFlags &= 0xe;
				}
				// A pause pop-up is shown once, because its message is then cleared. A bar message
				// shows again on every visit.
				if (entityMessage[entity] >= 0 && showMessage(entityMessage[entity])) {
					entityMessage[entity] = -1;
				}
			}
		}
	}

	public static final void checkRescue() {
		// Rescues at most one hostage per frame. The player must be within 8 pixels to the left of
		// the hostage and within 14 pixels above it.
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].type != 4 || Player.x < actors[i].x - 8 || Player.x > actors[i].x || Player.y < actors[i].y - 14 || Player.y > actors[i].y - 1) {
				continue;
			}
			actors[i].type = 101;
			// Marking the entity 101 keeps the hostage from coming back when the zone is rebuilt.
			entityType[actors[i].entityIndex] = 101;
			hostagesLeft--;
			zoneHostages--;
			playSound(6);
			unlinkEntity(actors[i].entityIndex);
			if (hostagesLeft <= 0) {
				missionFlags &= 7;
			}
			if (zoneHostages <= 0) {
				objectiveFlags &= 7;
			}
			// The first applicable message wins: zone objectives done on the last zone with the
			// mission unfinished, then the all-rescued screen, then the hostage's own message,
			// then the count.
			if (currentZone == zoneCount - 1 && objectiveFlags == 0 && missionFlags != 0) {
				setMessage("任务目标", "还剩", null);
			} else if (hostagesLeft == 0 && completionScreens[1] != 255) {
				showMessage(completionScreens[1]);
			} else if (entityMessage[actors[i].entityIndex] >= 0) {
				showMessage(entityMessage[actors[i].entityIndex]);
			} else {
				setMessage("人质救出    " + (initialHostages - hostagesLeft) + "/" + initialHostages, null, null);
			}
			break;
		}

	}

	/**
	 * 63 is the no-trigger value from Player.triggerAt, and hidden triggers also count as none.
	 * Returns 255 when there is none.
	 */
	public static final int visibleTriggerAt(int x, int y) {
		int trigger = Player.triggerAt(x, y);
		if (trigger != 63 && !triggerHidden[trigger]) {
			return trigger;
		}
		return 255;
	}

	/**
	 * Returns the first link slot that is neither empty nor exclude, or exclude itself when there
	 * is none. With exclude 255, that means 255 for no link.
	 */
	public static final int getLink(int entity, int exclude) {
		for (int k = 0; k < 4; k++) {
			short link = entityLinks[k][entity];
			if (link != 255 && link != exclude) {
				return link;
			}
		}

		return exclude;
	}

	/**
	 * Takes the first free of ten slots; if all are busy the shot is dropped, but the firing sound
	 * still plays. Shooter 255 is the player, otherwise an actor index.
	 */
	public static final void fireProjectile(int x, int y, int length, int dx, int dy, int shooter) {
		playSound(10);
		for (int k = 0; k < 10; k++) {
			if (projectileStartX[k] > 0) {
				continue;
			}
			// Half the trace length plus one: a length of 10 gives 6, the depth below the midpoint
			// also checked for walls.
			projectileHalfSize[k] = (short) ((length >> 1) + 1);
			projectileX[k] = (short) x;
			projectileY[k] = (short) y;
			projectilePrevX[k] = projectileX[k];
			projectilePrevY[k] = projectileY[k];
			// projectileStartX also marks the slot: it counts as active only while that value is
			// positive, so a shot starting at x <= 0 never flies. The value is also the origin for
			// the range check.
			projectileStartX[k] = (short) x;
			projectileStartY[k] = (short) y;
			projectileDx[k] = (byte) dx;
			projectileDy[k] = (byte) dy;
			projectileShooter[k] = (short) shooter;
			if (shooter == 255) {
				projectileMaxDist2[k] = projectileRanges[Player.weapon];
				projectileDamage[k] = (byte) weaponDamage[difficulty][Player.weapon];
			} else {
				// An enemy's range depends on its type and the current stance: type 1 at stance 0
				// uses entry 3.
				projectileMaxDist2[k] = projectileRanges[2 + actors[shooter].type + stance];
				projectileDamage[k] = (byte) weaponDamage[difficulty][2 + actors[shooter].type];
			}
			break;
		}

	}

	/**
	 * With snipeOnly it tests only hostages, in a 16x19 box. Otherwise it tests enemies still up,
	 * in the smaller box (x+2..x+13, y+2..y+16). Returns the actor index or 255.
	 */
	private static int findActorAt(int x, int y, boolean snipeOnly) {
		for (int i = 0; i < actorCount; i++) {
			if (snipeOnly) {
				if (actors[i].type == 4 && x >= actors[i].x && x <= actors[i].x + 16 && y >= actors[i].y && y <= actors[i].y + 19) {
					return i;
				}
				continue;
			}
			if (actors[i].type != 4 && actors[i].type != 100 && actors[i].type != 101 && x >= actors[i].x + 2 && x <= actors[i].x + 13 && y >= actors[i].y + 2 && y <= actors[i].y + 16) {
				return i;
			}
		}

		return 255;
	}

	/**
	 * Cuts every link of the entity in both directions: for each partner it clears the first slot
	 * that points back.
	 */
	public static final void unlinkEntity(int entity) {
		for (int j = 0; j < 4; j++) {
			short k = entityLinks[j][entity];
			if (k == 255) {
				continue;
			}
			for (int l = 0; l < 4; l++) {
				if (entityLinks[l][k] == entity) {
					entityLinks[l][k] = 255;
					break;
				}
			}

			entityLinks[j][entity] = 255;
		}

	}

	/**
	 * Empties the level tables and frees zone images, so a later draw shows nothing from the old
	 * mission.
	 */
	private static void resetLevelState() {
		currentZone = 0;
		objectCount = 0;
		mapEntityCount = 0;
		triggerCount = 0;
		actorCount = 0;
		doorCount = 0;
		bombCount = 0;
		mapImage = null;
		for (int i = 1; i < 19; i++) {
			resources[i] = null;
		}

	}

	/**
	 * loadLevel must come before initLevel, because initLevel relies on the tables and counts it
	 * reads. Exceptions are swallowed.
	 */
	private static void startGame() {
		try {
			currentZone = 0;
			loadLevel();
			drawLoading(60);
			messageTimer = 0;
			updateCount = 0;
			fireDelay = 1000L;
			fadeLevel = 0;
			selectedEntity = 255;
			tickCount = 0;
			shotTimer = 0;
			hoveredIndex = 255;
			activeBomb = 255;
			initLevel();
			drawLoading(80);
			Player.ammo[0] = 34;
			Player.ammo[1] = 60;
			Player.ammo[2] = 20;
			Player.ammo[3] = 10;
			// Above the lowest difficulty the starting ammo becomes 47, 70, 35 and 10.
			if (difficulty != 0) {
				Player.ammo[0] += 13;
				Player.ammo[1] += 10;
				Player.ammo[2] += 15;
			}
			Player.stepCount = 0;
			Player.health = armorUnlocked ? 150 : 100;
			Player.facing = 2;
			Player.hitCooldown = 0;
			missionFailed = false;
			observeMode = false;
			if (completionScreens[3] != 255) {
				showMessage(completionScreens[3]);
			}
		} catch (Exception e) {
		}
	}

	// Splits a level text into message lines; a leading 'i' marks a pop-up that pauses the game
	private static boolean showMessage(short index) {
		int line = 0;
		for (int i = 0; i < 5; i++) {
			messageLines[i] = "";
		}

		boolean hasEvent = false;
		for (int j = 0; j < levelTexts[index].length(); j++) {
			char splitChar = levelTexts[index].charAt(j);
			if (splitChar == '^') {
				line++;
			} else if (splitChar == 'i') {
				hasEvent = true;
			} else {
				messageLines[line] = messageLines[line] + splitChar;
			}
		}

		// Empty lines become null so the pop-up and bar renderers skip them.
		for (int j = 0; j < 5; j++) {
			if (messageLines[j].length() == 0) {
				messageLines[j] = null;
			}
		}

		if (hasEvent) {
			messageTimer = 0;
			hudVisible = false;
			screenState = 53;
		} else {
			messageTimer = 22;
		}
		return hasEvent;
	}

	/**
	 * Shows a bar message for 22 frames; null lines are not drawn.
	 */
	public static void setMessage(String line1, String line2, String line3) {
		messageTimer = 22;
		messageLines[0] = line1;
		messageLines[1] = line2;
		messageLines[2] = line3;
	}

	/**
	 * Acts only on a door in state 0, switching it to its second object. In the current zone it
	 * animates from state 1 up to 5 in drawWorld; elsewhere it jumps straight to 5. Returns
	 * whether anything changed; 255 is ignored.
	 */
	private static boolean openDoor(int i) {
		if (i != 255 && doorState[i] == 0) {
			doorObject[i] += 6;
			if (currentZone == doorZone[i]) {
				doorState[i] = 1;
				// The opened door's object sets the size of the passable area.
				Player.addClearArea(doorX[i], doorY[i] + frameOffsets[doorType[i]][0], objectOffsetX[doorObject[i]], objectOffsetY[doorObject[i]]);
				if (entityMessage[doorEntity[i]] >= 0) {
					pendingEvent = true;
					showMessage(entityMessage[doorEntity[i]]);
				}
			} else {
				doorState[i] = 5;
			}
			return true;
		}
		return false;
	}

	/**
	 * Active entities are scored by squared distance. A bomb entity is scored 100 when the point
	 * lies in a box around it. Only a score below 144 (12 pixels) counts: an entity 10 right and 5
	 * down scores 125 and is returned, one 12 right scores 144 and is not.
	 */
	private static int findNearestEntity(int x, int y) {
		int best = 255;
		int bestDist = 5000;
		for (int i = 0; i < mapEntityCount; i++) {
			if (currentZone != entityZone[i]) {
				continue;
			}
			int dist = 5000;
			if (entityActive[i]) {
				dist = (entityX[i] - x) * (entityX[i] - x) + (entityY[i] - y) * (entityY[i] - y);
			} else if (entityBombSlot[i] != 255 && x + 8 > entityX[i] && x - 16 < entityX[i] && y + 12 > entityY[i] && y - 16 < entityY[i]) {
				dist = 100;
			}
			if (dist < bestDist) {
				bestDist = dist;
				best = i;
			}
		}

		if (bestDist < 144) {
			return best;
		} else {
			return 255;
		}
	}

	/**
	 * Opens every door linked to the nearest active entity. Key 5 fires only when this returns
	 * false, so interacting takes priority over shooting.
	 */
	private static boolean openLinkedDoors(boolean unused) {
		boolean hit = false;
		short entity = (short) findNearestEntity(Player.x + 8, Player.y + 8);
		if (entity == 255 || !entityActive[entity]) {
			return hit;
		} else {
			for (int i = 0; i < 4; i++) {
				short link = entityLinks[i][entity];
				if (link == 255) {
					continue;
				}
				// Each link opens at most the first door that belongs to the linked entity.
				for (int j = 0; j < doorCount; j++) {
					if (doorEntity[j] == link) {
						hit |= openDoor(j);
						break;
					}
				}

			}

			return hit;
		}
	}

	private static short countLinks(short entity) {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if (entityLinks[i][entity] != 255) {
				count++;
			}
		}

		return (short) count;
	}

	/**
	 * The zone is 192 wide and the view 128, so the camera stops at 64. In play it may go 16
	 * further down, because the HUD covers the bottom 16 rows; observe mode hides the HUD, so
	 * there the limit is 64.
	 */
	public static final void clampCamera() {
		int i = 16;
		if (observeMode) {
			i = 0;
		}
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraTargetX < 0) {
			cameraTargetX = 0;
		}
		if (cameraTargetY < 0) {
			cameraTargetY = 0;
		}
		if (cameraX > 64) {
			cameraX = 64;
		}
		if (cameraY > 64 + i) {
			cameraY = 64 + i;
		}
		if (cameraTargetX > 64) {
			cameraTargetX = 64;
		}
		if (cameraTargetY > 64 + i) {
			cameraTargetY = 64 + i;
		}
	}

	/**
	 * A negative direction means no movement key is held. In observe mode each frame pans the
	 * target 16 pixels; otherwise it tracks the player.
	 */
	private static final void moveCamera(int direction) {
		if (direction < 0) {
			return;
		}
		if (!observeMode) {
			cameraTargetX = Player.x - 64;
			cameraTargetY = Player.y - 56;
		} else {
			switch (direction) {
				case 0:
					cameraTargetY -= 16;
					break;
				case 1:
					cameraTargetY -= 16;
					cameraTargetX += 16;
					break;
				case 2:
					cameraTargetX += 16;
					break;
				case 3:
					cameraTargetY += 16;
					cameraTargetX += 16;
					break;
				case 4:
					cameraTargetY += 16;
					break;
				case 5:
					cameraTargetY += 16;
					cameraTargetX -= 16;
					break;
				case 6:
					cameraTargetX -= 16;
					break;
				case 7:
					cameraTargetY -= 16;
					cameraTargetX -= 16;
					break;
				default:
					break;
			}
		}
		clampCamera();
	}

	/**
	 * Runs one game tick from paint in state 6. selectedEntity not 255 means a zone change is
	 * under way, so player control and the simulation are skipped.
	 */
	private static void updateFrame() {
		if (selectedEntity == 255) {
			Player.update();
			checkInteract();
			checkRescue();
		}
		moveCamera(Player.moveDirection);
		// Each frame the camera moves a third of the way to its target: from 0 toward 30 it goes
		// 10, 16, 20.
		cameraX = (cameraTargetX + 2 * cameraX) / 3;
		cameraY = (cameraTargetY + 2 * cameraY) / 3;
		clampCamera();
		if (selectedEntity == 255) {
			fireDelay = fireDelays[difficulty][Player.weapon];
			aiBudget = 3;
			short previousHover = hoveredIndex;
			hoveredIndex = 255;
			// Actors may set hoveredIndex during update, and the highlight is then moved only when
			// it changes.
			for (int i = 0; i < actorCount; i++) {
				actors[i].update();
			}

			if (hoveredIndex != previousHover) {
				if (previousHover != 255) {
					actors[previousHover].highlight = 0;
				}
				if (hoveredIndex != 255) {
					actors[hoveredIndex].highlight = 1;
				}
			}
			for (int j = 0; j < 10; j++) {
				if (projectileStartX[j] <= 0) {
					continue;
				}
				projectilePrevX[j] = projectileX[j];
				projectilePrevY[j] = projectileY[j];
				projectileX[j] += projectileDx[j];
				projectileY[j] += projectileDy[j];
				short midX = (short) (projectilePrevX[j] + (projectileDx[j] >> 1));
				short midY = (short) (projectilePrevY[j] + (projectileDy[j] >> 1));
				// A shot ends on hitting a wall, tested at the step's midpoint and halfSize pixels
				// below it.
				if (!Player.canMoveTo(midX, midY) || !Player.canMoveTo(midX, midY + projectileHalfSize[j])) {
					projectileStartX[j] = 0;
				} else {
					int hit;
					if (projectileShooter[j] == 255) {
						// Player shots try the midpoint, the new position and the old one, so fast
						// shots don't skip past a target; each hit adds to hitCount for the
						// accuracy figure.
						hit = findActorAt(midX, midY, false);
						if (hit == 255) {
							hit = findActorAt(projectileX[j], projectileY[j], false);
							if (hit == 255) {
								hit = findActorAt(projectilePrevX[j], projectilePrevY[j], false);
							}
						}
						if (hit != 255) {
							hitCount++;
						}
					} else {
						// Enemy shots hurt the player only when hitCooldown is 0, which then holds
						// off further hits for 10 frames.
						if (midX > Player.x && midX < Player.x + 16 && midY > Player.y && midY < Player.y + 19 && Player.hitCooldown == 0) {
							Player.hitCooldown = 10;
							Player.health -= projectileDamage[j];
							if (eliteUnlocked) {
								Player.health--;
							}
							projectileStartX[j] = 0;
							playSound(10);
							if (Player.health <= 0) {
								missionFailed = true;
								Player.health = 0;
								failReason = 2;
							}
						}
						// An enemy shot that misses the player can still hit a hostage.
						hit = findActorAt(midX, midY, true);
					}
					if (hit != 255) {
						actors[hit].health -= projectileDamage[j];
						if (actors[hit].health <= 0) {
							// Killing a hostage fails the mission. A downed enemy becomes type 100
							// and is kept as a body.
							if (actors[hit].type == 4) {
								playSound(11);
								actors[hit].type = 101;
								entityType[actors[hit].entityIndex] = 101;
								unlinkEntity(actors[hit].entityIndex);
								missionFailed = true;
								failReason = 1;
							} else {
								actors[hit].type = 100;
								entityType[actors[hit].entityIndex] = 100;
								actors[hit].frame = 0;
								actors[hit].highlight = 0;
								actors[hit].fallSpeed = -20;
								playSound(9);
								enemiesLeft--;
								zoneEnemies--;
								if (enemiesLeft > 0 && enemiesLeft < 5) {
									setMessage("剩余敌人:   " + enemiesLeft, null, null);
								}
								if (targetIndex == hit) {
									targetIndex = -1;
								}
							}
							// The position is stored back so the body or hostage reappears in the
							// same place when the zone is rebuilt.
							entityX[actors[hit].entityIndex] = actors[hit].x;
							entityY[actors[hit].entityIndex] = actors[hit].y;
							if (enemiesLeft <= 0) {
								missionFlags &= 13;
							}
							if (zoneEnemies <= 0) {
								objectiveFlags &= 13;
							}
							if (currentZone == zoneCount - 1 && objectiveFlags == 0 && missionFlags != 0) {
								setMessage("Mission objective", "left behind", null);
							} else if (enemiesLeft == 0 && completionScreens[2] != 255) {
								showMessage(completionScreens[2]);
							}
						} else {
							// A hit that doesn't kill sets the actor's state to 4.
							actors[hit].state = 4;
						}
						projectileStartX[j] = 0;
					}
				}
				// The shot ends once its squared distance
				// from the start exceeds its range.
				short distX = (short) (projectileX[j] - projectileStartX[j]);
				short distY = (short) (projectileY[j] - projectileStartY[j]);
				// With range 2500 and a step of 5 pixels, a shot still flies after 10 steps (2500)
				// and ends after 11 (3025).
				if (distX * distX + distY * distY > projectileMaxDist2[j]) {
					projectileStartX[j] = 0;
				}
			}

			// When the countdown runs out, a detection ends and a target held without detection
			// turns into a full alert. A zone with no enemies left ends the alert at once.
			if (detected || targetIndex != -1) {
				if (alertTimer <= 0) {
					if (detected) {
						resetAlert();
					} else {
						raiseAlert();
					}
				} else {
					alertTimer--;
					if (zoneEnemies == 0) {
						resetAlert();
					}
				}
			}
		} else {
			// loadPending is set by drawWorld at the peak of the fade-out. The player moves to the
			// linked entity's zone and position, the loading screen is drawn, and state 54
			// rebuilds the zone on the next paint.
			if (loadPending) {
				currentZone = entityZone[selectedEntity];
				Player.x = entityX[selectedEntity];
				Player.y = entityY[selectedEntity];
				drawFrame(true);
				graphics.setFont(smallFont);
				graphics.setColor(0, 255, 0);
				if (messageTimer != 0) {
					graphics.drawString(messageLines[0], 64, 41, 1 | 16);
					if (messageLines[1] != null) {
						graphics.drawString(messageLines[1], 64, 55, 1 | 16);
					}
				}
				graphics.setColor(255, 255, 0);
				graphics.drawString("载入......", 64, 66, 1 | 16);
				graphics.setColor(0, 255, 0);
				graphics.drawString("区域 " + (currentZone + 1) + " / " + zoneCount, 64, 86, 1 | 16);
				screenState = 54;
				return;
			}
			// State 54 sets fadeStep -5, so the level falls from 75 to 0 over 15 frames and then
			// control returns. Going out, from 5 in steps of 5, the fade reaches 75 after 14
			// frames.
			if (fadeLevel == 0) {
				selectedEntity = 255;
			}
		}
		updateCount++;
		// The mission ends when every objective bit is cleared or it has failed. State 10 keeps
		// drawing while both fade masks close in, 2 pixels a frame.
		if (missionFlags == 0 || missionFailed) {
			hudVisible = false;
			screenState = 10;
			fadeStep = 2;
			fadeLevel = 1;
			fadeMask = 3;
			missionElapsed = (System.currentTimeMillis() - missionStartTime) / 1000L;
			// Completing mission 1 or 2 unlocks the next mission on the list.
			if (!missionFailed && levelNumber <= 2) {
				levelUnlocked[levelNumber + 1] = true;
			}
		}
		tickCount++;
		if (messageTimer != 0) {
			messageTimer--;
		}
		// Defusing goes on only while key 0 stays held; any other key, or none, drops the active
		// bomb, and its countdown starts over next time.
		if (lastKey == KEY_NUM0) {
			updateBomb();
		} else {
			activeBomb = 255;
		}
	}

	/**
	 * Any sound still playing is stopped even when sound is off.
	 */
	private static void playSound(int index) {
		if (sound.getState() == Sound.SOUND_PLAYING) {
			sound.stop();
		}
		if (soundEnabled) {
			sound.init(soundData[index], Sound.FORMAT_TONE);
			sound.play(1);
		}
	}

	// Defusing: while 0 is held near a bomb the countdown runs; at zero the bomb is removed
	private static void updateBomb() {
		// Cleared here, so the count message below is skipped only when openDoor shows a
		// message during this call.
		pendingEvent = false;
		if (activeBomb == 255) {
			short entity = (short) findNearestEntity(Player.x + 8, Player.y + 8);
			if (entity != 255) {
				for (int i = 0; i < bombCount; i++) {
					if (bombEntity[i] == entity) {
						activeBomb = (short) i;
						// About five seconds of held key at one tick per 100 ms: an untimed bomb
						// (65535) gives 50+5 = 55 frames, a timer of 24 gives 54.
						fuseCountdown = (short) (50 + bombTimer[activeBomb] % 10);
						playSound(1);
						break;
					}
				}
			}

		}
		if (activeBomb != 255) {
			fuseCountdown--;
			if (fuseCountdown <= 0) {
				for (int k = 0; k < 4; k++) {
					short link = entityLinks[k][bombEntity[activeBomb]];
					if (link == 255) {
						continue;
					}
					for (int j = 0; j < doorCount; j++) {
						// Only doors whose sole link is this bomb are opened.
						if (doorEntity[j] == link && countLinks(link) == 1) {
							openDoor(j);
							break;
						}
					}

				}

				// Only a timed bomb gives back the ability to change zones.
				if (bombTimer[activeBomb] != 65535) {
					canAct = true;
				}
				unlinkEntity(bombEntity[activeBomb]);
				// Type 101 and bombEntity 255 remove the bomb from later zone rebuilds and from
				// drawing.
				entityType[bombEntity[activeBomb]] = 101;
				bombsLeft--;
				zoneBombs--;
				playSound(2);
				if (bombsLeft <= 0) {
					missionFlags &= 11;
				}
				if (zoneBombs <= 0) {
					objectiveFlags &= 11;
				}
				if (currentZone == zoneCount - 1 && objectiveFlags == 0 && missionFlags != 0) {
					setMessage("任务目标", "还有", null);
				} else if (bombsLeft == 0 && completionScreens[0] != 255) {
					showMessage(completionScreens[0]);
				} else {
					short entity = bombEntity[activeBomb];
					if (entityMessage[entity] >= 0) {
						showMessage(entityMessage[entity]);
					} else if (!pendingEvent) {
						setMessage("解除炸弹  " + (initialBombs - bombsLeft) + "/" + initialBombs, null, null);
					}
				}
				bombEntity[activeBomb] = 255;
				activeBomb = 255;
				return;
			}
			if (fuseCountdown >= 0) {
				// Shows the remaining whole seconds: 55 frames shows 5.
				setMessage("按住0键 - " + (fuseCountdown / 10), null, null);
			}
		}
	}

	static void clearScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
	}

	/**
	 * When a key handler has asked for it, makes the canvas current again before repainting.
	 */
	public void refreshDisplay() {
		if (repaintPending) {
			repaintPending = false;
			Display.getDisplay(r6Main.instance).setCurrent(this);
		}
		this.repaint();
	}

	public final void requestRepaint() {
		repaintPending = true;
	}

	/**
	 * Draws the text page starting at scriptPosition: '\n' ends each line and '^' ends the page,
	 * and each page must end with '\n' before its '^'. '~' is shown as '#'.
	 */
	private static void drawBriefing() {
		clearScreen();
		drawFrame(true);
		drawIcon(graphics, 0);
		int i = 34;
		// On the mission-end text, the lines start lower to leave room for a heading.
		if (returnScreen == 81) {
			System.gc();
			graphics.setFont(smallFont);
			graphics.setColor(255, 255, 0);
			graphics.drawString("任 务 完 成", 64, 75, 1 | 16);
			i = 92;
		}
		graphics.setFont(smallFont);
		graphics.setColor(0, 255, 0);
		int j = scriptPosition;
		while (scriptChars[j] != '^') {
			String s = "";
			for (; scriptChars[j] != '\n'; j++) {
				char ch = scriptChars[j];
				if (ch == '~') {
					s = s + '#';
				} else {
					s = s + ch;
				}
			}

			j++;
			if (s != null) {
				if (textCentered) {
					graphics.drawString(s, 64, i, 1 | 16);
				} else {
					graphics.drawString(s, 9, i, 4 | 16);
				}
			}
			i += 14;
		}
		graphics.setColor(0);
	}

	/**
	 * Bar width is 80 * i / 100, so 60 percent is 48 pixels wide.
	 */
	private static void drawLoading(int i) {
		clearScreen();
		drawFrame(false);
		if (i == 100) {
			resources[20] = null;
		}
		graphics.setFont(smallFont);
		graphics.setColor(0, 255, 0);
		graphics.drawString("载入......", 64, 85, 0x10 | 1);
		graphics.setColor(0xffff00);
		graphics.fillRect(24, 100, 80 * i / 100, 7);
	}

	/**
	 * The options overlay replaces the whole screen state while open, so the game does not advance
	 * during it.
	 */
	public void paint(Graphics g) {
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (optionsOpen) {
			graphics.setFont(smallFont);
			graphics.setColor(0x00ff00);
			graphics.drawRect(18, 23, 91, 85);
			graphics.setColor(0);
			graphics.fillRect(19, 24, 90, 84);
			graphics.setColor(0x00ff00);
			graphics.drawString("选项", 21, 26, 0x14);
			graphics.drawLine(19, 39, 109, 39);
			// Shows five entries around the cursor, wrapping around: on a 7-entry page with the
			// cursor at 0, the order is 5, 6, the highlighted 0, then 1 and 2.
			int i = menuCursor - 2;
			if (i < 0) {
				i += menuSizes[menuPage];
			}
			graphics.drawString(menuLabels[menuItems[menuPage][i]], 21, 42, 0x14);
			i = menuCursor - 1;
			if (i < 0) {
				i += menuSizes[menuPage];
			}
			graphics.drawString(menuLabels[menuItems[menuPage][i]], 21, 55, 0x14);
			i = menuCursor + 1;
			if (i >= menuSizes[menuPage]) {
				i -= menuSizes[menuPage];
			}
			graphics.drawString(menuLabels[menuItems[menuPage][i]], 21, 82, 0x14);
			i = menuCursor + 2;
			if (i >= menuSizes[menuPage]) {
				i -= menuSizes[menuPage];
			}
			graphics.drawString(menuLabels[menuItems[menuPage][i]], 21, 95, 0x14);
			graphics.fillRect(19, 68, 90, 14);
			graphics.setColor(0);
			graphics.drawString(menuLabels[menuItems[menuPage][menuCursor]], 21, 69, 0x14);
			graphics.setFont(smallFont);
			return;
		}
		switch (screenState) {
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				drawSplash(graphics);
				if ((globalTicks & 7L) < 4L) {
					drawSprite(graphics, 0, 105, 116, 0, 0, 1);
				}
				break;

			case 3:
				if (selectPressed) {
					levelNumber = (short) briefingChoice;
					screenState = 121;
					drawLoading(0);
				}
				break;

			case 6:
				// updateFrame may switch to loading or to mission end; then this frame skips
				// drawWorld.
				updateFrame();
				if (screenState == 6) {
					drawWorld();
				}
				break;

			case 10:
				drawWorld();
				// Once the fade has closed, the level is released and progress saved; then either
				// the failure screen or the results screen is drawn.
				if (loadPending) {
					resetLevelState();
					syncRecords(true);
					actionPressed = false;
					stateStartFrame = frameCount;
					hudVisible = false;
					if (missionFailed) {
						clearScreen();
						drawFrame(true);
						graphics.setColor(255, 0, 0);
						graphics.setFont(largeFont);
						graphics.drawString("任务失败", 64, 47, 0x10 | 1);
						graphics.setFont(smallFont);
						graphics.drawString(failMessages[failReason], 64, 77, 0x10 | 1);
						stateStartFrame = frameCount;
						screenState = 25;
						break;
					}
					playSound(7);
					screenState = 19;
					missionComplete = true;
					stateStartFrame = frameCount;
					actionPressed = false;
					clearScreen();
					drawFrame(true);
					System.gc();
					graphics.setFont(smallFont);
					graphics.setColor(255, 255, 0);
					graphics.drawString("任务完成", 64, 75, 0x10 | 1);
					graphics.setColor(0, 255, 0);
					int accuracy;
					// 12 hits from 20 shots gives 60; with no shots it is 0 rather than a division
					// by zero.
					if (totalShots != 0) {
						accuracy = 100 * hitCount / totalShots;
					} else {
						accuracy = 0;
					}
					graphics.drawString("时间：", 14, 87, 0x14);
					// 135 seconds shows as "02:15s", since formatTime pads to two digits.
					graphics.drawString(formatTime(missionElapsed / 60L) + ":" + formatTime(missionElapsed % 60L) + "s", 79, 87, 0x14);
					graphics.drawString("准确率：", 14, 100, 0x14);
					graphics.drawString(formatTime(accuracy) + "%", 79, 100, 0x14);
					graphics.drawString("敌人：", 14, 113, 0x14);
					graphics.drawString(formatTime(initialEnemies - enemiesLeft) + "/" + formatTime(initialEnemies), 79, 113, 0x14);
					drawIcon(graphics, 2);
				}
				break;

			case 19:
				if (!actionPressed && !confirmPressed) {
					break;
				}
				confirmPressed = false;
				missionComplete = false;
				// Shows the mission-end text, which returns to the medal screen (81) when left.
				openText(3, 81);
				break;

			case 25:
				// Moves on after a key press or after 29 frames, about three seconds.
				if (!confirmPressed && !actionPressed && frameCount - stateStartFrame < 29) {
					break;
				}
				openMissionSelect();
				break;

			case 53:
				if (actionPressed) {
					actionPressed = false;
					hudVisible = true;
					Player.moveDirection = -1;
					screenState = 6;
				} else {
					// Draws the paused world with the message box over it, one 14-pixel row per
					// line.
					drawWorld();
					int lineCount = 0;
					for (int j1 = 0; j1 < 5; j1++) {
						if (messageLines[j1] != null) {
							lineCount++;
						}
					}

					graphics.setColor(0);
					graphics.fillRect(5, 20, 118, lineCount * 14 + 5);
					graphics.setColor(0, 255, 0);
					graphics.drawRect(5, 20, 118, lineCount * 14 + 5);
					graphics.setFont(smallFont);
					graphics.setColor(0, 255, 0);
					int y = 24;
					for (int i2 = 0; i2 < 5; i2++) {
						if (messageLines[i2] != null) {
							graphics.setColor(0, 255, 0);
							graphics.drawString(messageLines[i2], 8, y, 0x14);
							y += 14;
						}
					}

				}
				break;

			case 54:
				// Rebuilds the new zone, then starts the fade-in with the top and bottom bars.
				initLevel();
				fadeStep = -5;
				fadeMask = 2;
				loadPending = false;
				screenState = 6;
				break;

			case 71:
				// Keys are accepted only after the intro has been up for 9 frames. The mission
				// clock starts when it is dismissed.
				if (actionPressed && frameCount - stateStartFrame >= 9) {
					confirmPressed = false;
					actionPressed = false;
					screenState = 6;
					setMenuPage(1);
					missionStartTime = System.currentTimeMillis();
				}
				break;

			case 81:
				if (confirmPressed || actionPressed) {
					actionPressed = false;
					confirmPressed = false;
					openMissionSelect();
				}
				break;

			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
				// One load step per frame so the bar can be repainted between steps; 105 finishes
				// on the title screen.
				loadStep();
				drawLoading(loadProgress);
				if (screenState == 105) {
					showTitle();
				} else {
					screenState++;
				}
				break;

			// Mission loading is split over 121, 122 and 123 so the loading bar is painted between
			// the heavy steps.
			case 121:
				hudVisible = false;
				lastKey = 0L;
				loadPending = false;
				resetLevelState();
				drawLoading(10);
				screenState = 122;
				break;

			case 122:
				startGame();
				drawLoading(100);
				screenState = 123;
				break;

			case 123:
				Runtime.getRuntime().gc();
				openText(2, 71);
				break;

			case 208: // logo image
				if (logoImage == null) {
					// Opens the /g stream here; loadStep reads the palette from it in state 100.
					stream = "a".getClass().getResourceAsStream("/g");
					try {
						logoImage = Image.createImage("/logo");
					} catch (Exception e) {
					}
					System.gc();
				}
				graphics.drawImage(logoImage, 64, 64, 2 | 1);
				// The logo shows for 10 frames and the notice screen for 20 before loading begins.
				if (frameCount - stateStartFrame >= 10) {
					stateStartFrame = frameCount;
					logoImage = null;
					screenState = 209;
				}
				break;

			case 209: // copyright text
				clearScreen();
				graphics.setFont(smallFont);
				graphics.setColor(0, 255, 0);
				graphics.drawString("2003 星辰游戏", 64, 5, 1 | 16);
				graphics.drawString("版权所有，Studioware及", 64, 18, 1 | 16);
				graphics.drawString("星辰游戏的标志均为星", 64, 31, 1 | 16);
				graphics.drawString("辰游戏的注册商标。", 64, 44, 1 | 16);
				graphics.drawString("彩虹六号: 盾牌行动", 64, 57, 1 | 16);
				graphics.drawString("是Blue Harbor 在美国和", 64, 70, 1 | 16);
				graphics.drawString("其它国家执照商标", 64, 83, 1 | 16);
				graphics.drawString("Blue Harbor 娱乐有限", 64, 96, 1 | 16);
				graphics.drawString("为Northwind下属企业", 64, 109, 1 | 16);
				if (frameCount - stateStartFrame >= 20) {
					stateStartFrame = frameCount;
					screenState = 100;
				}
				break;

			default:
				break;
		}
		// Counts the mute after an alert down once per paint.
		if (soundCooldown > 0 && --soundCooldown == 0) {
			soundEnabled = true;
		}
		globalTicks++;
	}

	/**
	 * In play, movement keys set a direction 0-7 that updateFrame reads. On other screens the same
	 * keys move through lists and text pages. While the options menu is open, keys go to the menu
	 * branch.
	 */
	protected void keyPressed(int i) {
		boolean leaveText = false;
		int direction = -1;
		if (i == -10) {
			confirmPressed = true;
		}
		if (missionComplete) {
			actionPressed = true;
		}
		// This key stops the game loop, which then ends the application.
		if (i == -12) {
			running = false;
			return;
		}
		// Movement to the right is ignored during a fade.
		if (screenFlashing && i == KEY_NUM6) {
			return;
		}
		repaintPending = true;
		if (!optionsOpen) {
			switch (i) {
				case -62:
				case -4:
				case KEY_NUM6:
					if (screenState == 6) {
						direction = 2;
					}
					break;

				case -61:
				case -3:
				case KEY_NUM4:
					if (screenState == 6) {
						direction = 6;
					}
					break;

				case -7:
				case -6:
					if (hudVisible) {
						if (screenState == 2) {
							drawSplash(graphics);
						}
						drawIcon(graphics, 1);
						optionsOpen = true;
						menuCursor = 0;
						break;
					}
					// On a text page this soft key leaves it. On the mission list one soft key
					// selects and the other returns to the title.
					leaveText = screenState == 17;
					if (screenState == 3) {
						if (i == -6) {
							selectPressed = true;
							break;
						}
						showTitle();
					}
					break;

				case -2:
				case KEY_NUM8:
					if (screenState == 6) {
						direction = 4;
					} else if (screenState == 3) {
						// Moves down only into an unlocked mission, up to mission 3.
						if (briefingChoice < 3 && levelUnlocked[briefingChoice + 1]) {
							briefingChoice++;
						}
						showTaskSelect();
					} else if (screenState == 17) {
						// Jumps past the next '^' and the '\n' after it. A '$' there marks the end
						// of the section, and the text is left.
						for (; scriptPosition < textLength; scriptPosition++) {
							if (scriptChars[scriptPosition] == '^') {
								scriptPosition += 2;
								break;
							}
						}

						if (scriptChars[scriptPosition] == '$') {
							leaveText = true;
						} else {
							drawBriefing();
						}
					}
					break;

				case -1:
				case KEY_NUM2:
					if (screenState == 6) {
						direction = 0;
					} else if (screenState == 3) {
						if (briefingChoice > 1 && levelUnlocked[briefingChoice - 1]) {
							briefingChoice--;
						}
						showTaskSelect();
					} else if (screenState == 17) {
						// Stepping back onto a '\n' means the page start, so the scan runs back to
						// the previous '^' or '$' and starts just after it; otherwise the position
						// is restored.
						scriptPosition--;
						if (scriptPosition > 0 && scriptChars[scriptPosition] == '\n') {
							scriptPosition -= 2;
							for (; scriptPosition >= 0 && scriptChars[scriptPosition] != '^' && scriptChars[scriptPosition] != '$'; scriptPosition--) {
							}

							if (scriptPosition >= 0) {
								if (scriptChars[scriptPosition] == '^') {
									scriptPosition += 2;
								} else if (scriptChars[scriptPosition] == '$') {
									scriptPosition++;
								}
							} else {
								scriptPosition = 0;
							}
						} else {
							scriptPosition++;
						}
						drawBriefing();
					}
					break;

				case KEY_POUND:
					if (screenState == 6) {
						if (!observeMode) {
							observeMode = true;
						} else {
							observeMode = false;
							cameraTargetX = Player.x - 64;
							cameraTargetY = Player.y - 56;
						}
					}
					break;

				case KEY_STAR:
					if (screenState == 6) {
						// Cycles the weapon down through 2, 1, 0; weapon 2 is skipped unless the
						// sniper reward is unlocked.
						if (i == KEY_STAR) {
							Player.weapon--;
							if (Player.weapon < 0) {
								Player.weapon = 2;
								if (!sniperUnlocked) {
									Player.weapon = 1;
								}
							}
						} else {
							Player.weapon++;
							if (Player.weapon > 2) {
								Player.weapon = 0;
							}
							if (!sniperUnlocked && Player.weapon == 2) {
								Player.weapon = 0;
							}
						}
					}
					break;

				case KEY_NUM0:
					if (screenState == 6) {
						openLinkedDoors(true);
					}
					break;

				case KEY_NUM1:
					if (screenState == 6) {
						direction = 7;
					}
					break;

				case KEY_NUM3:
					if (screenState == 6) {
						direction = 1;
					}
					break;

				case KEY_NUM5:
					if (observeMode) {
						observeMode = false;
						cameraTargetX = Player.x - 64;
						cameraTargetY = Player.y - 56;
					} else if (screenState == 6 && !screenFlashing && !loadingLevel && !openLinkedDoors(false)) {
						Player.fire();
					} else if (screenState == 3) {
						selectPressed = true;
					}
					break;

				case KEY_NUM7:
					if (screenState == 6) {
						direction = 5;
					}
					break;

				case KEY_NUM9:
					if (screenState == 6) {
						direction = 3;
					}
					break;

				default:
					break;
			}
			if (screenState == 6 && direction >= 0) {
				Player.moveDirection = direction;
				if (!observeMode) {
					Player.facing = direction;
				}
			}
			lastKey = i;
			// Only these keys count as dismissing on the results, failure, medal, intro and pop-up
			// screens.
			if ((screenState == 19 || screenState == 25 || screenState == 81) && i == -7 || screenState == 71 || screenState == 53 && (i == KEY_NUM5 || i == -7 || i == -6)) {
				actionPressed = true;
			}
			// Leaving a text page goes back to returnScreen and restores that screen's menu page,
			// in-game or title.
			if (leaveText || menuBackPending || screenState == 17 && confirmPressed) {
				if (returnScreen == 6) {
					setMenuPage(1);
				} else {
					setMenuPage(0);
				}
				screenState = returnScreen;
				resources[20] = null;
				menuBackPending = false;
				confirmPressed = false;
				int pos = 0;
				switch (screenState) {
					case 2:
						showTitle();
						break;

					case 3:
						openMissionSelect();
						break;

					case 71:
						drawWorld();
						graphics.setColor(0);
						graphics.fillRect(6, 11, 115, 49);
						graphics.setFont(smallFont);
						graphics.setColor(0, 255, 0);
						graphics.drawString(zoneNames[levelNumber - 1], 12, 14, 20);
						graphics.drawRect(7, 12, 114, 48);
						graphics.drawLine(7, 27, 121, 27);
						String line1 = "";
						String line2 = "";
						// Skips the first line of the mission's objectives section and shows the
						// next two lines in the intro box.
						for (pos = scriptOffsets[(levelNumber - 1) * 3 + 4]; scriptChars[pos] != '\n'; pos++) {
						}
						for (pos++; scriptChars[pos] != '\n'; line1 = line1 + scriptChars[pos++]) {
						}
						for (pos++; scriptChars[pos] != '\n' && scriptChars[pos] != '^'; line2 = line2 + scriptChars[pos++]) {
						}
						graphics.drawString(line1, 9, 31, 20);
						graphics.drawString(line2, 9, 46, 20);
						screenState = 71;
						stateStartFrame = frameCount;
						actionPressed = false;
						hudVisible = false;
						break;

					case 81:
						showMedal();
						break;

					default:
						break;
				}
			}
		} else {
			switch (i) {
				case -7:
				case -6:
				case KEY_NUM5:
					boolean keepOpen = false;
					switch (menuItems[menuPage][menuCursor]) {
						case 1:
							openMissionSelect();
							break;

						case 2:
							resources[20] = null;
							screenState = 121;
							break;

						case 3:
						case 4:
							// 7 minus the entry swaps label 3 and label 4, and the result is
							// copied to the in-game page, so both menus show the same sound
							// setting.
							menuItems[1][3] = menuItems[0][2] = (byte) (7 - menuItems[0][2]);
							soundEnabled = menuItems[0][2] == 4;
							if (!soundEnabled) {
								soundCooldown = -1;
								if (sound.getState() == Sound.SOUND_PLAYING) {
									sound.stop();
								}
							}
							keepOpen = true;
							break;

						case 5:
							menuBackPending = true;
							openText(4, screenState);
							break;

						case 6:
							openText(0, screenState);
							break;

						case 7:
							running = false;
							syncRecords(true);
							break;

						case 8:
							resetLevelState();
							showTitle();
							break;

						case 10:
							openText(1, screenState);
							break;

						case 11:
						case 12:
						case 13:
							// Difficulty entries cycle 11, 12, 13. A locked level wraps back to
							// 11: without the armor reward, 11 goes to 12 and then straight back
							// to 11.
							menuItems[0][1]++;
							if (menuItems[0][1] > 13 || menuItems[0][1] == 12 && !armorUnlocked || menuItems[0][1] == 13 && !eliteUnlocked) {
								menuItems[0][1] = 11;
							}
							difficulty = (byte) (menuItems[0][1] - 11);
							keepOpen = true;
							break;

						default:
							break;
					}
					// Setting changes keep the menu open and are saved at once; other choices
					// close it.
					if (!keepOpen) {
						optionsOpen = false;
					} else {
						syncRecords(true);
					}
					break;

				case -2:
				case KEY_NUM8:
					menuCursor++;
					if (menuCursor >= menuSizes[menuPage]) {
						menuCursor = 0;
					}
					break;

				case -1:
				case KEY_NUM2:
					menuCursor--;
					if (menuCursor < 0) {
						menuCursor = (byte) (menuSizes[menuPage] - 1);
					}
					break;

				default:
					break;
			}
		}
		repaintPending = false;
	}

	/**
	 * Releasing any key stops movement and, through lastKey, stops defusing.
	 */
	protected void keyReleased(int i) {
		if (!optionsOpen) {
			lastKey = 0L;
			if (screenState == 6) {
				Player.moveDirection = -1;
			}
		}
	}

	/**
	 * Draw order: zone image, doors, bombs, downed actors, live actors, the player, shots, then
	 * overlays. Door animations, bomb timers and the fade advance here, once per drawn frame.
	 */
	private static void drawWorld() {
		graphics.drawImage(mapImage, -cameraX, -cameraY, 20);
		for (int i = 0; i < doorCount; i++) {
			if (currentZone == doorZone[i]) {
				// Door frames are state / 2 of 3 stacked frames. States 1-4 advance one per drawn
				// frame until 5.
				drawSprite(graphics, 15 + doorType[i], doorX[i] - cameraX, doorY[i] - cameraY, doorState[i] >> 1, 0, 3);
				if (doorState[i] > 0 && doorState[i] < 5) {
					doorState[i]++;
				}
			}
		}

		for (int j = 0; j < bombCount; j++) {
			if (bombEntity[j] != 255) {
				drawSprite(graphics, 9, bombX[j] - cameraX - 5, bombY[j] - cameraY - 4, frameCount / 4 & 1, 0, 2);
				if (bombTimer[j] != 65535) {
					// A timed bomb that reaches zero fails the mission.
					if (bombTimer[j] == 0) {
						missionFailed = true;
						failReason = 0;
					} else {
						bombTimer[j]--;
					}
				}
			}
		}

		// Bodies are drawn first so live actors appear on top of them.
		for (int k = 0; k < actorCount; k++) {
			if (actors[k].type == 100) {
				actors[k].draw();
			}
		}

		for (int l = 0; l < actorCount; l++) {
			if (actors[l].type != 100) {
				actors[l].draw();
			}
		}

		Player.draw();
		for (int i1 = 0; i1 < 10; i1++) {
			if (projectileStartX[i1] > 0) {
				if (projectileShooter[i1] == 255) {
					// Player shots are orange and enemy shots yellow, drawn from the previous
					// position to the current one.
					graphics.setColor(0xff530d);
				} else {
					graphics.setColor(255, 255, 0);
				}
				graphics.drawLine(projectileX[i1] - cameraX, projectileY[i1] - cameraY, projectilePrevX[i1] - cameraX, projectilePrevY[i1] - cameraY);
			}
		}

		graphics.setColor(0);
		screenFlashing = false;
		graphics.setFont(smallFont);
		if (detected) {
			graphics.setColor(255, 0, 0);
			if ((globalTicks & 7L) < 4L) {
				graphics.drawString("被发现", 64, 1, 1 | 16);
			}
			graphics.drawLine(42, 14, 42 + alertTimer, 14);
			graphics.drawLine(42, 15, 42 + alertTimer, 15);
		}
		for (int l1 = 0; l1 < bombCount; l1++) {
			if (bombEntity[l1] != 255 && bombTimer[l1] != 65535) {
				graphics.setColor(0);
				graphics.fillRect(bombX[l1] - cameraX - 5, bombY[l1] - cameraY - 18, 17, 12);
				graphics.setColor(255, 0, 0);
				// Shows the timer divided by 10: 24 shows as "02".
				graphics.drawString(formatTime(bombTimer[l1] / 10), bombX[l1] - cameraX - 3, bombY[l1] - cameraY - 16, 20);
			}
		}

		if (fadeLevel > 0 && !loadPending) {
			screenFlashing = true;
			observeMode = false;
			if ((fadeMask & 1) > 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, fadeLevel, 128);
				graphics.fillRect(128 - fadeLevel, 0, fadeLevel, 128);
			}
			if ((fadeMask & 2) > 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, fadeLevel);
				graphics.fillRect(0, 128 - fadeLevel, 128, fadeLevel);
			}
			// Going out, loadPending is set once the bars pass 70 pixels and growth stops; going
			// in, the negative step shrinks them until fadeLevel reaches 0.
			if (fadeStep > 0 && fadeLevel > 70) {
				loadPending = true;
			} else {
				fadeLevel += fadeStep;
			}
		}
		// The HUD (health, weapon, ammo) is drawn only when no fade, message or observe mode is
		// active.
		if (!screenFlashing && messageTimer == 0 && !observeMode) {
			graphics.setColor(0);
			graphics.fillRect(0, 112, 128, 16);
			graphics.setColor(0, 255, 0);
			graphics.drawRect(0, 112, 127, 15);
			graphics.drawRect(0, 112, 35, 15);
			graphics.drawLine(88, 112, 88, 127);
			graphics.setFont(smallFont);
			graphics.setColor(0xffffff);
			drawSprite(graphics, 13, 3, 116, 0, 0, 1);
			String s;
			if (Player.health == 100) {
				s = "" + Player.health;
			} else {
				s = " " + Player.health;
			}
			graphics.drawString(s, 13, 116, 20);
			drawSprite(graphics, 14, 93, 116, 0, 0, 1);
			graphics.drawString("" + Player.ammo[Player.weapon], 107, 116, 20);
			drawSprite(graphics, 10 + Player.weapon, 37, 114, 0, 0, 1);
			drawIcon(graphics, 1);
		}
		if (!screenFlashing && messageTimer != 0) {
			int lineCount = 0;
			for (int j2 = 0; j2 < 3; j2++) {
				if (messageLines[j2] != null) {
					lineCount++;
				}
			}

			// The box is anchored to the bottom: with two lines the text starts at 128 - 28 - 2 =
			// 98.
			int y = 128 - 14 * lineCount - 2;
			if (lineCount == 1) {
				graphics.setColor(0);
				graphics.fillRect(0, y - 4, 128, 14 * lineCount + 6);
				graphics.setColor(0, 255, 0);
				graphics.drawRect(0, y - 5, 127, 14 * lineCount + 6);
				y--;
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, y - 2, 128, 14 * lineCount + 3);
				graphics.setColor(0, 255, 0);
				graphics.drawRect(0, y - 3, 127, 14 * lineCount + 3);
				y++;
			}
			graphics.setFont(smallFont);
			graphics.setColor(0, 255, 0);
			for (int l2 = 0; l2 < 3; l2++) {
				if (messageLines[l2] != null) {
					graphics.setColor(0, 255, 0);
					graphics.drawString(messageLines[l2], 64, y, 1 | 16);
					y += 14;
				}
			}

		}
		graphics.setColor(0);
		if (observeMode) {
			graphics.setColor(0x2aff00);
			graphics.setClip(0, 0, 128, 128);
			graphics.drawLine(1, 1, 15, 1);
			graphics.drawLine(1, 1, 1, 15);
			graphics.drawLine(112, 1, 126, 1);
			graphics.drawLine(126, 1, 126, 15);
			graphics.drawLine(1, 112, 1, 126);
			graphics.drawLine(1, 126, 15, 126);
			graphics.drawLine(112, 126, 126, 126);
			graphics.drawLine(126, 112, 126, 126);
			graphics.drawLine(48, 16, 78, 16);
			graphics.drawLine(48, 16, 48, 18);
			graphics.drawLine(79, 16, 79, 18);
			graphics.drawLine(48, 111, 79, 111);
			graphics.drawLine(48, 109, 48, 111);
			graphics.drawLine(79, 109, 79, 111);
			graphics.drawLine(16, 48, 16, 79);
			graphics.drawLine(16, 48, 18, 48);
			graphics.drawLine(16, 79, 18, 79);
			graphics.drawLine(111, 48, 111, 79);
			graphics.drawLine(109, 48, 111, 48);
			graphics.drawLine(109, 79, 111, 79);
			graphics.setFont(smallFont);
			if ((globalTicks & 7L) < 4L) {
				graphics.drawString("观察模式", 64, 22, 1 | 16);
			}
			graphics.drawRect(48, 48, 31, 31);
			directGraphics.setARGBColor(0x7700ff00);
			graphics.fillRect(49, 49, 30, 30);
		}
	}

	/**
	 * Missions 1-3 are listed 14 pixels apart, with locked ones shown by a placeholder label and a
	 * box around briefingChoice.
	 */
	private static void showTaskSelect() {
		clearScreen();
		drawFrame(true);
		graphics.setFont(smallFont);
		graphics.setColor(255, 255, 0);
		graphics.drawString("选择任务:", 64, 45, 0x10 | 1);
		int j = 50;
		graphics.setColor(0, 255, 0);
		graphics.setClip(0, 0, 128, 128);
		for (int i = 1; i < 4; i++) {
			if (levelUnlocked[i]) {
				graphics.drawString(missionNames[i - 1], 64, j + i * 14, 16 | 1);
			} else {
				graphics.drawString("不可用", 64, j + i * 14, 16 | 1);
			}
			if (briefingChoice == i) {
				graphics.drawRect(23, j + i * 14 - 2, 81, 14);
			}
		}

		graphics.setColor(255, 255, 0);
		graphics.drawString("选择", 8, 111, 20);
		graphics.drawString("返回", 98, 111, 20);
	}

	/**
	 * Repaints and waits for paint to finish (serviceRepaints), then yields until 100 ms have
	 * passed since the frame started. While a key is being handled, the frame and frameCount are
	 * skipped.
	 */
	public void run() {
		frameCount = 0;
		while (running) {
			long startTime = System.currentTimeMillis();
			if (!repaintPending) {
				frameCount++;
				this.repaint();
				this.serviceRepaints();
			}
			while (System.currentTimeMillis() - startTime < 100L) {
				Thread.yield();
			}

		}

		r6Main.instance.destroyApp(true);
	}

	/**
	 * Resets the cursor and updates the sound and difficulty entries to match the current
	 * settings.
	 */
	private static void setMenuPage(int page) {
		menuPage = (byte) page;
		menuCursor = 0;
		hudVisible = true;
		if (soundEnabled) {
			menuItems[0][2] = 4;
			menuItems[1][3] = 4;
		} else {
			menuItems[0][2] = 3;
			menuItems[1][3] = 3;
		}
		menuItems[0][1] = (byte) (11 + difficulty);
	}

	/**
	 * Pads to two digits by printing tens and units separately: 7 gives "07", 125 gives "125".
	 */
	public static String formatTime(long value) {
		return "" + value / 10L + value % 10L;
	}

	/**
	 * Always starts on mission 1 with no selection pending.
	 */
	private static void openMissionSelect() {
		briefingChoice = 1;
		selectPressed = false;
		screenState = 3;
		hudVisible = false;
		resources[20] = null;
		showTaskSelect();
	}

	/**
	 * Sections 0 and 1 are general; 2 and up are per mission, offset by (levelNumber - 1) * 3.
	 * Section 1 is centred.
	 */
	private static void openText(int i, int j) {
		returnScreen = j;
		hudVisible = false;
		actionPressed = false;
		if (i >= 2) {
			scriptPosition = scriptOffsets[(levelNumber - 1) * 3 + i];
		} else {
			scriptPosition = scriptOffsets[i];
		}
		screenState = 17;
		textCentered = i == 1;
		drawBriefing();
	}

	private static void showMedal() {
		boolean armorReward = false;
		boolean eliteReward = false;
		boolean sniperReward = false;
		// Mission L sets bit 1 << L, so missions 1, 2 and 3 give 2, 4 and 8, and all three give
		// 14.
		byte previousMedals = medalBits[difficulty];
		medalBits[difficulty] |= 1 << levelNumber;
		byte medals = medalBits[difficulty];
		// Once this difficulty's reward is unlocked, the medal screen is skipped.
		if (armorUnlocked && difficulty == 0 || eliteUnlocked && difficulty == 1 || sniperUnlocked && difficulty == 2) {
			openMissionSelect();
			return;
		}
		// Completing all three at difficulty 0, 1 or 2 unlocks the armor, elite and sniper rewards
		// respectively.
		if (medals == 14) {
			switch (difficulty) {
				case 0:
					armorReward = true;
					armorUnlocked = true;
					break;

				case 1:
					eliteReward = true;
					eliteUnlocked = true;
					break;

				case 2:
					sniperReward = true;
					sniperUnlocked = true;
					break;

				default:
					break;
			}
		}
		syncRecords(true);
		clearScreen();
		drawFrame(true);
		drawIcon(graphics, 2);
		graphics.setFont(smallFont);
		graphics.setColor(0, 255, 0);
		boolean newMedal = false;
		if ((medals & 2) != 0) {
			if ((previousMedals & 2) == 0) {
				newMedal = true;
			}
			drawSprite(graphics, 19, 43, 40, 0, 0, 1);
		} else {
			graphics.drawRect(43, 40, 7, 15);
		}
		if ((medals & 4) != 0) {
			if ((previousMedals & 4) == 0) {
				newMedal = true;
			}
			drawSprite(graphics, 19, 59, 40, 0, 0, 1);
		} else {
			graphics.drawRect(59, 40, 7, 15);
		}
		if ((medals & 8) != 0) {
			if ((previousMedals & 8) == 0) {
				newMedal = true;
			}
			drawSprite(graphics, 19, 75, 40, 0, 0, 1);
		} else {
			graphics.drawRect(75, 40, 7, 15);
		}
		if (!newMedal) {
			graphics.drawString("得到三枚勋章可", 64, 60, 1 | 16);
			graphics.drawString("有特殊的奖励。", 64, 78, 1 | 16);
		} else if (medals == 14) {
			graphics.drawString("得到三枚勋章获", 64, 60, 1 | 16);
			graphics.drawString("得了特殊的奖励", 64, 75, 1 | 16);
			graphics.drawString("", 64, 80, 1 | 16);
			graphics.setColor(255, 0, 0);
			if (armorReward) {
				graphics.drawString("盔甲和熟练模", 64, 90, 1 | 16);
				graphics.drawString("式可以用了。", 64, 108, 1 | 16);
				graphics.drawString("", 64, 116, 1 | 16);
			}
			if (eliteReward) {
				graphics.drawString("精英模式", 64, 100, 1 | 16);
				graphics.drawString("可以用了。", 64, 110, 1 | 16);
			}
			if (sniperReward) {
				graphics.drawString("狙击枪", 64, 100, 1 | 16);
				graphics.drawString("可以用了。", 64, 110, 1 | 16);
			}
		} else {
			graphics.drawString("得到一枚勋章！", 64, 60, 1 | 16);
			graphics.drawString("三枚勋章会有", 64, 78, 1 | 16);
			graphics.drawString("特殊的奖励。", 64, 96, 1 | 16);
		}
		screenState = 81;
		actionPressed = false;
		hudVisible = false;
	}

	private static void showTitle() {
		setMenuPage(0);
		screenState = 2;
		playSound(0);
		System.gc();
	}

	private static void drawFrame(boolean unused) {
		graphics.setColor(0, 255, 0);
		graphics.drawRect(0, 0, 127, 127);
		graphics.drawRect(5, 31, 117, 93);
	}

	/**
	 * Keeps one 6-byte record: a flags byte (1 mission 2, 2 mission 3, 4 armor, 8 elite, 16
	 * sniper), the three medal bytes, sound and difficulty. Saving overwrites the first record
	 * found or adds one. Any exception drops the operation.
	 */
	public static final void syncRecords(boolean save) {
		byte data[] = new byte[6];
		try {
			RecordStore recordstore = RecordStore.openRecordStore("R6", true);
			RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
			if (save) {
				data[0] = (byte) ((levelUnlocked[2] ? 1 : 0) | (levelUnlocked[3] ? 2 : 0) | (armorUnlocked ? 4 : 0) | (eliteUnlocked ? 8 : 0) | (sniperUnlocked ? 16 : 0));
				data[1] = medalBits[0];
				data[2] = medalBits[1];
				data[3] = medalBits[2];
				data[4] = soundEnabled ? (byte) 1 : (byte) 0;
				data[5] = difficulty;
				if (recordenumeration.hasNextElement()) {
					recordstore.setRecord(recordenumeration.nextRecordId(), data, 0, 6);
				} else {
					recordstore.addRecord(data, 0, 6);
				}
			} else if (recordenumeration.hasNextElement()) {
				byte record[] = recordstore.getRecord(recordenumeration.nextRecordId());
				levelUnlocked[2] = (record[0] & 1) != 0;
				levelUnlocked[3] = (record[0] & 2) != 0;
				armorUnlocked = (record[0] & 4) != 0;
				eliteUnlocked = (record[0] & 8) != 0;
				sniperUnlocked = (record[0] & 0x10) != 0;
				medalBits[0] = record[1];
				medalBits[1] = record[2];
				medalBits[2] = record[3];
				soundEnabled = (record[4] & 1) != 0;
				// Updates both menus' sound entries to match the loaded setting.
				menuItems[1][3] = menuItems[0][2] = (byte) (soundEnabled ? 4 : 3);
				difficulty = record[5];
			}
			recordstore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Each offset after the first points just past the next '$': "ab$cd$" gives 0, 3 and 6. The
	 * text is kept as a char array, and the string is dropped.
	 */
	public static void splitBriefing() {
		int start = 0;
		scriptChars = briefingText.toCharArray();
		briefingText = null;
		System.gc();
		scriptOffsets[0] = 0;
		for (int j = 1; j < 11; j++) {
			int k;
			for (k = start; k < scriptChars.length && scriptChars[k] != '$'; k++) {
			}
			k++;
			start = k;
			scriptOffsets[j] = (short) k;
		}

		textLength = scriptChars.length;
	}

	/**
	 * Draws a small green triangle: 1 at the bottom right, 2 a little further left, and any other
	 * value at the bottom centre.
	 */
	public static void drawIcon(Graphics graphics, int icon) {
		if (icon == 1) {
			DirectUtils.getDirectGraphics(graphics).fillTriangle(120, 123, 123, 126, 126, 123, 0xff00ff00);
		} else if (icon == 2) {
			DirectUtils.getDirectGraphics(graphics).fillTriangle(116, 120, 118, 123, 120, 120, 0xff00ff00);
		} else {
			DirectUtils.getDirectGraphics(graphics).fillTriangle(62, 120, 64, 123, 66, 120, 0xff00ff00);
		}
	}

	/**
	 * If the game is hidden during play, sound is muted and the options menu is opened, so play
	 * stays paused until the player resumes.
	 */
	protected void hideNotify() {
		if (screenState == 6) {
			soundEnabled = false;
			optionsOpen = true;
		}
	}

	protected void showNotify() {
		// Restores sound from the menu setting, since hideNotify may have turned it off.
		soundEnabled = menuItems[0][2] == 4;
	}

	/**
	 * Draws the title screen text in bold fonts, created on each call.
	 */
	void drawSplash(Graphics graphics) {
		graphics.setColor(0, 255, 0);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		graphics.drawString("彩虹六号", 20, 35, 0);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.drawString("盾牌行动", 55, 55, 0);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(0xffffff);
		graphics.drawString("(c)Studioware 2003", 15, 115, 0);
	}

}
