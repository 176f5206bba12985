/*
 * Shows a startup sequence of four images on a white background, one every two seconds, and then
 * holds the last image. startTimer runs a Timer task that moves frame forward up to 3 and
 * repaints. A key press with a non-zero code stops the timer, drops the images and shows the
 * screen given at construction.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///
/// Startup screen
///
 class SplashCanvas extends FullCanvas {
    private final FastFuriousMIDlet midlet;
    private final Displayable nextScreen;
    /**
     * startTimer replaces this timer and cancels any earlier one, so only one task moves the
     * frames forward.
     */
    private Timer timer = new Timer();
    private int frameDelay = 20;
   private Image firstImage ;
   private Image splashImage;
   private Image logoImage ;
   private Image mainLogoImage;
   private int frame;
    private int width, height;
 SplashCanvas(FastFuriousMIDlet midlet, Displayable nextScreen) {
        this.midlet = midlet;
        this.nextScreen = nextScreen;
        frame = 0;
        width = getWidth();
        height = getHeight();
        try {
            this.firstImage = Image.createImage( "/i/sf/first.png");
            this.splashImage = Image.createImage( "/i/sf/splogo.png");
            this.logoImage = Image.createImage( "/i/sf/logo.png");
            this.mainLogoImage = Image.createImage( "/i/sf/mainlogo.png");
        } catch (IOException e) {
        }
    }

  void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                frame++;
                if (frame >= 3) {
                    frame = 3;
                }
                repaint();
                // Blocks until the pending paint has been done before the task returns.
                serviceRepaints();
            }
        };
        // The first change comes after two seconds and the next ones every two seconds after that;
        // the task keeps running at frame 3 until finish cancels it.
        timer.schedule(task, 2000, 2000);
    }

    private void finish() {
        timer.cancel();
        releaseImages();
        System.gc();
        midlet.showScreen(nextScreen);
    }

    private void releaseImages() {
        firstImage = null;
        splashImage = null;
        logoImage = null;
        mainLogoImage = null;
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        switch (frame) {
        case 0:
            // The shift applies after the subtraction, which centres the image; anchor 20 is
            // top-left.
            g.drawImage(firstImage, width - firstImage.getWidth() >> 1, height - firstImage.getHeight() >> 1, 20);
            break;
        case 1:
            g.drawImage(splashImage, width - splashImage.getWidth() >> 1, height - splashImage.getHeight() >> 1, 20);
            break;
        case 2:
            g.drawImage(logoImage, width - logoImage.getWidth() >> 1, height - logoImage.getHeight() >> 1, 20);
            break;
        case 3:
            // The last image is drawn from the top-left corner without centring.
            g.drawImage(mainLogoImage, 0, 0, 20);
            break;
        }
    }

    public void keyPressed(int keyCode) {
        if(keyCode !=0)finish();
    }
}
