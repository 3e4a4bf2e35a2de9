/*
 * Groups the playlist states by phase: loading, expanding and saving each have an in-progress
 * state and an error state. Loading and expanding also have a cancelled state.
 */
package com.mivorio.dev380672.app500318;

/**
 * The states Audio73519_PlaylistManager records while it loads, expands and saves a playlist.
 * The names are stored in preferences, so renaming one breaks a stored status.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
