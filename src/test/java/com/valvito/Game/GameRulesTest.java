/*
 * Checks the single rules of a run on a 640x360 emulator that is started anew before each test.
 * The tests act through key presses and also write canvas fields such as energy and distance
 * directly. They then poll with await until the canvas reaches the flag or screen state they
 * expect: 3 for the menu, 6 for the play screen, 7 for the pause screen and 8 for the game over
 * screen, as the await labels name them.
 */
package com.valvito.Game;

import static com.valvito.Game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of a run that the jobs rest on, at 640x360 with a fresh game and an empty store.
 */
public class GameRulesTest
{
    @Before
    public void phone() throws Exception
    {
        start("--resizableDevice", "640", "360");
    }

    @Test
    public void aStandingRunnerHitsABlockOnTheTopRow() throws Exception
    {
        // The helper's Fire left the menu, and this Fire starts the run with no other key pressed,
        // so the runner stays upright and meets the block.
        TiledLayer wall = topRowBlocks();
        key(FIRE);
        await("the hit", () -> is("gameOver"));
        // The wall must still be near the runner, left of x 250, which shows that this block
        // caused the hit.
        assertTrue(wall.getX() < 250);
    }

    @Test
    public void aJumpStartsOnlyFromTheGround() throws Exception
    {
        startRun();
        key(UP);
        // Waits until the velocity has risen above -14, so the runner is already in the air when
        // UP is pressed a second time.
        await("the rise", () -> ((Float) get("currentVelocity")).floatValue() > -14);
        key(UP);
        frames(1);
        assertTrue(is("jumping"));
        // One frame later the velocity must still be above -14, which shows that the press in
        // mid-air gave no new jump.
        assertTrue(((Float) get("currentVelocity")).floatValue() > -14);
    }

    @Test
    public void energyRunningOutEndsTheRun() throws Exception
    {
        startRun();
        set("energy", new Float(2));
        await("the end", () -> is("gameOver"));
        assertTrue(num("distance") < 30);
        // gameOver turns true before the screen state reaches 8, so the two are awaited one after
        // the other.
        await("the game over screen", () -> state() == 8);
    }

    @Test
    public void onlyABetterScoreReplacesTheStoredBest() throws Exception
    {
        Object store = get("scoreStore");
        // First the stored best is far above any run score and must survive the run; then it is
        // dropped to 1 and must be replaced by the new total.
        call(store, "put", "First", "100000");
        call(store, "save");
        startRun();
        endARun();
        assertEquals("100000", get("bestScore"));

        call(store, "put", "First", "1");
        call(store, "save");
        // Left soft on the game over screen starts a new run; distance 0 confirms it is a fresh
        // one.
        key(LEFT_SOFT);
        await("a new run", () -> state() == 6 && num("distance") == 0);
        key(FIRE);
        endARun();
        assertEquals(String.valueOf(num("totalScore")), get("bestScore"));
        assertTrue(num("totalScore") > 1);
    }

    @Test
    public void aRunWithScoreZeroOnAnEmptyStoreReachesGameOver() throws Exception
    {
        startRun();
        // The fields are written while the game is paused (state 7); on resume, zero energy ends
        // the run at once with a distance of 0.
        key(RIGHT_SOFT);
        await("the pause", () -> state() == 7);
        set("distance", Integer.valueOf(0));
        set("energy", new Float(0));
        key(LEFT_SOFT);
        await("the end", () -> is("gameOver"));
        key(FIRE);
        await("the game over screen", () -> state() == 8);
        assertEquals(0, num("totalScore"));
        // With an empty store, a zero score is still saved as the string "0".
        assertEquals("0", get("bestScore"));
    }

    /**
     * Waits until the walk-in is over and the runner is running, so the low energy is drained in a
     * live run.
     */
    private void endARun() throws Exception
    {
        await("the run", () -> is("runStarted") && is("running"));
        set("energy", new Float(2));
        await("the game over screen", () -> state() == 8);
    }

    @Test
    public void theEnergyBandDecidesWhichBoosterComesBack() throws Exception
    {
        startRun();
        Sprite[] boosters = (Sprite[]) get("boosterSprite");
        // Energy bands paired with the booster expected back, where -1 means none: 850 gives 0,
        // 550 gives 1, 300 gives 2, and 950 gives no booster.
        float[] energy = { 850, 550, 300, 950 };
        int[] expected = { 0, 1, 2, -1 };
        for(int i = 0; i < energy.length; i++)
        {
            for(Sprite b : boosters)
                b.setVisible(false);
            set("energy", new Float(energy[i]));
            // All boosters are hidden, and booster 2 is moved past the left edge, so within four
            // frames the game has to pick one to bring back.
            boosters[2].setPosition(-200, 0);
            frames(4);
            for(int b = 0; b < 3; b++)
                assertEquals("energy " + energy[i] + " booster " + b, b == expected[i], boosters[b].isVisible());
        }
    }

    @Test
    public void aCoinInsideABlockIsMovedAhead() throws Exception
    {
        startRun();
        TiledLayer wall = ((TiledLayer[]) get("wallLoopArray"))[0];
        await("the wall", () -> wall.getX() < 450);
        Sprite coin = (Sprite) get("coinSprite");
        // Puts the coin inside the wall, two cells below its top plus 2 pixels, and expects the
        // game to move it ahead beyond x 600.
        coin.setPosition(wall.getX() + 5, wall.getY() + 2 * wall.getCellHeight() + 2);
        await("the coin moved", () -> coin.getX() > 600);
    }

    @Test
    public void upAndDownDoNothingOnTheMenuAndPauseScreens() throws Exception
    {
        // On the menu (state 3), Up and Down must leave the state unchanged. The same holds on the
        // pause screen, where Left soft must still resume the run.
        key(DOWN);
        key(UP);
        frames(2);
        assertEquals(3, state());
        startRun();
        key(RIGHT_SOFT);
        await("the pause", () -> state() == 7);
        key(DOWN);
        key(UP);
        key(LEFT_SOFT);
        await("the run", () -> state() == 6);
    }
}
