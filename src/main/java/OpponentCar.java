/*
 * Moves one opponent car along the track and draws it in perspective, using fixed point with 8
 * fraction bits. RaceScreen supplies the player's distance, speed, health and the per-row road
 * tables. update moves the car forward, places it ahead again once it falls far behind, and then
 * checks for contact, which changes the state of both this car and the player. render and
 * getDistance work in whole track units: the position minus the player's distance, shifted down by
 * 8.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

/// 
/// Holds all data related to opponents
///
 class OpponentCar {
    private final RaceScreen game;
    private ScaledSprite sprite;
    // chassis dimensions
    private int spriteWidth, spriteHeight;
    private Random random;
     //   lane 1 or 3
    int lane;
    private int baseSpeed, speed;
    int position;
    private int spawnOffset;
    /**
     * Distance ahead of the player at which the car reappears, for each levelIndex; it is shorter
     * for a higher index.
     */
    private int[] spawnDistances = {1000, 700, 500};
    private int scaleIndex;
    // creates a new opponent instance
    OpponentCar(RaceScreen game, int idx, ScaledSprite sprite, int baseSpeed, int laneId) {
        this.sprite = sprite;
        this.game = game;
        this.baseSpeed = baseSpeed;
        speed = baseSpeed;
        if (laneId == 2) {
            laneId = 3;
        }
        lane = laneId;
        spriteWidth = sprite.width;
        spriteHeight = sprite.height;
        random = new Random();
        // Starts 300 to 1300 units along the track, in 8-bit fixed point.
        position = ((random.nextInt() & 1000) + 300) << 8;
    }
    // resets state to initial
    void reset() {
        speed = baseSpeed;
        position = ((random.nextInt() & 1000) + 300) << 8;
    }

     // updates state
    public void update() {

        // Each tick adds baseSpeed/40 units; for example, baseSpeed 80 adds 2 units, which is 512
        // in fixed point.
        position += ((baseSpeed << 8) / 40);
         // distance behind player
        if (position < game.distance - 51200) {
             // location respecting difficulty
            spawnOffset = (random.nextInt() & 0xff) + spawnDistances[game.levelIndex];
            // The addition happens before the shift, so the new position is the player's distance
            // in units plus the offset, converted back to fixed point.
            position = (game.distance >> 8) + spawnOffset << 8;
        }

        checkCollision();
    }
    // Renders car sprites
    public void render(DirectGraphics graphics) {
        int gap = position - game.distance >> 8;
        if (gap < -13 || gap > 228) {
            return;
        }
        // Maps the gap to a screen row: gap 0 gives row 76, gap 100 gives row 18, and gap 228
        // gives 0, which is skipped.
        scaleIndex = (5776 - 25 * gap) / (76 + gap);
        if (scaleIndex < 1 || scaleIndex > 109) {
            return;
        }
        int scaleWidth = (spriteWidth * game.perspectiveScale[scaleIndex]) >> 16;
        int scaleHeight = (spriteHeight * game.perspectiveScale[scaleIndex]) >> 16;
        if (scaleWidth > spriteWidth) {
            scaleWidth = spriteWidth;
            scaleHeight = spriteHeight;
        }
        // The car's bottom sits on row 94 plus scaleIndex, and its centre is lane/2 road widths
        // from the row's left edge.
        sprite.drawScaled(graphics, game.lineLeft[scaleIndex] + (lane * game.lineWidth[scaleIndex] - scaleWidth) / 2, 94 + scaleIndex - scaleHeight, scaleWidth, 0);
    }

    // checks for collision
    private void checkCollision() {
        int gap = position - game.distance >> 8;
        // With this car 8 to 14 units ahead in the player's lane, the car is pushed further ahead,
        // the player's boost ends and the player slows, and the player loses 4 health, clamped at
        // 0.
        if (gap > 7 && gap < 15 && isPlayerInLane()) {
            position += ((game.speed / 4) << 8);
            game.boostTicks = 0;
            game.speedFixed -= ((random.nextInt() & 50) + 50) << 8;
            if (game.speed < baseSpeed) {
                game.speedFixed = (baseSpeed << 8);
            }
            game.health -= 4;
            if (game.health < 0) {
                game.health = 0;
            }
        } else if (gap < -2 && gap > -7 && isPlayerInLane()) {
            position -= 5120;
            game.speedFixed += 5120;
            game.health -= 4;
            if (game.health < 0) {
                game.health = 0;
            }
        }
    }
    private boolean isPlayerInLane() {
        // Uses row 54 of the road tables; the player counts as being in this lane when within 50
        // pixels of the lane centre.
        int distX = Math.abs(game.lineLeft[54] + ((lane * game.lineWidth[54]) / 2) - game.playerX);
        return (distX < 50);
    }

    int getDistance() {
        return position - game.distance >> 8;
    }
}
