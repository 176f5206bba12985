/*
 * Copies an image once into 16-bit ARGB 4444 pixels, then draws it at any smaller width by
 * nearest-neighbour sampling, keeping the aspect ratio. The cars and the roadside decoration use
 * it for perspective.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/////
///  Handles  scaled sprites, needed for perspective
///
 class ScaledSprite {
     private short[] pixels;
     int  width;
     int height;
      // creates scaled instance
    ScaledSprite(Image image) {
        width  = image.getWidth();
        height  = image.getHeight();
        int required = width  * height;
        Graphics graphics =  Image.createImage(width, height).getGraphics();
        graphics.drawImage(image, 0, 0, 20);
        pixels = new short[required];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
        // The top-left pixel's colour is taken as the background; every pixel of that colour
        // becomes 0, fully transparent, because drawPixels is called with transparency on.
        short transparentPixel = pixels[0];
        for (int i = 0; i < required; ++i) {
            if (pixels[i] == transparentPixel) {
                pixels[i] = 0;
            }
        }
    }
    // draws scaled to the screen
    void drawScaled(DirectGraphics graphics, int x, int y, int scaledWidth, int manipulation) {
        if (scaledWidth < 0) {
            return;
        }
        if (scaledWidth > width) {
            scaledWidth = width;
        }
        int scaledHeight = scaledWidth * height / width;
        // A sprite scaled below one pixel in either direction draws nothing.
        if (scaledHeight == 0) {
            return;
        }
        short[] scaledPixels = new short[scaledWidth * scaledHeight];
        int srcX = 0;
        int srcY = 0;
        int offsetX = 0;
        // Steps are 8-bit fixed point built with 255 rather than 256, so the last sample stays
        // inside the source. Example: scaling width 40 to 10 gives a step of 1020, which samples
        // columns 0, 3, 7, 11 and so on.
        int stepX = (width * 255) / scaledWidth;
        int stepY = (height * 255) / scaledHeight;
        int rowStart = 0;
        int destIndex = 0;
         
        for (int dy = 0; dy < scaledHeight; ++dy) {
            for (int dx = 0; dx < scaledWidth; ++dx) {
                scaledPixels[destIndex++] = pixels[(srcX >>  8) + (srcY >> 8) * width];
                srcX += stepX;
            }
            srcX = 0;
            srcY += stepY;
            // Each output row starts at the next multiple of scaledWidth.
            destIndex = rowStart += scaledWidth;
        }
         graphics.drawPixels(scaledPixels, true, 0, scaledWidth, x, y, scaledWidth, scaledHeight, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
