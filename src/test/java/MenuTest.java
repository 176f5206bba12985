/*
 * Drives the running MIDlet through a Phone to check its menus: the list that key -6 brings up
 * during a race, the settings list that picks a difficulty, help, exit, and pauses caused by the
 * host or by another screen. Each test starts with Phone.launch, which ends the MIDlet of the test
 * before. Several tests read the OptionsStore records, or relaunch the MIDlet, to see what
 * outlives a run. Race outcomes are forced by setting the race's fields directly, such as health
 * to 0, and then polling until raceRunning turns false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * Labels as the MIDlet shows them; Phone.choose and Phone.command match them exactly, so any
     * change to the MIDlet's text must be made here too.
     */
    private static final String CONTINUE = "\u7ee7\u7eed";
    private static final String SETTINGS = "\u8bbe\u7f6e";
    private static final String BACK = "\u8fd4\u56de";

    @Test
    public void continueComesBackAfterLeavingARaceWithoutResultOnly() throws Exception {
        Phone phone = Phone.launch();
        RaceScreen game = phone.startRace();
        // Key -6 during a race shows a List whose first entry resumes the race and is already
        // selected.
        phone.tap(-6);
        List menu = (List) phone.screen();
        assertEquals(CONTINUE, menu.getString(0));
        assertEquals(0, menu.getSelectedIndex());

        phone.choose(CONTINUE);
        assertTrue(phone.screen() == game.getCanvas());
        // Coming back from the menu leaves the car still until a game key such as KEY_NUM2 is
        // pressed.
        Phone.assertStill(game);
        phone.tap(Canvas.KEY_NUM2);
        Phone.assertMoving(game);

        game.health = 0;
        Phone.waitFor("game over", () -> !game.raceRunning);
        phone.tap(-6);
        // Checked on the same List object as before, so that object is reused: after a race that
        // has ended it holds four entries, the count StartTest sees on the main menu, with no
        // resume entry at the top.
        assertEquals(4, menu.size());
        assertFalse(CONTINUE.equals(menu.getString(0)));
    }

    @Test
    public void aDifficultyIsStoredAndReadBackByANewLaunchAlsoAfterARecordedRace() throws Exception {
        Phone phone = Phone.launch();
        phone.tap(-5);
        phone.choose(SETTINGS);
        List levels = (List) phone.screen();
        // At the first launch the marker image sits on entry 0.
        assertNotNull(levels.getImage(0));
        phone.choose("\u56f0\u96be");
        // Choosing an entry moves the image to it, so entry 2 gains it and entry 0 loses it.
        assertNull(levels.getImage(0));
        assertNotNull(levels.getImage(2));
        phone.command(BACK);
        assertTrue(phone.screen() instanceof MainMenu);

        phone.choose(SETTINGS);
        phone.choose("\u666e\u901a");
        // The levels variable from the first visit still sees the change, so each visit to the
        // settings shows the same List object.
        assertNotNull("the marker moves on a second visit too", levels.getImage(1));
        assertNull(levels.getImage(2));
        phone.command(BACK);

        RaceScreen game = phone.startRace();
        // The race uses the choice from the second visit, entry 1, and level 1's track is 20000
        // long.
        assertEquals(1, game.levelIndex);
        assertEquals(20000, game.trackLengths[game.levelIndex]);
        game.health = 0;
        Phone.waitFor("game over", () -> !game.raceRunning);
        phone.tap(-6);
        // Record 1 holds level 1's result as time, wins and losses: no best time, no win and one
        // loss gives 0.0.1.
        assertEquals("0.0.1", new OptionsStore().readString(1));

        Phone again = phone.relaunch();
        // The new launch reads the stored level back before any menu is opened.
        assertEquals(1, again.midlet.levelIndex);
        again.tap(-5);
        again.choose(SETTINGS);
        assertNotNull(((List) again.screen()).getImage(1));
    }

    @Test
    public void wonAndLostRacesUpdateTheRecordKeepingTheSmallerTime() throws Exception {
        Phone phone = Phone.launch();
        long first = winRace(phone);
        // Level 0's record after one win holds the race's time, one win and no losses.
        assertEquals(first + ".1.0", new OptionsStore().readString(0));

        RaceScreen lost = phone.startRace();
        Phone.waitFor("some speed", () -> lost.speed > 50);
        lost.health = 0;
        Phone.waitFor("game over", () -> !lost.raceRunning);
        phone.tap(-6);
        // A loss adds one to the third field and leaves the time as it was.
        assertEquals(first + ".1.1", new OptionsStore().readString(0));

        long second = winRace(phone);
        // A second win raises the win count to 2, and the time field keeps the smaller of the two
        // times.
        assertEquals(Math.min(first, second) + ".2.1", new OptionsStore().readString(0));
    }

    @Test
    public void helpShowsTheTextAndGoesBack() throws Exception {
        Phone phone = Phone.launch();
        phone.tap(-5);
        phone.choose("\u5e2e\u52a9");
        Form help = (Form) phone.screen();
        assertEquals("\u6e38\u620f\u5e2e\u52a9", help.getTitle());
        assertEquals(1, help.size());
        phone.command(BACK);
        assertTrue(phone.screen() instanceof MainMenu);
    }

    @Test
    public void exitStopsTheRaceThread() throws Exception {
        Phone phone = Phone.launch();
        RaceScreen game = phone.startRace();
        // gameThread is private, so reflection reads it while the race still runs, before the exit
        // can end it.
        Field field = RaceScreen.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(game);
        phone.tap(-6);
        phone.choose("\u9000\u51fa");
        // Exiting must end the race's thread within 2 s and destroy the MIDlet, which then has no
        // context.
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertTrue(phone.destroyed());
    }

    @Test
    public void theHostPausesAndResumesAndHidingTheRacePausesIt() throws Exception {
        Phone phone = Phone.launch();
        RaceScreen game = phone.startRace();
        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
        // A pause from the host keeps the race canvas on show but stops the car, and startApp then
        // resumes the race with no key pressed.
        host.pauseApp();
        phone.settle();
        assertTrue(phone.screen() == game.getCanvas());
        Phone.assertStill(game);
        host.startApp();
        phone.settle();
        Phone.assertMoving(game);

        // Hiding the canvas behind another screen and showing it again, unlike the host's resume,
        // leaves the race paused until a key is pressed.
        Display.getDisplay(phone.midlet).setCurrent(new Form("call"));
        phone.settle();
        Display.getDisplay(phone.midlet).setCurrent(game.getCanvas());
        phone.settle();
        Phone.assertStill(game);
        phone.tap(Canvas.KEY_NUM2);
        Phone.assertMoving(game);
    }

    /** Wins a race at the track's end and leaves it with -6; gives the race's time. */
    private static long winRace(Phone phone) throws Exception {
        RaceScreen game = phone.startRace();
        Phone.nearTheEnd(game);
        // finished alone is not enough: the car must also have stopped rolling before the result
        // is read.
        Phone.waitFor("the car to stop", () -> game.finished && !game.raceRunning);
        assertTrue(game.playerWon);
        // Read before -6 leaves the race; a won race must leave a time above 0.
        long time = phone.midlet.bestTime;
        assertTrue(time > 0);
        phone.tap(-6);
        return time;
    }
}
