import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Graphics mainGraphics;

    public static Random random = new Random();

    public static Image bgImage;

    public static Graphics bgGraphics;

    public static Image overlayImage;

    public static Graphics bufferGraphics;

    public static int[] tileFlags;

    public static int fadeMode;

    public static int lives;

    public static int cachedBoost;

    public static int levelIndex;

    public static Sprite[] sprites;

    public static byte[][] levelData2;

    public static String[] texts;

    public static byte[][][] animationData;

    public static int hudLineHeight;

    public static boolean finished;

    public static boolean forceRedraw;

    public static int gameMode;

    public static boolean filterFlag;

    public static int hudFontHeight;

    public static int actionCount;

    public static int[] colorTable;

    public static boolean bonusReady;

    public static boolean gameLost;

    public static int[] laneOffsets;

    public static int focusMode;

    public static byte levelIndex2;

    public static int screenState;

    public static int countdownMillis;

    public static boolean dirty;

    public static int[] bestScores;

    public static Graphics screenGraphics;

    public static boolean needsRedraw;

    public static int[] state;

    /**
     * Returns true only on an exact pixel match with a kind-3 actor in the 13 eight-int records
     * from 966, an active record at 944, any of the four pairs at 950, or the player's record
     * state[34].
     */
    public static final boolean isOccupied(int px, int py)
    {
        for (int j = 0; j < 13; j++) {
            if (state[966 + j * 8 + 0] == 3 && px == state[966 + j * 8 + 4] && py == state[966 + j * 8 + 5]) {
                return true;
            }
        }

        for (int j = 0; j < 2; j++) {
            if (state[944 + j * 3 + 0] == 1 && px == state[944 + j * 3 + 1] && py == state[944 + j * 3 + 2]) {
                return true;
            }
        }

        for (int j = 0; j < 4; j++) {
            if (px == state[950 + j * 2 + 0] && py == state[950 + j * 2 + 1]) {
                return true;
            }
        }

        if (px == state[966 + state[34] * 8 + 4] && py == state[966 + state[34] * 8 + 5]) {
            return true;
        }

        return false;
    }

    /**
     * Reads this level's record from levelData2[5], 46 bytes per level starting at 46*levelIndex2.
     * A continuing load keeps everything set in the first branch, including lives, and only
     * re-creates the kind-4 actors and the player.
     */
    public static final void loadLevel(boolean continuing)
    {
        if (!continuing) {
            resetLevel();

            for (int j = 0; j < 2; j++) {
                // Converts a grid cell to its pixel centre; with state[1]=16 and column 3 this
                // gives 8 + 48 = 56.
                state[944 + j * 3 + 1] = (state[1] >> 1) + state[1] * levelData2[5][0 + j * 2 + 46 * levelIndex2];
                state[944 + j * 3 + 2] = (state[2] >> 1) + state[2] * levelData2[5][0 + j * 2 + 1 + 46 * levelIndex2];

                // A column of -1 gives a negative x, which marks the record inactive; isOccupied
                // skips inactive records.
                if (state[944 + j * 3 + 1] < 0) {
                    state[944 + j * 3 + 0] = 0;
                } else {
                    state[944 + j * 3 + 0] = 1;
                }
            }

            state[26] = 0;

            for (int j = 0; j < 4; j++) {
                state[958 + j * 2 + 0] = levelData2[5][4 + j * 2 + 46 * levelIndex2];
                state[958 + j * 2 + 1] = levelData2[5][4 + j * 2 + 1 + 46 * levelIndex2];

                // state[26] counts only the entries whose first byte is not -1.
                if (state[958 + j * 2 + 0] != -1) {
                    state[26]++;
                }
            }

            for (int j = 0; j < 4; j++) {
                state[950 + j * 2 + 0] = levelData2[5][22 + j * 2 + 46 * levelIndex2];

                // A negative column leaves the entry unused. Bit j of state[37] marks entry j as
                // present, and its row byte is read only in that case.
                if (state[950 + j * 2 + 0] >= 0) {
                    state[37] |= 1 << j;
                    state[950 + j * 2 + 1] = levelData2[5][22 + j * 2 + 1 + 46 * levelIndex2];
                    // Computes the same cell centre as (1 + 2c)*(size/2); column 3 with
                    // state[1]=16 gives 7*8 = 56.
                    state[950 + j * 2 + 0] = (1 + 2 * state[950 + j * 2 + 0]) * (state[1] >> 1);
                    state[950 + j * 2 + 1] = (1 + 2 * state[950 + j * 2 + 1]) * (state[2] >> 1);
                    sprites[28].setAnimation(4 + j, 17, true);
                }
            }

            state[23] = levelData2[5][12 + 46 * levelIndex2];
            state[24] = 10 * levelData2[5][13 + 46 * levelIndex2];

            for (int j = 0; j < 4; j++) {
                int slot = findActorIndex(0);
                state[966 + slot * 8 + 2] = levelData2[5][30 + j * 3 + 46 * levelIndex2];

                // An entry of -1 leaves the slot's kind unset, so the slot is not claimed.
                if (state[966 + slot * 8 + 2] != -1) {
                    state[966 + slot * 8 + 0] = 3;
                    state[966 + slot * 8 + 1] = 2;
                    state[966 + j * 8 + 4] = (state[1] >> 1) + state[1] * levelData2[5][30 + j * 3 + 1 + 46 * levelIndex2];
                    state[966 + j * 8 + 5] = (state[2] >> 1) + state[2] * levelData2[5][30 + j * 3 + 2 + 46 * levelIndex2];
                    state[966 + slot * 8 + 7] = 308 + slot;
                    sprites[28].setAnimation(state[966 + slot * 8 + 7], 5 + state[966 + j * 8 + 2], true);
                }
            }

            // The bytes at 414 to 417 are shared by all levels and are read unsigned with & 255.
            state[14] = levelData2[5][415] & 255;
            state[15] = levelData2[5][416] & 255;
            state[16] = levelData2[5][417] & 255;
        }

        int slot;

        for (int j = 0; j < 4; j++) {
            slot = findActorIndex(0);
            state[966 + slot * 8 + 2] = levelData2[5][14 + j * 2 + 46 * levelIndex2];

            if (state[966 + slot * 8 + 2] != -1) {
                state[966 + slot * 8 + 0] = 4;
                state[966 + slot * 8 + 1] = 1;
                state[966 + slot * 8 + 6] = levelData2[5][14 + j * 2 + 1 + 46 * levelIndex2];
                state[966 + slot * 8 + 7] = 308 + slot;
            }
        }

        state[35] = levelData2[5][44 + 46 * levelIndex2];
        state[36] = levelData2[5][45 + 46 * levelIndex2];

        // The player takes the slot returned by findActorIndex(0) after the level's actors have
        // been placed.
        state[34] = findActorIndex(0);

        state[966 + state[34] * 8 + 0] = 1;
        state[966 + state[34] * 8 + 1] = 2;
        state[966 + state[34] * 8 + 4] = (1 + 2 * state[35]) * (state[1] >> 1);
        state[966 + state[34] * 8 + 5] = (1 + 2 * state[36]) * (state[2] >> 1);
        state[966 + state[34] * 8 + 6] = levelData2[5][414] & 255;
        state[966 + state[34] * 8 + 3] = 1;
        state[966 + state[34] * 8 + 7] = 308 + state[34];

        state[13] = -1;

        if (!continuing) {
            finishLevelLoad();
        }

        sprites[27].setAnimation(state[966 + state[34] * 8 + 7], 25, true);

        state[0] = 0;
        state[10] = 0;
        state[18] = 0;
        state[17] = 0;
        state[25] = 20;

        // Lives reset to 3 only on a fresh load, so a continue keeps the remaining count.
        if (!continuing) {
            state[27] = 3;
        }
    }

    public static final void loseLife()
    {
        // When lives reach 0, state[0] is set to 3 and the player is left as is. Otherwise the
        // player returns to its start cell from state[35] and state[36], and state[30] is set to
        // 50.
        state[27]--;

        if (state[27] <= 0) {
            state[0] = 3;
            return;
        } else {
            state[30] = 50;
            state[966 + state[34] * 8 + 1] = 2;
            state[966 + state[34] * 8 + 4] = (1 + 2 * state[35]) * (state[1] >> 1);
            state[966 + state[34] * 8 + 5] = (1 + 2 * state[36]) * (state[2] >> 1);
            state[966 + state[34] * 8 + 3] = 1;
            state[10] = 0;
            sprites[27].setAnimation(state[966 + state[34] * 8 + 7], 26, false);
            return;
        }
    }

    // Event handler: 0 = init, 1 = update, 2 = paint, 8 = pause request, 3 = release
    public static final void runnerScreen(int j)
    {
        if (j == 0) {
            // Slots 0 to 46 are scalars, followed by eight columns of 50 per-object values at 47 +
            // i + 50*k (k=0 status, 1 type, 2 value, 4 x, 5 y, 7 draw layer). That makes 47 + 8*50
            // = 447 and caps objects at 50.
            state = new int[447];
            state[31] = 204;
            state[30] = 0;

            // Built once and kept across restarts; only the release event (3) drops it.
            if (overlayImage == null) {
                overlayImage = Image.createImage(120, 30);
                bufferGraphics = overlayImage.getGraphics();
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 120, 30);
                sprites[1].drawText(bufferGraphics, new StringBuffer().append("~1").append(texts[173]).toString(), 60, 15, 120, 0xffffffff, 0xffffffff, 3, 0, true);
            }

            state[35] = levelData2[6][0 + 3 * levelIndex2] & 255;
            setupTrack();
            state[7] = 5;
            state[5] = 0;
            // Both are stored shifted left by 8, matching the 8 fractional bits of state[5].
            state[26] = (levelData2[6][1 + 3 * levelIndex2] & 255) << 8;
            state[27] = (levelData2[6][2 + 3 * levelIndex2] & 255) << 8;
            state[3] = 1;
            sprites[36].setAnimation(4, 26, true);
            sprites[37].setAnimation(1, 0, true);
            sprites[37].setAnimation(2, 1, true);
            sprites[37].setAnimation(3, 2, true);
            state[2] = 0;
            state[1] = 0;
            state[23] = 0;
            countdownMillis = -1;
            screenState = 7;
        }

        int i;

        if (j == 1) {
            if (screenState != 17) {
                if (state[23] == 0) {
                    tick();

                    if (screenState == 9 || screenState == 8) {
                        state[20] = -1;
                        state[21] = -1;

                        for (i = 0; i < state[25]; i++) {
                            if (state[47 + i + 0] == 0) {
                                // An inactive object wakes once its x minus 50 falls within
                                // state[31] (204) of the scroll position state[4].
                                if (state[4] + state[31] >= state[47 + i + 200] - 50) {
                                    state[47 + i + 0] = 1;
                                }
                            } else if (state[47 + i + 0] == 1) {
                                updateObject(i);

                                // state[20] and state[21] track the nearest active object at or
                                // ahead of the player x in state[12], ignoring types 13 and 14.
                                // Both are reset to -1 each update, so -1 means none was found.
                                if (state[47 + i + 0] == 1 && state[47 + i + 200] - state[12] >= 0) {
                                    if (state[20] == -1) {
                                        // The first hit seeds the search by scanning forward from
                                        // i for the first slot whose type is not 13 or 14, without
                                        // checking that slot's status.
                                        int j2 = i;

                                        while (true) {
                                            if (j2 >= state[25]) {
                                                break;
                                            }

                                            if (state[47 + j2 + 50] != 13 && state[47 + j2 + 50] != 14) {
                                                state[20] = j2;
                                                state[21] = state[47 + j2 + 200] - state[12];
                                                break;
                                            }

                                            j2++;
                                        }
                                    } else if (state[47 + i + 200] - state[12] < state[21] && state[47 + i + 50] != 13 && state[47 + i + 50] != 14) {
                                        state[20] = i;
                                        state[21] = state[47 + i + 200] - state[12];
                                    }
                                }
                            }

                            if (state[47 + i + 0] == 1 || state[47 + i + 0] == 2) {
                                // Objects retire only when they are 50 pixels behind the scroll
                                // position and their value is zero or less. state[24] counts
                                // retirements, and endless mode refills the slot at once.
                                if (state[47 + i + 200] <= state[4] - 50) {
                                    if (state[47 + i + 100] <= 0) {
                                        state[47 + i + 0] = 3;
                                        state[24]++;

                                        if (gameMode == 2) {
                                            respawnObject(i);
                                        }
                                    }
                                }
                            }
                        }

                        // Outside endless mode the level ends when every object has retired and
                        // state[6] is 1. Setting state[23] stops the tick branch on later updates.
                        if (gameMode != 2 && state[23] == 0 && state[24] >= state[25] && state[6] == 1) {
                            state[23] = 1;
                            startGame(true);
                            state[3] = 1;
                            state[5] = 0;
                        }
                    }

                    if (state[3] == 0) {
                        // Camera mode 0 keeps the player at screen x state[16]; mode 1 scrolls by
                        // the speed in state[5].
                        state[4] = state[12] - state[16];
                    } else if (state[3] == 1) {
                        // state[5] carries 8 fractional bits. For example, 384 advances the scroll
                        // by 1 pixel per update, and the fraction is dropped each time.
                        state[4] += state[5] >> 8;
                    }
                } else if (state[7] > 0) {
                    setFixedPosition(state[14] + state[8], state[15] + state[9]);
                } else if (state[6] == 13) {
                    for (i = 2; i < state[25]; i++) {
                        if (state[47 + i + 50] == 7) {
                            state[47 + i + 200] += state[47 + i + 100];
                        }
                    }
                }

                // Saves the player position after all movement for this update.
                state[10] = state[12];
                state[11] = state[13];

                if (state[29] != 0) {
                    // A nonzero state[29] flips sign every update, so the vertical draw offset
                    // alternates around zero.
                    state[29] = -state[29];
                }
            }

            updateGame();
        }

        if (j == 2) {
            if (screenState != 17 || needsRedraw) {
                paintBackground(screenGraphics);

                if (state[6] != 3) {
                    sprites[35].drawFrame(screenGraphics, 70, mirrorX(state[12] - state[4]), mirrorY(160 + state[30] + state[29]), getRotation(), 0, 0);
                }

                for (i = 0; i < 50; i++) {
                    if (state[47 + i + 0] == 1 || state[47 + i + 0] == 2 || state[47 + i + 0] == 4) {
                        if (state[47 + i + 50] == 3 || state[47 + i + 50] == 4) {
                            sprites[35].drawFrame(screenGraphics, 70, mirrorX(state[47 + i + 200] - state[4]), mirrorY(160 + state[30] + state[29]), getRotation(), 0, 0);
                        }
                    }
                }

                for (i = 0; i < 50; i++) {
                    if (state[47 + i + 0] == 1 || state[47 + i + 0] == 2 || state[47 + i + 0] == 4) {
                        // Layer 0 objects are drawn before the player and layer 1 objects after
                        // it, so the layer column decides which side of the player each appears
                        // on.
                        if (state[47 + i + 350] == 0) {
                            sprites[36].drawAnimation(screenGraphics, 5 + i, mirrorX(state[47 + i + 200] - state[4]), mirrorY(state[47 + i + 250] + state[30] + state[29]), getRotation(), 0, 0);
                            sprites[36].updateAnimation(5 + i, dirty);

                            if (state[47 + i + 50] == 13) {
                                sprites[2].drawText(screenGraphics, new StringBuffer().append(texts[174]).append(" 5").toString(), state[47 + i + 200] - state[4], state[47 + i + 250] - 10 + state[30], 176, 0xffffffff, 0xffffffff, 17, 0, true);
                            } else if (state[47 + i + 50] == 14) {
                                sprites[2].drawText(screenGraphics, new StringBuffer().append(texts[174]).append(" 5").toString(), state[47 + i + 200] - state[4], state[47 + i + 250] - 32 + state[30], 176, 0xffffffff, 0xffffffff, 17, 0, true);
                            }
                        }
                    }
                }

                sprites[35].drawAnimation(screenGraphics, 0, mirrorX(state[12] - state[4]), mirrorY(state[13] + state[30] + state[29]), getRotation(), 0, 0);
                sprites[35].updateAnimation(0, dirty);

                if (state[6] == 5 && screenState == 9) {
                    sprites[35].drawFrame(screenGraphics, 71, mirrorX(state[12] - state[4] - 20), mirrorY(state[13] - 35 + state[30] + state[29]), getRotation(), 0, 0);
                    screenGraphics.setColor(16711680);
                    // The gauge height is state[22] percent of 29 pixels; for example, 50 gives
                    // 14.
                    i = 29 * state[22] / 100;

                    // The four branches mirror the bar horizontally against the 176-pixel width
                    // and/or vertically against the 204-pixel height, following state[1] and
                    // state[2].
                    if (state[1] == 2 && state[2] == 0) {
                        screenGraphics.fillRect(176 - (state[12] - state[4] - 20) - 4, 204 - (state[13] - 35 + state[30] + 29), 4, i);
                    } else if (state[1] == 2 && state[2] == 1) {
                        screenGraphics.fillRect(state[12] - state[4] - 20, 204 - (state[13] - 35 + state[30] + 29), 4, i);
                    } else if (state[1] == 0 && state[2] == 1) {
                        screenGraphics.fillRect(176 - (state[12] - state[4] - 20) - 4, state[13] - 35 + 29 - i + state[30], 4, i);
                    } else {
                        screenGraphics.fillRect(state[12] - state[4] - 20, state[13] - 35 + 29 - i + state[30], 4, i);
                    }
                }

                for (i = 0; i < 50; i++) {
                    if (state[47 + i + 0] == 1 || state[47 + i + 0] == 2 || state[47 + i + 0] == 4) {
                        if (state[47 + i + 350] == 1) {
                            sprites[36].drawAnimation(screenGraphics, 5 + i, mirrorX(state[47 + i + 200] - state[4]), mirrorY(state[47 + i + 250] + state[30] + state[29]), getRotation(), 0, 0);
                            sprites[36].updateAnimation(5 + i, dirty);
                        }
                    }
                }

                if (state[6] == 9 && state[22] == 0) {
                    screenGraphics.setColor(0);

                    if (state[1] == 2 || state[1] == 0) {
                        i = 0;
                        screenGraphics.fillRect(0, 87, 176, 30);

                        if (state[1] == 2) {
                            screenGraphics.drawRegion(overlayImage, 0, 0, 120, 30, 3, 28, 87, 0);
                        } else {
                            screenGraphics.drawRegion(overlayImage, 0, 0, 120, 30, 0, 28, 87, 0);
                        }
                    }
                }

                screenGraphics.setClip(0, 0, 176, 204);

                if (gameMode == 2) {
                    // Shows the distance as state[4]/10; for example, 12345 shows 1234M, next to
                    // bestScores[1].
                    sprites[1].drawText(screenGraphics, new StringBuffer().append("~1").append(state[4] / 10).append("~").append(0).append("M / ").append("~").append(2).append(bestScores[1]).append("~").append(0).append("M").toString(), 88, 199, 176, 0xffffffff, 0xffffffff, 3, 0, true);
                } else {
                    sprites[35].drawFrame(screenGraphics, 72, 16, 199, 0, 0, 0);
                    sprites[35].drawFrame(screenGraphics, 73, 160, 199, 0, 0, 0);
                    // The marker runs over 138 pixels from x 24, between the end frames at 16 and
                    // 160. The guard avoids dividing by a zero or negative length and leaves the
                    // marker at 24.
                    sprites[35].drawFrame(screenGraphics, 74, 24 + (state[37] > 0 ? (state[4] - state[36]) * 138 / state[37] : 0), 199, 0, 0, 0);
                }

                for (i = 0; i < state[7]; i++) {
                    sprites[36].drawAnimation(screenGraphics, 4, 13 + i * 15, 3, 0, 0, 0);
                }

                sprites[36].updateAnimation(4, dirty);

                if (state[6] == 9 && state[22] == 1) {
                    sprites[37].drawAnimation(screenGraphics, 3, 0, 0, 0, 0, 0);
                    sprites[37].updateAnimation(3, dirty);
                }

                sprites[37].drawAnimation(screenGraphics, 1, 115, 3, 0, 0, 0);
                sprites[37].updateAnimation(1, dirty);
                sprites[37].drawAnimation(screenGraphics, 2, 146, 3, 0, 0, 0);
                sprites[37].updateAnimation(2, dirty);
            }

            renderScene(screenGraphics);
        }

        if (j == 8) {
            // A pause request with lives left in state[7] sets bonusReady; otherwise it sets
            // gameLost.
            if (state[7] > 0) {
                bonusReady = true;
            } else {
                gameLost = true;
            }
        }

        if (j == 3) {
            stopCurrentSound();
            state = null;
            bgGraphics = null;
            bgImage = null;
            bufferGraphics = null;
            overlayImage = null;
        }
    }

    /**
     * Endless mode (gameMode 2) fills the slots through respawnObject. Other modes lay out the row
     * animationData[9 + levelIndex2], whose rows 0, 1 and 2 hold type, gap and height from index 4
     * on.
     */
    public static final void setupTrack()
    {
        int i;

        if (gameMode == 2) {
            state[38] = -1;
            state[39] = -1;
            state[40] = 800;
            state[41] = 20;
            state[42] = 30;
            state[43] = 0;
            state[44] = 0;
            state[46] = (levelData2[6][30] & 255) * 10;
            state[25] = 48;

            for (i = 0; i < state[25]; i++) {
                respawnObject(i + 2);
                // The x values and state[40] are all shifted by the same 5000, so they stay
                // consistent with each other.
                state[47 + i + 2 + 200] += 5000;
            }

            state[40] += 5000;
        } else {
            state[25] = animationData[9 + levelIndex2][0].length - 4;
            int j = 5000;

            for (i = 0; i < state[25]; i++) {
                // Positions accumulate from 5000, so each object sits after the previous one. The
                // gap byte is scaled by 10 and from 240 to 176 pixels; for example, gap 3 gives
                // 31*176/240 = 22.
                j += (animationData[9 + levelIndex2][1][i + 4] * 10 + 1) * 176 / 240;

                // In mode 1, types 13 and 14 start as retired and are already counted in
                // state[24], so the completion check does not wait for them.
                if (gameMode == 1 && (animationData[9 + levelIndex2][0][i + 4] == 13 || animationData[9 + levelIndex2][0][i + 4] == 14)) {
                    state[47 + i + 2 + 0] = 3;
                    state[24]++;
                } else {
                    state[47 + i + 2 + 0] = 0;
                }

                state[47 + i + 2 + 50] = animationData[9 + levelIndex2][0][i + 4];
                state[47 + i + 2 + 200] = j;
                // Height is measured upward from the ground line at 160.
                state[47 + i + 2 + 250] = 160 - animationData[9 + levelIndex2][2][i + 4];
                setObjectAnimation(state[47 + i + 2 + 50], i + 2);
            }

            state[37] = -j;
        }

        state[47] = 2;
        state[97] = 2;
        state[247] = 130;
        state[297] = 160;
        state[8] = 0;
        // With state[16] = 130, the player sits at screen x 130 while the camera follows it.
        state[16] = state[247];
        setPixelPosition(state[247], state[297]);
        state[6] = 5;
        state[19] = 0;
        sprites[35].setAnimation(0, 4, true);
        sprites[36].setAnimation(5, 5, true);
        state[48] = 1;
        state[98] = 11;
        state[148] = state[35] - 2;
        state[248] = -300;
        state[298] = 160;
        sprites[36].setAnimation(6, 14, true);
        // Slots 0 and 1 are the two fixed objects set up above, so the count grows by 2 after the
        // level objects. In endless mode 48 + 2 fills all 50 slots, and a level row may hold at
        // most 48 objects.
        state[25] += 2;
    }

    /**
     * Object slot s uses animation track 5 + s on sprites[36]; unlisted types leave the track
     * unchanged.
     */
    public static final void setObjectAnimation(int objectType, int slot)
    {
        switch (objectType) {
            case 0:
                sprites[36].setAnimation(5 + slot, 0, true);
                return;

            case 1:
                sprites[36].setAnimation(5 + slot, 3, true);
                return;

            case 2:
                sprites[36].setAnimation(5 + slot, 4, true);
                return;

            case 3:
                // Type 3 also starts with -10 in the slot's value column.
                state[47 + slot + 100] = -10;
                sprites[36].setAnimation(5 + slot, 18, true);
                return;

            case 4:
                sprites[36].setAnimation(5 + slot, 7, true);
                return;

            case 5:
                sprites[36].setAnimation(5 + slot, 29, true);
                return;

            case 6:
                sprites[36].setAnimation(5 + slot, 30, true);
                return;

            case 7:
                sprites[36].setAnimation(5 + slot, 25, true);
                return;

            case 8:
                sprites[36].setAnimation(5 + slot, 35, true);
                return;

            case 9:
                sprites[36].setAnimation(5 + slot, 33, true);
                return;

            case 10:
                sprites[36].setAnimation(5 + slot, 37, true);
                return;

            case 11:
                sprites[36].setAnimation(5 + slot, 12, true);
                return;

            case 12:
                sprites[36].setAnimation(5 + slot, 1, true);
                return;

            case 13:
                sprites[36].setAnimation(5 + slot, 31, true);
                return;

            case 14:
                sprites[36].setAnimation(5 + slot, 32, true);
                break;

            case 20:
            case 21:
            case 22:
            case 23:
            case 30:
            case 31:
                sprites[36].setAnimation(5 + slot, 39, true);
                return;

            default:
                break;
        }
    }
}
