/*
 * Runs one end-to-end test for each job: each test launches the MIDlet through Phone in
 * MicroEmulator's headless mode, mostly at 640x360, and acts through keys, pointer taps and
 * reflective reads and writes of the canvas's fields. The screen states awaited are 3 for the
 * menu, 6 for play, 7 for pause, 8 for game over, 9 for help, 10 for about and 12 for the exit
 * question, as the await labels name them. The game runs on the emulator's own threads, so every
 * check after an input polls with await instead of reading the value once.
 */
package com.valvito.Game;

import static com.valvito.Game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of JOBS.md, each through the MIDlet running in MicroEmulator.
 */
public class JobsTest
{
    /**
     * The 640x360 device most tests use; the size test expects it to get a screenWidth of 640.
     */
    static final String[] WIDE = { "--resizableDevice", "640", "360" };

    @Test
    public void startShowsTheSplashThenTheMenu() throws Exception
    {
        // The clock is read before launch so that the splash's stay can be measured; the menu must
        // not appear sooner than 2000 ms.
        long begin = System.currentTimeMillis();
        launch("memory", LARGE);
        assertEquals("SplashScreen", current().getClass().getSimpleName());
        await("the menu", () -> current().getClass().getSimpleName().equals("PipeRunnerCanvas"));
        assertTrue(System.currentTimeMillis() - begin >= 2000);
        // launch, unlike start, does not set Phone.canvas, so it is set here before any get on the
        // canvas.
        canvas = current();
        assertEquals(3, state());
        Sprite title = (Sprite) get("titleRunnerSprite");
        int frame = title.getFrame();
        // A change of the title runner's frame shows that the menu is animating and not just
        // painted once.
        await("the title runner", () -> title.getFrame() != frame);

        Object midlet = get("midlet");
        long shown = System.currentTimeMillis();
        // Builds a second SplashScreen from the MIDlet's own display and logo with a 300 ms
        // timeout. It must show itself and then hand back to the same canvas after 300 to 1500 ms.
        make("com.valvito.Game.SplashScreen", get(midlet, "display"), canvas, get(midlet, "logo"), 300);
        await("a second splash", () -> current().getClass().getSimpleName().equals("SplashScreen"));
        await("its timeout", () -> current() == canvas);
        long took = System.currentTimeMillis() - shown;
        assertTrue(took >= 300 && took < 1500);
    }

    @Test
    public void playCountsDistanceAndDrainsEnergy() throws Exception
    {
        start(WIDE);
        key(FIRE);
        await("the play screen", () -> state() == 6);
        frames(3);
        // After the first Fire the play screen waits: for three frames nothing runs and the
        // distance stays 0.
        assertFalse(is("running"));
        assertEquals(0, num("distance"));
        key(FIRE);
        await("the run", () -> is("runStarted"));
        // The sum must stay at exactly 1000 while the distance grows, so each unit of distance
        // takes one unit of energy.
        await("distance", () -> num("distance") > 10 && num("energy") + num("distance") == 1000);
        assertTrue(num("backgroundX") < 0);
    }

    @Test
    public void aJumpClearsABlockOnTheGroundRow() throws Exception
    {
        start(WIDE);
        startRun();
        TiledLayer wall = ((TiledLayer[]) get("wallLoopArray"))[0];
        // Up is pressed once the block reaches x 300. The test then waits until the block's right
        // side, its x plus 40, has moved left of 125, and the runner must still be alive after
        // landing.
        await("the first block", () -> wall.getX() <= 300);
        key(UP);
        await("the jump", () -> is("jumping"));
        await("the block to pass", () -> wall.getX() + 40 < 125);
        await("the landing", () -> !is("jumping"));
        assertFalse(is("gameOver"));
    }

    @Test
    public void aRollPassesUnderABlockOnTheTopRow() throws Exception
    {
        start(WIDE);
        TiledLayer wall = topRowBlocks();
        key(FIRE);
        // Only the press is sent, so Down is held and the roll lasts until keyReleased below
        // brings the runner sprite back.
        display().keyPressed(DOWN);
        Sprite roll = (Sprite) get("rollSprite"), runner = (Sprite) get("runnerSprite");
        await("the roll", () -> roll.isVisible() && !runner.isVisible());
        await("the block to pass", () -> wall.getX() + 40 < 125);
        assertFalse(is("gameOver"));
        display().keyReleased(DOWN);
        await("the runner", () -> runner.isVisible() && !roll.isVisible());
    }

