package com.selvaria.browser;

/**
 * Interface representing a notifier used to return when the media Select Mode has changed.
 */
public interface MediaSelectListener {
    /**
     * Listener for notifying when Select Mode is enabled/disabled.
     *
     * @param pDisplaySelectMode boolean to notify Select Mode change.
     */
    void displaySelectMode(boolean pDisplaySelectMode);
}
