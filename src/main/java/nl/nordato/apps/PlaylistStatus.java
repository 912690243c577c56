package nl.nordato.apps;

/**
 * What a playlist manager is doing or last did. The managers store its name in their shared
 * preferences and send it in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a saved file that is within the requested age. */
    FRESH,
    /** A saved file was found but is older than the requested age. */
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
