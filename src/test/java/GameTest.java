import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

/** The game's jobs on levels 1 and 3: a new game, moving, the HUD, items, hazards, enemies, death. */
public class GameTest {

	static final int T = Emu.TILE;

	@Test
	public void newGameStartsLevelOneWithFiveLivesOverASaveAndShowsTheIntro() throws Exception {
		Emu emu = Emu.withSave("4,2,40,");
		emu.menu();
		emu.tap(emu.action(Canvas.FIRE));
		emu.tap(emu.action(Canvas.FIRE));
		GameScreen g = emu.game();
		long start = System.currentTimeMillis();
		assertTrue(g.intro);
		assertEquals(1, emu.midlet.level);
		assertEquals(5, emu.midlet.lives);
		assertEquals(100, emu.midlet.health);
		assertEquals("Ya estoy en la azotea,", g.dialog[emu.midlet.level - 1][0]);

		Emu.afterIntro(g);
		long took = System.currentTimeMillis() - start;
		assertTrue("the intro took " + took + " ms", took > 2000 && took < 6000);
	}

	@Test
	public void thePlayerWalksStopsAtWallsJumpsCrouchesSlidesAndPunchesAndTheViewFollows() {
		final Emu emu = new Emu();
		final GameScreen g = emu.newGame();
		final int x = g.playerX;
		emu.hold(Emu.KEY_6, "a step", () -> g.playerX > x, 2000);
		assertTrue("a tap walked " + (g.playerX - x), g.playerX - x <= 8);

		// The closed door stops the walk; the view keeps the player at the same place on screen.
		int screenX = playerScreenX(emu, g);
		emu.hold(Emu.KEY_6, "the door", () -> g.playerX >= 11 * T + 8, 5000);
		emu.press(Emu.KEY_6);
		Emu.sleep(300);
		emu.release(Emu.KEY_6);
		assertEquals(11 * T + 8, g.playerX);
		assertEquals(screenX, playerScreenX(emu, g));

		final int y = g.playerY;
		emu.hold(Emu.KEY_2, "a jump", () -> g.playerY < y - T, 2000);
		Emu.waitFor("the landing", () -> g.playerY == y && g.velocityY == 0, 3000);

		emu.hold(Emu.KEY_8, "a crouch", () -> g.crouching, 2000);
		emu.hold(Emu.KEY_9, "a slide", () -> g.sliding && g.facingRight, 2000);

		emu.hold(Emu.KEY_5, "a punch at the door in reach", () -> g.punching, 2000);
		assertFalse(g.attacking);
	}

	@Test
	public void theHudShowsLivesItemsKeysAndAHealthBarColouredByLevel() {
		final Emu emu = new Emu();
		final GameScreen g = emu.newGame();
		assertEquals(0x00FF00, emu.row(22)[2]);
		assertEquals(174, barEnd(emu.row(22)));

		String items = hudGlyphs(emu, 44, 70);
		emu.hold(Emu.KEY_6, "the item", () -> g.itemsLeft == 2, 3000);
		assertNotEquals(items, hudGlyphs(emu, 44, 70));

		assertEquals(0x606060, emu.row(8)[80]);
		emu.place(g, 11, 4);
		emu.hold(Emu.KEY_6, "the door key", () -> g.pickups[0][3] == 1, 3000);
		assertEquals(0xFF00FF, emu.row(8)[80]);

		// A punch at the TNT next to the player: the blast hurts.
		punchTheUpperTnt(emu, g);
		int health = emu.midlet.health;
		assertTrue(health < 100);
		int[] bar = emu.row(22);
		assertEquals(health > 75 ? 0x00FF00 : health > 50 ? 0xFFFF00 : health > 25 ? 0xF28D21 : 0xFF0000, bar[2]);
		assertEquals(health * 174 / 100, barEnd(bar));

		String lives = hudGlyphs(emu, 14, 30);
		emu.place(g, 2, 8);
		emu.hold(Emu.KEY_4, "the deadly tile", () -> g.dead, 3000);
		emu.tap(Emu.KEY_5);
		Emu.afterIntro(g);
		assertNotEquals(lives, hudGlyphs(emu, 14, 30));

		// On a phone that does not double buffer, each frame goes through the back buffer.
		emu.onEventThread(() -> {
			g.backBuffer = DirectUtils.createImage(g.getWidth(), g.getHeight(), 0);
			emu.midlet.health = 50;
		});
		Emu.waitFor("the frame from the back buffer", () -> barEnd(emu.row(22)) == 87, 2000);
	}

