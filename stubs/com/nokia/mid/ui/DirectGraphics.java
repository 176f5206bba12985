/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It runs the
 * game on MIDP 2.0 as MicroEmulator gives it and holds only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing beyond MIDP 1.0's Graphics: images mirrored or turned, and raw pixel arrays. The
 * manipulation is 0, FLIP_HORIZONTAL, or a turn of 90, 180 or 270 degrees counter-clockwise. The
 * only pixel format is 4444 (one short a pixel: alpha, red, green, blue, four bits each).
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    int TYPE_USHORT_4444_ARGB = 4444;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                   int format);
}
