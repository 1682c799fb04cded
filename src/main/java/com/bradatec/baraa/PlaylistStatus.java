/*
 * An unknown state, then the steps and outcomes of loading, expanding and saving.
 */
package com.bradatec.baraa;

/**
 * Where the playlist manager stands with the playlist.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