	@Test
	public void itemsHealAndCountTheDoorKeyOpensTheDoorAndTheExitKeyEndsTheLevel() {
		final Emu emu = new Emu();
		final GameScreen g = emu.newGame();
		punchTheUpperTnt(emu, g);
		int health = emu.midlet.health;

		emu.place(g, 3, 8);
		emu.hold(Emu.KEY_6, "the item", () -> g.itemsLeft == 2, 3000);
		assertEquals(Math.min(100, health + 15), emu.midlet.health);
		assertEquals(30, g.tileAt(5, 8));

		emu.place(g, 11, 4);
		emu.hold(Emu.KEY_6, "the door key", () -> g.pickups[0][3] == 1, 3000);
		emu.place(g, 10, 8);
		emu.hold(Emu.KEY_6, "the door", () -> g.tileAt(12, 8) == 31, 3000);
		assertEquals(2, g.pickups[0][3]);
		emu.hold(Emu.KEY_6, "the way through", () -> g.playerX > 12 * T, 3000);
		// Back on the spot where the door key lay, the used key stays used.
		emu.place(g, 12, 4);
		Emu.sleep(300);
		assertEquals(2, g.pickups[0][3]);

		emu.place(g, 29, 10);
		emu.hold(Emu.KEY_6, "the exit door", () -> g.levelCleared, 5000);
		assertEquals(2, g.pickups[1][3]);
		assertEquals(2, emu.midlet.level);
	}

	@Test
	public void aPunchedTntHurtsAThrownOneKillsTheGuardDeadlyTilesKillAndFallsHurt() throws Exception {
		final Emu emu = new Emu();
		final GameScreen g = emu.newGame();
		assertTrue(punchTheUpperTnt(emu, g));
		assertEquals(1, g.tileAt(10, 4));
		assertTrue(emu.midlet.health < 100);

		// Thrown from four tiles off, the blast kills the guard behind the TNT and misses the player.
		int health = emu.midlet.health;
		emu.place(g, 13, 8);
		emu.fire(g);
		Emu.waitFor("the guard to die", () -> g.killCount == 1, 5000);
		assertEquals(1, g.tileAt(16, 8));
		assertEquals(1, g.entityCount);
		assertEquals(health, emu.midlet.health);

		emu.place(g, 2, 8);
		emu.hold(Emu.KEY_4, "the deadly tile", () -> g.dead, 3000);
		assertEquals(0, emu.midlet.health);
		assertEquals(4, emu.midlet.lives);

		// Level 3 starts above a drop of six tiles.
		Emu three = Emu.withSave("3,5,100,");
		final GameScreen g3 = three.continueGame();
		three.walkTo(g3, 8);
		Emu.waitFor("the landing", () -> g3.playerY == 8 * T && g3.velocityY == 0, 3000);
		assertTrue(three.midlet.health < 100);
	}

	@Test
	public void theShieldBreaksTheBlockAndTheItemUnderItFallsAndLandsAsAnItem() {
		final Emu emu = new Emu();
		final GameScreen g = emu.newGame();
		emu.place(g, 11, 4);
		emu.fire(g);
		assertEquals(102, g.tileAt(14, 5));
		Emu.waitFor("the item to land", () -> g.tileAt(14, 8) == 24, 3000);
		assertEquals(11, g.tileAt(14, 4));
		assertEquals(2, g.entityCount);

		emu.place(g, 13, 8);
		emu.hold(Emu.KEY_6, "the item", () -> g.itemsLeft == 2, 3000);
		assertEquals(30, g.tileAt(14, 8));
	}

