/*
 * Tests the game's key-value record store and its image helpers, which are reached by reflection
 * after one emulator start shared by every test. Each store is made with a name and 1. A second
 * instance with the same name reads back what the first one saved.
 */
package com.valvito.Game;

import static com.valvito.Game.Phone.*;
import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RecordStoreMap: the key-value store kept in one record store, and the image scaling the game
 * loads its art with.
 */
public class RecordStoreMapTest
{
    static Class<?> map;

    @BeforeClass
    public static void phone() throws Exception
    {
        start(LARGE);
        map = game("com.valvito.store.RecordStoreMap");
    }

    @Test
    public void savedPairsLoadBackAndASaveReplacesTheRecords() throws Exception
    {
        Object store = make(map.getName(), "Pairs", 1);
        call(store, "put", "First", "120");
        call(store, "put", "path", "a|b");
        // Three pairs are saved: a plain number, a value containing '|', and a null that must load
        // back as "".
        call(store, "put", "none", null);
        call(store, "save");
        Object again = make(map.getName(), "Pairs", 1);
        Hashtable<?, ?> loaded = (Hashtable<?, ?>) call(again, "load");
        assertEquals(3, loaded.size());
        assertEquals("120", call(again, "get", "First"));
        assertEquals("a|b", call(again, "get", "path"));
        assertEquals("", call(again, "get", "none"));

        // A third instance saves a single pair, and the other instance's reload then finds only
        // that pair, so a save replaces all the earlier records.
        Object fewer = make(map.getName(), "Pairs", 1);
        call(fewer, "put", "First", "7");
        call(fewer, "save");
        assertEquals(1, ((Hashtable<?, ?>) call(again, "load")).size());
        assertEquals("7", call(again, "get", "First"));
    }

    @Test
    public void scaleImageScalesByPercentInWholeSteps() throws Exception
    {
        // The expected widths fit each of 6 steps being scaled to a whole width: 750/6 is 125,
        // half of that is 62.5, which is kept as 62, and 62 × 6 gives 372, not 375. With 0 steps,
        // pipe.png at 58% is simply expected to be 371 wide.
        Image full = (Image) call(map, "scaleImage", "man.png", 100, 100, 6, 1);
        assertEquals(750, full.getWidth());
        Image half = (Image) call(map, "scaleImage", "man.png", 50, 50, 6, 1);
        assertEquals(372, half.getWidth());
        assertEquals(32, half.getHeight());
        Image noSteps = (Image) call(map, "scaleImage", "/pipe.png", 58, 58, 0, 1);
        assertEquals(371, noSteps.getWidth());
    }

    @Test
    public void resizeImageSamplesTheNearestPixelAndKeepsAlpha() throws Exception
    {
        int red = 0xFFFF0000, clear = 0x000000FF;
        // A 2x1 image with an opaque red pixel and a fully clear pixel is stretched to 4x2.
        // Columns 0 and 1 must be red on both rows, and column 3 must keep an alpha of 0.
        Image two = Image.createRGBImage(new int[] { red, clear }, 2, 1, true);
        Image four = (Image) call(map, "resizeImage", two, 4, 2);
        int[] rgb = new int[8];
        four.getRGB(rgb, 0, 4, 0, 0, 4, 2);
        for(int i = 0; i < 8; i++)
            assertEquals(i % 4 < 2, rgb[i] == red);
        assertEquals(0, rgb[3] >>> 24);
    }
}
