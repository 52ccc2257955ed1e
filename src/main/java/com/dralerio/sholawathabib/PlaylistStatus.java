/*
 * Names each outcome of loading, expanding and saving a playlist, including running, failed and
 * cancelled states.
 */
package com.dralerio.sholawathabib;

/**
 * What a playlist manager last did with its playlist. The name is stored in shared preferences
 * and sent with the manager's broadcasts.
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
