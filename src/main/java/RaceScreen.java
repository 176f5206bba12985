/*
 * Runs one car race on a 176 by 208 canvas, from car choice through the countdown and the driving
 * to an end screen. A thread in run() calls update() about every 40 ms and repaints on every
 * second pass. keyPressed and keyReleased only set flags, which update() reads on its next tick.
 * Choosing a car calls initRace(), which loads images and builds the per-row road tables that
 * paint() draws from. The stage field picks what paint() shows: 0 to 2 draw the race and 3 to 5
 * draw end screens, and both update() and drawProgress() move it into the end range.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * RaceScreen - Main race gameplay screen
 * Handles 3D pseudo-perspective road rendering, player/AI physics,
 * scrolling, HUD, countdown animation, and race progression
 */
class RaceScreen implements Runnable {

    /**
     * Car-choice screen, painted and updated while inMenu is true and dropped once a car is
     * chosen.
     */
    StageBackground menu;
    /**
     * inMenu selects the car-choice screen, and suspended makes paint() draw nothing while
     * initRace() runs. assetsLoaded tells initRace() whether the road tables and stage images
     * already exist.
     */
    boolean inMenu, suspended, assetsLoaded;

    // Car names indexed by carIndex (0=ho,1=ma,2=mi,3=ni)
    final String[] carNames = {"\u672c\u7530", "\u9a6c\u81ea\u8fbe", "\u4e09\u83f1", "\u5c3c\u6851"};
    // Speed margin below the top speed for each car type
    final int[] speedMargins = {80, 80, 80, 30};
    // HUD indicator colors for each car type (RGB)
    final int[] carColors = {52224, 14632767, 16750848, 3342591};

    /**
     * Both are indexes 0..3 into carNames, topSpeeds, speedMargins and carColors, and loadImages()
     * picks rivalCar at random until it differs from playerCar.
     */
    int playerCar, rivalCar;
    /**
     * playerWon and rivalWon are set only through markPlayerWon and markRivalWon, so whichever is
     * set first stays set.
     */
    boolean playerWon, rivalWon, raceRunning, countdownActive, raceEnded;
    int countdownMs;          // countdown timer (counts down to 0)
    int levelIndex;           // current level index (0-2)
    int speedMargin;          // speed margin of the chosen car
    String lapTime;           // time string
    /**
     * Top speeds of 315, 260, 293 and 230 km/h for cars 0 to 3. Subtracting speedMargins gives the
     * pedal limits of 235, 180, 213 and 200.
     */
    final int[] topSpeeds = {230 + 85, 190 + 70, 210 + 83, 130 + 100};
    final Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    final FastFuriousMIDlet midlet;
    final Canvas canvas;
    /**
     * Shared by the road shake, the dust rotation and the choice of rivalCar.
     */
    Random random;

    /**
     * trackImage is composed in initRace() from roadTile and skyImage, and the other three are
     * loaded from resources.
     */
    Image startImage, trackImage, dustImage, finishImage;
    /**
     * Three lean frames of the player's car, indexed by the magnitude of leanIndex.
     */
    Image[] carFrames;
    Image skyImage, roadTile;
    /**
     * anchor 20 is Graphics.TOP | Graphics.LEFT, so every image and string is placed by its
     * top-left corner.
     */
    short carWidth, carHeight, anchor;
    /**
     * DirectGraphics rotation values for the boost dust, picked at random each frame by an index
     * of 0..3.
     */
    int[] rotations = {0, 90, 180, 270};

    // Road rendering
    int trackOffset;
    /**
     * scrollX is trackOffset >> 8 and stays within 0..384 because update() wraps trackOffset.
     */
    int scrollX;
    /**
     * A field rather than a local, so it serves as the row counter of every road loop in paint().
     */
    int drawRow;
    /**
     * Per-row 16.16 scale, lineWidth / 102, which drawProgress() uses to size the finish arrow.
     */
    int[] perspectiveScale;

    // Road geometry per screen row (left x, straight-road left x, half width, line thickness)
    int[] lineLeft, baseLeft, lineWidth, lineThickness;
    /**
     * Indexed as [dashPhase][screen row], with 20 phases by 100 rows, and filled once in
     * initRace().
     */
    boolean[][] roadDashes; // pattern: true=visible, false=gap
    int dashPhase; // scroll phase for dash alternation
    int dashAccum; // accumulator for dashPhase

    /**
     * leanIndex is -2..2 and steerAngle is the road bend of -19..19. steerAccum is steerAngle with
     * 8 fraction bits, turnIndex walks a steerTable row and turnTimer counts ticks until the next
     * entry.
     */
    int leanIndex, steerAngle, steerAccum, turnIndex, turnTimer;
    /**
     * Once set, update() stops refreshing lapTime.
     */
    boolean finished;

    // Road bend and steering tables
    int[] skewTable = {
        66300, 66810, 67320, 67830, 68340,
        68595, 68850, 68977, 69105, 69232,
        69360, 69487, 69615, 69742, 69870,
        69997, 70125, 70252, 70380, 70507
    };
    /**
     * One row per levelIndex, with nine target bend angles that update() steps through in turn.
     * Every entry lies within the ±19 clamp.
     */
    int[][] steerTable = {
        {0, 0, 3, 0, -2, 0, 2, -3, 0},
        {0, -5, 7, 0, 0, -7, 8, 8, 0},
        {0, 12, -12, 0, -12, 12, 0, -12, 12}
    };

    // Player physics
    int speedFixed, speed, boostTicks;
    short crashCount;
    /**
     * playerX is the centre x of the player's car and update() keeps it within 0..176. steerInput
     * is the held steering, clamped to ±2048.
     */
    short playerX, steerInput;
    /**
     * fuel starts at 2560000, so fuel >> 8 is 10000 and fills the 50 px bar.
     */
    int boostResumeSpeed, fuel;
    /**
     * distance carries 8 fraction bits, and progress = distance >> 8 is compared with
     * trackLengths.
     */
    int distance, progress;
    /**
     * Starts at 100, and update() ends the race once it is 0 or below.
     */
    short health;
    long startTime;

    /**
     * keyPressed sets these and keyReleased clears them, except accelerating, which keyReleased
     * leaves set.
     */
    boolean accelerating, braking, steerRight, steerLeft, useBoost;

    /**
     * Becomes true the first time update() runs with the canvas shown, and only after that does a
     * hidden canvas pause the game.
     */
    boolean started;
    /**
     * Read by run() and paint() and written from key handlers, hence volatile.
     */
    private volatile boolean paused;
    /**
     * run() loops only while this equals its own thread, so assigning a new thread or null ends
     * the old loop.
     */
    private volatile Thread gameThread;
    /**
     * Its parity picks which passes of run() repaint.
     */
    int frameCount;
    /**
     * update() and drawProgress() move it into 3..5, and keyPressed turns 3 into 1 and 4 into 2.
     */
    private int stage; // 0-2 race stages, 3-5 end screens
    private boolean active;
    private boolean dirty = false;

