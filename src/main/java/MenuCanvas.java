/*
 * Shows the title splash, the main menu, and scrolling help and credits pages on one full-screen
 * canvas, picking what to paint from a few boolean mode flags. Key presses switch modes or move
 * the 1-based selection, and FIRE calls back into Main to start a game, open help or credits, or
 * exit. Animation needs no extra thread: each paint queues run through Display.callSerially, and
 * run waits for the frame time, advances the frame and scroll counters and forces a repaint, which
 * queues the next run. The loop starts with the first paint or with Main calling run.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas implements Runnable {

	/**
	 * Owning MIDlet; it supplies the save flag, the shared Display used for callSerially, frame
	 * timing, the wave table length and outlined text drawing.
	 */
	private Main midlet;

	/**
	 * 1-based position in menuItems: 1 is the top item and menuItems.length the bottom, which is
	 * why drawMenu subtracts one to index the array.
	 */
	int selectedItem = 1;

	/**
	 * Four items without a save, or five with CONTINUAR as item 2, which moves every later item
	 * down by one; the FIRE branch checks mirror this.
	 */
	String menuItems[];

	int animFrame = 0;

	boolean menuVisible = false;

	boolean showingIdle = false;

	/**
	 * Read once when the canvas is built; help and credits use these for the fill and frame, while
	 * the splash calls getWidth and getHeight each paint.
	 */
	int screenWidth = this.getWidth();

	int screenHeight = this.getHeight();

	/**
	 * Pixels the help or credits text has moved up; run adds one per frame.
	 */
	int scrollOffset;

	int scrollSpeed;

	/**
	 * Scroll distance after which run returns to the menu; each help or credits paint sets it from
	 * its own last line.
	 */
	int scrollLimit;

	/**
	 * Made only when the platform does not double buffer, so paint can build the whole frame off
	 * screen before showing it; otherwise paint draws straight to the screen Graphics.
	 */
	Image backBuffer = isDoubleBuffered() ? null : Image.createImage(getWidth(), getHeight());

	Image splashImage;

	boolean showingSplash;

	boolean showingHelp = false;

	boolean showingCredits = false;

	boolean showingExtra = false;

	/**
	 * True while a run call waits in the callSerially queue; paint sets it and run clears it.
	 */
	boolean runQueued;

	public MenuCanvas(Main midlet) {

		this.midlet = midlet;

		selectedItem = 1;

		animFrame = 0;

		menuVisible = false;

		showingIdle = false;

		showingHelp = false;

		showingCredits = false;

		showingExtra = false;

		showingSplash = true;


		// If the image can't be read the exception is swallowed and splashImage stays null.
		try {

			splashImage = Image.createImage("/splash.png");

		} catch (IOException e) {

		}

		// The item order chosen here must match the index checks in keyPressed.
		if (this.midlet.hasSavedGame) {

			menuItems = new String[] { "NUEVA PARTIDA", "CONTINUAR", "AYUDA", "CREDITOS", "SALIR" };

		} else {

			menuItems = new String[] { "NUEVA PARTIDA", "AYUDA", "CREDITOS", "SALIR" };

		}

	}

	/**
	 * Resetting scrollOffset starts the help page with its title at baseline 20.
	 */
	public void showHelp() {

		showingSplash = false;

		showingIdle = false;

		showingCredits = false;

		menuVisible = false;

		showingHelp = true;
		scrollSpeed = 0;
		scrollOffset = 0;

	}

	public void showCredits() {

		showingSplash = false;

		showingIdle = false;

		showingHelp = false;

		menuVisible = false;

		showingCredits = true;
		scrollSpeed = 0;
		scrollOffset = 0;

	}

	/**
	 * FIRE on the visible menu acts on the selection and other keys move it; while the menu is
	 * hidden, any key, FIRE included, brings it back from the splash, help or credits.
	 */
	protected void keyPressed(int keyCode) {

		final int gameKeyCode = getGameAction(keyCode);

		switch (gameKeyCode) {

			case Canvas.FIRE:

				scrollLimit = 10;

				if (menuVisible) {

					// START GAME

					if (selectedItem == 1 || selectedItem == 2 && midlet.hasSavedGame) {

						// NUEVA PARTIDA starts over at level 1 even when a save exists.
						if (selectedItem == 1) {
							midlet.hasSavedGame = false;
						}

						// startGame replaces this canvas and calls the game screen's run from
						// inside this key handler.
						midlet.startGame();

					}

					// HELP

					if (!midlet.hasSavedGame && selectedItem == 2 || midlet.hasSavedGame && selectedItem == 3) {

						// Help is item 2 without a save and item 3 with one, so each check names
						// both layouts.
						showHelp();

					}

					// Credits

					if (!midlet.hasSavedGame && selectedItem == 3 || midlet.hasSavedGame && selectedItem == 4) {

						showCredits();

					}

					if (!midlet.hasSavedGame && selectedItem == 4 || midlet.hasSavedGame && selectedItem == 5) {

						// Exit is the last item in both layouts.
						midlet.exitGame();

					}

				} else {

					// Leaving a mode only clears flags; scrollOffset stays as it was until
					// showHelp or showCredits resets it.
					showingSplash = false;

					showingIdle = false;

					showingCredits = false;

					showingHelp = false;

					menuVisible = true;

				}

			break;

		default:

			if (menuVisible) {

				// The bounds keep selectedItem within 1..menuItems.length, so UP at the top and
				// DOWN at the bottom do nothing.
				if (gameKeyCode == Canvas.UP && selectedItem > 1) {

					selectedItem--;

				}

				if (gameKeyCode == Canvas.DOWN && selectedItem < menuItems.length) {

					selectedItem++;

				}

			} else {

				showingSplash = false;

				showingIdle = false;

				showingCredits = false;

				showingHelp = false;

				menuVisible = true;

			}

			break;

		}

	}

	public void paint(Graphics g) {

		// All drawing below goes to backBuffer when there is one, else straight to the screen.
		Graphics offScreenGraphics = backBuffer == null ? g : backBuffer.getGraphics();

		if (showingSplash) {

			offScreenGraphics.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		}

		if (menuVisible) {

			// The menu is drawn over the same centered splash image.
			offScreenGraphics.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

			drawMenu(offScreenGraphics);

		}

		if (showingHelp) {

			int cx = screenWidth / 2;

			int linea = 2;

			offScreenGraphics.setColor(0, 0, 0);

			offScreenGraphics.fillRect(0, 0, screenWidth, screenHeight);

			offScreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

			offScreenGraphics.setColor(255, 255, 255);

			offScreenGraphics.drawString("AYUDA", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);

			linea++;

			offScreenGraphics.drawString(" ", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);

			linea++;

			offScreenGraphics.drawString(" ", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);

			linea++;

			offScreenGraphics.drawString("Te has infiltrado en el", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Cuartel de Confiscados y", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("debes rescatar a los", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("cogollos secuestrados y", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("evitar que el malvado", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Picoleitor los incinere.", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Usa Izq(4) y Dch(6) para", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("moverte, Arriba(2) para", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("saltar o subir, Abajo(8)", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("para cubrirte o bajar,", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Diparo(5) para lanzar", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("y/o pegar con el escudo.", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Usa (7) y (9) para", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("deslizarte sobre el", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("escudo en superficies", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("inclinadas.", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString(" ", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Evita a los guardias y", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("ten cuidado, algunas", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("cosas explotan.", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Suerte!!", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);

			linea++;
			// Set one line past the last text, so the text scrolls fully off the top before the
			// menu returns. The last help line is line 25, giving a limit of 260.
			scrollLimit = linea * 10;
			// Two rectangles one pixel apart give a 2-pixel blue border along the screen edge.
			offScreenGraphics.setColor(0, 120, 255);
			offScreenGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
			offScreenGraphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		}

		if (showingCredits) {

			// Credits use the same layout and scrolling as help.
			int cx = screenWidth / 2;

			int linea = 2;

			offScreenGraphics.setColor(0x000000);

			offScreenGraphics.fillRect(0, 0, screenWidth, screenHeight);

			offScreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

			offScreenGraphics.setColor(0xFFFFFF);

			offScreenGraphics.drawString("CREDITOS", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);

			linea++;

			offScreenGraphics.drawString(" ", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);

			linea++;

			offScreenGraphics.drawString("Producido por:", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Ejemplo Juegos", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("www.estudio.example", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString(" ", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString(" ", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Programaci\u00f3n:", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Pedro Ruiz", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString(" ", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Gr\u00e1ficos:", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Luis Moreno", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);

			linea++;
			offScreenGraphics.drawString(" ", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Concepto e Idea:", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Luis Moreno", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Pedro Ruiz", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);
			linea++;
			offScreenGraphics.drawString("Carlos Vega", cx, linea * 10 - scrollOffset, Graphics.BASELINE | Graphics.HCENTER);

			linea++;
			scrollLimit = linea * 10;
			offScreenGraphics.setColor(0, 120, 255);
			offScreenGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
			offScreenGraphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		}

		if (backBuffer != null)

		{

			// Copies the finished frame to the screen in one draw.
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		}

		// Queues run for after this paint, which keeps the animation and scrolling going without a
		// separate thread. The host paints twice for run's serviceRepaints, so only the first of a
		// frame's paints queues it.
		if (!runQueued) {
			runQueued = true;
			midlet.display.callSerially(this);
		}

	}

	/**
	 * Draws the unselected items in white first and the selected one last in yellow. With four
	 * items and selectedItem 3, CREDITOS is drawn yellow at y = 80 + 2 * 10 = 100.
	 */
	public void drawMenu(Graphics g) {

		for (int i = 0; i < menuItems.length; i++) {
			if (selectedItem != i + 1) {
				// Items sit 10 pixels apart starting at y = 80.
				midlet.drawOutlinedText(g, menuItems[i], screenWidth / 2, 80 + i * 10, 255, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
			}

		}

		midlet.drawOutlinedText(g, menuItems[selectedItem - 1], screenWidth / 2, 80 + (selectedItem - 1) * 10, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);

	}

	/**
	 * Clearing runQueued first lets the paint forced at the end queue the next call; waitFrame
	 * then holds this frame until 50 ms after the previous one.
	 */
	public void run() {

		runQueued = false;

		midlet.waitFrame();

		// animFrame cycles through the wave table's indexes, with its 30 entries 0 to 29, then
		// wraps back to 0.
		if (animFrame < midlet.waveTable.length - 1) {

			animFrame++;

		} else {

			animFrame = 0;
		}

		if (showingCredits || showingHelp) {

			// One pixel per frame: at 50 ms a frame the help's 260-pixel limit takes about 13
			// seconds to pass and the credits' 190 about 9.5.
			scrollOffset++;
			scrollSpeed = 0;

			if (scrollOffset > scrollLimit) {
				showingHelp = false;
				showingCredits = false;
				menuVisible = true;

			}

		}

		// serviceRepaints makes paint run before this returns, and that paint queues the next run,
		// keeping the loop going.
		repaint();

		serviceRepaints();

	}

	/**
	 * Returns to the splash; the next key press shows the menu again.
	 */
	public void showTitle() {

		showingHelp = false;

		showingIdle = false;

		showingCredits = false;

		menuVisible = false;

		showingSplash = true;

	}

}
