/*
 * Runs a side-scrolling runner game on a MIDP GameCanvas, with every screen (menu, play, pause,
 * game over, help, about, exit confirmation) selected by the integer screenState. The frame loop
 * lives in paint. It draws the current screen and then asks the Display to call run serially, and
 * run only requests another repaint, so each painted frame schedules the next. Pointer, key and
 * command callbacks mostly set flags or a new screenState, and the next paint acts on them.
 * loadResources builds all sprites and measures their sizes once, then resetGame, which must run
 * after it, restores starting positions and per-resolution tuning. The best score is kept in a
 * RecordStoreMap under the key "First".
 */
package com.valvito.Game;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStoreException;

import com.valvito.store.RecordStoreMap;
import com.valvito.store.SelectionCursor;
import com.valvito.store.font.BitmapFont;
import com.valvito.store.font.TextRenderer;

/**
 * Implements Runnable so that Display.callSerially can re-enter the repaint loop, and
 * CommandListener for the Back command that only touch devices get.
 */
public final class PipeRunnerCanvas extends GameCanvas implements Runnable, CommandListener {

    /**
     * Folder for the button images; the other resources are loaded by bare name, which loadImage
     * prefixes with a slash so they come from the root.
     */
    private static String imagePath = "/commonPNG";

    private PipeRunnerMIDlet midlet;

    private Display display;

    private int screenHeight;

    private int screenWidth;

    private int centerX;

    private int centerY;

    /**
     * Picks the paint routine and the input handling: 3 menu, 6 play, 7 pause, 8 game over, 9
     * help, 10 about, 12 exit confirmation; the game starts on the menu.
     */
    private int screenState = 3;

    private Image soundOnImage;

    private Image soundOffImage;

    private Sprite soundButton;

    private Sprite pauseButton;

    private Image pauseImage;

    /**
     * Set true only by a tap or Fire in state 6, and cleared by pauseGameSound whenever another
     * screen is painted, so each return to play needs a fresh start input.
     */
    private boolean running;

    /**
     * Read once; it decides whether the Back command exists, whether the glass roll control is
     * drawn, how the HUD is laid out and whether effect sounds play.
     */
    private boolean hasPointer;

    private int soundButtonX;

    private int soundButtonY;

    private int pauseButtonX;

    private int pauseButtonY;

    private TextRenderer textBox;

    private RecordStoreMap scoreStore;

    /**
     * Added to the jump velocity on each airborne frame; resetGame sets a base value per
     * resolution and the distance table in paintGamePlay raises it, which shortens jumps.
     */
    private float gravity;

    /**
     * Milliseconds of slack taken from the 50 ms frame budget before sleeping; it stays 0 for
     * widths other than 240, 320, 400 and 640.
     */
    private int frameDelay;

    private int margin;

    private Command backCommand;

    private boolean soundEnabled = true;

    private Sprite playButton;

    private Sprite helpButton;

    private Sprite exitButton;

    /**
     * Starts at 1000 and drops by one per scrolled frame; a booster puts it back to 1000 and
     * reaching 0 ends the run, so an untouched run lasts 1000 frames, about 50 s at 50 ms per
     * frame.
     */
    private float energy;

    private int energyBarX;

    private int energyBarY;

    private int coinCounterX;

    private int coinCounterY;

    /**
     * Highest spawn y for coins, three wall cells above ground minus the coin height; each spawn
     * subtracts a random 0 to soundButtonHeight-1 on top.
     */
    private int coinYPixel;

    private int boosterYPixel;

    private int pauseMargin;

    /**
     * Stepped by 2 per paused frame and wrapped at 60; the ranges below 30 and from 30 to 58 pick
     * the two colours of the start prompt.
     */
    private int blinkCounter;

    private int blinkColor;

    /**
     * Bouncing coordinates that only the catch-up loop at the end of paintGamePlay moves,
     * reversing at 0 and at the screen size.
     */
    private int demoDX;

    private int demoDY;

    private boolean demoDXFlag = true;

    private boolean demoDYFlag = true;

    private int demoSpeed = 2;

    /**
     * Vertical offset of the About text; more negative values move the text further up.
     */
    private int helpScrollPixel;

    private int scrollCounter;

    /**
     * Count-up value shown on the game over screen until it reaches distance.
     */
    private int displayedDistance;

    private int scoreTickCounter;

    /**
     * Becomes true once displayedDistance has caught up, switching the game over screen to the
     * final figures.
     */
    private boolean scoresAdded;

    /**
     * Pixels by which the "your score" line is pulled up on the game over screen.
     */
    private int scoreLineOffset;

    private int helpAnimTick;

    private int animInterval;

    private int labelOffsetX;

    private int labelLineSpacing;

    private int totalScore = 5;

    /**
     * Best score as the string read back from the store, or "0" when the store has no records.
     */
    private String bestScore = "";

    /**
     * True from a jump input until the runner lands back on centerY; jump inputs are ignored while
     * it is set.
     */
    private boolean jumping;

    private int pointerX;

    private int pointerY;

    /**
     * Held true while the pointer stays down on the glass panel or the Down key stays down;
     * rolling happens only while the runner is not jumping.
     */
    private boolean rollRequested;

    /**
     * One-shot flag set by input and cleared by the next paint that draws the highlight behind the
     * left-hand button, so the highlight shows for a single frame.
     */
    private boolean leftKeyPressed;

    private boolean rightKeyPressed;

    /**
     * While true the menu's play button is drawn 5 px lower as pressed feedback.
     */
    private boolean playPressed;

    private Sprite background;

    private Image backgroundImage;

    private Image pipeImage;

    private Image pillarImage;

    private Image cloudImage;

    private Image helpImage;

    private Sprite runnerSprite, fallenSprite, titleRunnerSprite, rollSprite;

    private Sprite glowSprite;

    private Sprite blackBoxSprite;

    /**
     * Two 64x3 TiledLayers that leapfrog: whichever passes the left edge is rebuilt after the
     * other.
     */
    private TiledLayer[] wallLoopArray;

    private Image wallImage;

    private Sprite glassSprite;

    private Sprite glowEffect;

    private Sprite highlightSprite;

    private Sprite coinSprite;

    private Sprite coinIconSprite;

    private Sprite energyIconSprite;

    private Sprite titleSprite;

    private Sprite[] boosterSprite;

    private Sprite bloodSprite;

    private Sprite pipeSprite;

    private Sprite[] pillarSprite;

    private Sprite cloudSprite;

    private Sprite aboutButton;

    private Sprite replayButton;

    private Sprite homeButton;

    private Sprite backButton;

    private Sprite yesButton;

    private Sprite starsSprite;

    private Sprite textPanel;

    private Sprite sunSprite;

    private int cloudWidth;

    private int sunHeight;

    private int cellWidth, cellHeight;

    private int runnerWidth, runnerHeight;

    private int rollWidth, rollHeight;

    private int coinWidth, coinHeight;

    private int soundButtonWidth, soundButtonHeight;

    /**
     * Pixel widths measured once in loadResources; rebuilt layers keep 64 columns and the same
     * cell size, so these widths stay valid.
     */
    private int[] wallWidths = new int[] { 0, 0 };

    private int[] wallHeights = new int[] { 0, 0 };

    private int[] boosterWidthArr = new int[] { 0, 0, 0 };

    private int[] boosterHeightArr = new int[] { 0, 0, 0 };

    private int glowWidth, glowHeight;

    private int glassWidth, glassHeight;

    private int playButtonWidth, playButtonHeight;

    private int highlightWidth;

    private int highlightHeight;

    private Image glassImage;

    private BitmapFont smallFont;

    private BitmapFont mediumFont;

    private BitmapFont largeFont;

    private BitmapFont hudFont;

    private BitmapFont titleFont;

    private String fontPath;

    private int backgroundX;

    /**
     * y of the runner's feet; the runner's top edge is this minus runnerHeight.
     */
    private float currentOffset;

    /**
     * Pixels per frame added to currentOffset while jumping; set to -jumpForce at each jump start.
     */
    private float currentVelocity;

    private float jumpForce;

    /**
     * Ground line, equal to centerY; walls sit three cells above it and pillars below the pipe.
     */
    private int groundY;

    private int boosterAnimTick;

    private int boosterAnimInterval;

    private Random rand;

    private boolean gameOver;

    /**
     * True once the walk-in has reached x = runnerWidth; scrolling, scoring and energy use only
     * run while it and running are both set.
     */
    private boolean runStarted;

    /**
     * Pixels per frame for walls, pillars, coins, boosters and stars, raised by the distance
     * table; the background and clouds use autoScrollStep instead.
     */
    private int autoScrollOffset;

    /**
     * Frames scrolled in this run; it drives the difficulty table and counts one point each in the
     * score.
     */
    private int distance;

    private int coinCount;

    /**
     * Vertical speed of the fallen runner, starting upward at -fallStartSpeed and pulled down by
     * gravity each frame.
     */
    private int fallSpeed;

    private int fallStartSpeed;

    /**
     * A third of the screen width, used to spread the three pillars at the start of a run.
     */
    private int pillarSpacing;

    private int cloudX;

    /**
     * Pixels per frame the runner walks in from x = 0 before scrolling starts.
     */
    private int runnerStep;

    private int backgroundWidth;

    private int pipeHeight;

    private int pillarWidth;

    private int runAnimTick;

    private int spriteIndex;

    /**
     * Pixels per frame the background and clouds move during play.
     */
    private int autoScrollStep;

    private int coinAnimTick;

    private int coinAnimInterval;

    /* ========== ad stuff ========== */
    private boolean adChecked;

    /**
     * App property read once by showAd; null or empty means no ad is shown.
     */
    private String adZoneId;

    /**
     * Constructor for PipeRunnerCanvas
     * @param midlet The MIDlet instance
     * @param display The Display instance
     */
    protected PipeRunnerCanvas(PipeRunnerMIDlet midlet, Display display) {
        // false keeps key events delivered to keyPressed and keyReleased instead of suppressing
        // game keys.
        super(false);
        String[] yesNoLabels = { "Yes", "No" };
        String[] mainMenuLabels = { "Play", "Help", "Exit" };
        String[] pauseMenuLabels = { "Resume", "About", "Menu" };

        final String PRODUCT_NAME = "PipeRunner";

        // Full-screen mode comes before the size is read, so getWidth and getHeight report the
        // whole display.
        setFullScreenMode(true);
        this.midlet = midlet;
        this.display = display;
        // Captured before the command setup below, which depends on it.
        hasPointer = hasPointerEvents();

        // Only touch devices get the Back command; devices without a pointer navigate with the
        // soft keys in keyPressed.
        backCommand = new Command("Back", Command.BACK, 1);
        if (hasPointer) {
            addCommand(backCommand);
            setCommandListener(this);
        }

        screenWidth = getWidth();
        screenHeight = getHeight();

        // Treat these portrait resolutions as their landscape counterparts
        if (screenWidth == 360 && screenHeight == 640) {
            // After the swap the layout, image scale and tuning all use 640x360, and the
            // unsupported-width branch in paint does not fire for such a device.
            screenWidth = 640;
            screenHeight = 360;
        } else if (screenWidth == 240 && screenHeight == 400) {
            screenWidth = 400;
            screenHeight = 240;
        }

        // Screen centres, used for button layout and as the ground line.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        rand = new Random();

        try {
            // Record store named after the product; if opening throws, scoreStore stays null.
            scoreStore = new RecordStoreMap(PRODUCT_NAME, 1);
        } catch (RecordStoreException ex) {
        }

        // Load game resources (images, sprites, layers)
        loadResources();

        fontPath = "/fonts";

        // Initialize fonts based on resource paths
        smallFont = new BitmapFont(fontPath + "/digital14.fnt").derive(Font.STYLE_BOLD);
        // Three sizes of the same bitmap font plus a title font, all bold; the HUD font is picked
        // among them in resetGame.
        mediumFont = new BitmapFont(fontPath + "/digital16.fnt").derive(Font.STYLE_BOLD);
        largeFont = new BitmapFont(fontPath + "/digital18.fnt").derive(Font.STYLE_BOLD);
        titleFont = new BitmapFont(fontPath + "/fontForStatrGame.fnt").derive(Font.STYLE_BOLD);

        // Initialize text box for rendering help/about text
        textBox = new TextRenderer(smallFont, "", null);
        // Shared text renderer: the about screen and drawWrappedText reconfigure it on each use,
        // and scrollHelpText reads its height.
        textBox.alignment = Graphics.HCENTER;
        textBox.spacing = 1;
        textBox.lines = null;
        textBox.setWidth(screenWidth);

        // Set frame delay based on screen width
        switch (screenWidth) {
            // frameDelay per supported width, for the frame-rate control at the end of
            // paintGamePlay.
            case 240:
                frameDelay = 2;
                break;
            case 320:
                frameDelay = 2;
                break;
            case 400:
                frameDelay = 5;
                break;
            case 640:
                frameDelay = 30;
                break;
        }

        // Must run after loadResources, since it positions the sprites and uses coinWidth and the
        // other measured sizes, and after the fonts are created, since it assigns hudFont from
        // them.
        resetGame();

        // Sounds are loaded up front on S60 platforms only.
        if (SoundPlayer.isS60Platform()) {
            SoundPlayer.loadAll();
        }
    }

    /**
     * Called from every non-play branch of paint, so leaving state 6 always clears running and
     * stops all sound; play resumes only after another tap or Fire, which is why the blinking
     * start prompt reappears after a pause.
     */
    private void pauseGameSound() {
        // Stop game music if running
        if (running) {
            running = false;
            SoundPlayer.stopAll();
        }
    }

