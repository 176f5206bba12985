/*
 * Draws strings in two bitmap font sizes taken from vertical strip images of lowercase letters and
 * digits. drawText walks the text left to right and moves a fixed 5 px for each space. It hands
 * every other character to drawLargeChar or drawSmallChar, which draw one glyph and return how far
 * the pen moves. The advance tables filled in the constructor hold per-glyph widths, so narrow
 * glyphs pack tighter than the fixed cell. Text must hold only a to z, 0 to 9 and spaces, since
 * other characters index outside the tables.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class FontRenderer {

   private Image largeLetterImage;
   private Image smallLetterImage;
   private Image largeDigitImage;
   private Image smallDigitImage;
   private final int largeCharWidth = 17;
   private final int largeCharHeight = 15;
   private final int smallCharWidth = 14;
   private final int smallCharHeight = 12;
   private short[] largeLetterAdvance;
   private short[] largeDigitAdvance;
   private short[] smallLetterAdvance;
   private short[] smallDigitAdvance;

   FontRenderer() {
      this.largeLetterAdvance = new short[26];
      this.largeDigitAdvance = new short[10];

      int i;
      for (i = 0; i < 26; ++i) {
         this.largeLetterAdvance[i] = 14;
      }

      // Large letters default to 14 px. Index 8 ('i') is narrowed to 6 and indices 9 and 11 to 12,
      // while indices 12 and 22 widen to the full 17 px cell.
      this.largeLetterAdvance[8] = 6;
      this.largeLetterAdvance[11] = this.largeLetterAdvance[9] = 12;
      this.largeLetterAdvance[22] = this.largeLetterAdvance[12] = 17;

      for (i = 0; i < 10; ++i) {
         this.largeDigitAdvance[i] = 14;
      }

      this.largeDigitAdvance[1] = 8;
      this.largeDigitAdvance[7] = 12;

      this.smallLetterAdvance = new short[26];
      this.smallDigitAdvance = new short[10];

      for (i = 0; i < 26; ++i) {
         this.smallLetterAdvance[i] = 12;
      }

      this.smallLetterAdvance[8] = 8;
      this.smallLetterAdvance[9] = 11;
      this.smallLetterAdvance[11] = 11;
      this.smallLetterAdvance[22] = this.smallLetterAdvance[12] = 14;

      for (i = 0; i < 10; ++i) {
         this.smallDigitAdvance[i] = 12;
      }

      this.smallDigitAdvance[1] = 9;
      this.smallDigitAdvance[7] = 11;

      try {
         this.largeLetterImage = Image.createImage("/i/le/lg.png");
         this.smallLetterImage = Image.createImage("/i/le/lp.png");
         this.largeDigitImage = Image.createImage("/i/le/ng.png");
         this.smallDigitImage = Image.createImage("/i/le/np.png");
      } catch (IOException ex) {
         ;
      }
   }

   // Glyphs are stacked vertically in the strip images; the clip selects one of them
   private int drawLargeChar(int xPos, int yPos, Graphics g, char ch) {
      int index;
      // Any character above '`' counts as a letter indexed from 'a', and anything else as a digit
      // indexed from '0'. For 'c' the index is 2, so the strip is drawn 30 px up and its rows 30
      // to 44 land in the 17 by 15 clip; the return is 14 + 1 = 15.
      if (ch > '`') {
         index = ch - 'a';
         g.setClip(xPos, yPos, 17, 15);
         // Anchor 20 is TOP|LEFT. The clip is not reset afterwards, so later drawing on g stays
         // confined to the last glyph cell until something resets it.
         g.drawImage(this.largeLetterImage, xPos, yPos - index * 15, 20);
         return this.largeLetterAdvance[index] + 1;
      } else {
         index = ch - '0';
         g.setClip(xPos, yPos, 17, 15);
         g.drawImage(this.largeDigitImage, xPos, yPos - index * 15, 20);
         return this.largeDigitAdvance[index] + 1;
      }
   }

   private int drawSmallChar(int xPos, int yPos, Graphics g, char ch) {
      int index;
      if (ch > '`') {
         index = ch - 'a';
         g.setClip(xPos, yPos, 14, 12);
         g.drawImage(this.smallLetterImage, xPos, yPos - index * 12, 20);
         return this.smallLetterAdvance[index] + 1;
      } else {
         index = ch - '0';
         g.setClip(xPos, yPos, 14, 12);
         g.drawImage(this.smallDigitImage, xPos, yPos - index * 12, 20);
         return this.smallDigitAdvance[index] + 1;
      }
   }

   void drawText(int fontSize, String text, Graphics g, int startX, int y) {
      short pos = (short) startX;
      int i;
      char ch;
      if (fontSize == 1) {
         for (i = 0; i < text.length(); ++i) {
            ch = text.charAt(i);
            if (ch != ' ') {
               // Example: large "m1" starting at x 10 draws 'm' at 10 and moves by 17 + 1 to 28,
               // then draws '1' there and ends at 37.
               pos += this.drawLargeChar(pos, y, g, ch);
            } else {
               pos += 5;
            }
         }
      } else {
         for (i = 0; i < text.length(); ++i) {
            ch = text.charAt(i);
            if (ch != ' ') {
               pos += this.drawSmallChar(pos, y, g, ch);
            } else {
               pos += 5;
            }
         }
      }
   }
}
