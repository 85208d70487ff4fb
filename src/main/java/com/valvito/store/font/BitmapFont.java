package com.valvito.store.font;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Glyph bitmap font.
 */
public final class BitmapFont {
	private static BitmapFont defaultFont;

	private int styleFlags; // Font style bits: bold, italic, underlined

	// Pixel dimensions of the font
	private int glyphHeight; // Height of the glyphs
	private int baseline;
	private int letterSpacing; // Horizontal spacing between glyphs
	private int leading; // Space from above the letters to the top
	private int spaceWidth; // Width of the ' ' (space) character

	private boolean italic;
	private boolean bold;

	private int currentColor;
	private int extraSpacing = 0;
	private int pageDataOffset = 0;

	private String sFileName;
	private String sChars;

	// Glyph info arrays
	private int[] npCharsWidth;
	private int[] npCharsXPos;
	private int[] npCharsYPos;
	private int[] npCharsImageIndex;

	// A simple method of virtual memory: cache of page sets tinted per colour
	private int[] naLoadedFramesColor;
	private Image[][] naLoadedFramesPoint;

	private Image[] imagebFont, imageActiveFont;

	public BitmapFont(String sFileName) {
		this(sFileName, 5);
	}

	private BitmapFont(String sFileName, int iColor16) {
		styleFlags = 0;
		currentColor = 0;
		InputStream oInputStream = null;
		try {
			oInputStream = new Object().getClass()
			.getResourceAsStream(sFileName);
			if (oInputStream == null)
				throw new IOException();
			DataInputStream oDataInputStream = new DataInputStream(
					oInputStream);
			pageDataOffset = oDataInputStream.available() - 1;
			this.sFileName = sFileName;
			oDataInputStream.readByte();
			glyphHeight = oDataInputStream.readByte();
			baseline = oDataInputStream.readByte();
			letterSpacing = oDataInputStream.readByte();
			leading = oDataInputStream.readByte();
			spaceWidth = oDataInputStream.readByte();
			sChars = oDataInputStream.readUTF();
			int iCharCount = sChars.length();
			npCharsWidth = new int[iCharCount];
			npCharsXPos = new int[iCharCount];
			npCharsYPos = new int[iCharCount];
			npCharsImageIndex = new int[iCharCount];
			for (int i = 0; i < iCharCount; i++)
				npCharsWidth[i] = oDataInputStream.readByte();
			int iPageCount = oDataInputStream.readByte();
			imagebFont = new Image[iPageCount];
			for (int i = 0; i < iPageCount; i++) {
				int iPngLength = oDataInputStream.readShort();
				byte[] imageByte = new byte[iPngLength];
				oDataInputStream.readFully(imageByte, 0, iPngLength);
				imagebFont[i] = Image.createImage(imageByte, 0, iPngLength);
				pageDataOffset -= (iPngLength + 2);
			}
			imageActiveFont = imagebFont;
			int px = 0, py = 0, lastImageIndex = 0, width = imageActiveFont[0]
					.getWidth(), height = imageActiveFont[0].getHeight();
			for (int i = 0; i < iCharCount; i++) {
				if (npCharsWidth[i] < 0) {
					// Negative width: reuse the glyph at that index
					int index = -npCharsWidth[i];
					npCharsWidth[i] = npCharsWidth[index];
					npCharsXPos[i] = npCharsXPos[index];
					npCharsYPos[i] = npCharsYPos[index];
					npCharsImageIndex[i] = npCharsImageIndex[index];
				} else {
					if (px + npCharsWidth[i] > width) {
						px = 0;
						py += glyphHeight;
						if (py + glyphHeight > height) {
							py = 0;
							lastImageIndex++;
							width = imageActiveFont[lastImageIndex].getWidth();
							height = imageActiveFont[lastImageIndex]
							                         .getHeight();
						}
					}
					npCharsXPos[i] = px;
					npCharsYPos[i] = py;
					npCharsImageIndex[i] = lastImageIndex;
					px += npCharsWidth[i];
				}
			}
			naLoadedFramesColor = new int[5];
			naLoadedFramesUse = new int[5];
			naLoadedFramesPoint = new Image[5][];
			if (defaultFont == null)
				defaultFont = this;
		} catch (IOException e) {
		} finally {
			try {
				if (oInputStream != null)
					oInputStream.close();
			} catch (IOException e) {
			}
		}
	}