    /**
     * Main paint method for the canvas
     * @param g Graphics context
     */
    public final void paint(Graphics g) {
        // Exactly one screen is drawn per frame; states not listed, such as 21, draw nothing here.
        switch (screenState) {
            case 3: // Main Menu state
                pauseGameSound();
                paintMainMenu(g);
                break;

            case 6: // Game Play state
                paintGamePlay(g);
                break;

            case 7: // Pause Menu state
                pauseGameSound();
                running = false;
                paintPauseMenu(g);
                break;

            case 8: // Game Over state
                pauseGameSound();
                paintGameOver(g);
                break;

            case 9: // Help Screen state
                pauseGameSound();
                drawHelpScreen(g);
                break;

            case 10: // About Screen state
                pauseGameSound();
                paintAboutScreen(g);
                break;

            case 12: // Exit confirmation state
                pauseGameSound();
                drawExitConfirm(g);
                break;
        }

        // Only the listed landscape resolutions are supported
        switch (screenWidth) {
            // These four widths each have tuning in resetGame; any other width gets the warning
            // screen below.
            case 240:
            case 320:
            case 400:
            case 640:
                break;

            default:
                // A run in progress is moved to the pause state so it does not keep playing behind
                // the warning.
                if (screenState == 6) {
                    screenState = 7;
                }
                g.setColor(0xA020F0);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Drawn a quarter of the way down, across the full width.
                drawWrappedText("Portrait mode is not supported.\n" + "Please switch back to Landscape mode.", g,
                        0, screenHeight >> 2, mediumFont, 0xFFFFFF);
                break;
        }

        // Schedules run on the UI thread after this paint; run calls repaint, which closes the
        // frame loop.
        display.callSerially(this);
    }

    /**
     * Paints the main menu screen state.
     * @param g Graphics context
     */
    private void paintMainMenu(Graphics g) {
        // Use drawScrollingScene to render the scrolling background elements
        drawScrollingScene(g);

        // With a pointer the play button sits on the vertical centre; with keys only it sits its
        // own height above the bottom.
        int buttonCenterY = centerY;
        if (!hasPointer) {
            buttonCenterY = screenHeight - playButtonHeight;
        }

        // Draw Play button
        if (playButton != null) {
            if (playPressed) { // When play button is pressed, temporarily shift down
                playButton.setPosition(centerX - (playButtonWidth >> 1), buttonCenterY + 5);
            } else {
                playButton.setPosition(centerX - (playButtonWidth >> 1), buttonCenterY);
            }
            playButton.paint(g);
        }

        // Draw Help button
        if (helpButton != null) {
            // (highlightWidth - soundButtonWidth) >> 1 centres the button inside the highlight
            // square; for a 60 px highlight and a 40 px button that is a 10 px inset from the
            // corner.
            helpButton.setPosition((highlightWidth - soundButtonWidth) >> 1, screenHeight - soundButtonHeight - ((highlightWidth - soundButtonWidth) >> 1));
            highlightSprite.setPosition(0, screenHeight - soundButtonHeight - (highlightWidth - soundButtonWidth));
            helpButton.paint(g);
        }

        // Highlight behind the help button
        if (leftKeyPressed) {
            // The flag is cleared before painting, so the highlight behind help lasts for one
            // frame per press.
            leftKeyPressed = false;
            highlightSprite.paint(g);
        }

        // The exit button is hidden on Nokia Asha 1.2 platforms
        String platform = System.getProperty("microedition.platform");
        boolean isNokiaAsha = platform.indexOf("Nokia_Asha_1_2") > 0;

        if (!isNokiaAsha && exitButton != null) {
            // The right-hand button and its highlight mirror the help button's inset at the
            // bottom-right corner.
            exitButton.setPosition(
                    screenWidth - soundButtonWidth - ((highlightWidth - soundButtonWidth) >> 1),
                    screenHeight - soundButtonHeight - ((highlightHeight - soundButtonHeight) >> 1)
            );
            highlightSprite.setPosition(
                    screenWidth - soundButtonWidth - (highlightWidth - soundButtonWidth),
                    screenHeight - soundButtonHeight - (highlightHeight - soundButtonHeight)
            );
            exitButton.paint(g);
        }

        // Highlight behind the exit button
        if (rightKeyPressed) {
            rightKeyPressed = false;
            highlightSprite.paint(g);
        }

        // Draw game title
        titleSprite.setPosition(centerX - (titleSprite.getWidth() >> 1), (screenHeight >> 2) - (titleSprite.getHeight() >> 1));
        titleSprite.paint(g);

        // Draw animated runner in title
        titleRunnerSprite.setPosition(titleSprite.getX() + (titleSprite.getWidth() >> 1) - (runnerWidth >> 1),
                titleSprite.getY());
        // The title runner shares the running frames and stands centred on the title's top edge.
        titleRunnerSprite.paint(g);
        // Stepped on each paint so the title runner animates.
        titleRunnerSprite.nextFrame();
    }

