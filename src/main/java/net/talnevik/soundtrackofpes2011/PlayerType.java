/*
 * Declares the ways the player can get its audio; streaming is the only one.
 */
package net.talnevik.soundtrackofpes2011;

/**
 * How the player gets its audio.
 */
enum PlayerType {
    STREAM
}
