/*
 * Each test starts a fresh MIDlet through Emu, with new Emu or Emu.withSave, drives it with the
 * key codes the canvas reports for game actions, and then reads the MenuCanvas fields and the
 * record store. Emu.tap waits for the event thread after each key, so the fields are read only
 * after the key has been handled.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;

/** The menu's jobs: start, menu, help, credits, quit, save and continue. */
public class MenuTest {

	@Test
	public void startSavesTheDefaultAndAnyKeyLeavesTheSplash() throws Exception {
		Emu emu = new Emu();
		// A fresh start writes exactly one record, the default of level 1, three lives and full
		// health.
		assertEquals(1, emu.midlet.recordStore.getNumRecords());
		assertEquals("1,3,100,", emu.saved());
		MenuCanvas menu = emu.menu();
		assertTrue(menu.showingSplash);
		assertFalse(menu.menuVisible);

		// The key code is the character '1', which is not a game action, so any key leaves the
		// splash.
		emu.tap('1');
		assertTrue(menu.menuVisible);
		assertFalse(menu.showingSplash);

		// A store that can't be opened, with a folder where its file goes: the game still starts,
		// plays, and the save key still shows the menu.
		Emu.deleteAll(Config.getConfigPath());
		// This first run creates the suite folders under the config path. Without it, listFiles on
		// the deleted path would return null and the loop would throw.
		new Emu("--rms", "file");
		for (File suite : Config.getConfigPath().listFiles()) {
			new File(suite, "CM_store.rs").delete();
			new File(suite, "CM_store.rs").mkdir();
		}
		Emu broken = new Emu("--rms", "file");
		// A null store shows that opening failed; the steps after it only check that play and the
		// save key still work.
		assertNull(broken.midlet.recordStore);
		broken.newGame();
		broken.tap(Emu.RIGHT_SOFT_KEY);
		broken.menu();
	}

	@Test
	public void theSelectionIsClampedAndContinueIsSecondOnlyWithASaveAboveLevelOne() throws Exception {
		Emu emu = Emu.withSave("1,2,100,");
		MenuCanvas menu = emu.menu();
		// The first FIRE only leaves the splash. With a level 1 save there is no CONTINUAR, so
		// four items are listed.
		emu.tap(emu.action(Canvas.FIRE));
		assertArrayEquals(new String[] { "NUEVA PARTIDA", "AYUDA", "CREDITOS", "SALIR" }, menu.menuItems);
		emu.tap(emu.action(Canvas.UP));
		// The selection counts from 1, and UP on the first item stays there.
		assertEquals(1, menu.selectedItem);
		for (int i = 0; i < 6; i++) {
			emu.tap(emu.action(Canvas.DOWN));
		}
		// Six presses of DOWN stop at 4, the last of the four items.
		assertEquals(4, menu.selectedItem);
		emu.tap(emu.action(Canvas.UP));
		assertEquals(3, menu.selectedItem);

		// A level 2 save puts CONTINUAR second, so AYUDA becomes the third item.
		menu = Emu.withSave("2,2,100,").menu();
		assertArrayEquals(new String[] { "NUEVA PARTIDA", "CONTINUAR", "AYUDA", "CREDITOS", "SALIR" },
				menu.menuItems);
	}

