package com.solmevio.matty;

/**
 * What the playlist managers are doing, or how their last job ended. Persisted by name.
 */
public enum LoadStatus {
    /**
     * Persisted by name: renaming a constant loses statuses stored under the old one.
     */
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
