/*
 * Only one kind exists, so a PlayerType is always STREAM.
 */
package com.dralerio.sholawathabib;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
