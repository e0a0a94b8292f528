import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All fields are static, so every instance of this canvas shares one set of menu, timing and input
 * state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Image backImage;
    public static Graphics mainGraphics;
    public static Random random = new Random();
    public static Image bgImage;
    public static Graphics bgGraphics;
    public static Image overlayImage;
    public static Graphics bufferGraphics;
    public static int frameCounter;
    public static int counterI;
    public static int[] tileFlags;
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
    public static byte[][] byteTables;
    public static String[] texts;
    public static byte[][][] animationData;
    public static int[][] intBlocks;
    public static int levelIndex;
    public static int counterF;
    public static boolean filterFlag;
    public static boolean forceRedraw;
    public static boolean drawn;
    public static int gameMode;
    public static boolean finished;
    public static boolean cheatMode;
    public static int cheatStep;
    public static int counterN2;
    public static int lives;
    public static int[] laneOffsets;
    public static byte currentStage;
    public static boolean rewardPending;
    public static boolean gameLost;
    public static int[] colorTable;
    public static int fadeMode;
    public static int mode;
    public static int[] columnOffsets;
    public static int[] menuAlternatives;
    public static String[] labels;
    public static int cursor;
    public static int cursorY;
    public static int level;
    public static int hitCount;
    public static int frameCount;
    public static int selectedIndex;
    public static int comboCounter;
    public static int frameTick;
    public static long elapsedMillis;
    public static byte levelIndex2;
    public static int bonusPoints;
    public static int savedState;
    public static int screenState;
    public static int countdownMillis;
    public static int lastPick;
    public static int animFrame;
    public static int effectCount;
    public static byte musicTrack;
    public static boolean paused;
    public static boolean leftHeld;
    public static boolean flagAt;
    public static boolean paused2;
    public static boolean fireHeld;
    public static int messageIndex;
    public static boolean dirty;
    public static boolean busy;
    public static short[] levels;
    public static short[] pathOffsets;
    public static Player[] audioPlayers;
    public static int currentSlot;
    public static int currentSceneId;
    public static int bufferPosition;
    public static boolean audioEnabled;
    public static String currentText;
    public static int scoreA;
    public static int cameraX;
    public static int cameraY;
    public static int loadStep;
    public static int hintCount;
    public static int bonusCount;
    public static Image logoImage;
    public static int scrollOffsetA;
    public static int scrollDelta;
    public static int scrollOffsetB;
    public static boolean isShaking;
    public static int scrollPos;
    public static int scrollOffset;
    public static byte mirrorMode;
    public static byte[] boardData;
    public static byte[] cellMask;
    public static byte cellType;
    public static int[] bestScores;
    public static byte[] recruitFlags;
    public static byte stage;
    public static byte[][] animFrames;
    public static byte[] attackFrames;
    public static byte[] hitFrames;
    public static byte[] deathFrames;
    public static byte[] deathSounds;
    public static byte[][] frameOffsets;
    public static byte[][] frameSpeeds;
    public static byte[] bonusData;
    public static short[] bonusSpeeds;
    public static byte[][] animFrames2;
    public static long elapsedTime;
    public static long pauseStartMillis;
    public static long lastTickTime;
    public static final int[] colorsDark;
    public static final int[] colorsLight;
    public static int frameIndex;
    public static int[] flagBits;
    public static Graphics screenGraphics;
    public static int runFlags;
    public static long frameStartMillis;
    public static long lastTimeMillis;
    public static int blinkTick;
    public static int commandHead;
    public static int commandTail;
    public static boolean commandsPending;
    public static boolean flagB;
    public static int[] commandQueue;
    public static int heldKeys;
    public static int pressedKeys;
    public static int heldKeys2;
    public static int heldKeys3;
    public static int codeA;
    public static boolean needsRedraw;
    public static boolean needsRelayout;
    public static int[] state;
    public static boolean flagC;
    public static int shakeX;
    public static int shakeY;
    public static int frameDelay;
    static DataInputStream dataStream;
    static String[] configNames;
    static int[] configValues;
    static int[] configFlags;
    static int configEntryCount;
    static int currentPathIndex;
    static int chunkIndex;
    static int chunkSize;
    static int dataCountB;
    static int dataCountC;
    static int blockIndex;
    static int blockOffset;
    static int blockCount;

    static {
        int[] intData = {16719971, 0, 228, 176, 1, 16777215, 0, 229, 176, 1, 16628713, 0, 230, 28, 6, 16743340, 28, 230, 148, 6, 16743340, 0, 236, 28, 1, 16719971, 28, 236, 148, 1, 16628713, 0, 237, 28, 1, 16719971, 28, 237, 148, 1, 16743340, 0, 238, 28, 2, 16743340, 28, 238, 148, 2};
        short[] shortData = {62, 108, 81, 106, 95, 111, 110, 113, 121, 133, 119, 146, 119, 170, 102, 182, 52, 180, 30, 181, 26, 166, 27, 146, 29, 126, 44, 103};
        short[] shortData2 = {27, 0, 36, 0, 82, 0, 88, 0, 143, 0, 156, 0, 176, 35, 176, 43, 176, 95, 176, 115, 176, 141, 176, 146, 176, 192, 163, 203, 121, 203, 114, 203, 29, 203, 19, 203, 0, 198, 0, 194, 0, 173, 0, 169, 0, 148, 0, 140, 0, 108, 0, 102, 0, 64, 0, 18};
        frameCounter = 33;
        counterI = 66;
        tileFlags = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
        iconWidths = new int[]{25, 31, 13, 19};
        keyMasksA = new int[]{16388, 131328, 32784, 65600, 262176};
        cachedHealth = -1;
        cachedBoost = -1;
        actionCount = 0;
        cameraY2 = -1;
        focusMode = 0;
        mapTiles = new short[6][15];
        // itemIds holds the same five masks as keyMasksA, and flagBits repeats them among other
        // bits. updateGame uses 16388 with moveMenuUp and 131328 with moveMenuDown.
        itemIds = new int[]{16388, 131328, 32784, 65600, 262176};
        buffer = new byte[5];
        frameTicks = 402;
        frameTick2 = 204;
        sprites = new Sprite[47];
        levelData2 = new byte[10][];
        byteTables = new byte[32][];
        animationData = new byte[28][][];
        intBlocks = new int[9][];
        finished = true;
        cheatMode = false;
        cheatStep = 0;
        laneOffsets = new int[]{1, 3, 5, 6};
        levels = new short[]{51, 0, -10, 0};
        pathOffsets = new short[]{-88, 0, -44, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -51, 0, -102, 0, -204};
        audioPlayers = new Player[32];
        // -1 means no current slot; updateGame compares against it before stopping sound.
        currentSlot = -1;
        currentSceneId = -1;
        bufferPosition = -1;
        scrollPos = 1;
        scrollOffset = 1;
        mirrorMode = 0;
        animFrames = new byte[][]{{0, 15, 7, 11, 3, 19, 23, 27}, {2, 0, 1}};
        attackFrames = new byte[]{1, 17, 9, 13, 5, 21, 25, 29};
        hitFrames = new byte[]{1, 18, 10, 14, 6, 21, 25, 29};
        deathFrames = new byte[]{2, 16, 8, 12, 4, 20, 24, 28};
        deathSounds = new byte[]{10, 2, 2, 2, 1, 2, 1, 1};
        frameOffsets = new byte[][]{{-1, 12, 12, 13, 17, -1, 11, 11}, {14, 14, 14}};
        frameSpeeds = new byte[][]{{6, 6, 7, 7, 4, 7, 5, 5}, {32, 12, 15}};
        bonusData = new byte[]{17, 25, 34};
        bonusSpeeds = new short[]{96, 115, 113};
        animFrames2 = new byte[][]{{0, 4, 1, 1, 1, 1, 1, 1}, {0, 0, 3}};
        // colorsDark and colorsLight are parallel 15-entry tables, so an index that is in range
        // for one is in range for the other.
        colorsDark = new int[]{15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585, 3333617, 7598335, 5434879, 2280929, 11204351};
        colorsLight = new int[]{14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792, 16579970, 16447908, 14744238, 15530888, 16702091, 16182179};
        frameIndex = 0;
        flagBits = new int[]{2, 16388, 8, 32784, 262176, 65600, 128, 131328, 512};
        frameDelay = 10;
        currentPathIndex = -1;
        chunkIndex = 1;
        chunkSize = 0;
        dataCountB = 0;
        dataCountC = 0;
        blockIndex = 0;
        blockOffset = 0;
        blockCount = 0;
    }

    /**
     * Any negative value hides that cursor in drawCursors. When both values already match, the
     * fields are left untouched.
     */
    public static final void setCursor(int fadeValue, int modeValue) {
        if (fadeMode == fadeValue && mode == modeValue) {
            return;
        }
        fadeMode = fadeValue;
        mode = modeValue;
    }

    public static final void drawCursors(Graphics graphics, boolean active) {
        // Both cursors are drawn at y 196, one at x 0 and one at x 166.
        if (fadeMode > -1) {
            sprites[3].drawFrame(graphics, fadeMode, 0, 196, 0, 0, 0);
        }
        if (mode > -1) {
            sprites[3].drawFrame(graphics, mode, 166, 196, 0, 0, 0);
        }
    }

    // Sine of an angle in degrees, read from a quarter-wave table of big-endian 16-bit values.
    public static final int getSine(int angle) {
        int normalized;
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, and adding 360 brings it
        // to 330.
        if ((normalized = angle % 360) < 0) {
            normalized += 360;
        }
        // Each entry is two bytes, high byte first, so degree d sits at bytes 2d and 2d+1.
        // levelData2[0] therefore needs at least 182 bytes for degrees 0..90. The (short) cast
        // sign-extends the 16-bit value.
        if (normalized <= 90) {
            return (short) ((levelData2[0][normalized << 1] & 255) << 8 | levelData2[0][(normalized << 1) + 1] & 255);
        }
        // Shift binds looser than subtraction, so 180 - normalized << 1 means (180 - normalized) *
        // 2. For 135 this reads the entry for 45 and negates it.
        if (normalized <= 180) {
            return -(short) ((levelData2[0][180 - normalized << 1] & 255) << 8 | levelData2[0][(180 - normalized << 1) + 1] & 255);
        }
        // Degrees 181..270 read the entry for normalized - 180 and negate it, so 210 uses the
        // entry for 30.
        if (normalized <= 270) {
            return -(short) ((levelData2[0][normalized - 180 << 1] & 255) << 8 | levelData2[0][(normalized - 180 << 1) + 1] & 255);
        }
        // Degrees 271..359 read the entry for 360 - normalized without negating it, so 330 returns
        // the same value as 30.
        return (short) ((levelData2[0][360 - normalized << 1] & 255) << 8 | levelData2[0][(360 - normalized << 1) + 1] & 255);
    }

    /**
     * Starts a menu of at most 20 entries. level is the number of rows shown at once; if it is 0
     * or less, or at least the entry count, every row is shown with no scrolling. comboCount
     * colours the cursor row and selected colours the other rows.
     */
    public static final void initMenu(int level, int comboCount, int selected) {
        clearMenu();
        columnOffsets = new int[20];
        menuAlternatives = new int[20];
        labels = new String[20];
        cursor = 0;
        cursorY = 0;
        GameCanvas.level = level;
        hitCount = 0;
        selectedIndex = selected;
        comboCounter = comboCount;
        // drawMenu expects these three animations: 399 marks the cursor, and 398 and 397 are drawn
        // above and below the list while rows are scrolled out of view.
        sprites[8].setAnimation(399, 0, true);
        sprites[8].setAnimation(398, 1, true);
        sprites[8].setAnimation(397, 2, true);
    }

    /**
     * Until the next initMenu, columnOffsets and menuAlternatives are null, so addMenuItem must
     * not run in between.
     */
    public static final void clearMenu() {
        cursorY = 0;
        columnOffsets = null;
        menuAlternatives = null;
        columnOffsets = null;
        System.gc();
    }

    /**
     * Disabled entries get kind 2, and drawMenu marks them with frame 28 of sprites[12].
     */
    public static final void addMenuItemFlag(String text, int id, boolean enabled) {
        addMenuItem(text, id, enabled ? 0 : 2);
    }

    /**
     * There is no bounds check, so a 21st entry after initMenu throws
     * ArrayIndexOutOfBoundsException. id is the value updateGame switches on when the entry is
     * chosen.
     */
    public static final void addMenuItem(String text, int id, int kind) {
        labels[cursorY] = text;
        columnOffsets[cursorY] = id;
        menuAlternatives[cursorY] = kind;
        cursorY++;
        // frameCount is the count up to the last entry whose kind isn't 1. moveMenuUp uses it when
        // wrapping to the bottom.
        if (kind != 1) {
            frameCount = cursorY;
        }
    }

    public static final void resetMenuInput() {
        // The sound call is skipped while the command at the queue head is 2.
        if (commandQueue[commandHead] == 2) {
            return;
        }
        playSound(-1, 0);
    }

    public static final void moveMenuUp() {
        resetMenuInput();
        // With one entry or none, the cursor stays put; this also avoids % 0.
        if (cursorY > 1) {
            // Adding cursorY - 1 instead of subtracting 1 keeps the result non-negative: with 5
            // entries, cursor 0 becomes 4.
            cursor = (cursor + cursorY - 1) % cursorY;
            if (level > 0 && level < cursorY) {
                // hitCount is the first visible row. Wrapping to the bottom shows the last window:
                // with frameCount 8 and 4 rows, hitCount becomes 4, showing rows 4..7. Otherwise
                // the window scrolls so one row stays visible above the cursor.
                if (cursor == frameCount - 1) {
                    hitCount = frameCount - level;
                } else if (cursor < hitCount + 1) {
                    hitCount = cursor - 1;
                }
                if (hitCount < 0) {
                    hitCount = 0;
                }
            }
        }
    }

    public static final void moveMenuDown() {
        resetMenuInput();
        if (cursorY > 1) {
            cursor = (cursor + 1) % cursorY;
            if (level > 0 && level < cursorY) {
                // Wrapping to the top resets the window. Otherwise the window scrolls so one row
                // stays visible below the cursor: with 4 rows and hitCount 0, cursor 3 exceeds 0 +
                // 4 - 2, so hitCount becomes 1 and rows 1..4 are shown.
                if (cursor == 0) {
                    hitCount = 0;
                } else if (cursor > hitCount + level - 2) {
                    hitCount = cursor - level + 2;
                }
                // This clamp keeps the window from running past the last entry: with 10 entries
                // and 4 rows, hitCount is capped at 6.
                if (hitCount > cursorY - level) {
                    hitCount = cursorY - level;
                }
            }
        }
    }

    public static final void drawMenu(Graphics graphics, Sprite sprite, int x, int y, int spacing) {
        int savedColor = sprite.getColor();
        int visibleCount = cursorY;
        if (level > 0 && level < cursorY) {
            visibleCount = level;
        }
        // Centres the rows on y: 3 rows with spacing 20 start at offset -20, placing rows at y-20,
        // y and y+20.
        int offsetY = -(visibleCount - 1) * spacing / 2;
        for (int idx = hitCount; idx < hitCount + visibleCount; idx++) {
            if (idx == cursor) {
                sprite.setColor(comboCounter);
            } else {
                sprite.setColor(selectedIndex);
            }
            // The cursor marker below is offset by Sprite.textWidth, which is read after this
            // label has been measured.
            sprite.measureText(labels[idx]);
            if (idx == hitCount + 2 && commandQueue[commandHead] == 57) {
                sprite.drawString(graphics, labels[idx], x, y + offsetY, 3);
            } else {
                sprite.drawString(graphics, labels[idx], x, y + offsetY, 3);
            }
            if (menuAlternatives[idx] == 2) {
                sprites[12].drawFrame(graphics, 28, 25, y + offsetY, 0, 0, 0);
            } else if (menuAlternatives[idx] == 1) {
                sprites[12].drawFrame(graphics, 17, 25, y + offsetY, 0, 0, 0);
            }
            if (idx == cursor) {
                sprites[8].drawAnimation(graphics, 399, x + Sprite.textWidth / 2 + 16, y + offsetY, 0, 0, 0);
                sprites[8].updateAnimation(399, false);
            }
            offsetY += spacing;
        }
        // These markers sit just outside the block, above when earlier rows are hidden and below
        // when later rows are. They advance by dirty, while the cursor marker always passes false.
        if (hitCount > 0) {
            sprites[8].drawAnimation(graphics, 398, 88, y - visibleCount * spacing / 2 - 2, 0, 0, 0);
            sprites[8].updateAnimation(398, dirty);
        }
        if (hitCount + visibleCount < cursorY && hitCount != -1) {
            sprites[8].drawAnimation(graphics, 397, 88, y + visibleCount * spacing / 2 + 2, 0, 0, 0);
            sprites[8].updateAnimation(397, dirty);
        }
        // Restores the caller's colour so the sprite is left as it was found.
        sprite.setColor(savedColor);
    }

    public static final void drawMessage(Graphics graphics, String text) {
        sprites[7].drawFrame(graphics, 2, 88, 0, 0, 0, 0);
        sprites[1].drawTextBox(graphics, text, 88, 35, 90, -1, -1, 3, 0, true);
    }

    public static final void drawBackground(Graphics graphics) {
        int start = 0;
        for (int i = 0; i < 6; i++) {
            // Six tiles 33 pixels apart span 198 pixels, covering the 176-pixel width.
            sprites[8].drawFrame(graphics, 0, i * 33, 0, 0, 0, 0);
        }
    }

    public static final void drawClippedPanel(Graphics graphics, int y, int height, boolean withBackdrop) {
        if (withBackdrop) {
            int pad1 = 0;
            int pad2 = 0;
            for (int row = 0; row < 1; row++) {
                for (int col = 0; col < 1; col++) {
                    sprites[9].drawFrame(graphics, 0, col * 211, row * 225, 0, 0, 0);
                }
            }
        }
        // Drawing is clipped to the band, then the clip is reset to the full 176x204 screen, so a
        // caller's own clip does not survive this call. Black 5-pixel bars mark the band's top and
        // bottom edges.
        graphics.setClip(0, y, 176, height);
        drawBackground(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, y, 176, 5);
        graphics.fillRect(0, (y + height) - 5, 176, 5);
        graphics.setClip(0, 0, 176, 204);
    }

    public static final void drawFadeTransition(Graphics graphics) {
        // frameTick counts 0..15 during a transition; from 16 on, nothing is drawn.
        if (frameTick >= 16) {
            return;
        }
        graphics.setColor(0);
        // step rises from 0 to 8 and falls back, so the bars close and then reopen. At step 8 the
        // top bar covers y 0..101 and the bottom bar covers 102..203, hiding the whole screen.
        // updateGame issues its scene commands at frameTick 8, while the screen is covered.
        int step = frameTick <= 8 ? frameTick : 16 - frameTick;
        int unused = 0;
        for (int row = 0; row < 1; row++) {
            sprites[9].drawFrame(graphics, 1, row * 211, ((-96) + (step * 12)) + 102, 0, 0, 0);
            sprites[9].drawFrame(graphics, 1, row * 211, 198 - (step * 12), 2, 0, 0);
        }
        graphics.fillRect(0, (-96) + (step * 12), 176, 102);
        graphics.fillRect(0, 198 - (step * 12), 176, 102);
    }

    public static final void updateGame() {
        switch (screenState) {
            case 8:
            case 9:
            case 10:
                // These keys are read only in states 8, 9 and 10. Bit 2048 sets rewardPending and
                // bit 1024 sets gameLost; both start the state 12 transition from frameTick 0. The
                // board write applies only when levelIndex2 is 6, 7 or 8, since integer division
                // gives 2 for those.
                if (cheatMode && (pressedKeys & 2048) != 0) {
                    if (gameMode == 0 && levelIndex2 / 3 == 2) {
                        setBoardCell(currentStage, effectCount - 5, musicTrack);
                    }
                    frameDelay = 10;
                    rewardPending = true;
                    frameTick = 0;
                    screenState = 12;
                    // The key fields are cleared so this press isn't handled again by the second
                    // switch or the pause check in this call.
                    heldKeys = 0;
                    heldKeys2 = 0;
                    pressedKeys = 0;
                    heldKeys3 = 0;
                    break;
                } else if (cheatMode && (pressedKeys & 1024) != 0) {
                    frameDelay = 10;
                    gameLost = true;
                    frameTick = 0;
                    screenState = 12;
                    heldKeys = 0;
                    heldKeys2 = 0;
                    pressedKeys = 0;
                    heldKeys3 = 0;
                    break;
                } else {
                    break;
                }
        }
        switch (screenState) {
            case 6:
                frameTick++;
                // At frameTick 8 the next scene is queued. At 16 the state becomes 8 if a
                // countdown remains, otherwise 9.
                if (frameTick == 8) {
                    setCursor(-1, -1);
                    levelIndex = (3 + effectCount) - 5;
                    filterFlag = true;
                    counterF = levelIndex2;
                    enqueueCommand(0);
                    enqueueCommand(effectCount);
                    flushCommands();
                    break;
                } else if (frameTick >= 16) {
                    if (countdownMillis != 0) {
                        screenState = 8;
                        break;
                    } else {
                        screenState = 9;
                        break;
                    }
                } else {
                    break;
                }
            case 7:
                setCursor(2, -1);
                screenState = 6;
                break;
            case 8:
                if (countdownMillis >= 0) {
                    // Gaps of 500 ms or more are not taken off the countdown. elapsedMillis is
                    // refreshed at the end of every call, so a 40 ms interval between calls
                    // subtracts 40.
                    if (System.currentTimeMillis() - elapsedMillis < 500) {
                        countdownMillis -= (int) (System.currentTimeMillis() - elapsedMillis);
                        // The countdown is clamped at 0 and play moves to state 9. A value of
                        // exactly 0 stays in state 8 until a later call takes it below 0.
                        if (countdownMillis < 0) {
                            countdownMillis = 0;
                            screenState = 9;
                            heldKeys = 0;
                            heldKeys2 = 0;
                            pressedKeys = 0;
                            heldKeys3 = 0;
                        }
                    }
                }
                break;
            case 9:
                elapsedMillis = System.currentTimeMillis();
                break;
            case 10:
                // Because of the post-increment, this acts once animFrame was already 32; starting
                // from 0, that is the 33rd call. animFrame is not reset here.
                if (animFrame++ >= 32) {
                    if (gameMode == 2) {
                        initMenu(-1, 1, 0);
                        addMenuItemFlag(texts[32], 0, true);
                        addMenuItemFlag(texts[33], 1, true);
                        setCursor(0, -1);
                        stopCurrentSound();
                        screenState = 11;
                        dirty = true;
                    } else {
                        dispatchCommand(8);
                        if (rewardPending && gameMode == 0 && levelIndex2 / 3 == 2) {
                            setBoardCell(currentStage, effectCount - 5, musicTrack);
                        }
                        frameTick = 0;
                        screenState = 12;
                        heldKeys = 0;
                        heldKeys2 = 0;
                        pressedKeys = 0;
                        heldKeys3 = 0;
                    }
                }
                elapsedMillis = System.currentTimeMillis();
                break;
            case 11:
                // pressedKeys is cleared at the end of this case.
                if ((pressedKeys & 131328) != 0) {
                    moveMenuDown();
                } else if ((pressedKeys & 16388) != 0) {
                    moveMenuUp();
                } else if ((pressedKeys & 266272) != 0) {
                    // Ids come from case 10: 0 resumes in state 8 or 9, and 1 queues commands 0
                    // and 72.
                    switch (columnOffsets[cursor]) {
                        case 0:
                            dispatchCommand(0);
                            if (countdownMillis != 0) {
                                screenState = 8;
                            } else {
                                screenState = 9;
                            }
                            setCursor(2, -1);
                            break;
                        case 1:
                            dispatchCommand(8);
                            levelIndex = 1;
                            filterFlag = false;
                            counterF = levelIndex2;
                            enqueueCommand(0);
                            enqueueCommand(72);
                            flushCommands();
                            break;
                    }
                    dirty = false;
                }
                heldKeys = 0;
                heldKeys2 = 0;
                pressedKeys = 0;
                heldKeys3 = 0;
                break;
            case 12:
                frameTick++;
                if (frameTick == 8) {
                    countdownMillis = 0;
                    levelIndex = 2;
                    filterFlag = false;
                    counterF = levelIndex2;
                    enqueueCommand(0);
                    enqueueCommand(51);
                    flushCommands();
                    // This is saved after flushCommands, so it holds whatever screenState the
                    // flush left. At frameTick 16 the state is restored to it.
                    bonusPoints = screenState;
                    setCursor(-1, -1);
                    break;
                } else if (frameTick >= 16) {
                    screenState = bonusPoints;
                    break;
                } else {
                    break;
                }
            case 17:
                // Sound is stopped unless the current slot is 7 or -1.
                if (currentSlot != 7 && currentSlot != -1 && currentSlot != -1) {
                    stopCurrentSound();
                }
                // Pause menu ids: 0 resumes, 2 toggles audio, and 5 sets fireHeld. Ids 1, 6 and 9
                // open two-entry menus (12/13, 7/8 and 10/11) with the second entry preselected.
                // Each second entry, like the 8192 key, sets paused so the main menu is rebuilt at
                // the end of this call.
                if ((pressedKeys & 266272) != 0) {
                    switch (columnOffsets[cursor]) {
                        case 0:
                            resumeGame2();
                            break;
                        case 1:
                            initMenu(-1, 1, 0);
                            addMenuItemFlag(texts[32], 12, true);
                            addMenuItemFlag(texts[33], 13, true);
                            cursor = 1;
                            paused2 = true;
                            break;
                        case 2:
                            // The label is replaced in place, so the cursor stays on this entry.
                            audioEnabled = !audioEnabled;
                            playSound(7, 0);
                            labels[cursor] = audioEnabled ? texts[25] : texts[26];
                            break;
                        case 5:
                            if (!fireHeld) {
                                fireHeld = true;
                                setCursor(-1, 1);
                                needsRedraw = true;
                            }
                            break;
                        case 6:
                            initMenu(-1, 1, 0);
                            addMenuItemFlag(texts[32], 7, true);
                            addMenuItemFlag(texts[33], 8, true);
                            cursor = 1;
                            leftHeld = true;
                            break;
                        case 7:
                            countdownMillis = 0;
                            levelIndex = 1;
                            filterFlag = false;
                            counterF = levelIndex2;
                            enqueueCommand(0);
                            enqueueCommand(2);
                            flushCommands();
                            dirty = false;
                            break;
                        case 8:
                            leftHeld = false;
                            paused = true;
                            break;
                        case 9:
                            initMenu(-1, 1, 0);
                            addMenuItemFlag(texts[32], 10, true);
                            addMenuItemFlag(texts[33], 11, true);
                            cursor = 1;
                            flagAt = true;
                            break;
                        case 10:
                            // Flips bit 0 of runFlags and stays in the menu.
                            runFlags ^= 1;
                            break;
                        case 11:
                            flagAt = false;
                            paused = true;
                            break;
                        case 12:
                            dispatchCommand(0);
                            if (countdownMillis != 0) {
                                screenState = 8;
                            } else {
                                screenState = 9;
                            }
                            dirty = false;
                            paused2 = false;
                            setCursor(2, -1);
                            break;
                        case 13:
                            paused2 = false;
                            paused = true;
                            break;
                    }
                } else if ((pressedKeys & 8192) != 0) {
                    if (fireHeld) {
                        fireHeld = false;
                        paused = true;
                        setCursor(0, 1);
                    } else if (paused2) {
                        paused2 = false;
                        paused = true;
                    } else if (leftHeld) {
                        leftHeld = false;
                        paused = true;
                    } else if (flagAt) {
                        flagAt = false;
                        paused = true;
                    } else {
                        resumeGame2();
                    }
                } else if ((pressedKeys & 131328) != 0 && !fireHeld) {
                    moveMenuDown();
                } else if ((pressedKeys & 16388) != 0 && !fireHeld) {
                    moveMenuUp();
                }
                heldKeys = 0;
                heldKeys2 = 0;
                pressedKeys = 0;
                heldKeys3 = 0;
                heldKeys2 = 0;
                heldKeys = 0;
                break;
        }
        elapsedMillis = System.currentTimeMillis();
        // Open the pause menu on the pause key, except in menus and in the middle of a screen change.
        if ((pressedKeys & 4096) != 0 && screenState != 17 && screenState != 16 && (screenState != 12 || frameTick != 8) && (screenState != 6 || frameTick != 8) && screenState != 11) {
            // savedState keeps the interrupted state. currentSceneId takes the slot before
            // stopCurrentSound runs, and pauseStartMillis records the moment of pausing.
            setCursor(0, 1);
            savedState = screenState;
            screenState = 17;
            dirty = true;
            paused = true;
            needsRedraw = true;
            currentSceneId = currentSlot;
            stopCurrentSound();
            pauseStartMillis = System.currentTimeMillis();
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
            frameDelay = 10;
        }
        // Rebuild the main pause menu entries.
        if (paused) {
            initMenu(-1, 1, 0);
            addMenuItemFlag(texts[23], 0, true);
            addMenuItemFlag(audioEnabled ? texts[25] : texts[26], 2, true);
            addMenuItemFlag(texts[13], 5, true);
            // Entry id 1 is offered only when the head command is between 5 and 11 and the pause
            // did not interrupt state 6, 10 or 12.
            if (commandQueue[commandHead] >= 5 && commandQueue[commandHead] <= 11 && savedState != 10 && savedState != 12 && savedState != 6) {
                addMenuItemFlag(texts[30], 1, true);
            }
            addMenuItemFlag(texts[31], 6, true);
            addMenuItemFlag(texts[15], 9, true);
            // Clearing the submenu flags makes the 8192 key resume the game instead of backing out
            // to a menu.
            fireHeld = false;
            paused2 = false;
            leftHeld = false;
            flagAt = false;
            paused = false;
        }
    }
}
