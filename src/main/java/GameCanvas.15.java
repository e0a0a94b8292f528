import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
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
  public static int counterN;
  public static int counterO;
  public static int counterP;
  public static int counterQ;
  public static byte[][] levelData;
  public static short[][] mapTiles;
  public static int counterX;
  public static Sprite[] sprites;
  public static byte[][] levelData2;
  public static String[] texts;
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
  public static byte currentStage;
  public static int[] columnOffsets;
  public static int cursor;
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
  public static int effectCount;
  public static boolean fireHeld;
  public static int messageIndex;
  public static boolean dirty;
  public static Player[] audioPlayers;
  public static int currentSlot;
  public static boolean audioEnabled;
  public static int cameraY;
  public static int loadStep;
  public static int scrollPos;
  public static byte[] boardData;
  public static byte[] cellMask;
  public static byte cellType;
  public static byte[] recruitFlags;
  public static Graphics screenGraphics;
  public static long lastTimeMillis;
  public static int blinkTick;
  public static int heldKeys;
  public static int pressedKeys;
  public static int heldKeys2;
  public static int heldKeys3;
  public static boolean needsRedraw;
  public static int[] state;
  static int chunkIndex;

  public static final void drawUnitRow(
      Graphics graphics, int unit, int frame, boolean flip) {
    // The body uses sprite index 12 + unit and the seven attachments use 18 + unit * 7 + slot, so
    // the index ranges of different units never overlap.
    sprites[45].paint(
        graphics,
        12 + unit,
        mapTiles[unit][5] - mapTiles[unit][4] * mapTiles[unit][7] / 2,
        mapTiles[unit][6],
        flip ? 1 : 0,
        0,
        0);
    sprites[45].setEnabled(12 + unit, dirty);
    for (int slot = 0; slot < 7; slot++) {
      // A negative entry leaves that attachment slot empty. Each filled slot sits 16 px further
      // against the direction: with x 100 and direction 1, slot 2 is at 68.
      if (mapTiles[unit][8 + slot] >= 0) {
        sprites[45].paint(
            graphics,
            18 + unit * 7 + slot,
            mapTiles[unit][5] - mapTiles[unit][4] * slot * 16,
            frame,
            0,
            0,
            0);
        sprites[45].setEnabled(18 + unit * 7 + slot, dirty);
      }
    }
  }

  /**
   * Kinds 0 to 3 and kinds 4 and 5 swap columns 2 and 3 between the two sides. Any other kind
   * gives -1.
   */
  public static final int getUnitFrame(int unit, boolean forPlayer) {
    switch (mapTiles[unit][1]) {
      case 0:
      case 1:
      case 2:
      case 3:
        if (forPlayer) {
          return 2;
        } else {
          return 3;
        }
      case 4:
      case 5:
        if (forPlayer) {
          return 3;
        } else {
          return 2;
        }
      default:
        return -1;
    }
  }

  public static final void setUnitAnim(int unit, int seqIndex, boolean flip) {
    // Keeps the stored sequence index in step with the frame on the sprite.
    mapTiles[unit][3] = (short)seqIndex;
    sprites[45].setFrame(12 + unit, seqIndex, flip);
  }

  public static final boolean showUnitPanel(int unit, int panelFrame, boolean flip) {
    if (mapTiles[unit][2] == 1) {
      sprites[44].setFrame(0, 0 + panelFrame, flip);
      // Panel frames 5 and above end the panel: state[20] is cleared and the last slot shows frame
      // 18.
      if (panelFrame >= 5) {
        state[20] = 0;
        sprites[44].setFrame(2, 18, true);
      }
    } else {
      sprites[44].setFrame(3, 9 + panelFrame, flip);
      if (panelFrame >= 5) {
        state[20] = 0;
        sprites[44].setFrame(5, 18, true);
      }
    }
    return true;
  }

  public static final void updateUnitTurn(int unit, boolean clockwise) {
    if (clockwise) {
      state[33]++;
      int column = getUnitFrame(unit, true);
      // Each kind owns 5 animation sequences, with turns at offset 1 and 2; kind 3 uses 16 and 17.
      setUnitAnim(unit, mapTiles[unit][1] * 5 + 1, true);
      if (mapTiles[unit][2] == 1) {
        sprites[44].setFrame(1, 24 + state[14], false);
        sprites[44].setFrame(2, 0 + column, false);
        return;
      } else {
        sprites[44].setFrame(4, 39 + state[15], false);
        sprites[44].setFrame(5, 9 + column, false);
        return;
      }
    } else {
      state[13] -= state[12];
      int column = getUnitFrame(unit, false);
      setUnitAnim(
          unit,
          mapTiles[unit][1] * 5 + 2,
          mapTiles[unit][1] == 5 || mapTiles[unit][1] == 4);
      if (mapTiles[unit][2] == 1) {
        sprites[44].setFrame(1, 29 + state[14], false);
        sprites[44].setFrame(2, 0 + column, false);
        return;
      } else {
        sprites[44].setFrame(4, 44 + state[15], false);
        sprites[44].setFrame(5, 9 + column, false);
        return;
      }
    }
  }

  public static final boolean tryUnitJump(int unit) {
    switch (mapTiles[unit][1]) {
      case 5:
        {
          if (isUnitAtEdge(unit)) {
            if (mapTiles[unit][0] == 2) {
              mapTiles[unit][0] = 5;
              // The centre is placed from the direction before it is flipped below. Direction 1
              // and width 20 give x 78, and then the direction becomes -1.
              mapTiles[unit][5] =
                  (short)(88 - mapTiles[unit][4] * mapTiles[unit][7] / 2);
              setUnitAnim(unit, 28, true);
              showUnitPanel(unit, 5, false);
              mapTiles[unit][4] *= -1;
              setMoveTarget(unit, 5);
            } else {
              mapTiles[unit][0] = 6;
              mapTiles[unit][5] =
                  (short)(88 + mapTiles[unit][4] * mapTiles[unit][7] / 2);
              setUnitAnim(unit, 29, false);
              showUnitPanel(unit, 6, false);
            }
            return true;
          }
          break;
        }
      case 4:
        {
          if (isUnitAtEdge(unit)) {
            if (mapTiles[unit][0] == 2) {
              mapTiles[unit][0] = 5;
              mapTiles[unit][5] =
                  (short)(88 - mapTiles[unit][4] * mapTiles[unit][7] / 2);
              setUnitAnim(unit, 23, true);
              showUnitPanel(unit, 5, false);
              mapTiles[unit][4] *= -1;
              setMoveTarget(unit, 5);
            } else {
              mapTiles[unit][0] = 6;
              mapTiles[unit][5] =
                  (short)(88 + mapTiles[unit][4] * mapTiles[unit][7] / 2);
              setUnitAnim(unit, 24, false);
              showUnitPanel(unit, 7, false);
            }
            return true;
          }
          break;
        }
    }
    return false;
  }

  public static final boolean isUnitAtEdge(int unit) {
    // Only a unit on the row at y 158 can reach an edge.
    if (mapTiles[unit][6] != 158) {
      return false;
    }
    int frame = sprites[45].findFrame(12 + unit);
    // The two frameData[frame * 4 + 0] terms cancel, so the offset is half of frameData[frame * 4
    // + 2].
    int offset =
        (sprites[45].frameData[frame * 4 + 2]
            + sprites[45].frameData[frame * 4 + 0]
            - sprites[45].frameData[frame * 4 + 0])
        / 2;
    // Direction mapTiles[unit][4] is 1 or -1. The unit is at the edge when its leading side passes
    // 67 going right or 109 going left.
    if ((mapTiles[unit][4] == 1 &&
            mapTiles[unit][5] - mapTiles[unit][7] / 2 + offset > 67) ||
        (mapTiles[unit][4] == -1 &&
            mapTiles[unit][5] + mapTiles[unit][7] / 2 - offset < 109)) {
      return true;
    } else {
      return false;
    }
  }

  public static final void setMoveTarget(int unit, int nextAnim) {
    state[27] = unit;
    state[28] = nextAnim;
  }

  public static final void loadStageParams() {
    // Each stage record in levelData2[9] is 10 bytes, selected by state[32]. The & 255 reads them
    // as 0 to 255. Record order differs from state order.
    state[4] = levelData2[9][9 + 10 * state[32]] & 255;
    state[5] = levelData2[9][0 + 10 * state[32]] & 255;
    // A record value of 200 gives 66.
    state[6] = state[5] / 3;
    state[11] = levelData2[9][2 + 10 * state[32]] & 255;
    state[12] = levelData2[9][1 + 10 * state[32]] & 255;
    state[17] = levelData2[9][3 + 10 * state[32]] & 255;
    state[16] = levelData2[9][4 + 10 * state[32]] & 255;
    state[18] = levelData2[9][5 + 10 * state[32]] & 255;
    state[19] = levelData2[9][6 + 10 * state[32]] & 255;
    state[22] = levelData2[9][7 + 10 * state[32]] & 255;
    state[25] = levelData2[9][8 + 10 * state[32]] & 255;
  }

  // Scene handlers take a phase: 0 enter, 1 update, 2 paint, 3 leave.
  public static final void updateLoadingScene(int phase) {
    if (phase == 0) {
      setCursor(-1, -1);
      counterX = 0;
      chunkIndex = 0;
      // Dropped before the release and the collection so the old scene's array can be reclaimed.
      state = null;
      releaseSceneResources();
      System.gc();
    }
    if (phase == 1) {
      // With forceRedraw the load runs until complete, and clearing drawn keeps the next paint to
      // a black screen.
      if (forceRedraw) {
        boolean loaded = advanceLoad();
        if (loaded) {
          createAudioPlayers();
          flushCommands();
        }
        drawn = false;
      } else if (counterX < 30) {
        int tmp = 0;
        boolean loaded = advanceLoad();
        if (levelIndex == 0 && loaded) {
          counterX = 30;
        } else {
          counterX++;
        }
      } else {
        createAudioPlayers();
        flushCommands();
      }
    }
    if (phase == 2) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 204);
      // Text is drawn only on paints after the first one since entering, because drawn is set at
      // the end.
      if (drawn && levelIndex != 0) {
        String titleText = null;
        String bodyText = null;
        if (filterFlag) {
          if (gameMode == 0) {
            titleText = texts[6];
            bodyText = texts[79 + counterN2];
          } else if (gameMode == 1) {
            titleText = texts[8];
            bodyText = texts[79 + counterN2];
          } else {
            titleText = texts[9];
            bodyText = texts[79 + counterN2];
          }
        } else {
          titleText = texts[71];
          bodyText = texts[72];
        }
        if (sprites[1] != null) {
          sprites[1].setPalette(2);
        }
        int slotX = 0;
        if (sprites[1] != null) {
          sprites[1].drawText(screenGraphics, titleText, 88, 82, 3);
        }
        // A black band narrowing by 14 px per update uncovers the title. At counterX 5 it starts
        // 70 px plus half of Sprite.originX in and is 106 px wide.
        if (counterX <= 15) {
          slotX = 0;
          screenGraphics.setColor(0);
          screenGraphics.fillRect(
              14 * counterX + (Sprite.originX >> 1), 67,
              176 - 14 * counterX, 30);
        } else {
          sprites[1].setPalette(1);
          sprites[1].drawText(screenGraphics, bodyText, 88, 122, 3);
          // A band over the left of the body text shrinks as counterX nears 30: 120 px at 20, and
          // none from 29 on.
          slotX = -20 + 14 * (30 - counterX);
          screenGraphics.setColor(0);
          if (slotX > 0) {
            screenGraphics.fillRect(0, 107, slotX, 30);
          }
        }
        if (sprites[1] != null) {
          sprites[1].setPalette(0);
        }
        if (filterFlag) {
          sprites[2].drawWrappedText(screenGraphics,
              texts[97 + counterN2], 88, 166, 166,
              -1, -1, 3, 0, true);
        }
      }
      drawn = true;
    }
    if (phase == 3) {
      System.gc();
      // Clears keys so presses made during loading do not reach the next scene.
      heldKeys = 0;
      heldKeys2 = 0;
      pressedKeys = 0;
      heldKeys3 = 0;
    }
  }

  public static final void updateTitleScene(int phase) {
    if (phase == 0) {
      lastTimeMillis = System.currentTimeMillis();
      sprites[46].setFrame(0, 0, false);
    }
    if (phase == 1 && sprites[46].isFinished(0)) {
      levelIndex = 1;
      filterFlag = false;
      counterF = levelIndex2;
      enqueueCommand(0);
      enqueueCommand(4);
      enqueueCommand(55);
      enqueueCommand(3);
      enqueueCommand(2);
      flushCommands();
    }
    if (phase == 2) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 204);
      sprites[46].paint(screenGraphics, 0, 88, 102, 0, 0, 0);
      sprites[46].setEnabled(0, dirty);
    }
    // Texts and save data are loaded on leaving the title, before the scenes that index texts run.
    if (phase == 3) {
      loadTexts();
      initSaveData();
      loadRecord();
    }
  }

  public static final void updateCreditsScene(int phase) {
    if (phase == 0) {
      initScroller(texts[70], 175, 185, 0, scrollPos);
      setCursor(-1, 3);
    }
    if (phase == 1) {
      if ((pressedKeys & 0x2000) != 0 || advanceScroll(2)) {
        flushCommands();
        heldKeys = 0;
        heldKeys2 = 0;
        pressedKeys = 0;
        heldKeys3 = 0;
      }
    }
    if (phase == 2) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 204);
      // The clip matches the 175 by 185 area given to initScroller.
      screenGraphics.setClip(0, 10, 175, 185);
      drawScroller(screenGraphics, 88, 10, scrollPos);
      screenGraphics.setClip(0, 0, 176, 204);
      drawCursors(screenGraphics, false);
    }
    if (phase == 3) {
      releaseScrollBuffer();
    }
  }

  public static final void updateSplashScene(int phase) {
    if (phase == 0) {
      lastTimeMillis = System.currentTimeMillis();
      // Raised on entry and lowered on leave, so the net change to sprites[2] is zero.
      sprites[2].offsetY = sprites[2].offsetY + 1;
      setCursor(-1, -1);
    }
    if (phase == 1) {
      if (System.currentTimeMillis() - lastTimeMillis > 2000L) {
        flushCommands();
      }
      // Keys are dropped every update so a press can neither skip the 2 second wait nor carry
      // over.
      heldKeys = 0;
      heldKeys2 = 0;
      pressedKeys = 0;
      heldKeys3 = 0;
    }
    if (phase == 2) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 204);
      sprites[5].paintFrame(screenGraphics, 0, 88, 70, 0, 0, 0);
      sprites[2].drawWrappedText(screenGraphics, texts[43],
          88, 148, 156, -1, -1, 3, 0, true);
    }
    if (phase == 3) {
      sprites[2].offsetY = sprites[2].offsetY - 1;
    }
  }

  public static final void updateMainMenuScene(int phase) {
    if (phase == 0) {
      state = new int[3];
      initMenu(3, 1, 0);
      addMenuItemFlag(texts[6], 59, true);
      if (hasAnyReward() || cheatMode) {
        addMenuItemFlag(texts[9], 72, true);
      }
      if (hasBoardProgress() || cheatMode) {
        addMenuItemFlag(texts[8], 71, true);
      }
      addMenuItemFlag(texts[11], 57, true);
      addMenuItemFlag(texts[10], 58, true);
      addMenuItemFlag(texts[13], 50, true);
      addMenuItemFlag(texts[14], 54, true);
      addMenuItemFlag(texts[15], 56, true);
      // state[0] is 0 while the logo slides in and 1 once the menu is live; state[1] is the logo x
      // and state[2] the x of sprites[6] frame 0.
      if (finished) {
        state[0] = 0;
        state[1] = 51;
        state[2] = 0;
      } else {
        state[0] = 1;
        state[1] = 88;
        state[2] = 132;
      }
      playSound(0, -1);
      sprites[7].setFrame(2, 4, true);
      setCursor(finished ? -1 : 0, -1);
      needsRedraw = true;
    }
    if (phase == 1) {
      if (finished) {
        // Any key dismisses the finished screen. state[0] stays 0, so the logo slide-in follows.
        if ((pressedKeys & ~0) != 0) {
          finished = false;
        }
      } else if (state[0] == 0) {
        // From 51 the logo reaches 88 on the tenth update, since 91 is clamped.
        state[1] += 4;
        state[2] += 16;
        if (state[1] >= 88) {
          state[1] = 88;
          state[0] = 1;
          setCursor(0, -1);
        }
      } else {
        // A six-key sequence toggles cheat mode.
        if (((pressedKeys & 8) != 0 && cheatStep == 0) ||
            ((pressedKeys & 0x80) != 0 && cheatStep == 1) ||
            ((pressedKeys & 4) != 0 && cheatStep == 2) ||
            ((pressedKeys & 8) != 0 && cheatStep == 3) ||
            ((pressedKeys & 0x80) != 0 && cheatStep == 4) ||
            ((pressedKeys & 4) != 0 && cheatStep == 5)) {
          cheatStep++;
          if (cheatStep == 6) {
            cheatMode = !cheatMode;
            enqueueCommand(2);
            flushCommands();
            cheatStep = 0;
          }
        } else if ((pressedKeys & ~0) != 0) {
          cheatStep = 0;
        }
        if ((pressedKeys & 0x20100) != 0) {
          moveMenuDown();
        } else if ((pressedKeys & 0x4004) != 0)
          moveMenuUp();
        else if ((pressedKeys & 0x41020) != 0) {
          playSound(7, 0);
          // Menu entries carry the command they enqueue. The entry at 71 is rewritten to 62, and
          // 62 is what gets enqueued.
          if (columnOffsets[cursor] == 59) {
            gameMode = 0;
          } else if (columnOffsets[cursor] == 71) {
            gameMode = 1;
            columnOffsets[cursor] = 62;
          } else if (columnOffsets[cursor] == 72) {
            gameMode = 2;
          }
          enqueueCommand(columnOffsets[cursor]);
          flushCommands();
        }
      }
      // Keys are cleared after every update so one press acts once.
      heldKeys = 0;
      heldKeys2 = 0;
      pressedKeys = 0;
      heldKeys3 = 0;
      needsRedraw = true;
    }
    if (phase == 2 && needsRedraw) {
      drawBackground(screenGraphics);
      sprites[7].paintFrame(screenGraphics, 0, 88, 15, 0, 0, 0);
      sprites[7].paintFrame(screenGraphics, 1, state[1], 90, 0, 0, 0);
      if (audioEnabled) {
        sprites[9].paintFrame(screenGraphics, 3, 0, 0, 0, 0, 0);
        sprites[7].paint(screenGraphics, 2, 20, 5, 0, 0, 0);
        sprites[7].setEnabled(2, dirty);
        sprites[2].drawWrappedText(screenGraphics,
            texts[69], 88, 5, 176, -1, -1, 3, 0, true);
      }
      if (finished || state[0] == 0) {
        sprites[6].paintFrame(screenGraphics, 0, state[2], 0, 0, 0, 0);
      }
      if (finished) {
        sprites[6].paintFrame(screenGraphics, 1, 88, 195, 0, 0, 0);
      }
      if (finished && blinkTick % 10 < 5) {
        sprites[1].drawWrappedText(screenGraphics,
            texts[44], 88, 153, 176, -1, -1, 3, 0, true);
      }
      if (state[0] == 1) {
        drawMenu(screenGraphics, sprites[1], 88, 157, 22);
      }
      if (cheatMode) {
        sprites[1].drawText(screenGraphics, "CHEAT MODE", 5, 47, 20);
      }
      drawCursors(screenGraphics, true);
    }
    if (phase == 3) {
      state = null;
      clearMenu();
    }
  }

  public static final void updateStageScene(int phase) {
    if (phase == 0) {
      state = new int[10];
      counterN2 = 0;
      lives = 194;
      sprites[10].setFrame(0, 1, true);
      setSlotFrame(counterN2);
      navigateIfLocked(counterN2);
      buildStageMenu();
      popMenuState();
      playSound(1, -1);
      needsRedraw = true;
    }
    if (phase == 1) {
      // Runs apart from the mode switch below, so the cheat key is checked before navigation keys
      // in the same update.
      switch (state[2]) {
        case 4:
          if (cheatMode && (pressedKeys & 0x800) != 0) {
            setBoardCell(currentStage, counterN2, 5);
            cellMask[currentStage] = 1;
          }
          break;
        default:
          break;
      }
      switch (state[2]) {
        case 0:
          {
            // Mode 0 ends as soon as one unplayed slot's animation on sprite index 2 + slot has
            // finished.
            int any = 0;
            for (int slot = 0; slot < 7; slot++) {
              if (boardData[currentStage * 7 + slot] == -1 &&
                  sprites[12].isFinished(2 + slot)) {
                any = 1;
              }
            }
            if (any != 0) {
              popMenuState();
            }
            break;
          }
        case 1:
          if (state[1] <= 0) {
            popMenuState();
            cellMask[currentStage] = 1;
            saveRecord();
          }
          break;
        case 2:
          if (state[1] <= 0) {
            popMenuState();
            cellType = 0;
            saveRecord();
          }
          break;
        case 3:
          if (state[1] <= 0) {
            popMenuState();
            claimRewards();
            saveRecord();
          }
          break;
        case 4:
          {
            int target = -1;
            if ((pressedKeys & 0x4004) != 0) {
              target = 2;
            } else if ((pressedKeys & 0x20100) != 0) {
              target = 3;
            }
            if ((pressedKeys & 0x8010) != 0) {
              target = 4;
            } else if ((pressedKeys & 0x10040) != 0) {
              target = 5;
            } else if ((pressedKeys & 0x41020) != 0) {
              if (gameMode == 0) {
                if (boardData[currentStage * 7 + counterN2] != -2) {
                  playSound(7, 0);
                  enterLevel(counterN2 + 5, currentStage);
                  // The first entry turns -1 into 0 and saves it, which stops the unplayed-slot
                  // animation.
                  if (boardData[currentStage * 7 + counterN2] == -1) {
                    boardData[currentStage * 7 + counterN2] = 0;
                    saveRecord();
                  }
                }
              } else if (gameMode == 1) {
                // A slot counts here when it has at least one mark in any of stages 0, 1 or 2.
                if (boardData[0 + counterN2] >= 1 ||
                    boardData[7 + counterN2] >= 1 ||
                    boardData[14 + counterN2] >= 1 ||
                    cheatMode) {
                  playSound(7, 0);
                  enqueueCommand(60);
                  flushCommands();
                }
              } else if (gameMode == 2 &&
                  (recruitFlags[keyToIndex(counterN2)] != 0 ||
                      (cheatMode &&
                          (counterN2 == 1 ||
                              counterN2 == 3 ||
                              counterN2 == 5 ||
                              counterN2 == 6)))) {
                playSound(7, 0);
                enterLevel(counterN2 + 5, (byte) 9);
              }
            } else if ((pressedKeys & 0x2000) != 0) {
              stopCurrentSound();
              saveRecord();
              enqueueCommand(gameMode == 0 ? 59 : 2);
              flushCommands();
            }
            int slotNext;
            // Each levelData2[2] record is 6 bytes: slot x, slot y, then the neighbours for
            // targets 2 to 5, stored one higher than the slot index. A neighbour equal to the
            // current slot means no move.
            if (target >= 0 &&
                (slotNext = levelData2[2][counterN2 * 6 + target] - 1) !=
                    counterN2) {
              setSlotFrame(slotNext);
              lives = 194;
              counterN2 = slotNext;
              navigateIfLocked(counterN2);
            }
            break;
          }
        case 5:
          state[0] += 20;
          if (state[0] >= 100) {
            state[0] = 100;
            popMenuState();
          }
          break;
        default:
          break;
      }
      // Counts down in every mode; only modes 1 to 3 read it.
      state[1]--;
      needsRedraw = true;
      heldKeys = 0;
      heldKeys2 = 0;
      pressedKeys = 0;
      heldKeys3 = 0;
    }
    if (phase == 2 && needsRedraw) {
      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.setColor(8437819);
      screenGraphics.fillRect(0, 0, 176, 194);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 194, 176, 10);
      screenGraphics.setClip(0, 0, 176, 194);
      sprites[10].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.setColor(16052850);
      screenGraphics.fillRect(-2, -8, 184, 16);
      sprites[4].paintFrame(screenGraphics, 3, 88, 0, 0, 0, 0);
      sprites[1].setPalette(0);
      sprites[1].drawText(screenGraphics, texts[79 + counterN2], 88, 8, 3);
      screenGraphics.setClip(0, 0, 176, 204);
      for (int slot = 0; slot < 7; slot++) {
        // Same availability rule as setSlotFrame. boardData holds 7 slots per stage: -2 locked, -1
        // open but never entered, and 0 or more for a count of marks.
        if ((gameMode == 0 && boardData[currentStage * 7 + slot] != -2) ||
            (gameMode == 1 &&
                (boardData[0 + slot] >= 1 ||
                    boardData[7 + slot] >= 1 ||
                    boardData[14 + slot] >= 1)) ||
            (gameMode == 2 && recruitFlags[keyToIndex(slot)] != 0)) {
          sprites[12].paintFrame(screenGraphics, 0 + slot, 0, 0, 0, 0, 0);
        }
        if (gameMode == 0 && slot != counterN2 &&
            boardData[currentStage * 7 + slot] >= 1) {
          sprites[12].paintFrame(screenGraphics, 33 + slot, 0, 0, 0, 0, 0);
        }
        if (gameMode == 0 && boardData[currentStage * 7 + slot] == -1) {
          sprites[12].paint(screenGraphics,
              2 + slot,
              levelData2[2][slot * 6 + 0] & 255,
              levelData2[2][slot * 6 + 1] & 255,
              0, 0, 0);
          sprites[12].setEnabled(2 + slot, dirty);
        }
      }
      sprites[11].paintFrame(screenGraphics, 1, 88, 194, 0, 0, 0);
      sprites[12].paint(screenGraphics, 1,
          levelData2[2][counterN2 * 6 + 0] & 255,
          levelData2[2][counterN2 * 6 + 1] & 255,
          0, 0, 0);
      sprites[12].setEnabled(1, dirty);
      if (gameMode == 0 && boardData[currentStage * 7 + counterN2] != -2) {
        // Centres the marks, 8 px apart, on the slot. With 3 marks and a slot x of 100 they are
        // drawn at 88, 96 and 104.
        int x = (levelData2[2][counterN2 * 6 + 0] & 255) -
            boardData[currentStage * 7 + counterN2] * 8 / 2;
        for (int slot = 0;
            slot < boardData[currentStage * 7 + counterN2];
            slot++) {
          sprites[12].paintFrame(screenGraphics,
              29,
              x + slot * 8,
              levelData2[2][counterN2 * 6 + 1] & 255,
              0, 0, 0);
        }
      }
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(59, 167, 117, 27);
      screenGraphics.setClip(59, 171, 117, 23);
      // lives is the y of the scrolling description, lowered one pixel per paint.
      sprites[2].drawWrappedText(screenGraphics,
          texts[89 + counterN2], 117, lives, 117,
          -1, -1, 17, 0, true);
      lives--;
      // The call with a null graphics is used only for its returned height. Once the text's bottom
      // rises above the box top at 167, it restarts at 194. With a 40 px text that happens when
      // lives drops below 127.
      if (lives +
              sprites[2].drawWrappedText(null, texts[89 + counterN2],
                  0, 0, 117, -1, -1, 20, 1, true) <
          167)
        lives = 194;
      screenGraphics.setClip(0, 0, 176, 204);
      sprites[1].setPalette(1);
      if (state[2] == 5) {
        drawAnimatedPanel(screenGraphics, -1, false);
      } else if (state[2] == 1)
        drawAnimatedPanel(screenGraphics, 172, true);
      else if (state[2] == 2)
        drawAnimatedPanel(screenGraphics, 76, true);
      else if (state[2] == 3)
        drawAnimatedPanel(screenGraphics, 77, true);
      sprites[1].setPalette(0);
      drawCursors(screenGraphics, true);
    }
    if (phase == 3) {
      state = null;
      clearMenu();
    }
  }

  public static final void setSlotFrame(int slot) {
    if ((gameMode == 0 && boardData[currentStage * 7 + slot] != -2) ||
        (gameMode == 1 &&
            (boardData[0 + slot] >= 1 ||
                boardData[7 + slot] >= 1 ||
                boardData[14 + slot] >= 1)) ||
        (gameMode == 2 && recruitFlags[keyToIndex(slot)] != 0)) {
      // Frame 2 marks an available slot, frame 3 a locked one.
      sprites[12].setFrame(1, 2, true);
      return;
    }
    sprites[12].setFrame(1, 3, true);
  }

  /**
   * Pushed in reverse of run order: mode 0 pops first and mode 4, the interactive map, stays at
   * the bottom.
   */
  public static final void buildStageMenu() {
    state[0] = 0;
    state[3] = 0;
    pushMenuItem(4);
    if (hasReadyReward()) {
      pushMenuItem(3);
    }
    if (cellType == 1) {
      pushMenuItem(2);
    }
    if (gameMode == 0 && cellMask[currentStage] == 0) {
      pushMenuItem(1);
      pushMenuItem(0);
    }
  }

  public static final void pushMenuItem(int item) {
    // The stack starts at state[4] and state[3] is its depth. With ten ints in state it holds six
    // entries, and buildStageMenu pushes at most five.
    state[4 + state[3]++] = item;
  }

  /**
   * Takes the next mode off the stack in state[4..]. If the top is 1, 2 or 3 and the panel in
   * state[0] has not reached 100, mode 5 runs first without popping; mode 5 pops again once the
   * panel is in. Only buildStageMenu resets state[0], so the slide-in precedes just the first of
   * these.
   */
  public static final void popMenuState() {
    // Modes 1 to 3 act once this countdown, lowered every update, reaches 0, which is 40 updates
    // after entry.
    state[1] = 40;
    int top = state[4 + state[3] - 1];
    if (state[0] < 100 && (top == 1 || top == 2 || top == 3)) {
      state[2] = 5;
    } else {
      state[2] = state[4 + --state[3]];
    }
    for (int slot = 0; slot < 7; slot++) {
      if (boardData[currentStage * 7 + slot] == -1) {
        if (state[2] == 0) {
          sprites[12].setFrame(2 + slot, 4, false);
        } else {
          sprites[12].setFrame(2 + slot, 5, true);
        }
      }
    }
    if (state[2] == 4) {
      navigateIfLocked(counterN2);
      return;
    }
    setCursor(-1, -1);
  }
}
