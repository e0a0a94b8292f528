import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All scene values live in the static int array state. processScene(0) allocates it and
 * processScene(3) drops it, so every other method needs a live scene.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics mainGraphics;
    public static Random random = new Random();
    public static Image bgImage;
    public static Graphics bgGraphics;
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    public static int mode;
    public static Sprite[] sprites;
    public static byte[][] levelData2;
    public static String[] texts;
    public static byte[][][] animationData;
    public static int frameCount;
    public static int actionCount;
    public static int comboCounter;
    public static int[] menuAlternatives;
    public static byte currentStage;
    public static int fadeMode;
    public static int cursor;
    public static int[] columnOffsets;
    public static int[] laneOffsets;
    public static String[] labels;
    public static int cursorY;
    public static int cheatStep;
    public static int counterN2;
    public static int level;
    public static int lives;
    public static byte levelIndex2;
    public static int screenState;
    public static boolean dirty;
    public static final int[] colorsDark;
    public static final int[] colorsLight;
    public static Graphics screenGraphics;
    public static boolean needsRedraw;
    public static int[] state;

    /**
     * Slots 0 and 1 are never filled here. Each slot keeps its fields 50 entries apart, starting
     * at state[47 + slot].
     */
    public static final void spawnTile(int slot) {
        if (slot < 2) return;
        // The first four entries of each row are a header, so cell i is read at index i + 4 in
        // every row.
        int cellCount = animationData[9 + levelIndex2][0].length - 4;
        int collisionIndex, newTile;

        // While state[43] is positive, the previous cell and tile are placed again without a new
        // random pick.
        if (state[43] > 0) {
            --state[43];
            collisionIndex = state[38];
            newTile = state[39];
        } else {
            do {
                // Masking the sign bit keeps the modulo result in 0..cellCount-1. The loop ends
                // only once some cell passes isBlocked.
                collisionIndex = (random.nextInt() & 0x7fffffff) % cellCount;
            } while (isBlocked(newTile = animationData[9 + levelIndex2][0][collisionIndex + 4]));

            // how many more times this cell repeats, picked from its min/max range
            int minRepeat = animationData[9 + levelIndex2][1][collisionIndex + 4] - 1;
            int maxRepeat = animationData[9 + levelIndex2][2][collisionIndex + 4] - 1;
            // The range is inclusive. For example, row values 2 and 4 give minRepeat 1 and
            // maxRepeat 3, so 1 to 3 further repeats.
            state[43] = (random.nextInt() & 0x7fffffff) % (maxRepeat - minRepeat + 1) + minRepeat;
        }

        int newX = state[40];

        // This goes to the else branch only when both the new and the previous tile are 7. Those
        // get a fixed 140 step. Otherwise the gap is the previous cell's row-4 value plus the new
        // cell's row-3 value, each times 10, plus state[46]. The first tile adds only state[46].
        if (newTile != 7 || newTile != state[39]) {
            newX += (state[39] == -1 ? 0 : animationData[9 + levelIndex2][4][state[38] + 4] * 10 + animationData[9 + levelIndex2][3][collisionIndex + 4] * 10) + state[46];
        } else {
            newX += 140;
        }

        state[47 + slot] = 0;
        state[47 + slot + 50] = newTile;
        state[47 + slot + 200] = newX;
        state[47 + slot + 250] = 160;
        state[47 + slot + 100] = 0;

        setObjectAnimation(state[47 + slot + 50], slot);

        state[38] = collisionIndex;
        state[39] = newTile;
        state[40] = newX;
        ++state[44];

        // Tiles 30 and up are remembered in state[42] and tiles 20..29 in state[41]. Either one
        // restarts the count in state[44].
        if (newTile >= 30) {
            state[42] = newTile;
            state[44] = 0;
        } else if (newTile >= 20) {
            state[41] = newTile;
            state[44] = 0;
        }

        ++state[45];

        // The short-circuit skips the modulo while state[46] is zero. When it runs,
        // levelData2[6][32] must be nonzero. Every that-many spawns, state[46] shrinks by
        // levelData2[6][31] * 10, floored at 0.
        if (state[46] != 0 && state[45] % (levelData2[6][32] & 0xff) == 0) {
            state[46] -= (levelData2[6][31] & 0xff) * 10;
            if (state[46] < 0) state[46] = 0;
        }
    }

    // true when the tile type may not be placed next
    public static final boolean isBlocked(int type) {
        // The first tile must be below 20. After that, a tile may not repeat the previous tile or
        // the last tile of either special range. Tiles of 20 and up also need more than 10
        // ordinary spawns since the last special one.
        boolean blocked = true;

        if (state[39] == -1) {
            if (type < 20) blocked = false;
        } else if (state[39] != type && state[41] != type && state[42] != type) {
            if (type < 20) {
                blocked = false;
            } else if (state[44] > 10) {
                blocked = false;
            }
        }

        return blocked;
    }

    /**
     * This uses the same state[1]/state[2] pairs as getRotation's 3 and 1 cases. 176 and 204 match
     * the 176x204 background image.
     */
    public static final int mirrorX(int x) {
        if ((state[1] == 2 && state[2] == 0) || (state[1] == 0 && state[2] == 1)) return 176 - x;
        else return x;
    }

    public static final int mirrorY(int y) {
        if (state[1] == 2) return 204 - y;
        else return y;
    }

    public static final int getRotation() {
        if (state[1] == 2 && state[2] == 0) return 3;
        else if (state[1] == 2 && state[2] == 1) return 2;
        else if (state[1] == 0 && state[2] == 1) return 1;
        else return 0;
    }

    public static final void paintBackground(Graphics g) {
        if (state[1] == 0) {
            drawGradient(g, 0, 0, state[31], 27 + state[30] + state[29], 0x0C93FF, 0x67CDFF, 1, false);

            g.setColor(0xC8BFBE);
            g.fillRect(0, 130 + state[29], 176, 24);
            g.setColor(0xDED7D6);
            g.fillRect(0, 154 + state[29], 176, 50);
        } else {
            drawGradient(g, 0, 177 - state[30] - state[29], state[31], 27 + state[30], 0x67CDFF, 0x0C93FF, 1, false);

            g.setColor(0xC8BFBE);
            g.fillRect(0, 50 - state[29], 176, 24);
            g.setColor(0xDED7D6);
            g.fillRect(0, 0 - state[29], 176, 50);
        }

        int newX = 0;

        for (int i = 0; i < 2; ++i) {
            // The strip is 402 px wide. (newX / 402) * 402 - newX is minus newX mod 402, and the
            // second copy 402 px later fills the rest of the screen. For example, newX 500 draws
            // at -98 and 304. state[35] must be nonzero.
            newX = state[4] * state[27] / (state[35] << 8);
            sprites[37].drawFrame(g, 0, mirrorX((newX / 402) * 402 - newX + i * 402), mirrorY(state[30] + state[29]), getRotation(), 0, 0);
        }

        for (int i = 0; i < 2; ++i) {
            newX = state[4] * state[26] / (state[35] << 8);
            sprites[37].drawFrame(g, 1, mirrorX((newX / 402) * 402 - newX + i * 402), mirrorY(state[30] + state[29]), getRotation(), 0, 0);

            // state[32] latches so the bubble fires once per pass: 20 frames, text 161 or 162. It
            // re-arms only after the point at 277 - newX % 402 has left the left edge.
            if (state[32] == 0 && 277 - newX % 402 >= 0 && 277 - newX % 402 <= 188) {
                state[32] = 1;
                state[34] = 20;
                state[33] = (random.nextInt() & 0x7fffffff) % 2;
            } else if (state[32] == 1 && 277 - newX % 402 < 0) {
                state[32] = 0;
            }
        }

        // newX here is the value from the second loop. The bubble appears only when neither
        // state[1] nor state[2] flips the view.
        if (state[34] > 0 && state[1] == 0 && state[2] == 0) {
            --state[34];

            drawSpeechBubble(g, texts[161 + state[33]], 2, true, 277 - newX % 402, 105 + state[30], 0, 50, 1);
        }
    }

    public static final void processScene(int action) {
        switch (action) {
            case 0: {
                // The highest index used is 70 + 2 + 517 + 15 + 12 = 616, so 617 is the smallest
                // size that fits.
                state = new int[617];
                // Each level has 12 bytes in levelData2[7]. & 0xff reads them as 0..255.
                state[23] = levelData2[7][0 + 12 * levelIndex2] & 0xff;
                state[24] = levelData2[7][1 + 12 * levelIndex2] & 0xff;
                state[25] = levelData2[7][2 + 12 * levelIndex2] & 0xff;
                // These are stored shifted left by 8 as fixed point with 8 fraction bits.
                state[48] = (levelData2[7][3 + 12 * levelIndex2] & 0xff) << 8;
                state[49] = (levelData2[7][4 + 12 * levelIndex2] & 0xff) << 8;
                state[50] = (levelData2[7][5 + 12 * levelIndex2] & 0xff) << 8;
                state[51] = (levelData2[7][6 + 12 * levelIndex2] & 0xff) << 8;
                state[52] = (levelData2[7][7 + 12 * levelIndex2] & 0xff) << 8;
                state[53] = (levelData2[7][8 + 12 * levelIndex2] & 0xff) << 8;
                state[54] = (levelData2[7][9 + 12 * levelIndex2] & 0xff) << 8;
                state[2] = levelData2[7][10 + 12 * levelIndex2] & 0xff;
                state[29] = levelData2[7][108] & 0xff;
                state[30] = levelData2[7][109] & 0xff;
                state[20] = 5;
                state[26] = 73;
                state[27] = 192;
                state[41] = 0;
                state[55] = -50;
                state[62] = 168;
                // Nonzero state[63] shows the bubble with texts[state[62]] over object 0 from the
                // first frame.
                state[63] = -1;

                resetLevel();
                // Object 0's start X, start Y and end X sit at state[258], state[305] and
                // state[352]. The draw code reads those indices directly. The next three calls add
                // the top, left and right walls.
                spawnObject(0, state[26], state[27], state[26] + 44, state[27]);
                spawnObject(1, 0, 54, 175, 54);
                spawnObject(1, 0, 54, 0, 204);
                spawnObject(1, 175, 54, 175, 204);

                layoutBoard();

                sprites[38].setAnimation(0, 0, true);
                sprites[39].setAnimation(1, 38, true);
                sprites[39].setAnimation(2, 40, true);
                sprites[39].setAnimation(3, 38, true);
                for (int i = 0; i < 4; ++i) {
                    sprites[39].setAnimation(8 + i, 59 + i, true);
                }
                state[60] = (random.nextInt() & 0x7fffffff) % 91 + 10;
                // The background is built once and reused across restarts until processScene(3)
                // clears it.
                if (bgImage == null) {
                    bgImage = Image.createImage(176, 204);
                    bgGraphics = bgImage.getGraphics();

                    sprites[40].drawFrame(bgGraphics, 0, 0, 0, 0, 0, 0);
                    sprites[39].drawFrame(bgGraphics, 118, 0, 128, 0, 0, 0);
                }

                screenState = 7;
                break;
            }
            case 1: {
                if (screenState == 9) updateMenuState();
                // With screenState 17, sprites and queue are frozen, but updateGame still runs.
                if (screenState != 17) {
                    updateSprites();
                    updateQueue();
                }
                if (screenState == 9) {
                    updateCameraMove();
                    updateFallingItems();
                    updateSpawnTimer();
                    ++state[42];
                }
                updateGame();
                break;
            }
            case 2: {
                // In screenState 17 the scene is drawn only when needsRedraw is set. The HUD is
                // painted every time.
                if (screenState != 17 || needsRedraw) {
                    if (state[65] > 0) {
                        drawTintedBackground(screenGraphics, state[64] == 2 ? colorsDark : colorsLight);
                    } else {
                        screenGraphics.drawImage(bgImage, 0, 0, 0);
                    }

                    sprites[39].drawAnimation(screenGraphics, 2, state[15], state[16], 0, 0, 0);
                    sprites[39].updateAnimation(2, dirty);
                    sprites[39].drawFrame(screenGraphics, 118, 0, 128, 0, 0, 0);

                    // Drawing starts at object 4 because objects 0..3 are the one spawned first
                    // and the three walls. tempIndex must stay equal to the object index plus 12,
                    // its animation slot.
                    state[33] = 4;
                    int tempIndex = state[33] + 12;
                    for (; state[33] < state[32]; ++state[33], ++tempIndex) {
                        if (state[70 + state[33]] == 3) {
                            sprites[39].drawAnimation(screenGraphics, tempIndex, (state[70 + state[33] + 188] + state[70 + state[33] + 282]) / 2, state[70 + state[33] + 235], 0, 0, 0);
                            sprites[39].updateAnimation(tempIndex, dirty);
                        }
                    }

                    // objects above the player are drawn before it, the rest after
                    state[33] = 4;
                    tempIndex = state[33] + 12;
                    // This pass stops at the first object whose start Y is below the player. The
                    // final loop resumes from that same index, so the objects must be in ascending
                    // Y order, as layoutBoard spawns them row by row.
                    for (; state[33] < state[32] && state[70 + state[33] + 235] <= state[16]; ++state[33], ++tempIndex) {
                        if (state[70 + state[33]] == 1 || state[70 + state[33]] == 2) {
                            sprites[39].drawAnimation(screenGraphics, tempIndex, (state[70 + state[33] + 188] + state[70 + state[33] + 282]) / 2, state[70 + state[33] + 235], 0, 0, 0);
                            sprites[39].updateAnimation(tempIndex, dirty);

                            if (state[70 + state[33] + 47] == 6 && state[70 + state[33] + 376] == 4) {
                                sprites[39].drawFrame(screenGraphics, 117, (state[70 + state[33] + 188] + state[70 + state[33] + 282]) / 2, state[70 + state[33] + 235], 0, 0, 0);
                            }
                        }
                    }

                    if (state[18] == 2 || state[18] == 3) {
                        // The three items are drawn in reverse, ahead of animation 8.
                        for (int i = 2; i >= 0; --i) {
                            if (state[70 + i + 517 + 15] == 1) {
                                sprites[39].drawAnimation(screenGraphics, 8 + i + 1, state[70 + i + 517 + 15 + 6], state[70 + i + 517 + 15 + 9], 0, 0, 0);
                                sprites[39].updateAnimation(8 + i + 1, dirty);
                            }
                        }
                        sprites[39].drawAnimation(screenGraphics, 8, state[15], state[16], 0, 0, 0);
                        sprites[39].updateAnimation(8, dirty);
                    } else {
                        sprites[39].drawAnimation(screenGraphics, 3, state[15], state[16] - state[17], 0, 0, 0);
                        sprites[39].updateAnimation(3, dirty);

                        for (int i = 0; i < 3; ++i) {
                            if (state[70 + i + 517 + 15] == 1) {
                                sprites[39].drawFrame(screenGraphics, 124 + state[70 + i + 517 + 15 + 3], state[70 + i + 517 + 15 + 6], state[70 + i + 517 + 15 + 9] - state[70 + i + 517 + 15 + 12], 0, 0, 0);
                            }
                        }
                    }

                    while (state[33] < state[32]) {
                        if (state[70 + state[33]] == 1 || state[70 + state[33]] == 2) {
                            sprites[39].drawAnimation(screenGraphics, tempIndex, (state[70 + state[33] + 188] + state[70 + state[33] + 282]) / 2, state[70 + state[33] + 235], 0, 0, 0);
                            sprites[39].updateAnimation(tempIndex, dirty);

                            if (state[70 + state[33] + 47] == 6 && state[70 + state[33] + 376] == 4) {
                                sprites[39].drawFrame(screenGraphics, 117, (state[70 + state[33] + 188] + state[70 + state[33] + 282]) / 2, state[70 + state[33] + 235], 0, 0, 0);
                            }
                        }

                        ++state[33];
                        ++tempIndex;
                    }

                    for (int i = 0; i < 3; ++i) {
                        if (state[70 + i + 517] == 1) {
                            sprites[39].drawAnimation(screenGraphics, 5 + i, state[70 + i + 517 + 6], state[70 + i + 517 + 9], 0, 0, 0);
                            sprites[39].updateAnimation(5 + i, dirty);
                        }
                    }

                    if (state[58] == 1) {
                        drawSpeechBubble(screenGraphics, texts[165 + state[59]], 2, true, (state[70 + state[57] + 188] + state[70 + state[57] + 282]) / 2, state[70 + state[57] + 235] - 40, 10, 40, 0);
                    }

                    if (state[63] != 0) {
                        drawSpeechBubble(screenGraphics, texts[state[62]], 2, true, (state[258] + state[352]) / 2, state[305] - 40, 10, 60, 0);
                    }

                    if (state[55] != 0) {
                        sprites[26].drawFrame(screenGraphics, 1, state[258], state[305], 0, 0, 0);
                        sprites[26].drawFrame(screenGraphics, 0, state[352], state[305], 0, 0, 0);
                    }

                    sprites[38].drawAnimation(screenGraphics, 0, (state[258] + state[352]) / 2, state[305], 0, 0, 0);
                    sprites[38].updateAnimation(0, dirty);

                    // One icon per life, 13 px apart leftward from x 160. The shared animation
                    // advances once per frame, not once per icon.
                    for (int i = 0; i < state[20]; ++i) {
                        sprites[39].drawAnimation(screenGraphics, 1, 160 - i * 13, 197, 0, 0, 0);
                    }
                    sprites[39].updateAnimation(1, dirty);
                }
                paintHud(screenGraphics);
                break;
            }
            case 3: {
                // The next processScene(0) rebuilds the background.
                bgGraphics = null;
                bgImage = null;
                state = null;
                break;
            }
        }
    }

    /**
     * Values are 8.8 fixed point. 0x1280 gives pixel 18, and the arithmetic shift floors
     * negatives, so -1 gives -1.
     */
    public static final void setFixedPosition(int x, int y, int z) {
        state[12] = x;
        state[13] = y;
        state[14] = z;
        state[15] = state[12] >> 8;
        state[16] = state[13] >> 8;
        state[17] = state[14] >> 8;
    }

    /**
     * This is the inverse of setFixedPosition and leaves the fraction bits zero.
     */
    public static final void setPixelPosition(int x, int y, int z) {
        state[15] = x;
        state[16] = y;
        state[17] = z;
        state[12] = state[15] << 8;
        state[13] = state[16] << 8;
        state[14] = state[17] << 8;
    }

    // object fields live at state[70 + index + offset], one block of 47 entries per field
    public static final void spawnObject(int type, int startX, int startY, int endX, int endY) {
        // Each field block holds 47 objects, so state[32] must stay below 47 or fields spill into
        // the next block.
        state[70 + state[32]] = 1;
        state[70 + state[32] + 47] = type;
        state[70 + state[32] + 188] = startX;
        state[70 + state[32] + 235] = startY;
        state[70 + state[32] + 282] = endX;
        state[70 + state[32] + 329] = endY;

        int tempQueueSize = state[32] + 12;

        switch (type) {
            case 2: {
                // Types 2..5 each add 100 to the running total in state[46].
                state[70 + state[32] + 94] = 100;
                state[46] += state[70 + state[32] + 94];

                sprites[39].setAnimation(tempQueueSize, 2, true);
                break;
            }
            case 3: {
                state[70 + state[32] + 94] = 100;
                state[46] += state[70 + state[32] + 94];

                state[70 + state[32] + 141] = (random.nextInt() & 0x7fffffff) % 2 == 0 ? 6 : -6;
                sprites[39].setAnimation(tempQueueSize, state[70 + state[32] + 141] < 0 ? 8 : 10, true);
                break;
            }
            case 4: {
                state[70 + state[32] + 94] = 100;
                state[46] += state[70 + state[32] + 94];

                sprites[39].setAnimation(tempQueueSize, 16, true);
                break;
            }
            case 5: {
                state[70 + state[32] + 94] = 100;
                state[46] += state[70 + state[32] + 94];

                state[70 + state[32] + 141] = (random.nextInt() & 0x7fffffff) % 2 == 0 ? 6 : -6;
                sprites[39].setAnimation(tempQueueSize, state[70 + state[32] + 141] < 0 ? 26 : 28, true);
                break;
            }
            // Flag 3 puts the object in the first draw pass, before all flag 1 and 2 objects. Each
            // type-6 object takes the next group of 5 animations.
            case 6: {
                state[70 + state[32]] = 3;
                state[70 + state[32] + 376] = 0;
                state[70 + state[32] + 141] = state[70 + state[32] + 235] <= state[45] ? 2 : -2;
                sprites[39].setAnimation(tempQueueSize, 44 + state[44] * 5, true);
                ++state[44];
                break;
            }
            default: {
                break;
            }
        }

        ++state[32];
    }

    public static final void setObjectFields(int idx, int type, int startX, int startY, int endX, int endY) {
        state[70 + idx] = 1;
        state[70 + idx + 47] = type;
        state[70 + idx + 188] = startX;
        state[70 + idx + 235] = startY;
        state[70 + idx + 282] = endX;
        state[70 + idx + 329] = endY;
    }

    public static final void layoutBoard() {
        int button = 0;
        byte xn = animationData[19 + levelIndex2][0][2], yn = animationData[19 + levelIndex2][0][3];
        // The grid is centred using 17-px cells. For example, xn 9 gives startX (175 - 153) / 2 =
        // 11.
        int startX = (175 - 17 * xn) / 2, startY = (246 - 17 * yn) / 2;
        int cellCount = animationData[19 + levelIndex2][0].length - 4;

        for (int idx = 0; idx < cellCount; ++idx) {
            byte cell;
            if ((cell = animationData[19 + levelIndex2][0][idx + 4]) <= 0) {
                continue;
            }

            // Cell 5 spawns nothing. It raises state[45] to the lowest row bottom seen and
            // triggers drawButtons the first time.
            if (cell == 5) {
                if (state[45] < startY + (idx / xn + 1) * 17) {
                    state[45] = startY + (idx / xn + 1) * 17;
                }
                if (button == 0) {
                    drawButtons();
                    button = 1;
                }
            } else {
                // Cell value v becomes object type v + 1. Y is the row's bottom edge, and X spans
                // 17 px inclusive.
                spawnObject(cell - 1 + 2, startX + idx % xn * 17, startY + (idx / xn + 1) * 17, startX + (idx % xn + 1) * 17 - 1, startY + (idx / xn + 1) * 17);

                ++state[40];
            }
        }

        // drawButtons runs exactly once, even with no cell 5.
        if (button == 0) {
            drawButtons();
        }

        state[67] = 14;

        // mark three distinct random blocks among the first ten
        for (int i = 0; i < 3; ++i) {
            int bit;
            do {
                // The bits are drawn from 0..min(9, state[40] - 1), so state[40] must be at least
                // 3 for three distinct bits to exist.
                bit = (random.nextInt() & 0x7fffffff) % ((9 < state[40] - 1 ? 9 : state[40] - 1) + 1);
            } while ((state[66] & 1 << bit) != 0);
            state[66] |= 1 << bit;
        }
    }
}
