import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps level, lives and health in one record store entry as the text "level,lives,health,"
 * and swaps between the menu and game canvases.
 */
public class Main extends MIDlet {

	int health;

	int lives;

	int level;

	Display display;

	private MenuCanvas menuCanvas;

	private GameScreen gameCanvas;

	boolean hasSavedGame = false;

	String saveState;

	int recordId;

	int recordCount;

	RecordStore recordStore = null;

	public Main() {

		level = 1;

		// Thirty offsets between -5 and 5. MenuCanvas.run steps animFrame through every index and
		// wraps back to 0.
		waveTable = new int[] { 0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5, -5, -5, -5, -5, -4, -4, -3,
				-2, -1, };

		try {

			recordStore = RecordStore.openRecordStore("CM_store", true);
		} catch (Exception e) {

			showError("Save Exception" + ":" + e.getMessage());
		}

		// Must run before MenuCanvas is built, because its constructor reads hasSavedGame to
		// choose the menu items. Without a store there is no save to load.
		if (recordStore != null)
			loadGame();

		menuCanvas = new MenuCanvas(this);

	}

	public void saveGame() {
		// The trailing comma is required. split makes one slot per comma, so "2,5,340," gives
		// three numbers, while "2,5,340" would give two and applyState would fail on states[2].
		saveState = "" + level + "," + lives + "," + health + ",";

		ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
		DataOutputStream outputDataStream = new DataOutputStream(outputByteStream);
		try {

			outputDataStream.writeUTF(saveState);
		} catch (IOException e) {
			showError("No Crea 1:" +  e.getMessage());

		}

		byte[] data = outputByteStream.toByteArray();

		try {

			// Overwrites the record whose id loadGame found or created.
			recordStore.setRecord(recordId, data, 0, data.length);

		} catch (Exception e) {

			showError("No Crea 2:" + e.getMessage());

		}

	}