    /**
     * Draws and updates one play frame in a fixed order: background, walk-in and scrolling, jump
     * physics, scene and HUD drawing, coin, booster and wall collisions, the fall and score save
     * after game over, the distance-based difficulty table, then a sleep that holds the frame near
     * 50 ms.
     */
    private void paintGamePlay(Graphics g) {
        // Get current time to control frame rate
        long currentTime = System.currentTimeMillis();
        // Bounds the catch-up loop at the end to five steps per frame.
        int maxCatchUpTicks = 0;

        // Draw background twice for a seamless loop
        background.setPosition(backgroundX, 0);
        // The background is resized to the screen in loadResources, so two copies side by side
        // cover the view while backgroundX runs from 0 down to -backgroundWidth.
        background.paint(g);
        background.setPosition(backgroundX + backgroundWidth, 0);
        background.paint(g);

        // Move player to starting position if not already there
        if (runnerSprite.getX() != runnerWidth && running) {
            // The runner walks in from x = 0 by runnerStep per frame and stops only on exact
            // equality with runnerWidth. That width must therefore be reachable in runnerStep
            // increments. Example: width 40 and step 5 arrive after 8 frames, and only then does
            // scrolling start.
            runnerSprite.move(runnerStep, 0);
        } else if (running) {
            // Latches; only resetGame clears it, so later frames skip the walk-in check.
            runStarted = true;
        }

        // Main game logic when running and initial setup is complete
        if (runStarted && running) {
            // Background and clouds move at autoScrollStep, slower than the obstacles, which move
            // at autoScrollOffset.
            backgroundX -= autoScrollStep; // Scroll background
            cloudX -= autoScrollStep; // Scroll clouds

            // The coin scrolls with the walls so it holds still relative to them.
            coinSprite.move(-autoScrollOffset, 0); // Move coins

            // Move pillars
            for (int i = 0; i < pillarSprite.length; i++) {
                // A pillar that has left the screen wraps to the right edge, so the three pillars
                // cycle endlessly.
                if (pillarSprite[i].getX() + pillarWidth <= 0) { // Off-screen to the left
                    pillarSprite[i].setPosition(screenWidth, groundY + pipeHeight);
                }
                pillarSprite[i].move(-autoScrollOffset, 0);
            }

            // Update runner's vertical position based on jump state
            runnerSprite.setPosition(runnerWidth, (int) currentOffset - runnerHeight);
            // The fallen sprite shadows the runner's position every frame, so after game over it
            // starts its fall from where the runner was.
            fallenSprite.setPosition(runnerWidth, (int) currentOffset - runnerHeight);

            // Move wall loops
            for (int i = 0; i < wallLoopArray.length; i++) {
                // Both layers move together, which keeps the second joined to the end of the
                // first.
                wallLoopArray[i].move(-autoScrollOffset, 0);
            }

            // Recycle wall layers when they move off screen
            if (wallLoopArray[0].getX() + wallWidths[0] <= 0) {
                // A new TiledLayer starts with every cell empty, so placeWallPattern fills a blank
                // grid. It is placed on the right end of the other layer; with layer 1 at x = 200
                // and 1280 px wide, layer 0 restarts at 1480.
                wallLoopArray[0] = new TiledLayer(64, 3, wallImage, cellWidth, cellHeight);
                wallLoopArray[0].setPosition(wallLoopArray[1].getX() + wallWidths[1], wallLoopArray[1].getY());
                placeWallPattern(0);
            }
            if (wallLoopArray[1].getX() + wallWidths[1] <= 0) {
                wallLoopArray[1] = new TiledLayer(64, 3, wallImage, cellWidth, cellHeight);
                wallLoopArray[1].setPosition(wallLoopArray[0].getX() + wallWidths[0], wallLoopArray[0].getY());
                placeWallPattern(1);
            }

            // Apply gravity and ground collision
            if (jumping && !gameOver) {
                // Jump physics: velocity starts at -jumpForce and gains gravity each frame
                // before it is added to the offset. At 640 wide (jumpForce 20, gravity 1.7) the
                // velocity stays negative for 11 frames, lifting the feet about 108 px. On the
                // frame the next step would pass centerY the runner snaps to the ground instead.
                if (runnerSprite.getY() + runnerHeight + currentVelocity <= centerY) {
                    // Frame 0 is held while airborne; the running animation resumes once landed.
                    runnerSprite.setFrame(0);
                    // The distance table further down raises gravity.
                    currentVelocity += gravity; // Accelerate downwards
                    currentOffset += currentVelocity; // Move player vertically
                } else {
                    // Snaps the feet exactly onto centerY so no overshoot carries into the next
                    // jump.
                    currentOffset = centerY; // Set to ground level
                    jumping = false; // Landed
                }
            }

            // Increment distance if runner is not fallen
            if (!fallenSprite.isVisible()) {
                // Counts frames, not pixels, and only while the runner stands; after game over the
                // fallen sprite is visible, so both the count and the energy drain stop.
                distance++;
                // One unit per frame, so 1000 frames empty a full bar.
                energy -= 1.0F;
            }
        }

        // Paint scene elements
        sunSprite.paint(g);
        coinSprite.paint(g);

        starsSprite.paint(g);
        // The star burst drifts left with the obstacles after it is placed on a collected coin.
        starsSprite.move(-autoScrollOffset, 0);
        // Control coin animation frame rate
        if (coinAnimTick >= coinAnimInterval) {
            // With coinAnimInterval 2 the coin steps every other frame; with 0 it steps on every
            // frame.
            coinAnimTick = 0;
            coinSprite.nextFrame();
        }
        coinAnimTick++;

        // There are always exactly three pillars, created in loadResources.
        pillarSprite[0].paint(g);
        pillarSprite[1].paint(g);
        pillarSprite[2].paint(g);
        // The pipe is drawn at the ground line over the pillars, so the pillars hang below it.
        pipeSprite.setPosition(0, groundY);
        pipeSprite.paint(g);
        runnerSprite.paint(g);
        rollSprite.paint(g);

        // Animate the runner sprites while the game is running
        if (running) {
            // runAnimTick is reset to 0 and then incremented, so this test passes on each running
            // frame and the three sprites step once per frame.
            if (runAnimTick >= 0) {
                runAnimTick = 0;
                fallenSprite.nextFrame();
                runnerSprite.nextFrame();
                rollSprite.nextFrame();
            }
            runAnimTick++;
        }

        // Paint wall loops
        for (int i = 0; i < wallLoopArray.length; i++) {
            // A layer that starts beyond the right edge is skipped; it only scrolls until it comes
            // into view.
            if (wallLoopArray[i].getX() < screenWidth) { // Only paint if visible
                wallLoopArray[i].paint(g);
            }
        }

        // Coin repositioning logic
        if (coinSprite.getX() + coinWidth <= 0) {
            // A coin that has left the screen respawns just past the right edge at a random height
            // within soundButtonHeight of coinYPixel.
            coinSprite.setPosition(screenWidth + coinWidth, coinYPixel - rand.nextInt(soundButtonHeight));
            coinSprite.setVisible(true);
        }

        // Keep the coin out of the walls
        if ((coinSprite.collidesWith(wallLoopArray[0], true))
                || (coinSprite.collidesWith(wallLoopArray[1], true))) {
            // A coin that overlaps a wall is moved three coin widths past the right edge and tried
            // again next frame, so coins never stay inside blocks.
            coinSprite.setPosition(screenWidth + (3 * coinWidth),
                    coinYPixel - rand.nextInt(soundButtonHeight));
        }

        // Check for collision between runner and coin
        if ((runnerSprite.collidesWith(coinSprite, true))
                || (rollSprite.collidesWith(coinSprite, true))) {
            // Both the standing and the rolling runner collect coins; each coin adds 10 to the
            // final score.
            starsSprite.setPosition(coinSprite.getX(), coinSprite.getY());
            coinCount += 1;
            // Effect sounds need sound enabled, a pointer device and a width other than 320; the
            // same test guards the other effect sounds.
            if (soundEnabled && screenWidth != 320 && hasPointer) {
                SoundPlayer.play(3);
            }
            starsSprite.setVisible(true); // Show star effect
            coinSprite.setPosition(screenWidth + coinWidth,
                    coinYPixel - rand.nextInt(soundButtonHeight));
            coinSprite.setVisible(true);
        }

        // Control star animation and visibility
        if ((starsSprite.getFrame() != 5) && (starsSprite.isVisible())) {
            // The burst runs frames 0 to 5 once; on frame 5 it is hidden and reset for the next
            // coin.
            starsSprite.nextFrame();
        } else {
            starsSprite.setVisible(false);
            starsSprite.setFrame(0);
        }

        // Handle booster logic
        for (int i = 0; i < boosterSprite.length; i++) {
            // Reposition booster if it goes off-screen left
            if (boosterSprite[i].getX() + boosterWidthArr[i] <= 0) {
                // Which booster spawns depends on the energy band: 800 spawns booster 0, 550
                // booster 1 and 250 booster 2, while 650 or 950 spawn none. A booster that stays
                // off-screen passes this test on each later frame, so a spawn follows as soon as
                // energy enters a band.
                boosterSprite[i].setVisible(false);
                if ((energy < 900.0F) && (energy > 700.0F)) {
                    boosterSprite[0].setPosition(screenWidth + boosterSprite[0].getWidth(),
                            boosterYPixel - rand.nextInt(soundButton.getHeight()));
                    boosterSprite[0].setVisible(true);
                } else if ((energy < 600.0F) && (energy > 500.0F)) {
                    boosterSprite[1].setPosition(screenWidth + boosterSprite[1].getWidth(),
                            boosterYPixel - rand.nextInt(soundButton.getHeight()));
                    boosterSprite[1].setVisible(true);
                } else if ((energy < 400.0F) && (energy > 100.0F)) {
                    boosterSprite[2].setPosition(screenWidth + boosterSprite[2].getWidth(),
                            boosterYPixel - rand.nextInt(soundButton.getHeight()));
                    boosterSprite[2].setVisible(true);
                }
            }

            // Hidden boosters still scroll, so they are off-screen by the time the spawn test
            // looks at them.
            boosterSprite[i].paint(g);
            boosterSprite[i].move(-autoScrollOffset, 0);

            // Animate booster sprites
            if (boosterAnimTick >= boosterAnimInterval) {
                // Checked inside the loop, but after the first pass resets the tick the other
                // passes see 0; with interval 2 the boosters step every other frame.
                boosterAnimTick = 0;
                boosterSprite[0].nextFrame();
                boosterSprite[1].nextFrame();
                boosterSprite[2].nextFrame();
            }

            // Check collision with runner for energy boost
            if ((boosterSprite[i].isVisible()) && (runnerSprite.collidesWith(boosterSprite[i], true))) {
                if (soundEnabled && screenWidth != 320 && hasPointer) {
                    SoundPlayer.play(4);
                }
                boosterSprite[i].setVisible(false);
                // Every booster type refills to full, whatever its band.
                energy = 1000.0F; // Refill player energy
            } else {
                // Sound 4 is stopped on each pass without a booster collision, so it only plays
                // during the frame of a pickup.
                SoundPlayer.stop(4);
            }
        }

        boosterAnimTick++;

        // Glass panel for the roll control (only for devices with pointer input)
        if (hasPointer) {
            // The glass control sits bottom-left, centred in the glow area, and the roll glow is
            // placed on it; pointerPressed reads this position to detect roll taps.
            glassSprite.setPosition((glowWidth - glassWidth) / 2,
                    screenHeight - (glassHeight + ((glowHeight - glassHeight) / 2)));
            glowEffect.setPosition(0, screenHeight - glowHeight);
            glowSprite.setPosition(glassSprite.getX() + (rollWidth / 4),
                    glassSprite.getY() + ((rollHeight / 2) + 5));
            glassSprite.paint(g);
        }

        // Game Over condition check
        if (!gameOver && ((runnerSprite.isVisible()) || (rollSprite.isVisible()))
                && ((runnerSprite.collidesWith(wallLoopArray[0], true))
                || (rollSprite.collidesWith(wallLoopArray[0], true))
                || (runnerSprite.collidesWith(wallLoopArray[1], true))
                || (rollSprite.collidesWith(wallLoopArray[1], true)) || (energy <= 0.0F))) {
            // Effect sounds 2 and 1 start together when the run ends.
            if (soundEnabled && screenWidth != 320 && hasPointer) {
                SoundPlayer.play(2);
                SoundPlayer.play(1);
            }
            // Hiding both runner sprites makes the fallen sprite the only visible runner, and the
            // visibility test above keeps this branch from firing twice.
            runnerSprite.setVisible(false);
            rollSprite.setVisible(false);
            gameOver = true;
            // Clears the jump velocity so a jump in progress cannot move the body.
            currentVelocity = 0.0F;
        }

        fallenSprite.paint(g);
        bloodSprite.paint(g);

        if (gameOver) {
            // The blood splash plays frames 0 to 19 once and then holds on 19.
            fallenSprite.setVisible(true);
            bloodSprite.setVisible(true);
            if (bloodSprite.getFrame() != 19) {
                bloodSprite.nextFrame();
            } else {
                bloodSprite.setFrame(19);
            }
            // The cast truncates toward zero. At gravity 1.7 and fallStartSpeed 20 the speed runs
            // -18, -16, … -2, 0, 1, 2, 3, so the body rises at first and then falls faster each
            // frame.
            fallSpeed = (int) (fallSpeed + gravity); // Accelerate the fall
            currentOffset += fallSpeed;
            jumping = false;
            try {
                // Score is distance plus 10 per coin; 350 frames and 4 coins give 390.
                totalScore = distance + coinCount * 10;
                // Update best score in RecordStoreMap
                int recordSize;
                // Runs on each frame of the fall, but the store is written only when it is empty
                // or the score beats the saved one, so a run writes at most once.
                if ((recordSize = scoreStore.load().size()) == 0 && totalScore > 0) {
                    scoreStore.put("First", "" + totalScore);
                    scoreStore.save();
                } else if (recordSize > 0 && totalScore > Integer.parseInt(scoreStore.get("First"))) {
                    scoreStore.put("First", "" + totalScore);
                    scoreStore.save();
                }
                loadBestScore();
            } catch (RecordStoreException ex) {
            }
            // Once the body has dropped below the screen the game over screen takes over and the
            // music stops.
            if (fallenSprite.getY() >= screenHeight) { // Runner has fallen off screen
                SoundPlayer.stop(0);
                screenState = 8;
            }
        } else if (rollRequested && !jumping) {
            // Replace the runner with the rolling sprite
            rollSprite.setPosition(runnerSprite.getX(), groundY - rollHeight);
            // The rolling sprite replaces the runner at ground level, using its own height so it
            // fits under blocks above the ground.
            runnerSprite.setVisible(false);
            rollSprite.setVisible(true);
            if (hasPointer) {
                glowSprite.nextFrame();
                glowEffect.paint(g);
            }
        } else {
            // Without a roll request the standing runner shows again, which also ends a roll the
            // moment input is released.
            runnerSprite.setVisible(true);
            rollSprite.setVisible(false);
            if (hasPointer) {
                glowSprite.setFrame(0);
            }
        }

        if (hasPointer) {
            glowSprite.paint(g);
        }

        // Adjust gravity and scroll speed based on screen resolution and distance traveled
        switch (screenWidth) {
            // Each case matches one exact distance, and distance grows by one per scrolled frame,
            // so each step applies once as the run passes it and holds until resetGame restores
            // the base values. Repeated frames at the same distance only reapply the same values.
            case 240:
                switch (distance) {
                    case 200:
                        gravity = 2.1f;
                        autoScrollOffset = 8;
                        break;
                    case 500:
                        gravity = 2.2f;
                        autoScrollOffset = 9;
                        break;
                    case 800:
                        gravity = 2.3f;
                        autoScrollOffset = 10;
                        break;
                    case 1200:
                        gravity = 2.4f;
                        autoScrollOffset = 11;
                        break;
                    case 1600:
                        gravity = 2.5f;
                        autoScrollOffset = 12;
                        break;
                    case 1900:
                        gravity = 2.6f;
                        autoScrollOffset = 13;
                        break;
                }
                break;

            // The 320 table steps exactly like the 240 one.
            case 320:
                switch (distance) {
                    case 200:
                        gravity = 2.1f;
                        autoScrollOffset = 8;
                        break;
                    case 500:
                        gravity = 2.2f;
                        autoScrollOffset = 9;
                        break;
                    case 800:
                        gravity = 2.3f;
                        autoScrollOffset = 10;
                        break;
                    case 1200:
                        gravity = 2.4f;
                        autoScrollOffset = 11;
                        break;
                    case 1600:
                        gravity = 2.5f;
                        autoScrollOffset = 12;
                        break;
                    case 1900:
                        gravity = 2.6f;
                        autoScrollOffset = 13;
                        break;
                }
                break;

            // Wider screens get two more steps, up to distance 2400.
            case 400:
                switch (distance) {
                    case 200:
                        gravity = 1.9f;
                        autoScrollOffset = 10;
                        break;
                    case 500:
                        gravity = 2.f;
                        autoScrollOffset = 11;
                        break;
                    case 800:
                        gravity = 2.1f;
                        autoScrollOffset = 12;
                        break;
                    case 1200:
                        gravity = 2.2f;
                        autoScrollOffset = 13;
                        break;
                    case 1600:
                        gravity = 2.3f;
                        autoScrollOffset = 14;
                        break;
                    case 1900:
                        gravity = 2.4f;
                        autoScrollOffset = 15;
                        break;
                    case 2100:
                        gravity = 2.5f;
                        autoScrollOffset = 16;
                        break;
                    case 2400:
                        gravity = 2.6f;
                        autoScrollOffset = 17;
                        break;
                }
                break;

            case 640:
                // Example: at distance 800 gravity becomes 2.0 and obstacles move 12 px per frame;
                // about 40 s in at 50 ms per frame.
                switch (distance) {
                    case 200:
                        gravity = 1.8f;
                        autoScrollOffset = 10;
                        break;
                    case 500:
                        gravity = 1.9f;
                        autoScrollOffset = 11;
                        break;
                    case 800:
                        gravity = 2.f;
                        autoScrollOffset = 12;
                        break;
                    case 1000:
                        gravity = 2.1f;
                        autoScrollOffset = 13;
                        break;
                    case 1200:
                        gravity = 2.2f;
                        autoScrollOffset = 14;
                        break;
                    case 1400:
                        gravity = 2.3f;
                        autoScrollOffset = 15;
                        break;
                    case 1600:
                        gravity = 2.4f;
                        autoScrollOffset = 16;
                        break;
                    case 1800:
                        gravity = 2.5f;
                        autoScrollOffset = 17;
                        break;
                }
                break;
        }

        // Reset background and cloud positions for continuous scrolling
        if (backgroundX <= -backgroundWidth) {
            // Wraps once the first copy is fully off the left edge; at 640 wide moving 3 px a
            // frame that is every 214 frames.
            backgroundX = 0;
        }
        if (cloudX <= -cloudWidth) {
            cloudX = 0;
        }

        // Display a blinking start message when game is not running
        if (!running) {
            // Only before the tap or Fire that starts the run, or again after a pause, since
            // running is false then.
            blinkCounter += 2;
            if (blinkCounter < 30) {
                blinkColor = 0xFF0000; // Red color
            } else if ((blinkCounter >= 30) && (blinkCounter < 60)) {
                blinkColor = 0x000000; // Black color
            } else if (blinkCounter == 60) {
                // blinkCounter only takes even values, so it lands on 60 exactly and wraps; 15
                // frames red and 15 black.
                blinkCounter = 0;
            }
            g.setColor(blinkColor);
            if (hasPointer) {
                if (screenWidth == 640) {
                    titleFont.drawString(g, "Tap to Start", screenWidth >> 1, screenHeight >> 2,
                            Graphics.TOP | Graphics.HCENTER);
                } else if (screenWidth == 400) {
                    largeFont.drawString(g, "Tap to Start", screenWidth >> 1, screenHeight >> 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else if (screenWidth == 320) {
                    largeFont.drawString(g, "Tap to Start", screenWidth >> 1, screenHeight >> 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    largeFont.drawString(g, "Tap to Start", screenWidth >> 1, screenHeight >> 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                if (screenWidth == 320) {
                    largeFont.drawString(g, "Press Fire/5 to Start", screenWidth >> 1, screenHeight >> 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    largeFont.drawString(g, "Press Fire/5 to Start", screenWidth >> 1, screenHeight >> 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // Energy bar drawing and sound alert logic
        int filledEnergyWidth = (int) (energy / 1000.0F * 80.0F); // Energy bar max width is 80
        // Below 100 energy the bar turns red and sound 5 plays; above it the sound is stopped on
        // each frame.
        if (energy < 100.0F) {
            if (soundEnabled && screenWidth != 320 && hasPointer) {
                SoundPlayer.play(5);
            }
            g.setColor(0xFF0000); // Red color for low energy
        } else {
            SoundPlayer.stop(5);
            g.setColor(0x00FF00); // Green color for good energy
        }

        // Bar width scales 1000 energy to 80 px; energy 450 gives 36 px, drawn 10 px tall.
        g.fillRect(energyBarX, energyBarY, filledEnergyWidth, 10);

        // Draw energy bar border
        g.setColor(0x000000);
        g.drawRect(energyBarX, energyBarY, 80, 10);

        // Draw energy icon
        energyIconSprite.setPosition(energyBarX - energyIconSprite.getWidth() - 5, energyBarY);
        // The energy icon sits 5 px left of the bar.
        energyIconSprite.paint(g);

        // Draw coin icon
        coinIconSprite.setPosition(coinCounterX, coinCounterY);
        coinIconSprite.paint(g);
        // The HUD coin icon steps on each paint, independent of the scrolling coin's interval.
        coinIconSprite.nextFrame();

        g.setColor(0x000000);
        // Display distance and best score
        String scoreText = "distance: " + distance + " best: " + bestScore;
        // Distance and best score centred at the top edge in the per-resolution HUD font.
        hudFont.drawString(g, scoreText, (screenWidth >> 1), 0,
                Graphics.TOP | Graphics.HCENTER);

        // Display coin count
        String coinText = " : " + coinCount;
        // The count is drawn about one and a third coin widths right of the icon.
        hudFont.drawString(g, coinText, coinCounterX
                + (coinWidth + (coinWidth / 3)), coinCounterY, Graphics.TOP | Graphics.HCENTER);

        // Pause button and sound button placement
        highlightSprite.setPosition(pauseButtonX, pauseButtonY);
        // The highlight is moved onto the pause slot before the flag is tested, so a right-key or
        // pause press lights that corner.
        if (rightKeyPressed) {
            rightKeyPressed = false;
            highlightSprite.paint(g);
        }
        // Buttons are centred in their highlight squares using the sound button's size for both.
        pauseButton.setPosition(pauseButtonX + ((highlightWidth - soundButtonWidth) >> 1),
                pauseButtonY + ((highlightHeight - soundButtonHeight) >> 1));

        // The highlight is moved again before the sound flag is tested; this order must stay,
        // since each test paints it wherever it was last placed.
        highlightSprite.setPosition(soundButtonX, soundButtonY);
        soundButton.setPosition(soundButtonX + ((highlightWidth - soundButtonWidth) >> 1),
                soundButtonY + ((highlightHeight - soundButtonHeight) >> 1));

        if (leftKeyPressed) {
            leftKeyPressed = false;
            highlightSprite.paint(g);
        }

        pauseButton.paint(g);
        soundButton.paint(g);

        // --- Frame Rate Control ---
        int sleepDuration = (int) (50L - (System.currentTimeMillis() - currentTime)); // Target frame duration

        // Sleeps what is left of a 50 ms frame minus frameDelay. At 640 wide (delay 30) a 10 ms
        // frame gives 40, so it sleeps 10 ms.
        if (sleepDuration > frameDelay) {
            int actualSleepTime = sleepDuration - frameDelay;
            try {
                Thread.sleep(actualSleepTime);
            } catch (InterruptedException e) {
            }
        }

        // Catch up the bouncing demo values when the frame ran long
        while ((sleepDuration < frameDelay) && (maxCatchUpTicks < 5)) {
            // Runs when the frame left less than frameDelay; each pass steps the bouncing values
            // once and adds one frame's 50 ms. At 640 wide a 45 ms frame leaves 5, so one pass
            // brings it to 55 and the loop stops.
            if (running) {
                if (demoDX <= 0) {
                    demoDXFlag = false;
                } else if (demoDX >= screenWidth) {
                    demoDXFlag = true;
                }

                if (demoDY <= 0) {
                    demoDYFlag = false;
                } else if (demoDY >= screenHeight) {
                    demoDYFlag = true;
                }

                if (demoDXFlag) {
                    demoDX -= demoSpeed;
                } else {
                    demoDX += demoSpeed;
                }

                if (demoDYFlag) {
                    demoDY -= demoSpeed;
                } else {
                    demoDY += demoSpeed;
                }
            }
            sleepDuration += 50;
            maxCatchUpTicks++;
        }
    }

    /**
     * Paints the pause menu screen state with its "Replay" and "Menu" buttons.
     * @param g Graphics context
     */
    private void paintPauseMenu(Graphics g) {
        // Draw background
        background.setPosition(0, 0);
        // The background is drawn at 0 instead of backgroundX, so it does not scroll while paused.
        background.paint(g);

        // Draw pause panel background
        textPanel.setPosition(centerX - (textPanel.getWidth() >> 1), centerY - (textPanel.getHeight() >> 1));
        textPanel.paint(g);

        // Draw "paused" text
        g.setColor(0x00FF00);
        largeFont.drawString(g, "paused", centerX, centerY, Graphics.TOP | Graphics.HCENTER);

        // Draw "Replay" button
        replayButton.setPosition(5, screenHeight - replayButton.getHeight() - 5);
        // containsPoint tests pointer taps against this position, so the hit area follows wherever
        // it is drawn.
        replayButton.paint(g);

        // Draw highlight for left key (Replay)
        highlightSprite.setPosition(0, screenHeight - highlightSprite.getHeight());
        // The highlight is placed bottom-left before the left flag is tested, then moved
        // bottom-right before the right one.
        if (leftKeyPressed) {
            leftKeyPressed = false;
            highlightSprite.paint(g);
        }

        // Draw "Menu" (Home) button
        homeButton.setPosition(screenWidth - homeButton.getWidth() - 5,
                screenHeight - replayButton.getHeight() - 5);

        // Draw highlight for right key (Menu)
        highlightSprite.setPosition(screenWidth - highlightSprite.getWidth(),
                screenHeight - highlightSprite.getHeight());
        homeButton.paint(g);
        if (rightKeyPressed) {
            rightKeyPressed = false;
            highlightSprite.paint(g);
        }
    }

    /**
     * Paints the game over screen state: the scrolling scene, "Game Over" text,
     * the counting-up scores and the "Replay" and "Menu" buttons.
     * @param g Graphics context
     */
    private void paintGameOver(Graphics g) {
        // The scene keeps scrolling behind the results, with the same pillars and walls left from
        // the run.
        drawScrollingScene(g);

        // Draw "Replay" button
        replayButton.setPosition((highlightWidth - soundButtonWidth) >> 1,
                screenHeight - soundButtonHeight - ((highlightWidth - soundButtonWidth) >> 1));
        replayButton.paint(g);

        // Draw highlight for left key (Replay)
        highlightSprite.setPosition(0, screenHeight - highlightHeight);
        // Same one-frame highlight rule as the other screens.
        if (leftKeyPressed) {
            leftKeyPressed = false;
            highlightSprite.paint(g);
        }

        // Draw "Menu" (Home) button
        homeButton.setPosition(screenWidth - soundButtonWidth - ((highlightWidth - soundButtonWidth) >> 1),
                screenHeight - replayButton.getHeight() - ((highlightWidth - soundButtonWidth) >> 1));

        // Draw highlight for right key (Menu)
        highlightSprite.setPosition(screenWidth - highlightWidth, screenHeight - highlightHeight);
        if (rightKeyPressed) {
            rightKeyPressed = false;
            highlightSprite.paint(g);
        }
        homeButton.paint(g);

        // Draw text panel
        textPanel.setPosition(centerX - (textPanel.getWidth() >> 1),
                centerY - (textPanel.getHeight() >> 1));
        textPanel.paint(g);

        // "Game Over" text
        g.setColor(0x00FF00);
        // At 240 wide the heading sits one line lower inside the panel.
        if (screenWidth == 240) {
            largeFont.drawString(g, "! Game Over !",
                    textPanel.getX() + (textPanel.getWidth() >> 1),
                    textPanel.getY() + 2 * largeFont.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            largeFont.drawString(g, "! Game Over !",
                    textPanel.getX() + (textPanel.getWidth() >> 1),
                    textPanel.getY() + largeFont.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }

        // Coin count display
        coinSprite.setPosition(textPanel.getX() + coinSprite.getWidth(),
                textPanel.getY() + coinSprite.getHeight());
        // The coin is drawn twice per frame and stepped after each draw, so it advances two frames
        // per paint.
        coinSprite.paint(g);
        coinSprite.nextFrame();

        g.setColor(0xEAC117); // Yellowish color for score text
        largeFont.drawString(g, ": " + coinCount,
                textPanel.getX() + 2 * coinSprite.getWidth(),
                textPanel.getY() + coinSprite.getHeight(),
                0);

        // Coin next to the multiplier line
        coinSprite.setPosition(centerX - (2 * coinSprite.getWidth()),
                (screenHeight >> 2) + (3 * largeFont.getHeight() - (largeFont.getHeight() >> 1)));
        coinSprite.paint(g);
        coinSprite.nextFrame();

        // Count the displayed score up towards the distance
        if (displayedDistance < distance) {
            // Counts up in jumps so the score appears to roll. On widths other than 320 and 400 it
            // adds 10 per frame above distance 500 and 5 below; distance 300 takes 60 frames.
            if (screenWidth != 400 && screenWidth != 320) {
                if (distance > 500) {
                    displayedDistance += 10;
                } else {
                    displayedDistance += 5;
                }
            } else {
                // On 320 and 400 wide it steps every fourth frame instead, adding 3 on top: 13
                // above 500, 8 below.
                if (scoreTickCounter % 4 == 0) {
                    if (distance > 500) {
                        displayedDistance += 10;
                    } else {
                        displayedDistance += 5;
                    }
                    scoreTickCounter = 0;
                    displayedDistance += 3;
                }
                scoreTickCounter++;
            }
            // The count can pass distance; the next frame then sees displayedDistance >= distance
            // and shows the final figures.
            scoresAdded = false;
        } else {
            scoresAdded = true;
        }

        // Once counting is complete, draw the final scores
        if (scoresAdded) {
            // Final figures: the real distance, the stored best, the score as distance plus 10 per
            // coin, and the coin bonus.
            g.setColor(0x00ff00);
            largeFont.drawString(g, "distance : " + distance,
                    centerX,
                    (screenHeight >> 2) + largeFont.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
            largeFont.drawString(g, "Best : " + bestScore,
                    centerX,
                    centerY + (2 * largeFont.getHeight()),
                    Graphics.TOP | Graphics.HCENTER);
            largeFont.drawString(g, "your score : " + (distance + coinCount * 10),
                    centerX + (coinSprite.getWidth() >> 1),
                    (screenHeight >> 2) + (4 * largeFont.getHeight() - scoreLineOffset),
                    Graphics.TOP | Graphics.HCENTER);

            g.setColor(0xEAC117);
            largeFont.drawString(g, "   x10 : " + (coinCount * 10),
                    (centerX + (coinSprite.getWidth() >> 1)),
                    (screenHeight >> 2) + (3 * largeFont.getHeight() - (largeFont.getHeight() >> 1)),
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // While counting, all three lines show displayedDistance.
        g.setColor(0x00ff00);
        largeFont.drawString(g, "distance : " + displayedDistance,
                centerX,
                (screenHeight >> 2) + largeFont.getHeight(),
                Graphics.TOP | Graphics.HCENTER);
        largeFont.drawString(g, "your Score : " + displayedDistance,
                centerX + (coinSprite.getWidth() >> 1),
                (screenHeight >> 2) + (4 * largeFont.getHeight() - scoreLineOffset),
                Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xEAC117);
        largeFont.drawString(g, "   x10 : " + displayedDistance,
                (centerX + (coinSprite.getWidth() >> 1)),
                (screenHeight >> 2) + (3 * largeFont.getHeight() - (largeFont.getHeight() >> 1)),
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Paints the about screen state: the auto-scrolling "About" text
     * and a "Back" button.
     * @param g Graphics context
     */
    private void paintAboutScreen(Graphics g) {
        // Draw background
        background.setPosition(0, 0);
        background.paint(g);

        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFDD017);

        StringBuffer aboutText = new StringBuffer(); // For constructing the about text

        // The wider layouts pad the text with leading blank lines, so the heading starts further
        // down.
        switch (screenWidth) {
            case 400:
            case 640:
                aboutText.append("\n\n\n\n\n\n\nABOUT\n\n\n\n\n\n")
                        .append(midlet.getAppProperty("MIDlet-Name"))
                        .append(" v").append(midlet.getAppProperty("MIDlet-Version"))
                        .append("\n\nDec 2013.\n(C) Lumenworks")
                        .append("\n Developed By\n Lumenworks")
                        .append("\n All Rights Reserved.\n support@lumenworks.example")
                        .append("\n www.lumenworks.example\n Developer(s)")
                        .append("\nJordan Vale\n Graphic Designer(s)")
                        .append("\nCasey Lind");
                break;

            default:
                aboutText.append("About\n")
                        .append(midlet.getAppProperty("MIDlet-Name"))
                        .append(" v").append(midlet.getAppProperty("MIDlet-Version"))
                        .append("\n\nDec 2013.\n(C) Lumenworks")
                        .append("\n Developed By\n Lumenworks")
                        .append("\n All Rights Reserved.\n support@lumenworks.example")
                        .append("\n www.lumenworks.example\n Developer(s)")
                        .append("\nJordan Vale\n Graphic Designer(s)")
                        .append("\nCasey Lind");
                break;
        }

        // Configure textBox for drawing About information
        textBox.leading = 20; // Line spacing
        // Dropping the cached lines makes layout wrap the new text at the current width.
        textBox.lines = null; // Clear previous lines
        textBox.fontSource = largeFont;
        textBox.spacing = 1;
        textBox.alignment = Graphics.HCENTER;
        textBox.text = aboutText.toString();
        textBox.setWidth(screenWidth); // Set width for text wrapping
        textBox.color = 0xff0000; // Red color
        textBox.layout(); // Calculate text layout
        // The last two arguments move through 0–1, 1–4, 4–5 and so on to 15, so consecutive calls
        // cover consecutive ranges; the first range uses the large font in red, the rest alternate
        // green and red in the small font.
        textBox.drawLines(g, 0, helpScrollPixel, 0, 1);

        // Draw the remaining line ranges with alternating colors
        textBox.fontSource = smallFont;
        textBox.color = 0x00ff00; // Green color
        textBox.layout();
        textBox.drawLines(g, 0, helpScrollPixel, 1, 4);

        textBox.color = 0xff0000; // Red color
        textBox.layout();
        textBox.drawLines(g, 0, helpScrollPixel, 4, 5);

        textBox.color = 0x00ff00; // Green color
        textBox.layout();
        textBox.drawLines(g, 0, helpScrollPixel, 5, 9);

        textBox.color = 0xff0000; // Red color
        textBox.layout();
        textBox.drawLines(g, 0, helpScrollPixel, 9, 10);

        textBox.color = 0x00ff00; // Green color
        textBox.layout();
        textBox.drawLines(g, 0, helpScrollPixel, 10, 11);

        textBox.color = 0xff0000; // Red color
        textBox.layout();
        textBox.drawLines(g, 0, helpScrollPixel, 11, 12);

        textBox.color = 0x00ff00; // Green color
        textBox.layout();
        textBox.drawLines(g, 0, helpScrollPixel, 12, 15);

        // Automatic vertical scrolling of about text
        int scrollStep = 3; // Pixels per scroll step

        // scrollCounter is reset to 0 and incremented to 1, so after the first frame this test
        // passes each frame and the text moves up 3 px per frame.
        if (scrollCounter > 0) {
            scrollCounter = 0;
            helpScrollPixel = helpScrollPixel - scrollStep;
        }
        scrollCounter++;

        // Reset scroll position if text has scrolled completely off-screen
        if ((helpScrollPixel + textBox.getHeight()) <= 0) {
            // Once the whole text is above the top it restarts 80 px above the bottom edge, e.g.
            // at y 280 on a 360-high screen.
            helpScrollPixel = screenHeight - 80; // Reset to bottom
        }

        // "Back" button at the bottom right
        backButton.setPosition(
                screenWidth - backButton.getWidth() - ((highlightSprite.getWidth() - helpButton.getWidth()) / 2),
                screenHeight - backButton.getHeight()
                - ((highlightSprite.getWidth() - helpButton.getWidth()) / 2));
        // The Back button uses the same inset as the help button inside the highlight square.
        backButton.paint(g);

        // Highlight for right key (Back)
        highlightSprite.setPosition(screenWidth - highlightSprite.getWidth(),
                screenHeight - highlightSprite.getHeight());
        if (rightKeyPressed) {
            rightKeyPressed = false;
            highlightSprite.paint(g);
        }
    }

    /**
     * Draws the scrolling scene elements (background, pillars, walls, pipe)
     * used behind the menu and game over screens.
     * @param g Graphics context
     */
    private void drawScrollingScene(Graphics g) {
        int scrollOffset = 0;

        // Determine scroll offset based on screen resolution
        switch (screenWidth) {
            // Obstacle speed per width; unsupported widths keep 0, so only the background moves.
            case 240:
                scrollOffset = 5;
                break;
            case 320:
                scrollOffset = 4;
                break;
            case 400:
                scrollOffset = 4;
                break;
            case 640:
                scrollOffset = 8;
                break;
        }

        // Background scrolling
        if (backgroundX <= -backgroundWidth) {
            // Wraps before drawing, so the second copy never leaves a gap.
            backgroundX = 0;
        }
        background.setPosition(backgroundX, 0);
        background.paint(g);
        background.setPosition(backgroundX + backgroundWidth, 0); // Second instance for a seamless loop
        background.paint(g);

        // The background always moves 3 px per frame here, whatever the width.
        backgroundX -= 3;

        // Pillars scrolling and recycling
        for (int i = 0; i < pillarSprite.length; i++) {
            // The same wrap rule as in play.
            if (pillarSprite[i].getX() + pillarWidth <= 0) {
                pillarSprite[i].setPosition(screenWidth, groundY + pipeHeight);
            }
            pillarSprite[i].move(-scrollOffset, 0);
            pillarSprite[i].paint(g);
        }

        // Movement and repaint of wall loops
        for (int i = 0; i < wallLoopArray.length; i++) {
            // Each layer is drawn and then moved, so it shows the previous frame's position.
            wallLoopArray[i].paint(g);
            wallLoopArray[i].move(-scrollOffset, 0);
        }

        // Keep the two wall loops joined
        if (wallLoopArray[0].getX() < 0) {
            // Keeps the two layers joined. Once the first passes the left edge the second is
            // pinned to its right end, and when the second passes the left edge the first jumps
            // after it, so they leapfrog with the cells already set.
            wallLoopArray[1].setPosition(wallLoopArray[0].getX() + wallWidths[0],
                    wallLoopArray[0].getY());
        }

        if (wallLoopArray[1].getX() < 0) {
            wallLoopArray[0].setPosition(wallLoopArray[1].getX() + wallWidths[1],
                    wallLoopArray[1].getY());
        }

        // Pipe redrawn at the ground line over the walls.
        pipeSprite.setPosition(0, groundY);
        pipeSprite.paint(g);
    }

    /**
     * Toggles the sound on/off state.
     * Updates the sound button image and stops/plays sounds accordingly.
     */
    private void toggleSound() {
        // Music is touched only while a run is active; when not running the next start input plays
        // music if sound is on.
        soundEnabled = !soundEnabled;
        if (soundEnabled) {
            if (running) {
                SoundPlayer.play(0); // Resume game music
            }
        } else {
            if (running) {
                SoundPlayer.stopAll();
            }
        }

        if (soundEnabled) {
            // Same frame size for both images, so the button keeps its hit area.
            soundButton.setImage(soundOnImage, soundButtonWidth, soundButtonHeight);
        } else {
            soundButton.setImage(soundOffImage, soundButtonWidth, soundButtonHeight);
        }
    }

    /**
     * Restores a fresh run: per-width tuning, score counters, runner, wall layers with their
     * opening blocks, pillars, coin and boosters. It also undoes what other screens change, such
     * as the help screen's visible and moved boosters, which is why menu returns from Help and
     * About call it.
     */
    private void resetGame() {
        loadBestScore(); // Load the best score from storage
        // Per-width tuning: walk-in step, jump force, gravity, fall start speed, base obstacle
        // speed, HUD layout and animation intervals.
        switch (screenWidth) {
            case 240:
                autoScrollStep = 3;
                runnerStep = 1;
                jumpForce = 14.0F;
                fallStartSpeed = 15;
                gravity = 2.1f;
                energyBarX = 90;
                energyBarY = 280;
                scoreLineOffset = 10;
                hudFont = smallFont;
                // Relies on coinWidth and coinHeight, which loadResources measured.
                coinCounterX = energyBarX - coinWidth;
                coinCounterY = energyBarY - 2 * coinHeight;
                autoScrollOffset = 8;
                runAnimTick = 0;
                spriteIndex = 0;
                labelLineSpacing = 15;
                labelOffsetX = 16;
                coinAnimTick = 0;
                coinAnimInterval = 2;
                margin = 10;
                pauseMargin = 10;
                break;

            case 320:
                autoScrollStep = 3;
                runnerStep = 4;
                jumpForce = 14.0F;
                fallStartSpeed = 15;
                gravity = 2.0f;
                energyBarX = 170;
                energyBarY = 210;
                scoreLineOffset = 10;
                hudFont = smallFont;
                // Without a pointer the energy bar and coin counter shift to leave room for the
                // soft-key buttons.
                if (!hasPointer) {
                    energyBarX = 150;
                    energyBarY = 200;
                    coinCounterX = (screenWidth >> 2) - coinWidth;
                } else {
                    energyBarX = 170;
                    energyBarY = 210;
                    coinCounterX = screenWidth >> 2;
                }

                coinCounterY = energyBarY;
                autoScrollOffset = 7;
                runAnimTick = 0;
                spriteIndex = 0;
                labelLineSpacing = 15;
                labelOffsetX = 14;
                coinAnimTick = 0;
                coinAnimInterval = 2;
                margin = 10;
                pauseMargin = 10;
                break;

            case 400:
                autoScrollStep = 2;
                runnerStep = 4;
                jumpForce = 15.0F;
                fallStartSpeed = 20;
                gravity = 1.8f;
                energyBarX = 300;
                energyBarY = 200;
                scoreLineOffset = 10;
                hudFont = largeFont;
                coinCounterX = (screenWidth >> 1) - coinWidth;
                coinCounterY = energyBarY;
                autoScrollOffset = 9;
                runAnimTick = 0;
                spriteIndex = 0;
                labelLineSpacing = 15;
                labelOffsetX = 10;
                coinAnimTick = 0;
                // 0 makes the coin step on every frame on these larger screens.
                coinAnimInterval = 0;
                margin = 5;
                pauseMargin = 5;
                break;

            case 640:
                runnerStep = 5;
                jumpForce = 20.0F;
                gravity = 1.7f;
                energyBarX = 500;
                energyBarY = 5;
                hudFont = largeFont;
                fallStartSpeed = 20;
                scoreLineOffset = 0;
                coinCounterX = soundButtonWidth;
                coinCounterY = 0;
                autoScrollOffset = 9;
                runAnimTick = 0;
                spriteIndex = 0;
                autoScrollStep = 3;
                labelLineSpacing = 20;
                labelOffsetX = 10;
                coinAnimTick = 0;
                coinAnimInterval = 0;
                margin = 0;
                pauseMargin = 0;
                break;

            // Unsupported sizes keep the remaining tuning at its Java defaults or its previous
            // values.
            default:
                // Unsupported sizes still paint one play frame before paint shows the warning.
                hudFont = smallFont;
                break;
        }

        // Clears any jump frame left from the last run.
        runnerSprite.setFrame(0);

        // The ground line is the screen's vertical centre.
        groundY = centerY;
        displayedDistance = 0;
        scoreTickCounter = 0;
        scoresAdded = false;
        runStarted = false;
        backgroundX = 0;

        currentOffset = 0.0F;
        // Velocity primed for a jump; the jump inputs set the same value again.
        currentVelocity = -jumpForce;
        boosterAnimTick = 0;
        boosterAnimInterval = 2;
        gameOver = false;
        // The feet start on the ground line.
        currentOffset = groundY;
        energy = 1000.0F; // Initial energy
        distance = 0;
        coinCount = 0;
        leftKeyPressed = false;
        rightKeyPressed = false;
        // At 640 wide this puts the pillars at x 0, 213 and 426.
        pillarSpacing = screenWidth / 3;

        starsSprite.setVisible(false); // Hide star effect

        cloudX = 0; // Reset cloud position

        // The runner starts at the left edge; paintGamePlay walks it in to x = runnerWidth before
        // scrolling begins.
        runnerSprite.setPosition(0, (int) currentOffset - runnerHeight);

        // Initialize sun position
        sunSprite.setPosition(screenWidth, rand.nextInt(groundY - sunHeight - (3 * cellHeight)));
        // The sun is placed at a random height above the wall band but starts hidden.
        sunSprite.setVisible(false);

        // Initialize wall loops
        wallLoopArray[0] = new TiledLayer(64, 3, wallImage, cellWidth, cellHeight);
        wallLoopArray[1] = new TiledLayer(64, 3, wallImage, cellWidth, cellHeight);
        // The first wall layer starts just past the right edge, giving a clear stretch before the
        // first blocks.
        wallLoopArray[0].setPosition(screenWidth, groundY - (3 * cellHeight));
        wallLoopArray[1].setPosition(wallLoopArray[0].getX() + wallWidths[0], wallLoopArray[0].getY());

        // Initialize pillars positions
        for (int i = 0; i < pillarSprite.length; i++) {
            pillarSprite[i].setPosition(i * pillarSpacing, groundY + pipeHeight);
        }

        // Blood is placed where the runner will stand after the walk-in.
        bloodSprite.setPosition(runnerWidth, (int) currentOffset - runnerHeight);
        bloodSprite.setFrame(0);
        // The first coin waits just past the right edge.
        coinSprite.setPosition(screenWidth + coinWidth, coinYPixel - rand.nextInt(soundButtonHeight));
        coinSprite.setVisible(true);

        fallenSprite.setVisible(false);
        bloodSprite.setVisible(false);
        // The fall starts upward at fallStartSpeed; see the fall step in paintGamePlay.
        fallSpeed = -fallStartSpeed;

        // Initialize boosters positions
        for (int i = 0; i < boosterSprite.length; i++) {
            // Boosters wait past the right edge, hidden; paintGamePlay's energy bands make them
            // appear.
            boosterSprite[i].setPosition(screenWidth + boosterWidthArr[i],
                    boosterYPixel - rand.nextInt(soundButtonHeight));
            boosterSprite[i].setVisible(false); // Initially, boosters are hidden
        }

        // Initial blocks for the first wall loop
        for (int i = 0; i < wallLoopArray[0].getColumns(); i++) {
            for (int j = 0; j < wallLoopArray[0].getRows(); j++) {
                if ((i == 0 && j == 2)
                        || (i == 1 && j == 2)
                        || (i == 32 && j == 2)
                        || (i == 33 && j == 2)) {
                    // Row 2 is the bottom row of the layer, resting on the ground line; both
                    // layers open with a two-cell block there at columns 0–1.
                    wallLoopArray[0].setCell(i, j, 1); // Set specific cells to be solid (1)
                }
            }
        }

        // Initial blocks for the second wall loop
        for (int i = 0; i < wallLoopArray[1].getColumns(); i++) {
            for (int j = 0; j < wallLoopArray[1].getRows(); j++) {
                if ((i == 0 && j == 2)
                        || (i == 1 && j == 2)
                        || (i == 32 && j == 0)
                        || (i == 33 && j == 0)) {
                    // Unlike the first layer, the second puts its middle pair at row 0, the top of
                    // the three-cell band.
                    wallLoopArray[1].setCell(i, j, 1); // Set specific cells to be solid (1)
                }
            }
        }

        // Y positions for coins and boosters based on ground level
        coinYPixel = groundY - coinHeight - 3 * cellHeight;
        // Booster spawn height uses booster 0's height for all three types.
        boosterYPixel = groundY - boosterHeightArr[0] - (3 * cellHeight);

        rollSprite.setVisible(false);

        helpAnimTick = 0;
        // The help screen's boosters step every fourth frame, because its tick counts 0 to 3.
        animInterval = 3;
        scrollCounter = 0;

        // Set UI positions based on pointer presence
        if (hasPointer) {
            // With a pointer the sound and pause buttons sit in the top corners; with keys only
            // they sit in the bottom corners above the soft keys, inset by margin.
            soundButtonX = 0;
            soundButtonY = 0;
            pauseButtonX = screenWidth - highlightWidth;
            pauseButtonY = 0;
        } else {
            soundButtonX = margin;
            soundButtonY = screenHeight - soundButton.getHeight()
                    - ((highlightSprite.getHeight() - soundButton.getHeight()) / 2 + margin);

            pauseButtonX = screenWidth - pauseButton.getWidth()
                    - ((highlightSprite.getWidth() - pauseButton.getWidth()) / 2 + pauseMargin);

            pauseButtonY = screenHeight - pauseButton.getHeight()
                    - ((highlightSprite.getHeight() - pauseButton.getHeight()) / 2 + pauseMargin);
        }
    }

    /**
     * Draws the exit question over a still background; the left yes button quits and the right
     * button returns to the menu.
     */
    private void drawExitConfirm(Graphics g) {
        // Draw background
        background.setPosition(0, 0);
        background.paint(g);
        textPanel.setPosition(centerX - (textPanel.getWidth() >> 1), centerY - (textPanel.getHeight() >> 1));
        textPanel.paint(g);
        g.setColor(0x00ff00);
        largeFont.drawString(g, "Are you sure?", centerX, centerY,
                Graphics.TOP | Graphics.HCENTER);
        largeFont.drawString(g, "You want to Exit?", centerX,
                centerY + largeFont.getHeight(),
                Graphics.TOP | Graphics.HCENTER);
        // draw yesButton
        yesButton.setPosition(5, screenHeight - soundButtonHeight);
        // Yes sits bottom-left above the left soft key.
        yesButton.paint(g);
        // draw highlight
        highlightSprite.setPosition(0, screenHeight - highlightHeight);
        if (leftKeyPressed) {
            leftKeyPressed = false;
            highlightSprite.paint(g);
        }
        // draw exitButton
        exitButton.setPosition(screenWidth - soundButtonWidth - 5,
                screenHeight - soundButtonHeight - 5);
        // On this screen the exit button acts as the cancel button: pointerReleased sends a tap
        // here back to the menu.
        exitButton.paint(g);
        // draw highlight
        highlightSprite.setPosition(screenWidth - highlightWidth,
                screenHeight - highlightHeight);
        if (rightKeyPressed) {
            rightKeyPressed = false;
            highlightSprite.paint(g);
        }
    }

    /**
     * Draws the help screen content, including images, text, and buttons,
     * and animates the booster sprites shown on it.
     * @param g Graphics context
     */
    private void drawHelpScreen(Graphics g) {
        // Draw static help image
        g.drawImage(helpImage, 0, 0, 0);

        // Draw "About" button
        aboutButton.setPosition(
                (highlightSprite.getWidth() - helpButton.getWidth()) / 2,
                screenHeight - aboutButton.getHeight() - ((highlightSprite.getWidth() - helpButton.getWidth()) / 2)
        );
        // Placed before the left flag is tested, then moved to the right corner before the right
        // flag.
        highlightSprite.setPosition(0, screenHeight - highlightSprite.getHeight());
        aboutButton.paint(g);

        // Highlight for "About" button if left key is pressed
        if (leftKeyPressed) {
            leftKeyPressed = false;
            highlightSprite.paint(g);
        }

        // Draw "Back" button
        backButton.setPosition(
                screenWidth - backButton.getWidth() - ((highlightSprite.getWidth() - helpButton.getWidth()) / 2),
                screenHeight - backButton.getHeight() - ((highlightSprite.getWidth() - helpButton.getWidth()) / 2)
        );

        highlightSprite.setPosition(screenWidth - highlightSprite.getWidth(), screenHeight - highlightSprite.getHeight());
        backButton.paint(g);

        // Highlight for "Back" button if right key is pressed
        if (rightKeyPressed) {
            rightKeyPressed = false;
            highlightSprite.paint(g);
        }

        // Display 10x multiplier
        coinSprite.setPosition(coinWidth, centerY + (coinHeight + (coinHeight >> 1)));
        coinSprite.paint(g);
        // The labels use the Graphics font and current colour, not the bitmap fonts.
        g.drawString("10x", (coinWidth >> 1) + labelOffsetX,
                coinSprite.getY() + (coinHeight + (coinHeight >> 1)), 0);
        g.drawString("Multiplier", (coinWidth >> 1),
                coinSprite.getY() + (coinHeight + (coinHeight >> 1)) + labelLineSpacing, 0);
        coinSprite.nextFrame();
        // Display different booster types with descriptions
        boosterSprite[0].setVisible(true);
        // These changes to the shared booster sprites carry into play unless resetGame runs
        // afterwards.
        boosterSprite[1].setVisible(true);
        boosterSprite[2].setVisible(true);

        // Boosters sit at 2, 5 and 8 widths of booster 0 past the coin; each label starts
        // labelOffsetX to the left of its sprite.
        boosterSprite[0].setPosition(coinSprite.getX() + coinWidth + (2 * boosterWidthArr[0]),
                centerY + coinHeight);
        boosterSprite[0].paint(g);
        g.drawString("25% Energy", boosterSprite[0].getX() - labelOffsetX,
                coinSprite.getY() + (coinHeight + (coinHeight >> 1)), 0);
        g.drawString("Booster", boosterSprite[0].getX() - labelOffsetX,
                coinSprite.getY() + (coinHeight + (coinHeight >> 1))
                + labelLineSpacing, 0);

        boosterSprite[1].setPosition(coinSprite.getX() + coinWidth + (5 * boosterWidthArr[0]),
                centerY + coinHeight);
        boosterSprite[1].paint(g);
        g.drawString("50% Energy", boosterSprite[1].getX() - labelOffsetX,
                coinSprite.getY() + (coinHeight + (coinHeight >> 1)), 0);
        g.drawString("Booster", boosterSprite[1].getX() - labelOffsetX,
                coinSprite.getY() + (coinHeight + (coinHeight >> 1)) + labelLineSpacing, 0);

        // At 240 wide there is no room for a third column, so the third booster goes under the
        // first with a one-line label.
        if (screenWidth == 240) {
            boosterSprite[2].setPosition(boosterSprite[0].getX(),
                    centerY + coinHeight + (boosterHeightArr[0]) + 2 * labelLineSpacing);
            g.drawString("75% Energy Booster", boosterSprite[2].getX() - labelOffsetX,
                    coinSprite.getY() + (coinHeight + (coinHeight >> 1)) + 2 * labelLineSpacing + boosterHeightArr[2],
                    0);
        } else {
            g.drawString("75% Energy", boosterSprite[2].getX() - labelOffsetX,
                    coinSprite.getY() + (coinHeight + (coinHeight >> 1)), 0);
            g.drawString("Booster", boosterSprite[2].getX() - labelOffsetX,
                    coinSprite.getY() + (coinHeight + (coinHeight >> 1)) + labelLineSpacing, 0);
            boosterSprite[2].setPosition(
                    coinSprite.getX() + coinWidth + (8 * boosterWidthArr[0]), centerY + coinHeight);
        }

        boosterSprite[2].paint(g);
        // The block sample sits three of its own widths left of centre, two heights above the
        // bottom.
        blackBoxSprite.setPosition(centerX - (3 * blackBoxSprite.getWidth()),
                screenHeight - 2 * blackBoxSprite.getHeight());
        blackBoxSprite.paint(g);

        g.drawString("Avoid Blocks", blackBoxSprite.getX() + blackBoxSprite.getWidth() + labelOffsetX,
                blackBoxSprite.getY(), 0);
        // Control booster animation frame rate
        if (helpAnimTick >= animInterval) {
            // Booster animation on this screen steps every fourth frame with animInterval 3.
            helpAnimTick = 0;
            boosterSprite[0].nextFrame();
            boosterSprite[1].nextFrame();
            boosterSprite[2].nextFrame();
        }
        helpAnimTick++;
    }

    /**
     * Loads the best score from the RecordStoreMap.
     * If no record exists, the best score is set to "0".
     */
    private void loadBestScore() {
        // Loads the store before each read so a score saved this frame is seen; an empty store
        // reads as "0".
        bestScore = scoreStore.load().size() > 0 ? scoreStore.get("First") : "0";
    }

    /**
     * Scrolls the help/about text vertically.
     * Handles both absolute scroll positions (from pointer drag) and
     * relative scroll steps (from key presses).
     * @param dy0 Absolute vertical scroll position
     * @param dy1 Relative vertical scroll step
     */
    private void scrollHelpText(int dy0, int dy1) {
        // A non-zero first argument sets the offset outright, otherwise the second is added; both
        // zero just re-applies the limits, which keyPressed uses to settle a fresh offset.
        if (dy0 != 0) {
            helpScrollPixel = dy0;
        } else if (dy1 != 0) {
            helpScrollPixel += dy1;
        }

        int textHeight = textBox.getHeight();

        // Text shorter than the screen is pinned to the top.
        if (textHeight < screenHeight) { // If text is shorter than screen, no scrolling needed
            helpScrollPixel = 0;
            return;
        }

        // Limits: the offset stays between 0 and -(textHeight - screenHeight); text 500 high on a
        // 240-high screen gives a range of 0 to -260.
        if (helpScrollPixel >= 0) { // Limit scrolling to top of text
            helpScrollPixel = 0;
        } else if (helpScrollPixel + textHeight < screenHeight) { // Limit scrolling to bottom of text
            helpScrollPixel = -(textHeight - screenHeight);
        }
    }

    /**
     * Draws wrapped white text at the left edge, starting at the given y.
     * @param text The string to be drawn
     * @param g Graphics context
     * @param x X coordinate (not used)
     * @param y Y coordinate
     * @param font Font to use for drawing
     * @param textColor Color of the text (not used, the text is always white)
     */
    private void drawWrappedText(String text, Graphics g, int x, int y, BitmapFont font, int textColor) {
        // Reuses the shared text box, so the next about paint must set its own font and colour
        // again.
        textBox.text = text;
        if (textBox.lines != null) {
            textBox.lines = null; // Clear old lines
        }
        textBox.fontSource = font;
        textBox.color = 0xFFFFFF;
        // Lines are always re-wrapped for the new text before drawing.
        textBox.layout(); // Layout the text for wrapping
        // Drawn from the left edge at the given y.
        textBox.draw(g, 0, y);
    }

    // ----------- Pointer methods: (handle touch input based on current screen state)
    protected final void pointerDragged(int x, int y) {
        // Dragging only affects the help screen, where it sets the scroll offset from the
        // pointer's y.
        switch (screenState) {
            case 3: // Main Menu
                return;
            case 6: // Game Play
                return;
            case 7: // Pause Menu
                return;
            case 9: // Help Screen
                scrollHelpText(y, 0);
                break;
            case 21:
                // No selection cursor is ever created for this canvas
                ((SelectionCursor) null).arm(x, y);
                return;
        }
    }

    /**
     * Press only arms highlights or flags; most screen changes happen on release in
     * pointerReleased, which tests the same buttons.
     */
    protected final void pointerPressed(int x, int y) {
        // Stored for the glass panel test below.
        pointerX = x;
        pointerY = y;

        switch (screenState) {
            case 3: // Main Menu
                // Pressing play resets the run at once; releasing on play then enters the game.
                if (playButton != null && containsPoint(playButton, x, y)) {
                    resetGame();
                    playPressed = true;
                    SoundPlayer.play(6);
                } else if (helpButton != null && containsPoint(helpButton, x, y)) {
                    leftKeyPressed = true;
                    SoundPlayer.play(6);
                } else if (exitButton != null && containsPoint(exitButton, x, y)) {
                    rightKeyPressed = true;
                    SoundPlayer.play(6);
                }
                break;
            case 6: // Game Play
                // Buttons are tested first, so taps on them never start, roll or jump.
                if (containsPoint(soundButton, x, y)) {
                    leftKeyPressed = true;
                    if (soundEnabled) {
                        SoundPlayer.play(6);
                    }
                } else if (containsPoint(pauseButton, x, y)) {
                    rightKeyPressed = true;
                    if (soundEnabled) {
                        SoundPlayer.play(6);
                    }
                } else if (!running) { // If game not running, tap to start
                    // The tap that starts the run does nothing else, so the runner does not jump
                    // on the same tap.
                    running = true;
                    if (soundEnabled) {
                        SoundPlayer.play(0);
                    }
                } else if ((pointerX >= 0 && pointerX <= glassSprite.getX() + glassWidth)
                        && (pointerY >= glassSprite.getY() && pointerY <= glassSprite.getY() + glassHeight)) {
                    // Tap on the glass panel rolls
                    if (!gameOver) {
                        // The glass band runs from x 0 to the glass panel's right edge over the
                        // panel's height; a press there rolls until the release.
                        rollRequested = true;
                    }
                } else { // Default tap action: Jump
                    // Any other tap jumps if the runner is on the ground and the run is still
                    // alive.
                    if (!jumping && !gameOver && !containsPoint(soundButton, x, y) && !containsPoint(pauseButton, x, y)) {
                        currentVelocity = -jumpForce;
                        jumping = true;
                    }
                }
                break;
            case 7: // Pause Menu
                // The highlights here are cosmetic; the actions run in pointerReleased.
                if (containsPoint(replayButton, x, y)) {
                    leftKeyPressed = true;
                    SoundPlayer.play(6);
                } else if (containsPoint(homeButton, x, y)) {
                    rightKeyPressed = true;
                    SoundPlayer.play(6);
                }
                break;
            case 8: // Game Over Screen
                if (containsPoint(replayButton, x, y)) {
                    leftKeyPressed = true;
                    SoundPlayer.play(6);
                } else if (containsPoint(homeButton, x, y)) {
                    rightKeyPressed = true;
                    SoundPlayer.play(6);
                }
                break;
            case 9: // Help Screen
                if (containsPoint(aboutButton, x, y)) {
                    leftKeyPressed = true;
                    SoundPlayer.play(6);
                }
                if (containsPoint(backButton, x, y)) {
                    rightKeyPressed = true;
                    SoundPlayer.play(6);
                }
                break;
            case 10: // About Screen
                if (containsPoint(backButton, x, y)) {
                    rightKeyPressed = true;
                    SoundPlayer.play(6);
                }
                break;
            case 12: // Exit confirmation
                if (containsPoint(yesButton, x, y)) {
                    leftKeyPressed = true;
                    SoundPlayer.play(6);
                }
                if (containsPoint(exitButton, x, y)) {
                    rightKeyPressed = true;
                    SoundPlayer.play(6);
                }
                break;
            case 21:
                ((SelectionCursor) null).arm(x, y);
                break;
        }
    }

    /**
     * Completes the actions armed in pointerPressed, testing the same buttons at their last
     * painted positions.
     */
    protected final void pointerReleased(int x, int y) {
        switch (screenState) {
            case 3: // Main Menu
                // playPressed is cleared only here, when the release lands on play.
                if (playButton != null && containsPoint(playButton, x, y)) {
                    playPressed = false;
                    screenState = 6;
                } else if (helpButton != null && containsPoint(helpButton, x, y)) {
                    // Starts the About text 80 px above the bottom edge for when About is opened
                    // from Help; e.g. 280 on a 360-high screen.
                    helpScrollPixel = screenHeight - 80;
                    screenState = 9;
                } else if (exitButton != null && containsPoint(exitButton, x, y)) {
                    screenState = 12;
                }
                break;
            case 6: // Game Play
                if (containsPoint(soundButton, x, y)) {
                    toggleSound();
                } else if (containsPoint(pauseButton, x, y)) {
                    screenState = 7;
                }
                // Any release in play ends the roll, so rolling lasts only while the finger stays
                // down, wherever it is lifted.
                rollRequested = false;
                break;
            case 7: // Pause Menu
                // The left button resumes the same run; running stays false until the next start
                // tap.
                if (containsPoint(replayButton, x, y)) { // Resume game
                    screenState = 6;
                }
                if (containsPoint(homeButton, x, y)) { // Return to main menu
                    // The ad check runs before the reset and menu switch.
                    showAd();
                    resetGame();
                    screenState = 3;
                }
                break;
            case 8: // Game Over Screen
                if (containsPoint(replayButton, x, y)) { // Start a new game
                    // Replay from game over starts a fresh run directly in play.
                    showAd();
                    resetGame();
                    screenState = 6;
                }
                if (containsPoint(homeButton, x, y)) { // Return to main menu
                    showAd();
                    resetGame();
                    screenState = 3;
                }
                break;
            case 9: // Help Screen
                if (containsPoint(aboutButton, x, y)) {
                    screenState = 10;
                }
                if (containsPoint(backButton, x, y)) {
                    // The reset undoes the help screen's changes to the boosters and coin before
                    // returning to the menu.
                    resetGame();
                    screenState = 3;
                }
                break;
            case 10: // About Screen
                if (containsPoint(backButton, x, y)) {
                    resetGame();
                    screenState = 3;
                }
                break;
            case 12: // Exit confirmation
                if (containsPoint(yesButton, x, y)) {
                    // Yes quits through the MIDlet.
                    midlet.destroyApp(true);
                }
                if (containsPoint(exitButton, x, y)) {
                    screenState = 3;
                }
                break;
            case 21:
                ((SelectionCursor) null).select(x, y);
                break;
        }
    }

    /**
     * Keys mirror the touch buttons: the right soft key matches the right-hand button of each
     * screen, the left soft key the left-hand one, Fire starts, Up jumps, and Down rolls or
     * scrolls.
     */
    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7: // Right soft key
                switch (screenState) {
                    case 3:
                        rightKeyPressed = true;
                        SoundPlayer.play(6);
                        // From the menu the right key opens the exit question.
                        screenState = 12;
                        break;
                    case 6:
                        rightKeyPressed = true;
                        SoundPlayer.play(6);
                        screenState = 7;
                        break;
                    case 7:
                        // From pause or game over the right key shows the ad and returns to the
                        // menu.
                        showAd();
                        rightKeyPressed = true;
                        SoundPlayer.play(6);
                        screenState = 3;
                        break;
                    case 8:
                        showAd();
                        rightKeyPressed = true;
                        SoundPlayer.play(6);
                        screenState = 3;
                        break;
                    case 9:
                    case 10:
                        rightKeyPressed = true;
                        SoundPlayer.play(6);
                        screenState = 3;
                        break;
                    case 12:
                        rightKeyPressed = true;
                        SoundPlayer.play(6);
                        screenState = 3;
                        break;
                }
                break;

            case -6: // Left soft key
                switch (screenState) {
                    case 3:
                        leftKeyPressed = true;
                        SoundPlayer.play(6);
                        screenState = 9;
                        break;
                    case 9:
                        leftKeyPressed = true;
                        SoundPlayer.play(6);
                        // Sets a positive offset, then scrollHelpText clamps it, so About opens
                        // with its text at the top before paintAboutScreen scrolls it up.
                        helpScrollPixel = centerX;
                        scrollHelpText(0, 0);
                        screenState = 10;
                        break;
                    case 6:
                        leftKeyPressed = true;
                        SoundPlayer.play(6);
                        // In play the left key toggles sound rather than showing a screen.
                        toggleSound();
                        break;
                    case 7:
                        leftKeyPressed = true;
                        SoundPlayer.play(6);
                        screenState = 6;
                        break;
                    case 8:
                        showAd();
                        leftKeyPressed = true;
                        SoundPlayer.play(6);
                        // From game over the left key shows the ad and starts a fresh run.
                        resetGame();
                        screenState = 6;
                        break;
                    case 12:
                        leftKeyPressed = true;
                        midlet.destroyApp(true);
                        break;
                }
                break;

            // From the menu these keys reset and enter play at once; in play they start the run if
            // it is waiting.
            case -5: // Fire
            case Canvas.KEY_NUM5:
            case 'G':
            case 'g':
                switch (screenState) {
                    case 3:
                        SoundPlayer.play(6);
                        resetGame();
                        screenState = 6;
                        break;
                    case 6:
                        if (!running) { // Start game if not running
                            running = true;
                            if (soundEnabled) {
                                SoundPlayer.play(0);
                            }
                        }
                        break;
                }
                break;

            // Left and right are accepted but do nothing.
            case -3: // Left (no action)
            case Canvas.KEY_NUM4:
            case 'F':
            case 'f':
                break;

            case -2: // Down
            case Canvas.KEY_NUM8:
            case 'B':
            case 'b':
                switch (screenState) {
                    case 6:
                        // Held Down rolls; keyReleased clears the flag.
                        rollRequested = true;
                        break;
                    case 9:
                    case 10:
                        // On Help and About, Down scrolls the text up 5 px and Up scrolls it down
                        // 5 px, within the limits of scrollHelpText.
                        scrollHelpText(0, -5);
                        break;
                    case 21:
                        ((SelectionCursor) null).next();
                        break;
                }
                break;

            case -1: // Up
            case Canvas.KEY_NUM2:
            case 'T':
            case 't':
                switch (screenState) {
                    case 6:
                        // Up starts a jump only from the ground.
                        if (!jumping) { // Only jump if not already in the air
                            currentVelocity = -jumpForce;
                            jumping = true;
                        }
                        break;
                    case 9:
                    case 10:
                        scrollHelpText(0, 5);
                        break;
                    case 21:
                        ((SelectionCursor) null).previous();
                        break;
                }
                break;

            case 5: // Right (no action)
            case Canvas.KEY_NUM6:
            case 'H':
            case 'h':
                break;
        }
    }

    /**
     * Only the roll key needs a release action; the other keys act on press.
     */
    protected final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -2: // Down
            case Canvas.KEY_NUM8:
            case 'B':
            case 'b':
                // Releasing Down ends the roll, so the next frame shows the standing runner.
                rollRequested = false;
                break;
        }
    }

    /**
     * Loads every image, scales most of them to the screen, builds sprites with their frame sizes,
     * and measures the widths and heights the layout code uses; it must run before resetGame.
     */
    private void loadResources() {
        // Image scale in percent relative to a 640x360 screen
        int scale = ((int) (screenWidth / 640.0F * 100.0F) + (int) (screenHeight / 360.0F * 100.0F)) >> 1;
        // The scale above averages the width and height ratios to a 640x360 screen in whole
        // percent. 400x240 gives (62 + 66) >> 1 = 64, and 640x360 gives 100.
        pauseImage = loadImage(imagePath + "/pause.png");
        soundOnImage = loadImage(imagePath + "/sound.png");
        soundOffImage = loadImage(imagePath + "/noSound.png");
        soundButton = new Sprite(soundOnImage);
        pauseButton = new Sprite(pauseImage);
        // The sound button's size is used as the standard button size across the layouts.
        soundButtonWidth = soundButton.getWidth();
        soundButtonHeight = soundButton.getHeight();
        playButton = new Sprite(loadImage(imagePath + "/play.png"));
        playButtonWidth = playButton.getWidth();
        playButtonHeight = playButton.getHeight();
        helpButton = new Sprite(loadImage(imagePath + "/help.png"));
        exitButton = new Sprite(loadImage(imagePath + "/exit.png"));
        aboutButton = new Sprite(loadImage(imagePath + "/about.png"));
        replayButton = new Sprite(loadImage(imagePath + "/replay.png"));
        homeButton = new Sprite(loadImage(imagePath + "/home.png"));
        backButton = new Sprite(loadImage(imagePath + "/home.png"));
        yesButton = new Sprite(loadImage(imagePath + "/yes.png"));
        // Animated images are scaled with their frame count, and each sprite's frame width is the
        // image width divided by that same count.
        Image runnerImage = RecordStoreMap.scaleImage("man.png", scale, scale, 6, 1);
        Image rollImage = RecordStoreMap.scaleImage("roll.png", scale, scale, 6, 1);
        // The background is stretched to exactly the screen, so backgroundWidth equals
        // screenWidth.
        backgroundImage = RecordStoreMap.resizeImage(loadImage("background1.jpg"), screenWidth, screenHeight);
        background = new Sprite(backgroundImage);
        backgroundWidth = background.getWidth();
        runnerSprite = new Sprite(runnerImage, runnerImage.getWidth() / 6, runnerImage.getHeight());
        titleRunnerSprite = new Sprite(runnerImage, runnerImage.getWidth() / 6, runnerImage.getHeight());
        rollSprite = new Sprite(rollImage, rollImage.getWidth() / 6, rollImage.getHeight());
        // The roll glow shares the roll image and frame size.
        glowSprite = new Sprite(rollImage, rollImage.getWidth() / 6, rollImage.getHeight());
        runnerWidth = runnerSprite.getWidth();
        runnerHeight = runnerSprite.getHeight();
        rollWidth = rollSprite.getWidth();
        rollHeight = rollSprite.getHeight();
        wallImage = RecordStoreMap.scaleImage("blackbox.jpg", scale, scale, 1, 1);
        wallLoopArray = new TiledLayer[2];
        for (int i = 0; i < wallLoopArray.length; i++) {
            // Cells take the whole scaled block image, so each layer is 64 blocks wide and 3 high.
            wallLoopArray[i] = new TiledLayer(64, 3, wallImage, wallImage.getWidth(), wallImage.getHeight());
        }
        cellWidth = wallLoopArray[0].getCellWidth();
        cellHeight = wallLoopArray[0].getCellHeight();
        // Layer width is 64 times the cell width; 20 px cells make 1280 px layers.
        wallWidths[0] = wallLoopArray[0].getWidth();
        wallHeights[0] = wallLoopArray[0].getHeight();
        wallWidths[1] = wallLoopArray[1].getWidth();
        wallHeights[1] = wallLoopArray[1].getHeight();
        Image coinImage = RecordStoreMap.scaleImage("coins.png", scale, scale, 40, 1);
        // The coin sheet has 40 frames; the HUD icon shares it.
        coinSprite = new Sprite(coinImage, coinImage.getWidth() / 40, coinImage.getHeight());
        coinWidth = coinSprite.getWidth();
        coinHeight = coinSprite.getHeight();
        coinIconSprite = new Sprite(coinImage, coinImage.getWidth() / 40, coinImage.getHeight());
        if (screenWidth == 320 && hasPointer) {
            // 320 touch screens get an unscaled glass image of their own.
            glassImage = loadImage("glass320x240.png");
        } else {
            glassImage = RecordStoreMap.scaleImage("glass.png", scale, scale, 1, 1);
        }
        Image glowImage = RecordStoreMap.scaleImage("glow.png", scale, scale, 1, 1);
        glassSprite = new Sprite(glassImage);
        glowEffect = new Sprite(glowImage);
        glowWidth = glowEffect.getWidth();
        glowHeight = glowEffect.getHeight();
        glassWidth = glassSprite.getWidth();
        glassHeight = glassSprite.getHeight();
        Image[] boosterImages = new Image[3];
        boosterImages[0] = RecordStoreMap.scaleImage("chips.png", scale, scale, 3, 1);
        boosterImages[1] = RecordStoreMap.scaleImage("drinkcan.png", scale, scale, 24, 1);
        boosterImages[2] = RecordStoreMap.scaleImage("burger.png", scale, scale, 12, 1);
        boosterSprite = new Sprite[3];
        // Boosters have 3, 24 and 12 frames; their sizes are stored by index for spawning and
        // layout.
        boosterSprite[0] = new Sprite(boosterImages[0], boosterImages[0].getWidth() / 3, boosterImages[0].getHeight());
        boosterWidthArr[0] = boosterSprite[0].getWidth();
        boosterHeightArr[0] = boosterSprite[0].getHeight();
        boosterSprite[1] = new Sprite(boosterImages[1], boosterImages[1].getWidth() / 24, boosterImages[1].getHeight());
        boosterWidthArr[1] = boosterSprite[1].getWidth();
        boosterHeightArr[1] = boosterSprite[1].getHeight();
        boosterSprite[2] = new Sprite(boosterImages[2], boosterImages[2].getWidth() / 12, boosterImages[2].getHeight());
        boosterWidthArr[2] = boosterSprite[2].getWidth();
        boosterHeightArr[2] = boosterSprite[2].getHeight();
        Image energyImage = loadImage("energy.png");
        // Single-frame sprites are built with the full image size as the frame.
        energyIconSprite = new Sprite(energyImage, energyImage.getWidth(), energyImage.getHeight());
        Image fallImage = RecordStoreMap.scaleImage("fallman.png", scale, scale, 5, 1);
        fallenSprite = new Sprite(fallImage, fallImage.getWidth() / 5, fallImage.getHeight());
        Image bloodImage = RecordStoreMap.scaleImage("blood.png", scale, scale, 20, 1);
        bloodSprite = new Sprite(bloodImage, bloodImage.getWidth() / 20, bloodImage.getHeight());
        Image highlightImage = loadImage("glowS.png");
        highlightSprite = new Sprite(highlightImage, highlightImage.getWidth(), highlightImage.getHeight());
        highlightWidth = highlightSprite.getWidth();
        highlightHeight = highlightSprite.getHeight();
        pipeImage = RecordStoreMap.scaleImage("pipe.png", scale, scale, 1, 1);
        pipeSprite = new Sprite(pipeImage);
        pipeHeight = pipeSprite.getHeight();
        pillarImage = RecordStoreMap.scaleImage("pillar.png", scale, scale, 1, 1);
        pillarSprite = new Sprite[3];
        for (int i = 0; i < pillarSprite.length; i++) {
            pillarSprite[i] = new Sprite(pillarImage);
        }
        pillarWidth = pillarSprite[0].getWidth();
        cloudImage = RecordStoreMap.scaleImage("cloud.png", scale, scale, 1, 1);
        cloudSprite = new Sprite(cloudImage, cloudImage.getWidth(), cloudImage.getHeight());
        cloudWidth = cloudSprite.getWidth();
        Image starsImage = RecordStoreMap.scaleImage("stars.png", scale, scale, 6, 1);
        starsSprite = new Sprite(starsImage, starsImage.getWidth() / 6, starsImage.getHeight());
        // 240 and 320 widths use an unscaled panel image; at 320 it is also rotated a quarter turn
        // below.
        if (screenWidth != 240 && screenWidth != 320) {
            textPanel = new Sprite(RecordStoreMap.scaleImage("textPanel.png", scale, scale, 1, 1));
        } else {
            textPanel = new Sprite(loadImage("textPanel240.png"));
        }
        Image sunImage = RecordStoreMap.scaleImage("sun.png", scale, scale, 12, 1);
        sunSprite = new Sprite(sunImage, sunImage.getWidth() / 12, sunImage.getHeight());
        sunHeight = sunSprite.getHeight();
        if (screenWidth == 240) {
            // The help picture is chosen by width and input type, then stretched to the screen.
            helpImage = RecordStoreMap.resizeImage(loadImage("help240x320.jpg"), screenWidth, screenHeight);
        } else if (screenWidth == 320 && !hasPointer) {
            helpImage = RecordStoreMap.resizeImage(loadImage("help320x240.jpg"), screenWidth, screenHeight);
        } else {
            helpImage = RecordStoreMap.resizeImage(loadImage("help.jpg"), screenWidth, screenHeight);
        }
        blackBoxSprite = new Sprite(RecordStoreMap.scaleImage("blackbox1.jpg", scale, scale, 1, 1));
        if (screenWidth == 320) {
            textPanel.setTransform(Sprite.TRANS_ROT90);
        }
        titleSprite = new Sprite(RecordStoreMap.scaleImage("title.png", scale, scale, 1, 1));
    }

    // Loads an image, retrying with ".png" and ".jpg" appended
    private static Image loadImage(String path) {
        // Bare names are turned into root resource paths.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            try {
                image = Image.createImage(path + ".png");
            } catch (IOException e1) {
                try {
                    image = Image.createImage(path + ".jpg");
                } catch (IOException e2) {
                    // All three attempts failed; the method returns null.
                    System.out.println("ERROR: loading logoImage " + path);
                }
            }
        }
        return image;
    }

    // ----------- Helper methods: utility functions.
    private static boolean containsPoint(Sprite sprite, int x, int y) {
        // Reads the sprite's current position, so hit tests follow wherever the last paint placed
        // the button.
        int spriteWidth = sprite.getWidth();
        int spriteHeight = sprite.getHeight();
        int spriteX = sprite.getX();
        int spriteY = sprite.getY();
        // Both edges are inclusive: a 20 px sprite at x 10 accepts x 10 through 30.
        if (x >= spriteX && x <= spriteX + spriteWidth && y >= spriteY && y <= spriteY + spriteHeight) {
            return true;
        }
        return false;
    }

    /**
     * Implements the Runnable interface; repaints the canvas.
     */
    public final void run() {
        // Runs on the UI thread through callSerially from paint, closing the frame loop.
        repaint();
    }

    /**
     * Fills a freshly built, empty wall layer with one of four block patterns chosen at random;
     * index 0 and index 1 each have their own set of four.
     */
    private void placeWallPattern(int tiledLayerIndex) {
        switch (tiledLayerIndex) {
            case 0: // Configuration for wallLoopArray[0]
                // Randomly select one of 4 predefined block patterns
                switch (rand.nextInt(4)) {
                    // Every pattern opens with a two-cell block at columns 0–1, then places more
                    // two-cell blocks around columns 30–40, on row 2 (the ground) or row 0 (the
                    // top of the band).
                    case 0:
                        for (int i = 0; i < wallLoopArray[0].getColumns(); i++) {
                            for (int j = 0; j < wallLoopArray[0].getRows(); j++) {
                                if ((i == 0 && j == 2)
                                        || (i == 1 && j == 2)
                                        || (i == 32 && j == 2)
                                        || (i == 33 && j == 2)
                                        || (i == 35 && j == 2)
                                        || (i == 36 && j == 2)) {
                                    wallLoopArray[0].setCell(i, j, 1);
                                }
                            }
                        }
                        break;

                    case 1:
                        for (int i = 0; i < wallLoopArray[0].getColumns(); i++) {
                            for (int j = 0; j < wallLoopArray[0].getRows(); j++) {
                                if ((i == 0 && j == 2)
                                        || (i == 1 && j == 2)
                                        || (i == 32 && j == 0)
                                        || (i == 33 && j == 0)
                                        || (i == 35 && j == 0)
                                        || (i == 36 && j == 0)) {
                                    wallLoopArray[0].setCell(i, j, 1);
                                }
                            }
                        }
                        break;

                    case 2:
                        for (int i = 0; i < wallLoopArray[0].getColumns(); i++) {
                            for (int j = 0; j < wallLoopArray[0].getRows(); j++) {
                                if ((i == 0 && j == 2)
                                        || (i == 1 && j == 2)
                                        || (i == 32 && j == 2)
                                        || (i == 33 && j == 2)) {
                                    wallLoopArray[0].setCell(i, j, 1);
                                }
                            }
                        }
                        break;

                    // The densest pattern: five pairs along the top row from column 30 to 40.
                    case 3:
                        for (int i = 0; i < wallLoopArray[0].getColumns(); i++) {
                            for (int j = 0; j < wallLoopArray[0].getRows(); j++) {
                                if ((i == 0 && j == 2)
                                        || (i == 1 && j == 2)
                                        || (i == 30 && j == 0)
                                        || (i == 31 && j == 0)
                                        || (i == 33 && j == 0)
                                        || (i == 34 && j == 0)
                                        || (i == 36 && j == 0)
                                        || (i == 37 && j == 0)
                                        || (i == 39 && j == 0)
                                        || (i == 40 && j == 0)) {
                                    wallLoopArray[0].setCell(i, j, 1);
                                }
                            }
                        }
                        break;
                }
                break;

            case 1: // Configuration for wallLoopArray[1]
                // Randomly select one of 4 predefined block patterns
                switch (rand.nextInt(4)) {
                    case 0:
                        for (int i = 0; i < wallLoopArray[1].getColumns(); i++) {
                            for (int j = 0; j < wallLoopArray[1].getRows(); j++) {
                                // The only pattern that opens with its first block on the top row
                                // instead of the ground.
                                if ((i == 0 && j == 0)
                                        || (i == 1 && j == 0)
                                        || (i == 32 && j == 2)
                                        || (i == 33 && j == 2)
                                        || (i == 35 && j == 2)
                                        || (i == 36 && j == 2)) {
                                    wallLoopArray[1].setCell(i, j, 1);
                                }
                            }
                        }
                        break;

                    // Cases 1 and 2 set the same cells, so that layout comes up half the time for
                    // this layer.
                    case 1:
                        for (int i = 0; i < wallLoopArray[1].getColumns(); i++) {
                            for (int j = 0; j < wallLoopArray[1].getRows(); j++) {
                                if ((i == 0 && j == 2)
                                        || (i == 1 && j == 2)
                                        || (i == 32 && j == 0)
                                        || (i == 33 && j == 0)) {
                                    wallLoopArray[1].setCell(i, j, 1);
                                }
                            }
                        }
                        break;

                    case 2:
                        for (int i = 0; i < wallLoopArray[1].getColumns(); i++) {
                            for (int j = 0; j < wallLoopArray[1].getRows(); j++) {
                                if ((i == 0 && j == 2)
                                        || (i == 1 && j == 2)
                                        || (i == 32 && j == 0)
                                        || (i == 33 && j == 0)) {
                                    wallLoopArray[1].setCell(i, j, 1);
                                }
                            }
                        }
                        break;

                    // Two ground pairs at the start and two near column 32, with a one-cell gap
                    // between the pairs.
                    case 3:
                        for (int i = 0; i < wallLoopArray[1].getColumns(); i++) {
                            for (int j = 0; j < wallLoopArray[1].getRows(); j++) {
                                if ((i == 0 && j == 2)
                                        || (i == 1 && j == 2)
                                        || (i == 3 && j == 2)
                                        || (i == 4 && j == 2)
                                        || (i == 32 && j == 2)
                                        || (i == 33 && j == 2)
                                        || (i == 35 && j == 2)
                                        || (i == 36 && j == 2)) {
                                    wallLoopArray[1].setCell(i, j, 1);
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Handles command actions for this Canvas.
     * For the "Back" command, it navigates back to previous screen states or exits the game.
     * @param command The command that was triggered.
     * @param d The Displayable object (typically the Canvas itself).
     */
    public final void commandAction(Command command, Displayable d) {
        // Back only exists on touch devices; it follows the same routes as the right soft key on
        // most screens, but goes from game over straight into a new run and toggles between play
        // and pause.
        if (command == backCommand) {
            if (screenState == 12) {
                midlet.destroyApp(true);
            } else if (screenState == 6) {
                screenState = 7;
            } else if (screenState == 7) {
                screenState = 6;
            } else if (screenState == 10) {
                resetGame();
                screenState = 3;
            } else if (screenState == 9) {
                resetGame();
                screenState = 3;
            } else if (screenState == 3) {
                screenState = 12;
            } else if (screenState == 8) {
                // Shows the ad before starting the fresh run.
                showAd();
                resetGame();
                screenState = 6;
            }
        }
    }

    /* ========== ad methods ========== */
    private void showAd() {
        // The property is read only on the first call and then cached.
        if (!adChecked) {
            adZoneId = midlet.getAppProperty("VSERV_ZONE_ID");
            adChecked = true;
        }
        // Without a zone id no ad is shown.
        if (adZoneId == null || adZoneId.equals("")) {
            return;
        }
        Hashtable hashtable = new Hashtable();
        hashtable.put("zoneId", adZoneId);
        hashtable.put("showAt", "mid");
        // Creates the ad dialog with the zone id and a mid-session position; the screen change
        // that called this proceeds right after.
        new ads.AdDialog(this.midlet, hashtable);
    }
}
