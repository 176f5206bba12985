/*
 * Opens the in-race options list with key -7 and checks its sound and vibration toggles: their
 * labels, the choice list under each entry, the Alert that confirms a change, and what
 * OptionsStore keeps across a relaunch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class OptionsTest {
    /**
     * State suffixes, added after a space to the Italian item names to form each entry's label.
     */
    private static final String ON = "\u5f00";
    private static final String OFF = "\u5173";
    private static final String BACK = "\u8fd4\u56de";

    @Test
    public void theRightSoftKeyOpensTheOptionsWhoseTogglesHoldAndBackResumesTheRace() throws Exception {
        Phone phone = Phone.launch();
        RaceScreen game = phone.startRace();
        phone.tap(-7);
        List options = (List) phone.screen();
        assertEquals("Opzioni", options.getTitle());
        // Each label carries the current state, and both toggles are on at the first launch.
        assertEquals("Suono " + ON, options.getString(0));
        assertEquals("Vibrazione " + ON, options.getString(1));
        // The race stays paused while the options are on show.
        Phone.assertStill(game);

        phone.choose("Vibrazione " + ON);
        List choice = (List) phone.screen();
        assertEquals("Vibrazione", choice.getTitle());
        // The choice list opens on the current state, with entry 0 standing for on.
        assertEquals(0, choice.getSelectedIndex());
        phone.command(BACK);
        // Back from the choice list returns to the same options List object and changes nothing.
        assertTrue(phone.screen() == options);
        assertEquals("Vibrazione " + ON, options.getString(1));

        phone.choose("Vibrazione " + ON);
        phone.choose(OFF);
        // Picking off shows an Alert with the new label; the Alert goes by itself and brings back
        // the options list with its entry updated.
        assertEquals("Vibrazione " + OFF, ((Alert) phone.screen()).getString());
        Phone.waitFor("the confirmation to go", () -> phone.screen() == options);
        assertEquals("Vibrazione " + OFF, options.getString(1));
        assertFalse(phone.midlet.vibrationOn);

        phone.choose("Suono " + ON);
        phone.choose(OFF);
        assertEquals("Suono " + OFF, ((Alert) phone.screen()).getString());
        Phone.waitFor("the confirmation to go", () -> phone.screen() == options);

        // Back from the options resumes the race with no key pressed, unlike the resume entry of
        // the -6 menu in MenuTest.
        phone.command(BACK);
        assertTrue(phone.screen() == game.getCanvas());
        Phone.assertMoving(game);
    }

    @Test
    public void theVibrationChoiceIsReadBackByANewLaunch() throws Exception {
        Phone phone = Phone.launch();
        phone.startRace();
        phone.tap(-7);
        phone.choose("Vibrazione " + ON);
        phone.choose(OFF);
        // The choice is stored as soon as it is made, before the race is left, and only in the
        // vibration record.
        assertFalse("kept in the vibration record", new OptionsStore().isVibrationOn());
        assertTrue("the sound record stays on", new OptionsStore().isSoundOn());

        Phone again = phone.relaunch();
        again.startRace();
        again.tap(-7);
        // A new launch shows the stored vibration state next to the untouched sound state.
        assertEquals("Vibrazione " + OFF, ((List) again.screen()).getString(1));
        assertEquals("Suono " + ON, ((List) again.screen()).getString(0));
    }
}
