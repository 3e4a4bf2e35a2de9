/*
 * Lists the ways a track can be played; STREAM is the only one.
 */
package com.mivorio.dev380672.app500318;

/**
 * How the audio service plays a track.
 */
public enum PlayerType {
    STREAM
}
