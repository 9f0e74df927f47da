/**
 * The one player of a game, all static: position in the current 192x192 zone, weapons, health,
 * and the current zone's obstacles and trigger areas.
 */
class Player {

	static int x;
	static int y;
	static int weapon;
	static int ammo[] = new int[4];
	static int health;
	static int facing;
	static int moveDirection = -1;
	static int hitCooldown;
	static int stepCount;
	/**
	 * Pixels walked per frame, along each axis of the direction.
	 */
	static final int STEP = 4;
	// Rectangles x, y, width, height: obstacles block, clear areas (opened doors) override them.
	private static int obstacles[][] = new int[256][];
	private static int obstacleCount;
	private static int clearAreas[][] = new int[15][];
	private static int clearCount;
	// Trigger areas of the current zone, with their trigger indices.
	private static int areas[][] = new int[50][];
	private static int areaTrigger[] = new int[50];
	private static int areaCount;

	/**
	 * Forgets the last zone's obstacles, open doors and trigger areas.
	 */
	static void reset() {
		obstacleCount = 0;
		clearCount = 0;
		areaCount = 0;
	}

	static void addObstacle(int x, int y, int w, int h) {
		obstacles[obstacleCount++] = new int[] { x, y, w, h };
	}

	/**
	 * An opened door: its area stops blocking.
	 */
	static void addClearArea(int x, int y, int w, int h) {
		clearAreas[clearCount++] = new int[] { x, y, w, h };
	}

	/**
	 * Trigger i lies in the area from (x, y) spanning dx by dy; either may be negative.
	 */
	static void addTrigger(int i, int x, int y, int dx, int dy) {
		areas[areaCount] = new int[] { Math.min(x, x + dx), Math.min(y, y + dy), Math.abs(dx), Math.abs(dy) };
		areaTrigger[areaCount++] = i;
	}

	/**
	 * The trigger whose area holds the point, or 63 for none.
	 */
	static int triggerAt(int x, int y) {
		for (int i = 0; i < areaCount; i++) {
			if (inside(areas[i], x, y)) {
				return areaTrigger[i];
			}
		}
		return 63;
	}

	private static boolean inside(int r[], int x, int y) {
		return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
	}

	/**
	 * Whether the point is inside the zone and free of obstacles.
	 */
	static boolean canMoveTo(int x, int y) {
		if (x < 0 || y < 0 || x >= 192 || y >= 192) {
			return false;
		}
		for (int i = 0; i < clearCount; i++) {
			if (inside(clearAreas[i], x, y)) {
				return true;
			}
		}
		for (int i = 0; i < obstacleCount; i++) {
			if (inside(obstacles[i], x, y)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the 16x19 player fits at (x, y): the whole box inside the zone, its feet free.
	 */
	private static boolean fits(int x, int y) {
		if (x < 0 || y < 0 || x + 16 > 192 || y + 19 > 192) {
			return false;
		}
		for (int i = 2; i <= 14; i += 6) {
			if (!canMoveTo(x + i, y + 12) || !canMoveTo(x + i, y + 18)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * One play frame: walks one step in moveDirection unless blocked; observe mode only pans.
	 */
	static void update() {
		if (hitCooldown > 0) {
			hitCooldown--;
		}
		if (moveDirection < 0 || GameCanvas.observeMode) {
			return;
		}
		int nx = x + GameCanvas.directions[moveDirection][0] * STEP;
		int ny = y + GameCanvas.directions[moveDirection][1] * STEP;
		if (fits(nx, ny)) {
			x = nx;
			y = ny;
			stepCount++;
		}
	}

	/**
	 * Fires the current weapon from its muzzle in the facing direction, when it has ammo and its
	 * delay has passed.
	 */
	static void fire() {
		long now = System.currentTimeMillis();
		if (ammo[weapon] <= 0 || now - GameCanvas.lastFireTime < GameCanvas.fireDelay) {
			return;
		}
		GameCanvas.lastFireTime = now;
		ammo[weapon]--;
		GameCanvas.totalShots++;
		byte direction[] = GameCanvas.directions[facing];
		GameCanvas.fireProjectile(x + GameCanvas.muzzleX[weapon][facing], y + GameCanvas.muzzleY[weapon][facing], 8, direction[0] * 8, direction[1] * 8, 255);
	}

	/**
	 * Sprite 1 holds two walking frames for each of the eight facings.
	 */
	static void draw() {
		GameCanvas.drawSprite(GameCanvas.graphics, 1, x - GameCanvas.cameraX, y - GameCanvas.cameraY, facing * 2 + (stepCount >> 1 & 1), 0, 16);
	}
}
