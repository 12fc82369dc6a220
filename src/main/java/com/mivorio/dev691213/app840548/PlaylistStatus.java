package com.mivorio.dev691213.app840548;

/**
 * The state of the last load, expand or save of a playlist manager, kept by name in its shared preferences.
 */
public enum PlaylistStatus
{
	/**
	 * Kept by name, so a renamed constant no longer matches stored values.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
	CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
