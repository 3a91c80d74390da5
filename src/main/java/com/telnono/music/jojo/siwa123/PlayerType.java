/*
 * Lists the player kinds; STREAM is the only one.
 */
package com.telnono.music.jojo.siwa123;

public enum PlayerType {
	STREAM
}
