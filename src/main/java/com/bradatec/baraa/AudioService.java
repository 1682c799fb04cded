/*
 * Keeps, in one static field, the playlist that was last loaded or expanded.
 */
package com.bradatec.baraa;

/**
 * The audio player's side of the playlist manager. Nothing in this part of the app plays audio, so
 * it only keeps the playlist that the player is to play.
 */
public class AudioService {

    /**
     * Volatile, so other threads see the latest playlist without locking.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
