/*
 * A single Emu and its level 1 GameScreen are made once and shared by every test, so changes one
 * test makes to the game carry over to the next. Tests that touch game state do it inside
 * onEventThread, so the game loop never runs between their steps. Some of them clear what they
 * set, such as a bullet, the knockback flag or an entity's state, before giving the loop back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running program between two frames of level 1. */
public class RulesTest {

	static final int T = Emu.TILE;

	static Emu emu;

	static GameScreen g;

	@BeforeClass
	public static void startLevelOne() {
		emu = new Emu();
		g = emu.newGame();
	}

	@Test
	public void theSavedTextIsSplitAtEachCommaAndOnlyASaveAboveLevelOneCounts() {
		Main m = emu.midlet;
		// Only parts that end with the separator count: "2,5,340," gives three values, and without
		// the trailing comma the 340 is dropped.
		assertArrayEquals(new int[] { 2, 5, 340 }, m.split("2,5,340,", ","));
		assertArrayEquals(new int[] { 2, 5 }, m.split("2,5,340", ","));

		m.saveState = "3,2,60,";
		m.applyState();
		assertEquals(3, m.level);
		assertEquals(2, m.lives);
		assertEquals(60, m.health);
		assertTrue(m.hasSavedGame);

		// The flag is cleared first, so the assertion sees only what applyState does with a level
		// 1 save.
		m.hasSavedGame = false;
		m.saveState = "1,4,80,";
		m.applyState();
		assertFalse(m.hasSavedGame);
	}

	@Test
	public void removeRowShiftsTheLaterRowsUpAndKeepsTheRowCount() {
		int[][] rows = { { 1 }, { 2 }, { 3 }, { 4 } };
		int[][] left = emu.midlet.removeRow(rows, 1);
		assertEquals(4, left.length);
		assertSame(rows[0], left[0]);
		assertSame(rows[2], left[1]);
		assertSame(rows[3], left[2]);
		// Removing row 1 of four moves the same row objects for 3 and 4 up by one. The last slot
		// gets a zeroed row of length one, so the length stays 4.
		assertArrayEquals(new int[] { 0 }, left[3]);
	}

	@Test
	public void randomInRangeStaysBelowItsUpperBound() {
		boolean lowest = false, highest = false;
		for (int i = 0; i < 1000; i++) {
			int r = emu.midlet.randomInRange(3, 7);
			assertTrue(r >= 3 && r <= 6);
			lowest |= r == 3;
			highest |= r == 6;
		}
		assertTrue(lowest && highest);
		// The upper bound is excluded, so (3, 7) gives 3 to 6. A thousand draws must reach both
		// ends, and equal bounds return that bound.
		assertEquals(5, emu.midlet.randomInRange(5, 5));
	}

	@Test
	public void setMapTileWritesOneColumnLeftAndItsCallersPassOneColumnMore() {
		final int[] tiles = new int[5];
		emu.onEventThread(() -> {
			g.setMapTile(6, 8, 30);
			tiles[0] = g.tileAt(5, 8);
			tiles[1] = g.tileAt(6, 8);
			// 100 means the code to the right of the cell written, plus 100.
			g.setMapTile(15, 5, 100);
			tiles[2] = g.tileAt(14, 5);

			// A player right of the door, walking left with the door key, opens that door.
			g.pickups[0][3] = 1;
			g.playerX = 13 * T;
			g.playerY = 8 * T;
			// The argument 0 acts toward the left. With the key held (state 1), the door at column
			// 12 turns to 31, column 13 stays floor, and the key becomes used (state 2).
			g.handleTileAction(0);
			tiles[3] = g.tileAt(12, 8);
			tiles[4] = g.tileAt(13, 8);
		});
		// The 102 shows code 2 to the right of (14, 5).
		assertArrayEquals(new int[] { 30, 1, 102, 31, 1 }, tiles);
		assertEquals(2, g.pickups[0][3]);
	}