	@Test
	public void helpScrollsAPixelAFrameUntilItHasGoneAndTheMenuReturns() {
		Emu emu = new Emu();
		MenuCanvas menu = emu.menu();
		emu.tap(emu.action(Canvas.FIRE));
		emu.tap(emu.action(Canvas.DOWN));
		emu.tap(emu.action(Canvas.FIRE));
		assertTrue(menu.showingHelp);
		long start = System.currentTimeMillis();
		Emu.waitFor("the menu after the help", () -> menu.menuVisible, 30000);
		long took = System.currentTimeMillis() - start;

		// 25 lines of 10 pixels and one more, at 20 frames a second: 13 seconds.
		assertEquals(260, menu.scrollLimit);
		// The offset ends one past the limit, 261 against 260, so help closes once the offset
		// exceeds the limit.
		assertEquals(261, menu.scrollOffset);
		assertFalse(menu.showingHelp);
		assertTrue("help took " + took + " ms", took > 10000 && took < 30000);

		// After all those frames the menu still answers a key within a frame or two.
		start = System.currentTimeMillis();
		emu.tap(emu.action(Canvas.DOWN));
		took = System.currentTimeMillis() - start;
		// The menu comes back with AYUDA, item 2, still selected, so DOWN gives 3. The time bound
		// checks that no backlog of frames delays the key.
		assertEquals(3, menu.selectedItem);
		assertTrue("a key took " + took + " ms", took < 300);
	}

	@Test
	public void creditsScrollAndAnyKeyReturnsToTheMenuAtOnce() {
		Emu emu = new Emu();
		MenuCanvas menu = emu.menu();
		emu.tap(emu.action(Canvas.FIRE));
		emu.tap(emu.action(Canvas.DOWN));
		emu.tap(emu.action(Canvas.DOWN));
		emu.tap(emu.action(Canvas.FIRE));
		assertTrue(menu.showingCredits);
		Emu.waitFor("the credits to scroll", () -> menu.scrollOffset >= 20, 5000);
		// The credits stop at 190, which is less than help's 260.
		assertEquals(190, menu.scrollLimit);

		emu.tap(emu.action(Canvas.LEFT));
		assertTrue(menu.menuVisible);
		assertFalse(menu.showingCredits);
	}

	@Test
	public void salirAndTheLeftSoftKeyEndTheMidlet() {
		final Emu emu = new Emu();
		emu.menu();
		emu.tap(emu.action(Canvas.FIRE));
		// Three presses of DOWN from item 1 reach item 4, SALIR.
		for (int i = 0; i < 3; i++) {
			emu.tap(emu.action(Canvas.DOWN));
		}
		// No wait on the event thread: ending the MIDlet stops it.
		emu.press(emu.action(Canvas.FIRE));
		Emu.waitFor("SALIR to end the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != emu.midlet, 5000);

		final Emu playing = new Emu();
		playing.newGame();
		// The left soft key also ends the MIDlet during play, not only from the menu.
		playing.press(Emu.LEFT_SOFT_KEY);
		Emu.waitFor("the soft key to end the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != playing.midlet, 5000);
	}

	@Test
	public void theRightSoftKeyAndPausingSaveAndTheMenuOffersContinue() throws Exception {
		Emu emu = new Emu();
		GameScreen g = emu.newGame();
		emu.tap(Emu.RIGHT_SOFT_KEY);
		MenuCanvas menu = emu.menu();
		// A new game has five lives, so the right soft key saves level 1, five lives and full
		// health.
		assertEquals("1,5,100,", emu.saved());
		assertEquals("CONTINUAR", menu.menuItems[1]);

		// A life lost on the deadly tile left of the start, then the host pauses the MIDlet.
		g = emu.continueGame();
		final GameScreen game = g;
		emu.hold(Emu.KEY_4, "the deadly tile", () -> game.dead, 5000);
		emu.tap(Emu.KEY_5);
		Emu.afterIntro(g);
		MIDletBridge.getMIDletAccess(emu.midlet).pauseApp();
		// After a death and a restart, pausing saves four lives and health back at 100.
		assertEquals("1,4,100,", emu.saved());
	}

	@Test
	public void continueResumesTheSavedLevelAndLivesAfterARestart() throws Exception {
		Emu emu = Emu.withSave("3,2,60,");
		GameScreen g = emu.continueGame();
		assertEquals(3, emu.midlet.level);
		assertEquals(2, emu.midlet.lives);
		// The saved health of 60 is not kept, because the level starts at 100. Level 3 counts 3
		// items.
		assertEquals(100, emu.midlet.health);
		assertEquals(3, g.totalItems);
	}
}
