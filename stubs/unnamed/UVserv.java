package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's base MIDlet (not the real SDK): its first startApp builds the main
 * app through constructorMainApp, then every startApp calls start. pauseApp and destroyApp are
 * left to the MIDlet.
 */
public abstract class UVserv extends MIDlet
{
    private boolean constructed;

    protected abstract void constructorMainApp();

    protected abstract void start();

    protected void startApp()
    {
        if(!constructed)
        {
            constructed = true;
            constructorMainApp();
        }
        start();
    }
}