    @Test
    public void aCoinCountsAndABoosterRefillsEnergy() throws Exception
    {
        start(WIDE);
        startRun();
        Sprite runner = (Sprite) get("runnerSprite"), coin = (Sprite) get("coinSprite");
        // Places the coin at x 190, 10 pixels below the runner's top, so the runner runs into it.
        // The coin must count once and be moved ahead to at least x 600.
        coin.setPosition(190, runner.getY() + 10);
        await("the coin", () -> num("coinCount") == 1 && coin.getX() >= 600);

        Sprite booster = ((Sprite[]) get("boosterSprite"))[1];
        set("energy", new Float(500));
        booster.setPosition(190, runner.getY() + 10);
        booster.setVisible(true);
        await("the refill", () -> num("energy") > 990 && !booster.isVisible());
    }

    @Test
    public void aBlockEndsTheRunAndReplayOrMenuFollow() throws Exception
    {
        start(WIDE);
        startRun();
        Sprite fallen = (Sprite) get("fallenSprite"), blood = (Sprite) get("bloodSprite");
        // No key is pressed after the start, so the first block ends the run and shows the fallen
        // and blood sprites.
        await("the fall", () -> is("gameOver") && fallen.isVisible() && blood.isVisible());
        await("the game over screen", () -> state() == 8);
        await("the count", () -> is("scoresAdded"));
        // The counted-up distance on the game over screen must reach at least the run's real
        // distance.
        assertTrue(num("displayedDistance") >= num("distance"));

        key(LEFT_SOFT);
        await("a new run", () -> state() == 6 && num("distance") == 0);
        assertEquals("YOUR_ZONE_ID", get("adZoneId"));
        // Replay must keep the same canvas as the current Displayable.
        assertSame(canvas, current());
        key(FIRE);
        await("the second game over", () -> state() == 8);
        key(RIGHT_SOFT);
        await("the menu", () -> state() == 3);
        assertSame(canvas, current());
    }

    @Test
    public void aBetterScoreIsStoredAndReadAfterARestart() throws Exception
    {
        start("file", LARGE);
        // The "file" record store lets records survive a restart; deleting every store first makes
        // this run's score the only best. The second start must read it back from both bestScore
        // and the store.
        MIDletBridge.getRecordStoreManager().deleteStores();
        startRun();
        await("the game over screen", () -> state() == 8);
        String score = String.valueOf(num("totalScore"));
        assertEquals(score, get("bestScore"));
        start("file", LARGE);
        assertEquals(score, get("bestScore"));
        assertEquals(score, call(get("scoreStore"), "get", "First"));
    }

    @Test
    public void difficultyRisesAtAThresholdAndANewRunStartsFromTheBase() throws Exception
    {
        start(WIDE);
        startRun();
        set("distance", Integer.valueOf(199));
        await("the threshold", () -> num("autoScrollOffset") == 10);
        assertEquals(1.8f, ((Float) get("gravity")).floatValue(), 0);
        key(RIGHT_SOFT);
        await("the pause", () -> state() == 7);
        key(RIGHT_SOFT);
        await("the menu", () -> state() == 3);
        key(FIRE);
        await("a new run", () -> state() == 6);
        assertEquals(9, num("autoScrollOffset"));
        assertEquals(1.7f, ((Float) get("gravity")).floatValue(), 0);
    }

    @Test
    public void pauseResumesTheSameRunOrGoesToAFreshMenu() throws Exception
    {
        start(WIDE);
        startRun();
        key(RIGHT_SOFT);
        await("the pause", () -> state() == 7 && !is("running"));
        int distance = num("distance");
        key(LEFT_SOFT);
        await("the same run", () -> state() == 6);
        assertEquals(distance, num("distance"));
        key(FIRE);
        await("the run going on", () -> num("distance") > distance);
        key(RIGHT_SOFT);
        await("the pause", () -> state() == 7);
        // Two frames let the pause screen paint, because tap aims at where the last paint placed
        // homeButton.
        frames(2);
        tap("homeButton");
        await("the menu", () -> state() == 3);
        assertEquals(0, num("distance"));
    }

