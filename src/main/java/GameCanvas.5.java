import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    public static Graphics mainGraphics;
    public static Random random = new Random();
    public static Image bgImage;
    public static Graphics bgGraphics;
    public static Image overlayImage;
    public static Graphics bufferGraphics;
    public static int[] iconWidths;
    public static int[] keyMasksA;
    public static int cachedHealth;
    public static int cachedBoost;
    public static int actionCount;
    public static int cameraY2;
    public static int focusMode;
    public static byte[][] levelData;
    public static short[][] mapTiles;
    public static int[] itemIds;
    public static byte[] buffer;
    public static int frameTicks;
    public static int frameTick2;
    public static int counterX;
    public static Sprite[] sprites;
    public static byte[][] levelData2;
    public static String[] texts;
    public static byte[][][] animationData;
    public static int[][] intBlocks;
    public static int levelIndex;
    public static int counterF;
    public static boolean gameWon;
    public static boolean gameLost;
    public static byte levelIndex2;
    public static int screenState;
    public static boolean dirty;
    public static long elapsedTime;
    public static long lastTickTime;
    public static Graphics screenGraphics;
    public static int blinkTick;
    public static int pressedKeys;
    public static int heldKeys3;
    public static boolean needsRedraw;
    public static int[] state;
    public static int shakeX;
    public static int shakeY;

    // action 0 sets up, 1 updates, 2 draws, 8 reports the result, 3 releases the resources.
    // Each of the 12 note slots takes 8 entries of state, starting at index 68.
    public static final void runRhythmGame(int action) {
        if (action == 0) {
            // 164 entries: 68 single fields, then 12 note slots of 8 entries each (68 + 12 * 8 =
            // 164). In a slot, entry 0 is the status (0 free, 1 falling, 2 hit, 3 held, 4 failed),
            // 3 the position, 5 the tail end of a long note, 6 is -1 for a tap note, and 7 is a
            // key index from 0 to 4.
            state = new int[164];
            // Each level owns a 21-byte record in levelData2[3]. Masking with 0xff reads each byte
            // as 0 to 255.
            state[8] = levelData2[3][0 + 21 * levelIndex2] & 0xff;
            state[10] = levelData2[3][10 + 21 * levelIndex2] & 0xff;
            state[11] = levelData2[3][11 + 21 * levelIndex2] & 0xff;
            state[12] = levelData2[3][12 + 21 * levelIndex2] & 0xff;
            state[13] = levelData2[3][13 + 21 * levelIndex2] & 0xff;
            // Thresholds are stored divided by 100, so a byte of 50 gives 5000 points.
            state[14] = 100 * (levelData2[3][14 + 21 * levelIndex2] & 0xff);
            state[15] = 100 * (levelData2[3][15 + 21 * levelIndex2] & 0xff);
            state[16] = 100 * (levelData2[3][16 + 21 * levelIndex2] & 0xff);
            state[28] = levelData2[3][17 + 21 * levelIndex2] & 0xff;
            state[17] = levelData2[3][18 + 21 * levelIndex2] & 0xff;
            state[45] = levelData2[3][19 + 21 * levelIndex2] & 0xff;
            state[18] = levelData2[3][20 + 21 * levelIndex2] & 0xff;
            state[49] = 8 + state[28];
            for (int slot = 0; slot < 12; slot++) {
                state[slot * 8 + 68 + 0] = 0;
            }
            clearFlag(1);
            setFlag(16);
            state[31] = levelData2[3][0 + 21 * levelIndex2] & 0xff;
            state[29] = -1;
            // Each note in intBlocks takes three ints: start time, the value copied to slot
            // entries 1 and 2, and length.
            state[32] = intBlocks[levelIndex2].length / 3;
            state[35] = 0;
            // -1 leaves the end countdown idle. Decrementing a negative value never reaches 0, so
            // the level ends only after spawnNote sets a positive count.
            state[40] = -1;
            state[47] = 1;
            state[54] = 0;
            state[55] = 2;
            state[56] = -1;
            focusMode = 0;
            state[58] = 0;
            // A state[8] above 1 picks the other layout, with a different frame, y positions and
            // offsets.
            if (state[8] > 1) {
                sprites[15].setAnimation(0, 0, true);
                state[37] = 3;
                state[38] = 184;
                state[39] = 102;
                state[41] = 145;
                state[48] = 0;
                actionCount = 0;
            } else {
                sprites[15].setAnimation(0, 5, true);
                state[37] = 2;
                state[38] = 144;
                state[39] = 162;
                state[41] = 120;
                state[48] = 20;
                actionCount = 5;
            }
            state[6] = 0;
            state[22] = 0;
            state[1] = 0;
            state[4] = 0;
            state[36] = 50;
            state[25] = 5;
            sprites[15].setAnimation(10, 3, true);
            sprites[20].setAnimation(5, 11, true);
            sprites[16].setAnimation(6, 0, false);
            state[44] = 18;
            sprites[state[44]].setAnimation(7, 0, true);
            sprites[14].setAnimation(11, 15, true);
            sprites[19].setAnimation(8, 1, true);
            clearFlag(4);
            if (bgImage == null) {
                // -1 never equals a real value, so the first draw always paints both bars into the
                // fresh background.
                cachedHealth = -1;
                cachedBoost = -1;
                bgImage = Image.createImage(176, 204);
                bgGraphics = bgImage.getGraphics();
                bgGraphics.setColor(285060);
                bgGraphics.fillRect(0, 0, 176, 204);
                sprites[15].drawFrame(bgGraphics, 0, 88, 102, 0, 0, 0);
                bgGraphics.setColor(0);
                bgGraphics.fillRect(0, state[38], 176, 204);
                sprites[15].drawAnimation(bgGraphics, 10, 88, state[38], 0, 0, 0);
                sprites[15].updateAnimation(10, dirty);
                sprites[1].setPalette(1);
                sprites[1].drawString(bgGraphics, new StringBuffer().append(texts[138]).append(" X ").toString(), 1, 4, 20);
            }
            screenState = 7;
        }
        if (action == 1) {
            if (screenState == 9) {
                if (hasFlag(16)) {
                    // Runs once on the first update, so the clock starts when play starts rather
                    // than at setup.
                    state[42] = 11700 / state[10];
                    state[34] = intBlocks[levelIndex2][0];
                    elapsedTime = System.currentTimeMillis();
                    lastTickTime = System.currentTimeMillis();
                    state[43] = 0;
                    state[43] = state[34];
                    // state[43] equals state[34] here, so this reduces to state[42]. With
                    // state[10] at 5, the sound starts once the clock reaches 11700 / 5 = 2340.
                    state[59] = state[43] + state[42] - state[34];
                    clearFlag(16);
                } else {
                    int delta = (int) (System.currentTimeMillis() - lastTickTime);
                    lastTickTime = System.currentTimeMillis();
                    // A gap over 200 ms counts as 90 ms, so notes cannot jump past the hit zone
                    // after a pause.
                    if (delta > 200) {
                        delta = 90;
                    }
                    state[43] += delta;
                    // Flag 1 keeps the sound from starting more than once per level.
                    if (!hasFlag(1) && state[43] >= state[59]) {
                        System.currentTimeMillis();
                        state[56] = 100;
                        playSound(state[49], 0);
                        setFlag(1);
                    }
                    if (state[0] == 0) {
                        // Checked before spawning or moving notes, so the final tick ends the
                        // level without handling input.
                        if (--state[40] == 0) {
                            if (state[1] >= state[16]) {
                                sprites[16].setAnimation(6, 3, false);
                                state[0] = 1;
                            } else {
                                state[0] = 2;
                                sprites[16].setAnimation(6, 4, false);
                            }
                            startGame(state[1] >= state[16]);
                            clearFlag(4);
                            return;
                        }
                        spawnNote();
                        boolean missed = false;
                        boolean anyInZone = false;
                        for (int slot = 0; slot < 12; slot++) {
                            if (state[slot * 8 + 68 + 0] != 0) {
                                if (state[slot * 8 + 68 + 0] == 1) {
                                    state[slot * 8 + 68 + 5] -= state[10];
                                    if (state[slot * 8 + 68 + 0] != 3) {
                                        state[slot * 8 + 68 + 3] -= state[10];
                                    }
                                    if (isInHitZone(slot)) {
                                        // Only the key matching the note's key index scores. For a
                                        // long note, the tail is made relative to the hit point,
                                        // and the note is then held from there.
                                        if ((pressedKeys & keyMasksA[state[slot * 8 + 68 + 7]]) != 0) {
                                            if (state[slot * 8 + 68 + 6] == -1) {
                                                state[slot * 8 + 68 + 0] = 2;
                                                sprites[14].setAnimation(12 + slot, 10 + state[slot * 8 + 68 + 7], false);
                                                onHitResult(true);
                                            } else {
                                                state[slot * 8 + 68 + 0] = 3;
                                                state[slot * 8 + 68 + 5] -= state[slot * 8 + 68 + 3];
                                                state[slot * 8 + 68 + 3] = 0;
                                                sprites[14].setAnimation(11, 16, true);
                                                sprites[14].setAnimation(12 + slot, 10 + state[slot * 8 + 68 + 7], true);
                                            }
                                        } else if ((pressedKeys & 0x7c174) != 0 && state[slot * 8 + 68 + 6] == -1) {
                                            missed = true;
                                            state[slot * 8 + 68 + 0] = 4;
                                        }
                                    } else if (isMissed(slot, false)) {
                                        missed = true;
                                        state[slot * 8 + 68 + 0] = 0;
                                    }
                                } else if (state[slot * 8 + 68 + 0] == 4) {
                                    if (state[slot * 8 + 68 + 3] < -15) {
                                        state[slot * 8 + 68 + 0] = 0;
                                    } else {
                                        state[slot * 8 + 68 + 3] -= state[10];
                                    }
                                } else if (state[slot * 8 + 68 + 0] == 2) {
                                    if (sprites[14].isAnimationFinished(12 + slot)) {
                                        state[slot * 8 + 68 + 0] = 0;
                                    }
                                } else if (state[slot * 8 + 68 + 0] == 3) {
                                    state[slot * 8 + 68 + 5] -= state[10];
                                    // While the key is held, the tail shrinks by state[10] each
                                    // tick and each tick pays 10 times the multiplier. Releasing
                                    // the key early is a miss.
                                    if ((heldKeys3 & keyMasksA[state[slot * 8 + 68 + 7]]) != 0) {
                                        // state[3] was set to 0 on the hit, so completion needs
                                        // the tail to land exactly on 0.
                                        if (state[slot * 8 + 68 + 5] == state[slot * 8 + 68 + 3]) {
                                            state[slot * 8 + 68 + 0] = 0;
                                            onHitResult(true);
                                        } else {
                                            addScore(getScoreMultiplier(state[3]) * 10);
                                        }
                                    } else {
                                        missed = true;
                                        state[slot * 8 + 68 + 0] = 0;
                                    }
                                }
                                if (isInHitZone(slot)) {
                                    anyInZone = true;
                                }
                            }
                        }
                        // A press with no note in the zone also counts as a miss.
                        if (!anyInZone && (pressedKeys & 0x7c174) != 0) {
                            missed = true;
                        }
                        if (missed) {
                            // At most one miss is counted per tick, however many notes failed.
                            onHitResult(false);
                        }
                        // Speed follows the combo, so a miss that reset the combo drops it to 0
                        // here.
                        state[3] = getSpeed(state[2]);
                        if (state[3] >= 4) {
                            if (state[54] == 0) {
                                state[54] = 1;
                            }
                            if (state[22] == 1) {
                                maybeSpawnEvent(159);
                            } else {
                                maybeSpawnEvent(151);
                            }
                        } else {
                            state[54] = 0;
                        }
                        updateBoost();
                        updateButtons();
                        checkGameOver();
                    }
                }
            }
            // These counters advance on every update call, even when screenState is not 9.
            state[7]--;
            state[47]++;
            updateFrame();
        }
        if (action == 2) {
            if (screenState != 17 || needsRedraw) {
                Graphics graphics = screenGraphics;
                if (state[36] != cachedHealth) {
                    cachedHealth = state[36];
                    bgGraphics.setColor(0);
                    bgGraphics.fillRect(3, 190, 63, 4);
                    bgGraphics.setColor(65280);
                    // Bars are 63 px wide at 100, so a value of 50 fills 63 * 50 / 100 = 31 px.
                    bgGraphics.fillRect(3, 190, 63 * state[36] / 100, 4);
                    sprites[20].drawFrame(bgGraphics, 10, 2, 189, 0, 0, 0);
                }
                // While boosting or full, the boost bar is repainted every frame, not only on
                // change.
                if (state[4] != cachedBoost || state[22] == 1 || state[4] == 100) {
                    cachedBoost = state[4];
                    bgGraphics.setColor(0);
                    bgGraphics.fillRect(111, 190, 63, 4);
                    bgGraphics.setColor(65280);
                    bgGraphics.fillRect(111, 190, 63 * state[4] / 100, 4);
                    sprites[20].drawFrame(bgGraphics, 10, 110, 189, 0, 0, 0);
                }
                graphics.drawImage(bgImage, 0, 0, 0);
                if (hasFlag(4)) {
                    sprites[state[44]].drawAnimation(graphics, 7, 48 + shakeX, 134 - state[48] + shakeY, 0, 0, 0);
                    sprites[state[44]].updateAnimation(7, dirty);
                    sprites[19].drawAnimation(graphics, 8, 137 + shakeX, 134 - state[48] + shakeY, 0, 0, 0);
                    sprites[19].updateAnimation(8, dirty);
                } else {
                    sprites[state[44]].drawAnimation(graphics, 7, 48 + shakeX, 134 - state[48] + shakeY, 0, 0, 0);
                    sprites[state[44]].drawAnimation(graphics, 7, 137 + shakeX, 134 - state[48] + shakeY, 0, 0, 0);
                    sprites[state[44]].updateAnimation(7, dirty);
                }
                sprites[16].drawAnimation(graphics, 6, 88 + shakeX, 141 - state[48] + shakeY, 0, 0, 0);
                sprites[16].updateAnimation(6, dirty);
                sprites[15].drawFrame(graphics, state[37], 88, state[39], 0, 0, 0);
                sprites[14].drawAnimation(graphics, 11, 88, state[39], 0, 0, 0);
                sprites[14].updateAnimation(11, dirty);
                if (sprites[14].getAnimation(11) != 15 && sprites[14].isAnimationFinished(11)) {
                    sprites[14].setAnimation(11, 15, true);
                }
                if (state[22] == 1 || state[4] == 100) {
                    sprites[20].drawAnimation(graphics, 5, 111 + shakeX, 190 + shakeY, 0, 0, 0);
                    sprites[20].updateAnimation(5, dirty);
                }
                // blinkTick % 4 < 2 shows the text two frames out of every four.
                if (state[22] != 1 && state[4] == 100 && blinkTick % 4 < 2) {
                    drawText(screenGraphics, new StringBuffer().append(texts[174]).append(" 0").toString(), 2, true,
                            172 + shakeX, state[41] + shakeY, 0, 176, 1);
                }
                // state[53] counts the frames left for a popup text. At 0 it becomes -1 and clears
                // the text index, so this reset runs once.
                if (state[53] > 0) {
                    state[53]--;
                    drawText(graphics, texts[state[52]], 2, true, state[50], state[51] - state[48] - actionCount, 0, 88, 0);
                } else if (state[53] == 0) {
                    state[53] = -1;
                    state[52] = -1;
                }
                paintOverlay(graphics);
                String scoreText = padNumber(state[1], 5);
                String targetText = padNumber(state[16], 5);
                sprites[1].drawString(graphics,
                        new StringBuffer().append(scoreText).append("~").append(2).append("/").append(targetText)
                                .append("#").toString(), 78, 4, 20);
                // The hit or miss label set in onHitResult shows for 5 frames, in palette 1 or 2,
                // and rises 2 px a frame through state[23].
                if (focusMode > 0 && cameraY2 != -1) {
                    if (cameraY2 == 1) {
                        sprites[1].setPalette(1);
                        sprites[1].drawString(graphics, texts[state[57]], 98, state[23] - 36, 20);
                    } else if (cameraY2 == 2) {
                        sprites[1].setPalette(2);
                        sprites[1].drawString(graphics, texts[state[57]], 98, state[23] - 36, 20);
                    }
                    sprites[1].setPalette(0);
                    focusMode--;
                    if (focusMode == 0) {
                        cameraY2 = -1;
                    }
                }
                state[23] -= 2;
                sprites[1].setPalette(1);
                sprites[1].drawString(graphics, new StringBuffer().append(state[3]).append("").toString(), 61, 4, 20);
                sprites[1].setPalette(0);
                sprites[1].drawString(graphics, texts[143], 5, 173, 20);
                sprites[1].setPalette(2);
                sprites[1].drawString(graphics, texts[144], 111, 173, 20);
            }
            paintFrame(screenGraphics);
        }
        if (action == 8) {
            // Winning needs both health left and a score of at least the target in state[16].
            if (state[36] > 0 && state[1] >= state[16]) {
                gameWon = true;
            } else {
                gameLost = true;
            }
        }
        if (action == 3) {
            // state is dropped here, so action 0 must run again before any other action.
            stopSound(state[49]);
            bgGraphics = null;
            bgImage = null;
            state = null;
        }
    }

    public static final void updateBoost() {
        if (state[22] == 1) {
            // This is checked before the drain, so the boost ends on the tick after the meter
            // reaches 0.
            if (state[4] <= 0) {
                state[22] = 0;
                clearFlag(4);
                sprites[16].setAnimation(6, 0 + (random.nextInt() & Integer.MAX_VALUE) % 3, false);
                state[4] = 0;
                sprites[15].setAnimation(10, 3, true);
                setTargetsActive(false);
            }
            // state[7] falls by one each update, so boost drains one point every third tick, about
            // 300 ticks from 100. Java's % also gives 0 for negative multiples of 3.
            if (state[7] % 3 == 0) {
                state[4]--;
            }
        }
        // Boost starts only from a full meter with key bit 1. The meter is 0 when a boost ends, so
        // it cannot restart in the same tick.
        if (state[4] == 100 && (pressedKeys & 1) != 0) {
            setShake(5, 0);
            state[22] = 1;
            sprites[16].setAnimation(6, 5, false);
            sprites[15].setAnimation(10, 4, true);
            setTargetsActive(true);
        }
    }

    public static final void setTargetsActive(boolean active) {
        for (int i = 0; i < 12; ++i) {
            if (state[i * 8 + 68 + 0] != 1) continue;
            // Boosted notes use animations 5 to 9 and normal notes 0 to 4, offset by the key
            // index.
            sprites[14].setAnimation(12 + i, (active ? 5 : 0) + state[i * 8 + 68 + 7], true);
        }
    }

    public static final void updateButtons() {
        int buttonAnim = sprites[16].getAnimation(6);
        if (sprites[16].isAnimationFinished(6)) {
            if (state[22] == 1) {
                buttonAnim = 5;
                sprites[16].setAnimation(6, 5, false);
            } else {
                buttonAnim = 0 + (random.nextInt() & Integer.MAX_VALUE) % 3;
                sprites[16].setAnimation(6, buttonAnim, false);
            }
        }
        if (state[22] == 1) {
            if (state[3] >= 4 && buttonAnim != 6) {
                sprites[16].setAnimation(6, 6, false);
            } else if (hasFlag(2) && buttonAnim != 4) {
                clearFlag(4);
                sprites[16].setAnimation(6, 4, false);
            }
        } else if (state[3] >= 4 && buttonAnim != 3) {
            sprites[16].setAnimation(6, 3, false);
        } else if (hasFlag(2) && buttonAnim != 4) {
            sprites[16].setAnimation(6, 4, false);
        }
        int drummerAnim = sprites[state[44]].getAnimation(7);
        int drummerSprite;
        int fastAnim;
        // The drummer is sprite 19 while boosting, 18 at health 50 or less, and 17 otherwise.
        // Switching sprites restarts animation 0.
        if (state[22] == 1) {
            drummerSprite = 19;
            fastAnim = 4;
        } else if (state[36] <= 50) {
            drummerSprite = 18;
            fastAnim = 1;
        } else {
            drummerSprite = 17;
            fastAnim = 1;
        }
        // A finished one-shot animation, fast or miss, falls back to the looping animation 0.
        if ((drummerAnim == fastAnim || drummerAnim == 2) && sprites[state[44]].isAnimationFinished(7)) {
            drummerAnim = 0;
            clearFlag(4);
            sprites[state[44]].setAnimation(7, 0, true);
        }
        if (state[44] != drummerSprite) {
            state[44] = drummerSprite;
            sprites[state[44]].setAnimation(7, 0, true);
        } else if (state[3] >= 4 && drummerAnim != fastAnim) {
            if (fastAnim == 4) {
                setFlag(4);
            }
            sprites[state[44]].setAnimation(7, fastAnim, false);
        } else if (hasFlag(2) && drummerAnim != 2) {
            clearFlag(2);
            sprites[state[44]].setAnimation(7, 2, false);
        }
    }

    public static final void checkGameOver() {
        // state[6] holds the rank: 2 at state[15] or more, 1 at state[14] or more.
        if (state[1] >= state[15]) {
            state[6] = 2;
        } else if (state[1] >= state[14]) {
            state[6] = 1;
        }
        // Health at 0 loses at once, even before the last note.
        if (state[36] <= 0) {
            state[0] = 2;
            startGame(false);
        }
    }

    public static final void addScore(int points) {
        String oldText = padNumber(state[1], 5);
        state[1] += points;
        String newText = padNumber(state[1], 5);
        int sameDigits = 0;
        // Counts the leading digits that did not change, so 00990 to 01010 gives 1. state[25]
        // marks where the score animation starts. Both texts need at least 5 characters.
        while (sameDigits < 5 && oldText.charAt(sameDigits) == newText.charAt(sameDigits)) {
            ++sameDigits;
        }
        state[25] = sameDigits;
        sprites[20].setAnimation(4, 14, false);
    }

    public static final void onHitResult(boolean hit) {
        if (hit) {
            state[58] = 0;
            clearFlag(2);
            ++state[2];
            GameCanvas.addScore(GameCanvas.getScoreMultiplier(state[3]) * 10);
            // Health is capped at 100. The boost meter grows only outside boost and is also capped
            // at 100.
            state[36] += state[45];
            if (state[36] >= 100) {
                state[36] = 100;
            }
            if (state[22] != 1) {
                state[4] += state[17];
            }
            if (state[4] >= 100) {
                state[4] = 100;
            }
            sprites[14].setAnimation(11, 16, false);
            // The combo is at least 1 here, so milestones fall at 4 and 8.
            if (GameCanvas.isMilestone(state[2])) {
                state[7] = 8;
            }
            cameraY2 = 1;
            focusMode = 5;
            state[57] = 139 + (random.nextInt() & Integer.MAX_VALUE) % 3;
            state[23] = state[39] - 20;
            state[56] = 100;
        } else {
            ++state[58];
            // Cycles through 0, 1 and 2.
            state[55] = (state[55] + 1) % 3;
            maybeSpawnEvent(155);
            setFlag(2);
            clearFlag(4);
            state[2] = 0;
            // Misses during boost cost no health.
            if (state[22] != 1) {
                state[36] -= state[18];
            }
            sprites[14].setAnimation(11, 17, false);
            cameraY2 = 2;
            focusMode = 5;
            state[57] = 142;
            state[23] = state[39] - 20;
            state[56] = 0;
        }
    }

    public static final void spawnNote() {
        // state[29] stops at state[32] - 1, the last note, so the next-time lookup below stays
        // inside intBlocks.
        if (state[43] >= state[34] && state[29] <= state[32] - 2) {
            ++state[29];
            int slot = 0;
            while (slot < 12) {
                if (state[slot * 8 + 68 + 0] != 0) {
                    ++slot;
                    continue;
                }
                state[slot * 8 + 68 + 0] = 1;
                state[slot * 8 + 68 + 1] = intBlocks[levelIndex2][state[29] * 3 + 1];
                state[slot * 8 + 68 + 3] = 130;
                state[slot * 8 + 68 + 2] = intBlocks[levelIndex2][state[29] * 3 + 1];
                // The key index is random per note and is not read from intBlocks.
                state[slot * 8 + 68 + 7] = (random.nextInt() & Integer.MAX_VALUE) % 5;
                int length;
                // A length over 94 makes a long note with tail 130 + state[10] * (length / 135).
                // For example, length 270 at speed 5 gives 140.
                if ((length = intBlocks[levelIndex2][state[29] * 3 + 2]) > 94) {
                    state[slot * 8 + 68 + 5] = state[slot * 8 + 68 + 3] + state[10] * (length / 135);
                    state[slot * 8 + 68 + 6] = iconWidths[state[slot * 8 + 68 + 1]];
                } else {
                    state[slot * 8 + 68 + 6] = -1;
                }
                sprites[14].setAnimation(12 + slot, (state[22] == 1 ? 5 : 0) + state[slot * 8 + 68 + 7], true);
                break;
            }
            // After the last note, the countdown lasts until that note scrolls off: 12 + 130 /
            // state[10] ticks, 38 at speed 5. For a long note, its tail sets the count.
            if (state[29] < state[32] - 1) {
                state[34] = intBlocks[levelIndex2][(state[29] + 1) * 3];
            } else if (state[slot * 8 + 68 + 6] == -1) {
                state[40] = 12 + 130 / state[10];
            } else {
                state[40] = 12 + state[slot * 8 + 68 + 5] / state[10];
            }
        }
    }

    public static final boolean isInHitZone(int slot) {
        int position;
        // The hit zone is positions -15 to 15 inclusive, and notes start at 130.
        if ((position = state[slot * 8 + 68 + 3]) <= 15 && position >= -15) {
            return true;
        }
        return false;
    }

    public static final boolean isMissed(int slot, boolean unused) {
        if (state[slot * 8 + 68 + 3] < -15) {
            return true;
        }
        return false;
    }

    public static final int getScoreMultiplier(int speed) {
        // The multiplier is 1 at speed 0 and the speed otherwise, so a hit pays 10, 20, 40 or 80.
        if (speed == 0) {
            return 1;
        }
        return speed * 1;
    }

    public static final int getSpeed(int combo) {
        if (combo > 8) {
            combo = 8;
        }
        // The combo is capped at 8, giving 0, 2 or 4, doubled while boosting. For example, combo 5
        // gives 2, or 4 in boost.
        return combo / 4 * 2 * (state[22] == 1 ? 2 : 1);
    }

    public static final boolean isMilestone(int combo) {
        if (combo > 8) {
            return false;
        }
        if (combo % 4 == 0) {
            return true;
        }
        return false;
    }
}
