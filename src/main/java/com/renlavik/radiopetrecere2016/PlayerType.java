package com.renlavik.radiopetrecere2016;

/**
 * How the audio screens play: the STREAM player plays each track from where it lives.
 */
public enum PlayerType {
    STREAM
}
