/*
 * Checks the game's bitmap font, built once for both tests through Phone's reflection helpers,
 * since its class lives in the emulator's MIDlet class loader. The width test reads the same font
 * file itself with DataInputStream and compares every stored glyph width with what charWidth
 * reports on the font and on its derived bold and plain forms. The colour test paints into an
 * offscreen Image and counts pixels of the drawing colour and of pure black.
 */
package com.valvito.Game;

import static com.valvito.Game.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BitmapFont read from the game's font files: glyph widths as the file gives them, and glyphs
 * drawn in the colour of the Graphics through the tinted palette.
 */
public class BitmapFontTest
{
    static Object font;

    @BeforeClass
    public static void phone() throws Exception
    {
        // The emulator must be running first, because make finds the class through the loader of
        // the canvas that start records.
        start(LARGE);
        font = make("com.valvito.store.font.BitmapFont", "/fonts/digital16.fnt");
    }

    static int width(Object font, char c) throws Exception
    {
        // call picks the method only by name and argument count, and the boxed Integer it returns
        // is unwrapped here.
        return ((Integer) call(font, "charWidth", c)).intValue();
    }

    @Test
    public void widthsAreTheFilesPlusSpacingAndOneMoreWhenDerivedBold() throws Exception
    {
        DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/fonts/digital16.fnt"));
        // The first header byte is not used here, but it must still be read so that the reads
        // below keep the file's field order; any skipped or extra read would shift every later
        // value.
        in.readByte();
        int height = in.readByte(), baseline = in.readByte(), spacing = in.readByte(), leading = in.readByte();
        int space = in.readByte();
        String chars = in.readUTF();
        // derive(1) is expected to widen every glyph by exactly one pixel, and derive(0) to give
        // back the widths of the font as loaded.
        Object bold = call(font, "derive", 1), plain = call(font, "derive", 0);
        for(char c : chars.toCharArray())
        {
            int w = in.readByte();
            assertEquals(String.valueOf(c), w + spacing, width(font, c));
            assertEquals(String.valueOf(c), w + spacing + 1, width(bold, c));
            assertEquals(String.valueOf(c), w + spacing, width(plain, c));
        }
        in.close();
        assertTrue(baseline > 0);
        assertEquals(space + spacing, width(font, ' '));
        // A character that is not in the file's list, here a Cyrillic letter, is expected to take
        // the space width, just as ' ' does.
        assertEquals(space + spacing, width(font, '\u0416'));
        assertEquals(height + leading, ((Integer) call(font, "getHeight")).intValue());
    }

    @Test
    public void glyphsTakeTheColourOfTheGraphicsBeyondTheFiveCachedTints() throws Exception
    {
        // Eight draws, more than the five cached tints, with red coming back after five other
        // colours and black last, so tints that have left the cache must still be drawn in the
        // right colour.
        int[] colours = { 0xFF0000, 0x0000FF, 0x00FF00, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0xFF0000, 0 };
        for(int colour : colours)
        {
            int[] pixels = draw(colour);
            int inColour = 0, black = 0;
            for(int p : pixels)
            {
                inColour += (p & 0xFFFFFF) == colour ? 1 : 0;
                black += (p & 0xFFFFFF) == 0 ? 1 : 0;
            }
            assertTrue(Integer.toHexString(colour), inColour > 10);
            // The background is white and white is not in the list, so a black pixel can only be
            // an untinted glyph pixel, unless black is the colour being drawn.
            assertTrue(Integer.toHexString(colour), colour == 0 || black == 0);
        }
    }

    /** Draws "MW" in a colour on white. */
    static int[] draw(int colour) throws Exception
    {
        // 60x30 is enough for "MW" at the origin; the white fill keeps every pixel that no glyph
        // touches out of both counts.
        Image image = Image.createImage(60, 30);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 60, 30);
        g.setColor(colour);
        call(font, "drawString", g, "MW", 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[60 * 30];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 30);
        return rgb;
    }
}
