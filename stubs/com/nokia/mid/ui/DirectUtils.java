/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It runs the
 * game on MIDP 2.0 as MicroEmulator gives it and holds only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    /**
     * The DirectGraphics that draws through g.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform;
            switch (manipulation) {
                case 0: transform = Sprite.TRANS_NONE; break;
                case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
                // MIDP turns clockwise, this API counter-clockwise.
                case 90: transform = Sprite.TRANS_ROT270; break;
                case 180: transform = Sprite.TRANS_ROT180; break;
                case 270: transform = Sprite.TRANS_ROT90; break;
                // Nokia's DirectGraphics also takes FLIP_VERTICAL and flips combined with turns as
                // one sum of flags; this stub throws on those.
                default: throw new IllegalArgumentException("manipulation " + manipulation);
            }
            if (anchor == 0) {
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            checkFormat(format);
            // Nokia's drawPixels takes the same flips and turns as drawImage; this stub refuses
            // everything but 0 and FLIP_HORIZONTAL.
            if (manipulation != 0 && manipulation != FLIP_HORIZONTAL) {
                throw new IllegalArgumentException("manipulation " + manipulation);
            }
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    int to = manipulation == FLIP_HORIZONTAL ? width - 1 - col : col;
                    // Each 4-bit channel n becomes the 8-bit n * 17 (0xf gives 0xff).
                    argb[row * width + to] = ((p >> 12 & 0xf) * 0x11000000)
                            | ((p >> 8 & 0xf) * 0x110000) | ((p >> 4 & 0xf) * 0x1100) | ((p & 0xf) * 0x11);
                }
            }
            // An image, not drawRGB: MicroEmulator's drawRGB overwrites the pixels, alpha and all.
            g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
                    Graphics.TOP | Graphics.LEFT);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
                              int height, int format) {
            checkFormat(format);
            // Only the Graphics of a mutable image can be read. MicroEmulator's Graphics hands its
            // image over through DisplayGraphics.getImage(), called by name because a MIDlet's
            // class loader hides the emulator's own classes.
            Image image;
            try {
                image = (Image) g.getClass().getMethod("getImage").invoke(g);
            } catch (Exception e) {
                throw new IllegalArgumentException("no image behind " + g);
            }
            int[] argb = new int[width * height];
            image.getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12
                            | (p >> 20 & 0xf) << 8 | (p >> 12 & 0xf) << 4 | (p >> 4 & 0xf));
                }
            }
        }

        private static void checkFormat(int format) {
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("format " + format);
            }
        }
    }
}