    @Test
    public void soundButtonAndLeftSoftKeyToggleTheSound() throws Exception
    {
        start(WIDE);
        key(FIRE);
        await("the play screen", () -> state() == 6);
        Sprite button = (Sprite) get("soundButton");
        // Compares the Sprite's own image field by identity with the canvas's sound images, so the
        // button must change its image and not just a flag.
        assertSame(get("soundOnImage"), get(button, "image"));
        key(LEFT_SOFT);
        await("sound off", () -> !is("soundEnabled") && get("soundOffImage") == get(button, "image"));
        frames(2);
        // The two frames before the tap give the play screen time to repaint the button after the
        // soft key toggled it.
        tap("soundButton");
        await("sound on", () -> is("soundEnabled") && get("soundOnImage") == get(button, "image"));
    }

    @Test
    public void helpShowsTheAnimatedBoostersAndGoesBack() throws Exception
    {
        start(LARGE);
        key(LEFT_SOFT);
        await("the help screen", () -> state() == 9);
        Sprite[] boosters = (Sprite[]) get("boosterSprite");
        // The help screen must show boosters 0 and 2, and a change of booster 1's frame shows it
        // is animating.
        await("the boosters", () -> boosters[0].isVisible() && boosters[2].isVisible());
        int frame = boosters[1].getFrame();
        await("the animation", () -> boosters[1].getFrame() != frame);
        key(RIGHT_SOFT);
        await("the menu", () -> state() == 3);
    }

    @Test
    public void aboutScrollsTheCreditsWithNameAndVersion() throws Exception
    {
        start(WIDE);
        key(LEFT_SOFT);
        await("the help screen", () -> state() == 9);
        key(LEFT_SOFT);
        await("the about screen", () -> state() == 10);
        Object textBox = get("textBox");
        await("the credits", () -> String.valueOf(get(textBox, "text")).contains("PipeRunner v1.0"));
        // The credits scroll upward, so the scroll value has to fall below its first reading.
        int scroll = num("helpScrollPixel");
        await("the scroll", () -> num("helpScrollPixel") < scroll);
        key(RIGHT_SOFT);
        await("the menu", () -> state() == 3);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception
    {
        start(LARGE);
        key(RIGHT_SOFT);
        await("the question", () -> state() == 12);
        key(RIGHT_SOFT);
        await("the menu", () -> state() == 3);
        key(RIGHT_SOFT);
        await("the question", () -> state() == 12);
        // The MIDlet is kept before Yes is pressed; a different current MIDlet afterwards shows
        // that this one has ended.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        key(LEFT_SOFT);
        await("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(canvas, current());
    }

    @Test
    public void eachSupportedSizeGetsItsTuningAndOthersTheWarning() throws Exception
    {
        // Each size is paired with the tuning row at the same index: screenWidth, runnerStep,
        // autoScrollOffset. For example, 320x240 gives 320, 4 and 7; 240x400 gets the same row as
        // 400x240, and 360x640 the same as 640x360.
        String[][] sizes = { LARGE, { "--resizableDevice", "320", "240" }, { "--resizableDevice", "400", "240" },
            { "--resizableDevice", "240", "400" }, WIDE, { "--resizableDevice", "360", "640" } };
        int[][] tuning = { { 240, 1, 8 }, { 320, 4, 7 }, { 400, 4, 9 }, { 400, 4, 9 }, { 640, 5, 9 }, { 640, 5, 9 } };
        for(int i = 0; i < sizes.length; i++)
        {
            start(sizes[i]);
            assertEquals(tuning[i][0], num("screenWidth"));
            assertEquals(tuning[i][1], num("runnerStep"));
            assertEquals(tuning[i][2], num("autoScrollOffset"));
        }
        // 176x208 is not one of the listed sizes, and Fire then leads to the pause state 7 under
        // the warning, not to play.
        start("--resizableDevice", "176", "208");
        key(FIRE);
        await("the pause under the warning", () -> state() == 7);
    }
}
