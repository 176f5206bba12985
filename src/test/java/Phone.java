/*
 * Each Phone wraps one run of FastFuriousMIDlet under MicroEmulator's Headless runner and gives
 * tests key taps, list choices and commands that return only after the event thread has handled
 * them. Every input ends in settle, which posts marker events with callSerially and waits for
 * them, so the test's next read sees the screen that the input led to. The static last links
 * launches, so each launch first ends the MIDlet before it, while relaunch restarts in the same
 * emulator. Race helpers read and set RaceScreen fields directly, some private ones through
 * reflection, and waitFor polls for conditions on them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The real MIDlet started in-process by MicroEmulator, worked as a user would: keys and commands
 * reach the screen on show through the emulator's event thread.
 */
class Phone {
    /**
     * The MIDlet instance the emulator runs; tests read and write its fields directly.
     */
    final FastFuriousMIDlet midlet;

    private Phone(FastFuriousMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The Phone most recently started, kept across tests so the next launch can end its MIDlet.
     */
    private static Phone last;

    /** A first launch, on an empty record store. The previous test's MIDlet is ended first. */
    static Phone launch() throws Exception {
        // A MIDlet that a test already exited has no context and is not destroyed twice.
        if (last != null && !last.destroyed()) {
            MIDletBridge.getMIDletAccess(last.midlet).destroyApp(true);
        }
        // The MIDlet is loaded by the system class loader, the same one the tests use, so the cast
        // in started() and the direct field reads work.
        Headless.main(new String[] {"--appclassloader", "system",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "FastFuriousMIDlet"});
        return started();
    }

    /** Ends this MIDlet and launches it again, on the same record store. */
    Phone relaunch() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    private static Phone started() throws InterruptedException {
        Phone phone = new Phone((FastFuriousMIDlet) MIDletBridge.getCurrentMIDlet());
        // Startup runs on the emulator's own threads, so the splash is awaited before the Phone is
        // handed back.
        waitFor("the splash", () -> phone.screen() instanceof SplashCanvas);
        return last = phone;
    }

    Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Waits until every event posted so far has been handled, and then the events those posted,
     * such as the screen change of a setCurrent. A MIDlet that exits takes its events along.
     */
    void settle() throws InterruptedException {
        // Two rounds, because events run in the first round can post more, such as the screen
        // change a setCurrent schedules; a second marker runs only after those.
        for (int round = 0; round < 2 && !destroyed(); round++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(done::countDown);
            // Checking destroyed ends the wait when an exit takes the pending marker away, instead
            // of timing out after 20 s.
            waitFor("the event thread", () -> done.getCount() == 0 || destroyed());
        }
    }

    boolean destroyed() {
        // MIDletBridge has no context for a MIDlet once it is destroyed.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    void press(int keyCode) throws InterruptedException {
        // Sent through the emulator's DisplayAccess, as a real key would be, to whatever screen is
        // on show.
        access().keyPressed(keyCode);
        settle();
    }

    void release(int keyCode) throws InterruptedException {
        access().keyReleased(keyCode);
        settle();
    }

    void tap(int keyCode) throws InterruptedException {
        press(keyCode);
        release(keyCode);
    }

    /** Picks the entry with this label on the List on show. */
    void choose(String label) throws InterruptedException {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                // Marks the first entry with an equal label before firing SELECT_COMMAND, which
                // the screen's listener then reads from the list.
                list.setSelectedIndex(i, true);
                fire(List.SELECT_COMMAND);
                return;
            }
        }
        fail("no entry " + label + " on " + list.getTitle());
    }

    /** Gives the screen on show its own command with this label. */
    void command(String label) throws InterruptedException {
        // Only the commands added to the screen on show are searched, and the first with an equal
        // label is fired.
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                fire(c);
                return;
            }
        }
        fail("no command " + label + " on " + screen());
    }

    private void fire(Command c) throws InterruptedException {
        Displayable d = screen();
        // The screen is taken before posting, so the command goes to the screen on show when fire
        // was called; the cast fails unless that screen is its own CommandListener.
        Display.getDisplay(midlet).callSerially(() -> ((CommandListener) d).commandAction(c, d));
        settle();
    }

    /** From the splash or the main menu: a new game, the first car, the end of the countdown. */
    RaceScreen startRace() throws Exception {
        // The splash needs one key to give way to the main menu, while a main menu on show, as
        // after -6 from an ended race, is used as it is.
        if (screen() instanceof SplashCanvas) {
            tap(-5);
        }
        choose("\u65b0\u6e38\u620f");
        RaceScreen game = midlet.game;
        tap(Canvas.KEY_NUM5);
        // raceRunning turns true only once the countdown has ended.
        waitFor("the start", () -> game.raceRunning);
        return game;
    }

    /** Once the car has some speed, moves it to 40 units before the track's end. */
    static void nearTheEnd(RaceScreen game) throws InterruptedException {
        waitFor("some speed", () -> game.speed > 50);
        // distance counts 1/256 of a unit, hence the shift by 8: on a 20000 track the car is put
        // at 19960 << 8, which is 5109760.
        game.distance = (game.trackLengths[game.levelIndex] - 40) << 8;
    }

    static void assertStill(RaceScreen game) throws InterruptedException {
        int distance = game.distance;
        // Shows only that the car did not move in these 200 ms.
        Thread.sleep(200);
        assertEquals("the race is paused", distance, game.distance);
    }

    static void assertMoving(RaceScreen game) throws InterruptedException {
        int distance = game.distance;
        // Any change of distance counts as moving, whatever its direction.
        waitFor("the race to move", () -> game.distance != distance);
    }

    /** The race's stage: 0 to 2 while racing, 3 to 5 for the end screens. */
    static int stage(RaceScreen game) {
        try {
            // stage is private, so it is read by reflection on each call.
            Field stage = RaceScreen.class.getDeclaredField("stage");
            stage.setAccessible(true);
            return stage.getInt(game);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test as an assertion instead of forcing a checked
            // exception on every caller.
            throw new AssertionError(e);
        }
    }

    /** Polls for up to 20 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the clock, so one already true returns at once;
        // otherwise it is polled every 20 ms until the deadline, where fail throws.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }
}
