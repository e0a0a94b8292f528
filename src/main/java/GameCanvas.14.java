import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static Graphics canvasGraphics;
   public static Random RMNumber = new Random();
   public static Image bgImage;
   public static Graphics bg_G;
   public static Image viewBuffer;
   public static Graphics viewGraphics;
   public static int viewX;
   public static int viewY;
   public static int[] values;
   public static byte[][] resourceData;
   public static short[][] units;
   public static int[] itemIds;
   public static byte[] keyInUse;
   public static int frameTicks;
   public static int bgHeight;
   public static Sprite[] sprites;
   public static byte[][] levelData;
   public static String[] texts;
   public static int gameMode;
   public static int menuIndex;
   public static int menuCount;
   public static int menuTop;
   public static int menuSize;
   public static byte levelIndex2;
   public static int screenState;
   public static int nextState;
   public static int loadStep;
   public static int loadTotal;
   public static byte soundIndex;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   public static boolean musicPlaying;
   public static boolean inputLocked;
   public static boolean loadFinished;
   public static boolean dirty;
   public static int[] bestScores;
   public static Graphics screen;
   public static int blinkTick;
   public static int pressedKeys;
   public static boolean needsRedraw;
   public static int[] state;

   // mode 0: init, 1: update, 2: draw, 3: release
   public static final void processState2(int mode) {
      int k;
      if (mode == 0) {
         // 43 entries, because the effect triples occupy indices 34..42.
         state = new int[43];
         if (gameMode == 2) {
            state[32] = 0;
            loadStageParams();
         } else {
            // Each level owns ten bytes in levelData[9], and & 255 reads them as 0..255.
            state[4] = levelData[9][9 + 10 * levelIndex2] & 255;
            state[5] = levelData[9][0 + 10 * levelIndex2] & 255;
            // Jitter range for spawn delays. A base below 3 gives 0, so there is no jitter (the
            // modulus becomes 1).
            state[6] = state[5] / 3;
            state[11] = levelData[9][2 + 10 * levelIndex2] & 255;
            state[12] = levelData[9][1 + 10 * levelIndex2] & 255;
            state[17] = levelData[9][3 + 10 * levelIndex2] & 255;
            state[16] = levelData[9][4 + 10 * levelIndex2] & 255;
            state[18] = levelData[9][5 + 10 * levelIndex2] & 255;
            state[19] = levelData[9][6 + 10 * levelIndex2] & 255;
            state[22] = levelData[9][7 + 10 * levelIndex2] & 255;
            state[25] = levelData[9][8 + 10 * levelIndex2] & 255;
         }

         state[0] = 0;
         sprites[44].setAnim(0, 0, true);
         sprites[44].setAnim(3, 9, true);
         sprites[44].setAnim(6, 49, true);
         state[14] = 0;
         state[15] = 0;
         sprites[44].setAnim(1, 19 + state[14], true);
         sprites[44].setAnim(4, 34 + state[15], true);
         sprites[44].setAnim(2, 1, true);
         sprites[44].setAnim(5, 10, true);

         for(k = 0; k < 3; ++k) {
            sprites[45].setAnim(9 + k, 63, true);
         }

         sprites[45].setAnim(7, 57, true);
         sprites[45].setAnim(8, 57, true);
         state[20] = 1;
         state[33] = 0;
         resetUnits();
         playSound(10, -1);
         // The background strip is built once and kept across rounds, so frameTicks and bgHeight
         // must not change afterwards.
         if (bgImage == null) {
            bgImage = Image.createImage(frameTicks, bgHeight);
            bg_G = bgImage.getGraphics();
            bg_G.setColor(13156286);
            bg_G.fillRect(0, 0, frameTicks, bgHeight);
            sprites[37].drawFrame(bg_G, 6, 0, 39, 0, 0, 0);
         }

         state[24] = 100;
         screenState = 7;
      }

      if (mode == 1) {
         if (screenState == 9) {
            switch(state[0]) {
            case 0:
               resetUnits();
               clearEffects();
               setMoveTarget(-1, -1);
               state[21] = 0;
               state[30] = 0;
               // nextInt() & Integer.MAX_VALUE clears the sign bit, so the remainder is
               // 0..state[6]. The lanes start staggered by thirds of state[5]. With state[5] = 30,
               // state[6] is 10 and the first delays fall in 0..10, 10..20 and 20..30.
               state[7] = (RMNumber.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0;
               state[8] = (RMNumber.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0 + state[5] / 3;
               state[9] = (RMNumber.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0 + 2 * state[5] / 3;
               state[13] = 100;
               state[24] = 100;
               state[0] = 1;
               break;
            case 1:
               updateEffects();
               spawnEnemies();
               updateUnits();
               handleButtons();
               // the shown bar value follows the real value one step per tick
               if (state[24] != state[13]) {
                  k = state[13] > state[24] ? 1 : -1;
                  state[24] += k * 1;
               } else if (blinkTick % 4 == 0) {
                  --state[13];
                  --state[24];
               }

               --state[30];
               --state[28];
               break;
            case 2:
               if (gameMode == 2) {
                  startGame(updateBestScore(3, state[33]));
               } else {
                  startGame(state[21] >= state[22]);
               }
            }
         }

         updateGame();
      }

      if (mode == 2) {
         // In screenState 17 the scene is redrawn only when needsRedraw is set, while renderScene
         // still runs. The clip leaves the bottom 14-pixel strip for drawHud.
         if (screenState != 17 || needsRedraw) {
            screen.setClip(0, 0, 176, 190);
            drawScrollingBackground(screen);

            // Slots 0 and 1 are drawn before the sprites[44] layers, so they appear behind them.
            // Slots 2 to 5 are drawn after, in front.
            for(k = 0; k < 2; ++k) {
               if (units[k][0] != -1) {
                  drawUnitRow(screen, k, 81, true);
               }
            }

            sprites[44].drawLayer(screen, 6, 88, 158, 0, 0, 0);
            sprites[44].updateLayer(6, dirty);
            // Layers 3 to 5 are hidden once layer 0 reaches frame 5, and layers 0 to 2 once layer
            // 3 reaches frame 14. handleButtons uses the same limits.
            if (sprites[44].getFrame(0) < 5) {
               sprites[44].drawLayer(screen, 3, 88, 158, 0, 0, 0);
               sprites[44].updateLayer(3, dirty);
               sprites[44].drawLayer(screen, 4, 88, 158, 0, 0, 0);
               sprites[44].updateLayer(4, dirty);
               sprites[44].drawLayer(screen, 5, 88, 158, 0, 0, 0);
               sprites[44].updateLayer(5, dirty);
            }

            if (sprites[44].getFrame(3) < 14) {
               sprites[44].drawLayer(screen, 0, 88, 158, 0, 0, 0);
               sprites[44].updateLayer(0, dirty);
               sprites[44].drawLayer(screen, 1, 88, 158, 0, 0, 0);
               sprites[44].updateLayer(1, dirty);
               sprites[44].drawLayer(screen, 2, 88, 158, 0, 0, 0);
               sprites[44].updateLayer(2, dirty);
            }

            for(k = 2; k < 4; ++k) {
               if (units[k][0] != -1) {
                  drawUnitRow(screen, k, 103, units[k][2] == 1);
               }
            }

            for(k = 4; k < 6; ++k) {
               if (units[k][0] != -1) {
                  drawUnitRow(screen, k, 179, false);
               }
            }

            drawMessage(screen);
            drawEffects();
            drawProgressBar(screen);
            drawHud(screen);
         }

         renderScene(screen);
      }

      if (mode == 3) {
         stopCurrentSound();
         // With state null, a mode 0 call must come before any further mode 1 or 2 call.
         state = null;
      }

   }

   /**
    * Row layout: [0] state (-1 free), [1] type, [2] side, [4] direction, [5] x, [6] lane y, [7]
    * length in px, [8..14] keys ending at -1.
    */
   public static final void resetUnits() {
      int i;
      for(i = 0; i < 6; ++i) {
         units[i][0] = -1;

         for(int j = 3; j < 15; ++j) {
            units[i][j] = -1;
         }
      }

      state[1] = -1;

      for(i = 0; i < 5; ++i) {
         keyInUse[i] = 0;
      }

      state[10] = 5;
   }

   // effects are stored as triples (timer, x, y) starting at state[34]
   public static final void clearEffects() {
      for(int i = 0; i < 3; ++i) {
         state[34 + i * 3 + 0] = -1;
      }

      state[26] = 0;
   }

   public static final void initEffects() {
      // state[26] blocks a restart while effects are in flight. It is cleared when the third timer
      // runs out.
      if (state[26] == 0) {
         for(int i = 0; i < 3; ++i) {
            // Timers 10, 12 and 14 launch the three effects 0, 2 and 4 ticks apart. Only the last
            // 10 ticks of each are moved and drawn.
            state[34 + i * 3 + 0] = 10 + i * 2;
            state[34 + i * 3 + 1] = 88;
            state[34 + i * 3 + 2] = 158;
         }

         state[26] = 1;
      }

   }

   public static final void updateEffects() {
      // x of the bar tip, on the same scale as drawProgressBar: a shown value of 50 gives 51 + 35
      // = 86.
      int barEnd = 51 + state[24] * 71 / 100;

      for(int i = 0; i < 3; ++i) {
         if (state[34 + i * 3 + 0] <= 0) {
            if (i == 2) {
               state[26] = 0;
            }
         } else if (state[34 + i * 3 + 0] <= 10) {
            state[34 + i * 3 + 2] -= 15;
            // Each tick moves 1/timer of the remaining distance, so at timer 1 the effect lands on
            // barEnd. The timer is at least 1 in this branch, so the division is safe.
            state[34 + i * 3 + 1] += (barEnd - state[34 + i * 3 + 1]) / state[34 + i * 3 + 0];
            --state[34 + i * 3 + 0];
         } else {
            --state[34 + i * 3 + 0];
         }
      }

   }

   public static final void drawEffects() {
      for(int i = 0; i < 3; ++i) {
         if (state[34 + i * 3 + 0] > 0 && state[34 + i * 3 + 0] <= 10) {
            sprites[45].drawLayer(screen, 9 + i, state[34 + i * 3 + 1], state[34 + i * 3 + 2], 0, 0, 0);
            sprites[45].updateLayer(9 + i, dirty);
         }
      }

   }

   public static final void spawnEnemies() {
      int k;
      if (state[21] >= state[22]) {
         return;
      }
      label91:
      if (--state[7] <= 0) {
         for(k = 0; k < 2; ++k) {
            if (units[k][0] == -1) {
               if (trySpawnUnit(k, 1, 0, 133)) {
                  return;
               }

               // This line is reached both after a spawn and when trySpawnUnit refused for lack of
               // a free key, so a refused spawn is dropped and waits a full new delay. If both
               // lane slots are busy, the timer stays at or below zero and a spawn is retried
               // every tick.
               state[7] = state[5] + ((RMNumber.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0);
               break label91;
            }
         }
      }

      label75:
      if (state[25] >= 3 && --state[8] <= 0) {
         for(k = 2; k < 4; ++k) {
            if (units[k][0] == -1) {
               if (trySpawnUnit(k, -1, 176, 158)) {
                  return;
               }

               state[8] = state[5] + ((RMNumber.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0);
               break label75;
            }
         }
      }

      if (state[25] >= 2 && --state[9] <= 0) {
         for(k = 4; k < 6; ++k) {
            if (units[k][0] == -1) {
               if (trySpawnUnit(k, -1, 176, 167)) {
                  return;
               }

               state[9] = state[5] + ((RMNumber.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0);
               return;
            }
         }
      }

   }

   public static final boolean trySpawnUnit(int slot, int dir, int startX, int lane) {
      if (state[10] <= 0) {
         return false;
      } else {
         int tries = 1;
         units[slot][0] = 0;
         if (lane == 158) {
            units[slot][1] = (short)((RMNumber.nextInt() & Integer.MAX_VALUE) % 2 + 4);
         } else {
            units[slot][1] = (short)((RMNumber.nextInt() & Integer.MAX_VALUE) % 4 + 0);
         }

         setUnitAnim(slot, units[slot][1] * 5, true);
         if (lane == 158) {
            // Lane 158 ignores dir and startX. blinkTick parity picks entry from x 0 moving right
            // or from x 176 moving left.
            units[slot][4] = (short)(blinkTick % 2 == 0 ? 1 : -1);
            units[slot][5] = (short)(blinkTick % 2 == 0 ? 0 : 176);
         } else {
            units[slot][4] = (short)dir;
            units[slot][5] = (short)startX;
         }

         units[slot][6] = (short)lane;
         // Side 1 is lane 167, or lane 158 moving right; all other units are side 2. handleButtons
         // steers layers 0 to 2 for side 1 and 3 to 5 for side 2.
         if (units[slot][6] == 167 || units[slot][6] == 158 && units[slot][4] == 1) {
            units[slot][2] = 1;
         } else {
            units[slot][2] = 2;
         }

         int len;
         if (lane == 158) {
            len = (RMNumber.nextInt() & Integer.MAX_VALUE) % (state[19] - state[18] + 1) + state[18];
         } else {
            len = (RMNumber.nextInt() & Integer.MAX_VALUE) % (state[16] - state[17] + 1) + state[17];
         }

         // Length in pixels is 16 per key, so 4 keys give 64.
         units[slot][7] = (short)(len * 16);
         int chance = (RMNumber.nextInt() & Integer.MAX_VALUE) % 100 + 1;
         // state[10] is at least 1 here because of the early return, so the division is defined.
         int threshold = 100 / state[10];

         // pick one of the free keys with equal chance
         int pool;
         // The nth free key is taken when chance is at most n * (100 / state[10]), and the last
         // free key is taken regardless, so rounding never leaves no key picked. With 4 free keys
         // the step is 25, so chance 60 takes the third free key. With 3 free keys, chance 100
         // still takes the third.
         for(pool = 0; pool < 5; ++pool) {
            if (keyInUse[pool] == 0) {
               if (chance > threshold && tries != state[10]) {
                  ++tries;
                  threshold += 100 / state[10];
               } else {
                  --state[10];
                  keyInUse[pool] = 1;
                  units[slot][8] = (short)pool;
                  sprites[45].setAnim(18 + slot * 7, 58 + pool, true);
                  break;
               }
            }
         }

         int voice;
         // Only the first key (index 8) is reserved through keyInUse, so it is unique among live
         // units and selects exactly one unit. Later keys are random 0 to 4 and may repeat. len
         // must stay at most 7, since keys fill indices 8..14 and each slot owns seven layers
         // starting at 18 + slot * 7.
         for(voice = 1; voice < len; ++voice) {
            units[slot][8 + voice] = (short)((RMNumber.nextInt() & Integer.MAX_VALUE) % 5 + 0);
            sprites[45].setAnim(18 + slot * 7 + voice, 35 + units[slot][8 + voice], true);
         }

         // A message needs the 40-tick cooldown spent and an even roll (0, 2 or 4, three in five).
         // The roll is reused as the text offset.
         if (state[30] <= 0 && (voice = (RMNumber.nextInt() & Integer.MAX_VALUE) % 5 + 0) % 2 == 0) {
            state[30] = 40;
            if (lane == 133) {
               state[31] = 16;
               state[29] = 179 + voice;
            } else if (lane == 158) {
               state[31] = dir == 1 ? 16 : 110;
               state[29] = 185 + voice;
            } else {
               state[31] = 110;
               state[29] = 179 + voice;
            }
         }

         // When the spawn quota is reached in mode 2, the stage value steps 0, 3, 6, 9 (then stays
         // at 9), the counter restarts and the parameters reload, so spawning never ends and false
         // is returned. Otherwise true makes spawnEnemies stop for this tick.
         if (++state[21] == state[22]) {
            if (gameMode == 2) {
               if (state[32] == 0) {
                  state[32] = 3;
               } else if (state[32] == 3) {
                  state[32] = 6;
               } else if (state[32] == 6) {
                  state[32] = 9;
               }

               state[21] = 0;
               loadStageParams();
               return false;
            }

            return true;
         } else {
            return false;
         }
      }
   }

   public static final void handleButtons() {
      int pos0 = 0;
      int pos3 = 0;
      int pos2 = 0;
      int pos5 = 0;
      int offset = 0;
      int target = 0;
      if (sprites[44].isAnimDone(0)) {
         state[20] = 1;
         sprites[44].setAnim(0, 0, true);
         sprites[44].setAnim(2, 1, true);
      } else if (sprites[44].isAnimDone(2)) {
         sprites[44].setAnim(2, 1, true);
      }

      if (sprites[44].isAnimDone(3)) {
         state[20] = 1;
         sprites[44].setAnim(3, 9, true);
         sprites[44].setAnim(5, 10, true);
      } else if (sprites[44].isAnimDone(5)) {
         sprites[44].setAnim(5, 10, true);
      }

      pos0 = sprites[44].getFrame(0);
      pos3 = sprites[44].getFrame(3);
      pos2 = sprites[44].getFrame(2);
      pos5 = sprites[44].getFrame(5);
      if (pos0 >= 5) {
         state[14] = -1;
         sprites[44].setAnim(1, 18, true);
      } else if (sprites[44].isAnimDone(1)) {
         if (pos2 == 1) {
            state[14] = 0;
            sprites[44].setAnim(1, 19, true);
         }
      } else if (sprites[44].getFrame(1) <= 23) {
         if (state[1] >= 0 && units[state[1]][2] == 1) {
            if (units[state[1]][6] == 167) {
               // Unit center is x minus half its length in the travel direction. The screen splits
               // at 58 and 117 into aims 4, 3 and 2. A unit at x 100 moving left with length 64
               // has center 132, giving aim 2.
               offset = units[state[1]][5] - units[state[1]][4] * units[state[1]][7] / 2;
               if (offset < 58) {
                  target = 4;
               } else if (offset < 117) {
                  target = 3;
               } else {
                  target = 2;
               }
            } else {
               target = 1;
            }

            // The animation is set only on change, so a steady aim does not restart it every tick.
            if (state[14] != target) {
               state[14] = target;
               sprites[44].setAnim(1, 19 + state[14], true);
            }
         } else if (state[14] != 0) {
            state[14] = 0;
            sprites[44].setAnim(1, 19 + state[14], true);
         }
      }

      if (pos3 >= 14) {
         state[15] = -1;
         sprites[44].setAnim(4, 18, true);
      } else if (sprites[44].isAnimDone(4)) {
         if (pos5 == 10) {
            state[15] = 0;
            sprites[44].setAnim(4, 34, true);
         }
      } else if (sprites[44].getFrame(4) <= 38) {
         if (state[1] >= 0 && units[state[1]][2] == 2) {
            if (units[state[1]][6] == 133) {
               offset = units[state[1]][5] - units[state[1]][4] * units[state[1]][7] / 2;
               if (offset < 58) {
                  target = 4;
               } else if (offset < 117) {
                  target = 3;
               } else {
                  target = 2;
               }
            } else {
               target = 1;
            }

            if (state[15] != target) {
               state[15] = target;
               sprites[44].setAnim(4, 34 + state[15], true);
            }
         } else if (state[15] != 0) {
            state[15] = 0;
            sprites[44].setAnim(4, 34 + state[15], true);
         }
      }

   }

   public static final void updateUnits() {
      if (state[1] == -2) {
         state[1] = -1;
      }

      boolean allIdle = true;

      // Unit states: 0 approaching, 1 being typed with state[2] keys done, 2 completed, 3 showing
      // a wrong key, 4 leaving untouched, 5 moving 30 px per tick while rising, 6 waiting for its
      // animation. Each state ends at -1.
      for(int i = 0; i < 6; ++i) {
         if (units[i][0] != -1) {
            allIdle = false;
            // The unit in slot state[27] stands still while state[28] is positive.
            if (state[28] <= 0 || i != state[27]) {
               if (units[i][0] == 5) {
                  units[i][5] += units[i][4] * 30;
                  units[i][6] -= 15;
               } else if (units[i][0] != 6) {
                  units[i][5] += units[i][4] * state[4];
               }
            }

            if (sprites[45].isAnimDone(12 + i) && units[i][0] <= 4) {
               setUnitAnim(i, units[i][1] * 5, true);
            }

            if (units[i][0] == 0) {
               if (isUnitDone(i, true)) {
                  releaseUnit(i);
                  updateUnitTurn(i, false);
                  if (!tryUnitJump(i)) {
                     units[i][0] = 4;
                  }
               } else if (state[1] == -1 && (pressedKeys & itemIds[units[i][8]]) != 0) {
                  state[1] = i;
                  units[i][0] = 1;
                  state[2] = 1;
                  sprites[45].setAnim(18 + i * 7, 41 + units[i][8], false);
                  if (units[state[1]][1] == 2) {
                     if (units[state[1]][2] == 1) {
                        sprites[44].setAnim(2, 4, false);
                     } else {
                        sprites[44].setAnim(5, 13, false);
                     }
                  }
               }
            } else {
               int step;
               if (units[i][0] == 1) {
                  for(step = 0; step < 7; ++step) {
                     if (units[i][8 + step] != -1) {
                        int layer = 18 + i * 7 + step;
                        if (sprites[45].isAnimDone(layer)) {
                           if (state[2] > step) {
                              sprites[45].setAnim(layer, 46 + units[i][8 + step], true);
                           } else {
                              sprites[45].setAnim(layer, 35 + units[i][8 + step], true);
                           }
                        }
                     }
                  }

                  if (isUnitDone(i, true)) {
                     releaseUnit(i);
                     updateUnitTurn(i, false);
                     if (!tryUnitJump(i)) {
                        units[i][0] = 4;
                     }
                  } else if ((pressedKeys & itemIds[units[i][8 + state[2]]]) != 0) {
                     if (units[i][1] == 5 || units[i][1] == 4) {
                        setUnitAnim(i, units[i][1] * 5, true);
                     }

                     sprites[45].setAnim(18 + i * 7 + state[2], 41 + units[i][8 + state[2]], false);
                     ++state[2];
                     if (units[state[1]][1] == 2) {
                        if (units[state[1]][2] == 1) {
                           sprites[44].setAnim(2, 4, false);
                        } else {
                           sprites[44].setAnim(5, 13, false);
                        }
                     }

                     // The state[2] == 7 test must come first. With seven keys typed, units[i][8 +
                     // 7] would read past the 15-entry row, and the || skips that read.
                     if (state[2] == 7 || units[i][8 + state[2]] < 0) {
                        state[13] += state[11];
                        initEffects();
                        updateUnitTurn(i, true);
                        releaseUnit(i);
                        units[i][0] = 2;
                     }
                  } else if ((pressedKeys & ~0x3c00) != 0) {
                     sprites[45].setAnim(18 + i * 7 + state[2], 51 + units[i][8 + state[2]], false);
                     updateUnitTurn(i, false);
                     units[i][0] = 3;
                  }
               } else if (units[i][0] == 3) {
                  step = 18 + i * 7 + state[2];
                  if (sprites[45].isAnimDone(step)) {
                     releaseUnit(i);
                     state[2] = 0;
                     state[1] = -2;
                     units[i][0] = 4;
                  }
               } else if (units[i][0] == 2) {
                  if (isUnitDone(i, false) && !tryUnitJump(i)) {
                     units[i][0] = -1;
                  }
               } else if (units[i][0] == 4) {
                  if (isUnitDone(i, false) && !tryUnitJump(i)) {
                     units[i][0] = -1;
                  }
               } else if (units[i][0] == 5) {
                  if (isUnitDone(i, false) && state[28] < 0) {
                     units[i][0] = -1;
                  }
               } else if (units[i][0] == 6) {
                  step = 12 + i;
                  if (sprites[45].isAnimDone(step)) {
                     units[i][0] = -1;
                  }
               }
            }
         }
      }

      // A shown bar at zero loses the round. The real value is capped at 100, so heals beyond full
      // are discarded.
      if (state[24] <= 0) {
         state[0] = 2;
      } else if (state[13] > 100) {
         state[13] = 100;
      }

      // Outside mode 2, the round also ends once the quota has spawned and every slot is free.
      if (gameMode != 2 && allIdle && state[21] >= state[22]) {
         state[0] = 2;
      }

   }

   /**
    * Precondition: units[slot][8] still holds a key from 0 to 4. It is cleared to -1 below, so a
    * second call on the same unit would index keyInUse with -1.
    */
   public static final void releaseUnit(int slot) {
      keyInUse[units[slot][8]] = 0;

      for(int i = 8; i < 15; ++i) {
         units[slot][i] = -1;
      }

      ++state[10];
      // -2 marks the target as just released. updateUnits turns it back to -1 only at the start of
      // the next tick, so no other unit can be selected in the same tick.
      if (state[1] == slot) {
         state[1] = -2;
      }

   }

   public static final boolean isUnitDone(int slot, boolean advanced) {
      boolean done = false;
      int pos = units[slot][5];
      if (!advanced) {
         // With advanced false the test uses the tail, x minus direction times length, so the unit
         // is done only once it has fully left 0..176. With advanced true the front edge is
         // enough.
         pos = units[slot][5] - units[slot][4] * units[slot][7];
      }

      if (units[slot][6] == 158) {
         if (isUnitAtEdge(slot)) {
            done = true;
         }
      } else if (units[slot][4] == 1 && pos > 176 || units[slot][4] == -1 && pos < 0 || units[slot][6] < 0) {
         done = true;
      }

      return done;
   }

   public static final void drawScrollingBackground(Graphics graphics) {
      // state[3] is zero or negative, so offsetX runs 0..frameTicks. When the 176-pixel view
      // passes the image end, the rest is drawn from the image start.
      int offsetX = -state[3];
      graphics.drawRegion(bgImage, offsetX, 0, frameTicks - offsetX, 204, 0, 0, 0, 0);
      if (offsetX + 176 > frameTicks) {
         graphics.drawRegion(bgImage, 0, 0, 176 - (frameTicks - offsetX), 204, 0, frameTicks - offsetX, 0, 0);
      }

      // Scrolling advances here by 2 px per drawn frame. It pauses when state[20] is 0, in
      // screenState 17, or while dirty.
      if (state[20] > 0 && screenState != 17 && !dirty) {
         state[3] -= 2;
         if (state[3] + frameTicks < 0) {
            state[3] += frameTicks;
         }
      }

   }

   public static final void drawHud(Graphics graphics) {
      graphics.setClip(0, 0, 176, 204);
      graphics.setColor(0);
      graphics.fillRect(0, 190, 176, 14);
      int markerX;
      if (gameMode == 2) {
         String label = "" + state[33] + "~" + 0 + " / ~" + 2 + "" + bestScores[3];
         sprites[1].selectFont(1);
         sprites[1].drawString(graphics, label, 88, 207, 33);
         sprites[1].measureString(label);
         // The icon sits 10 px left of the centered label, using the width that measureString
         // stored in Sprite.textWidth.
         sprites[45].drawLayer(graphics, 8, 88 - (Sprite.textWidth >> 1) - 10, 195, 0, 0, 0);
         sprites[45].updateLayer(8, dirty);
      } else {
         sprites[44].drawFrame(graphics, 125, 18, 203, 0, 0, 0);
         // The marker spans 135 px as units spawn: 5 of 10 gives 18 + 67 = 85. state[22] must be
         // nonzero here.
         markerX = 18 + state[21] * 135 / state[22];
         sprites[44].drawFrame(graphics, 126, markerX, 203, 0, 0, 0);
      }

   }

   public static final void drawProgressBar(Graphics graphics) {
      graphics.setColor(16711680);
      graphics.fillRect(51, 6, 71, 3);
      if (state[24] < 20 && blinkTick % 2 == 0) {
         graphics.setColor(16757760);
      } else {
         graphics.setColor(16773120);
      }

      graphics.fillRect(51, 6, state[24] * 71 / 100, 3);
      sprites[45].drawFrame(graphics, 32, 51, 6, 0, 0, 0);
      sprites[45].drawLayer(graphics, 7, 51 + state[24] * 71 / 100, 6, 0, 0, 0);
      sprites[45].updateLayer(7, dirty);
   }

   public static final void drawMessage(Graphics graphics) {
      if (state[30] > 0) {
         graphics.setColor(16777215);
         graphics.fillRect(state[31], 18, 48, 21);
         sprites[45].drawFrame(graphics, 120, state[31], 18, 0, 0, 0);
         sprites[2].drawTextBox(graphics, texts[state[29]], state[31] + 24, 18, 48, -1, -1, 17, 0, true);
      }

   }
}
