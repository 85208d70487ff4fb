package com.valvito.Game;

import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.TiledLayer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode as the README's command does, and drives it
 * as a user would. The game's classes live in the emulator's MIDlet class loader (the only one
 * that finds their resources), so they are reached by reflection.
 */
final class Phone
{
    static final String[] LARGE = { "--device", "org/microemu/device/large/device.xml" };
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2;

    /** The game's canvas after the splash. */
    static Object canvas;

    private Phone()
    {
    }

    /** Starts the MIDlet and waits for its first screen. */
    static void launch(String rms, String[] device) throws Exception
    {
        List<String> args = new ArrayList<String>(Arrays.asList(device));
        args.addAll(Arrays.asList("--rms", rms, "--appclasspath", "target/classes",
            "com.valvito.Game.PipeRunnerMIDlet", "--propertiesjad", "PipeRunner.jad"));
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(args.toArray(new String[0]));
        await("the splash", () -> MIDletBridge.getCurrentMIDlet() != old && current() != null);
    }

    /** Starts the MIDlet, skips the splash with a key and waits for the main menu. */
    static Object start(String rms, String[] device) throws Exception
    {
        launch(rms, device);
        await("the main menu", () -> {
            if(current().getClass().getSimpleName().equals("SplashScreen"))
                display().keyPressed(Canvas.KEY_NUM4);
            return current().getClass().getSimpleName().equals("PipeRunnerCanvas");
        });
        canvas = current();
        return canvas;
    }

    static Object start(String... device) throws Exception
    {
        return start("memory", device);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object current()
    {
        return display() == null ? null : display().getCurrent();
    }

    static void key(int code)
    {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    static void tap(int x, int y)
    {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
    }

    /** Taps the middle of one of the canvas's sprites, where the last paint placed it. */
    static void tap(String sprite) throws Exception
    {
        javax.microedition.lcdui.game.Sprite s = (javax.microedition.lcdui.game.Sprite) get(sprite);
        tap(s.getX() + s.getWidth() / 2, s.getY() + s.getHeight() / 2);
    }

    static int state() throws Exception
    {
        return ((Integer) get("screenState")).intValue();
    }

    /** Presses Fire on the menu and again on the play screen, then waits for the walk-in. */
    static void startRun() throws Exception
    {
        key(FIRE);
        await("the play screen", () -> state() == 6);
        key(FIRE);
        await("the run", () -> is("runStarted"));
    }

    /** Fire on the menu, then the first pair of blocks moved from the ground row to the top row. */
    static TiledLayer topRowBlocks() throws Exception
    {
        key(FIRE);
        await("the play screen", () -> state() == 6);
        TiledLayer wall = ((TiledLayer[]) get("wallLoopArray"))[0];
        wall.setCell(0, 2, 0);
        wall.setCell(1, 2, 0);
        wall.setCell(0, 0, 1);
        wall.setCell(1, 0, 1);
        return wall;
    }

    static Object get(String field) throws Exception
    {
        return get(canvas, field);
    }

    static boolean is(String field) throws Exception
    {
        return ((Boolean) get(field)).booleanValue();
    }

    static int num(String field) throws Exception
    {
        return ((Number) get(field)).intValue();
    }

    /** A field of an object, or a static one of a class. */
    static Object get(Object target, String field) throws Exception
    {
        return field(type(target), field).get(target instanceof Class ? null : target);
    }

    static void set(String field, Object value) throws Exception
    {
        set(canvas, field, value);
    }

    static void set(Object target, String field, Object value) throws Exception
    {
        field(type(target), field).set(target instanceof Class ? null : target, value);
    }

    private static Class<?> type(Object target)
    {
        return target instanceof Class ? (Class<?>) target : target.getClass();
    }

    static Field field(Class<?> type, String name) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A class of the game, as the emulator loaded it. */
    static Class<?> game(String name) throws Exception
    {
        return canvas.getClass().getClassLoader().loadClass(name);
    }

    static Object make(String type, Object... args) throws Exception
    {
        for(Constructor<?> c : game(type).getDeclaredConstructors())
            if(c.getParameterCount() == args.length)
            {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        throw new NoSuchMethodException(type);
    }

    /** Calls the method of that name and argument count on an object, or on a class if static. */
    static Object call(Object target, String name, Object... args) throws Exception
    {
        for(Method m : type(target).getDeclaredMethods())
            if(m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        throw new NoSuchMethodException(name);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while(System.currentTimeMillis() < end)
        {
            if(condition.call())
                return;
            Thread.sleep(2);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the game paint a few more frames. */
    static void frames(int count) throws Exception
    {
        Thread.sleep(count * 60L);
    }
}