	@Test
	public void loadLevelReadsTenByteEntitiesThreeBytePickupsAndTheTrailer() {
		final int[][] read = new int[4][];
		emu.onEventThread(() -> {
			// Two entities, 255, two pickups, 255, then start column and row, items, tile set.
			g.levelData = text(1, 5, 6, 9, 6, 1, 2, 0, 0, 0, 5, 10, 3, 15, 3, 1, 15, 0, 0, 0, 255,
					0, 4, 6, 1, 9, 7, 255, 3, 8, 4, 1);
			g.entities = new int[50][17];
			// Fresh arrays keep level 1's values out of what loadLevel fills in.
			g.pickups = new int[10][4];
			g.loadLevel();
			read[0] = Arrays.copyOf(g.entities[0], 12);
			read[1] = Arrays.copyOf(g.entities[1], 12);
			read[2] = new int[] { g.entityCount, g.pickupCount, g.playerX, g.playerY };
			read[3] = new int[] { g.totalItems, g.itemsLeft, g.tileSet };
		});
		// Bytes go to slots 0 to 9, and slots 10 and 11 repeat bytes 1 and 2: here 5 and 6 for the
		// first entity, and 10 and 3 for the second.
		assertArrayEquals(new int[] { 1, 5, 6, 9, 6, 1, 2, 0, 0, 0, 5, 6 }, read[0]);
		assertArrayEquals(new int[] { 5, 10, 3, 15, 3, 1, 15, 0, 0, 0, 10, 3 }, read[1]);
		assertArrayEquals(new int[] { 2, 2, 3 * T, 8 * T }, read[2]);
		// The trailer 3, 8, 4, 1 gives the player at column 3 and row 8 in pixels, 4 for both item
		// counts, and tile set 1.
		assertArrayEquals(new int[] { 4, 4, 1 }, read[3]);
		assertArrayEquals(new int[] { 0, 4, 6, 0 }, g.pickups[0]);
		assertArrayEquals(new int[] { 1, 9, 7, 0 }, g.pickups[1]);
	}

	@Test
	public void aCrouchBlocksOnlyAShotFromTheSideFaced() {
		final int[] health = new int[5];
		final boolean[] hit = new boolean[5];
		emu.onEventThread(() -> {
			// x 120 is in the right half of a player at 100, x 104 in the left half.
			int[][] cases = { { 1, 1, 120 }, { 1, 0, 120 }, { 1, 0, 104 }, { 0, 1, 104 }, { 1, 1, 140 } };
			for (int c = 0; c < cases.length; c++) {
				g.playerX = 100;
				g.playerY = 8 * T;
				// The knockback is cleared for each case, so a hit in one case cannot shield the
				// player in the next.
				g.recoiling = false;
				g.crouching = cases[c][0] == 1;
				g.facingRight = cases[c][1] == 1;
				g.bullets[0] = new int[] { 1, cases[c][2], 8 * T + 10, 1 };
				int before = emu.midlet.health;
				hit[c] = g.checkBulletHit(0);
				health[c] = before - emu.midlet.health;
			}
			g.bullets[0][0] = 0;
			g.recoiling = false;
		});
		assertArrayEquals(new boolean[] { true, true, true, true, false }, hit);
		// A blocked shot still reports a hit but costs no health. An unblocked one costs 5, and x
		// 140 misses the player entirely.
		assertArrayEquals(new int[] { 0, 5, 0, 5, 0 }, health);
	}

	@Test
	public void knockbackWrapsTheOffsetInsideA32PixelTile() {
		final int[] after = new int[4];
		emu.onEventThread(() -> {
			int[] guard = g.entities[1];
			// State 10 is the knockback, which pushes the guard one pixel the way the player
			// faces. Going left from offset 0 wraps to T-1 at column 16, and going right wraps
			// back to 0 at column 17.
			guard[9] = 10;
			guard[16] = 0;
			guard[7] = 0;
			guard[10] = 17;
			g.facingRight = false;
			g.updateEntityAnim(1, 1);
			after[0] = guard[7];
			after[1] = guard[10];
			g.facingRight = true;
			g.updateEntityAnim(1, 1);
			after[2] = guard[7];
			after[3] = guard[10];
		});
		assertArrayEquals(new int[] { T - 1, 16, 0, 17 }, after);
	}

	@Test
	public void theFinalBossTakesBlowsOnlyFromBehindAndOthersFromAnySide() {
		final int[] state = new int[4];
		emu.onEventThread(() -> {
			int[] e = g.entities[1];
			g.playerY = e[11] * T;
			g.facingRight = true;
			// The blow lands 20 pixels left of the entity, with the player on its row and facing
			// right.
			int strike = e[10] * T + e[7] - 20;
			for (int c = 0; c < 4; c++) {
				e[0] = c < 2 ? 6 : 1;
				// Even cases walk toward a player on the left, odd ones away.
				e[1] = c % 2 == 0 ? 20 : 14;
				e[3] = c % 2 == 0 ? 14 : 20;
				e[9] = 0;
				e[16] = 0;
				g.hitEnemies(strike, Emu.TILE - 8, 0);
				state[c] = e[9];
			}
			e[9] = 0;
		});
		// The final boss walking toward the player takes no blow, while walking away it does; the
		// ordinary enemy is struck both ways.
		assertArrayEquals(new int[] { 0, 10, 10, 10 }, state);
	}

	/** One char a byte, as readResource makes them. */
	static String text(int... bytes) {
		StringBuilder text = new StringBuilder();
		for (int b : bytes) {
			// Each value becomes one char, so byte values up to 255 survive as they are.
			text.append((char) b);
		}
		return text.toString();
	}
}
