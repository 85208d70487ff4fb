/*
 * Immutable pair of a sound index and the player made for it, stored in SoundPlayer's cache.
 */
package com.valvito.Game;

import javax.microedition.media.Player;

final class SoundEntry
{

    public final int soundIndex;
    public final Player player;

    public SoundEntry(int index, Player player)
    {
        soundIndex = index;
        this.player = player;
    }
}
