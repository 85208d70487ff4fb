/*
 * Plays a fixed set of MP3 resources by index with one of two strategies, chosen once in the
 * static initializer. On S60 devices each sound gets its own slot in a fixed array: players are
 * made once, kept loaded, and only started or stopped. Elsewhere players are made on demand and
 * kept in an ordered cache of at most maxCached entries, with the least recently played first. A
 * separate list of started players is capped at maxSimultaneous, and the oldest is stopped to make
 * room. In both modes sound 0 loops forever, and the cache mode tries not to evict or stop it
 * while others play.
 */
package com.valvito.Game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
    private static String extension = ".mp3";
    /**
     * A sound's resource is "/audio" + path + extension, so index 3 loads "/audio/sound3.mp3"; an
     * index outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    private static final String soundPaths[] = {
        "/sound0", "/sound1", "/sound2", "/sound3", "/sound4", "/sound5", "/sound6"
    };
    private static boolean s60Platform;
    /**
     * Starts at 5; play() lowers it by one after each failed player creation, and the lower limit
     * stays for later calls.
     */
    private static int maxCached;
    /**
     * 3 when the supports.mixing property is "true", otherwise 1.
     */
    private static int maxSimultaneous;
    /**
     * Ordered from least to most recently played, because restartCached moves a hit to the end and
     * new entries are appended.
     */
    private static Vector cachedEntries;
    /**
     * Players started through playTracked, in start order; stopTracked removes them.
     */
    private static Vector activePlayers;
    /**
     * The cached player for looping sound 0, which playTracked skips when it is the oldest active
     * player.
     */
    private static Player currentPlayer;
    /**
     * S60 mode only: one slot per sound path, null while not loaded or after a failed prepare.
     */
    private static Player players[];
    private static VolumeControl volumeControl;
    private static int volume;

    public SoundPlayer()
    {
    }

    public static void loadAll()
    {
        // Runs only on S60 and only when slot 0 is empty; a fresh array replaces the old one
        // before every path is loaded.
        if(s60Platform && players[0] == null)
        {
            players = new Player[soundPaths.length];
            for(int i = 0; i < soundPaths.length; i++)
            {
                InputStream is = SoundPlayer.class.getResourceAsStream("/audio" + soundPaths[i] + extension);
                try
                {
                    players[i] = Manager.createPlayer(is, "audio/mp3");
                    players[i].prefetch();
                    players[i].realize();
                    // The control may be absent on some players, so the level is only set when one
                    // is returned; volume is 100 from the static initializer.
                    volumeControl = (VolumeControl)players[i].getControl("VolumeControl");
                    if(volumeControl != null)
                    {
                        volumeControl.setLevel(volume);
                    }
                    // A loop count of -1 repeats until stopped, so sound 0 serves as background
                    // music, and every other sound plays once per start.
                    if(i == 0)
                    {
                        players[i].setLoopCount(-1);
                    } else
                    {
                        players[i].setLoopCount(1);
                    }
                } catch(IOException ioe)
                {
                } catch(MediaException me)
                {
                    // A player that was created but could not be prepared is closed.
                    if(players[i] != null)
                    {
                        players[i].close();
                        players[i] = null;
                    }
                }
            }

        }
    }

    /**
     * On S60 this starts the slot's preloaded player; elsewhere it replays a cached player or
     * builds a new one, retrying with a smaller cache when creation fails.
     */
    public static void play(int soundIndex)
    {
        if(s60Platform)
        {
            // A null slot reloads every empty slot, keeping the players already loaded, then
            // starts the requested one.
            if(players[soundIndex] == null)
            {
                for(int i = 0; i < soundPaths.length; i++)
                {
                    if(players[i] != null)
                    {
                        continue;
                    }
                    InputStream is = SoundPlayer.class.getResourceAsStream("/audio" + soundPaths[i] + extension);
                    try
                    {
                        players[i] = Manager.createPlayer(is, "audio/mp3");
                        players[i].prefetch();
                        players[i].realize();
                        volumeControl = (VolumeControl)players[i].getControl("VolumeControl");
                        if(volumeControl != null)
                        {
                            volumeControl.setLevel(volume);
                        }
                        if(i == 0)
                        {
                            players[i].setLoopCount(-1);
                        } else
                        {
                            players[i].setLoopCount(1);
                        }
                    } catch(IOException ioe)
                    {
                    } catch(MediaException me)
                    {
                        // A player that was created but could not be prepared is closed.
                        if(players[i] != null)
                        {
                            players[i].close();
                            players[i] = null;
                        }
                    }
                }

                // resume starts the player only if it is not already running, so a sound that is
                // still playing is not started again.
                resume(soundIndex);
                return;
            } else
            {
                resume(soundIndex);
                return;
            }
        }
        // Each pass first tries a cached player; only a cache miss reaches resource loading.
        do
        {
            if(restartCached(soundIndex))
            {
                return;
            }
            InputStream is = SoundPlayer.class.getResourceAsStream("/audio" + soundPaths[soundIndex] + extension);
            Player newPlayer = null;
            try
            {
                // Trimmed before creation so the new entry fits: with maxCached 5 and five
                // entries, one is released, four remain, and the add brings the count back to 5.
                trimCache();
                newPlayer = Manager.createPlayer(is, "audio/mp3");
                newPlayer.prefetch();
                newPlayer.realize();
                if(soundIndex == 0)
                {
                    newPlayer.setLoopCount(-1);
                } else
                {
                    newPlayer.setLoopCount(1);
                }
                synchronized(cachedEntries)
                {
                    // Sound 0 is recorded here so later playTracked calls spare it when stopping
                    // old players.
                    if(soundIndex == 0)
                    {
                        currentPlayer = newPlayer;
                    }
                    cachedEntries.addElement(new SoundEntry(soundIndex, newPlayer));
                    playTracked(newPlayer);
                }
                return;
            } catch(Exception ioe)
            {
                // The failed player, or the stream when no player was made, is closed first.
                try
                {
                    if(newPlayer != null)
                    {
                        newPlayer.close();
                    } else
                    {
                        is.close();
                    }
                } catch(Exception e) { }
                // retry with a smaller cache, give up once it is down to one
                if(maxCached > 1)
                {
                    maxCached--;
                } else
                {
                    return;
                }
            }
        } while(true);
    }

    /**
     * In cache mode the entry stays cached after stopping, so a later play() reuses it through
     * restartCached; the local currentPlayer hides the static field.
     */
    public static void stop(int soundIndex)
    {
        Player currentPlayer = null;
        if(s60Platform)
        {
            // Only a running player is stopped.
            if(players[soundIndex] != null && players[soundIndex].getState() == Player.STARTED)
            {
                try
                {
                    players[soundIndex].stop();
                } catch(MediaException me) { }
            }
            return;
        }
        for(int i = 0; i < cachedEntries.size(); i++)
        {
            if(((SoundEntry)cachedEntries.elementAt(i)).soundIndex == soundIndex)
            {
                currentPlayer = ((SoundEntry)cachedEntries.elementAt(i)).player;
                break;
            }
        }

        // The player is stopped only if it is still listed as active; a cached player that is not
        // tracked is left as it is.
        for(int i = 0; i < activePlayers.size(); i++)
        {
            if(currentPlayer != null && currentPlayer.equals(activePlayers.elementAt(i)))
            {
                stopTracked((Player)activePlayers.elementAt(i));
                break;
            }
        }

    }

    private static void resume(int index)
    {
        if(players[index] != null && players[index].getState() != Player.STARTED)
        {
            try
            {
                players[index].start();
            } catch(MediaException me)
            {
            }
        }
    }

    /**
     * S60 players are stopped but kept loaded; in cache mode every entry is released, so later
     * sounds must be recreated.
     */
    public static void stopAll()
    {
        if(s60Platform)
        {
            for(int i = 0; i < players.length; i++)
            {
                if(players[i] != null && players[i].getState() == Player.STARTED)
                {
                    try
                    {
                        players[i].stop();
                    } catch(MediaException me) { }
                }
            }

            return;
        }
        synchronized(cachedEntries)
        {
            // Releasing while indexing forward skips elements, so passes repeat until the cache is
            // empty: with A,B,C,D the first pass releases A and C, the second B, and the third D.
            for(; !cachedEntries.isEmpty(); )
            {
                for(int i = 0; i < cachedEntries.size(); i++)
                {
                    releaseEntry((SoundEntry)cachedEntries.elementAt(i));
                }

            }

        }
    }

    /**
     * Deallocated and closed as well as stopped, so a released entry's player cannot be used
     * again.
     */
    private static void releaseEntry(SoundEntry entry)
    {
        synchronized(cachedEntries)
        {
            cachedEntries.removeElement(entry);
            stopTracked(entry.player);
            try
            {
                entry.player.deallocate();
                entry.player.close();
            } catch(Exception exception) { }
        }
    }

    /**
     * A hit becomes the most recently used entry, is rewound to time 0 and started through
     * playTracked; false means play() must create a player.
     */
    private static boolean restartCached(int soundIndex)
    {
        synchronized(cachedEntries)
        {
            for(int i = 0; i < cachedEntries.size(); i++)
            {
                SoundEntry entry = (SoundEntry)cachedEntries.elementAt(i);
                if(entry.soundIndex == soundIndex)
                {
                    cachedEntries.removeElement(entry);
                    cachedEntries.addElement(entry);
                    stopTracked(entry.player);
                    try
                    {
                        entry.player.setMediaTime(0L);
                    } catch(Exception exception) { }
                    playTracked(entry.player);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Evicts from the front, the least recently played entry, until there is room for one more;
     * when the front entry is sound 0 the second one goes instead.
     */
    private static void trimCache()
    {
        synchronized(cachedEntries)
        {
            try
            {
                while(cachedEntries.size() >= maxCached)
                {

                    SoundEntry removedEntry = null;
                    if(((SoundEntry)cachedEntries.firstElement()).soundIndex != 0)
                    {
                        removedEntry = (SoundEntry)cachedEntries.firstElement();
                    } else
                    {
                        // With only sound 0 cached and maxCached at 1, elementAt(1) throws and the
                        // catch below ends trimming.
                        removedEntry = (SoundEntry)cachedEntries.elementAt(1);
                    }
                    releaseEntry(removedEntry);
                }

            } catch(Exception e) { }
        }
    }

    /**
     * Stops the oldest active players until fewer than maxSimultaneous remain, skipping
     * currentPlayer when it is first, then adds and starts the given player.
     */
    private static void playTracked(Player player)
    {
        synchronized(activePlayers)
        {
            try
            {
                for(; activePlayers.size() >= maxSimultaneous; )
                {

                    if(!((Player)activePlayers.firstElement()).equals(currentPlayer))
                    {
                        stopTracked((Player)activePlayers.firstElement());
                    } else
                    {
                        // If currentPlayer is the only active player, this throws, the catch ends
                        // eviction, and the new player is still added.
                        stopTracked((Player)activePlayers.elementAt(1));
                    }
                }

            } catch(Exception e) { }
            activePlayers.addElement(player);
            try
            {
                player.start();
            } catch(Exception e)
            {
                System.out.println("Exception Playing sound: " + e);
            }
        }
    }

    /**
     * A null player is ignored; otherwise it leaves the active list whether or not it was running.
     */
    private static void stopTracked(Player player)
    {
        synchronized(activePlayers)
        {
            try
            {
                if(player != null)
                {
                    activePlayers.removeElement(player);
                    if(player.getState() == Player.STARTED)
                    {
                        try
                        {
                            player.stop();
                        } catch(Exception exception) { }
                    }
                }
            } catch(Exception s) { }
        }
    }

    /**
     * The platform string is checked for either S60 marker, and if neither matches, the presence
     * of a Symbian class is used as the test.
     */
    public static boolean isS60Platform()
    {
        String platform = System.getProperty("microedition.platform");
        if(platform == null)
        {
            platform = "";
        }
        if(platform.indexOf("sw_platform=S60") > 0)
        {
            return true;
        }
        if(platform.indexOf("/S60_") > 0)
        {
            return true;
        }
        try
        {
            Class.forName("com.symbian.gcf.NativeInputStream");
            return true;
        } catch(ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Platform detection and both limits are fixed here, before any static method runs.
     */
    static
    {
        s60Platform = isS60Platform();
        maxCached = 5;
        String multiChannel = System.getProperty("supports.mixing");
        maxSimultaneous = multiChannel != null && multiChannel.equalsIgnoreCase("true") ? 3 : 1;
        cachedEntries = new Vector();
        activePlayers = new Vector();
        currentPlayer = null;
        players = new Player[soundPaths.length];
        volume = 100;
    }
}
