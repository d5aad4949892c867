/*
 * Callbacks that report a player's start, stop, errors, buffer fill and stream metadata.
 */
package com.fenredex.tiempofueraxela.io;

public interface PlayerServiceCallbacks {

    void playerStarted();
    void playerPCMFeedBuffer(boolean isPlaying, int bufferedMs, int capacityMs);
    void playerStopped();
    void playerException();
    void playerMetadata(String key, String value);

}
