import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics mainGraphics;
    public static Sprite[] sprites;
    public static Random random = new Random();
    public static Image overlayImage;

    public static Graphics bufferGraphics;

    public static Image bgImage;
    public static Graphics bgGraphics;
    public static String[] texts;

    public static byte[] buffer;
    public static int[] itemIds;
    public static int frameCounter;
    public static int counterI;
    public static int frameTicks;
    public static int frameTick2;
    public static int counterX;


    public static byte[][] levelData2;


    public static int gameMode;
    public static byte octave;

    public static int[] state;
    public static int screenState;

    public static byte[][] byteTables;

    public static int[] bestScores;

    public static byte[][] animFrames;
    public static byte[] scorePoints;
    public static byte[][] frameSpeeds;
    public static byte[] bonusData;
    public static short[] bonusSpeeds;
    public static Graphics screenGraphics;

    public static int heldKeys, pressedKeys, heldKeys2, heldKeys3;

    public static boolean needsRedraw, dirty;

    public static final void drawSpeechBubble(Graphics graphics, String text, int speakerId, boolean lowButton, int x, int y,
                                               int side, int charsPerRow, int treeState) {
        // bubble width
        int textH;
        int bx;
        if (sprites[speakerId].layoutText(null, text, 0, 0, charsPerRow, -1, -1, 20, 3, true) == 1) {
            sprites[speakerId].measureText(text);
            // The 6 adds a 3-pixel margin on each side, matching the textH - 6 used when drawing
            // the text.
            textH = Sprite.textWidth + 6;
        } else {
            textH = charsPerRow + 6;
        }
        int by;
        // bubble height
        int boxH2 = sprites[speakerId].layoutText(null, text, 0, 0, charsPerRow, -1, -1, 20, 1, true) + 6;
        // A low bubble sits above y and keeps a 4-pixel gap to the bottom edge at 204.
        if (lowButton) {
            by = clampInt(y - (boxH2 + 4), 0, 204 - boxH2 - 4);
        } else {
            y += 4;
            by = clampInt(y, 4, 204 - boxH2);
        }
        // flip to avoid right border
        boolean flipX;
        if (treeState == 1) {
            flipX = true;
        } else if (treeState == 2) {
            flipX = false;
        } else {
            // A treeState of 1 forces the bubble left and 2 forces it right. Otherwise it flips
            // only when it would pass x 173.
            flipX = x + side + textH > 173;
        }
        bx = flipX ? x - side - textH : x + side;
        // draw bubble background
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(bx, by, textH, boxH2);
        graphics.setColor(0);
        graphics.drawRect(bx, by, textH, boxH2);
        // draw tail
        sprites[4].drawFrame(graphics, lowButton ? 0 : 1, flipX ? bx + textH : bx, lowButton ? by + boxH2 : by, flipX ? 1 : 0, 0, 0);
        sprites[speakerId].layoutText(graphics, text, bx + (textH >> 1), by + (boxH2 >> 1), textH - 6, -1, -1, 3, 0, true);
    }

    public static final String padNumber(int isVideo, int numberOfDigits) {
        String str = "" + isVideo;
        int idx = str.length();
        // Pads on the left to numberOfDigits and never truncates. For example, (7, 3) gives "007".
        while (idx++ < numberOfDigits) {
            str = "0" + str;
        }
        return str;
    }

    static final void collectGarbage() {
        System.gc();
    }

    public static final void onPhase(int phase) {
        if (phase == 0) {
            // Layout of this array: track segments sit in a ring of ten 4-int entries at 71..110,
            // and enemy slots start at 111 with 11 ints each, so the two blocks must not overlap.
            state = new int[591];
            // Each octave owns 31 unsigned config bytes in levelData2[4]. Values shifted << 8
            // become 8.8 fixed point.
            state[6] = (levelData2[4][0 + 31 * octave] & 0xFF) * 10;
            state[7] = (levelData2[4][1 + 31 * octave] & 0xFF) * 1000;
            state[8] = (levelData2[4][2 + 31 * octave] & 0xFF) * 10;
            state[9] = (levelData2[4][3 + 31 * octave] & 0xFF) * 10;
            state[19] = (levelData2[4][4 + 31 * octave] & 0xFF) << 8;
            state[20] = levelData2[4][5 + 31 * octave] & 0xFF;
            state[21] = (levelData2[4][6 + 31 * octave] & 0xFF) << 8;
            state[22] = (levelData2[4][7 + 31 * octave] & 0xFF) << 8;
            for (int min = 0; min < 3; min++) {
                state[57 + min] = levelData2[4][8 + min + 31 * octave] & 0xFF;
            }
            state[23] = levelData2[4][11 + 31 * octave] & 0xFF;
            state[24] = levelData2[4][12 + 31 * octave] & 0xFF;
            state[26] = levelData2[4][13 + 31 * octave] & 0xFF;
            state[27] = levelData2[4][14 + 31 * octave] & 0xFF;
            state[28] = levelData2[4][15 + 31 * octave] & 0xFF;
            state[29] = levelData2[4][16 + 31 * octave] & 0xFF;
            for (int min = 0; min < 3; min++) {
                state[68 + min] = levelData2[4][17 + min + 31 * octave] & 0xFF;
            }
            state[53] = state[68];
            for (int min = 0; min < 8; min++) {
                // Bytes 20..27 equal to 1 build the type mask state[34] that spawnEnemies2 draws
                // from. Bytes 28..30 build state[35] the same way.
                if ((levelData2[4][20 + min + 31 * octave] & 0xFF) == 1) state[34] |= 1 << min;
            }
            for (int min = 0; min < 3; min++) {
                if ((levelData2[4][28 + min + 31 * octave] & 0xFF) == 1) state[35] |= 1 << min;
            }
            // Bytes 310 and 311 are shared by all octaves.
            state[36] = (levelData2[4][310] & 0xFF) << 8;
            state[37] = (levelData2[4][311] & 0xFF) << 8;
            generateTrack();
            sprites[21].setAnimation(6, 0, true);
            state[10] = state[57];
            sprites[22].setAnimation(1, 0, false);
            state[14] = state[6] >> 1;
            state[15] = bonusSpeeds[state[11]];
            // The camera x keeps the player 88 pixels in, half the 176-pixel width.
            state[1] = state[14] - 88;
            state[2] = 0;
            state[13] = state[19];
            state[25] = state[2];
            state[0] = 1;
            state[38] = -1;
            state[40] = 5;
            // cache the background tile image
            if (bgImage == null) {
                // The tile image is made once and kept across rounds until phase 3 clears it.
                bgImage = Image.createImage(frameCounter, counterI);
                bgGraphics = bgImage.getGraphics();
                sprites[21].drawFrame(bgGraphics, 2, 0, 0, 0, 0, 0);
            }
            screenState = 7;
        }
        if (phase == 1) {
            if (screenState == 9) {
                int status = -1;
                if (state[0] == 1 || state[0] == 4) {
                    if (state[0] == 1) applyPhysics();
                    checkGroundHit();
                    spawnEnemies2();
                    updateEntities();
                    updatePlayer();
                    // During state 4 physics is frozen. When the animation ends, play resumes with
                    // y placed relative to the camera.
                    if (state[0] == 4) {
                        if (sprites[22].isAnimationDone(1)) {
                            state[15] = state[2] + bonusSpeeds[state[11]];
                            state[0] = 1;
                            tickTimer(true);
                            addScore(false, 0);
                            playSound(-1, 0);
                        }
                    }
                    // These counters keep running below zero, and the cooldown checks rely on the
                    // negative values.
                    state[38]--;
                    state[42]--;
                    state[43]--;
                    state[5]--;
                    if (state[38] > 0) {
                        // While state[38] is positive, the offset alternates +4 and -4 each tick
                        // to shake the view.
                        state[39] = 4 * (state[38] % 2 == 0 ? 1 : -1);
                    } else {
                        state[39] = 0;
                    }
                } else if (state[0] == 7) {
                    // Post-decrement: a value of N holds this state for N + 1 ticks.
                    if (state[54]-- == 0) {
                        state[0] = 1;
                    }
                } else if (state[0] == 2 || state[0] == 5) {
                    state[41] = state[0] == 2 ? 0 : 1;
                    state[0] = 6;
                    playSound(state[41] == 0 ? -1 : -1, 0);
                } else if (state[0] == 3) {
                    status = sprites[25].getAnimation(4);
                    boolean isDancing = sprites[25].isAnimationDone(4);
                    if (status == 2 && isDancing) {
                        sprites[25].setAnimation(4, 3, false);
                        state[56] = 1;
                        playSound(15, 0);
                    } else if (status == 3 && isDancing) {
                        state[41] = 1;
                        state[0] = 6;
                        playSound(-1, 0);
                    }
                } else if (state[0] == 6) {
                    if (gameMode == 2) {
                        startGame(updateBestScore(0, state[10]));
                    } else {
                        startGame(state[41] == 0);
                    }
                }
            }
            updateGame();
        }
        if (phase == 2) {
            if (screenState != 17 || needsRedraw) {
                Graphics screen = screenGraphics;
                // Animations do not advance while the state is 7.
                int min = state[0] != 7 ? 1 : 0;
                int isVideo = state[1];
                int view = state[2];
                // A positive modulo keeps the tile offset in 0..size-1 even for negative camera
                // values. For example, -5 with size 16 gives 11.
                int segments = (isVideo % frameCounter + frameCounter) % frameCounter;
                int idx = (view % counterI + counterI) % counterI;
                // tile the background image over the play area
                int i;
                // Two extra tiles cover partial tiles at both edges.
                int flags = 176 / frameCounter + 2;
                int n22 = 179 / counterI + 2;
                screen.setClip(0, 25, 176, 179);
                for (int artistCard = 0; artistCard < n22; artistCard++) {
                    for (i = 0; i < flags; i++) {
                        screen.drawImage(bgImage, -segments + i * frameCounter, -idx + artistCard * counterI + 25, 0);
                    }
                }
                rebuildDrawOrder();
                drawEntities(screen, 0);
                drawEntities(screen, 1);
                // Markers above the player are drawn before it and the rest after it, so rows
                // nearer the bottom overlap the player.
                drawTrackMarkers(screen, false);
                int depth = state[14] - state[1];
                int setId = state[15] - state[2];
                if (state[0] == 1 || state[0] == 4 || state[0] == 7) {
                    sprites[22].drawAnimation(screen, 1, depth + state[39], setId + state[39], 0, 0, 0);
                    if (min != 0) {
                        sprites[22].advanceAnimation(1, dirty);
                    }
                    if (state[5] > 0 && state[4] != 0) {
                        String key = state[4] > 0 ? "+" + state[4] : "-" + -state[4];
                        sprites[1].setPalette(state[4] == scorePoints[0] ? 1 : 2);
                        // The offset grows by 3 pixels each tick as state[5] counts down.
                        sprites[1].drawString(screen, key, depth, setId - bonusData[state[11]] - (5 - state[5]) * 3, 3);
                    }
                    if (state[0] == 4) {
                        sprites[22].drawAnimation(screen, 2, depth + state[39], setId + state[39], 0, 0, 0);
                        if (min != 0) {
                            sprites[22].advanceAnimation(2, dirty);
                        }
                        sprites[24].drawFrame(screen, 5, state[111 + state[49] * 11 + 6] - state[1] + state[39], state[111 + state[49] * 11 + 7] - state[2] + state[39], 0, 0, 0);
                    }
                    // state[82] is the start row of ring entry 2.
                    if (state[2] < state[82] && state[0] != 4) {
                        sprites[26].drawFrame(screen, 1, depth + state[39] - bonusData[state[11]], setId + state[39] - (bonusData[state[11]] >> 1), 0, 0, 0);
                        sprites[26].drawFrame(screen, 0, depth + state[39] + bonusData[state[11]], setId + state[39] - (bonusData[state[11]] >> 1), 0, 0, 0);
                    }
                }
                drawEntities(screen, 2);
                drawTrackMarkers(screen, true);
                if (!sprites[25].isAnimationDone(3)) {
                    sprites[25].drawAnimation(screen, 3, state[47] - state[1] + state[39], state[48] - state[2] + state[39], 0, 0, 0);
                    if (min != 0) {
                        sprites[25].advanceAnimation(3, dirty);
                    }
                }
                if (state[0] == 3) {
                    sprites[25].drawAnimation(screen, 4, depth + state[39], setId + state[39], 0, 0, 0);
                    if (min != 0) {
                        sprites[25].advanceAnimation(4, dirty);
                    }
                }
                if (state[56] == 1) {
                    sprites[25].drawFrame(screen, 12, depth + state[39], setId + state[39], 0, 0, 0);
                }
                screen.setClip(0, 0, 176, 204);
                int idx2 = 0;
                if (gameMode != 2) {
                    screen.setColor(0);
                    screen.fillRect(0, 0, 176, 25);
                } else {
                    screen.setColor(0);
                    screen.fillRect(0, 0, 176, 25);
                }
                // A single remaining icon is animated. Otherwise the icons are drawn 12 pixels
                // apart.
                if (state[40] == 1) {
                    sprites[21].drawAnimation(screen, 6, 5, 5, 0, 0, 0);
                    if (min != 0) {
                        sprites[21].advanceAnimation(6, dirty);
                    }
                } else {
                    for (i = 0; i < state[40]; i++) {
                        sprites[21].drawFrame(screen, 0, 5 + 12 * i, 5, 0, 0, 0);
                    }
                }
                // score header
                if (gameMode == 2) {
                    sprites[1].drawString(screenGraphics, "~1" + state[10] + "~" + 0 + "/" + "~" + 2 + bestScores[0], 165, 13, 10);
                } else {
                    sprites[1].drawString(screenGraphics, "~0" + texts[128] + " ~" + 2 + state[23], 165, 13, 10);
                }
                // progress bar with the player's marker
                if (gameMode != 2) {
                    screen.setColor(0);
                    screen.drawRect(157, 30, 5, 160);
                    screen.setColor(16776960);
                    screen.fillRect(158, 31, 4, 159);
                    int y;
                    // Maps progress onto the 160-pixel bar, clamped to its bottom at 190. For
                    // example, halfway gives 110.
                    i = 30 + state[15] * 160 / state[7];
                    if ((y = i) > 190) {
                        y = 190;
                    }
                    sprites[25].drawFrame(screen, 14, 159, 190, 0, 0, 0);
                    sprites[25].drawFrame(screen, 15 + state[11], 159, y, 0, 0, 0);
                    sprites[2].drawString(screen, "" + state[10], 160, y, 3);
                }
            }
            renderScene(screenGraphics);
        }
        if (phase == 3) {
            // Drops the round's data so it can be reclaimed.
            state = null;
            bgImage = null;
            bgGraphics = null;
        }
    }

    public static final void applyPhysics() {
        state[16] = state[14];
        state[17] = state[15];
        // Input is ignored for the ticks after a wall or enemy hit, while state[42] is still
        // positive.
        int slot = state[0] == 2 || state[42] > 0 ? 1 : 0;
        if (slot != 0) {
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
        }
        int t = 0;
        // The first mask accelerates toward negative x and the second toward positive x. Each push
        // applies only while the speed is below the cap state[21].
        if ((heldKeys3 & 32784) != 0 && state[12] > -state[21]) {
            t = -state[36];
        } else if ((heldKeys3 & 65600) != 0 && state[12] < state[21]) {
            t = state[36];
        }
        if (t != 0) {
            // Pushing the same way as the current speed adds three times the step. Pushing against
            // it, or from rest, adds one step.
            state[12] += state[12] * t > 0 ? t * 3 : t;
        } else if (state[12] != 0) {
            state[12] += (state[12] > 0 ? -1 : 1) * state[37];
        }
        if (state[12] > state[21]) {
            state[12] = state[21];
        } else if (state[12] < -state[21]) {
            state[12] = -state[21];
        }
        // Negative vertical speed recovers four times faster than positive speed builds.
        state[13] += state[13] < 0 ? state[20] << 2 : state[20];
        if (state[13] > state[22]) {
            state[13] = state[22];
        }
        // Speeds are 8.8 fixed point, so >> 8 yields whole pixels per tick. For example, 384 moves
        // 1 pixel and the fraction is dropped.
        state[14] += state[12] >> 8;
        state[15] += state[13] >> 8;
        int mode = 0;
        // A new pose is chosen only after the current animation ends, so the hit animation plays
        // out in full.
        if (sprites[22].isAnimationDone(1)) {
            if (state[12] == 0) {
                sprites[22].setAnimation(1, 0 + state[11], false);
            } else if (state[12] < 0) {
                sprites[22].setAnimation(1, 9 + state[11], false);
            } else {
                sprites[22].setAnimation(1, 6 + state[11], false);
            }
        }
        // The round ends once the player falls below the visible area. With state[10] at or above
        // state[23] the state becomes 2, otherwise 5.
        if (gameMode != 2 && state[15] > state[2] + 204 + 4 * bonusData[state[11]]) {
            state[0] = state[10] >= state[23] ? 2 : 5;
        }
    }

    public static final void generateTrack() {
        int slot = 0;
        state[71] = 1;
        // Masking off the sign bit keeps the modulo non-negative. The result lies in
        // state[8]..state[9] inclusive.
        state[72] = (random.nextInt() & 2147483647) % (state[9] - state[8] + 1) + state[8];
        state[73] = 0;
        state[74] = 0;
        for (int j = 1; j < 10; j++) {
            generateSegment(j);
        }
        state[46] = 0;
    }

    public static final void generateSegment(int i) {
        // Wrapping adds 10 only once, so i must be at least -10.
        if (i < 0) {
            i += 10;
        }
        int i2;
        if ((i2 = i - 1) < 0) {
            i2 += 10;
        }
        state[71 + i * 4 + 0] = (random.nextInt() & 2147483647) % 3 + 0;
        state[71 + i * 4 + 1] = (random.nextInt() & 2147483647) % (state[9] - state[8] + 1) + state[8];
        // Each segment starts at the x where the previous one ended: previous x plus (slope - 1) *
        // length / 3. For example, previous x 0, slope value 2 and length 60 give 20.
        state[71 + i * 4 + 2] = state[71 + i2 * 4 + 2] + (state[71 + i2 * 4 + 0] - 1) * state[71 + i2 * 4 + 1] * 20 / 60;
        // Segments are contiguous: this start row is the previous start row plus the previous
        // length.
        state[71 + i * 4 + 3] = state[71 + i2 * 4 + 3] + state[71 + i2 * 4 + 1];
    }

    public static final void checkGroundHit() {
        int slot = segmentHeightAt(state[15] - bonusData[state[11]]);
        boolean hit = false;
        // The walls are at the segment x and at that x plus the track width state[6], with the
        // ball radius bonusData[state[11]]. A hit pushes the player 7 pixels inside and sets full
        // speed away from the wall.
        if (state[14] - bonusData[state[11]] < slot) {
            hit = true;
            state[14] = slot + bonusData[state[11]] + 7;
            state[12] = state[21];
            state[47] = slot;
        } else if (state[14] + bonusData[state[11]] > slot + state[6]) {
            hit = true;
            state[14] = slot + state[6] - bonusData[state[11]] - 7;
            state[12] = -state[21];
            state[47] = slot + state[6];
        }
        if (hit) {
            sprites[22].setAnimation(1, 3 + state[11], false);
            state[13] = state[13] >> 1;
            state[38] = 10;
            state[42] = 10;
            // The timer penalty and sound apply at most once per 25-tick cooldown.
            if (state[43] < 0) {
                tickTimer(false);
                state[43] = 25;
                playSound(14, 0);
            }
            state[48] = state[15] - bonusData[state[11]];
            sprites[25].setAnimation(3, 4, false);
        }
    }

    public static final int findSegmentIndex(int row) {
        for (int idx = 0; idx < 10; idx++) {
            int i2;
            if ((i2 = idx + 1) >= 10) {
                i2 -= 10;
            }
            // An entry whose successor starts at a lower row can never match. When no entry covers
            // the row, the result is -1.
            if (row >= state[71 + idx * 4 + 3] && row < state[71 + i2 * 4 + 3]) return idx;
        }
        return -1;
    }

    public static final int segmentHeightAt(int y) {
        int result = findSegmentIndex(y);
        // Left wall x at row y uses the same 1/3 slope as generateSegment. For example, start x
        // 10, start row 100, slope value 2 and y 130 give 10 + 30 * 20 / 60 = 20.
        return state[71 + result * 4 + 2] + (y - state[71 + result * 4 + 3]) * (state[71 + result * 4 + 0] - 1) * 20 / 60;
    }

    public static final boolean bounceOffEnemy(int i) {
        // Bounces need state[43] below -1, that is, the cooldown has expired for more than one
        // tick.
        if (state[0] != 4 && state[43] < -1) {
            byte minRadius = bonusData[state[11]];
            byte value = frameSpeeds[state[111 + i * 11 + 1]][state[111 + i * 11 + 3]];
            int y = state[111 + i * 11 + 6];
            int x = state[111 + i * 11 + 7] - value;
            int angle = angleBetween(state[14], state[15], y, x);
            int x2 = state[12];
            int y2 = state[13];
            int x3 = 0;
            int y3 = 0;
            // Mirror reflection in degrees: outgoing = 2 * normal + 180 - incoming. getSine is
            // scaled by 4096, hence >> 12.
            int value2 = 2 * angle + 180 - angleBetween(x3, y3, x2, y2);
            int x4 = isqrt((long) (state[12] * state[12] + state[13] * state[13]));
            int xLen = x4 * getSine(value2) >> 12;
            // After the bounce, horizontal speed is raised to 160% and vertical speed cut to 60%.
            state[12] = xLen * 160 / 100;
            int yLen = x4 * getSine(90 - value2) >> 12;
            state[13] = yLen * 60 / 100;
            if (state[43] < 0) {
                tickTimer(false);
            }
            state[38] = 10;
            state[42] = 10;
            state[43] = 25;
            sprites[22].setAnimation(1, 3 + state[11], false);
            state[47] = state[14] + (minRadius * getSine(angle) >> 12);
            state[48] = state[15] + (minRadius * getSine(90 - angle) >> 12);
            sprites[25].setAnimation(3, 4, false);
            return true;
        } else {
            // Touching exactly one tick after the cooldown ends adds 5 more ticks of cooldown.
            if (state[43] == -1) {
                state[43] += 5;
            }
            return false;
        }
    }

    public static final void drawTrackMarkers(Graphics graphics, boolean check) {
        int spacing = 0;
        // Rows run every 60 pixels, from the multiple of 60 at or above the camera to 60 past the
        // screen bottom. Odd rows shift by -5 and even rows by +5.
        for (int y = state[2] - state[2] % 60; y < state[2] + 204 + 60; y += 60) {
            if (!check || y >= state[15]) {
                if (check || y < state[15]) {
                    int factor = 1;
                    int treeX = 5 * ((y / 60 & 1) == 1 ? -1 : factor);
                    int lowBridge = segmentHeightAt(y);
                    int i = lowBridge - state[1] - 10 + treeX + state[39];
                    int y2 = y - state[2] + state[39];
                    sprites[21].drawFrame(graphics, 1, i, y2, 0, 0, 0);
                    int i2 = lowBridge + state[6] - state[1] + 10 + treeX + state[39];
                    sprites[21].drawFrame(graphics, 1, i2, y2, factor, 0, 0);
                }
            }
        }
    }

    public static final void spawnEnemies2() {
        // Spawning happens at 400 rows below the camera top, and only while that point is at least
        // 204 rows before the track length state[7]. Mode 2 has no such limit.
        if (gameMode == 2 || state[2] + 204 + 200 <= state[7] - 204) {
            // A new row spawns every state[24] rows of scrolling.
            if (state[2] - state[25] > state[24]) {
                state[25] = state[2];
                state[53]--;
                boolean flag = true;
                int num = 0;
                int slot = 0;
                if (state[53] == 0) {
                    // Reset the countdown to a random value in c-1..c+1, where c = state[68 +
                    // state[11]].
                    state[53] = (random.nextInt() & 2147483647) % (state[68 + state[11]] + 1 - (state[68 + state[11]] - 1) + 1) + (state[68 + state[11]] - 1);
                    flag = false;
                    // The count grows with progress from min to max. For example, min 1, max 3 and
                    // halfway give 1 + 3 * 1 / 2 = 2.
                    slot = clampInt(num = state[28] + (state[29] - state[28] + 1) * state[15] / state[7], state[28], state[29]);
                } else {
                    slot = clampInt(num = state[26] + (state[27] - state[26] + 1) * state[15] / state[7], state[26], state[27]);
                }
                int index = slot;
                int num2 = state[2] + 204 + 200;
                // Lanes split the track width evenly, and the first enemy starts half a lane in.
                int num3 = state[6] / slot;
                int num4 = segmentHeightAt(num2) + (num3 >> 1);
                int[] array = new int[slot];
                for (int i = 0; i < slot; i++) {
                    int index2;
                    // With no free slot the row stays partial. state[25] is already updated, so
                    // this row is not retried.
                    if ((index2 = findFreeSlot()) == -1) return;
                    state[111 + index2 * 11 + 0] = 1;
                    if (flag) {
                        state[111 + index2 * 11 + 1] = 0;
                        state[111 + index2 * 11 + 2] = 23;
                        if ((random.nextInt() & 2147483647) % 16 + 0 == 0) {
                            state[111 + index2 * 11 + 3] = 0;
                        } else {
                            state[111 + index2 * 11 + 3] = randomSetBit((long) state[34]);
                        }
                    } else {
                        state[111 + index2 * 11 + 1] = 1;
                        state[111 + index2 * 11 + 2] = 24;
                        state[111 + index2 * 11 + 3] = randomSetBit((long) state[35]);
                    }
                    state[111 + index2 * 11 + 10] = 0;
                    state[111 + index2 * 11 + 5] = (random.nextInt() & 2147483647) % 2 + 0 == 1 ? 1 : -1;
                    state[111 + index2 * 11 + 6] = num4 + i * num3 + state[111 + index2 * 11 + 5] * ((random.nextInt() & 2147483647) % 13 + 12);
                    state[111 + index2 * 11 + 7] = num2 + state[111 + index2 * 11 + 5] * ((random.nextInt() & 2147483647) % 13 + 12);
                    int num5 = segmentHeightAt(state[111 + index2 * 11 + 7]);
                    // Keep each enemy 15 pixels inside both walls at its own row.
                    state[111 + index2 * 11 + 6] = clampInt(state[111 + index2 * 11 + 6], num5 + 15, num5 + state[6] - 15);
                    byte value = animFrames[state[111 + index2 * 11 + 1]][state[111 + index2 * 11 + 3]];
                    sprites[state[111 + index2 * 11 + 2]].setAnimation(7 + index2, value, true);
                    // Type 5 cancels the whole row: slots already taken here are freed and
                    // replaced by spawnChild.
                    if (state[111 + index2 * 11 + 3] == 5) {
                        // remove the enemies already spawned in this row
                        for (int j = 0; j < index; j++) {
                            if (array[j] > 0) {
                                state[111 + (array[j] - 1) * 11 + 0] = 0;
                            }
                        }
                        spawnChild(index2);
                        return;
                    }
                    // Indices are stored plus one, so 0 marks an unused entry.
                    array[i] = index2 + 1;
                }
            }
        }
    }
}