    /**
     * inMenu starts true, so paint() shows the menu until initRace() has built the road arrays and
     * sprites that the race branches need.
     */
    RaceScreen(FastFuriousMIDlet ref, Canvas canvas, int stage) {
        this.active = true;
        skyImage = null;
        roadTile = null;
        this.stage = stage;
        assetsLoaded = false;
        raceRunning = false; raceEnded = false;
        // At 40 ms per tick, 3000 ms gives 75 ticks before the car may move.
        countdownMs = 3000; lapTime = "0.00.00";
        anchor = 20; trackOffset = 0; scrollX = 0; dashPhase = 0; dashAccum = 0;
        // The first bend target holds until turnTimer drops below zero, which takes 257 running
        // ticks with speed above zero.
        leanIndex = 0; turnIndex = 0; turnTimer = 0x100; finished = false;
        speedFixed = 0; speed = 0; crashCount = 0; steerInput = 0;
        boostResumeSpeed = 200; fuel = 2560000; distance = 0;
        // The pedal starts pressed, so the car speeds up as soon as the countdown ends.
        health = 100; accelerating = true; braking = false;
        steerRight = false; steerLeft = false; useBoost = false;
        started = false; paused = false; gameThread = null; frameCount = 0;
        this.midlet = ref;
        this.canvas = canvas;
        menu = new StageBackground(ref);
        inMenu = true; suspended = false;
        random = new Random();
    }

