/**
 * One actor slot of the current zone: an enemy (types 1-3), a hostage (4), a body (100) or an
 * empty slot (101). initLevel fills the slots; updateFrame and drawWorld run them.
 */
class Actor {

	short id;
	short x;
	short y;
	short type;
	short entityIndex;
	short health;
	/**
	 * State 0 patrols, 3 stands, 4 was hit and fights back.
	 */
	short state;
	boolean moving;
	/**
	 * A patrol walks from lastNode to the entity in frame; a body's frame is its fall, 0 to 5.
	 */
	short lastNode;
	short frame;
	short pathStep;
	short animFrame;
	short speed;
	short fallSpeed;
	short offsetX;
	short offsetY;
	short awareness;
	short baseAwareness;
	short highlight;
	private int facing = 4;
	// Frames left before the first shot once fighting, -1 while not fighting.
	private int reaction = -1;
	private long lastShot;

	/**
	 * The 8-way direction index from a vector, as in GameCanvas.directions.
	 */
	private static int directionOf(int dx, int dy) {
		int sx = 2 * Math.abs(dx) < Math.abs(dy) ? 0 : dx > 0 ? 1 : -1;
		int sy = 2 * Math.abs(dy) < Math.abs(dx) ? 0 : dy > 0 ? 1 : -1;
		for (int i = 0; i < 8; i++) {
			if (GameCanvas.directions[i][0] == sx && GameCanvas.directions[i][1] == sy) {
				return i;
			}
		}
		return 4;
	}

	/**
	 * Whether nothing blocks the line from (x0, y0) to (x1, y1), tested every 4 px.
	 */
	private static boolean clearLine(int x0, int y0, int x1, int y1) {
		int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 4;
		for (int i = 1; i < n; i++) {
			if (!Player.canMoveTo(x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the player's shot, from the muzzle in the facing direction and within the weapon's
	 * range, passes through this enemy's hit box.
	 */
	private boolean inLineOfFire() {
		int px = Player.x + GameCanvas.muzzleX[Player.weapon][Player.facing];
		int py = Player.y + GameCanvas.muzzleY[Player.weapon][Player.facing];
		byte direction[] = GameCanvas.directions[Player.facing];
		for (int d = 0; d * d <= GameCanvas.projectileRanges[Player.weapon]; d += 2) {
			int sx = px + direction[0] * d;
			int sy = py + direction[1] * d;
			if (sx >= x + 2 && sx <= x + 13 && sy >= y + 2 && sy <= y + 16) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One play frame: a body falls, an enemy watches for the player, fights once the alert is up
	 * or once hit, and otherwise patrols or stands. Hostages stand still.
	 */
	void update() {
		if (type == 100) {
			if (frame < 5) {
				fallSpeed += 4;
				frame = (short) (5 + fallSpeed / 4);
			}
			return;
		}
		if (type < 1 || type > 3) {
			return;
		}
		if (GameCanvas.hoveredIndex == 255 && inLineOfFire()) {
			GameCanvas.hoveredIndex = id;
		}
		int dx = Player.x - x;
		int dy = Player.y - y;
		if (!GameCanvas.detected && GameCanvas.targetIndex == -1 && Math.abs(dx) < awareness && Math.abs(dy) < awareness && GameCanvas.aiBudget > 0) {
			GameCanvas.aiBudget--;
			if (dx * dx + dy * dy < awareness * awareness && clearLine(x + 8, y + 9, Player.x + 8, Player.y + 9)) {
				GameCanvas.targetIndex = id;
			}
		}
		if (GameCanvas.detected || state == 4) {
			fight(dx, dy);
			return;
		}
		reaction = -1;
		if (GameCanvas.targetIndex == id) {
			// The spotter stops and watches the player while the alert counts down.
			facing = directionOf(dx, dy);
		} else if (moving) {
			patrol();
		}
	}

	/**
	 * Turns to the player and, after its reaction time, shoots at it whenever its fire delay has
	 * passed and the player is within range.
	 */
	private void fight(int dx, int dy) {
		facing = directionOf(dx, dy);
		int index = 2 + type;
		if (reaction < 0) {
			reaction = GameCanvas.reactionTimes[GameCanvas.difficulty][index];
		}
		if (reaction > 0) {
			reaction--;
			return;
		}
		long now = System.currentTimeMillis();
		int mx = x + GameCanvas.muzzleX[3][facing];
		int my = y + GameCanvas.muzzleY[3][facing];
		int tx = Player.x + 8 - mx;
		int ty = Player.y + 9 - my;
		int reach = Math.max(Math.max(Math.abs(tx), Math.abs(ty)), 1);
		if (now - lastShot >= GameCanvas.fireDelays[GameCanvas.difficulty][index + GameCanvas.stance] && tx * tx + ty * ty <= GameCanvas.projectileRanges[index + GameCanvas.stance]) {
			lastShot = now;
			GameCanvas.fireProjectile(mx, my, 6, tx * 6 / reach, ty * 6 / reach, id);
		}
	}

	/**
	 * Walks toward the node in frame; there it takes the next link, turning back at a dead end or
	 * at an obstacle.
	 */
	private void patrol() {
		int tx = GameCanvas.entityX[frame];
		int ty = GameCanvas.entityY[frame];
		if (x == tx && y == ty) {
			short next = (short) GameCanvas.getLink(frame, lastNode);
			lastNode = frame;
			frame = next;
			pathStep = 0;
			return;
		}
		offsetX = (short) (tx > x ? Math.min(speed, tx - x) : -Math.min(speed, x - tx));
		offsetY = (short) (ty > y ? Math.min(speed, ty - y) : -Math.min(speed, y - ty));
		facing = directionOf(offsetX, offsetY);
		if (!Player.canMoveTo(x + offsetX + 8, y + offsetY + 16)) {
			short back = lastNode;
			lastNode = frame;
			frame = back;
			return;
		}
		x += offsetX;
		y += offsetY;
		pathStep++;
		animFrame = (short) (pathStep >> 2 & 1);
	}

	/**
	 * Enemies use sprites 2-4 by type, two walking frames for each facing, with sprite 7 above the
	 * one the player aims at; hostages sprite 5; bodies the six fall frames of sprite 6.
	 */
	void draw() {
		int sx = x - GameCanvas.cameraX;
		int sy = y - GameCanvas.cameraY;
		if (type == 100) {
			GameCanvas.drawSprite(GameCanvas.graphics, 6, sx, sy, frame, 0, 6);
		} else if (type == 4) {
			GameCanvas.drawSprite(GameCanvas.graphics, 5, sx, sy, 0, 0, 1);
		} else if (type >= 1 && type <= 3) {
			GameCanvas.drawSprite(GameCanvas.graphics, 1 + type, sx, sy, facing * 2 + animFrame, 0, 16);
			if (highlight != 0) {
				GameCanvas.drawSprite(GameCanvas.graphics, 7, sx + 4, sy - 6, 0, 0, 1);
			}
		}
	}
}
