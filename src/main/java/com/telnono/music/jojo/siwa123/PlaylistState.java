/*
 * Names the steps and outcomes of loading, expanding and saving a playlist, each group running
 * from an in-progress value to its results.
 */
package com.telnono.music.jojo.siwa123;

/** Progress or result of the playlist manager's last load, expand or save request. Stored by
 *  name in shared preferences and sent by name in broadcasts, so the names must stay stable.
 */
public enum PlaylistState {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