	private BitmapFont(BitmapFont iSource, int newType) {
		sFileName = iSource.sFileName;
		imageActiveFont = imagebFont = iSource.imagebFont;
		glyphHeight = iSource.glyphHeight;
		baseline = iSource.baseline;
		letterSpacing = iSource.letterSpacing;
		leading = iSource.leading;
		spaceWidth = iSource.spaceWidth;
		styleFlags = newType;
		italic = (newType & Font.STYLE_ITALIC) != 0;
		bold = (newType & Font.STYLE_BOLD) != 0;
		currentColor = 0;
		pageDataOffset = iSource.pageDataOffset;
		sChars = iSource.sChars;
		npCharsWidth = iSource.npCharsWidth;
		npCharsXPos = iSource.npCharsXPos;
		npCharsYPos = iSource.npCharsYPos;
		npCharsImageIndex = iSource.npCharsImageIndex;
		iUseCounter = iSource.iUseCounter;
		naLoadedFramesUse = iSource.naLoadedFramesUse;
		naLoadedFramesColor = iSource.naLoadedFramesColor;
		naLoadedFramesPoint = iSource.naLoadedFramesPoint;
		extraSpacing = bold ? 1 : 0;
	}

	public final BitmapFont derive(int newType) {
		return new BitmapFont(this, newType);
	}

	private void selectPalette(int iColor16) {
		iColor16 &= 0xFFFFFF;
		if (currentColor == iColor16)
			return;
		currentColor = iColor16;
		if (iColor16 == 0) {
			imageActiveFont = imagebFont;
			return;
		}
		int iFrameToFree = 0;
		int iLastAccessedTime = Integer.MAX_VALUE;
		for (int i = 0; i < naLoadedFramesColor.length; i++) {
			if (naLoadedFramesColor[i] == iColor16) {
				imageActiveFont = naLoadedFramesPoint[i];
				naLoadedFramesUse[i] = iUseCounter++;
				return;
			}
			if (naLoadedFramesColor[i] == 0) {
				iFrameToFree = i;
				break;
			}
			if (naLoadedFramesUse[i] < iLastAccessedTime) {
				iFrameToFree = i;
				iLastAccessedTime = naLoadedFramesUse[i];
			}
		}
		Image[] imageFonts = loadPages(sFileName, pageDataOffset, iColor16);
		naLoadedFramesColor[iFrameToFree] = iColor16;
		naLoadedFramesPoint[iFrameToFree] = imageFonts;
		naLoadedFramesUse[iFrameToFree] = iUseCounter++;
		imageActiveFont = imageFonts;
	}

	/**
	 * Return the pixel height of a line of text.
	 */
	public final int getHeight() {
		return glyphHeight + leading;
	}

	/**
	 * Get the glyph index for a single character.
	 */
	private int glyphIndex(char iLetter) {
		try {
			return sChars.indexOf(iLetter);
		} catch (IndexOutOfBoundsException e) {
			return -1;
		}
	}

	private int iUseCounter;
	private int[] naLoadedFramesUse;

	public final int drawString(Graphics iGraphics, String sText, int iX, int iY,
			int iAnchor) {
		return drawAligned(iGraphics, sText, 0, sText.length(), iX, iY, iAnchor);
	}

	public final int drawAligned(Graphics iGraphics, String sText, int iStart,
			int iLength, int iX, int iY, int iAnchor) {
		int iTextWidth = 0;
		for (int i = iStart; i < iStart + iLength; i++)
			iTextWidth += charWidth(sText.charAt(i));
		int iStringX = (iAnchor & Graphics.RIGHT) != 0 ? iX - iTextWidth : (iAnchor & Graphics.HCENTER) != 0 ? iX - iTextWidth / 2 : iX;
		int iStringY = (iAnchor & Graphics.BOTTOM) != 0 ? iY - glyphHeight
				: (iAnchor & Graphics.VCENTER) != 0 ? iY - glyphHeight / 2
						: (iAnchor & Graphics.BASELINE) != 0 ? iY - baseline : iY;
		int iLineX = iStringX;
		selectPalette(iGraphics.getColor());
		for (int i = iStart; i < iStart + iLength; i++)
			iStringX = drawGlyph(iGraphics, sText.charAt(i), iStringX, iStringY);
		if ((styleFlags & Font.STYLE_UNDERLINED) != 0) {
			int lineY = iStringY + baseline + 2;
			iGraphics.drawLine(iLineX, lineY, iStringX - 1, lineY);
		}
		return iStringX;
	}

	public final int drawChar(Graphics iGraphics, char c, int x, int y) {
		selectPalette(iGraphics.getColor());
		int iEndX = drawGlyph(iGraphics, c, x, y);
		if ((styleFlags & Font.STYLE_UNDERLINED) != 0) {
			int lineY = y + baseline + 2;
			iGraphics.drawLine(x, lineY, iEndX - 1, lineY);
		}
		return iEndX;
	}

