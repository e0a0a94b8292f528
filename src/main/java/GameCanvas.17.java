import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Drawing goes to a 176x204 back buffer that paint() copies to the screen. Game logic is split
 * into states held in an 8-slot circular queue (stateQueue, stateHead, stateTail). Each state
 * handler is called with phase 0 (init), 1 (update), 2 (paint) or 3 (release).
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Random random = new Random();
    public static Image bgImage;
    public static Graphics bgGraphics;
    public static Image spareImage;
    public static Graphics spareGraphics;
    public static int tickCount;
    public static int stepCount;
    public static int[] valuesTable;
    public static int[] indexTable;
    public static int modeValue;
    public static short[][] shortTables;
    public static Sprite[] sprites;
    public static byte[][] byteTables;
    public static String[] texts;
    public static int entryMode;
    public static int entryLevel;
    public static boolean entryFlag;
    public static int gameType;
    public static byte startLevel;
    public static boolean roundWon;
    public static boolean roundLost;
    public static int[] slotPositions;
    public static int primaryStatus;
    public static int secondaryStatus;
    public static int[] menuActions;
    public static int[] menuExtras;
    public static int menuSelection;
    public static int menuType;
    public static int menuStyle;
    public static int phaseCounter;
    public static long lastTimeMillis;
    public static byte level;
    public static int savedState;
    public static int resumeState;
    public static int subState;
    public static int timerMillis;
    public static int frameTimer;
    public static int gameMode;
    public static byte litCount;
    public static boolean pauseRequested;
    public static boolean dialogOpen;
    public static boolean promptOpen;
    public static boolean questionOpen;
    public static boolean optionFlag;
    public static int messageId;
    public static boolean animationsFrozen;
    public static boolean introPending;
    public static short[] shortData;
    public static short[] shortOffsets;
    public static Player[] players;
    public static int currentSound;
    public static int resumeSound;
    public static int savedSound;
    public static boolean soundEnabled;
    public static String messageText;
    public static int infoValue;
    public static int infoCount;
    public static int infoIndex;
    public static int layoutX;
    public static int layoutY;
    public static long pauseTimeMillis;
    public static Graphics currentGraphics;
    public static int runFlags;
    public static long frameStartMillis;
    public static int frameCount;
    public static int stateHead;
    public static int stateTail;
    public static boolean stateChangePending;
    public static boolean stateInitPending;
    public static int[] stateQueue;
    public static int keysPressed;
    public static int keysPressedFrame;
    public static int keysHeld;
    public static int keysHeldFrame;
    public static int keysReleased;
    public static boolean fullRedraw;
    public static boolean resumed;
    public static int[] cacheBuffer;
    public static boolean paused;
    public static int shakeX;
    public static int shakeY;
    public static int framesPerSecond;
    static DataInputStream resourceStream;
    static String[] configNames;
    static int[] configValues;
    static int[] configFlags;
    static int configEntryCount;
    static int currentEntry;
    static int entryOffset;
    static int entrySize;
    static int chunkIndex;
    static int chunkOffset;
    static int chunkSize;
    static int blockIndex;
    static int blockOffset;

    // phase 0: init, 1: update, 2: paint, 3: release
    public static final void handleRoundState(int phase) {
        if (phase == 0) {
            // Each of the 5 slots has 3 ints: current x, y and target x. Slot s starts at index s
            // * 3.
            slotPositions = new int[15];
            for (int slot = 0; slot < 5; slot++) {
                if (slot < 3) {
                    slotPositions[slot * 3 + 1] = 109;
                    slotPositions[slot * 3 + 0] = 44 + slot * 44;
                    // Slots 0-2 sit at x 44, 88 and 132. Slot 0's target is 210 px to the left
                    // (-166); slots 1 and 2 go 210 px to the right (e.g. 88 -> 298). The slide
                    // moves 6 px per step, and 210 = 35 * 6, so the slide lands exactly on the
                    // target. Any new distance must be a multiple of 6, or the != test in the
                    // slide never becomes false.
                    slotPositions[slot * 3 + 2] = slotPositions[slot * 3 + 0] + (slot < 1 ? -1 : 1) * 210;
                } else {
                    slotPositions[slot * 3 + 1] = 128;
                    // Slots 3 and 4 sit on a lower row at x 58 and 116. Slot 3 exits left, slot 4
                    // exits right.
                    slotPositions[slot * 3 + 0] = 58 + (slot - 3) * 58;
                    slotPositions[slot * 3 + 2] = slotPositions[slot * 3 + 0] + (slot == 3 ? -1 : 1) * 210;
                }
                // Slots that are not lit start off screen, with their on-screen x as the target.
                // The exception is when all 5 are lit and the round was won.
                if (slot >= litCount && (litCount != 5 || !roundWon)) {
                    int swap = slotPositions[slot * 3 + 0];
                    slotPositions[slot * 3 + 0] = slotPositions[slot * 3 + 2];
                    slotPositions[slot * 3 + 2] = swap;
                }
            }
            System.currentTimeMillis();
            sprites[0].setAnimation(0, 0, true);
            sprites[0].setAnimation(1, 1, true);
            sprites[0].setAnimation(2, 2, true);
            sprites[0].setAnimation(4, 4, true);
            sprites[0].setAnimation(3, 3, true);
            // Layers 0 and 3 never change during the round, so they are drawn into bgImage once.
            // Phase 2 only draws the moving layers over it.
            bgImage = Image.createImage(176, 204);
            bgGraphics = bgImage.getGraphics();
            System.gc();
            bgGraphics.setColor(853048);
            bgGraphics.fillRect(0, 0, 176, 204);
            bgGraphics.setColor(16742576);
            bgGraphics.fillRect(0, 77, 176, 127);
            sprites[0].paintAnimation(bgGraphics, 0, 88, 102, 0, 0, 0);
            sprites[0].updateAnimation(0, animationsFrozen);
            bgGraphics.setColor(0);
            bgGraphics.fillRect(0, 174, 176, 30);
            sprites[0].paintAnimation(bgGraphics, 3, 88, 102, 0, 0, 0);
            sprites[0].updateAnimation(3, animationsFrozen);
            subState = 0;
            if (introPending) {
                playSound(6, 0);
                timerMillis = 3000;
                lastTimeMillis = System.currentTimeMillis();
                // The mask clears the sign bit, so % 3 gives 0..2 and never a negative animation
                // index.
                setRoundAnims(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
            } else {
                setRoundAnims(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, false, true);
            }
            if (savedState == 12) {
                savedState = subState;
                subState = 12;
            }
            applyMode(2, -1);
        }
        if (phase == 1) {
            switch (subState) {
                case 0:
                    {
                        int finished = 0;
                        if (introPending) {
                            // Subtracts the real time since lastTimeMillis, so the intro lasts
                            // about 3000 ms whatever the frame rate.
                            timerMillis -= (int) (System.currentTimeMillis() - lastTimeMillis);
                            if (timerMillis < 0) {
                                finished = 1;
                            }
                        } else if (sprites[16].isAnimationDone(6)) {
                            finished = 1;
                        }
                        if (finished != 0) {
                            if (roundWon) {
                                setRoundAnims(3, 1, false, true);
                                subState = 1;
                            } else if (roundLost) {
                                setRoundAnims(4, 2, false, true);
                                subState = 2;
                                playSound(-1, 0);
                            } else {
                                if (!introPending) {
                                    setRoundAnims(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                                }
                                timerMillis = 1000;
                                subState = 3;
                            }
                            introPending = false;
                        }
                        break;
                    }
                case 1:
                case 2:
                    if (sprites[16].isAnimationDone(6)) {
                        setRoundAnims(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                        // A won round plays sound 2 or 4; a lost one plays 3 or 5.
                        playSound(subState == 1 ? (random.nextInt() & 0x7fffffff) % 2 + 0 == 1 ? 2 : 4
                                : (random.nextInt() & 0x7fffffff) % 2 + 0 == 1 ? 3 : 5, 0);
                        frameTimer = 0;
                        subState = 13;
                        if (roundWon) {
                            if (isFinalStage()) {
                                messageId = 58;
                                break;
                            }
                            messageId = 49 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                            break;
                        }
                        if (roundLost) {
                            // litCount 1 means this loss will switch off the last slot, so a
                            // different message is used.
                            if (litCount == 1) {
                                messageId = 59;
                                break;
                            }
                            messageId = 52 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                        }
                    }
                    break;
                case 3:
                    frameTimer = 0;
                    subState = 4;
                    break;
                case 4:
                    // The post-increment compares before counting, so this waits 33 updates.
                    if (frameTimer++ >= 32) {
                        timerMillis = 800;
                        subState = 5;
                        sprites[0].setAnimation(5, 6, true);
                    }
                    break;
                case 5:
                    timerMillis -= (int) (System.currentTimeMillis() - lastTimeMillis);
                    if (timerMillis < 0) {
                        phaseCounter = 0;
                        subState = 6;
                    }
                    break;
                case 13:
                    // The final stage holds its message for 80 updates, other stages for 40.
                    if (frameTimer++ >= (isFinalStage() ? 80 : 40)) {
                        if (isFinalStage()) {
                            entryMode = 1;
                            entryFlag = false;
                            entryLevel = level;
                            // State 62 is queued behind state 0. The switch happens when
                            // updateFrame runs the release phase and advances the head.
                            pushState(0);
                            pushState(62);
                            requestStateChange();
                            break;
                        }
                        if (roundWon) {
                            if (litCount < 5) {
                                litCount++;
                                // The slot to light is the new litCount - 1. State 14 then slides
                                // it on screen.
                                sprites[17].setAnimation(7 + litCount - 1, 3, true);
                                subState = 14;
                                break;
                            }
                            level++;
                            timerMillis = 1000;
                            subState = 3;
                            break;
                        }
                        litCount--;
                        // After the decrement, litCount is the index of the slot being switched
                        // off. State 15 slides it off screen.
                        sprites[17].setAnimation(7 + litCount, 3, true);
                        subState = 15;
                    }
                    break;
                case 14:
                case 15:
                    {
                        // Picks the slot that was just changed: the newly lit one for state 14,
                        // the newly cleared one for state 15.
                        int slot = subState == 14 ? litCount - 1 : (int) litCount;
                        // slide the slot toward its target position
                        if (slotPositions[slot * 3 + 0] != slotPositions[slot * 3 + 2]) {
                            slotPositions[slot * 3 + 0] += (slotPositions[slot * 3 + 0] > slotPositions[slot * 3 + 2] ? -1 : 1) * 6;
                            break;
                        }
                        if (subState == 15 && litCount == 0) {
                            subState = 16;
                            animationsFrozen = true;
                            initMenu(-1, 1, 0);
                            addMenuItem(texts[32], 0, true);
                            addMenuItem(texts[33], 1, true);
                            applyMode(0, -1);
                            // Key state is cleared so the press that ended the slide cannot choose
                            // a menu item on the first menu frame.
                            keysPressed = 0;
                            keysHeld = 0;
                            keysPressedFrame = 0;
                            keysHeldFrame = 0;
                            break;
                        }
                        if (roundWon && (gameType == 0 || gameType == 1)) {
                            // Game type 0 advances 3 levels per won round, type 1 advances 1, and
                            // other types keep the level.
                            level += gameType == 0 ? 3 : 1;
                        }
                        setRoundAnims(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                        timerMillis = 1000;
                        subState = 3;
                        break;
                    }
                case 16:
                    // 0x20100 is 131072 | 256: mapKey's bits for codes -2/2 and the 8 digit key.
                    if ((keysPressedFrame & 0x20100) != 0) {
                        selectNext();
                    } else if ((keysPressedFrame & 0x4004) != 0) {
                        selectPrevious();
                    } else if ((keysPressedFrame & 0x41020) != 0) {
                        switch (menuActions[menuSelection]) {
                            case 0:
                                if (gameType == 0) {
                                    // Game type 0 restarts from startLevel; other types retry the
                                    // current level.
                                    applyMode(gameMode, startLevel);
                                    break;
                                }
                                applyMode(gameMode, level);
                                break;
                            case 1:
                                {
                                    entryMode = 1;
                                    entryFlag = false;
                                    entryLevel = level;
                                    pushState(0);
                                    pushState(2);
                                    requestStateChange();
                                    break;
                                }
                            default:
                                break;
                        }
                        animationsFrozen = false;
                    }
                    // The menu clears all key masks every update, so each press is handled once.
                    keysPressed = 0;
                    keysHeld = 0;
                    keysPressedFrame = 0;
                    keysHeldFrame = 0;
                    break;
                default:
                    break;
            }
            System.currentTimeMillis();
            updateCommon();
        }
        if (phase == 2) {
            // While on the pause screen (subState 17), the scene is only repainted on a full
            // redraw.
            if (subState != 17 || fullRedraw) {
                Graphics graphics = currentGraphics;
                graphics.drawImage(bgImage, 0, 0, 0);
                sprites[0].paintAnimation(graphics, 1, 88, 102, 0, 0, 0);
                sprites[0].updateAnimation(1, animationsFrozen);
                sprites[0].paintAnimation(graphics, 2, 88, 102, 0, 0, 0);
                sprites[0].updateAnimation(2, animationsFrozen);
                sprites[0].paintAnimation(graphics, 4, 88, 102, 0, 0, 0);
                sprites[0].updateAnimation(4, animationsFrozen);
                for (int slot = 0; slot < 5; slot++) {
                    // A slot is drawn with flag 1 while its target is to the right of its current
                    // x.
                    sprites[17].paintAnimation(graphics, 7 + slot, slotPositions[slot * 3 + 0], slotPositions[slot * 3 + 1], slotPositions[slot * 3 + 0] < slotPositions[slot * 3 + 2] ? 1 : 0, 0, 0);
                    sprites[17].updateAnimation(7 + slot, animationsFrozen);
                }
                sprites[16].paintAnimation(graphics, 6, 88, 146, 0, 0, 0);
                sprites[16].updateAnimation(6, animationsFrozen);
            }
            paintOverlay(currentGraphics);
        }
        if (phase == 3) {
            roundWon = false;
            roundLost = false;
            // Releases the round's background image. Phase 0 creates it again.
            bgGraphics = null;
            bgImage = null;
        }
    }

    /**
     * Animation 6 of sprite 16 is the main animation. Animations 7-11 of sprite 17 belong to slots
     * 0-4.
     */
    public static final void setRoundAnims(int mainAnim, int slotAnim, boolean mainLoop, boolean slotLoop) {
        sprites[16].setAnimation(6, mainAnim, mainLoop);
        for (int slot = 0; slot < 5; slot++) {
            sprites[17].setAnimation(7 + slot, slotAnim, slotLoop);
        }
    }

    // runs the handler of the state at the head of the queue
    public static final void dispatchState(int phase) {
        // If the head state has no handler here, nothing runs for that phase.
        if (stateQueue[stateHead] == 6) {
            handleState6(phase);
            return;
        }
        if (stateQueue[stateHead] == 5) {
            handleState5(phase);
            return;
        }
        if (stateQueue[stateHead] == 7) {
            handleState7(phase);
            return;
        }
        if (stateQueue[stateHead] == 8) {
            handleState8(phase);
            return;
        }
        if (stateQueue[stateHead] == 9) {
            handleState9(phase);
            return;
        }
        if (stateQueue[stateHead] == 10) {
            handleState10(phase);
            return;
        }
        if (stateQueue[stateHead] == 11) {
            handleState11(phase);
            return;
        }
        if (stateQueue[stateHead] == 0) {
            handleState0(phase);
            return;
        }
        if (stateQueue[stateHead] == 1) {
            handleState1(phase);
            return;
        }
        if (stateQueue[stateHead] == 2) {
            handleState2(phase);
            return;
        }
        if (stateQueue[stateHead] == 3) {
            handleState3(phase);
            return;
        }
        if (stateQueue[stateHead] == 4) {
            handleState4(phase);
            return;
        }
        if (stateQueue[stateHead] == 62) {
            handleState62(phase);
            return;
        }
        if (stateQueue[stateHead] == 72) {
            handleState72(phase);
            return;
        }
        if (stateQueue[stateHead] == 54) {
            handleState54(phase);
            return;
        }
        if (stateQueue[stateHead] == 55) {
            handleState55(phase);
            return;
        }
        if (stateQueue[stateHead] == 56) {
            handleState56(phase);
            return;
        }
        if (stateQueue[stateHead] == 57) {
            handleState57(phase);
            return;
        }
        if (stateQueue[stateHead] == 58) {
            handleState58(phase);
            return;
        }
        if (stateQueue[stateHead] == 59) {
            handleState59(phase);
            return;
        }
        if (stateQueue[stateHead] == 60) {
            handleState60(phase);
            return;
        }
        if (stateQueue[stateHead] == 50) {
            handleState50(phase);
            return;
        }
        if (stateQueue[stateHead] == 51) {
            handleRoundState(phase);
            return;
        }
        if (stateQueue[stateHead] == 63) {
            handleState63(phase);
            return;
        }
    }

    public static final void pauseGame() {
        if (paused) {
            return;
        }
        paused = true;
        // The pause time is kept only if the pause screen is not already showing.
        if (subState != 17) {
            pauseTimeMillis = System.currentTimeMillis();
        }
        // Bit 2 of runFlags makes updateFrame and the run loop skip frames while bit 1 keeps the
        // loop alive.
        runFlags |= 2;
        // The playing sound is remembered so resumeGame can restart it.
        savedSound = currentSound;
        stopAllSounds();
        keysPressed = 0;
        keysHeld = 0;
        keysPressedFrame = 0;
        keysHeldFrame = 0;
    }

    public static final void resumeGame() {
        if (!paused) {
            return;
        }
        paused = false;
        runFlags &= ~2;
        resumed = true;
        fullRedraw = true;
        if (stateQueue[stateHead] >= 5 && stateQueue[stateHead] <= 11 || stateQueue[stateHead] == 51) {
            // When either status is 2, resuming puts up the pause screen (subState 17) and keeps
            // the previous sub-state in resumeState.
            if (primaryStatus != 2 && secondaryStatus != 2) {
                if (subState == 17) {
                    if (dialogOpen || promptOpen || questionOpen) {
                        menuSelection = 1;
                    }
                } else if (subState == 16 || subState == 11) {
                    menuSelection = 0;
                }
            } else {
                applyMode(0, 1);
                resumeSound = savedSound;
                applyMode(0, 1);
                pauseRequested = true;
                fullRedraw = true;
                framesPerSecond = 10;
                resumeState = subState;
                subState = 17;
                animationsFrozen = true;
                pauseRequested = true;
            }
        } else if (stateQueue[stateHead] == 55 || stateQueue[stateHead] == 56 || stateQueue[stateHead] == 63) {
            menuSelection = 1;
        }
        // Only sounds 0 and 1 are restarted, and never while state 0 is at the head.
        if ((savedSound == 0 || savedSound == 1) && stateQueue[stateHead] != 0) {
            playSound(savedSound, -1);
        }
        // -1 means no sound is waiting to be restarted.
        savedSound = -1;
        keysPressed = 0;
        keysHeld = 0;
        keysPressedFrame = 0;
        keysHeldFrame = 0;
    }

    public static final void freeResources() {
        releaseAll();
        cacheBuffer = null;
        System.gc();
    }

    // adds a state to the circular queue of 8 entries
    public static final boolean pushState(int state) {
        // + binds tighter than &, so this is (stateTail + 1) & 7. One slot always stays empty to
        // tell full from empty. Only 7 states fit: with head 0 and tail 7, (7 + 1) & 7 == 0, so
        // the push is refused and false is returned.
        if ((stateTail + 1 & 7) == stateHead) {
            return false;
        }
        stateQueue[stateTail] = state;
        // Wraps the tail from 7 back to 0.
        stateTail = ++stateTail & 7;
        return true;
    }

    public static final boolean requestStateChange() {
        // With an empty queue there is nothing to switch to, so no change is flagged.
        if (stateHead != stateTail) {
            stateChangePending = true;
            return true;
        }
        return false;
    }

    public final void updateFrame(Graphics graphics) {
        if ((runFlags & 2) != 0) {
            return;
        }
        currentGraphics = graphics;
        // Keys are latched before any handler runs, so every phase of this frame sees the same key
        // snapshot.
        latchKeys();
        if (resumed) {
            resumed = false;
            fullRedraw = true;
        }
        if (stateInitPending) {
            // Init runs once, right before the first update of a newly active state.
            dispatchState(0);
            stateInitPending = false;
        }
        dispatchState(1);
        // Paint and state switching only happen once run() has set bit 1.
        if ((runFlags & 1) != 0) {
            dispatchState(2);
            if (stateChangePending) {
                // The old state is released before the head advances. The next frame runs phase 0
                // of the new head.
                dispatchState(3);
                System.gc();
                stateChangePending = false;
                stateInitPending = true;
                if (stateHead != stateTail) {
                    stateHead = ++stateHead & 7;
                }
            }
            frameCount++;
            fullRedraw = false;
            // Consumed presses are cleared only on painted frames.
            clearConsumedKeys();
            updateShake();
            return;
        }
        fullRedraw = false;
    }

    public static final void startShake(int x, int y) {
        shakeX = x;
        shakeY = y;
    }

    // flips the shake offsets while shrinking them toward zero
    public static final void updateShake() {
        if (shakeX != 0) {
            if (shakeX > 0) {
                // The offset flips sign and shrinks by one each frame. For example, 4 -> -3 -> 2
                // -> -1 -> 0.
                shakeX = -1 * (shakeX - 1);
            } else {
                shakeX = -1 * (shakeX + 1);
            }
        }
        if (shakeY != 0) {
            if (shakeY > 0) {
                shakeY = -1 * (shakeY - 1);
                return;
            }
            shakeY = -1 * (shakeY + 1);
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);
        backBuffer = Image.createImage(176, 204);
        backGraphics = backBuffer.getGraphics();
        stateHead = 0;
        stateTail = 0;
        stateChangePending = false;
        // The first frame runs the init phase of state 0. States 1 and later follow through the
        // queue.
        stateInitPending = true;
        stateQueue = new int[8];
        for (int slot = 0; slot < 8; slot++) {
            // -1 marks an empty slot. dispatchState has no handler for it.
            stateQueue[slot] = -1;
        }
        System.currentTimeMillis();
        frameCount = 0;
        entryMode = 0;
        entryFlag = false;
        entryLevel = level;
        pushState(0);
        pushState(1);
        loadConfig();
    }

    public final void run() {
        runFlags |= 1;
        while ((runFlags & 1) != 0) {
            frameStartMillis = System.currentTimeMillis();
            if ((runFlags & 2) == 0) {
                try {
                    repaint();
                    serviceRepaints();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            try {
                // Busy-waits until 1000 / framesPerSecond ms have passed; at 10 fps that is 100
                // ms. The second test ends the wait if the clock goes backwards. framesPerSecond 0
                // would throw ArithmeticException, which is swallowed, and the frame would run
                // unpaced.
                while (System.currentTimeMillis() - frameStartMillis < 1000 / framesPerSecond && System.currentTimeMillis() >= frameStartMillis) {
                    Thread.yield();
                }
            } catch (Exception ex) {}
        }
        // Reached only after bit 1 of runFlags is cleared. The display is cleared and the app is
        // destroyed.
        Display.getDisplay(GloftFABA.instance).setCurrent(null);
        GloftFABA.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        updateFrame(backGraphics);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The 204 px buffer is drawn at y 2, and 2 px
        // black bands fill y 0-1 and y 206-207.
        graphics.drawImage(backBuffer, 0, 2, 20);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 2);
        graphics.fillRect(0, 206, 176, 2);
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        // The frame rate is set to 10 before pausing.
        framesPerSecond = 10;
        pauseGame();
    }

    protected final void keyPressed(int keyCode) {
        // A new press replaces both masks, so keys held earlier are dropped.
        keysPressed = keysHeld = mapKey(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        // Codes 6 and 7 (bits 4096 and 8192) do not auto-repeat.
        if (keyCode != 6 && keyCode != 7) {
            keysHeld |= mapKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        keysReleased |= mapKey(keyCode);
    }

    private void latchKeys() {
        keysHeldFrame = keysHeld;
        keysPressedFrame = keysPressed;
        if (keysReleased != 0) {
            // Released bits leave the held mask, and the pending press becomes whatever is still
            // held. The snapshot above was taken first, so this frame still sees the released
            // keys.
            keysPressed = keysHeld &= ~keysReleased;
        }
        keysReleased = 0;
    }

    private void clearConsumedKeys() {
        // If the press seen this frame is still pending, it is dropped, so one press acts on only
        // one painted frame.
        if ((keysPressedFrame & keysPressed) != 0) {
            keysPressed = 0;
        }
    }

    // converts a key code to its bit in the key masks
    protected final int mapKey(int keyCode) {
        // Codes 48-57 are Canvas.KEY_NUM0 to KEY_NUM9 and map to bits 1-512. 35 (KEY_POUND) and 42
        // (KEY_STAR) map to 1024 and 2048. Unknown codes give 0 and so set no bit.
        switch (keyCode) {
            case -7:
            case 7:
                return 8192;
            case -6:
            case 6:
                return 4096;
            case -5:
            case 5:
                return 262144;
            case -4:
            case 4:
                return 65536;
            case -3:
            case 3:
                return 32768;
            case -2:
            case 2:
                return 131072;
            case -1:
            case 1:
                return 16384;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    static final void openResource(String path) {
        try {
            // Any exception is swallowed. If closing the old stream throws, the new stream is not
            // opened.
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
            return;
        } catch (Exception ex) {
            return;
        }
    }

    static final void closeResource() {
        // The read cursor fields are reset even when no stream is open.
        chunkIndex = 0;
        chunkOffset = 0;
        chunkSize = 0;
        blockIndex = 0;
        blockOffset = 0;
        currentEntry = -1;
        entrySize = 0;
        entryOffset = 0;
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    // skips bytes by reading them in chunks of at most 5120
    static final void skipBytes(int count) throws Exception {
        int size;
        for (; count > 0; count -= size) {
            // Each pass allocates at most 5120 bytes, so memory use stays bounded for large skips.
            byte[] buffer = new byte[size = count > 5120 ? 5120 : count];
            resourceStream.read(buffer);
        }
    }

    static final byte readByte() throws Exception {
        return resourceStream.readByte();
    }

    static final void readBytes(byte[] buffer) throws Exception {
        resourceStream.read(buffer);
    }

    static final String readUTF() throws Exception {
        return resourceStream.readUTF();
    }

    static final short readShort() throws Exception {
        return resourceStream.readShort();
    }

    static final int readInt() throws Exception {
        return resourceStream.readInt();
    }

    static final void loadConfig() {
        try {
            openResource("/CONFIG");
            byte count;
            // File layout: a count byte, that many UTF names, the same number of ints, a short
            // entry count, then 4 ints per entry.
            configNames = new String[count = readByte()];
            configValues = new int[count];
            for (int index = 0; index < count; index++) {
                configNames[index] = readUTF();
            }
            for (int index = 0; index < count; index++) {
                configValues[index] = readInt();
            }
            configEntryCount = readShort();
            configFlags = new int[configEntryCount * 4];
            for (int index = 0; index < configFlags.length; index++) {
                configFlags[index] = readInt();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    static final void loadTexts() {
        try {
            openResource("/TEXTS");
            if (texts != null) {
                texts = null;
            }
            // Exactly 194 strings are read. If the file runs short, the exception leaves the later
            // slots null.
            texts = new String[194];
            for (int index = 0; index < 194; index++) {
                texts[index] = readUTF();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * entry is used directly as an index into configFlags, reading the ints at entry, entry + 1
     * and entry + 2. 1 << entryLevel + 16 is 1 << (entryLevel + 16); for example, entryLevel 2
     * tests bit 18.
     */
    static final boolean isEntryLocked(int entry, int bit, boolean checkLevel) {
        if ((configFlags[entry + 0] & 0x100) != 0 && ((configFlags[entry + 1] & 1 << bit) == 0 || checkLevel && (configFlags[entry + 2] & 1 << entryLevel + 16) == 0)) {
            return true;
        }
        return false;
    }

    /**
     * This is not the negation of isEntryLocked, because it requires bit 0x100 to be clear. When
     * 0x100 is clear and the bit is missing, both methods return false.
     */
    static final boolean isEntryUnlocked(int entry, int bit, boolean checkLevel) {
        if ((configFlags[entry + 0] & 0x100) == 0 && (configFlags[entry + 1] & 1 << bit) != 0 && (!checkLevel || (configFlags[entry + 2] & 1 << entryLevel + 16) != 0)) {
            return true;
        }
        return false;
    }
}
