/*
 * Shows a full-screen splash with a logo centred on white, making itself the current screen as
 * soon as it is constructed. It hands the display to the next screen on any key or pointer press,
 * or when a SplashTimeoutTask fires after the given delay. A delay of zero or less schedules
 * nothing, so only input dismisses it.
 */
package com.valvito.Game;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas
{
    private Display display;
    private Displayable nextScreen;

    private Timer timer;
    private SplashTimeoutTask timeoutTask;

    private Image logo;

    private int delayMs;

    public SplashScreen(Display display, Displayable next, Image logo, int delayMs)
    {
        setFullScreenMode(true);
        timer = new Timer();
        this.display = display;
        nextScreen = next;
        this.logo = logo;
        this.delayMs = delayMs;
        display.setCurrent(this);
    }

    void dismiss()
    {
        // Cancelling the timer drops any pending timeout, so a dismissal by key press cannot fire
        // a second switch later.
        timer.cancel();
        display.setCurrent(nextScreen);
    }

    protected final void keyPressed(int keyCode)
    {
        dismiss();
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        // The logo is centred horizontally and drawn 5 pixels above the vertical centre.
        g.drawImage(logo, getWidth() / 2, (getHeight() / 2) - 5,
            Graphics.HCENTER | Graphics.VCENTER);
    }

    protected final void pointerPressed(int x, int y)
    {
        dismiss();
    }

    protected final void showNotify()
    {
        // Scheduled when the splash becomes visible rather than at construction, so the whole
        // delay is on screen. A timeout still pending from an earlier showing is cancelled first.
        if(delayMs > 0)
        {
            if(timeoutTask != null)
            {
                timeoutTask.cancel();
            }
            timeoutTask = new SplashTimeoutTask(this);
            timer.schedule(timeoutTask, delayMs);
        }
    }
}
