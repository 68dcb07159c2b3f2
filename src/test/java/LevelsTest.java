import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each level played to its end with the keys, as a player plays it. */
public class LevelsTest {

	static final int T = Emu.TILE;

	@Test
	public void levelOneIsPlayedThroughAndTheClearedScreenLoadsLevelTwo() {
		final Emu emu = new Emu();
		final GameScreen g = emu.newGame();
		emu.walkTo(g, 7);
		assertEquals(2, g.itemsLeft);
		emu.hold(Emu.KEY_2, "the ladder's top", () -> g.playerY == 4 * T, 5000);
		emu.hold(Emu.KEY_6, "facing right", () -> g.facingRight, 2000);
		emu.fire(g);
		Emu.waitFor("the TNT to blow up", () -> g.tileAt(10, 4) == 1 && !g.exploding, 3000);
		assertEquals(100, emu.midlet.health);
		emu.hold(Emu.KEY_6, "the door key", () -> g.pickups[0][3] == 1, 5000);
		emu.fire(g);
		Emu.waitFor("the block's item to land below", () -> g.tileAt(14, 8) == 24, 3000);
		emu.walkTo(g, 7);
		emu.hold(Emu.KEY_8, "the ladder's foot", () -> g.playerY == 8 * T, 5000);
		emu.hold(Emu.KEY_6, "the door to open", () -> g.tileAt(12, 8) == 31, 5000);
		emu.hold(Emu.KEY_6, "four tiles from the guard", () -> g.playerX >= 13 * T, 3000);
		emu.fire(g);
		Emu.waitFor("the blast to kill the guard", () -> g.killCount == 1, 5000);
		emu.hold(Emu.KEY_6, "the pit's edge", () -> g.playerX >= 19 * T + 12, 5000);
		assertEquals(1, g.itemsLeft);

		// The platform runs on the track over the deadly pit; board it at its left end.
		Emu.waitFor("the platform at the edge", () -> !Emu.walksAway(g, 0) && Emu.x(g, 0) <= 20 * T + 8, 15000);
		emu.hold(Emu.KEY_6, "the platform", () -> g.playerX >= 20 * T + 4, 2000);
		final int x = g.playerX;
		Emu.waitFor("the ride", () -> g.playerX > x + T && g.platformIndex == 0, 5000);
		Emu.waitFor("the platform at the far edge", () -> Emu.x(g, 0) >= 23 * T + 24, 10000);
		emu.hold(Emu.KEY_6, "the far edge", () -> g.playerX >= 25 * T, 3000);
		assertFalse(g.dead);

		// The slope carries the player down to the exit.
		emu.hold(Emu.KEY_6, "the slope", () -> g.bouncing, 3000);
		emu.hold(Emu.KEY_6, "the exit door", () -> g.levelCleared, 8000);
		assertEquals(0, g.itemsLeft);
		clearedScreenLoads(emu, g, 2);
	}

	@Test
	public void levelTwosMidBossTalksOnceShowsItsHealthAndLeavesTheExitKey() throws Exception {
		final Emu emu = Emu.withSave("2,5,100,");
		final GameScreen g = emu.continueGame();
		assertEquals(0, g.dialogState);
		emu.fight(g, 1);
		midBoss(emu, g);
		clearedScreenLoads(emu, g, 3);
	}

	@Test
	public void levelThreeIsPlayedThrough() throws Exception {
		final Emu emu = Emu.withSave("3,5,100,");
		final GameScreen g = emu.continueGame();
		emu.walkTo(g, 8);
		emu.fight(g, 1);
		emu.fight(g, 1);
		emu.hold(Emu.KEY_6, "the exit door", () -> g.levelCleared, 10000);
		assertEquals(2, g.pickups[0][3]);
		clearedScreenLoads(emu, g, 4);
	}

	@Test
	public void levelFourIsPlayedThroughUpTheLadderToItsMidBoss() throws Exception {
		final Emu emu = Emu.withSave("4,5,100,");
		final GameScreen g = emu.continueGame();
		emu.fight(g, 1);
		emu.walkTo(g, 9);
		emu.hold(Emu.KEY_2, "the upper floor", () -> g.playerY == 4 * T, 5000);
		midBoss(emu, g);
		clearedScreenLoads(emu, g, 5);
	}

	/**
	 * Job 13: the mid boss's dialog opens once, a bar over it shows its health, and beaten after
	 * 15 hits it leaves the exit key, which opens the exit door.
	 */
	static void midBoss(final Emu emu, final GameScreen g) {
		final int boss = g.entityCount - 1;
		assertEquals(5, g.entities[boss][0]);
		assertEquals(15, g.entities[boss][6]);
		emu.hold(Emu.KEY_6, "the boss's dialog", () -> g.dialogState > 0, 20000);
		assertTrue(g.intro);
		Emu.afterIntro(g);
		assertEquals(2, g.dialogState);
		assertEquals(0xAA00, barColour(emu, g, boss));

		emu.fight(g, 5);
		assertEquals(2, g.dialogState);
		assertEquals(0, g.entityCount);
		int key = g.pickupCount - 1;
		assertEquals(1, g.pickups[key][0]);
		emu.hold(Emu.KEY_6, "the exit door", () -> g.levelCleared, 20000);
		assertEquals(2, g.pickups[key][3]);
	}

	/** The colour inside the health bar drawn over the entity, read between two frames. */
	static int barColour(Emu emu, final GameScreen g, final int i) {
		final int[] at = new int[2];
		emu.onEventThread(() -> {
			int ox = Math.max(0, Math.min(g.playerX - g.screenWidth / 2 + 16, 34 * T - g.screenWidth));
			int oy = Math.max(0, Math.min(g.playerY - g.screenHeight / 2, 30 * T - g.screenHeight));
			at[0] = Emu.x(g, i) - ox + 10;
			at[1] = g.entities[i][11] * T + g.entities[i][8] - oy - T / 2 + 1;
		});
		return emu.row(at[1])[at[0]];
	}

	@Test
	public void levelFivesFinalBossFallsOnlyToBlowsFromBehindAndTheEndingReturnsToTheMenu()
			throws Exception {
		final Emu emu = Emu.withSave("5,5,100,");
		final GameScreen g = emu.continueGame();
		assertEquals(6, g.entities[0][0]);
		assertEquals(20, g.entities[0][6]);
		emu.fight(g, 6);
		assertTrue(g.finished);
		assertEquals(0, g.killCount);

		// The ending: the player walks off to the left past the blasts, then fin.png and the text.
		final int x = g.playerX;
		Emu.waitFor("the walk", () -> g.playerX < x, 3000);
		Emu.waitFor("fin.png", () -> g.showingEnd, 20000);
		assertNotNull(g.endImage);
		emu.tap(Emu.KEY_5);
		emu.menu();
	}

	/** Job 15: the cleared screen waits about 20 frames for a key, which loads the next level. */
	static void clearedScreenLoads(final Emu emu, final GameScreen g, int next) {
		assertEquals(next, emu.midlet.level);
		long start = System.currentTimeMillis();
		emu.tap(Emu.KEY_5);
		assertTrue(g.levelCleared);
		Emu.waitFor("the cleared screen to take a key", () -> g.restartReady, 3000);
		long took = System.currentTimeMillis() - start;
		assertTrue("waited " + took + " ms", took > 500);
		emu.tap(Emu.KEY_5);
		assertFalse(g.levelCleared);
		assertTrue(g.intro);
		assertEquals(30 * 35, g.mapData.length());
		Emu.afterIntro(g);
	}
}
