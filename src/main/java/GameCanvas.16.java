import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static Random random = new Random();
    public static Image bgImage;
    public static Graphics bufferGraphics;
    public static int[] tileFlags;
    public static int[] iconWidths;
    public static int counterN1;
    public static int counterN2;
    public static byte[][] levelData;
    public static Sprite[] sprites;
    public static String[] texts;
    public static int gameMode;
    public static boolean cheatMode;
    public static int selectedTeam;
    public static int[] teamOrder;
    public static byte cupIndex;
    public static int[] menuItemIds;
    public static String[] menuLabels;
    public static int cursor;
    public static int animFrame;
    public static int effectCount;
    public static int lastPick;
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
    public static Player[] audioPlayers;
    public static int actionCount;
    public static boolean audioEnabled;
    public static int scrollOffset;
    public static byte[] teamRatings;
    public static int[] bestScores;
    public static byte[] recruitFlags;
    public static byte bonusModeState;
    public static Graphics mainGraphics;
    public static int toggleState;
    public static int heldKeys;
    public static int pressedKeys;
    public static int heldKeys2;
    public static int heldKeys3;
    public static boolean needsRedraw;
    public static int[] state;

    // Draws a horizontal band of background tiles, state[0] pixels high, centred on the screen.
    public static final void drawMessageBand(Graphics graphics, int textIndex, boolean showText) {
        // Subtraction binds before the shift, so the band top is (204 - height) / 2. For example,
        // a height of 60 gives a top of 72, which centres it on the 204-pixel screen.
        graphics.setClip(0, 204 - state[0] >> 1, 176, state[0]);
        int drawn = 0;
        // Tiles are placed every 15 pixels. When the height is not a multiple of 15, the clip set
        // above cuts off the last row.
        for (int row = 0; row < state[0]; row += 15) {
            for (int column = 0; column < 1; column++) {
                sprites[9].drawFrame(graphics, 3, column * 211, (204 - state[0] >> 1) + row, 0, 0, 0);
            }
        }
        // The full-screen clip is restored so the text below and later drawing are not cut to the
        // band.
        graphics.setClip(0, 0, 176, 204);
        if (showText) {
            sprites[1].drawWrappedString(graphics, texts[74], 88, 52, 176, -1, -1, 3, 0, true);
            sprites[2].drawWrappedString(graphics, texts[textIndex], 88, 102, 176, -1, -1, 3, 0, true);
        }
    }

    // Hides the select soft key while the entry at the given index is locked.
    public static final void updateSelectSoftKey(int index) {
        // && binds tighter than ||, so each game mode has its own test. Mode 0 reads the current
        // cup's block of 7 ratings, where -2 marks a locked entry. Mode 1 locks the entry only if
        // it has no rating of 1 or more in any of the three cup blocks (offsets 0, 7 and 14). Mode
        // 2 locks it when its recruit flag is 0.
        if (gameMode == 0 && teamRatings[cupIndex * 7 + index] == -2
                || gameMode == 1 && teamRatings[0 + index] < 1 && teamRatings[7 + index] < 1 && teamRatings[14 + index] < 1
                || gameMode == 2 && recruitFlags[index] == 0) {
            // The back soft key stays available.
            setSoftKeys(-1, 1);
            return;
        }
        setSoftKeys(0, 1);
    }

    // Screen handlers take a phase: 0 init, 1 input, 2 draw, 3 cleanup.
    public static final void runTeamSelectScreen(int phase) {
        if (phase == 0) {
            initMenu(-1, 1, 0);
            for (int i = 0; i < 4; i++) {
                int itemState = 0;
                // Flag 0 shows the entry as locked (state 1), and flags 1 and 2 show it in state
                // 2. Any other value gives a plain item.
                if (recruitFlags[i] == 0) {
                    itemState = 1;
                } else if (recruitFlags[i] == 1 || recruitFlags[i] == 2) {
                    itemState = 2;
                }
                addMenuItemWithState(texts[79 + teamOrder[i]], i, itemState);
            }
            updateSelectSoftKey(cursor);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                moveMenuDown();
                updateSelectSoftKey(cursor);
            } else if ((pressedKeys & 0x4004) != 0) {
                moveMenuUp();
                updateSelectSoftKey(cursor);
            } else if ((pressedKeys & 0x41020) != 0) {
                // A locked entry (flag 0) can be picked only in cheat mode. Flags 1 and 2 become 3
                // and are saved before the level starts, so the entry shows as a plain item on
                // later visits.
                if (recruitFlags[cursor] != 0 || cheatMode) {
                    if (recruitFlags[cursor] == 1 || recruitFlags[cursor] == 2) {
                        recruitFlags[cursor] = 3;
                        saveData();
                    }
                    stopSounds();
                    playSound(7, 0);
                    selectedTeam = teamOrder[cursor];
                    // Passes 9 as the level. The level select screen passes its cursor, which runs
                    // from 0 to 8.
                    startLevel(teamOrder[cursor] + 5, (byte) 9);
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                executeAction(2);
                flushCommands();
            }
            needsRedraw = true;
            // Clearing every key field makes each press act only once.
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
        }
        if (phase == 2 && needsRedraw) {
            sprites[1].setPalette(0);
            drawBackground(mainGraphics);
            drawMenuTitle(mainGraphics, texts[9]);
            sprites[12].drawFrame(mainGraphics, 7 + teamOrder[cursor], 25, 75, 0, 0, 0);
            sprites[1].drawString(mainGraphics, new StringBuffer().append("~1").append(texts[7]).toString(), 100, 70, 3);
            // The " M" suffix is left off for entries 2 and 3.
            sprites[1].drawString(mainGraphics,
                    new StringBuffer().append("~2").append(bestScores[cursor]).append("~").append(0)
                    .append(cursor != 3 && cursor != 2 ? " M" : "").toString(), 100, 84, 3);
            drawMenu(mainGraphics, sprites[1], 93, 145, 20);
            drawSoftKeys(mainGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    /**
     * Maps slots 1, 3, 5 and 6 to 0 to 3. Any other slot gives -1, which callers must check before
     * using it as an index.
     */
    public static final int mapSlotIndex(int slot) {
        if (slot == 1) {
            return 0;
        }
        if (slot == 3) {
            return 1;
        }
        if (slot == 5) {
            return 2;
        }
        if (slot == 6) {
            return 3;
        }
        return -1;
    }

    public static final void runAboutScreen(int phase) {
        if (phase == 0) {
            String text;
            int indexOf;
            // indexOf must be above 0. The placeholder is 5 characters long, which is why the text
            // resumes at indexOf + 5.
            if ((indexOf = (text = new StringBuffer().append("~1").append(texts[71]).append("|").append("~").append(1)
                    .append(texts[72]).append("~").append(0).append(texts[73]).toString()).indexOf("X.X.X")) > 0) {
                // substitute the MIDlet version for the placeholder
                String appProperty = ((MIDlet) GloftFABA.instance).getAppProperty("MIDlet-Version");
                // If the MIDlet-Version property is absent, StringBuffer.append writes "null" in
                // its place.
                text = new StringBuffer().append(text.substring(0, indexOf)).append(appProperty)
                        .append(text.substring(indexOf + 5, text.length())).toString();
            }
            initScroller(text, 175, 185, 0, scrollOffset);
            setSoftKeys(-1, 1);
        }
        if (phase == 1) {
            int delta = 0;
            // Up and down are read from the held keys, so scrolling continues while a key is held.
            // With no key held, the text moves 1 pixel per call.
            if ((heldKeys3 & 0x4004) != 0) {
                delta = -5;
            } else if ((heldKeys3 & 0x20100) != 0) {
                delta = 5;
            } else if ((pressedKeys & 0x2000) != 0) {
                // Only this branch clears the key fields, and it leaves delta at 0.
                executeAction(2);
                flushCommands();
                heldKeys = 0;
                heldKeys2 = 0;
                pressedKeys = 0;
                heldKeys3 = 0;
            } else {
                delta = 1;
            }
            advanceScroll(delta);
        }
        if (phase == 2) {
            mainGraphics.setColor(0);
            mainGraphics.fillRect(0, 0, 176, 204);
            // The clip matches the 175 by 185 area given to initScroller.
            mainGraphics.setClip(0, 10, 175, 185);
            drawScroller(mainGraphics, 88, 10, scrollOffset);
            mainGraphics.setClip(0, 0, 176, 204);
            drawSoftKeys(mainGraphics, false);
        }
        if (phase == 3) {
            releaseScrollBuffer();
        }
    }

    public static final void runSoundPromptScreen(int phase) {
        if (phase == 0) {
            initMenu(-1, 1, 0);
            addMenuItem(texts[32], 0, true);
            addMenuItem(texts[33], 1, true);
            // The cursor starts on the second item (id 1).
            cursor = 1;
            // No back soft key is shown, and this screen does not handle the back mask, so it can
            // only be left by choosing an item.
            setSoftKeys(0, -1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                moveMenuDown();
            } else if ((pressedKeys & 0x4004) != 0) {
                moveMenuUp();
            } else if ((pressedKeys & 0x41020) != 0) {
                switch (menuItemIds[cursor]) {
                    case 0:
                        {
                            audioEnabled = true;
                            flushCommands();
                            break;
                        }
                    case 1:
                        {
                            audioEnabled = false;
                            flushCommands();
                            break;
                        }
                    default:
                        break;
                }
            }
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            mainGraphics.setColor(0);
            mainGraphics.fillRect(0, 0, 176, 204);
            sprites[1].drawString(mainGraphics, texts[38], 88, 72, 17);
            drawMenu(mainGraphics, sprites[1], 88, 127, 20);
            drawSoftKeys(mainGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void runToggleConfirmScreen(int phase) {
        if (phase == 0) {
            initMenu(-1, 1, 0);
            addMenuItem(texts[32], 0, true);
            addMenuItem(texts[33], 1, true);
            cursor = 1;
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                moveMenuDown();
            } else if ((pressedKeys & 0x4004) != 0) {
                moveMenuUp();
            } else if ((pressedKeys & 0x41020) != 0) {
                switch (menuItemIds[cursor]) {
                    case 0:
                        // Returns at once, so on this path the key fields below are not cleared
                        // and needsRedraw is not set.
                        toggleState ^= 1;
                        cursor = 0;
                        return;
                    case 1:
                        {
                            executeAction(2);
                            flushCommands();
                            break;
                        }
                    default:
                        break;
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                executeAction(2);
                flushCommands();
            }
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawBackground(mainGraphics);
            drawMenuTitle(mainGraphics, texts[15]);
            sprites[1].setPalette(0);
            sprites[1].drawWrappedString(mainGraphics, texts[37], 88, 70, 158, -1, -1, 17, 0, true);
            drawMenu(mainGraphics, sprites[1], 88, 130, 20);
            drawSoftKeys(mainGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void runOptionsScreen(int phase) {
        if (phase == 0) {
            initMenu(-1, 1, 0);
            addMenuItem(audioEnabled ? texts[25] : texts[26], 0, true);
            // Item ids are 0 and 2. The switch below matches on these ids, not on cursor
            // positions.
            addMenuItem(texts[18], 2, true);
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                moveMenuDown();
            } else if ((pressedKeys & 0x4004) != 0) {
                moveMenuUp();
            } else if ((pressedKeys & 0x41020) != 0) {
                switch (menuItemIds[cursor]) {
                    case 0:
                        audioEnabled = !audioEnabled;
                        // The sound is played after the toggle, so it sees the new setting.
                        playSound(7, 0);
                        // The label is edited in place because the menu is not rebuilt until the
                        // next init phase.
                        menuLabels[cursor] = audioEnabled ? texts[25] : texts[26];
                        break;
                    case 2:
                        {
                            executeAction(63);
                            flushCommands();
                            break;
                        }
                    default:
                        break;
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                executeAction(2);
                flushCommands();
            }
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawBackground(mainGraphics);
            drawMenuTitle(mainGraphics, texts[11]);
            drawMenu(mainGraphics, sprites[1], 88, 110, 20);
            drawSoftKeys(mainGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    // state[0] is the page shown, state[1] the first visible row.
    public static final void runRecordsScreen(int phase) {
        if (phase == 0) {
            state = new int[11];
            // Animation slots 0 and 1 serve as the up and down arrows. Slots 2 and 3 are used by
            // drawPagedTitle, which needs them set up first.
            sprites[8].setAnimation(0, 1, true);
            sprites[8].setAnimation(1, 2, true);
            sprites[8].setAnimation(2, 3, true);
            sprites[8].setAnimation(3, 4, true);
            state[0] = 0;
            setSoftKeys(-1, 1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x2000) != 0) {
                executeAction(2);
                flushCommands();
            } else if ((pressedKeys & 0x8010) != 0) {
                // Changing page resets scrolling to the top.
                state[1] = 0;
                state[0]--;
                if (state[0] < 0) {
                    // Going left from page 0 wraps to the last page that exists: 3 when team
                    // records exist, otherwise 2.
                    if (hasTeamRecords()) {
                        state[0] = 3;
                    } else {
                        state[0] = 2;
                    }
                }
                needsRedraw = true;
            } else if ((pressedKeys & 0x10040) != 0) {
                state[1] = 0;
                state[0]++;
                // Page 3 holds the team records and is skipped when there are none. The next
                // statement wraps past the last page back to 0.
                if (state[0] == 3 && !hasTeamRecords()) {
                    state[0] = 0;
                }
                if (state[0] > 3) {
                    state[0] = 0;
                }
                needsRedraw = true;
            } else if ((pressedKeys & 0x4004) != 0) {
                state[1]--;
                if (state[1] < 0) {
                    state[1] = 0;
                }
                needsRedraw = true;
            } else if ((pressedKeys & 0x20100) != 0) {
                state[1]++;
                // Three rows are visible. The team page has 4 entries, so its first row can be at
                // most 1. A cup page has 7 entries, so its first row can be at most 4.
                if (state[0] == 3) {
                    if (state[1] > 1) {
                        state[1] = 1;
                    }
                } else if (state[1] > 4) {
                    state[1] = 4;
                }
                needsRedraw = true;
            }
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
        }
        if (phase == 2) {
            sprites[1].setPalette(0);
            drawBackground(mainGraphics);
            drawMenuTitle(mainGraphics, texts[10]);
            int hasMoreBelow = 1;
            if (state[0] == 3) {
                drawPagedTitle(mainGraphics, texts[9]);
                // Stops at the last entry or after three rows, whichever comes first. With first
                // row 1 this draws entries 1 to 3.
                for (int row = 0; row < 4 - state[1] && row < 3; row++) {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(mainGraphics, texts[79 + teamOrder[row + state[1]]], 88, 98 + row * 33, 3);
                    sprites[1].setPalette(2);
                    sprites[1].drawString(mainGraphics, new StringBuffer().append("").append(bestScores[row + state[1]]).toString(), 88, 98 + row * 33 + 16,
                            3);
                }
                // The down arrow is shown only while entries remain below the three visible rows.
                if (state[1] + 3 >= 4) {
                    hasMoreBelow = 0;
                }
            } else {
                drawPagedTitle(mainGraphics, texts[39 + state[0]]);
                for (int row = 0; row < 7 - state[1] && row < 3; row++) {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(mainGraphics, texts[79 + row + state[1]], 88, 98 + row * 33, 3);
                    // Centres the stars: each is 8 pixels wide, so 3 stars start at 88 - 12 = 76
                    // and sit at 76, 84 and 92. A rating below 1 draws no stars.
                    int starX = 88 - teamRatings[state[0] * 7 + (row + state[1])] * 8 / 2;
                    for (int star = 0; star < teamRatings[state[0] * 7 + (row + state[1])]; star++) {
                        sprites[12].drawFrame(mainGraphics, 30, starX + star * 8, 98 + row * 33 + 16, 0, 0, 0);
                    }
                }
                if (state[1] + 3 >= 7) {
                    hasMoreBelow = 0;
                }
            }
            if (state[1] > 0) {
                sprites[8].drawAnimation(mainGraphics, 0, 88, 86, 0, 0, 0);
                sprites[8].updateAnimation(0, dirty);
            }
            if (hasMoreBelow != 0) {
                sprites[8].drawAnimation(mainGraphics, 1, 88, 187, 0, 0, 0);
                sprites[8].updateAnimation(1, dirty);
            }
            drawSoftKeys(mainGraphics, true);
        }
        if (phase == 3) {
            // Palette 0 is restored because this screen switches sprites[1] to palettes 1 and 2
            // while drawing.
            sprites[1].setPalette(0);
            state = null;
        }
    }

    // Draws a page title with left and right arrows beside it.
    public static final void drawPagedTitle(Graphics graphics, String title) {
        sprites[1].setPalette(1);
        sprites[1].drawString(graphics, title, 88, 68, 3);
        sprites[8].drawAnimation(graphics, 2, 20, 68, 0, 0, 0);
        sprites[8].updateAnimation(2, dirty);
        sprites[8].drawAnimation(graphics, 3, 156, 68, 0, 0, 0);
        sprites[8].updateAnimation(3, dirty);
    }

    public static final void runModeSelectScreen(int phase) {
        if (phase == 0) {
            initMenu(6, 1, 0);
            addMenuItem(texts[39], 0, true);
            addMenuItem(texts[40], 1, true);
            int itemState = 0;
            if (bonusModeState == 0) {
                itemState = 1;
            } else if (bonusModeState == 1) {
                itemState = 2;
            }
            addMenuItemWithState(texts[41], 2, itemState);
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                moveMenuDown();
                updateModeSoftKey(cursor);
            } else if ((pressedKeys & 0x4004) != 0) {
                moveMenuUp();
                updateModeSoftKey(cursor);
            } else if ((pressedKeys & 0x41020) != 0) {
                // The third entry cannot be chosen while bonusModeState is 0. Choosing it in state
                // 1 moves it to state 2, so that entry is no longer shown in state 2.
                if (bonusModeState != 0 || cursor != 2) {
                    // The cursor becomes the cup index, which selects the block of 7 ratings read
                    // by updateSelectSoftKey.
                    cupIndex = (byte) cursor;
                    if (cupIndex == 2 && bonusModeState == 1) {
                        bonusModeState = 2;
                    }
                    executeAction(62);
                    flushCommands();
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                executeAction(2);
                flushCommands();
            }
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawBackground(mainGraphics);
            drawMenuTitle(mainGraphics, texts[16]);
            drawMenu(mainGraphics, sprites[1], 88, 125, 20);
            drawSoftKeys(mainGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
            state = null;
        }
    }

    // Hides the select soft key on the third entry while it is still locked.
    public static final void updateModeSoftKey(int index) {
        if (2 == index && bonusModeState == 0) {
            setSoftKeys(-1, 1);
            return;
        }
        setSoftKeys(0, 1);
    }

    public static final void runLevelSelectScreen(int phase) {
        if (phase == 0) {
            initMenu(6, 1, 0);
            for (int i = 0; i < 9; i++) {
                // Labels are numbered from 1, while the item id and cursor run from 0 to 8.
                addMenuItem(new StringBuffer().append(texts[42]).append(" ").append(i + 1).toString(), i, true);
            }
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                moveMenuDown();
            } else if ((pressedKeys & 0x4004) != 0) {
                moveMenuUp();
            } else if ((pressedKeys & 0x41020) != 0) {
                startLevel(selectedTeam + 5, (byte) cursor);
            } else if ((pressedKeys & 0x2000) != 0) {
                executeAction(62);
                flushCommands();
            }
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawBackground(mainGraphics);
            drawMenuTitle(mainGraphics, texts[79 + selectedTeam]);
            drawMenu(mainGraphics, sprites[1], 88, 125, 20);
            drawSoftKeys(mainGraphics, true);
        }
        if (phase == 3) {
            // Progress is saved on leaving this screen, whichever way it is left.
            saveData();
            clearMenu();
            state = null;
        }
    }

    // state[0] becomes 1 once the saved data has been reset.
    public static final void runResetConfirmScreen(int phase) {
        if (phase == 0) {
            state = new int[1];
            initMenu(-1, 1, 0);
            addMenuItem(texts[32], 0, true);
            addMenuItem(texts[33], 1, true);
            // The cursor starts on item id 1, the choice that leaves the saved data untouched.
            cursor = 1;
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if (state[0] == 0) {
                if ((pressedKeys & 0x20100) != 0) {
                    moveMenuDown();
                } else if ((pressedKeys & 0x4004) != 0) {
                    moveMenuUp();
                } else if ((pressedKeys & 0x41020) != 0) {
                    switch (menuItemIds[cursor]) {
                        case 0:
                            resetSaveData();
                            state[0] = 1;
                            // After the reset only select is shown. The else branch below accepts
                            // only select to leave.
                            setSoftKeys(0, -1);
                            break;
                        case 1:
                            {
                                executeAction(57);
                                flushCommands();
                                break;
                            }
                        default:
                            break;
                    }
                } else if ((pressedKeys & 0x2000) != 0) {
                    executeAction(57);
                    flushCommands();
                }
            } else if ((pressedKeys & 0x41020) != 0) {
                executeAction(57);
                flushCommands();
            }
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawBackground(mainGraphics);
            drawMenuTitle(mainGraphics, texts[17]);
            if (state[0] == 0) {
                sprites[1].setPalette(0);
                sprites[1].drawWrappedString(mainGraphics, texts[19], 88, 70, 158, -1, -1, 17, 0, true);
                drawMenu(mainGraphics, sprites[1], 88, 150, 20);
            } else {
                sprites[1].setPalette(0);
                sprites[1].drawWrappedString(mainGraphics, texts[20], 88, 102, 158, -1, -1, 17, 0, true);
            }
            drawSoftKeys(mainGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void runTeamGalleryScreen(int phase) {
        if (phase == 0) {
            state = new int[1];
            cursor = 0;
            sprites[8].setAnimation(0, 3, true);
            sprites[8].setAnimation(1, 4, true);
            setSoftKeys(-1, 1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x8010) != 0) {
                cursor--;
                // The cursor wraps within the 7 teams, 0 to 6.
                if (cursor < 0) {
                    cursor = 6;
                }
            } else if ((pressedKeys & 0x10040) != 0) {
                cursor++;
                if (cursor >= 7) {
                    cursor = 0;
                }
            }
            // This is a separate if, not an else-if, so a left or right press and a back press in
            // the same frame both take effect.
            if ((pressedKeys & 0x2000) != 0) {
                executeAction(2);
                flushCommands();
            }
            heldKeys = 0;
            heldKeys2 = 0;
            pressedKeys = 0;
            heldKeys3 = 0;
        }
        if (phase == 2) {
            sprites[1].setPalette(0);
            drawBackground(mainGraphics);
            drawMenuTitle(mainGraphics, texts[13]);
            sprites[12].drawFrame(mainGraphics, 7 + cursor, 88, 105, 0, 0, 0);
            sprites[1].drawString(mainGraphics, new StringBuffer().append("^1").append(texts[79 + cursor]).toString(), 88, 135, 3);
            sprites[8].drawAnimation(mainGraphics, 0, 20, 100, 0, 0, 0);
            sprites[8].updateAnimation(0, dirty);
            sprites[8].drawAnimation(mainGraphics, 1, 156, 100, 0, 0, 0);
            sprites[8].updateAnimation(1, dirty);
            sprites[2].setPalette(0);
            // Each team's description text starts 97 entries into the text table.
            sprites[2].drawWrappedString(mainGraphics, texts[97 + cursor], 88, 175, 166, -1, -1, 3, 0, true);
            drawSoftKeys(mainGraphics, true);
        }
        if (phase == 3) {
            state = null;
        }
    }
}
