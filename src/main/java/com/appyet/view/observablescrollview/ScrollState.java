package com.appyet.view.observablescrollview;

/**
 * Which way the content moved during one touch gesture: UP when it scrolled towards its end.
 */
public enum ScrollState {
    /**
     * STOP when the position at the gesture's end equals its start.
     */
    STOP, UP, DOWN
}
