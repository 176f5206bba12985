import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the car choice for one of four cars. selectedCar must be 0 to 3 because it indexes
 * carFolders, stripeCounts and stripeOffsets.
 */
public class StageBackground {
    
    private Image carImage;
    private Image backgroundFrame0;
    private Image backgroundFrame1;
    private Image backgroundFrame2;
    private Image backgroundFrame3;

    private Image roadEdgeImage;
    private Image stripeImage;
    int selectedCar = 0;
    /**
     * The first 12 px strip entry shown for each car: car 0 starts at entry 0 and car 3 at entry
     * 9.
     */
    private int[] stripeOffsets = new int[]{0,
                                            3, 3+3 , 3+3+3};
    private int[] stripeCounts = new int[]{3, 3, 3, 3};
    private Image titleWordImage;
    private Image subtitleWordImage;
    private int blendMode;
    private FastFuriousMIDlet game;
    private int anchor = 20;
    private String[] carFolders = {"ho",
                                 "ma",
                                 "mi",
                                 "ni"};
    
    StageBackground(FastFuriousMIDlet game) {
        this.game = game;
        
        try {
            this.backgroundFrame0   = Image.createImage("/i/sf/m_h.png");
            this.backgroundFrame1 = Image.createImage("/i/sf/m_h1.png");
            this.backgroundFrame2 = Image.createImage("/i/sf/m_h2.png");
            this.backgroundFrame3 = Image.createImage("/i/sf/m_h3.png");
            
            this.carImage = Image.createImage("/i/au/" + carFolders[0] + ".png");
            this.roadEdgeImage = Image.createImage("/i/va/fr.png");
            this.stripeImage = Image.createImage("/i/te/t.png");
            this.titleWordImage = Image.createImage("/i/le/word1.png");
            this.subtitleWordImage = Image.createImage("/i/le/word2.png");
        } catch (IOException ex) {
            ;
        }

    }
    
    void update() {
        
    }

    void paint(Graphics g) {
        try {
            // The car image is reloaded on every paint to follow selectedCar. A failed load keeps
            // the previous image.
            this.carImage = Image.createImage("/i/au/" + carFolders[selectedCar] + ".png");
        } catch (IOException ex) {
            ;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Cars 0 to 3 use frames 3, 1, 0 and 2. Each car moves the word images so a different
        // band shows through the fixed clips; for example y = -3 here shows rows 15 to 29.
        if(selectedCar==0) {
            // The frame is drawn at every x from 0 to 175.
            for (int i = 0; i < 176; ++i) {
                dg.drawImage(this.backgroundFrame3, i, 0, this.blendMode, 0);
            }
            g.setClip(12,12,60,15);
            g.drawImage(this.titleWordImage, 12, 0-3, anchor);
            g.setClip(12,30,56, 12);
            g.drawImage(this.subtitleWordImage, 12, 30, anchor);
            
        } else if(selectedCar==1) {
            for (int i = 0; i < 176; ++i) {
                dg.drawImage(this.backgroundFrame1, i, 0,this.blendMode, 0);
            }
            
            g.setClip(12,12,60,15);
            g.drawImage(this.titleWordImage, 12, 12, anchor);
            g.setClip(12,30,56, 12);
            g.drawImage(this.subtitleWordImage, 12, 30, anchor);
        } else if(selectedCar==2) {
            for (int i = 0; i < 176; ++i) {
                dg.drawImage(this.backgroundFrame0, i, 0, this.blendMode, 0);
            }
            
            g.setClip(12,12,60,15);
            g.drawImage(this.titleWordImage, 12, -30-3, anchor);
            g.setClip(12,30,56, 12);
            g.drawImage(this.subtitleWordImage, -44, 30, anchor);
        } else if(selectedCar==3) {
            for (int i = 0; i < 176; ++i) {
                dg.drawImage(this.backgroundFrame2, i, 0, this.blendMode, 0);
            }
            
            g.setClip(12,12,60,15);
            g.drawImage(this.titleWordImage, 12, -15-3, anchor);
            g.setClip(12,30,112, 12);
            g.drawImage(this.subtitleWordImage, 12, 18, anchor);
        }
        
        for (int i = 0; i < stripeCounts[selectedCar]; ++i) {
            // Row i's clip starts at 105 + 14i and the image at 105 - 12*offset + 2i, so row i
            // shows entry offset + i. Car 1 shows entries 3, 4 and 5.
            g.setClip(12, 105 + i*12 + i*2, 125, 12);
            g.drawImage(this.stripeImage, 12, 105 - stripeOffsets[selectedCar] * 12 + i*2, anchor);
        }

        // The clip is reset to the full 176x208 screen so the last stripe clip does not cut off
        // the car or the road edges.
        g.setClip(0, 0, 176, 208);
        dg.drawImage(this.carImage, 50, 160, anchor, 0);
        dg.drawImage(this.roadEdgeImage, 0, 170, anchor, 0);
        // Right edge is the left one mirrored horizontally
        dg.drawImage(this.roadEdgeImage, 166, 170, anchor, DirectGraphics.FLIP_HORIZONTAL);
    }

    void releaseImages() {
        for(int i=0;i<4;i++) {
            this.carImage = null;
            this.backgroundFrame0 = null;
        }
        this.carImage = null;
        this.backgroundFrame0 = null;
        this.roadEdgeImage = null;
        this.stripeImage = null;
    }

}
