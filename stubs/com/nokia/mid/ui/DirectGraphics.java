/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image
 * drawing with a horizontal flip that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/** Mirrors the image left to right. */
	int FLIP_HORIZONTAL = 1;

	/** Draws the image at x, y with the anchor; manipulation 0 draws it as it is. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
