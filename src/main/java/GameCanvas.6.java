import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * setScreen dispatches on a code: 0 builds a round, 1 updates it, 2 draws it, 8 records the
 * outcome, and 3 frees the round data.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static Graphics mainGraphics;
  public static Random random = (new Random());
  public static Image bgImage;
  public static Graphics bgGraphics;
  public static Image overlayImage;
  public static Graphics bufferGraphics;
  public static int frameCounter;
  public static int counterI;
  public static int[] tileFlags;
  public static int cachedBoost;
  public static byte[][] levelData;
  public static int[] itemIds;
  public static int frameTick2;
  public static int counterX;
  public static Sprite[] sprites;
  public static byte[][] levelData2;
  public static byte[][] byteTables;
  public static String[] texts;
  public static byte[][][] animationData;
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
  public static boolean roundOver;
  public static boolean gameLost;
  public static byte levelIndex2;
  public static int screenState;
  public static boolean dirty;
  public static Graphics screenGraphics;
  public static int blinkTick;
  public static boolean needsRedraw;
  // Game state; slot records start at 68 and actor records at 966, 8 ints each.
  public static int[] state;

  public static final void drawSlots(Graphics graphics2d) {
    int px = 0;
    int py = 0;
    int pw = 0;
    int ph = 0;
    for (int j = 0; j < 12; j++) {
      // Only slot records with a non-zero field 0 are drawn.
      if (state[j * 8 + 68 + 0] != 0) {
        int cx = 88;
        int ex = 88;
        int cy;
        int ey = cy = state[39];
        boolean flag = state[j * 8 + 68 + 6] != -1;
        // Field 1 is the direction from the point (88, state[39]): 0 right, 1 left, 2 down, 3 up.
        // Field 3 places the sprite. When field 6 is not -1, field 5 places the icon and an
        // 18-pixel bar joins them. With direction 0, field 3 = 20 and field 5 = 50, the bar starts
        // at x 108, is 30 wide and starts at cy - 9.
        if (state[j * 8 + 68 + 1] == 0) {
          cx = 88 + state[j * 8 + 68 + 3];
          if (flag) {
            ex = 88 + state[j * 8 + 68 + 5];
            px = cx;
            py = cy - 9;
            pw = ex - cx;
            ph = 18;
          }
        } else if (state[j * 8 + 68 + 1] == 1) {
          cx = 88 - state[j * 8 + 68 + 3];
          if (flag) {
            px = ex = 88 - state[j * 8 + 68 + 5];
            py = ey - 9;
            pw = cx - ex;
            ph = 18;
          }
        } else if (state[j * 8 + 68 + 1] == 2) {
          cy += state[j * 8 + 68 + 3];
          if (flag) {
            ey += state[j * 8 + 68 + 5];
            px = 79;
            py = cy;
            pw = 18;
            ph = ey - cy;
          }
        } else if (state[j * 8 + 68 + 1] == 3) {
          cy -= state[j * 8 + 68 + 3];
          if (flag) {
            ey -= state[j * 8 + 68 + 5];
            px = 79;
            py = ey;
            pw = 18;
            ph = cy - ey;
          }
        }
        if (flag) {
          // While state[22] is 1 the bar flashes on alternate blinkTick values. Slots with status
          // 3 flash using the colour five entries further along tileFlags.
          if (state[22] == 1 && blinkTick % 2 == 0) {
            screenGraphics
                .setColor(16777215);
          } else if (state[22] == 1) {
            screenGraphics
                .setColor(1708900);
          } else if (state[j * 8 + 68 + 0] == 3
              && blinkTick % 2 == 0) {
            screenGraphics
                .setColor(tileFlags[5 + state[j * 8 + 68 + 7]]);
          } else {
            screenGraphics
                .setColor(tileFlags[state[j * 8 + 68 + 7]]);
          }
          // Bars starting at or beyond x 176, the screen width, are not filled.
          if (px < 176) {
            screenGraphics.fillRect(px, py, pw, ph);
          }
          if (state[22] == 1 && blinkTick % 2 == 0) {
            sprites[14].drawIcon(screenGraphics,
                (state[j * 8 + 68 + 6] + 5), ex, ey, 0, 0,
                0);
          } else if (state[22] == 1) {
            sprites[14].drawIcon(screenGraphics,
                (48 + state[j * 8 + 68 + 1]), ex, ey, 0, 0, 0);
          } else if (state[j * 8 + 68 + 0] == 3
              && blinkTick % 2 == 0) {
            sprites[14].drawIcon(screenGraphics,
                (state[j * 8 + 68 + 6] + 5), ex, ey, 0, 0,
                0);
          } else {
            sprites[14].drawIcon(screenGraphics,
                (state[j * 8 + 68 + 6] + state[j * 8 + 68 + 7]),
                ex, ey, 0, 0, 0);
          }
        }
        sprites[14].drawSprite(screenGraphics, 12 + j, cx, cy, 0,
            0, 0);
        sprites[14].setDirty(12 + j, dirty);
      }
    }
  }

  public static final boolean maybeSpawnEvent(int id) {
    // While state[53] is non-negative an event is pending and no new one starts. A spawn sets it
    // to 15.
    if (state[53] >= 0) {
      return false;
    }
    int baseChance = 0;
    // Masking off the sign bit keeps the remainder in 0..100, so 30 of the 101 values (about 30%)
    // trigger.
    int chance = baseChance + (random.nextInt() & 2147483647) % 101;
    if (chance >= baseChance && chance < (baseChance + 30)) {
      // Ids 151 and 155 cycle through four frames, all others through two.
      int frame = id == 151 ? blinkTick % 4
          : id == 155 ? blinkTick % 4 : blinkTick % 2;
      boolean alt = blinkTick % 2 != 0;
      state[52] = id + frame;
      state[50] = alt ? 72 : 96;
      state[51] = alt ? 160 : 170;
      state[53] = 15;
      return true;
    }
    return false;
  }

  /**
   * Bit flags live in state[46].
   */
  public static final boolean hasFlag(int mask) {
    return (state[46] & mask) != 0;
  }

  public static final void setFlag(int mask) {
    state[46] |= mask;
  }

  public static final void clearFlag(int mask) {
    state[46] &= ~mask;
  }

  public static final void setScreen(int screen) {
    if (screen == 0) {
      // A fresh array wipes every field. 1070 ints leave room for 13 actor records of 8 ints after
      // offset 966 (966 + 13 * 8 = 1070).
      state = new int[1070];
      loadLevel(false);
      if (bgImage == null) {
        bgImage = Image.createImage(state[3] * state[1],
            state[4] * state[2]);
        bgGraphics = bgImage.getGraphics();
        drawTiles(bgGraphics, 17, 0);
      }
      // -100 keeps sprite 1 off-screen until a position is given.
      state[42] = -100;
      state[43] = -100;
      sprites[27].play(1, 35, false);
      screenState = 7;
    }
    if (screen == 1) {
      // Game logic runs only in screenState 9. state[0] is the round phase: 0 waits for the first
      // input, 1 plays, 2 follows full collection, 3 waits for the player's animation.
      if (screenState == 9) {
        if (state[0] == 0) {
          updatePlayer2();
        } else if (state[0] == 1) {
          spawnEnemy();
          collectTargets();
          tryCatchNearby();
          checkPickup();
          updateActors();
          updatePlayer2();
          updateHazard();
          // When the collected count reaches the number of targets the round moves to phase 2.
          if (state[11] == state[12]) {
            state[0] = 2;
            sprites[27].play(
                state[(966 + (state[34] * 8)) + 7],
                32, true);
          }
        } else if (state[0] == 2) {
          startGame(true);
        } else if (state[0] == 3) {
          if (sprites[27].isFinished(
              state[(966 + (state[34] * 8)) + 7])) {
            startGame(false);
          }
        }
      }
      updateGame();
    }
    if (screen == 2) {
      // In screenState 17 the frame is redrawn only when needsRedraw is set.
      if (screenState != 17 || needsRedraw) {
        Graphics gfx = screenGraphics;
        int ofx = 0;
        int ofy = 0;
        int w = state[1] * state[3];
        // The height includes the 26-pixel HUD strip. At the bottom clamp the map's last row
        // therefore ends at y 178, just above the strip.
        int h = (state[2] * state[4]) + 26;
        // Keep the camera centred on the player, clamped to the map edges.
        if (state[(966 + (state[34] * 8)) + 4]
            - 88 < 0) {
          ofx = 0;
        } else if (state[(966 + (state[34] * 8))
            + 4]
            + 88 > w) {
          // For a map 300 wide with the player at x 250, 250 + 88 = 338 > 300, so ofx = -(300 -
          // 176) = -124 and the map's right edge meets the screen's right edge.
          ofx = -(w - 176);
        } else {
          ofx = -(state[(966 + (state[34] * 8)) + 4] - 88);
        }
        // Draw helpers add state[31] and state[32] themselves, so subtracting them here keeps the
        // centring from counting twice.
        ofx -= state[31];
        if (state[(966 + (state[34] * 8)) + 5]
            - 102 < 0) {
          ofy = 0;
        } else if (state[(966 + (state[34] * 8)) + 5]
            + 102 > h) {
          ofy = -(h - 204);
        } else {
          ofy = -(state[(966 + (state[34] * 8)) + 5] - 102);
        }
        ofy -= state[32];
        screenGraphics.setClip(0, 0, 176, 204);
        // The 17 pixels added when the background was drawn are taken back here. Because ofx
        // already subtracts state[31], a tile lands at its map position plus the camera offset,
        // the same as targets and actors.
        screenGraphics.drawImage(bgImage, ofx - 17, ofy, 0);
        drawPickups(gfx, ofx, ofy);
        drawTargets(gfx, ofx, ofy);
        drawScene(gfx, ofx, ofy);
        if (!sprites[27].isFinished(1)) {
          sprites[27].drawSprite(screenGraphics, 1,
              state[42] + state[31] + ofx,
              state[43] + state[32] + ofy, 0, 0, 0);
          sprites[27].setDirty(1, dirty);
        }
        gfx.setColor(0);
        gfx.fillRect(0, 178, 176, 26);
        sprites[28].drawIcon(gfx, 25, 20, 191, 0, 0, 0);
        sprites[1].setFontStyle(2);
        sprites[1].drawText(screenGraphics,
            padNumber(state[12], 3), 58, 191, 10);
        sprites[1].setFontStyle(1);
        sprites[1].drawText(screenGraphics, ("/"
            + padNumber(state[11], 3)), 58, 191, 6);
        sprites[28].drawIcon(gfx, 26, 120, 191, 0, 0, 0);
        for (int j = 0; j < state[27]; j++) {
          sprites[28].drawIcon(gfx, 24, 140 + (j * 12),
              191, 0, 0, 0);
        }
      }
      renderScene(screenGraphics);
    }
    if (screen == 8) {
      // Phase 2 counts as a finished round; any other phase as a loss.
      if (state[0] == 2) {
        roundOver = true;
      } else {
        gameLost = true;
      }
    }
    if (screen == 3) {
      collectGarbage();
      state = null;
      levelData = null;
      bgImage = null;
      bgGraphics = null;
    }
  }

  public static final void selectLevel() {
    levelData = animationData[0 + levelIndex2];
    state[1] = levelData[0][0];
    state[2] = levelData[0][1];
    state[3] = levelData[0][2];
    state[4] = levelData[0][3];
    // Centres the map horizontally: tiles 16 wide in 10 columns give 160 pixels and an offset of
    // (176 - 160) >> 1 = 8.
    state[31] = (176 - (state[1] * state[3])) >> 1;
    state[32] = 0;
  }

  public static final void drawTiles(Graphics graphics2d, int ox, int oy) {
    for (int j = 0; j < state[4]; j++) {
      for (int i = 0; i < state[3]; i++) {
        byte curTile = 0;
        int id = -1;
        boolean mirror = false;
        // Cells begin after the 4 header bytes, and -1 is an empty cell. The low 7 bits pick the
        // tile and the top bit mirrors it, so byte -126 (0x82) draws tile 2 mirrored. Layer 1 goes
        // down first so layer 0 covers it.
        if ((curTile = levelData[1][4
            + (j * state[3]) + i]) != -1) {
          id = curTile & 127;
          mirror = (curTile & 128) == 0 ? false : true;
          sprites[33].drawTile(graphics2d, id,
              (state[31] + (i * state[1])) + ox,
              (state[32] + (j * state[2])) + oy,
              (mirror ? 1 : 0));
        }
        if ((curTile = levelData[0][4
            + (j * state[3]) + i]) != -1) {
          id = curTile & 127;
          mirror = (curTile & 128) == 0 ? false : true;
          sprites[34].drawTile(graphics2d, id,
              (state[31] + (i * state[1])) + ox,
              (state[32] + (j * state[2])) + oy,
              (mirror ? 1 : 0));
        }
      }
    }
  }

  public static final void spawnTargets() {
    state[11] = 0;
    for (int j = 0; j < state[4]; j++) {
      for (int i = 0; i < state[3]; i++) {
        byte curTile = 0;
        if ((curTile = levelData[0][4
            + (j * state[3]) + i]) == -1) {
          // Targets go on empty layer-0 cells that isOccupied does not reject. Each gets 3 ints
          // from offset 44 (status, x, y) and sprite slot 8 + its number, and id cycles 0..3 in
          // cell order. Column 2, row 1 with 16x16 tiles gives centre (40, 24).
          int id = 0 + ((j * state[3]) + i) % 4;
          int x = (i * state[1]) + (state[1] >> 1);
          int y = (j * state[2]) + (state[2] >> 1);
          if (!isOccupied(x, y)) {
            sprites[28].play(8 + state[11], id,
                true);
            state[(44 + (state[11] * 3)) + 0] = 0;
            state[(44 + (state[11] * 3)) + 1] = x;
            state[(44 + (state[11] * 3)) + 2] = y;
            state[11]++;
          }
        }
      }
    }
  }

  public static final void collectTargets() {
    for (int j = 0; j < state[11]; j++) {
      // Status 0 waits, 1 plays the pick-up animation, and 2 is gone. A target is taken when the
      // Manhattan distance to the player is under 6, for example dx 3 and dy 2.
      if (state[(44 + (j * 3)) + 0] == 0) {
        if (Math
            .abs(
                state[(44 + (j * 3)) + 1] - state[(966 + (state[34] * 8)) + 4])
            + Math
                .abs(
                    state[(44 + (j * 3)) + 2]
                        - state[(966 + (state[34] * 8)) + 5]) < 6) {
          sprites[28].play(8 + j, 4, false);
          state[(44 + (j * 3)) + 0] = 1;
          state[12]++;
        }
      } else if (state[(44 + (j * 3)) + 0] == 1) {
        if (sprites[28].isFinished(8 + j)) {
          state[(44 + (j * 3)) + 0] = 2;
        }
      }
    }
  }

  public static final void drawTargets(Graphics graphics2d, int ox, int oy) {
    for (int j = 0; j < state[11]; j++) {
      if (state[(44 + (j * 3)) + 0] != 2) {
        // Frame 4 is the pick-up animation; until it starts, the target is a small 4 by 5 dot.
        if (sprites[28].getFrame(8 + j) == 4) {
          sprites[28].drawSprite(graphics2d, 8 + j,
              (state[31] + state[(44 + (j * 3)) + 1])
                  + ox,
              (state[32] + state[(44 + (j * 3)) + 2])
                  + oy,
              0, 0, 0);
          sprites[28].setDirty(8 + j, dirty);
        } else {
          graphics2d.setColor(16773632);
          graphics2d
              .fillArc((state[31] + state[(44 + (j * 3)) + 1])
                  + ox - 2,
                  (state[32] + state[(44 + (j * 3)) + 2])
                      + oy - 2,
                  4, 5, 0, 360);
        }
      }
    }
  }

  public static final void spawnEnemy() {
    // Post-decrement means the spawn runs on the tick state[17] was 0. The timer restarts from
    // state[15] only when an actor was found.
    if (state[17]--
        == 0) {
      int j = findActorIndex(4);
      if (j >= 0) {
        // i is 0 or 1, choosing one of two spawn points of 3 ints each from offset 944.
        int i = 0 + (random.nextInt() & 2147483647)
            % (1
            + 1
            - 0);
        state[(966 + (j * 8)) + 4] = state[944
            + (i * 3) + 1];
        state[(966 + (j * 8)) + 5] = state[944
            + (i * 3) + 2];
        state[(966 + (j * 8)) + 1] = 3;
        int id = getSpriteSlot(state[(966 + (j * 8)) + 2]);
        sprites[id].play(state[966 + (j * 8) + 7], 20,
            false);
        state[17] = state[15];
      }
    }
  }

  public static final boolean canMove(boolean checkHazard) {
    // No movement during the state[30] cooldown or outside phase 1, nor in actor states 4, 7 and
    // 8.
    if (state[30] > 0 || state[0] != 1) {
      return false;
    }
    return checkHazard ? (state[966 + (state[34] * 8)
        + 1] != 4
        && state[966 + (state[34] * 8) + 1] != 7
        && state[966 + (state[34] * 8) + 1] != 8)
        : (state[966 + (state[34] * 8) + 1] != 4
            && state[966 + (state[34] * 8) + 1] != 7
            && state[966 + (state[34] * 8) + 1] != 8
            && state[966 + (state[34] * 8) + 1] != 8);
  }

  public static final void updatePlayer2() {
    state[30]--;
    state[10] = resolveDirection(state[10]);
    int frame = sprites[27]
        .getFrame(state[966 + (state[34] * 8) + 7]);
    boolean finished = sprites[27]
        .isFinished(state[966 + (state[34] * 8) + 7]);
    // State 7 runs in two steps. When frame 33 ends, the player jumps to the point at 950 +
    // state[40] * 2 and frame 34 plays. When that ends, state[38] becomes the actor state again
    // and a 50-tick state[30] cooldown starts.
    if (state[966 + (state[34] * 8) + 1] == 7) {
      if (frame == 33) {
        if (finished) {
          state[966 + (state[34] * 8) + 4] = state[950
              + (state[40]
                  * 2)
              + 0];
          state[966 + (state[34] * 8) + 5] = state[950
              + (state[40]
                  * 2)
              + 1];
          sprites[27].play(state[966 + (state[34] * 8) + 7],
              34, false);
          playSound(-1,
              0);
        }
      } else if (frame == 34) {
        if (finished) {
          sprites[27].play(state[966 + (state[34] * 8) + 7], state[39],
              true);
          state[966 + (state[34] * 8) + 1] = state[38];
          state[30] = 50;
        }
      }
      return;
    } else if (state[966 + (state[34] * 8) + 1] == 8) {
      if (finished) {
        finishRound();
      }
      return;
    } else {
      if (frame >= 0 && frame <= 19) {
        // Field 6 is the speed, doubled in states 3 and 5. state[18] == 4 holds the player still.
        int max = state[966 + (state[34] * 8) + 1] == 3
            || state[966 + (state[34] * 8) + 1] == 5
            ? state[966 + (state[34] * 8) + 6] << 1
            : state[966 + (state[34] * 8) + 6];
        if (state[18] == 4) {
          max = 0;
        }
        boolean canmove = isOnTileCenter(state[966 + (state[34] * 8) + 4],
            state[966 + (state[34] * 8) + 5], max);
        // Turns happen only on a tile centre and only into a free direction. The request in
        // state[10] is cleared once applied. Direction bits are 1 up, 2 down, 4 left, 8 right.
        if (canmove) {
          int valid = getFreeDirections(
              state[966 + (state[34] * 8) + 4]
                  / state[1],
              state[966 + (state[34] * 8) + 5]
                  / state[2],
              false, false);
          if ((state[10] & valid) != 0) {
            if (state[966 + (state[34] * 8) + 3] != state[10]) {
              state[966 + (state[34] * 8) + 3] = state[10];
              state[10] = 0;
              snapActorPosition(true, 0);
              sprites[27].play(state[966 + (state[34] * 8) + 7],
                  combineBits(frame,
                      state[966 + (state[34] * 8) + 3]),
                  true);
            }
          }
        }
        // The player keeps moving while off-centre or while the way ahead is open; otherwise it is
        // snapped to the tile.
        if (!canmove || !isBlocked(
            state[966 + (state[34] * 8) + 4]
                / state[1],
            state[966 + (state[34] * 8) + 5]
                / state[2],
            state[966 + (state[34] * 8) + 3], false, false)) {
          if (state[966 + (state[34] * 8) + 3] == 1) {
            state[966 + (state[34] * 8) + 5] -= max;
          } else if (state[966 + (state[34] * 8) + 3] == 2) {
            state[966 + (state[34] * 8) + 5] += max;
          } else if (state[966 + (state[34] * 8) + 3] == 4) {
            state[966 + (state[34] * 8) + 4] -= max;
          } else {
            state[966 + (state[34] * 8) + 4] += max;
          }
          // Wrap around the map edges.
          if (state[966 + (state[34] * 8) + 4] < 0) {
            // On a map 160 wide, x -3 becomes 157.
            state[966 + (state[34] * 8) + 4] = state[1]
                * state[3]
                + state[966 + (state[34] * 8) + 4];
          } else if (state[966 + (state[34] * 8) + 4] >= state[1]
              * state[3]) {
            state[966 + (state[34] * 8) + 4] = state[966
                + (state[34] * 8) + 4]
                - (state[1]
                    * state[3]);
          }
          if (state[966 + (state[34] * 8) + 5] < 0) {
            state[966 + (state[34] * 8) + 5] = state[2]
                * state[4]
                + state[966 + (state[34] * 8) + 5];
          } else if (state[966 + (state[34] * 8) + 5] >= state[2]
              * state[4]) {
            state[966 + (state[34] * 8) + 5] = state[966
                + (state[34] * 8) + 5]
                - (state[2]
                    * state[4]);
          }
        } else {
          snapActorPosition(true, 0);
        }
      } else if (frame >= 28 && frame <= 31) {
        if (finished) {
          // After a frame 28..31 animation, walking resumes with animation 4 + (frame - 28) * 4
          // plus the direction index.
          sprites[27].play(state[966 + (state[34] * 8) + 7],
              4 + ((frame - 28) * 4)
                  + bitToIndex(
                      state[966 + (state[34] * 8) + 3]),
              true);
        }
      } else if (frame == 25) {
        // Frame 25 waits for the first direction. Then phase 1 starts and the recursive call moves
        // the player in the same tick.
        if (state[10] != 0) {
          state[966 + (state[34] * 8) + 3] = state[10];
          state[0] = 1;
          sprites[27].play(state[966 + (state[34] * 8) + 7], 0
              + bitToIndex(
                  state[966 + (state[34] * 8) + 3]),
              true);
          updatePlayer2();
        }
      } else if (frame == 26) {
        if (finished) {
          sprites[27].play(state[966 + (state[34] * 8) + 7],
              25, true);
        }
      }
      if (state[18] != 4) {
        state[13]--;
      }
      // state[13] counts down on each unfrozen tick. Only at exactly 0 does the player switch to
      // state 2.
      if (state[13] == 0) {
        state[966 + (state[34] * 8) + 1] = 2;
        sprites[27].play(state[966 + (state[34] * 8) + 7], 0
            + bitToIndex(
                state[966 + (state[34] * 8) + 3]),
            true);
      }
    }
  }

  public static final void updateHazard() {
    // state[26] is the number of hazard lanes, and with none no hazard runs. state[18] is the
    // hazard phase: 0 waits on the state[25] countdown, 1 crosses, 4 is caught.
    if (state[26]
        == 0) {
      return;
    }
    if (state[18] == 0) {
      state[25]--;
      if (state[25] < 0) {
        state[18] = 1;
        int j = 0 + (random.nextInt() & 2147483647)
            % (state[26]
            - 1
            - 0
            + 1);
        // Lane records are 2 ints from offset 958. Field 0 of 0 means a horizontal pass along row
        // field 1; otherwise the pass is vertical along column field 1. The hazard starts 20
        // pixels outside the map and ends 20 pixels past the far edge. With 16-pixel rows, row 3
        // gives y = 8 + 48 = 56.
        if (state[958
            + (j * 2) + 0] == 0) {
          if (0 + (random.nextInt() & 2147483647)
              % (1
              + 1
              - 0) == 0) {
            state[19] = 8;
            state[20] = -20;
          } else {
            state[19] = 4;
            state[20] = state[1]
                * state[3]
                + 20;
          }
          state[21] = (state[2] >> 1) + state[2]
              * state[958
                  + (j * 2) + 1];
        } else {
          if (0 + (random.nextInt() & 2147483647)
              % (1
              + 1
              - 0) == 0) {
            state[19] = 2;
            state[21] = -20;
          } else {
            state[19] = 1;
            state[21] = state[2]
                * state[4]
                + 20;
          }
          state[20] = (state[1] >> 1) + state[1]
              * state[958
                  + (j * 2) + 1];
        }
        sprites[28].play(2, 9 + bitToIndex(state[19]), true);
        playSound(-1, 0);
      }
    } else if (state[18] == 1) {
      handleTileEvent();
      boolean finished = false;
      if (state[19] == 1) {
        state[21] -= state[23];
        if (state[21] < -20) {
          finished = true;
        }
      } else if (state[19] == 2) {
        state[21] += state[23];
        if (state[21] > state[2]
            * state[4]
            + 20) {
          finished = true;
        }
      } else if (state[19] == 4) {
        state[20] -= state[23];
        if (state[20] < -20) {
          finished = true;
        }
      } else {
        state[20] += state[23];
        if (state[20] > state[1]
            * state[3]
            + 20) {
          finished = true;
        }
      }
      if (finished) {
        state[18] = 0;
        state[25] = state[24];
      }
    } else if (state[18] == 4) {
      if (sprites[28].isFinished(2)) {
        state[18] = 0;
        state[25] = state[24];
      }
    }
  }

  public static final void handleTileEvent() {
    // When the hazard is near, a player in state 4 catches it (hazard phase 4). Otherwise a player
    // that canMove allows takes state 8, faces the hazard's direction and the round ends when its
    // animation does.
    if (isNearTarget(state[966 + (state[34] * 8) + 4],
        state[966 + (state[34] * 8) + 5])) {
      if (state[966 + (state[34] * 8) + 1] == 4) {
        state[18] = 4;
        sprites[28].play(2, 18, false);
        playSound(-1, 0);
      } else if (canMove(false)) {
        state[966 + (state[34] * 8) + 1] = 8;
        state[966 + (state[34] * 8) + 3] = state[19];
        sprites[27].play(state[966 + (state[34] * 8) + 7], 20
            + bitToIndex(
                state[966 + (state[34] * 8) + 3]),
            false);
        playSound(22, 0);
      }
    }
  }
}