	private int drawGlyph(Graphics iGraphics, char iLetter, int iX, int iY) {
		if (iLetter == ' ') {
			return iX + spaceWidth + letterSpacing + extraSpacing;
		}
		int iLetterIndex = glyphIndex(iLetter);
		if (iLetterIndex < 0) {
			// Unknown character: draw an empty box in its place
			int iCustomWidth = spaceWidth + letterSpacing + extraSpacing;
			iGraphics.drawRect(iX, iY, iCustomWidth - 1, glyphHeight - 1);
			return iX + iCustomWidth;
		}

		int iSourceX = npCharsXPos[iLetterIndex];
		int iSourceY = npCharsYPos[iLetterIndex];
		int iLocalCharWidth = npCharsWidth[iLetterIndex];
		int iImageNumber = npCharsImageIndex[iLetterIndex];
		iY += leading / 2;
		Image imageActiveFontBitmap = imageActiveFont[iImageNumber];
		int iClipX = iGraphics.getClipX();
		int iClipY = iGraphics.getClipY();
		int iClipWidth = iGraphics.getClipWidth();
		int iClipHeight = iGraphics.getClipHeight();
		// Page position that puts the glyph at (iX, iY)
		int iImageX = iX - iSourceX;
		int iImageY = iY - iSourceY;
		if (!italic && !bold) {
			iGraphics.clipRect(iX, iY, iLocalCharWidth, glyphHeight);
			iGraphics.drawImage(imageActiveFontBitmap, iImageX, iImageY, Graphics.TOP | Graphics.LEFT);
		} else if (italic && bold) {
			int halfHeight = glyphHeight / 2;
			iGraphics.clipRect(iX + 1, iY, iLocalCharWidth, glyphHeight);
			iGraphics.drawImage(imageActiveFontBitmap, iImageX + 1, iImageY, Graphics.TOP | Graphics.LEFT);
			iGraphics.setClip(iClipX, iClipY, iClipWidth, iClipHeight);
			iGraphics.clipRect(iX + 2, iY, iLocalCharWidth, halfHeight);
			iGraphics.drawImage(imageActiveFontBitmap, iImageX + 2, iImageY, Graphics.TOP | Graphics.LEFT);
			iGraphics.setClip(iClipX, iClipY, iClipWidth, iClipHeight);
			iGraphics.clipRect(iX, iY + halfHeight, iLocalCharWidth,
					glyphHeight - halfHeight);
			iGraphics.drawImage(imageActiveFontBitmap, iImageX, iImageY, Graphics.TOP | Graphics.LEFT);
		} else if (italic) {
			int halfHeight = glyphHeight / 2;
			iGraphics.clipRect(iX + 1, iY, iLocalCharWidth, halfHeight);
			iGraphics.drawImage(imageActiveFontBitmap, iImageX + 1, iImageY, Graphics.TOP | Graphics.LEFT);
			iGraphics.setClip(iClipX, iClipY, iClipWidth, iClipHeight);
			iGraphics.clipRect(iX, iY + halfHeight, iLocalCharWidth,
					glyphHeight - halfHeight);
			iGraphics.drawImage(imageActiveFontBitmap, iImageX, iImageY, Graphics.TOP | Graphics.LEFT);
		} else {
			iGraphics.clipRect(iX, iY, iLocalCharWidth, glyphHeight);
			iGraphics.drawImage(imageActiveFontBitmap, iImageX, iImageY, Graphics.TOP | Graphics.LEFT);
			iGraphics.setClip(iClipX, iClipY, iClipWidth, iClipHeight);
			iGraphics
			.clipRect(iX + 1, iY, iLocalCharWidth, glyphHeight);
			iGraphics.drawImage(imageActiveFontBitmap, iImageX + 1, iImageY, Graphics.TOP | Graphics.LEFT);
		}
		iGraphics.setClip(iClipX, iClipY, iClipWidth, iClipHeight);
		return iX + iLocalCharWidth + letterSpacing + extraSpacing;
	}

	/**
	 * Return the width of the given character.
	 */
	public final int charWidth(char iLetter) {
		if (iLetter == ' ') {
			return spaceWidth + letterSpacing + extraSpacing;
		}
		int iLetterIndex = glyphIndex(iLetter);
		if (iLetterIndex < 0) {
			return spaceWidth + letterSpacing + extraSpacing;
		}
		return npCharsWidth[iLetterIndex] + letterSpacing + extraSpacing;
	}

