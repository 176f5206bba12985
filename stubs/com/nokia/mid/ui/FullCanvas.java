/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It runs the
 * game on MIDP 2.0 as MicroEmulator gives it and holds only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen, with no title or soft key labels.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, commands can still be added.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
