/*
 * Serves as the MIDlet entry point and routes start-up and shutdown through the VservManager ad
 * flow. start() launches the main app once VservManager.startMainApp is set; before that, it
 * builds a start-ad configuration and calls showAtStart, at most once per class load. The main app
 * shows the SplashScreen, which later hands the display to the PipeRunnerCanvas that
 * constructorMainApp builds, so constructorMainApp must run before startMainApp. An unconditional
 * destroy builds an end-ad configuration and calls showAtEnd, also at most once.
 */
package com.valvito.Game;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import ui.ScreenNavigator;
import unnamed.UVserv;

public class PipeRunnerMIDlet extends UVserv implements ScreenNavigator
{

    static Hashtable configHashTable;
    private Display display;
    private PipeRunnerCanvas mainScreen;
    private Image logo;
    /**
     * Set on the first start() that takes the ad branch and never cleared, so a later start()
     * before the main app runs returns without a second ad request.
     */
    static boolean isStartInstanceRunning = false;
    /**
     * Set on the first unconditional destroy, so repeated destroy calls create only one end-ad
     * manager.
     */
    static boolean isEndInstanceRunning = false;
    static MIDlet vservMidlet;

    protected void startMainApp()
    {
        try
        {
            // The SplashScreen constructor makes itself the current screen, so no reference is
            // kept; it switches to mainScreen after 2000 ms or on a key or pointer press. Any
            // exception just leaves the current screen as it is.
            new SplashScreen(display, mainScreen, logo, 2000);
        } catch(Exception e)
        {
            return;
        }
    }

    protected void pauseMainApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        if(unconditional)
        {
            System.gc();
            // Stored before the guard so the static field names this MIDlet even when the end ad
            // is already running.
            vservMidlet = this;

            if(isEndInstanceRunning)
            {
                return;
            }

            isEndInstanceRunning = true;

            configHashTable = new Hashtable();

            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");


            //Creating vservManager object to show ads at ExitApplication.
            VservManager vservManager = new VservManager(vservMidlet, configHashTable);
            vservManager.showAtEnd();
        }
    }

    public final void showGameScreen()
    {
        display.setCurrent(mainScreen);
    }

    protected void pauseApp()
    {
        // Calls before the flag is set happen while the start ad is in control, so they are not
        // forwarded to the main app.
        if(!VservManager.startMainApp)
        {
            return;
        }
        pauseMainApp();
    }

    public void constructorMainApp()
    {

        display = Display.getDisplay(this);

        mainScreen = new PipeRunnerCanvas(this, display);

        try
        {
            // On IOException the logo field stays null and the splash is still created with it.
            logo = Image.createImage("/logo.png");
        } catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    protected void start()
    {
        if(VservManager.startMainApp)
        {
            startMainApp();
        } else
        {
            if(isStartInstanceRunning)
            {
                return;
            }

            isStartInstanceRunning = true;

            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("staticAdTemplate", "staticAd_start.txt");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("showAds", "true");

            // The configuration is built fresh on each request because destroyApp replaces the
            // same static table with its own end-ad values.
            new VservManager(this, configHashTable).showAtStart();

        }
    }
}
