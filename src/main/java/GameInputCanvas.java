import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

///
/// Implements game canvas for input and paints
///
 class GameInputCanvas extends FullCanvas implements GameListener {
    private RaceScreen game = null;

    public void setGame(RaceScreen game) {
        this.game = game;
    }

    /**
     * The race pauses whenever the canvas is hidden, for example by an incoming call. MicroEmulator
     * also calls this when the canvas is set current again and stays on screen; the race goes on.
     */
    public void hideNotify() {
        if (!isShown()) game.pause();
    }

    public void keyPressed(int keyCode) {
        // Key -7 opens the options. In a race menu, key -6 acts as KEY_NUM5. Otherwise it ends the
        // race and clears started, so the next start builds a new race.
        if (keyCode == -7) {
            game.midlet.showSoundSettings(this);
        } else if (game.inMenu && keyCode == -6) {
            game.keyPressed(KEY_NUM5);
        } else {
            if (keyCode == -6) {
                game.midlet.started = false;
                game.endRace();
                game.midlet.showScreen(game.midlet.mainMenu);
            } else {
                game.keyPressed(keyCode);
            }
        }
    }
    // Handle key release state
    public void keyReleased(int keyCode) {
        // Release events for keys -5, -6 and -7 are not forwarded to the race.
        if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
            game.keyReleased(keyCode);
        }
    }
    // tries to paint game
    public void paint(Graphics g) {
        game.paint(g);
    }
}