	@Test
	public void enemiesShootAndFightInMeleeAndTheShieldKnocksThemBackAndKillsThem() throws Exception {
		final Emu emu = Emu.withSave("3,5,100,");
		final GameScreen g = emu.continueGame();
		emu.place(g, 9, 8);
		Emu.waitFor("a shot", () -> g.bullets[0][0] == 1, 10000);
		Emu.waitFor("a shot to hit", () -> emu.midlet.health < 100, 10000);
		Emu.waitFor("the knockback to end", () -> !g.recoiling, 3000);

		final int health = emu.midlet.health;
		emu.onEventThread(() -> g.playerX = g.entities[0][10] * T + g.entities[0][7]);
		Emu.waitFor("melee", () -> g.entities[0][15] == 2 && emu.midlet.health < health, 3000);
		Emu.waitFor("the knockback to end", () -> !g.recoiling, 3000);

		emu.onEventThread(() -> g.playerX = g.entities[0][10] * T + g.entities[0][7] - 2 * T);
		emu.hold(Emu.KEY_6, "facing right", () -> g.facingRight, 2000);
		// A guard that is counting down to its next shot lets a throw pass; throw again then.
		for (int throwsLeft = 5; g.entities[0][9] != 10 && throwsLeft > 0; throwsLeft--) {
			emu.hold(Emu.KEY_5, "a throw", () -> g.attacking, 2000);
			Emu.waitFor("a hit or the shield back", () -> g.entities[0][9] == 10 || !g.attacking, 5000);
		}
		assertEquals(10, g.entities[0][9]);
		Emu.waitFor("a hit point spent", () -> g.entities[0][6] == 0 && g.entities[0][9] == 0, 3000);
		emu.fight(g, 1);
		assertEquals(1, g.killCount);
		assertEquals(1, g.entityCount);
	}

	@Test
	public void aDeathCostsALifeAKeyRestartsTheLevelAndAfterTheLastTheMenuComesWithoutASave()
			throws Exception {
		final Emu emu = new Emu();
		final GameScreen g = emu.newGame();
		for (int lives = 4; lives > 0; lives--) {
			emu.hold(Emu.KEY_4, "the deadly tile", () -> g.dead, 3000);
			assertEquals(lives, emu.midlet.lives);
			assertFalse(g.lost);
			emu.tap(Emu.KEY_5);
			assertFalse(g.dead);
			assertEquals(3 * T, g.playerX);
			assertTrue(g.intro);
			Emu.afterIntro(g);
		}
		emu.hold(Emu.KEY_4, "the deadly tile", () -> g.dead, 3000);
		assertTrue(g.lost);
		emu.tap(Emu.RIGHT_SOFT_KEY);
		emu.menu();
		assertEquals("1,3,100,", emu.saved());
	}

	/**
	 * Punches the TNT on level 1's upper floor from the tile beside it, and waits out the blast
	 * and the knockback. Tells whether the punch set it off.
	 */
	static boolean punchTheUpperTnt(Emu emu, final GameScreen g) {
		emu.place(g, 9, 4);
		emu.fire(g);
		boolean exploding = g.exploding;
		Emu.waitFor("the blast and the knockback", () -> !g.exploding && !g.recoiling, 3000);
		return exploding;
	}

	/** The left edge of the player's sprite, the placeholder's orange, on its middle row. */
	static int playerScreenX(Emu emu, GameScreen g) {
		int[] row = emu.row(g.screenHeight / 2 + 20);
		for (int x = 0; x < row.length; x++) {
			if (row[x] == 0xFF8000) {
				return x;
			}
		}
		throw new AssertionError("no player on screen");
	}

	/** Where the health bar's colour ends on its row. */
	static int barEnd(int[] row) {
		int x = 1;
		while (row[x + 1] == row[1]) {
			x++;
		}
		return x;
	}

	/** Where the HUD's yellow glyphs lie between the two columns. */
	static String hudGlyphs(Emu emu, int from, int to) {
		StringBuilder glyphs = new StringBuilder();
		for (int y = 3; y < 15; y++) {
			int[] row = emu.row(y);
			for (int x = from; x < to; x++) {
				glyphs.append(row[x] == 0xFFFF00 ? '#' : '.');
			}
		}
		return glyphs.toString();
	}
}
