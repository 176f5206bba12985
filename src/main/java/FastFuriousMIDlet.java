/*
 * Runs the racing game's MIDlet lifecycle and sends every screen change through the Display. The
 * constructor loads the saved level, vibration and sound choices from OptionsStore. startApp shows
 * the splash on the first start; on later starts it restores the current screen and resumes the
 * race if the race was showing. startGame builds one RaceScreen with its input canvas, and while
 * started is true it resets that race instead of building a new one. leaveRace returns to mainMenu
 * and records the result when the race is over, and previousScreen holds the sound settings menu
 * from showSoundSettings until the alert or return that follows.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class FastFuriousMIDlet extends MIDlet {
    public final MainMenu mainMenu = new MainMenu(this);
    public final FontRenderer fontRenderer = new FontRenderer();
//   Settings
    boolean vibrationOn, soundOn;
//    game
    public RaceScreen game = null;
    /**
     * Set by showSoundSettings; showToggleAlert and restorePreviousScreen read it, so they only
     * work after that call.
     */
    private SoundSettingsMenu previousScreen = null;
    private DifficultyMenu levelSelect = null;
    /**
     * Chosen difficulty index; updateBestTime uses it to pick which OptionsStore record to update.
     */
    int levelIndex;
    /**
     * elapsedTime is the last value passed to formatTime; updateBestTime treats a bestTime of -1
     * as no time to record.
     */
    long elapsedTime, bestTime;
    boolean raceWon;
    /**
     * True while a RaceScreen exists that startGame should reset rather than rebuild; the race
     * canvas clears it when the race is abandoned.
     */
    public boolean started = false;

    public FastFuriousMIDlet() {
        OptionsStore access = new OptionsStore();
        levelIndex = access.getLevel();
        vibrationOn = access.isVibrationOn();
        soundOn = access.isSoundOn();
        // Drops the store reference before requesting a collection, so the store can be reclaimed.
        access=null;
        System.gc();
    }

    public void startApp() {
        // A null current screen means this is the first start; after that, startApp is a resume
        // from pause and shows again what was showing.
        Displayable screen = Display.getDisplay(this).getCurrent();
        if (screen == null) {
            SplashCanvas splash = new SplashCanvas(this, mainMenu);
            Display.getDisplay(this).setCurrent(splash);
            splash.startTimer();
        } else {
             Display.getDisplay(this).setCurrent(screen);
            // Only a race that is on screen is resumed; if a menu was showing, the race stays
            // paused until the player goes back to it.
            if (game != null && screen == game.getCanvas()) {
                game.resume();
            }
        }
    }

    public void pauseApp() {
        if (game != null) {
            game.pause();
            // Making the race canvas current means the next startApp finds the canvas and resumes
            // the race.
            Display.getDisplay(this).setCurrent(game.getCanvas());
        }
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }

    void leaveRace(boolean raceOver) {
        // A finished race loses the continue entry and has its result saved; an interrupted race
        // keeps continue selected so the player can go back to it.
        if (raceOver) {
            mainMenu.removeContinueItem();
            updateBestTime();
        } else {
            mainMenu.selectContinueItem();
        }
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    void resumeGame() {
         Display.getDisplay(this).setCurrent(game.getCanvas());
    }

    void startGame() {
       
        // Drops the menus that are not needed during a race so they can be collected before the
        // race starts.
        previousScreen = null;
        levelSelect = null;
        System.gc();
        GameInputCanvas canvas = new GameInputCanvas();
        // Once a race exists it is reset and shown again; the RaceScreen is built, started and
        // linked to its canvas only on the first call.
        if (started) {
            game.resetRace();
             Display.getDisplay(this).setCurrent(game.getCanvas());
        } else {
            game = new RaceScreen(this, canvas, 0);
            // The canvas forwards keys and painting to the game, so it needs the game before it is
            // shown.
            canvas.setGame(game);
            game.start();
             Display.getDisplay(this).setCurrent(canvas);
            mainMenu.addContinueItem();
            started = true;
        }
    }

    void showHelp() {
        String text = "游戏帮助\n" + "\n" + " 沙罗曼蛇小队是一个新手赛车团队，它们有一个梦想就是赢得波士顿杯的冠军。" + "但是在比赛的过程中，它们受到其他赛车的野蛮阻挡，致使每一次它们都伤痕累累，不过在团结的力量下，它们终于实现了自己的愿望。" + "为了表现团队的合作精神，游戏在每一关结束后都会让玩家重新选择赛车开始下一关游戏。" + "当加油箱里汽油为0或者损坏度达到最大值后，游戏结束。" + "\n" + "\n操作说明：加速/2  左移/4  右移/6  刹车/8  超速/5"+ "\n" + "\n";
        HelpForm help = new HelpForm(this, "游戏帮助", text, "返回");
         Display.getDisplay(this).setCurrent(help);
    }

    void showLevelSelect() {
        if (levelSelect == null) {
            levelSelect = new DifficultyMenu(this, mainMenu);
        }
         Display.getDisplay(this).setCurrent(levelSelect);
    }

    void quitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

     /**
      * Only the vibration title is saved and shown in the settings menu; any other title just
      * shows the alert. previousScreen must already be set, and the alert goes back to it after
      * four seconds.
      */
     void showToggleAlert(String title, boolean on) {
        if (title.equals("Vibrazione")) {
            OptionsStore store = new OptionsStore();
            store.setVibrationOn(on);
            vibrationOn = on;
            previousScreen.refreshVibrationItem(on);
            store=null;
            System.gc();
        }
        Alert alert = new Alert(null, title + " " + previousScreen.onOffText(on), null, AlertType.CONFIRMATION);
        alert.setTimeout(4000);
         Display.getDisplay(this).setCurrent(alert, previousScreen);
    }

   
     /**
      * Saves the level first, then updates levelIndex and the difficulty menu, which must already
      * exist from showLevelSelect.
      */
     void selectLevel(String label, int level) {
        OptionsStore access = new OptionsStore();
        access.setLevel(level);
        access=null;
        System.gc();
        levelIndex = level;
        levelSelect.setDifficulty(level);
    }

    void restorePreviousScreen() {
         Display.getDisplay(this).setCurrent(previousScreen);
    }

    void returnToScreen(Displayable target) {
        // Leaving the settings menu drops it; the race resumes only when the target is the race
        // canvas.
        previousScreen = null;
        if (game != null && target == game.getCanvas()) {
            game.resume();
        }
         Display.getDisplay(this).setCurrent(target);
    }

    /**
     * Opens the sound and vibration options, which return to returnScreen.
     */
    void showSoundSettings(Displayable returnScreen) {
        previousScreen = new SoundSettingsMenu(this, returnScreen);
         Display.getDisplay(this).setCurrent(previousScreen);
    }

     void showOptionsList(String title, boolean on) {
        OptionsList list = new OptionsList(this, title, on);
         Display.getDisplay(this).setCurrent(list);
    }
    
    void showScreen(Displayable screen) {
         Display.getDisplay(this).setCurrent(screen);
    }

     void showMainMenu() {
         Display.getDisplay(this).setCurrent(mainMenu);
    }

    /**
     * Each level's record is stored as "best.wins.losses", for example "95000.3.1". The record is
     * chosen by levelIndex.
     */
    void updateBestTime() {
        String result = null;
        OptionsStore store = new OptionsStore();
        try {
            result = store.readString(levelIndex);
        } catch (Exception e) {
            // An unreadable record is left as it is.
            System.err.println(e);
            return;
        }
        // If a field is missing or is not a number, parsing stops there and that field and every
        // field after it stay 0.
        int firstDot = result.indexOf('.');
        long bestSeconds = 0;
        int secondDot = result.indexOf('.', firstDot + 1);

        int wins = 0;
        int losses = 0;
        
        try {
            bestSeconds = Integer.parseInt(result.substring(0, firstDot));
            wins = Integer.parseInt(result.substring(firstDot + 1, secondDot));
            losses = Integer.parseInt(result.substring(secondDot + 1, result.length()));
        } catch (Exception e) {
        }
       
        // Each call counts exactly one win or one loss.
        if (raceWon) {
            ++wins;
        } else {
            ++losses;
        }
        // The stored best changes only when a time was set. It takes the new time when no best
        // exists yet (0) or when the new time is lower. Example: with stored 95000.3.1, a won race
        // with bestTime 90000 writes 90000.4.1, and a won race with bestTime 99000 writes
        // 95000.4.1.
        if (bestTime != -1) {
            if (bestSeconds != 0 && bestTime < bestSeconds) {
                bestSeconds = bestTime; 
            } else if (bestSeconds == 0) {
                bestSeconds = bestTime; 
            }
        }
        try {
            store.writeString(levelIndex, bestSeconds + "." + wins + "." + losses);
        } catch (Exception e) {
        }
        store=null;
        System.gc();
      

    }

    /**
     * Formats milliseconds as minutes.seconds.centiseconds, padding seconds and centiseconds to
     * two digits, and stores the input in elapsedTime. Example: 75430 gives 1 minute, 15 seconds
     * and 43 centiseconds, so "1.15.43".
     */
    String formatTime(long millis) {
        elapsedTime = millis;
        long minutes = millis / 60000;
        long seconds = (millis - minutes * 60000L) / 1000L;
        long centiseconds = (millis - minutes * 60000L - seconds * 1000L) / 10L;
        String centisText;
        if (centiseconds < 10L) {
            centisText = "0" + centiseconds;
        } else {
            centisText = "" + centiseconds;
        }
        String secText;
        if (seconds < 10L) {
            secText = "0" + seconds;
        } else {
            secText = "" + seconds;
        }
        return minutes + "." + secText + "." + centisText;
    }
}
