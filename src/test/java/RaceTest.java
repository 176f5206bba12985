/*
 * Checks a race from the car choice to its ends, with keys sent through Phone and by polling
 * RaceScreen's fields: driving, steering, braking and the boost, the win at the track's end with
 * its end screen and the next stage, and the loss when health or fuel reaches 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {

    @Test
    public void carChoiceCountdownThenTheCarDrivesSteersBrakesAndBoosts() throws Exception {
        Phone phone = Phone.launch();
        phone.tap(-5);
        phone.choose("\u65b0\u6e38\u620f");
        RaceScreen game = phone.midlet.game;
        // Choosing the new game entry shows the race canvas in its car choice, before any race.
        assertTrue(phone.screen() == game.getCanvas() && game.inMenu);
        phone.tap(Canvas.KEY_NUM6);
        phone.tap(-4);
        phone.tap(-3);
        phone.tap(-5);
        // After KEY_NUM6, -4 and -3, key -5 confirms car 1, and the countdown then runs with the
        // race not yet started.
        assertEquals(1, game.playerCar);
        assertTrue(game.countdownActive && !game.raceRunning);

        // The speed climbs past 40 with no key held.
        Phone.waitFor("the car to speed up by itself", () -> game.speed > 40);
        int x = game.playerX;
        phone.press(Canvas.KEY_NUM6);
        // Holding KEY_NUM6 moves playerX right and holding -3 moves it left, each by more than 5.
        Phone.waitFor("steering right", () -> game.playerX > x + 5);
        phone.release(Canvas.KEY_NUM6);
        int right = game.playerX;
        phone.press(-3);
        Phone.waitFor("steering left", () -> game.playerX < right - 5);
        phone.release(-3);

        int before = game.speed;
        phone.press(Canvas.KEY_NUM8);
        // KEY_NUM8 takes more than 20 off the speed while held; after the release the car speeds
        // up again by itself.
        Phone.waitFor("braking", () -> game.speed < before - 20);
        phone.release(Canvas.KEY_NUM8);
        int braked = game.speed;
        Phone.waitFor("speeding up again", () -> game.speed > braked + 20);

        phone.press(Canvas.KEY_NUM5);
        Thread.sleep(200);
        // At or below 120 km/h KEY_NUM5 gives no boost ticks, and once it is released the speed
        // climbs past 122.
        assertTrue(game.speed <= 120);
        assertEquals("no boost at or below 120 km/h", 0, game.boostTicks);
        phone.release(Canvas.KEY_NUM5);
        Phone.waitFor("120 km/h", () -> game.speed > 122);
        // Above that speed key -5, the same key that confirmed the car, starts the boost.
        phone.press(-5);
        Phone.waitFor("the boost", () -> game.boostTicks > 0);
        phone.release(-5);
    }

    @Test
    public void theTracksEndShowsEndScreen3AndAKeyRunsStage1() throws Exception {
        Phone phone = Phone.launch();
        RaceScreen game = phone.startRace();
        Phone.nearTheEnd(game);

        // End screen 3 comes while the car still rolls, and keys change nothing until it has
        // stopped.
        Phone.waitFor("end screen 3", () -> Phone.stage(game) == 3);
        phone.tap(Canvas.KEY_NUM2);
        assertEquals("a key while the car still rolls changes nothing", 3, Phone.stage(game));
        Phone.waitFor("the car to stop", () -> !game.raceRunning);
        assertTrue(game.playerWon);

        // Key -5 after the stop leads to stage 1's car choice, and level 0's record already counts
        // the win.
        phone.tap(-5);
        assertEquals(1, Phone.stage(game));
        assertTrue(game.inMenu);
        assertTrue(new OptionsStore().readString(0).endsWith(".1.0"));
        // From this choice, -4 then -5 picks car 1, and stage 1 then runs with progress above 0.
        phone.tap(-4);
        phone.tap(-5);
        assertEquals(1, game.playerCar);
        Phone.waitFor("stage 1 to run", () -> game.raceRunning && game.progress > 0);
        assertEquals(1, Phone.stage(game));
    }

    @Test
    public void healthOrFuelAtZeroEndsOnStage5() throws Exception {
        Phone phone = Phone.launch();
        RaceScreen game = phone.startRace();
        // Health set to 0 mid-race ends on stage 5 with the rival as the winner.
        game.health = 0;
        Phone.waitFor("game over", () -> Phone.stage(game) == 5);
        assertTrue(game.rivalWon && !game.raceRunning);

        // Key -6 leaves the ended race, so startRace begins the next one from the main menu.
        phone.tap(-6);
        RaceScreen next = phone.startRace();
        Phone.waitFor("some speed", () -> next.speed > 0);
        // Fuel is set to 0 only once the car moves.
        next.fuel = 0;
        Phone.waitFor("game over", () -> Phone.stage(next) == 5);
        assertTrue(next.rivalWon && !next.raceRunning);
    }
}
