/*
 * Tests SoundPlayer's static cache and active-player list directly. Each test starts the MIDlet
 * anew, then fills cachedEntries or activePlayers with SoundEntry objects that wrap proxy Players
 * and sets the limits maxCached or maxSimultaneous by reflection. It then calls play, stop or
 * stopAll. Every proxy logs each method called on it into calls, so the assertions check which
 * players were rewound, started, stopped, deallocated or closed.
 */
package com.valvito.Game;

import static com.valvito.Game.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * SoundPlayer's cache of players: reuse, eviction, stopping, and its fail-over when the phone
 * gives no player (MicroEmulator has none for audio/mp3).
 */
public class SoundPlayerTest
{
    Class<?> sound;
    List<String> calls = new ArrayList<String>();

    @Before
    public void phone() throws Exception
    {
        start(LARGE);
        sound = game("com.valvito.Game.SoundPlayer");
    }

    /** A player that records what it is asked and is started until stopped. */
    Player player(String name)
    {
        // A one-element array, so that the lambda can change the started flag.
        boolean[] started = { false };
        return (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Player.class },
            (proxy, method, args) -> {
                String m = method.getName();
                calls.add(name + "." + m);
                // start sets the flag and stop clears it; every other call keeps its value.
                started[0] = m.equals("start") || started[0] && !m.equals("stop");
                // getState reports STARTED or PREFETCHED from the flag. equals compares by
                // identity, so Vector lookups such as contains find the proxy.
                return m.equals("getState") ? Integer.valueOf(started[0] ? Player.STARTED : Player.PREFETCHED)
                    : m.equals("equals") ? Boolean.valueOf(proxy == args[0]) : null;
            });
    }

    Vector<Object> cache() throws Exception
    {
        @SuppressWarnings("unchecked")
        Vector<Object> cache = (Vector<Object>) get(sound, "cachedEntries");
        return cache;
    }

    @Test
    public void withNoPlayerTheCacheShrinksToOneAndPlayReturns() throws Exception
    {
        // On a clean start, play(6) asks the emulator for a player it cannot give. The cache limit
        // must drop to 1 and nothing may be cached.
        call(sound, "play", 6);
        assertEquals(1, get(sound, "maxCached"));
        assertTrue(cache().isEmpty());
    }

    @Test
    public void aCachedPlayerIsRewoundAndRestartedAndStopped() throws Exception
    {
        // A SoundEntry is built from a sound index and a player; coin (3) is cached before music
        // (0).
        Object coin = make("com.valvito.Game.SoundEntry", 3, player("coin"));
        Object music = make("com.valvito.Game.SoundEntry", 0, player("music"));
        cache().add(coin);
        cache().add(music);
        call(sound, "play", 3);
        // Playing 3 reuses the cached coin player and moves its entry behind music. The coin
        // player must be rewound with setMediaTime and then started.
        assertEquals(music, cache().firstElement());
        assertTrue(calls.containsAll(java.util.Arrays.asList("coin.setMediaTime", "coin.start")));
        call(sound, "stop", 3);
        assertTrue(calls.contains("coin.stop"));
        // stopAll must empty the cache and release the players, deallocating music and closing
        // coin.
        call(sound, "stopAll");
        assertTrue(cache().isEmpty());
        assertTrue(calls.containsAll(java.util.Arrays.asList("music.deallocate", "coin.close")));
    }

    @Test
    public void aFullCacheEvictsTheOldestButTheBackgroundTrack() throws Exception
    {
        set(sound, "maxCached", 2);
        // Two entries fill a cache limited to 2, so play(4) must evict one. The oldest entry that
        // is not the background track (index 0) is alarm (5), which is closed. A size of 1
        // afterwards shows that sound 4 was not cached either, as in the first test.
        cache().add(make("com.valvito.Game.SoundEntry", 0, player("music")));
        cache().add(make("com.valvito.Game.SoundEntry", 5, player("alarm")));
        call(sound, "play", 4);
        assertEquals(1, cache().size());
        assertEquals(0, get(cache().firstElement(), "soundIndex"));
        assertTrue(calls.contains("alarm.close"));
        assertFalse(calls.contains("music.close"));
    }

    @Test
    public void withMixingAFullActiveListStopsOnlyTheOldestAndTracksTheRest() throws Exception
    {
        set(sound, "maxSimultaneous", 3);
        @SuppressWarnings("unchecked")
        Vector<Object> active = (Vector<Object>) get(sound, "activePlayers");
        Player a = player("a"), b = player("b"), c = player("c");
        // Three started proxies fill the active list up to maxSimultaneous of 3.
        for(Player p : new Player[] { a, b, c })
        {
            active.add(p);
            p.start();
        }
        cache().add(make("com.valvito.Game.SoundEntry", 3, player("coin")));
        // Playing the cached coin must stop only a, the oldest player. The list stays at 3 entries
        // with b and c still in it, so the new player takes a's place.
        call(sound, "play", 3);
        assertTrue(calls.contains("a.stop"));
        assertFalse(calls.contains("b.stop"));
        assertEquals(3, active.size());
        assertTrue(active.contains(b) && active.contains(c));
    }
}
