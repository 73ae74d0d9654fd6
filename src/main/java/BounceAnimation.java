/*
 * Plays an intro in which an image is cut into one-pixel rows that drop from above the screen,
 * sway sideways and settle at the vertical centre, after which the whole image is shown for a few
 * frames. The constructor sizes each per-row array to the image height and places row i at y = -i.
 * render is called once per frame and steps a state machine: state 0 moves rows until all have
 * stopped, states 1 and 2 show the assembled image, and render returns true when the animation is
 * over. releaseArrays frees the row arrays once render is done with them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BounceAnimation {

    int imageWidth;
    int imageHeight;
    int screenWidth = 0;
    int screenHeight;
    /**
     * Two slots, but only frames[0] is loaded and drawn.
     */
    Image[] frames = null;
    /**
     * Per-row arrays, all indexed by image row and of length imageHeight.
     */
    int[] xPositions;
    int[] speeds;
    int[] yPositions;
    /**
     * Sway bounds, 5 pixels either side of centerX, the x that centres the image.
     */
    int minX;
    int maxX;
    int centerX;
    /**
     * y where the image top sits when centred; restY equals it, and row i stops at groundY + i so
     * that the rows reassemble the image.
     */
    int groundY;
    int restY;
    /**
     * Counts hits on a sway bound; each entry starts at 0 from default array values.
     */
    int[] bounceCounts;

    /**
     * 0 means rows falling, 1 a short hold, 2 the final hold before render returns true.
     */
    int state = 0;
    int stateTimer = 0;

    public BounceAnimation(int width, int height) {
        frames = new Image[2];
        try {
            frames[0] = (GameUtil.loadImage("SL1.dat"));
        } catch (Exception e) {
        }
        imageWidth = frames[0].getWidth();
        imageHeight = frames[0].getHeight();
        this.xPositions = new int[imageHeight];
        this.speeds = new int[imageHeight];
        this.yPositions = new int[imageHeight];
        this.bounceCounts = new int[imageHeight];
        // Screen size
        screenWidth = width;
        screenHeight = height;
        // Ground y Pos
        groundY = screenHeight / 2 - imageHeight / 2;
        restY = groundY;
        // Initialize
        for (int i = 0; i < this.yPositions.length; i++) {
            // Staggered start: row i has groundY + 2i pixels to fall at 2 per frame, so upper rows
            // land first and the image builds from the top down.
            this.yPositions[i] = -i;
        }
        // Initialize
        for (int i = 0; i < this.xPositions.length; i++) {
            // Rows start 2 pixels right of centre, inside the ±5 sway range.
            this.xPositions[i] = screenWidth / 2 - imageWidth / 2 + 2;
        }
        // Initialize
        for (int i = 0; i < this.speeds.length; i++) {
            this.speeds[i] = 1;
        }
        minX = screenWidth / 2 - imageWidth / 2 - 5;
        maxX = screenWidth / 2 - imageWidth / 2 + 5;
        centerX = screenWidth / 2 - imageWidth / 2;
        state = 0;
    }

    /**
     * Frees the per-row arrays; render must not run afterwards, since every state reads
     * xPositions.
     */
    public void releaseArrays() {
        xPositions = null;
        speeds = null;
        yPositions = null;
        bounceCounts = null;
    }

    /**
     * Returns true only on the frame that ends state 2; the clip is always reset to the full
     * screen before returning.
     */
    public boolean render(Graphics g) {
        boolean quit = false;
        int stoppedCount = 0;
        switch (state) {
            case 0:
                // Each image row falls separately and swings between minX and maxX
                for (int i = xPositions.length - 1; i >= 0; i--) {
                    // A clip one pixel high at the row's own place, with the image drawn i pixels
                    // higher, shows only image row i there.
                    g.setClip(xPositions[i], yPositions[i], imageWidth, 1);
                    g.drawImage(frames[0], xPositions[i], yPositions[i] - i, 0);
                    // Sideways motion needs y > 0 and y < restY, so rows still above the top edge
                    // fall straight down.
                    if (yPositions[i] > 0) {
                        if (yPositions[i] < restY) {
                            xPositions[i] += speeds[i];

                            // On the first hit x is clamped to the bound; the next frame pushes x
                            // one step past it, the count exceeds 1, speed reverses and the count
                            // resets. With speed 1 and maxX 50: x reaches 50, is kept at 50, moves
                            // to 51, then speed becomes -1.
                            if (xPositions[i] >= maxX) {
                                bounceCounts[i]++;
                                if (bounceCounts[i] > 1) {
                                    speeds[i] *= -1;
                                    bounceCounts[i] = 0;
                                } else {
                                    xPositions[i] = maxX;
                                }
                            } else if (xPositions[i] <= minX) {
                                bounceCounts[i]++;
                                if (bounceCounts[i] > 1) {
                                    speeds[i] *= -1;
                                    bounceCounts[i] = 0;
                                } else {
                                    xPositions[i] = minX;
                                }

                            }
                        }
                    }
                    // At or below restY a row moves sideways only when it is on or past a bound,
                    // where it is clamped or turned and stepped once; a row between the bounds
                    // keeps its x.
                    if (yPositions[i] >= restY) {
                        if (xPositions[i] >= maxX) {
                            bounceCounts[i]++;
                            if (bounceCounts[i] > 1) {
                                speeds[i] *= -1;
                                bounceCounts[i] = 0;
                            } else {
                                xPositions[i] = maxX;
                            }
                            xPositions[i] += speeds[i];
                        } else if (xPositions[i] <= minX) {
                            bounceCounts[i]++;
                            if (bounceCounts[i] > 1) {
                                speeds[i] *= -1;
                                bounceCounts[i] = 0;
                            } else {
                                xPositions[i] = minX;
                            }
                            xPositions[i] += speeds[i];
                        }
                        if (xPositions[i] == centerX) {
                            xPositions[i] = centerX;
                        }
                        // Row i stops once its y reaches groundY + i, its place in the centred
                        // image; speed 0 ends both its falling and its sideways motion.
                        if (yPositions[i] >= groundY + i) {
                            speeds[i] = 0;
                        }

                    }
                    if (speeds[i] != 0) {
                        // Falls 2 pixels per frame while still moving.
                        yPositions[i] += 2;
                    }
                }


                for (int i = 0; i < this.speeds.length; i++) {
                    if (speeds[i] == 0) {
                        stoppedCount++;
                    }
                }
                // Once every row has stopped, the next call draws the hold state.
                if (stoppedCount >= this.speeds.length) {
                    this.state = 1;
                }

                break;
            case 1:
                // Whole image at row 0's final x; state 1 lasts two calls, until stateTimer passes
                // 1.
                g.drawImage(frames[0], xPositions[0], restY, 0);
                stateTimer++;
                if (stateTimer > 1) {
                    stateTimer = 0;
                    this.state = 2;
                }

                break;
            case 2:
                // stateTimer counts again from 0; the sixth call in this state resets it and makes
                // render return true.
                g.drawImage(frames[0], xPositions[0], restY, 0);
                switch (stateTimer) {
                    default:
                        stateTimer++;
                        if (stateTimer > 5) {
                            stateTimer = 0;
                            quit = true;
                        }
                        break;
                }

                break;
        }
        // Reset so that later drawing with g is not limited to the last one-pixel strip.
        g.setClip(0, 0, screenWidth, screenHeight);

        return quit;

    }
}
