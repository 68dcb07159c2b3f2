import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts Main as MicroEmulator's headless host does, presses keys the way its keypad does, and
 * waits, always within a bound, on what the game shows.
 */
class Emu {

	static final int KEY_2 = '2', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_8 = '8', KEY_9 = '9';

	static final int LEFT_SOFT_KEY = -6, RIGHT_SOFT_KEY = -7;

	static final int TILE = GameScreen.tileSize;

	Main midlet;

	Display display;

	/** Starts the MIDlet; host arguments such as "--rms", "file" go before its name. */
	Emu(String... hostArgs) {
		String[] args = new String[hostArgs.length + 3];
		System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
		args[hostArgs.length] = "--appclassloader";
		args[hostArgs.length + 1] = "system";
		args[hostArgs.length + 2] = "Main";
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(args);
		waitFor("Main to start", () -> MIDletBridge.getCurrentMIDlet() instanceof Main
				&& MIDletBridge.getCurrentMIDlet() != before, 10000);
		midlet = (Main) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
	}

	/**
	 * Starts the program with the given save in its record store, written the way saveGame writes
	 * it, and starts it again so that it loads it. The store is a file, as it is between runs.
	 */
	static Emu withSave(String state) throws Exception {
		deleteAll(Config.getConfigPath());
		Emu first = new Emu("--rms", "file");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(state);
		first.midlet.recordStore.setRecord(first.midlet.recordId, bytes.toByteArray(), 0, bytes.size());
		return new Emu("--rms", "file");
	}

	static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}

	/** The text of the newest record in the MIDlet's store. */
	String saved() throws Exception {
		int id = midlet.recordStore.getNextRecordID() - 1;
		return new DataInputStream(new ByteArrayInputStream(midlet.recordStore.getRecord(id))).readUTF();
	}

	Displayable current() {
		return display.getCurrent();
	}

	MenuCanvas menu() {
		waitFor("the menu canvas", () -> current() instanceof MenuCanvas, 5000);
		return (MenuCanvas) current();
	}

	GameScreen game() {
		waitFor("the game screen", () -> current() instanceof GameScreen, 5000);
		return (GameScreen) current();
	}

	/** From the splash through the menu's first item, NUEVA PARTIDA, to the end of the intro. */
	GameScreen newGame() {
		menu();
		tap(action(Canvas.FIRE));
		tap(action(Canvas.FIRE));
		return afterIntro(game());
	}

	/** From the splash through the menu's second item, CONTINUAR, to the end of the intro. */
	GameScreen continueGame() {
		menu();
		tap(action(Canvas.FIRE));
		tap(action(Canvas.DOWN));
		tap(action(Canvas.FIRE));
		return afterIntro(game());
	}

	static GameScreen afterIntro(final GameScreen g) {
		waitFor("the intro to end", () -> !g.intro, 6000);
		return g;
	}

	/** The key code the host gives for a game action such as Canvas.UP. */
	int action(int gameAction) {
		return ((Canvas) current()).getKeyCode(gameAction);
	}

	/** Queues the key on the event thread, as the host's keypad does. */
	void press(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
	}

	void release(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
	}

	/** Presses and releases a key, and waits until the event thread has handled both. */
	void tap(int keyCode) {
		press(keyCode);
		release(keyCode);
		sync();
	}

	/** Waits until every event queued so far has run. */
	void sync() {
		onEventThread(() -> { });
	}

	/** Runs the code between two frames, on the event thread, and waits for it. */
	void onEventThread(final Runnable code) {
		final boolean[] done = new boolean[1];
		display.callSerially(() -> {
			code.run();
			done[0] = true;
		});
		waitFor("the event thread", () -> done[0], 10000);
	}

	/** Puts the player at the tile, between two frames. */
	void place(final GameScreen g, final int column, final int row) {
		onEventThread(() -> {
			g.playerX = column * TILE;
			g.playerY = row * TILE;
		});
	}

	/** The colours the host shows on a screen row, read between two frames. */
	int[] row(final int y) {
		final Image screen = (Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		final int[] rgb = new int[screen.getWidth()];
		onEventThread(() -> screen.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1));
		for (int x = 0; x < rgb.length; x++) {
			rgb[x] &= 0xFFFFFF;
		}
		return rgb;
	}

	/**
	 * Holds the key down until the condition holds, then lets it go. The key is pressed again
	 * every half second, since the game drops a press that comes during a knockback.
	 */
	void hold(int keyCode, String what, BooleanSupplier until, long millis) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (!until.getAsBoolean()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				press(keyCode);
				long again = System.currentTimeMillis() + 500;
				while (!until.getAsBoolean() && System.currentTimeMillis() < again) {
					sleep(5);
				}
			}
		} finally {
			release(keyCode);
			sync();
		}
	}

	/** Throws the shield, or punches, and waits until the player is free again. */
	void fire(final GameScreen g) {
		hold(KEY_5, "a throw or a punch", () -> g.attacking || g.punching || g.intro, 2000);
		waitFor("the shield back", () -> !g.attacking && !g.punching, 5000);
	}

	/** Walks to the tile column, stopping in its left part, where a ladder takes the player. */
	void walkTo(final GameScreen g, final int column) {
		if (g.playerX < column * TILE) {
			hold(KEY_6, "column " + column, () -> g.playerX >= column * TILE, 20000);
		} else if (g.playerX > column * TILE + 8) {
			hold(KEY_4, "column " + column, () -> g.playerX <= column * TILE + 8, 20000);
		}
	}

	/**
	 * Fights the first entity of the type, found on the player's right, until the kill count
	 * grows or the game is finished. A boss (type 5 or 6) is struck only while it walks away to
	 * the right, and kept four tiles off while it faces the player, where it stops to shoot; an
	 * enemy is struck as soon as it is in reach. No throw goes while the target is knocked back.
	 */
	void fight(final GameScreen g, int type) {
		final boolean boss = type != 1;
		final int reach = boss ? 40 : 70;
		final int kills = g.killCount;
		long end = System.currentTimeMillis() + 120000;
		while (g.killCount == kills && !g.finished) {
			if (g.dead || System.currentTimeMillis() > end) {
				fail("lost the fight with type " + type + ", health " + midlet.health);
			}
			int found = -1;
			for (int i = g.entityCount - 1; i >= 0; i--) {
				found = g.entities[i][0] == type ? i : found;
			}
			final int i = found;
			if (g.intro || i < 0) {
				sleep(50);
			} else if (boss && !walksAway(g, i) && g.entities[i][10] - g.playerX / TILE < 4) {
				hold(KEY_4, "a retreat", () -> g.killCount != kills || walksAway(g, i)
						|| g.entities[i][10] - g.playerX / TILE >= 4, 10000);
			} else if ((walksAway(g, i) || !boss) && x(g, i) - g.playerX > reach) {
				hold(KEY_6, "an approach", () -> g.killCount != kills || boss && !walksAway(g, i)
						|| x(g, i) - g.playerX <= reach, 10000);
			} else if ((walksAway(g, i) || !boss) && g.entities[i][9] != 10) {
				hold(KEY_6, "facing right", () -> g.facingRight, 2000);
				fire(g);
			} else {
				sleep(50);
			}
		}
	}

	static boolean walksAway(GameScreen g, int i) {
		return g.entities[i][3] > g.entities[i][1];
	}

	/** The entity's x in pixels. */
	static int x(GameScreen g, int i) {
		return g.entities[i][10] * TILE + g.entities[i][7];
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(5);
		}
	}
}
