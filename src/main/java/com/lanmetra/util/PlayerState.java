package com.lanmetra.util;

/**
 * The audio player's states, following those of Android's MediaPlayer; the player reports each
 * change to its listeners.
 */
public enum PlayerState {
    Idle,
    Preparing,
    /** A track is loaded and ready to play. */
    Prepared,
    Started,
    Paused,
    Stopped,
    Completed,
    /**
     * A failure is one more state, reported through the same change as the others.
     */
    Error
}
