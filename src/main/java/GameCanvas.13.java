import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics graphics;
    public static Random random = new Random();
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int frameCount;
    public static int[] intData;
    public static Sprite[] sprites;
    public static byte[][] levelData2;
    public static int gameMode;
    public static int[] settings;
    public static String[] texts;
    public static int textIndex;
    public static int selection;
    public static int timer;
    public static long startTime;
    public static byte levelIndex;
    public static int cursorX;
    public static int cursorY;
    public static int gameState;
    public static int nextState;
    public static boolean paused;
    public static int[] bestScores;
    public static int[] iArray;
    public static Graphics screenGraphics;
    public static int pressedKeys;
    public static boolean fullRepaint;
    public static int[] state;


    // 小游戏: 0 初始化, 1 更新, 2 绘制, 3 释放
    public static final void ballGame(final int i) {
       int num4;
       if(i==0){

           // Each of the nine slots uses 7 ints from index 52: status, tier, kind, x, y, height
           // offset and facing. The last index is 52+8*7+6 = 114, so the array holds 115.
           state = new int[115];
           // Each level is 25 bytes: gravity/10, max slots, lives, target score, slot interval and
           // its decrement, three (height, chance) pairs, two (chance, count) pairs, and nine slot
           // flags.
           state[35] = 10 * (GameCanvas.levelData2[8][0+25*levelIndex]&0xFF);
           state[36] = state[35] + 400;
           state[1]  = state[35];
           state[17] = GameCanvas.levelData2[8][1+25*levelIndex] & 0xFF;
           state[19] = GameCanvas.levelData2[8][2+25*levelIndex] & 0xFF;
           state[21] = GameCanvas.levelData2[8][3+25*levelIndex] & 0xFF;
           state[22] = GameCanvas.levelData2[8][4+25*levelIndex] & 0xFF;
           state[23] = GameCanvas.levelData2[8][5+25*levelIndex] & 0xFF;
           state[24] = state[22];
           for (int l = 0; l < 3; ++l) {
               state[43 + l * 3 + 0] = (GameCanvas.levelData2[8][6+l*2+25*levelIndex] & 0xFF);
               state[43 + l * 3 + 1] = (GameCanvas.levelData2[8][6+l*2+1+25*levelIndex] & 0xFF);
               num4 = state[43 + l * 3 + 0] << 8;
               // Same formula as in launchBall, using the level's base gravity.
               state[43 + l * 3 + 2]=(isqrt((long) (2*num4/state[1])));
           }
           for (int l = 0; l < 2; ++l) {
               state[39 + l * 2 + 0] = (GameCanvas.levelData2[8][12+l*2+25*levelIndex] & 0xFF);
               state[39 + l * 2 + 1] = (GameCanvas.levelData2[8][12+l*2+1+25*levelIndex] & 0xFF);
           }
           state[18] = (state[38] = 0);
           for (int l = 0; l < 9; ++l) {
               if ((GameCanvas.levelData2[8][16+l+25*levelIndex] & 0xFF) == 1) {
                   state[52 + l * 7 + 0] = 2;
                   state[18] |= 1<< l;
                   state[38] |= 1<< l;
                   state[16]++;
               }
               else {
                   state[52 + l * 7 + 0] = -1;
               }
               // Kind is 1 or 2; intersects treats kind 2 as true.
               state[52 + l * 7 + 2] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0 + 1;
               GameCanvas.sprites[41].setAnimation(8 + l, state[52 + l * 7 + 2] * 11 * 4 + 7, true);
               state[52 + l * 7 + 6] = (((random.nextInt() & Integer.MAX_VALUE) % 2 + 0 == 0) ? -1 : 1);
               // The slot starts 300 px from its home x, on the side opposite its facing.
               // updateSlots moves it 10 px a frame, so after 30 frames it lands exactly on home.
               state[52 + l * 7 + 3] = 45 + l % 3 * 60 - 15 * (l / 3) - state[52 + l * 7 + 6] * 10 * 30;
               // Entering slots sit 7 px below their row. On arrival y snaps to the row and the
               // height offset becomes 16.
               state[52 + l * 7 + 4] = 150 + l / 3 * 22 + 7;
               state[52 + l * 7 + 5] = 0;
           }
           // One active slot, other than slot 0, is switched to kind 0, which uses animation group
           // 0.
           final int target = pickTargetSlot(0);
           state[52 + target * 7 + 2] = 0;
           GameCanvas.sprites[41].setAnimation(8 + target, 7, true);
           state[11] = 0;
           state[12] = -30;
           state[13] = 150 + 22 * ((random.nextInt() & 0x7FFFFFFF) % 3 + 0);
           state[14] = state[12];
           GameCanvas.sprites[42].setAnimation(4, 0, true);
           state[31] = 0;
           state[20] = 0;
           state[27] = -1;
           state[0] = 1;
           GameCanvas.sprites[43].setAnimation(0, 0, true);
           GameCanvas.sprites[43].setAnimation(7, 6, true);
           GameCanvas.sprites[43].setAnimation(1, 1, true);
           GameCanvas.sprites[43].setAnimation(5, 5, true);


           // 背景只绘制一次到缓冲图
           if (GameCanvas.bufferImage == null) {
               // The background is drawn into a 176x204 buffer only once. Release clears it, so
               // the next init draws it again.
               GameCanvas.bufferImage = Image.createImage(176, 204);
               GameCanvas.bufferGraphics = GameCanvas.bufferImage.getGraphics();
               GameCanvas.sprites[43].drawAnimation(GameCanvas.bufferGraphics, 0, 0, 0, 0, 0, 0);
               GameCanvas.sprites[43].updateAnimation(0, GameCanvas.paused);
               GameCanvas.sprites[43].drawAnimation(GameCanvas.bufferGraphics, 1, 0, 0, 0, 0, 0);
               GameCanvas.sprites[43].updateAnimation(1, GameCanvas.paused);
           }

           changeState(9, -1);
           resetIndicator();
           GameCanvas.gameState = 7;

       }else if(i==1){

           if (GameCanvas.gameState == 9) {
               // During the intro the game waits until the first slot finishes arriving
               // (state[31]) and then serves.
               if (state[0] == 1) {
                   updateSlots();
                   resetIndicator();
                   if (state[31] == 1) {
                       state[0] = 0;
                       resetBall();
                   }
               }
               else {
                   updateSlots();
                   updateBall();
                   updateKeeper();
                   updateIndicator();
                   if (state[0] == 3) {
                       final int n10 = state[4] - state[5];
                       // Screen y is ground y minus height. The win ends once the ball is more
                       // than 10 px above the top edge.
                       if ((n10 >> 8) < -10) {
                           startGame(true);
                           for (int n11 = 0; n11 < 9; ++n11) {
                               setSlotFrame(n11, 5, true);
                           }
                       }
                   }
               }
           }
           updateCommon();
       }else if(i==2){

           // Nothing is redrawn in state 17 unless a full repaint is asked for.
           if (GameCanvas.gameState != 17 || GameCanvas.fullRepaint) {
               Graphics g;
               (g = GameCanvas.screenGraphics).setClip(0, 0, 176, 204);
               g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
               if (state[31] == 1) {
                   GameCanvas.sprites[43].drawAnimation(g, 6, state[33], 112, (state[34] == 1) ? 1 : 0, 0, 0);
                   GameCanvas.sprites[43].updateAnimation(6, GameCanvas.paused);
               }
               GameCanvas.sprites[43].drawAnimation(g, 7, 88, 142, 0, 0, 0);
               GameCanvas.sprites[43].updateAnimation(7, GameCanvas.paused);
               // The shadow is drawn at the ground point, and the ball is drawn higher by its
               // height.
               if (state[6] > 0) {
                   GameCanvas.sprites[42].drawFrame(g, 14, state[3] >> 8, state[4] >> 8, 0, 0, 0);
               }
               // Slots in rows behind the keeper are drawn first and rows in front are drawn
               // after, so the picture is depth sorted by y.
               drawSlots(g, false);
               GameCanvas.sprites[42].drawAnimation(g, 4, GameCanvas.state[12], GameCanvas.state[13], GameCanvas.state[15], 0, 0);
               GameCanvas.sprites[42].updateAnimation(4, GameCanvas.paused);
               drawSlots(g, true);
               if (GameCanvas.state[6] > 0) {
                   GameCanvas.sprites[42].drawAnimation(g, 3, GameCanvas.state[3] >> 8, GameCanvas.state[4] - GameCanvas.state[5] >> 8, 0, 0, 0);
                   GameCanvas.sprites[42].updateAnimation(3, GameCanvas.paused);
               }
               for (int n13 = 0; n13 < state[19]; ++n13) {
                   GameCanvas.sprites[42].drawFrame(g, 15, 15 + 15 * n13, 15, 0, 0, 0);
               }
               if (GameCanvas.gameMode == 2) {
                   GameCanvas.sprites[1].drawString(GameCanvas.screenGraphics, "~1" + state[0x14] + "~" + 0 + "/" + '~' + 2 + GameCanvas.bestScores[2], 166, 11, 10);
               }
               else {
                   GameCanvas.sprites[1].drawString(GameCanvas.screenGraphics, "~1" + state[0x14] + "~" + 0 + "/" + '~' + 2 + state[0x15], 166, 11, 10);
               }
           }
           paintCommon(GameCanvas.screenGraphics);
       }else if(i==3){

           releaseResources();
           // Dropping state forces a new array on the next init, so every counter starts at zero.
           GameCanvas.state = null;
           GameCanvas.bufferImage = null;
       }


   }


    public static final void updateSlots() {
        for (int l = 0; l < 9; ++l) {
            if (state[52+l*7+0] == 0) {
                int frame;
                if ((frame = GameCanvas.sprites[41].getAnimation(8 + l)) % 11 == 0) {
                    if (GameCanvas.sprites[41].isAnimationFinished(8 + l)) {

                        setSlotFrame(l, 2, true);
                    }
                    // A hit counts only for the current target, only while the ball falls
                    // (state[9] < 0), and only on frame 0 of its tier.
                    if (l == state[25] && state[9] < 0 && checkSlotCollision(l)) {


                       // The slot turns to face away from the way the ball was travelling.
                       state[52+ l*7 +6] = state[7] > 0 ? -1 : 1;
                        // 加快球速
                        state[1] += 40;
                        state[1] = clamp(state[1], state[35], state[36]);
                        // 得分
                        state[0x14]++;
                        // 距离新增槽位的计数
                        state[0x18]--;
                        // Each hit uses up one forced shot.
                        state[0x1B]--;

                        state[52+ l*7 + 1]++;
                        if (state[52+l*7+1] > 3) {
                            state[52+l*7+1] = 3;
                        }
                        // When the interval counter reaches zero and fewer than the level's
                        // maximum slots are active, one more slot enters. The next interval is
                        // shorter by the level's decrement.
                        if (state[16] < state[17] && state[24] == 0) {
                            state[16]++;

                            final int slot = pickNewSlot();

                            state[38] |= 1 << slot;
                            state[52+slot*7 + 0] = 2;
                            state[22] -= state[23];
                            state[24] = state[22];
                        }



                        // Game mode 2 has no target score. Its only end is losing every life, and
                        // then the best score is recorded.
                        if (GameCanvas.gameMode != 2 && state[20] == state[21]) {
                            state[0] = 3;
                            state[7] = 0;
                            state[8] = 0;
                            // Winning stops horizontal motion and sends the ball up at 32 px a
                            // frame. 8192 is 32 in 8.8 fixed point.
                            state[9] = 8192;
                        }
                        else {
                            launchBall(false);
                        }
                    }
                }
                else if (frame % 11 == 2) {
                    // A slot showing frame 2 goes back to frame 0, where it can hit, only while
                    // its own key is held.
                    if ((GameCanvas.pressedKeys & GameCanvas.iArray[l]) != 0x0) {
                        setSlotFrame(l, 0, false);
                    }
                }
                else if (GameCanvas.sprites[41].isAnimationFinished(8 + l)) {
                    setSlotFrame(l, 2, true);
                }
            }
            else if (state[52+l*7+0] == 2) {

                state[52+ l*7 +3] += state[52+l*7+6] * 10;
                // This equality test only works because the 300 px start offset is a whole
                // multiple of the 10 px step.
                if (state[52+l*7+3] == 45 + l % 3 * 60 - 15 * (l / 3)) {
                    state[52+l*7+0] = 3;
                    setSlotFrame(l, 9, false);
                }
            }
            else if (state[52+l*7+0] == 3) {
                if (GameCanvas.sprites[41].isAnimationFinished(8 + l)) {

                    GameCanvas.state[0x12] |= 1 << l;
                    GameCanvas.state[52+ l*7 +0] = 0;
                    GameCanvas.state[52+ l*7 +4] = 150 + l / 3 * 22;
                    GameCanvas.state[52+ l*7 +5] = 16;
                    setSlotFrame(l, 2, true);
                    GameCanvas.state[0x1F] = 1;
                }
            }
            else if (state[52+l*7+0] == 4) {
                if (GameCanvas.sprites[41].isAnimationFinished(8 + l)) {
                    GameCanvas.state[52+ l*7 +0] = 5;
                    setSlotFrame(l, 8, true);


                    // The leaving slot moves in the keeper's facing direction, and the keeper
                    // walks off the matching edge.
                    GameCanvas.state[52+ l*7 +6] = ((state[15] == 0) ? 1 : -1);

                    GameCanvas.state[0xB] = 5;
                    GameCanvas.state[0xE] = (state[0xF] == 0 ? 206 : -30);
                    sprites[42].setAnimation(4, 0, true);
                }
            }
            else {
                if (state[52+l*7+0] != 5) {
                    continue;
                }
                state[52+ l*7 +3] += state[52+l*7+6] * 8 * 2;
            }
        }
    }

    // 球与槽位角色的碰撞检测
    public static final boolean checkSlotCollision(int slot) {
        // Frame rects hold four values per frame: [0] and [2] are used horizontally, [1] and [3]
        // vertically. Both boxes are compared in x/height space, not screen y.
        int ballFrame = sprites[42].getFrame(3);
        int slotFrame = sprites[41].getFrame(8 + slot);
        return rectsIntersect((state[3] >> 8) + sprites[42].frameRects[ballFrame * 4 + 0],
                state[6] - (sprites[42].frameRects[ballFrame * 4 + 3] + sprites[42].frameRects[ballFrame * 4 + 1]),
                (state[3] >> 8) + (sprites[42].frameRects[ballFrame * 4 + 2] + sprites[42].frameRects[ballFrame * 4 + 0]),
                state[6] - sprites[42].frameRects[ballFrame * 4 + 1],
                state[52 + slot * 7 + 3] + sprites[41].frameRects[slotFrame * 4 + 0],
                state[52 + slot * 7 + 5] - (sprites[41].frameRects[slotFrame * 4 + 3] + sprites[41].frameRects[slotFrame * 4 + 1]),
                state[52 + slot * 7 + 3] + (sprites[41].frameRects[slotFrame * 4 + 2] + sprites[41].frameRects[slotFrame * 4 + 0]),
                state[52 + slot * 7 + 5] - sprites[41].frameRects[slotFrame * 4 + 1]);
    }

    public static final boolean intersects(int slot) {
        if (state[52 + slot * 7 + 2] >= 2) {
            return true;
        }
        return false;
    }

    // 保留动画组，只替换槽位内的帧
    public static final void setSlotFrame(int slot, int frame, boolean loop) {
        // An animation index is kind*44 + tier*11 + frame. Kind 2 with tier 1 and frame 2 gives
        // 88+11+2 = 101. The kind group is kept and only tier and frame change.
        int next = sprites[41].getAnimation(8 + slot) / 44 * 44 + state[52 + slot * 7 + 1] * 11 + frame;
        sprites[41].setAnimation(8 + slot, next, loop);
    }

    // 按行绘制槽位, front 决定绘制在角色之前还是之后
    public static final void drawSlots(Graphics g, boolean front) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // A row is in front when its y is greater than the keeper's row y. Ties are drawn
                // behind.
                if (front && 150 + row * 22 > state[13] || !front && 150 + row * 22 <= state[13]) {
                    int slot = row * 3 + col;
                    if (state[52 + slot * 7 + 0] != -1) {
                        int x = 45 + col * 60 - 15 * row;
                        int y = 150 + row * 22;
                        sprites[43].drawFrame(g, 6, x, y, 0, 0, 0);
                        if (state[0] == 0 && slot == state[25] && state[52 + slot * 7 + 0] == 0 && state[11] == 0) {
                            sprites[43].drawAnimation(g, 5, x, y + 0, 0, 0, 0);
                            sprites[43].updateAnimation(5, paused);
                        }
                        sprites[1].drawString(g, "" + (row * 3 + col + 1), x, y + 4, 33);
                    }
                }
            }
            for (int col = 0; col < 3; col++) {
                int slot = row * 3 + col;
                if ((front && state[52 + slot * 7 + 4] > state[13] || !front && state[52 + slot * 7 + 4] <= state[13])
                        && state[52 + slot * 7 + 0] != -1) {
                    sprites[41].drawAnimation(g, 8 + slot, state[52 + slot * 7 + 3], state[52 + slot * 7 + 4] - state[52 + slot * 7 + 5],
                            state[52 + slot * 7 + 6] == 1 ? 0 : 1, 0, 0);
                    sprites[41].updateAnimation(8 + slot, paused);
                }
            }
        }
    }

    public static final void updateBall() {
        if (GameCanvas.sprites[42].getAnimation(3) == 6 && GameCanvas.sprites[42].isAnimationFinished(3)) {
            GameCanvas.sprites[42].setAnimation(3, (GameCanvas.state[27] > 0) ? 7 : 5, true);
        }
        if (GameCanvas.state[0] != 3) {
            GameCanvas.state[9] -= ((GameCanvas.state[32] == 1) ? (GameCanvas.state[1] * 4 / 9) : GameCanvas.state[1]);
        }
        GameCanvas.state[3] += GameCanvas.state[7];
        GameCanvas.state[4] += GameCanvas.state[8];
        GameCanvas.state[5] += GameCanvas.state[9];
        final int lastHeight = GameCanvas.state[6];
        GameCanvas.state[6] = GameCanvas.state[5] >> 8;
        // The ball is in fixed point; height is state[5]>>8. Falling through 28 px counts as a
        // miss: one life is lost, the target's tier resets, and the ball bounces back. Falling
        // through 0 sends the keeper toward the slot.
        if (lastHeight >= 28 && GameCanvas.state[6] < 28) {
            --GameCanvas.state[19];
            GameCanvas.state[52 + state[25] * 7 + 1] = 0;
            GameCanvas.state[7] = -state[7];
            GameCanvas.state[8] = -state[8];
            GameCanvas.state[3] += GameCanvas.state[7];
            GameCanvas.state[4] += GameCanvas.state[8];
            GameCanvas.sprites[43].setAnimation(6, 4, false);
            setSlotFrame(GameCanvas.state[25], 3, false);

        }
        else if (lastHeight >= 0 && GameCanvas.state[6] < 0) {
            if (GameCanvas.state[13] == GameCanvas.state[52 + GameCanvas.state[25] * 7 + 4]) {
                GameCanvas.state[11] = 2;
                // The keeper stops 22 px beside the slot, or 50 px once no lives remain. The side
                // flips for kind 2.
                GameCanvas.state[14] = GameCanvas.state[52 + GameCanvas.state[25] * 7 + 3] + GameCanvas.state[52 + GameCanvas.state[25] * 7 + 6] * ((GameCanvas.state[19] > 0) ? 22 : 50) * (intersects(GameCanvas.state[25]) ? -1 : 1);
                GameCanvas.state[15] = ((GameCanvas.state[14] > GameCanvas.state[12]) ? 0 : 1);
            }
            else {
                GameCanvas.state[11] = 1;
                GameCanvas.state[14] = (((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0) ? -30 : 206);
                GameCanvas.state[15] = ((GameCanvas.state[14] > GameCanvas.state[12]) ? 0 : 1);
            }
        }
    }

    public static final void resetBall() {
        GameCanvas.state[1] = GameCanvas.state[35];

        // Serves come from off screen, either 40 px left of the left edge or 40 px right of the
        // 176 px width.
        GameCanvas.state[3] = (((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0) ? -40 : 216) << 8;
        GameCanvas.state[4] = 38400;
        // 19968 is 78 px in fixed point, which matches the height set just below.
        GameCanvas.state[5] = 19968;
        GameCanvas.state[6] = 78;

        GameCanvas.state[32] = 0;
        launchBall(true);
    }

    public static final void launchBall(final boolean first) {
        // Counts serves since reset. A value of 1 marks the slowed first serve.
        ++GameCanvas.state[32];
        int level = 0;
        int target;
        if (GameCanvas.state[27] > 0) {
            // While forced shots remain, mode 0 repeats the current slot and mode 1 returns to the
            // previous one, at the stored height level.
            if (GameCanvas.state[28] == 0) {
                target = GameCanvas.state[25];
            }
            else {
                target = GameCanvas.state[26];
            }
            level = GameCanvas.state[29];
        }
        else {
            target = pickTargetSlot(GameCanvas.state[25]);
            // Chances are cumulative percentages. With 50, 80, 100, a roll of 0–50 gives level 0,
            // 51–80 gives level 1 and 81–100 gives level 2.
            for (int roll = (random.nextInt() & 0x7FFFFFFF) % 101 + 0; roll > GameCanvas.state[43 + level * 3 + 1]; ++level) {}
        }
        if (!first && GameCanvas.state[27] <= 0) {
            if (level == 1) {
                if ((random.nextInt() & 0x7FFFFFFF) % 101 + 0 <= GameCanvas.state[39]) {
                    GameCanvas.state[28] = 0;
                    GameCanvas.state[27] = GameCanvas.state[40];
                }
            }
            else if (level == 2 && (random.nextInt() & 0x7FFFFFFF) % 101 + 0 <= GameCanvas.state[41]) {
                GameCanvas.state[28] = 1;
                GameCanvas.state[27] = GameCanvas.state[42];
            }
        }
        // 根据高度计算飞行时间 t = sqrt(2h/g)
        int v = GameCanvas.state[43 + level * 3 + 0];
        int num4 = v << 8;
        // Flight time t = sqrt(2h/g) in frames, with h in 8.8 fixed point. With gravity 100 and
        // height 50 px, num4 = 12800, 2*12800/100 = 256 and t = 16.
        final int time = isqrt((long) (2 * num4 / GameCanvas.state[1]));
        // Horizontal speed covers the distance to the target's home point over the whole 2*t
        // frames of flight.
        GameCanvas.state[7] = ((GameCanvas.state[0x34 + target * 7 + 3] << 8) - GameCanvas.state[3]) / (2 * time);
        GameCanvas.state[8] = ((GameCanvas.state[0x34 + target * 7 + 4] << 8) - GameCanvas.state[4]) / (2 * time);
        // The upward speed is g*t, so the ball rises for t frames and falls for t frames, and its
        // peak is num4. With the numbers above, 1600*16 - 100*256/2 = 12800, which is 50 px.
        GameCanvas.state[9] = GameCanvas.state[1] * time;
        // On the first serve all three speeds are scaled by 2/3 and updateBall scales gravity by
        // 4/9. This keeps the same peak and landing point, but the flight takes 1.5 times as many
        // frames.
        if (GameCanvas.state[32] == 1) {
            GameCanvas.state[7] = GameCanvas.state[7] * 2 / 3;
            GameCanvas.state[8] = GameCanvas.state[8] * 2 / 3;
            GameCanvas.state[9] = GameCanvas.state[9] * 2 / 3;
        }

        GameCanvas.sprites[42].setAnimation(3, 6, false);
        GameCanvas.state[26] = GameCanvas.state[25];
        GameCanvas.state[25] = target;
        GameCanvas.state[29] = level;
        GameCanvas.state[30] = 20;
    }


    public static final int pickTargetSlot(final int exclude) {

        return randomSetBit((long) (GameCanvas.state[18] & ~(1 << exclude)));
    }

    public static final int pickNewSlot() {
        return randomSetBit((long) (GameCanvas.state[38] ^ 0xba));
    }

    public static final void updateKeeper() {
        if (GameCanvas.state[11] == 0 || GameCanvas.state[11] == 1 || GameCanvas.state[11] == 2 || GameCanvas.state[11] == 5) {
            // Wandering moves 8 px a frame. Every other walk moves 16 px.
            final int step = (GameCanvas.state[11] == 0) ? 8 : 16;
            if (Math.abs(GameCanvas.state[12] - GameCanvas.state[14]) > step) {
                GameCanvas.state[12] += step * ((GameCanvas.state[12] > GameCanvas.state[14]) ? -1 : 1);
                return;
            }
            GameCanvas.state[12] = GameCanvas.state[14];
            if (GameCanvas.state[11] == 0) {
                // The new wander target is between 30 and 146.
                GameCanvas.state[14] = 30 + (random.nextInt() & 0x7FFFFFFF) % 117;
                GameCanvas.state[15] = ((GameCanvas.state[14] > GameCanvas.state[12]) ? 0 : 1);
                return;
            }
            if (GameCanvas.state[11] == 1) {
                GameCanvas.state[11] = 2;
                GameCanvas.state[14] = GameCanvas.state[52 + GameCanvas.state[25] * 7 + 3] + GameCanvas.state[52 + GameCanvas.state[25] * 7 + 6] * ((GameCanvas.state[19] > 0) ? 22 : 50) * (intersects(GameCanvas.state[25]) ? -1 : 1);
                GameCanvas.state[13] = GameCanvas.state[52 + GameCanvas.state[25] * 7 + 4];
                GameCanvas.state[15] = ((GameCanvas.state[14] > GameCanvas.state[12]) ? 0 : 1);
                return;
            }
            if (GameCanvas.state[11] == 2) {
                if (GameCanvas.state[19] <= 0) {
                    GameCanvas.state[11] = 4;
                    sprites[42].setAnimation(4, 9, true);
                    GameCanvas.state[15] = ((GameCanvas.state[52 + GameCanvas.state[25] * 7 + 3] <= GameCanvas.state[12]) ? 1 : 0);
                    // A slot with no lives left goes to status 4, and when its animation ends it
                    // leaves the screen.
                    GameCanvas.state[52 + GameCanvas.state[25] * 7 + 0] = 4;
                    GameCanvas.state[52 + GameCanvas.state[25] * 7 + 4] = 150 + GameCanvas.state[25] / 3 * 22 + 7;
                    GameCanvas.state[52 + GameCanvas.state[25] * 7 + 5] = 0;
                    setSlotFrame(GameCanvas.state[25], 10, false);
                    return;
                }
                GameCanvas.state[11] = 3;
                GameCanvas.state[37] = 0;
                GameCanvas.sprites[42].setAnimation(4, 2, false);
                setSlotFrame(GameCanvas.state[25], 4, false);
                GameCanvas.state[15] = ((GameCanvas.state[52 + GameCanvas.state[25] * 7 + 3] <= GameCanvas.state[12]) ? 1 : 0);
                return;
            }
            else if (GameCanvas.state[11] == 5) {
                GameCanvas.state[0] = 4;
                if (GameCanvas.gameMode == 2) {
                    startGame(updateBestScore(2, GameCanvas.state[0x14]));
                }else{
                    startGame(false);
                }

                return;
            }
        }
        else if (GameCanvas.state[11] == 3) {
            final int animation = GameCanvas.sprites[42].getAnimation(4);
            final boolean finished = GameCanvas.sprites[42].isAnimationFinished(4);
            if (animation == 2 && finished) {
                ++GameCanvas.state[37];
                GameCanvas.sprites[42].setAnimation(4, 3, false);
                return;
            }
            if (animation == 3 && finished) {
                // After celebrating three times (animation 2 then 3), the ball is served again.
                if (GameCanvas.state[37] < 3) {
                    GameCanvas.sprites[42].setAnimation(4, 2, false);
                    return;
                }

                resetBall();

                resetIndicator();

                GameCanvas.state[0] = 0;
                GameCanvas.state[11] = 0;
                GameCanvas.sprites[42].setAnimation(4, 0, true);
            }
        }
    }

    // 指示标在 10 到 168 之间来回移动
    public static final void updateIndicator() {
        final int animation = GameCanvas.sprites[43].getAnimation(6);
        if (animation == 3) {
            // Moves 5 px a frame and only while animation 3 plays. It bounces between 10 and 168.
            GameCanvas.state[33] += GameCanvas.state[34] * 5;
            if (GameCanvas.state[33] >= 168) {
                GameCanvas.state[33] = 168;
                GameCanvas.state[34] = -1;
                return;
            }
            if (GameCanvas.state[33] <= 10) {
                GameCanvas.state[33] = 10;
                GameCanvas.state[34] = 1;
            }
        }
    }

    public static final void resetIndicator() {
        GameCanvas.sprites[43].setAnimation(6, 3, true);
        GameCanvas.state[34] = -1;
        GameCanvas.state[33] = 168;
    }


}