    /**
     * Draws one frame from the current state. Every race section sits in its own try block, so an
     * exception skips only that section and the next one still draws.
     */
    public void paint(Graphics g) {
        // Full-screen clip first, so the menu is drawn unclipped.
        g.setClip(0, 0, 176, 208);
        // DirectGraphics is needed for the flipped and rotated images that the cars and dust use.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        try {
        if (inMenu) {
            menu.paint(g);
            return;
        }
        // initRace() sets suspended while it loads, and nothing is drawn until it clears it.
        if (suspended) {
            return;
        }
        g.setClip(0, 0, 176, 170); // fill road clip area with stage-specific color
        if (stage == 0) {
            g.setColor(145, 123, 86);
        } else if (stage == 1) {
            g.setColor(82, 45, 0);
        } else if (stage == 2) {
            g.setColor(41, 53, 69);
        }
        // Fills from y 94, the horizon where road rows start at 94 + drawRow. The clip stops the
        // fill at y 170.
        g.fillRect(0, 94, 176, 170);
        // tile road background (scrollX offset for smooth scroll)
        g.drawImage(trackImage, scrollX, 0, anchor);
        // trackImage repeats every 528 px, so the second copy one period left fills the screen's
        // left part whenever scrollX is above 0.
        g.drawImage(trackImage, scrollX - 528, 0, anchor);
        } catch (Exception e) { }
        // Cases 0 to 2 differ only in the road fill colour, and cases 3 to 5 are full-screen end
        // messages.
        switch (stage) {
            case 0: { // road drawing
                try {
                    // sign folds a left bend into a positive table index and mirrors the shift the
                    // rows take.
                    int sign = 1;
                    if (steerAngle < 0) sign = -1;
                    // skewTable has 20 entries, so this index relies on update() keeping
                    // steerAngle within -19..19.
                    int skew = skewTable[sign * steerAngle];
                    // 255 in 8.8 form is just under 1.0, and each row then grows it by the skew
                    // factor.
                    int shear = 255;
                    // A 0 or 1 px jitter of the road edges, drawn only while the car moves above
                    // 10 km/h in a running race.
                    int shake = 0;
                    g.setColor(255, 255, 255);

                    // Rows run from 75, the nearest at y 169, up to 1 at y 95, and row 0 is never
                    // drawn.
                    for (drawRow = 75; drawRow > 0; drawRow--) {
                        if (speed > 10 && raceRunning && !paused)
                            shake = random.nextInt() & 1;

                        // shear is a 16.16 fixed-point value. Each row from near (75) to far (1)
                        // multiplies it by skewTable[|steerAngle|]/65536, so the bend grows
                        // toward the horizon. With the straight-road entry 66300 the factor is
                        // about 1.012 per row, taking 255 to about 608 over 75 rows, a 2 px drift
                        // at the far end.
                        shear = (shear * skew) >> 16;
                        // For sign 1 this is shear >> 8, and for sign -1 it is 1 - (shear >> 8).
                        // With shear 257 on the first row, a right bend shifts the row by 1 and a
                        // left bend by 0.
                        int delta = sign * (shear >> 8) + 1 - (1 + sign) / 2;
                        // baseLeft holds each row's straight-road x and is set once in initRace.
                        // lineLeft is rebuilt from it every frame, so the bend never builds up
                        // between frames.
                        lineLeft[drawRow] = baseLeft[drawRow] + delta;

                        // Road surface: from the left edge less half the line thickness to past
                        // the right edge.
                        g.setColor(136, 136, 136);
                        g.drawLine(lineLeft[drawRow] - lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow,
                                   lineLeft[drawRow] + 2 * lineWidth[drawRow] + 2 + lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow);
                        g.setColor(255, 255, 255);
                        // Left white edge line, two pixels wide plus the row's thickness.
                        g.drawLine(lineLeft[drawRow] - lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow,
                                   lineLeft[drawRow] + 1 + lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow);

                        // Centre dash at lineLeft + lineWidth, drawn without shake. The current
                        // dashPhase decides which rows carry it.
                        if (roadDashes[dashPhase][drawRow]) {
                            g.drawLine(lineLeft[drawRow] + lineWidth[drawRow] - lineThickness[drawRow] / 2,
                                       94 + drawRow,
                                       lineLeft[drawRow] + lineWidth[drawRow] + lineThickness[drawRow] / 2,
                                       94 + drawRow);
                        }
                        // Right white edge line, starting one pixel right of lineLeft + 2 *
                        // lineWidth.
                        g.drawLine(lineLeft[drawRow] + 2 * lineWidth[drawRow] + 1 - lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow,
                                   lineLeft[drawRow] + 2 * lineWidth[drawRow] + 2 + lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow);
                    }
                } catch (Exception e) { }
                // The two scenery emitters draw after the road and before any car.
                try {
                    for (int k = 0; k < 2; k++)
                        sceneries[k].render(dg);
                } catch (Exception e) { }
                try {
                    for (int k = 0; k < 4; k++) {
                        // Entries 0..3 are the opponent cars and 4 is the rival. Entry 5 is the
                        // player, whose key is fixed at 0.
                        rankings[k][0] = cars[k].getDistance();
                        rankings[k][1] = k;
                    }
                    rankings[4][0] = rival.getDistance();
                    rankings[4][1] = 4;
                    rankings[5][0] = 0;
                    rankings[5][1] = 5;
                    // Sorted by key, largest first, so drawing in this order puts larger keys
                    // under smaller ones and the player over every entry with a larger key.
                    sortRankings(rankings, 6);

                    for (int k = 0; k < 6; k++) {
                        if (rankings[k][1] < 4)
                            cars[rankings[k][1]].render(dg);
                        else if (rankings[k][1] == 4)
                            rival.render(dg, g);
                        else
                            drawCar(dg);
                    }
                    // May switch stage to an end screen and repaint from inside this paint.
                    drawProgress(dg);

                    g.setClip(0, 0, 176, 208); // dashboard
                    g.setColor(0, 0, 0);
                    // Black dashboard strip from y 170 to the bottom.
                    g.fillRect(0, 170, 176, 208);
                    g.drawImage(finishImage, 60, 176, anchor);
                    g.setColor(0xfe9e22);
                    // A full tank gives 10000 * 50 / 10000 = 50 px, and half a tank gives 25 px.
                    g.fillRect(6, 179, ((fuel >> 8) * 50 / 10000), 8);
                    g.setColor(0x49bc1a);
                    // The width grows as health falls: 0 px at 100 and 25 px at 50.
                    g.fillRect(6, 190, ((100 - health) * 50 / 100), 8);
                    g.setColor(0x4699cb);
                    // The rival's bars use the same scales on the right-hand side.
                    g.fillRect(121, 179, ((rival.fuel >> 8) * 50 / 10000), 8);
                    g.fillRect(121, 190, ((100 - rival.health) * 50 / 100), 8);
                    g.setColor(0xff0000);
                    g.drawRoundRect(5, 178, 51, 9, 5, 5);
                    g.drawRoundRect(5, 190, 51, 9, 5, 5);
                    g.drawRoundRect(120, 178, 51, 9, 5, 5);
                    g.drawRoundRect(120, 190, 51, 9, 5, 5);

                    g.setColor(0xff0000);
                    // Red dots lit while the player's or rival's boost runs.
                    if (boostTicks > 0)   g.fillRoundRect(61,  178, 7, 7, 5, 5);
                    if (rival.boostTimer > 0) g.fillRoundRect(109, 178, 7, 7, 5, 5);

                    g.setFont(hudFont);
                    g.setColor(0, 0, 0);
                    // Each string is drawn black one pixel down and right, then yellow on top, to
                    // give a shadow. stringWidth right-aligns the speed so it ends at x 134 and x
                    // 133.
                    g.drawString("" + speed, 134 - hudFont.stringWidth("" + speed), 7, anchor);
                    g.drawString("Km/h", 136, 7, anchor);
                    g.drawString(lapTime, 7, 7, anchor);
                    g.setColor(0xffcc00);
                    g.drawString("" + speed, 133 - hudFont.stringWidth("" + speed), 6, anchor);
                    g.drawString("Km/h", 135, 6, anchor);
                    g.drawString(lapTime, 6, 6, anchor);

                    g.setColor(200, 200, 200);
                    // A grey 164 px track with the player's marker above and the rival's below.
                    g.fillRect(5, 27, 164, 3);
                    g.setColor(carColors[playerCar]);
                    // Marker x grows with progress. Halfway through the 15000-unit level 0, 7500 *
                    // 164 / 15000 = 82 puts it at x 87.
                    g.fillRect(5 + (distance >> 8) * 164 / trackLengths[levelIndex], 22, 5, 3);
                    g.setColor(carColors[rivalCar]);
                    g.fillRect(5 + (rival.z >> 8) * 164 / trackLengths[levelIndex], 32, 5, 3);

                    // countdownMs 2999..2000 shows 3, 1999..1000 shows 2 and 999..2 shows 1. From
                    // 1 downward the start image shows until update() clears countdownActive below
                    // -2000.
                    if (countdownActive) {
                        if (countdownMs > 1) {
                            midlet.fontRenderer.drawText(1, "" + (countdownMs / 1000 + 1), g, 82, 70);
                        } else g.drawImage(startImage, 52, 70, anchor);
                    }
                    // The winner's name is followed by a fixed word on the line below.
                    if (playerWon) {
                        midlet.fontRenderer.drawText(1, carNames[playerCar], g, 19, 70);
                        midlet.fontRenderer.drawText(1, "vince", g, 89, 87);
                    } else if (rivalWon) {
                        midlet.fontRenderer.drawText(1, carNames[rivalCar], g, 19, 70);
                        midlet.fontRenderer.drawText(1, "vince", g, 89, 87);
                    }
                } catch (Exception e) { }
                break;
            }
            // Same as stage 0 except for the road fill colour.
            case 1: {
                try { // road drawing
                    int sign = 1;
                    if (steerAngle < 0) sign = -1;
                    int skew = skewTable[sign * steerAngle];
                    int shear = 255;
                    int shake = 0;
                    g.setColor(255, 255, 255);

                    for (drawRow = 75; drawRow > 0; drawRow--) {
                        if (speed > 10 && raceRunning && !paused)
                            shake = random.nextInt() & 1;

                        shear = (shear * skew) >> 16;
                        int delta = sign * (shear >> 8) + 1 - (1 + sign) / 2;
                        lineLeft[drawRow] = baseLeft[drawRow] + delta;

                        // Stage 1 road colour.
                        g.setColor(79, 79, 79);
                        g.drawLine(lineLeft[drawRow] - lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow,
                                   lineLeft[drawRow] + 2 * lineWidth[drawRow] + 2 + lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow);
                        g.setColor(255, 255, 255);
                        g.drawLine(lineLeft[drawRow] - lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow,
                                   lineLeft[drawRow] + 1 + lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow);

                        if (roadDashes[dashPhase][drawRow]) {
                            g.drawLine(lineLeft[drawRow] + lineWidth[drawRow] - lineThickness[drawRow] / 2,
                                       94 + drawRow,
                                       lineLeft[drawRow] + lineWidth[drawRow] + lineThickness[drawRow] / 2,
                                       94 + drawRow);
                        }
                        g.drawLine(lineLeft[drawRow] + 2 * lineWidth[drawRow] + 1 - lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow,
                                   lineLeft[drawRow] + 2 * lineWidth[drawRow] + 2 + lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow);
                    }
                } catch (Exception e) { }
                try {
                    for (int k = 0; k < 2; k++)
                        sceneries[k].render(dg);
                } catch (Exception e) { }
                try {
                    for (int k = 0; k < 4; k++) {
                        rankings[k][0] = cars[k].getDistance();
                        rankings[k][1] = k;
                    }
                    rankings[4][0] = rival.getDistance();
                    rankings[4][1] = 4;
                    rankings[5][0] = 0;
                    rankings[5][1] = 5;
                    sortRankings(rankings, 6);

                    for (int k = 0; k < 6; k++) {
                        if (rankings[k][1] < 4)
                            cars[rankings[k][1]].render(dg);
                        else if (rankings[k][1] == 4)
                            rival.render(dg, g);
                        else
                            drawCar(dg);
                    }
                    drawProgress(dg);

                    g.setClip(0, 0, 176, 208); // dashboard
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 170, 176, 208);
                    g.drawImage(finishImage, 60, 176, anchor);
                    g.setColor(0xfe9e22);
                    g.fillRect(6, 179, ((fuel >> 8) * 50 / 10000), 8);
                    g.setColor(0x49bc1a);
                    g.fillRect(6, 190, ((100 - health) * 50 / 100), 8);
                    g.setColor(0x4699cb);
                    g.fillRect(121, 179, ((rival.fuel >> 8) * 50 / 10000), 8);
                    g.fillRect(121, 190, ((100 - rival.health) * 50 / 100), 8);
                    g.setColor(0xff0000);
                    g.drawRoundRect(5, 178, 51, 9, 5, 5);
                    g.drawRoundRect(5, 190, 51, 9, 5, 5);
                    g.drawRoundRect(120, 178, 51, 9, 5, 5);
                    g.drawRoundRect(120, 190, 51, 9, 5, 5);

                    g.setColor(0xff0000);
                    if (boostTicks > 0)   g.fillRoundRect(61,  178, 7, 7, 5, 5);
                    if (rival.boostTimer > 0) g.fillRoundRect(109, 178, 7, 7, 5, 5);

                    g.setFont(hudFont);
                    g.setColor(0, 0, 0);
                    g.drawString("" + speed, 134 - hudFont.stringWidth("" + speed), 7, anchor);
                    g.drawString("Km/h", 136, 7, anchor);
                    g.drawString(lapTime, 7, 7, anchor);
                    g.setColor(0xffcc00);
                    g.drawString("" + speed, 133 - hudFont.stringWidth("" + speed), 6, anchor);
                    g.drawString("Km/h", 135, 6, anchor);
                    g.drawString(lapTime, 6, 6, anchor);

                    g.setColor(200, 200, 200);
                    g.fillRect(5, 27, 164, 3);
                    g.setColor(carColors[playerCar]);
                    g.fillRect(5 + (distance >> 8) * 164 / trackLengths[levelIndex], 22, 5, 3);
                    g.setColor(carColors[rivalCar]);
                    g.fillRect(5 + (rival.z >> 8) * 164 / trackLengths[levelIndex], 32, 5, 3);

                    if (countdownActive) {
                        if (countdownMs > 1) {
                            midlet.fontRenderer.drawText(1, "" + (countdownMs / 1000 + 1), g, 82, 70);
                        } else g.drawImage(startImage, 52, 70, anchor);
                    }
                    if (playerWon) {
                        midlet.fontRenderer.drawText(1, carNames[playerCar], g, 19, 70);
                        midlet.fontRenderer.drawText(1, "vince", g, 89, 87);
                    } else if (rivalWon) {
                        midlet.fontRenderer.drawText(1, carNames[rivalCar], g, 19, 70);
                        midlet.fontRenderer.drawText(1, "vince", g, 89, 87);
                    }
                } catch (Exception e) { }
                break;
            }
            // Same as stage 0 except for the road fill colour.
            case 2: { // road drawing
                try {   
                    int sign = 1;
                    if (steerAngle < 0) sign = -1;
                    int skew = skewTable[sign * steerAngle];
                    int shear = 255;
                    int shake = 0;
                    g.setColor(255, 255, 255);

                    for (drawRow = 75; drawRow > 0; drawRow--) {
                        if (speed > 10 && raceRunning && !paused)
                            shake = random.nextInt() & 1;

                        shear = (shear * skew) >> 16;
                        int delta = sign * (shear >> 8) + 1 - (1 + sign) / 2;
                        lineLeft[drawRow] = baseLeft[drawRow] + delta;

                        // Stage 2 road colour.
                        g.setColor(48, 48, 48);
                        g.drawLine(lineLeft[drawRow] - lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow,
                                   lineLeft[drawRow] + 2 * lineWidth[drawRow] + 2 + lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow);
                        g.setColor(255, 255, 255);
                        g.drawLine(lineLeft[drawRow] - lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow,
                                   lineLeft[drawRow] + 1 + lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow);

                        if (roadDashes[dashPhase][drawRow]) {
                            g.drawLine(lineLeft[drawRow] + lineWidth[drawRow] - lineThickness[drawRow] / 2,
                                       94 + drawRow,
                                       lineLeft[drawRow] + lineWidth[drawRow] + lineThickness[drawRow] / 2,
                                       94 + drawRow);
                        }
                        g.drawLine(lineLeft[drawRow] + 2 * lineWidth[drawRow] + 1 - lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow,
                                   lineLeft[drawRow] + 2 * lineWidth[drawRow] + 2 + lineThickness[drawRow] / 2 + shake,
                                   94 + drawRow);
                    }
                } catch (Exception e) { }
                try {
                    for (int k = 0; k < 2; k++)
                        sceneries[k].render(dg);
                } catch (Exception e) { }
                try {
                    for (int k = 0; k < 4; k++) {
                        rankings[k][0] = cars[k].getDistance();
                        rankings[k][1] = k;
                    }
                    rankings[4][0] = rival.getDistance();
                    rankings[4][1] = 4;
                    rankings[5][0] = 0;
                    rankings[5][1] = 5;
                    sortRankings(rankings, 6);

                    for (int k = 0; k < 6; k++) {
                        if (rankings[k][1] < 4)
                            cars[rankings[k][1]].render(dg);
                        else if (rankings[k][1] == 4)
                            rival.render(dg, g);
                        else
                            drawCar(dg);
                    }
                    drawProgress(dg);

                    g.setClip(0, 0, 176, 208); // dashboard
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 170, 176, 208);
                    g.drawImage(finishImage, 60, 176, anchor);
                    g.setColor(0xfe9e22);
                    g.fillRect(6, 179, ((fuel >> 8) * 50 / 10000), 8);
                    g.setColor(0x49bc1a);
                    g.fillRect(6, 190, ((100 - health) * 50 / 100), 8);
                    g.setColor(0x4699cb);
                    g.fillRect(121, 179, ((rival.fuel >> 8) * 50 / 10000), 8);
                    g.fillRect(121, 190, ((100 - rival.health) * 50 / 100), 8);
                    g.setColor(0xff0000);
                    g.drawRoundRect(5, 178, 51, 9, 5, 5);
                    g.drawRoundRect(5, 190, 51, 9, 5, 5);
                    g.drawRoundRect(120, 178, 51, 9, 5, 5);
                    g.drawRoundRect(120, 190, 51, 9, 5, 5);

                    g.setColor(0xff0000);
                    if (boostTicks > 0)   g.fillRoundRect(61,  178, 7, 7, 5, 5);
                    if (rival.boostTimer > 0) g.fillRoundRect(109, 178, 7, 7, 5, 5);

                    g.setFont(hudFont);
                    g.setColor(0, 0, 0);
                    g.drawString("" + speed, 134 - hudFont.stringWidth("" + speed), 7, anchor);
                    g.drawString("Km/h", 136, 7, anchor);
                    g.drawString(lapTime, 7, 7, anchor);
                    g.setColor(0xffcc00);
                    g.drawString("" + speed, 133 - hudFont.stringWidth("" + speed), 6, anchor);
                    g.drawString("Km/h", 135, 6, anchor);
                    g.drawString(lapTime, 6, 6, anchor);

                    g.setColor(200, 200, 200);
                    g.fillRect(5, 27, 164, 3);
                    g.setColor(carColors[playerCar]);
                    g.fillRect(5 + (distance >> 8) * 164 / trackLengths[levelIndex], 22, 5, 3);
                    g.setColor(carColors[rivalCar]);
                    g.fillRect(5 + (rival.z >> 8) * 164 / trackLengths[levelIndex], 32, 5, 3);

                    if (countdownActive) {
                        if (countdownMs > 1) {
                            midlet.fontRenderer.drawText(1, "" + (countdownMs / 1000 + 1), g, 82, 70);
                        } else g.drawImage(startImage, 52, 70, anchor);
                    }
                    if (playerWon) {
                        midlet.fontRenderer.drawText(1, carNames[playerCar], g, 19, 70);
                        midlet.fontRenderer.drawText(1, "vince", g, 89, 87);
                    } else if (rivalWon) {
                        midlet.fontRenderer.drawText(1, carNames[rivalCar], g, 19, 70);
                        midlet.fontRenderer.drawText(1, "vince", g, 89, 87);
                    }
                } catch (Exception e) { }
                break;
            }
            // Each end screen clears to black and shows one fixed message. Stage 5 also follows an
            // empty tank or zero health from update().
            case 3: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xffff00);
                g.drawString("\u7b2c\u4e00\u5173\u7ed3\u675f", 48, 96, anchor);
                break;
            }
            case 4: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xffff00);
                g.drawString("\u7b2c\u4e8c\u5173\u7ed3\u675f", 48, 96, anchor);
                break;
            }
            case 5: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xffff00);
                g.drawString("\u6e38\u620f\u7ed3\u675f", 56, 96, anchor);
                break;
            }
        }
    }

    /**
     * Draws the player's car and, during a boost, its dust.
     */
    private void drawCar(DirectGraphics dg) {
        int lean = leanIndex;
        int transform = DirectGraphics.FLIP_HORIZONTAL;
        // A positive lean draws the frame mirrored and a negative lean draws it as stored, with
        // the frame chosen by the lean's magnitude.
        if (leanIndex < 0) {
            transform = 0;
            lean *= -1;
        }
        // Halving carWidth centres the car on playerX; its bottom sits on the dashboard top, y 170.
        dg.drawImage(carFrames[lean], playerX - carWidth / 2, 170 - carHeight, anchor, transform);

        // Car 0 gets two dust puffs and the others one. Each puff takes a fresh random rotation
        // every frame and shifts 2 px per lean step against the lean.
        if (boostTicks > 0 && !paused) {
            if (playerCar == 0) {
                dg.drawImage(dustImage, playerX - 14 - leanIndex * 2, 162, anchor, rotations[random.nextInt() & 3]);
                dg.drawImage(dustImage, playerX + 6 - leanIndex * 2, 162, anchor, rotations[random.nextInt() & 3]);
            } else {
                dg.drawImage(dustImage, playerX - 4 - leanIndex * 2, 162, anchor, rotations[random.nextInt() & 3]);
            }
        }
    }

    /**
     * One 40 ms game tick. The order is countdown, input, bend, scroll, sideways motion, fuel,
     * boost, distance, other objects and then the end checks. speed is taken again from speedFixed
     * after each step that changes it.
     */
    private void update() {
        if (inMenu) {
            menu.update();
        } else if (!suspended) {
            if (countdownActive) {
                // Matches the 40 ms frame length in run().
                countdownMs -= 40;
                if (countdownMs <= 0) {
                    raceRunning = true;
                    // startTime is reset on every tick from 0 down past -2000, so lapTime counts
                    // from the tick that ends the countdown, about 2 s after the car may move.
                    startTime = System.currentTimeMillis();
                }
                if (countdownMs < -2000) countdownActive = false;
            }
            if (raceRunning) {
                int maxSpeed = topSpeeds[playerCar];
                // speedFixed is speed in 1/256 km/h. The pedal adds 1.25 km/h per tick but stops
                // at topSpeeds minus speedMargin, e.g. 315 - 80 = 235 for car 0, and adds nothing
                // while braking. Only a boost reaches the full top speed.
                if (accelerating && !braking && speed < maxSpeed - speedMargin) {
                    // 320 / 256 = 1.25 km/h per tick.
                    speedFixed += 320;
                } else if (braking && speed > 0) {
                    // 2 km/h per tick, and braking also ends any running boost.
                    speedFixed -= 512;
                    boostTicks = 0;
                }
                // A held key moves steerInput by 128 per tick before the decay below.
                if (steerRight) steerInput += 128;
                if (steerLeft)  steerInput -= 128;
                // A boost needs more than 120 km/h and no boost running, and it uses up the
                // request.
                if (useBoost && boostTicks == 0 && speed > 120) {
                    boostResumeSpeed = speed;
                    boostTicks = 300;
                    useBoost = false;
                }
                if (steerInput > 2048)  steerInput = 2048;
                if (steerInput < -2048) steerInput = -2048;

                speed = speedFixed >> 8;
                // The bend eases toward the current target. At 160 km/h the step is 80 + 16 - 10 =
                // 86 per tick, so steerAngle moves one degree about every three ticks.
                if (steerAngle < steerTable[levelIndex][turnIndex]) {
                    steerAccum += speed / 2 + 16 - speed / 16;
                } else if (steerAngle > steerTable[levelIndex][turnIndex]) {
                    steerAccum -= speed / 2 + 16 - speed / 16;
                }
                // The timer counts down even at a standstill, but the next target is taken only
                // while moving. At 200 km/h each entry lasts 384 - 200 = 184 ticks.
                turnTimer--;
                if (turnTimer < 0 && speed > 0) {
                    turnTimer = 384 - speed;
                    turnIndex++;
                    // Each steerTable row has nine entries, so the bends repeat.
                    if (turnIndex == 9) turnIndex = 0;
                }
                steerAngle = steerAccum >> 8;
                // This clamp keeps |steerAngle| a valid skewTable index (0..19) for paint.
                if (steerAngle < -19) steerAngle = -19;
                if (steerAngle > 19)  steerAngle = 19;
                // The background scrolls against the bend. A bend of 10 at 200 km/h moves
                // trackOffset by 250, about one pixel per tick.
                trackOffset -= (steerAngle * speed) >> 3;

                while (trackOffset < 0)      trackOffset += 135168;
                while (trackOffset > 98304)  trackOffset -= 135168;
                // The loops above wrap by 135168 = 528 * 256, the period of the two trackImage
                // copies, and keep trackOffset within 0..98304 = 384 * 256.
                scrollX = trackOffset >> 8;
                // At 200 km/h this adds 1000 per tick, about four dash phases.
                dashAccum += speed * 5;
                dashPhase = dashAccum >> 8;
                // Twenty phases make one dash-and-gap cycle, so resetting to 0 continues the
                // pattern, and clearing dashAccum drops the leftover fraction.
                if (dashPhase >= 20) {
                    dashPhase = 0;
                    dashAccum = 0;
                }

                speed = speedFixed >> 8;
                playerX -= (steerAngle * speed) >> 10;
                // Held steering (steerInput, ±2048) moves the car sideways in proportion to
                // speed: 2048 at 200 km/h gives 6 * 120 / 100 = 7 px per tick. The curve term
                // above adds up to 5 px per tick of opposite sign to steerAngle.
                playerX += (120 * ((steerInput * speed) >> 16)) / 100;

                // Decay of 32 per tick, so a held key nets 96 per tick and a released one returns
                // from 2048 to 0 in 64 ticks.
                if (steerInput > 0) steerInput -= 32;
                if (steerInput < 0) steerInput += 32;
                // Lean 0..2 comes from steerInput, and 1024 or more gives full lean. The
                // arithmetic shift rounds down, so any negative input leans at least -1.
                leanIndex = steerInput >> 9;
                // Caps lean at the three stored frames.
                if (leanIndex > 2)  leanIndex = 2;
                if (leanIndex < -2) leanIndex = -2;

                // At either screen edge the car stops and loses 0x40 * levelIndex per tick:
                // nothing on level 0, 0.25 km/h on level 1 and 0.5 km/h on level 2.
                if (playerX <= 0) {
                    playerX = 0;
                    speedFixed -= 0x40 * levelIndex;
                }
                if (playerX >= 176) {
                    playerX = 176;
                    speedFixed -= 0x40 * levelIndex;
                }
                // Braking and the edge penalty must not leave a negative speed.
                if (speedFixed < 0) speedFixed = 0;
                speed = speedFixed >> 8;
                // Fuel drops by speed per tick, and by four times that during a boost. A full tank
                // at 200 km/h lasts 12800 ticks, about 512 s.
                if (speed > 0) {
                    fuel -= speed;
                    if (boostTicks > 0) fuel -= 3 * speed;
                }
                // An empty tank loses the race, jumps to the final end screen and drops the race
                // images.
                if (fuel < 0) {
                    speedFixed = 0; speed = speedFixed >> 8;
                    markRivalWon(); raceEnded = true; raceRunning = false;
                    stage = 5; releaseImages();
                }
                // The boost adds 3 km/h per tick while boostTicks is above 300 - (top -
                // boostResumeSpeed). For car 0 boosting at 200 that is 114 ticks, and any speed
                // above 315 is set back to 315.
                if (boostTicks > 0) {
                    boostTicks--;
                    if (boostTicks > 300 - (topSpeeds[playerCar] - boostResumeSpeed)) speedFixed += 768;
                    if (speed > topSpeeds[playerCar]) speedFixed = topSpeeds[playerCar] << 8;
                } else if (boostTicks == 0 && speed > boostResumeSpeed) {
                    speedFixed -= 256;
                }

                speed = speedFixed >> 8;
                // Once the speed meets boostResumeSpeed, that value moves up to the pedal limit
                // and the fall stops.
                if (boostResumeSpeed == speed) boostResumeSpeed = topSpeeds[playerCar] - speedMargin;
                // progress grows by speed / 40 per tick. At 200 km/h the 15000 units of level 0
                // take 3000 ticks, about 120 s.
                distance += (speed << 8) / 40;
                progress = distance >> 8;

                // The scenery and opponents move after the player each tick.
                for (int i = 0; i < 2; i++) sceneries[i].update();
                for (int i = 0; i < 4; i++) cars[i].update();

                rival.update();
                if (health <= 0) {
                    markRivalWon(); raceEnded = true; raceRunning = false;
                    stage = 5; releaseImages();
                }
                // After the race ends the car slows 4 km/h per tick. Once speed turns negative,
                // updates stop and the midlet's elapsed time is kept.
                if (raceEnded) {
                    boostTicks = 0; speedFixed -= 1024;
                    speed = speedFixed >> 8;
                    if (speed < 0) {
                        speed = 0; raceRunning = false;
                        midlet.bestTime = midlet.elapsedTime;
                    }
                }
                // Crossing the line wins only if the rival has not already been marked the winner.
                if (progress > trackLengths[levelIndex]) {
                    finished = true;
                    if (!rivalWon) { markPlayerWon(); raceEnded = true; }
                    else raceEnded = true;
                }
                if (!finished) {
                    lapTime = midlet.formatTime(System.currentTimeMillis() - startTime);
                }
            }
        }
    }

    /**
     * Game loop. Each pass updates when not paused and the canvas is shown, repaints on every
     * second pass and then waits out the rest of 40 ms.
     */
    public void run() {
        Thread myThread = Thread.currentThread();
        try {
            while (myThread == gameThread) {
                long start = System.currentTimeMillis();

                if (!paused) {
                    // A canvas hidden after play has begun pauses the game, and a later key press
                    // resumes it.
                    if (canvas.isShown()) {
                        if (!started)
                            started = true;
                        update();
                    } else if (started)
                        pause();
                }
                // Repainting every second pass gives about 12.5 frames a second. The menu is
                // repainted from keyPressed instead.
                if (canvas.isShown() && frameCount++ % 2 == 0 && !inMenu) {
                    canvas.repaint(0, 0, 176, 208);
                    // serviceRepaints returns only after the pending paint has run, so this thread
                    // does not update while that paint draws.
                    canvas.serviceRepaints();
                }
                long elapsed = System.currentTimeMillis() - start;
                // A pass that overruns 40 ms only yields before the next one.
                if (elapsed < 40) {
                    synchronized (this) { // sleep for the rest of the 40 ms frame
                        wait(40 - elapsed);
                    }
                } else
                    Thread.yield();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each call starts a new thread, and any older loop exits at its next check because gameThread
     * no longer matches it.
     */
    public synchronized void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * The loop ends after its current pass.
     */
    public synchronized void stop() {
        gameThread = null;
    }

    public void pause() { synchronized(this) { paused = true; } }
    public void resume() { synchronized(this) { paused = false; } }

    public Canvas getCanvas() { return canvas; }

    /**
     * Pauses and reports to the midlet whether a winner was decided.
     */
    void endRace() {
        if (!paused) pause();
        midlet.leaveRace(rivalWon || playerWon);
    }

    // Negative key codes are device keys: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key
    public void keyPressed(int keyCode) {
        if (inMenu) {
            // Key 5, fire or the left soft key confirms the car. suspended keeps paint() blank
            // while initRace() loads.
            if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6) {
                playerCar = menu.selectedCar; inMenu = false; suspended = true;
                menu.releaseImages(); menu = null; initRace();
            } else {
                int car = menu.selectedCar;
                // Left and right cycle the car, with wrapping, so 3 + 1 becomes 0 and 0 - 1
                // becomes 3.
                if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) car--;
                else if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) car++;
                if (car > 3) car = 0; else if (car < 0) car = 3;
                if (menu.selectedCar != car) {
                    menu.selectedCar = car;
                    if (canvas.isShown()) { canvas.repaint(0, 0, 176, 208); canvas.serviceRepaints(); }
                }
            }
            return;
        }
        // On the end screen of stage 0 or 1, once the car has stopped, a key records the race and
        // opens the car choice of the next stage, whose assets load afresh.
        if ((stage == 3 || stage == 4) && !raceRunning) {
            // Stage 3 becomes 1 and stage 4 becomes 2. Clearing assetsLoaded makes initRace() load
            // that stage's images and tables again.
            midlet.updateBestTime();
            stage -= 2; assetsLoaded = false; resetRace();
            canvas.repaint(0, 0, 176, 208);
            return;
        }
        // While paused, the first key only resumes play.
        if (paused && canvas.isShown()) { resume(); return; }

        // Up, left, right and keys 1 to 3 press the pedal, so steering with the arrow keys also
        // accelerates.
        if (keyCode == -1 || keyCode == -3 || keyCode == -4 || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3)
            accelerating = true;
        // Key 7 both brakes and steers left, while 9 steers right without braking.
        if (keyCode == -2 || keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM8)
            braking = true;
        if (keyCode == Canvas.KEY_NUM4 || keyCode == -3 || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM7)
            steerLeft = true;
        if (keyCode == Canvas.KEY_NUM6 || keyCode == -4 || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM9)
            steerRight = true;
        // The boost request waits for update() to find the conditions met.
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) useBoost = true;
    }

    /**
     * Any key release clears all held inputs, whichever key it was, but leaves the pedal pressed.
     */
    public void keyReleased(int keyCode) {
        braking = false;
        steerRight = false; steerLeft = false; useBoost = false;
    }

    /**
     * Loaded per stage in loadImages(), except rivalSprite, which is loaded for every race.
     */
    ScaledSprite carSprite, frontSprite, backSprite, rivalSprite, arrowSprite;
    ScaledSprite laneSprite;
    ParticleEmitter[] sceneries;
    OpponentCar[] cars;
    PlayerCar rival;
    /**
     * Each row holds a sort key and an object id. Ten rows are allocated and paint() sorts the
     * first six.
     */
    int[][] rankings;

    /**
     * Race lengths in progress units for each levelIndex.
     */
    final int[] trackLengths = {15000, 20000, 25000};

    /**
     * Sets rows from down to to inclusive, and does nothing when from is below to.
     */
    private void fillDashes(int row, int from, int to, boolean value) {
        for (int i = from; i >= to; i--) {
            roadDashes[row][i] = value;
        }
    }

    /**
     * Drops the stage images so they can be collected. drawProgress() follows its call with
     * System.gc().
     */
    private void releaseImages() {
        for (int i = 0; i < 3; i++) carFrames[i] = null;
        skyImage = null; roadTile = null; dustImage = null;
        finishImage = null; laneSprite = null; carSprite = null;
        arrowSprite = null; frontSprite = null; backSprite = null;
    }

    /**
     * Loads the player's three frames and picks the rival. It loads stage images only when
     * assetsLoaded is false, and always reloads the rival sprite.
     */
    private void loadImages() {
        carFrames = new Image[3];
        String[] folders = {"ho", "ma", "mi", "ni"};
        try {
            for (int i = 0; i < 3; i++)
                carFrames[i] = Image.createImage("/i/" + folders[playerCar] + "/" + (i + 1) + ".png");
        } catch (IOException e) { }
        carWidth = (short) carFrames[0].getWidth();
        carHeight = (short) carFrames[0].getHeight();
        speedMargin = speedMargins[playerCar];
        // nextInt() & 3 gives 0..3, and the loop repeats until the rival differs from the player.
        rivalCar = random.nextInt() & 3;
        while (rivalCar == playerCar) rivalCar = random.nextInt() & 3;
        try {
            if (!assetsLoaded) {
                if (stage == 0) {
                    skyImage = Image.createImage("/i/sf/pa.png");
                    laneSprite = new ScaledSprite(Image.createImage("/i/ar/la.png"));
                    carSprite = new ScaledSprite(Image.createImage("/i/ar/pa.png"));
                } else if (stage == 1) {
                    skyImage = Image.createImage("/i/sf/pa1.png");
                    laneSprite = new ScaledSprite(Image.createImage("/i/ar/la1.png"));
                    carSprite = new ScaledSprite(Image.createImage("/i/ar/pa1.png"));
                } else if (stage == 2) {
                    skyImage = Image.createImage("/i/sf/pa2.png");
                    laneSprite = new ScaledSprite(Image.createImage("/i/ar/la2.png"));
                    carSprite = new ScaledSprite(Image.createImage("/i/ar/pa2.png"));
                }
                roadTile = Image.createImage("/i/sf/ci.png");
                dustImage = Image.createImage("/i/fi/ni.png");
                finishImage = Image.createImage("/i/va/fd.png");
                startImage = Image.createImage("/i/sf/start.png");
                arrowSprite = new ScaledSprite(Image.createImage("/i/ar/ar.png"));
                if (stage == 0) {
                    frontSprite = new ScaledSprite(Image.createImage("/i/os/ta.png"));
                    backSprite = new ScaledSprite(Image.createImage("/i/os/fu.png"));
                } else if (stage == 1) {
                    frontSprite = new ScaledSprite(Image.createImage("/i/os/ta1.png"));
                    backSprite = new ScaledSprite(Image.createImage("/i/os/fu1.png"));
                } else if (stage == 2) {
                    frontSprite = new ScaledSprite(Image.createImage("/i/os/ta.png"));
                    backSprite = new ScaledSprite(Image.createImage("/i/os/fu1.png"));
                }
            }
            rivalSprite = new ScaledSprite(Image.createImage("/i/" + folders[rivalCar] + "/1.png"));
        } catch (IOException e) { }
    }

    /**
     * Builds everything the race branches of paint() need, then arms the countdown. It holds the
     * monitor, so run()'s timed wait cannot start meanwhile.
     */
    private synchronized void initRace() {
        loadImages();
        if (!assetsLoaded) {
            // A 527 by 94 mutable image. roadTile is drawn at every x offset from 0 to 526, and
            // then the sky at y 27.
            trackImage = Image.createImage(527, 94);
            Graphics tg = trackImage.getGraphics();
            for (int i = 0; i < 527; i++) tg.drawImage(roadTile, i, 0, anchor);
            tg.drawImage(skyImage, 0, 27, anchor);

            baseLeft = new int[110]; lineWidth = new int[110]; lineThickness = new int[110];
            lineLeft = new int[110]; perspectiveScale = new int[110];
            // In these rows the road centre is always x 87. Row 1 spans 66 to 110 with thickness
            // 1, and row 75 spans -33 to 209 with thickness 7 and scale 65536 * 120 / 102 = 77101.
            for (int i = 1; i < 76; i++) {
                baseLeft[i] = 67 - (i * 102 / 76);
                lineWidth[i] = 20 + (i * 102 / 76);
                lineThickness[i] = i * 8 / 76;
                if (i * 8 / 76 < 1) lineThickness[i] = 1;
                perspectiveScale[i] = 0x10000 * lineWidth[i] / 102;
            }
            // Rows 76..109 are never drawn but get lineLeft and lineWidth, and they copy row 75's
            // scale.
            for (int i = 76; i < 110; i++) {
                lineLeft[i] = 67 - (i * 102 / 76);
                lineWidth[i] = 20 + (i * 102 / 76);
                perspectiveScale[i] = perspectiveScale[75];
            }
            perspectiveScale[0] = perspectiveScale[1];

            // Each phase lays alternating 10-unit depth bands onto screen rows.
            roadDashes = new boolean[20][100];
            for (int row = 0; row < 20; row++) {
                boolean phase = true;
                int y3d = -row;
                // A depth z maps to row (3025 - 18z) / (55 + z): z 0 is row 55, 10 is row 43, 20
                // is row 35 and 165 is row 0. Phase r starts at z = -r, so higher phases move the
                // bands toward the viewer, and 20 phases equal one dash-and-gap pair.
                int from = (3025 - 18 * y3d) / (55 + y3d);
                while (y3d < 165) {
                    y3d += 10;
                    int next = (3025 - 18 * y3d) / (55 + y3d);
                    // Phase 0 first marks rows 55 down to 43 visible and then rows 43 down to 35
                    // as a gap. The shared boundary row takes the later band's value.
                    fillDashes(row, from, next, phase);
                    from = (3025 - 18 * y3d) / (55 + y3d);
                    phase = !phase;
                }
            }
            sceneries = new ParticleEmitter[2];
            for (int i = 0; i < 2; i++) sceneries[i] = new ParticleEmitter(this, 110 * i);
            cars = new OpponentCar[4];
            for (int k = 0; k < 2; k++) cars[k] = new OpponentCar(this, k, backSprite, 60, 3);
            for (int k = 2; k < 4; k++) cars[k] = new OpponentCar(this, k, frontSprite, 120, 1);
        } else {
            // Objects from an earlier build are reset rather than created again.
            for (int i = 0; i < 4; i++) cars[i].reset();
            for (int i = 0; i < 2; i++) sceneries[i].reset();
        }
        // A fresh rival is built each race with its own car's top speed and margin.
        rival = new PlayerCar(this, rivalSprite, topSpeeds[rivalCar], speedMargins[rivalCar]);
        playerX = 34;
        rankings = new int[10][2];
        levelIndex = midlet.levelIndex;
        midlet.bestTime = -1;
        // Clearing suspended lets paint() draw the race, and countdownActive starts the 3 s
        // countdown on the next tick.
        suspended = false; countdownActive = true; raceRunning = false; raceEnded = false;
        assetsLoaded = true;
    }

    /**
     * Returns to the car menu with the race values set as in the constructor. The next car choice
     * calls initRace() again.
     */
    void resetRace() {
        menu = new StageBackground(midlet); inMenu = true; suspended = false;
        trackOffset = 0; scrollX = 0; dashPhase = 0; dashAccum = 0;
        leanIndex = 0; turnIndex = 0; turnTimer = 0x100;
        speedFixed = 0; speed = 0; crashCount = 0; steerInput = 0;
        fuel = 2560000; distance = 0; health = 100;
        useBoost = false; started = false; paused = false;
        playerWon = false; rivalWon = false;
        countdownActive = false; raceRunning = false; raceEnded = false; finished = false;
        countdownMs = 3000; lapTime = "0.00.00"; boostTicks = 0;
        midlet.bestTime = -1; levelIndex = midlet.levelIndex;
    }

    // Sort rankings by first column descending using quicksort (recursive)
    private void sortRankings(int[][] arr, int size) {
        // Sorts rows 0..size-1 by column 0, largest first, and moves column 1 with them.
        quickSortRankings(arr, 0, size - 1);
    }

    /**
     * Partition sort in descending order. For keys 5, 9, 0 the pivot is 9: rows 0 and 1 swap, then
     * the right part 5, 0 is sorted, giving 9, 5, 0.
     */
    private void quickSortRankings(int[][] a, int lo, int hi) {
        int i = lo, j = hi;
        // The middle row's key is the pivot, and both scans stop on keys equal to it.
        int pivot = a[(lo + hi) / 2][0];
        while (true) {
            while (a[i][0] > pivot && i < hi) i++;
            while (pivot > a[j][0] && j > lo) j--;
            // Both columns swap together, so each id stays with its key.
            if (i <= j) {
                int tmp0 = a[i][0], tmp1 = a[i][1];
                a[i][0] = a[j][0]; a[i][1] = a[j][1];
                a[j][0] = tmp0;    a[j][1] = tmp1;
                i++; j--;
            }
            if (i > j) break;
        }
        if (lo < j) quickSortRankings(a, lo, j);
        if (i < hi) quickSortRankings(a, i, hi);
    }

    /**
     * The first call to either method decides the result for the race, and both record it in the
     * midlet's raceWon.
     */
    void markRivalWon() { if (!playerWon) { rivalWon = true; playerWon = false; midlet.raceWon = false; } }
    void markPlayerWon() { if (!rivalWon) { rivalWon = false; playerWon = true; midlet.raceWon = true; } }

    /**
     * Draws the finish arrow over the road as the line nears, and switches to the end screen just
     * before it.
     */
    void drawProgress(DirectGraphics dg) {
        int remaining = trackLengths[levelIndex] - progress;
        // Only the last 222 progress units count.
        if (remaining < 0 || remaining > 222) return;
        // With 222 units left the row is 0 and nothing is drawn. 100 units left gives row 17, and
        // 22 or fewer give 51 or more, which ends the stage.
        int row = (5576 - 25 * remaining) / (76 + remaining);
        System.out.println("xp:" + row);
        if (row < 1 || row > 50) {
            if (row > 50) {
                // Stages 0 and 1 go to their own end screens, and stage 2 goes to the final one.
                if (stage == 0) {
                    stage = 3; releaseImages();
                } else if (stage == 1) {
                    stage = 4; releaseImages();
                } else if (stage == 2) {
                    stage = 5; releaseImages();
                }
                // Collects the released images and then shows the end screen at once.
                System.gc();
                canvas.repaint(0, 0, 176, 208);
                canvas.serviceRepaints();
            }
            return;
        }
        // The arrow is 172 by 26 scaled to the row. At row 17 the scale 26985 gives 70 by 10,
        // centred 7 px in from that row's left edge.
        int spriteW = 172 * perspectiveScale[row] >> 16;
        int spriteH = 26 * perspectiveScale[row] >> 16;
        // Placed above the horizon at y 94, raised by its height plus a third of the row index.
        arrowSprite.drawScaled(dg, lineLeft[row] + (2 * lineWidth[row] - spriteW) / 2, 94 - spriteH - row / 3, spriteW, 0);
    }
}
