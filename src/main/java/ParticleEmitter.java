/*
 * Places roadside decoration at one track position at a time and draws it in perspective on both
 * sides of the road. update moves the position forward by 220 units each time game.progress passes
 * it, and picks one of two sprites. render projects the gap to a screen row with the same formula
 * as the cars and draws the sprite twice.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

class ParticleEmitter {
    private final RaceScreen game;
    private int position;
    private ScaledSprite[] images;
    private int[] imageWidths;
    private int[] imageHeights;
    private int currentIndex = 0, previousIndex, drawY;
    /**
     * Horizontal placement in half road widths from the row's left edge; -1 and 5 lie outside
     * lanes 1 and 3, which the cars use.
     */
    private int[] offsets = {-1, 5};
    /**
     * The second copy is drawn mirrored.
     */
    private int[] transforms = {0, DirectGraphics.FLIP_HORIZONTAL};
    private Random random;
    private int startPosition;
    ParticleEmitter(RaceScreen game, int startPosition) {
        this.game = game;
        this.startPosition = startPosition;
        images = new ScaledSprite[2];
        images[0] = game.laneSprite;
        images[ 1] = game.carSprite;
        imageWidths = new int[2];
        imageHeights = new int[2];
        for (int idx = 0; idx < 2; ++idx) {
            imageWidths[idx] = images[idx].width;
            imageHeights[idx] = images[idx].height;
        }
        position = startPosition;
        random = new Random();
    }


    void reset() {
        position = startPosition;
    }

    // Update decor in runtime
    public void update() {
        if (position < game.progress) {
            position += 220;
            previousIndex = currentIndex;
            // Values up to 10 pick sprite 1 unless the previous pick was sprite 1, so sprite 1
            // never appears at two spacings in a row.
            currentIndex = random.nextInt() & 100; 
            if (currentIndex <= 10 && previousIndex != 1) { 
                currentIndex = 1;
            } else {
                currentIndex = 0;
            }
        }
    }
    // Renders decor
    public void render(DirectGraphics graphics) {
        int gap = position - game.progress;
        if (gap < 0 || gap > 222) {
            return;
        }
        // Gap 0 maps to row 76 and gap 222 to row 0, which is skipped.
        drawY = (5776 - 25 * gap) / (76 + gap);
        if (drawY < 1 || drawY > 109) {
            return;
        }
        int imageWidth = (imageWidths[currentIndex] * game.perspectiveScale[drawY]) >> 16;
        int imageHeight = (imageHeights[currentIndex] * game.perspectiveScale[drawY]) >> 16;
        for (int imageIndex = 0; imageIndex < 2; ++imageIndex) {
            images[currentIndex].drawScaled(graphics, game.lineLeft[drawY] + (offsets[imageIndex] * game.lineWidth[drawY] - imageWidth) / 2, 94 + drawY - imageHeight, imageWidth, transforms[imageIndex]);
        }
    }
}
