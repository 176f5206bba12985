import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
    final FastFuriousMIDlet midlet;

    private Phone(FastFuriousMIDlet midlet) {
        this.midlet = midlet;
    }

    /** A first launch, on an empty record store. */
    static Phone launch() {
        Headless.main(new String[] {"--appclassloader", "system",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "FastFuriousMIDlet"});
        return new Phone((FastFuriousMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    /** Ends this MIDlet and launches it again, on the same record store. */
    Phone relaunch() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone((FastFuriousMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until every event posted so far has been handled. */
    void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
    }

    void press(int keyCode) throws InterruptedException {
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
                list.setSelectedIndex(i, true);
                fire(List.SELECT_COMMAND);
                return;
            }
        }
        fail("no entry " + label + " on " + list.getTitle());
    }

    /** Gives the screen on show its own command with this label. */
    void command(String label) throws InterruptedException {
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
        Display.getDisplay(midlet).callSerially(() -> ((CommandListener) d).commandAction(c, d));
        settle();
    }

    /** Polls for up to 20 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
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