	void showError(final String errorMessage)
	{
		final Alert errorAlert = new Alert("Error", errorMessage, null, AlertType.ERROR);
		final Display display = Display.getDisplay(this);
		final Displayable currentScreen = display.getCurrent();

		// If the alert is being shown then dont display it again
		if (!(currentScreen instanceof Alert))
		{
			// Show the error screen, followed with the current screen
			display.setCurrent(errorAlert, currentScreen);
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Saves only while a game exists and has not been lost.
	 */
	public void pauseApp() {
		if (gameCanvas != null && !gameCanvas.lost)
			saveGame();

	}

	public void startApp() {

		display = Display.getDisplay(this);

		display.setCurrent(menuCanvas);
	}

	public void exitGame() {

		destroyApp(false);
		notifyDestroyed();

	}

	public void startGame() {

		if (gameCanvas != null) {
			gameCanvas = null;
		}
		if (menuCanvas != null) {
			menuCanvas = null;
		}

		// Without a save, a new game starts at level 1 with 5 lives and health 100.
		if (!hasSavedGame) {
			lives = 5;
			level = 1;
			health = 100;
		}

		gameCanvas = new GameScreen(this);

		display.setCurrent(gameCanvas);

		// Runs after both canvas references are dropped, so the old screen can be collected.
		System.gc();

		gameCanvas.run();



	}

	public void loadGame() {

		recordCount = 0;

		try {
			recordCount = recordStore.getNumRecords();
		} catch (RecordStoreException e) {
			showError("PreLoad Exception:" + e.getMessage());
		}

		// An empty store gets a default record "1,3,100,", and its id is kept for later saves.
		if (recordCount == 0) {

			saveState = "1,3,100,";
			ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
			DataOutputStream outputDataStream = new DataOutputStream(outputByteStream);
			try {

				outputDataStream.writeUTF(saveState);
			} catch (IOException e) {
				showError("Crea Juego Exception1:" +  e.getMessage());

			}

			byte[] data = outputByteStream.toByteArray();

			try {

				recordId = recordStore.addRecord(data, 0, data.length);
			} catch (RecordStoreException e) {
				showError("Crea Juego Exception2:" +  e.getMessage());
			}

		} else {

			try {
				// The newest record is taken to be the one just below the next free id. With a
				// next id of 4, record 3 is read.
				recordId = recordStore.getNextRecordID();
			} catch (RecordStoreException ex) {

				showError("Sin ID:" + ex.getMessage());


			}

			if (recordId > 0) {

				// the last record added is the one before the next free id
				recordId--;

				byte[] data;
				try {
					data = recordStore.getRecord(recordId);

					if (data != null) {
						ByteArrayInputStream inputByteStream = new ByteArrayInputStream(data);
						DataInputStream inputDataStream = new DataInputStream(inputByteStream);

						try {

							saveState = inputDataStream.readUTF();

						} catch (IOException e) {
						}

					} else {
						saveState = "1,3,100,";
					}
				} catch (RecordStoreException e) {
					showError("No Carga Exception:" + e.getMessage());
				}

			}

		}

		applyState();

	}

	public void showMenu() {
		if (menuCanvas != null) {

			menuCanvas = null;

		}
		if (gameCanvas != null) {

			gameCanvas = null;

		}

		menuCanvas = new MenuCanvas(this);

		display.setCurrent(menuCanvas);

		System.gc();

		menuCanvas.run();

	}

	/**
	 * Draws the text nine times in black, shifted by -1 to 1 pixel on each axis, then once in the
	 * given colour on top, giving a one-pixel outline.
	 */
	public void drawOutlinedText(Graphics g, String text, int xpos, int ypos, int red, int green, int blue, int style, int size) {

		g.setFont(Font.getFont(Font.FACE_SYSTEM, style, size));

		for (int i = -1; i < 2; i++) {
			for (int j = -1; j < 2; j++) {
				g.setColor(0, 0, 0);
				g.drawString(text, xpos + i, ypos + j, Graphics.BASELINE | Graphics.HCENTER);
			}
		}

		g.setColor(red, green, blue);
		g.drawString(text, xpos, ypos, Graphics.BASELINE | Graphics.HCENTER);
	}

	/**
	 * Needs saveState to hold at least three numbers. A save still at level 1 does not count as a
	 * saved game, so startGame will reset it.
	 */
	public void applyState() {

		int[] states = split(saveState, ",");

		level = states[0];
		lives = states[1];
		health = states[2];

		if (level > 1)
			hasSavedGame = true;

	}

	/** Made once: a phone seeds each new generator from the clock, so those made in one millisecond repeat. */
	Random generator = new Random();

	/**
	 * For from < to the result lies in [from, to), so 3 and 7 give 3 to 6. Equal bounds return
	 * from.
	 */
	public int randomInRange(int from, int to) {
		if (from == to)
			return from;

		return from + Math.abs(generator.nextInt()) % (to - from);
	}

	/**
	 * The result keeps the input's row count, and copied rows are shared with the input rather
	 * than cloned.
	 */
	public int[][] removeRow(int[][] array, int row) {
		int rowCount = array.length;
		int[][] newArray = new int[rowCount][array[0].length];

		for (int i = 0, k = 0; i < rowCount; i++) {
			if (i == row)
				continue;

			newArray[k] = array[i];
			k++;
		}

		return newArray;
	}

	/**
	 * Parses delimited integers. The first pass sizes the array from the delimiter count, so each
	 * field must be followed by a delimiter to be parsed.
	 */
	public int[] split(String splitStr, String delimiter) {

		// one entry per delimiter found
		int count = 0;
		int offset = 0;
		int found;
		do {
			found = splitStr.indexOf(delimiter, offset);
			if (found >= 0) {
				offset = found + 1;
				count++;
			}
		} while (found != -1);
		final int[] array = new int[count];

		int i = 0;
		int start = 0;
		int end;
		do {
			end = splitStr.indexOf(delimiter, start);
			if (end >= 0) {
				// Searches again from start + 1 so the token runs up to the next delimiter.
				// "1,3,100," yields 1, 3 and 100.
				end = splitStr.indexOf(delimiter, start + 1);
				String token = end >= 0 ? splitStr.substring(start, end) : splitStr.substring(start);
				start = end + 1;
				if (token != "") {
					array[i] = Integer.parseInt(token);
					i++;
				}
			}
		} while (end != -1);
		return array;
	}

	String platform;

	int waveTable[];

	long frameTime;

	/**
	 * Holds the canvases' frame loops to one frame every 50 ms, about 20 a second, as a phone's
	 * painting did; the emulator would run them several hundred times a second.
	 */
	void waitFrame() {
		long wait = frameTime + 50 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
		frameTime = System.currentTimeMillis();
	}
}