	/*
	 * Load the series of PNG page images stored after dataOffset in the
	 * font file, tinting each page's palette.
	 * 
	 * @param textColor The full 24-bit RGB value of the desired page colour.
	 */
	private Image[] loadPages(String fontFile, int dataOffset, int textColor) {
		InputStream oIS = getClass().getResourceAsStream(fontFile);
		DataInputStream dis = new DataInputStream(oIS);

		Image[] images = null; // Hold to the return images

		try {
			dis.skip(dataOffset);

			// Read the number of pages
			int pages = dis.readByte();
			images = new Image[pages];

			for (int a = 0; a < pages; a++) {
				int iPngLength = dis.readShort();
				byte[] bData = new byte[iPngLength];

				// Read the image fully before creating the image in memory.
				dis.readFully(bData, 0, iPngLength);

				// Give up if the data is not one of the font's pages
				if (!matchesTag(bData, 0, "")) {
					return null;
				}

				// Find the color palette chunk
				int plteIndex = findChunk(bData, 8, "PLTE");

				if (plteIndex >= 0) {
					// Swap the colours
					applyTint(bData, plteIndex, textColor);

					// Only create the image if it has a palette.
					images[a] = Image.createImage(bData, 0, iPngLength);
				}
			}
		} catch (Exception err) {
		} finally {
			try {
				oIS.close();
			} catch (IOException e) {
				// Ignored
			}
		}
		return images;
	}

	/**
	 * Find the given chunk name in a PNG stream
	 */
	private int findChunk(byte[] png, int offset, String name) {
		int length;
		while (true) {
			try {
				length = readInt(png, offset);
				if (matchesTag(png, offset + 4, name))
					break;
				offset += length + 8 + 4;
			} catch (Exception e) {
				return -1;
			}
		}
		return offset;
	}

	/**
	 * Determine if the bytes in `png' at `offset' match the 8-bit
	 * characters of `name' exactly.
	 */
	private static boolean matchesTag(byte[] png, int offset, String name) {
		int i, length = name.length();

		for (i = 0; i < length; ++i)
			if ((byte) name.charAt(i) != png[i + offset])
				return false;

		return true;
	}

	/**
	 * Read a big-endian integer from array at `offset'.
	 */
	private static int readInt(byte[] buf, int offset) {
		int b1, b2, b3, b4;

		b1 = buf[offset++] << 24;
		b2 = buf[offset++] << 16 & 0xff0000;
		b3 = buf[offset++] << 8 & 0xff00;
		b4 = buf[offset] & 0xff;
		return b1 | b2 | b3 | b4;
	}

	/**
	 * Loop through every three (RGB) bytes in the palette and sets them to grey
	 * scale. Then apply a tint to this palette. Replace the palette and reset
	 * the CRC of the chunk.
	 * 
	 * @param png The PNG image data
	 * @param offset The offset in `buf' to the PLTE chunk
	 * @param tRGB The full 24-bit RGB value of the colour to tint.
	 */
	private void applyTint(byte[] png, int offset, int tRGB) {
		// Length of the palette data (not chunk)
		int length = readInt(png, offset);

		// The offset to the first palette data byte
		int i = offset + 8;

		// Number of palette entries
		int len = length / 3;

		// Split tRGB into three individual integers
		int red, grn, blu;

		// Mask the red value. The highest order byte is discarded.
		red = (tRGB >>> 16) & 0xFF;

		// Mask the green value.
		grn = (tRGB >>> 8) & 0xFF;

		// Mask the blue value. The lowest order byte is ALWAYS the blue value.
		blu = tRGB & 0xFF;

		// Stores the new grey scale value of the palette on each loop.
		int newpal;

		for (int j = 0; j < len; j++) {
			// The new palette colour becomes the average of the RGB palette
			// values, read as unsigned bytes.
			newpal = ((png[i] & 0xff) + (png[i + 1] & 0xff) + (png[i + 2] & 0xff)) / 3;

			// Note: These lines change the stored values in png
			png[i++] = (byte) (red + ((newpal * (255 - red)) / 255));// red
			png[i++] = (byte) (grn + ((newpal * (255 - grn)) / 255));// grn
			png[i++] = (byte) (blu + ((newpal * (255 - blu)) / 255));// blu
		}

		// Reset the CRC over the chunk type and data
		// ===== Store the new crc to the new bytearray ===== //
		int crc = 0xffffffff;
		int c;
		int k;
		int l = length + 4;
		int r = offset + 4;

		for (int a = 0; a < l; a++) {
			c = (crc ^ png[r++]) & 0xff;

			for (k = 8; k > 0; k--) {
				if ((c & 1) == 1) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c >>>= 1;
				}
			}

			crc = crc >>> 8 ^ c;
		}

		crc = ~crc;

		png[length + 8 + offset] = (byte) ((crc & 0xff000000) >> 24);
		png[length + 9 + offset] = (byte) ((crc >>> 16) & 0xff);
		png[length + 10 + offset] = (byte) ((crc >>> 8) & 0xff);
		png[length + 11 + offset] = (byte) (crc & 0xff);
	}
}
