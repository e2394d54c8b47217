package com.ixlerel.dev21732.app674041;

/**
 * Status of a playlist manager. The names are stored in preferences and broadcast extras and
 * read back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
    /**
     * New constants may be added, but renaming one makes valueOf throw on names already stored.
     */
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    ERROR_SAVING,
    SAVED
}
