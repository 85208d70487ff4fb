/*
 * Forwards text drawing and measuring to whichever font it holds, either a BitmapFont or a Font.
 * setFont records which kind it is, so every later call can pick the matching branch. The anchor
 * arguments are never used: text is always placed from its top-left corner.
 */
package com.valvito.store.font;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontAdapter {

	private Object font;
	private boolean isBitmap;


	public FontAdapter(Object font) {
		setFont(font);
	}

	public final void setFont(Object font) {
		this.font = font;
		// Worked out once here, so the flag stays correct only while fonts are changed through
		// setFont.
		isBitmap = (font instanceof BitmapFont);
	}

	public final void drawChar(Graphics g, char character, int x, int y, int anchor) {
		if (isBitmap) {
			((BitmapFont)font).drawChar(g, character, x, y);
		}
		else if (font instanceof Font) {
			g.setFont((Font)font);
			g.drawChar(character, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final int drawString(Graphics g, String str, int indexFirst, int length, int x, int y, int anchor) {
		if (isBitmap) {
			return ((BitmapFont)font).drawAligned(g, str, indexFirst, length, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else if (font instanceof Font) {
			g.setFont((Font)font);
			g.drawSubstring(str, indexFirst, length, x, y, Graphics.TOP | Graphics.LEFT);
			// Returns the x just past the drawn text, the same as the bitmap branch. For example,
			// x=10 with a substring 24 pixels wide gives 34.
			return x + ((Font)font).substringWidth(str, indexFirst, length);
		}
		else {
			// A font of neither type draws nothing and returns 0.
			return 0;
		}
	}

	public final int charWidth(char character) {
		if (isBitmap) {
			return ((BitmapFont)font).charWidth(character);
		}
		else {
			return ((Font)font).charWidth(character);
		}
	}

	public final int getHeight() {
		if (isBitmap) {
			return ((BitmapFont)font).getHeight();
		}
		else {
			return ((Font)font).getHeight();
		}
	}

}
