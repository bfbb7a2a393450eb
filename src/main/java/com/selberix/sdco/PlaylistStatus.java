/*
 * Lifecycle states for loading, expanding and saving a playlist, each with running, success, error
 * or cancel values.
 */
package com.selberix.sdco;

/** The status of a playlist manager, as stored in its shared preferences. */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
