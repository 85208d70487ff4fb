package com.valvito.Game;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's manager (not the real SDK): it shows no ad. The start request flags
 * the main app as started and goes on to its splash; the exit request ends the MIDlet.
 */
public class VservManager
{
    public static boolean startMainApp;

    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config)
    {
        this.midlet = midlet;
    }

    public void showAtStart()
    {
        startMainApp = true;
        ((PipeRunnerMIDlet) midlet).startMainApp();
    }

    public void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
