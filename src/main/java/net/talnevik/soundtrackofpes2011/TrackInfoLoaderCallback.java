/*
 * A one-method listener that TrackInfoLoader.onPostExecute calls with the task's result.
 */
package net.talnevik.soundtrackofpes2011;

/**
 * Receives the result of a TrackInfoLoader on the main thread; null means no info was found.
 */
public interface TrackInfoLoaderCallback {
    void completionCallback(ShoutcastMetadata metadata);
}
