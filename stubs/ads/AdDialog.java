package ads;

import java.util.Hashtable;

import ui.ScreenNavigator;

/**
 * Stand-in for the ad SDK's mid-game ad dialog (not the real SDK): it shows no ad and hands
 * straight back to the game screen.
 */
public class AdDialog
{
    public AdDialog(ScreenNavigator navigator, Hashtable config)
    {
        navigator.showGameScreen();
    }
}
