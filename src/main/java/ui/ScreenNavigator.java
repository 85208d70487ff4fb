package ui;

/**
 * Hands the display back to the game screen, e.g. after an ad dialog.
 */
public interface ScreenNavigator
{
    void showGameScreen();
}
