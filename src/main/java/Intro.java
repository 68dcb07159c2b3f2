/*
 * Runs the game's front end on a full-screen canvas: a logo splash, a text menu, and scrolling
 * help and credits pages. Boolean mode flags choose what paint draws, and keyPressed, ayuda,
 * creditos and splash switch between modes by clearing the other flags and setting one. Painting
 * and animation drive each other: paint ends by queueing run on the display thread through
 * callSerially, and run updates the counters, then repaints and flushes, which calls paint again.
 * Menu choices go to the parent, which also supplies the outlined-text drawing and the save flag
 * read at construction.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Intro extends FullCanvas implements Runnable {

    private Main parent;
    /**
     * Vertical scroll of the help and credits text, in pixels. It grows by one on each run call
     * and is reset to 0 when either page opens.
     */
    int offsetY;
    int width, height;
    Image imgLogo;
    String[] op;
    boolean splash, menu, max, ayuda, creditos, dir;
    /**
     * opcion is the 1-based index of the highlighted menu entry, which keyPressed keeps between 1
     * and op.length. onda cycles through the parent's wave table.
     */
    int opcion, onda, tt;
    /**
     * Holds a back buffer only when the platform does not double-buffer the canvas. Otherwise it
     * is null and paint draws straight to the screen graphics.
     */
    Image offscreen = isDoubleBuffered() ? null : Image.createImage(getWidth(), getHeight());

    public Intro(Main padre) {
        super();
        width = getWidth();
        height = getHeight();
        parent = padre;
        opcion = 1;
        onda = 0;
        menu = false;
        max = false;
        ayuda = false;
        creditos = false;
        dir = false;
        splash = true;
        try {
            // If the resource cannot be read, the exception is ignored and imgLogo stays null.
            imgLogo = Image.createImage("/splash.png");
        } catch (IOException e) {
        }
        // The option list depends on parent.hasSavedGame, so the save must already be loaded.
        // keyPressed maps indexes for exactly these two layouts.
        if (parent.hasSavedGame) {
            op = new String[]{"NUEVA PARTIDA", "CONTINUAR", "AYUDA", "CREDITOS", "SALIR"};
        } else {
            op = new String[]{"NUEVA PARTIDA", "AYUDA", "CREDITOS", "SALIR"};
        }
    }

    /**
     * Switches to the help page and restarts its scroll from the top. Later run calls begin moving
     * it up.
     */
    public void ayuda() {
        splash = false;
        max = false;
        creditos = false;
        menu = false;
        ayuda = true;
        tt = 0;
        offsetY = 0;
    }

    /**
     * Switches to the credits page with its scroll reset, as ayuda does for help.
     */
    public void creditos() {
        splash = false;
        max = false;
        ayuda = false;
        menu = false;
        creditos = true;
        tt = 0;
        offsetY = 0;
    }

    protected void keyPressed(int keyCode) {
        // Reads game actions rather than raw key codes, so the device's own mapping of keys to
        // FIRE, UP and DOWN applies.
        int tecla = getGameAction(keyCode);
        if (tecla == FIRE) {
            if (menu) {
                // Ir al juego
                if (opcion == 1 || opcion == 2 && parent.hasSavedGame) {
                    // NUEVA PARTIDA starts over at level 1 even when a save exists.
                    if (opcion == 1) {
                        parent.hasSavedGame = false;
                    }
                    // startGame runs with hasSavedGame still true for CONTINUAR and false for
                    // NUEVA PARTIDA.
                    parent.startGame();
                }
                // One index means a different entry depending on the save. Without a save, 2 is
                // help, 3 credits and 4 exit. With a save, 2 is continue and each later entry
                // shifts down by one, so 3 is help, 4 credits and 5 exit.
                if (!parent.hasSavedGame && opcion == 2 || parent.hasSavedGame && opcion == 3) {
                    ayuda();
                }
                if (!parent.hasSavedGame && opcion == 3 || parent.hasSavedGame && opcion == 4) {
                    creditos();
                }
                if (!parent.hasSavedGame && opcion == 4 || parent.hasSavedGame && opcion == 5) {

                    parent.exitGame();
                }
            } else {
                // FIRE outside the menu, on the splash, help or credits screen, returns to the
                // menu and keeps the last selection.
                splash = false;
                max = false;
                creditos = false;
                ayuda = false;
                menu = true;
            }
        } else {
            if (menu) {
                if (tecla == UP) {
                    // The selection stops at the ends instead of wrapping: UP at 1 and DOWN at
                    // op.length do nothing.
                    if (opcion > 1) {
                        opcion--;
                    }
                }
                if (tecla == DOWN) {
                    if (opcion < op.length) {
                        opcion++;
                    }
                }
            } else {
                // Any other key outside the menu also jumps to it, which cuts the help or credits
                // scroll short.
                splash = false;
                max = false;
                creditos = false;
                ayuda = false;
                menu = true;
            }
        }
    }

    public void paint(Graphics g) {
        // All drawing goes to g2, which is either the screen graphics or the back buffer, so the
        // mode branches below need not care which.
        Graphics g2 = (offscreen == null) ? g : offscreen.getGraphics();
        if (splash) {
            g2.drawImage(imgLogo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER); // Dibujar Logo
        }
        if (menu) {
            // The menu is drawn on top of the logo, so the logo has to be painted first.
            g2.drawImage(imgLogo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER); // Dibujar Logo
            pintaMenu(g2);
        }
        if (ayuda) {
            g2.setColor(0, 0, 0);
            // Clearing to black removes the previous frame's text, since every line moves up one
            // pixel per frame.
            g2.fillRect(0, 0, width, height);
            // Lines sit 20 pixels apart and all shift up by offsetY. With offsetY at 100, this
            // title at 20 is drawn at -80, above the screen.
            parent.drawOutlinedText(g2, "AYUDA", width / 2, 20 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            parent.drawOutlinedText(g2, "Te has infiltrado en el,", width / 2, 40 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Cuartel de Confiscados y", width / 2, 60 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "debes rescatar a los cogollos", width / 2, 80 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "secuestrados y evitar que", width / 2, 100 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "el malvado Picoleitor los", width / 2, 120 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "incinere.", width / 2, 140 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, " ", width / 2, 160 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Usa Izq(4) y Dch(6) para", width / 2, 180 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "moverte, Arriba(2) para", width / 2, 200 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "saltar o subir, Abajo(8)", width / 2, 220 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "para cubrirte o bajar,", width / 2, 240 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Diparo(5) para lanzar y/o", width / 2, 260 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "pegar con el escudo.", width / 2, 280 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Usa (7) y (9) para deslizarte", width / 2, 300 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "sobre el escudo en", width / 2, 320 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "superficies inclinadas.", width / 2, 340 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, " ", width / 2, 360 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Evita a los guardias y ", width / 2, 380 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "ten cuidado, algunas cosas ", width / 2, 400 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "explotan. Suerte!! ", width / 2, 420 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g2.setColor(0, 120, 255);
            // The two-pixel border is drawn after the text, so scrolling lines pass beneath it.
            g2.drawRect(0, 0, width - 1, height - 1);
            g2.drawRect(1, 1, width - 3, height - 3);
        }
        if (creditos) {
            g2.setColor(0, 0, 0);
            g2.fillRect(0, 0, width, height);
            parent.drawOutlinedText(g2, "CREDITOS", width / 2, 20 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            parent.drawOutlinedText(g2, "Producido por:", width / 2, 40 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Estudio Ejemplo", width / 2, 60 - offsetY, 255, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Programación:", width / 2, 80 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Pedro R. Sanz", width / 2, 100 - offsetY, 255, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Gráficos:", width / 2, 120 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Luis Navarro", width / 2, 140 - offsetY, 255, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Concepto e Idea:", width / 2, 160 - offsetY, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Luis Navarro", width / 2, 180 - offsetY, 255, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Pedro R. Sanz", width / 2, 200 - offsetY, 255, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
            parent.drawOutlinedText(g2, "Carlos Ibarra", width / 2, 220 - offsetY, 255, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g2.setColor(0, 120, 255);
            g2.drawRect(0, 0, width - 1, height - 1);
            g2.drawRect(1, 1, width - 3, height - 3);
        }

        if (offscreen != null) {
            // Copies the finished frame to the screen in one step when a back buffer is in use.
            g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Queues run on the display's event thread after this paint. This keeps the animation loop
        // going for as long as the canvas keeps being painted.
        parent.display.callSerially(this);

    }

    public void pintaMenu(Graphics g) {
        // Unselected entries are drawn first in white, 14 pixels apart starting at y 140. The
        // selected entry is then drawn in yellow on its own row, so opcion 3 puts op[2] at y 168.
        for (int j = 0; j < op.length; j++) {
            if (opcion != j + 1) {
                parent.drawOutlinedText(g, op[j], width / 2, 140 + j * 14, 255, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
            }
        }
        parent.drawOutlinedText(g, op[opcion - 1], width / 2, 140 + (opcion - 1) * 14, 255, 255, 0, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public void run() {
        // onda wraps at parent.waveTable.length, so it is always a valid index into that table (0..29).
        if (onda < parent.waveTable.length - 1) {
            onda++;
        } else {
            onda = 0;
        }

        // Only the help and credits pages scroll. The other modes just keep the wave counter
        // moving.
        if (creditos || ayuda) {
            offsetY++;
            tt = 0;
            // Once offsetY passes 440, beyond the last help line at 420, the page closes and the
            // menu returns. Starting from zero, this takes 441 run calls.
            if (offsetY > 440) {
                ayuda = false;
                creditos = false;
                menu = true;
            }
        }

        // serviceRepaints after repaint makes paint run right away, and paint in turn queues the
        // next run.
        repaint();
        serviceRepaints();


    }

    /**
     * Returns to the logo-only screen. offsetY and the menu selection are left as they are.
     */
    public void splash() {

        ayuda = false;
        max = false;
        creditos = false;
        menu = false;
        splash = true;

    }
}
