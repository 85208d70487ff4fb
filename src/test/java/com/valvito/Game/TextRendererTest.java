/*
 * Checks how TextRenderer lays out text with the small font taken from a started phone. layout
 * builds a renderer and sets its wrap mode and alignment before setWidth, and the lines are read
 * straight after that call. texts reads each line back as a substring of the text, using the
 * line's start and end offsets. rowsDrawn paints a range of lines and counts the dark pixels in
 * each line's band.
 */
package com.valvito.Game;

import static com.valvito.Game.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TextRenderer's layout with the game's small bitmap font: wrap, hyphenation, alignment, breaks
 * and line ranges. Margins are 5 px on each side.
 */
public class TextRendererTest
{
    /**
     * Shared by every test; phone sets it once, before any test runs.
     */
    static Object font;

    @BeforeClass
    public static void phone() throws Exception
    {
        // The phone must be started before the font can be fetched, and width and every layout
        // need that font.
        start(LARGE);
        font = get("smallFont");
    }

    /**
     * Sums charWidth for each character, so the expected widths follow the font rather than fixed
     * numbers.
     */
    static int width(String s) throws Exception
    {
        int w = 0;
        for(char c : s.toCharArray())
            w += ((Integer) call(font, "charWidth", c)).intValue();
        return w;
    }

    static Object layout(String text, int width, int wrap, int align) throws Exception
    {
        // Wrap and alignment have to be set before setWidth, because callers read the lines after
        // setWidth with no further layout call.
        Object box = make("com.valvito.store.font.TextRenderer", font, text, null);
        set(box, "defaultWrap", wrap);
        set(box, "alignment", align);
        call(box, "setWidth", width);
        return box;
    }

    static Object line(Object box, int index) throws Exception
    {
        // Each line carries start, end, x, y, width, height and hyphenated, as the tests read
        // them.
        return ((Vector<?>) get(box, "lines")).elementAt(index);
    }

    static List<String> texts(Object box) throws Exception
    {
        List<String> texts = new ArrayList<String>();
        String text = (String) get(box, "text");
        for(Object line : (Vector<?>) get(box, "lines"))
            texts.add(text.substring((Integer) get(line, "start"), (Integer) get(line, "end")));
        return texts;
    }

    @Test
    public void wordWrapBreaksAtTheLastSpaceThatFits() throws Exception
    {
        // The two 5 px margins, "alpha beta" and 2 px to spare leave no room for " gamma", so the
        // break falls after "beta".
        int width = 10 + width("alpha beta") + 2;
        Object box = layout("alpha beta gamma", width, 1, Graphics.LEFT);
        assertEquals(java.util.Arrays.asList("alpha beta", "gamma"), texts(box));
        for(Object line : (Vector<?>) get(box, "lines"))
            assertTrue((Integer) get(line, "x") + (Integer) get(line, "width") <= width - 5);
    }

    @Test
    public void hyphenationBreaksBeforeTheLastConsonantBetweenVowels() throws Exception
    {
        // There is room for "win-" plus 1 px, so "winter" splits between n and t, and only the
        // first line is flagged.
        Object box = layout("winter", 10 + width("win-") + 1, 2, Graphics.LEFT);
        assertEquals(java.util.Arrays.asList("win", "ter"), texts(box));
        assertEquals(Boolean.TRUE, get(line(box, 0), "hyphenated"));
        assertEquals(Boolean.FALSE, get(line(box, 1), "hyphenated"));
    }

    @Test
    public void centreAndRightAlignmentShiftByTheSpareWidth() throws Exception
    {
        // If "ab" were 12 px wide, spare would be 178: centred x is 5 + 89 = 94, right x is 183,
        // and left stays at the 5 px margin.
        int spare = 200 - 10 - width("ab");
        assertEquals(5 + spare / 2, get(line(layout("ab", 200, 2, Graphics.HCENTER), 0), "x"));
        assertEquals(5 + spare, get(line(layout("ab", 200, 2, Graphics.RIGHT), 0), "x"));
        assertEquals(5, get(line(layout("ab", 200, 2, Graphics.LEFT), 0), "x"));
    }

    @Test
    public void eachLineBreakAddsTheLeadingAndAFreshLayoutForgetsOldLines() throws Exception
    {
        Object box = layout("a\nb", 200, 2, Graphics.LEFT);
        int height = ((Integer) call(font, "getHeight")).intValue();
        set(box, "leading", 20);
        set(box, "lines", null);
        call(box, "layout");
        assertEquals(2, ((Vector<?>) get(box, "lines")).size());
        // Lines step down by the font height plus the leading; with a height of 10 that is 30.
        assertEquals(height + 20, (Integer) get(line(box, 1), "y") - (Integer) get(line(box, 0), "y"));
        // The leading falls only between lines, so two lines of height 10 give 10 + 20 + 10 = 40.
        assertEquals(2 * height + 20, ((Integer) call(box, "getHeight")).intValue());
    }

    @Test
    public void anImageGivenToTheRendererSetsTheHeightAndMovesTheLinesBesideIt() throws Exception
    {
        Object box = make("com.valvito.store.font.TextRenderer", font, "ab", Image.createImage(20, 90));
        call(box, "setWidth", 200);
        // The 90 px image is taller than the one line of text, so it sets the height.
        assertEquals(90, call(box, "getHeight"));
        // The left margin, the 20 px image and a 5 px gap put the text at x 30.
        assertEquals(5 + 20 + 5, get(line(box, 0), "x"));
    }

    @Test
    public void drawLinesDrawsOnlyTheGivenRange() throws Exception
    {
        Object box = layout("HH\nHH\nHH", 100, 2, Graphics.LEFT);
        int[] drawn = rowsDrawn(box, 1, 2);
        assertEquals(0, drawn[0] + drawn[2]);
        assertTrue(drawn[1] > 0);
        // A to past the last line draws up to the end, and 3..4 draws nothing.
        drawn = rowsDrawn(box, 2, 99);
        assertEquals(0, drawn[0] + drawn[1]);
        assertTrue(drawn[2] > 0);
        drawn = rowsDrawn(box, 3, 4);
        assertEquals(0, drawn[0] + drawn[1] + drawn[2]);
    }

    /**
     * Draws lines from..to in black on white, on an image just as tall as the text, and counts the
     * dark pixels in each line's band.
     */
    static int[] rowsDrawn(Object box, int from, int to) throws Exception
    {
        int height = (Integer) call(box, "getHeight");
        Image image = Image.createImage(100, height);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, height);
        call(box, "drawLines", g, 0, 0, from, to);
        int[] rgb = new int[100 * height];
        image.getRGB(rgb, 0, 100, 0, 0, 100, height);
        int[] dark = new int[3];
        for(int i = 0; i < 3; i++)
        {
            int top = (Integer) get(line(box, i), "y"), bottom = top + (Integer) get(line(box, i), "height");
            for(int p = top * 100; p < bottom * 100; p++)
                if((rgb[p] & 0xFF) < 0x80)
                    dark[i]++;
        }
        return dark;
    }
}
