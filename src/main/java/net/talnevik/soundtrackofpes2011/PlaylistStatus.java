/*
 * Names the stages of the playlist manager's loading, expanding and saving jobs, each with its own
 * cancelled or error outcome.
 */
package net.talnevik.soundtrackofpes2011;

/**
 * Status of the playlist manager's last job, stored by name in its shared preferences.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
