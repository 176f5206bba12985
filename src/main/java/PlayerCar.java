/*
 * Drives a computer-controlled car that races the player, whose progress is game.distance and
 * whose screen position is game.playerX. Each update moves the car along z in 8-bit fixed point
 * and slides targetX to steer between lanes 1 and 3. The car slows and swerves for the opponent
 * cars and the player, boosts when the player is far enough ahead, and burns fuel. Reaching the
 * track length ahead of the player calls markRivalWon, and running out of fuel or health calls
 * markPlayerWon. Either one sets crashed, after which the car coasts to a stop but can still
 * collide with the player.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

class PlayerCar {
    private final RaceScreen game;
    private ScaledSprite sprite;
    private int spriteWidth, spriteHeight;
    private Random random;
    private int speed;
    int z;
    private int scaleIndex, offsetX, targetLane;
    int lane;
    private int targetX;
    private int widthFactor;
    int fuel,health;
    /**
     * Ticks left in the current boost; 0 means the car is not boosting.
     */
    int boostTimer; 
    private int boostSpeed;
    private int maxSpeed;
    private int speedMargin;
    private boolean crashed; 
    /**
     * How far, in units, the player must lead before a boost starts, for each levelIndex.
     */
    private int[] speedThresholds = {500, 200, 100};
    int screenX;
    PlayerCar(RaceScreen game, ScaledSprite sprite, int maxSpeed, int speedMargin) {
        z = 0;
        offsetX = 0;
        targetLane = 3;
        // targetX is the horizontal position in ninths of a half road width, so lane 3 is 27 and
        // lane 1 is 9; widthFactor is the divisor 9.
        targetX = 9;
        widthFactor = 9;
        // 10000 units of fuel in 8-bit fixed point.
        fuel = 2560000;
        health=100;
        boostTimer = 0;
        crashed = false;
        this.game = game;
        this.sprite = sprite;
        this.maxSpeed = maxSpeed;
        this.speedMargin = speedMargin;
        spriteWidth = this.sprite.width;
        spriteHeight = this.sprite.height;
        targetX = targetLane * 9;
        z = 0;
        this.speed = 0;
        random = new Random();
    }

    //  update player state
    public void update() {
        // After the race is decided, the car loses 10 speed per tick until it stops, but the
        // player can still hit it.
        if (crashed) {
            boostTimer = 0;
            checkPlayerCollision();
            if (this.speed > 0) {
                this.speed -= 10;
                if (this.speed < 0) {
                    this.speed = 0;
                }
                z += ((this.speed << 8) / 40);
            }
            return;
        }
        int gap = game.distance - z >> 8;
        // The lane comes from the car's x on row 74 at its current targetX, so it changes partway
        // through a slide between lanes.
        screenX = game.lineLeft[74] + (targetX * game.lineWidth[74] / widthFactor - spriteWidth) / 2;
        lane = laneOf(screenX);
        boolean hit = false;  
        for (int idx = 0; idx < 4; ++idx) {
            // The non-short-circuit | makes every check run each tick, because each check changes
            // speed, lane or health when there is contact.
            hit = (((hit | checkRivalCollision(idx)) | checkRivalPass(idx)));
        }
        hit = ((hit | checkPlayerAhead()) | checkPlayerCollision());
        // targetX moves one step per tick, so a full lane change from 27 to 9 takes 18 ticks.
        if (targetX < (targetLane * 9)) {
            ++targetX;
        } else if (targetX > (targetLane * 9)) {
            --targetX;
        }
        // Speeds up by 1 per tick, up to maxSpeed minus speedMargin, when nothing is in the way.
        if (!hit && this.speed < (maxSpeed - speedMargin)) {
            ++this.speed;
        }
        z += ((this.speed << 8) / 40);
        // A 300-tick boost starts when no boost is running, more than 3000 units of fuel remain,
        // and the player leads by more than the level's threshold; boostSpeed records the speed at
        // that moment.
        if (boostTimer <= 0 && fuel >> 8 > 3000 && gap > speedThresholds[game.levelIndex]) {
            boostTimer = 300;
            boostSpeed = this.speed;
        }
        if (boostTimer > 0) {
            boostTimer--;
            // Speed rises by 3 per tick only during the first ticks of the boost, fewer than
            // maxSpeed minus boostSpeed of them. Example: maxSpeed 200 and boostSpeed 150 add
            // speed while the timer is above 250, which is 49 ticks.
            if (boostTimer > (300 - (maxSpeed - boostSpeed))) {
                this.speed += 3;
            }
            if (this.speed > maxSpeed) {
            this.speed = maxSpeed+ speedMargin;
            }
        }
        // After the boost, speed falls by 1 per tick back to boostSpeed; once the two match,
        // boostSpeed is reset to maxSpeed minus speedMargin.
        if (boostTimer == 0 && this.speed > boostSpeed) {
             --this.speed;
        }
        if(boostSpeed == this.speed) boostSpeed = maxSpeed-speedMargin;
        if (this.speed > 0) {
            // Each tick burns fuel equal to the speed, plus (3 - levelIndex) times the speed while
            // boosting.
            fuel -= this.speed;
            if (boostTimer > 0) {
                fuel -= (3 - game.levelIndex) *this.speed;
            }
        }
        // With fuel below 0 the car stops for this tick, and the check below then ends the race.
        if (fuel  < 0) {
              this.speed =0;
        }
        if ((z >> 8) >= game.trackLengths[game.levelIndex] && game.distance < z) { 
            crashed = true;
            game.markRivalWon();
        }
        if (fuel <= 0 || health <=0) {
            crashed = true;
            game.markPlayerWon();
        }
    }

    
    //   renders player car
    public void render(DirectGraphics graphics, Graphics gc) {
        int gap = z - game.distance >> 8;
        if (gap < -10 || gap > 228) {
            return;
        }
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
        sprite.drawScaled(graphics, game.lineLeft[scaleIndex] + (targetX * game.lineWidth[scaleIndex] / widthFactor - scaleWidth) / 2, 94 + scaleIndex - scaleHeight, scaleWidth, 0);
        int exhaustX = game.lineLeft[scaleIndex] + (targetX * game.lineWidth[scaleIndex] / widthFactor - game.dustImage.getWidth()) / 2;
        int exhaustY = 94 + scaleIndex - game.dustImage.getHeight();
        if (boostTimer > 0) {
            // When game.rivalCar is 0, two puffs are drawn, spread apart by scaleIndex/75 so they
            // widen as the car gets closer; any other value draws one puff. Each puff uses a
            // random rotation from index 0 to 3.
            if(game.rivalCar==0){
                graphics.drawImage(game.dustImage, exhaustX-(8 * scaleIndex / 75), exhaustY, game.anchor, game.rotations[random.nextInt() & 3]);
                graphics.drawImage(game.dustImage, exhaustX+(12 * scaleIndex / 75), exhaustY, game.anchor, game.rotations[random.nextInt() & 3]); 
            }else{
                 graphics.drawImage(game.dustImage, exhaustX+1, exhaustY, game.anchor, game.rotations[random.nextInt() & 3]);
            }
        }
    }    
     //    returns collision state
    private boolean checkRivalCollision(int idx) {
        int relDistance = game.cars[idx].position - z >> 8;
        // When another car is -12 to 129 units ahead in the same lane, this car slows by 2, is
        // then kept at or above 120 (40 in lane 1), and heads for the other lane.
        if (relDistance > -13 && relDistance < 130 && game.cars[idx].lane == lane) {
            speed -= 2;
            int minimumSpeed = 120;
            if(lane == 1) minimumSpeed = 40;
            if (speed < minimumSpeed) {
                speed = minimumSpeed;
            }
            if (lane == 3) {
                targetLane = 1; 
            } else {
                targetLane = 3;
            }
            return true;
        }
        return false;
    }

    private boolean checkRivalPass(int idx) {
        int relDistance = game.cars[idx].position - z >> 8;
        if (relDistance > 7 && relDistance < 15 && game.cars[idx].lane == lane) {
            // The other car is pushed ahead by a quarter of this car's speed. This car's speed
            // then ends at the lane minimum of 120 or 40, and the car loses 4 - levelIndex health
            // and its boost.
            game.cars[idx].position += ((speed / 4 << 8));
            speed = -100;
            int minimumSpeed = 120;
            if(lane == 1) minimumSpeed = 40;
            if (speed < minimumSpeed) {
                speed = minimumSpeed;
            }
            health-=(4-game.levelIndex);
            boostTimer = 0;
            if(health <0) health = 0;
            return true;
        }
        return false;
    }
     //    helper functions
    private int laneOf(int x) {
        // An x of 88 or more is lane 3; anything less is lane 1.
        return (x / 88 >= 1) ? 3 : 1; 
    }

    // slows down when the player's car is just ahead in the same lane
    public boolean checkPlayerAhead() {
        int relDistance = game.distance - z >> 8;
        if (relDistance < 0 || relDistance >= 130) {
            return false;
        }
        // When the player is 0 to 129 units ahead in the same lane, this car slows by 2, down to
        // 0, and moves toward the other lane.
        if (laneOf(game.playerX) == lane) {
            speed -= 2;
            if (speed < 0) {
                speed = 0;
            }
            if (lane == 3) {
                targetLane = 1;
            } else {
                targetLane = 3;
            }
            return true;
        }
        return false;
    }

    // collision check with the player's car
    public boolean checkPlayerCollision() {
        int relDistance = z - game.distance >> 8;
        if (relDistance > 0 && relDistance < 15) {
            // scaleIndex is the row from the last render, capped at 75 so the width matches the
            // row where the comparison is made.
            if (scaleIndex > 75) {
                scaleIndex = 75;
            }
            int scaleWidth = (spriteWidth * game.perspectiveScale[scaleIndex]) >> 16;
            int distX = Math.abs(game.lineLeft[75] + (targetX * game.lineWidth[75] / widthFactor - scaleWidth) / 2 - game.playerX);
            if (distX < 55) { // screen position
                if (game.boostTicks > 0) {
                    game.boostTicks = 0; 
                }
                // When this car is 1 to 14 units ahead and within 55 pixels of the player, it
                // jumps 13 units forward. The player loses the boost, 30 units of speed (floored
                // at 0) and 3 health, and this car loses 1 health.
                z += 3328; 
                game.speedFixed -= 7680 ; 
                if (game.speedFixed < 0) {
                    game.speedFixed = 0;
                }
                game.speed = game.speedFixed>>8;
                game.health-=3;
                health--;
                if (game.health < 0)
                    game.health = 0;
                 if (health < 0)
                    health = 0;
                return true;
            }
        } else if (relDistance < -2 && relDistance > -7) {
            if (scaleIndex > 75) {
                scaleIndex = 75;
            }
            int scaleWidth = (spriteWidth * game.perspectiveScale[scaleIndex]) >> 16;
            int distX = Math.abs(game.lineLeft[75] + (targetX * game.lineWidth[75] / widthFactor - scaleWidth) / 2 - game.playerX);
            if (distX < 55) { 
                // When this car is 3 to 6 units behind, it drops back 20 units and loses 100
                // speed. The player gains 5 units of speed and loses 4 health, and this car loses
                // 4 - levelIndex health.
                z -= 5120; 
                game.speedFixed += 1280;
                game.speed = game.speedFixed >>8;
                this.speed -= 100;
                if (this.speed < 0) {
                    this.speed = 0;
                }
                game.health-=4;
                health-=(4-game.levelIndex);
                if (game.health < 0) {
                    game.health = 0;
                }
                if (health < 0) {
                    health = 0;
                }
                return true;
            }
        }
        return false;
    }

    int getDistance() {
        return z - game.distance >> 8;
    }
}
