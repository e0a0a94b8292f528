import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static Graphics mainGraphics;
    public static Random random = new Random();
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static Graphics imageGraphics;
    public static int spIn;
    public static int flCn;
    public static int[] spI;
    public static int[] lookupTable;
    public static int[] valueTable;
    public static int pCnX;
    public static int lvCnY;
    public static int posX;
    public static int posY;
    public static Sprite[] sprites;
    public static byte[][] charAnims;
    public static byte[][] levelData;
    public static String[] menuStrings;
    public static int gameMode;
    public static boolean mirrored;
    public static byte[][] idleAnims;
    public static byte[] triggerAnims;
    public static byte[] activeAnims;
    public static byte[] hitAnims;
    public static byte[] scoreValues;
    public static byte[][] hitSounds;
    public static byte[][] enemyRadius;
    public static byte[] playerRadius;
    public static short[] cameraOffsets;
    public static byte[][] speeds;
    // Enemy records are 40 slots of 11 ints starting at index 111; the draw order list starts at 551.
    public static int[] state;

    /**
     * Spawns 3 to 6 type 6 or 7 followers behind the leader, 15 apart, opposite its direction
     * field. Example: leader x 100, direction 1 gives 85, 70, 55. Spawning stops at the first
     * follower within 15 of a lane edge or when no slot is free.
     */
    public static final void exLoop(int leader) {
        int left = segmentHeightAt(state[111 + leader * 11 + 7]);
        // Masking the sign bit keeps nextInt non-negative, so the remainder is 0..3.
        int count = (random.nextInt() & 0x7fffffff) % 4 + 3;
        for (int i = 0; i < count; ++i) {
            int slot;
            if ((slot = afEnm()) == -1) {
                return;
            }
            int x;
            if ((x = state[111 + leader * 11 + 6] - 15 * (i + 1) * state[111 + leader * 11 + 5]) < left + 15 || x > left + state[6] - 15) {
                return;
            }
            state[111 + slot * 11 + 0] = 1;
            state[111 + slot * 11 + 1] = 0;
            state[111 + slot * 11 + 2] = 23;
            //0或1 生成6或者7号敌人
            state[111 + slot * 11 + 3] = (random.nextInt() & 0x7fffffff) % 2 == 0 ? 6 : 7;
            state[111 + slot * 11 + 5] = state[111 + leader * 11 + 5];
            state[111 + slot * 11 + 6] = x;
            state[111 + slot * 11 + 7] = state[111 + leader * 11 + 7];
            // A follower's field 10 holds its leader's slot. Followers move only while both their
            // own and the leader's field 10 are non-negative.
            state[111 + slot * 11 + 10] = leader;
            sprites[state[111 + slot * 11 + 2]].setAnimation(7 + slot, idleAnims[state[111 + slot * 11 + 1]][state[111 + slot * 11 + 3]], true);
        }
    }

    public static final int afEnm() {
        for (int i = 0; i < 40; ++i) {
            if (state[111 + i * 11 + 0] != 0) continue;
            return i;
        }
        return -1;

    }

    /**
     * Runs one enemy update pass. Fields 8 and 9 get every slot's position before any slot moves,
     * so resolveCollision can step a pair back to where both stood at the start of the frame.
     */
    public static final void Auinc() {
        int i;
        for (i = 0; i < 40; ++i) {
            state[111 + i * 11 + 8] = state[111 + i * 11 + 6];
            state[111 + i * 11 + 9] = state[111 + i * 11 + 7];
        }
        for (i = 0; i < 40; ++i) {
            //判断敌人状态
            if (!(state[111 + i * 11 + 0] != 1 && state[111 + i * 11 + 0] != 2 && state[111 + i * 11 + 0] != 3)) {
                autoInc(i);
                if (state[0] == 1) {
                    psionInc(i);
                }
                if (state[111 + i * 11 + 0] != 4) {
                    enmInc(i);
                    inEdgeInc(i);
                }
            }
        }
    }

    public static final void autoInc(int idx) {
        // Near means less than 80 below the player, or anywhere above, and within 60 horizontally.
        boolean near = state[111 + idx * 11 + 7] - state[15] < 80 && Math.abs(state[111 + idx * 11 + 6] - state[14]) < 60;
        if (state[111 + idx * 11 + 1] == 0 && state[111 + idx * 11 + 0] == 1 && near) {
            state[111 + idx * 11 + 0] = 2;
            sprites[state[111 + idx * 11 + 2]].setAnimation(7 + idx, triggerAnims[state[111 + idx * 11 + 3]], false);
        }
        if (state[111 + idx * 11 + 0] == 2 && sprites[state[111 + idx * 11 + 2]].isAnimDone(7 + idx)) {
            state[111 + idx * 11 + 0] = 3;
            // For a group member leaving status 2, type 5 clears its own field 10. Types 6 and 7
            // clear the leader's, which halts every follower of that leader.
            if (isGroupMember(idx)) {
                if (state[111 + idx * 11 + 3] == 5) {
                    if (state[111 + idx * 11 + 10] >= 0) {
                        state[111 + idx * 11 + 10] = -1;
                    }
                } else if (state[111 + idx * 11 + 10] >= 0 && state[111 + state[111 + idx * 11 + 10] * 11 + 10] >= 0) {
                    state[111 + state[111 + idx * 11 + 10] * 11 + 10] = -1;
                }
            } else {
                // Direction becomes 1 when right of the player, otherwise -1, including equal x.
                state[111 + idx * 11 + 5] = state[111 + idx * 11 + 6] > state[14] ? 1 : -1;
            }
            sprites[state[111 + idx * 11 + 2]].setAnimation(7 + idx, activeAnims[state[111 + idx * 11 + 3]], true);
        }
        byte speed = speeds[state[111 + idx * 11 + 1]][state[111 + idx * 11 + 3]];
        if (state[111 + idx * 11 + 0] != 2) {
            if (state[111 + idx * 11 + 1] == 0) {
                switch (state[111 + idx * 11 + 3]) {
                    case 1:
                        // For type 1, field 10 is a frame counter. The post-increment test flips
                        // direction on the first moving frame and every fifth one after. A value
                        // of -1 stops it for good.
                        if (state[111 + idx * 11 + 10] != -1 && state[111 + idx * 11 + 7] - state[2] < 204) {
                            if (state[111 + idx * 11 + 10]++ % 5 == 0) {
                                state[111 + idx * 11 + 5] = -state[111 + idx * 11 + 5];
                            }
                            state[111 + idx * 11 + 6] += state[111 + idx * 11 + 5] * speed;
                            state[111 + idx * 11 + 7] += speed;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (state[111 + idx * 11 + 10] >= 0 && state[111 + idx * 11 + 7] - state[2] < 204) {
                            state[111 + idx * 11 + 7] += speed;
                        }
                        break;
                    case 5:
                        if (state[111 + idx * 11 + 10] >= 0) {
                            state[111 + idx * 11 + 6] += state[111 + idx * 11 + 5] * speed;
                        }
                        break;
                    case 6:
                    case 7:
                        if (state[111 + idx * 11 + 10] >= 0 && state[111 + state[111 + idx * 11 + 10] * 11 + 10] >= 0) {
                            state[111 + idx * 11 + 6] += state[111 + idx * 11 + 5] * speed;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            switch (state[111 + idx * 11 + 3]) {
                case 2:
                    state[111 + idx * 11 + 6] += state[111 + idx * 11 + 5] * speed;
                    // This holds only on the frame the camera's move from state[3] to state[2]
                    // brings y - 36 into the 204 range below state[2].
                    if (state[111 + idx * 11 + 7] - 36 < state[2] + 204 && state[111 + idx * 11 + 7] - 36 > state[3] + 204) {
                        playSound(-1, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static final void psionInc(int idx) {
        if (isColliding(idx, -1)) {
            boolean scored = true;
            if (state[111 + idx * 11 + 1] == 1) {
                scored = collectItem(idx);
            } else {
                AddSc(true, scoreValues[state[111 + idx * 11 + 3]]);
                state[111 + idx * 11 + 0] = 4;
                // Hit enemies keep their offset from the player, and dREnm adds the player
                // position back. They follow the player until the hit animation ends.
                state[111 + idx * 11 + 6] -= state[14];
                state[111 + idx * 11 + 7] -= state[15];
                sprites[state[111 + idx * 11 + 2]].setAnimation(7 + idx, hitAnims[state[111 + idx * 11 + 3]], false);
                state[5] = 5;
                state[4] = scoreValues[state[111 + idx * 11 + 3]];
            }
            byte sound;
            if (scored && state[0] != 3 && (sound = hitSounds[state[111 + idx * 11 + 1]][state[111 + idx * 11 + 3]]) >= 0) {
                if (sound == 11) {
                    // Setting the leader's field 10 to -2 plays sound 11 once per group and also
                    // stops the whole group moving.
                    if (state[111 + idx * 11 + 10] >= 0 && state[111 + state[111 + idx * 11 + 10] * 11 + 10] != -2) {
                        state[111 + state[111 + idx * 11 + 10] * 11 + 10] = -2;
                        playSound(sound, 0);
                        return;
                    }
                } else {
                    playSound(sound, 0);
                }
            }
        }
    }

    public static final void enmInc(int idx) {
        // Starting at idx + 1 tests each pair once, and both sides are resolved.
        for (int other = idx + 1; other < 40; other++) {
            if ((state[111 + other * 11 + 0] == 1 || state[111 + other * 11 + 0] == 2 || state[111 + other * 11 + 0] == 3) && isColliding(idx, other)) {
                resolveCollision(idx, other, state[111 + idx * 11 + 6] < state[111 + other * 11 + 6]);
                resolveCollision(other, idx, state[111 + other * 11 + 6] < state[111 + idx * 11 + 6]);
            }
        }
    }

    public static final void inEdgeInc(int idx) {
        int left = segmentHeightAt(state[111 + idx * 11 + 7]);
        byte radius = enemyRadius[state[111 + idx * 11 + 1]][state[111 + idx * 11 + 3]];
        // The lane runs from segmentHeightAt(y) to that plus state[6]. The check keeps radius plus
        // 15 clear of both edges.
        if (state[111 + idx * 11 + 6] - radius - 15 < left || state[111 + idx * 11 + 6] + radius + 15 > left + state[6]) {
            if (state[111 + idx * 11 + 1] == 0) {
                if (state[111 + idx * 11 + 3] == 5) {
                    if (state[111 + idx * 11 + 10] >= 0) {
                        state[111 + idx * 11 + 10] = -1;
                        return;
                    }
                } else if (state[111 + idx * 11 + 3] == 1) {
                    // Type 1 turns toward the lane centre.
                    state[111 + idx * 11 + 5] = state[111 + idx * 11 + 6] > left + (state[6] >> 1) ? -1 : 1;
                    return;
                }
            } else {
                state[111 + idx * 11 + 5] = -state[111 + idx * 11 + 5];
            }
        }
    }

    public static final void resolveCollision(int idx, int other, boolean onLeft) {
        // Group members never bounce or step back.
        if (isGroupMember(idx)) {
            return;
        }
        if (state[111 + idx * 11 + 1] == 0 && state[111 + idx * 11 + 3] == 1) {
            if (!isGroupMember(other) && !IsCoin(other)) {
                state[111 + idx * 11 + 5] = onLeft ? -1 : 1;
            } else {
                // Type 1 hitting a group member or coin stops moving instead of turning.
                state[111 + idx * 11 + 10] = -1;
            }
        } else {
            state[111 + idx * 11 + 5] = onLeft ? -1 : 1;
        }
        // step back to the position before this frame's move
        state[111 + idx * 11 + 6] = state[111 + idx * 11 + 8];
        state[111 + idx * 11 + 7] = state[111 + idx * 11 + 9];
    }

    // A negative second index means the player.
    public static final boolean isColliding(int first, int second) {
        // Coins use frame boxes instead of circles. Against the player, checkBoxHit also changes
        // game state on a hit.
        if (second < 0) {
            if (IsCoin(first)) {
                return checkBoxHit(first, second);
            }
        } else if (IsCoin(first) || IsCoin(second)) {
            return checkBoxHit(first, second);
        }
        byte firstRadius = enemyRadius[state[111 + first * 11 + 1]][state[111 + first * 11 + 3]];
        int firstX = state[111 + first * 11 + 6];
        // Field 7 is the circle's bottom, so the centre sits one radius above it.
        int firstY = state[111 + first * 11 + 7] - firstRadius;
        byte secondRadius;
        int secondX;
        int secondY;
        if (second < 0) {
            secondRadius = playerRadius[state[11]];
            secondX = state[14];
            secondY = state[15] - secondRadius;
        } else {
            secondRadius = enemyRadius[state[111 + second * 11 + 1]][state[111 + second * 11 + 3]];
            secondX = state[111 + second * 11 + 6];
            secondY = state[111 + second * 11 + 7] - secondRadius;
        }
        if (second < 0) {
            // Against the player, the enemy's bottom must also lie below the player's centre.
            if (firstY + firstRadius > secondY && distance(firstX, firstY, secondX, secondY) <= firstRadius + secondRadius) {
                return true;
            }
            return false;
        }
        if (distance(firstX, firstY, secondX, secondY) <= firstRadius + secondRadius) {
            return true;
        }
        return false;
    }

    /**
     * frameBoxes holds x, y, width and height per frame, relative to the position. The player test
     * checks the player's x inside the box, the player's y below its top and state[17] above its
     * bottom.
     */
    public static final boolean checkBoxHit(int first, int second) {
        int playerTop = 0;
        int firstSprite = state[111 + first * 11 + 2];
        int firstSlot = 7 + first;
        int firstX = state[111 + first * 11 + 6];
        int firstY = state[111 + first * 11 + 7];
        int secondSprite;
        int secondSlot;
        int secondX;
        int secondY;
        if (second < 0) {
            secondSprite = 22;
            secondSlot = 1;
            secondX = state[14];
            secondY = state[15];
            playerTop = state[17];
        } else {
            secondSprite = state[111 + second * 11 + 2];
            secondSlot = 7 + second;
            secondX = state[111 + second * 11 + 6];
            secondY = state[111 + second * 11 + 7];
        }
        int firstFrame = sprites[firstSprite].getFrame(firstSlot);
        int secondFrame = sprites[secondSprite].getFrame(secondSlot);
        if (second < 0) {
            boolean hit;
            if (hit = secondX > sprites[firstSprite].frameBoxes[firstFrame * 4 + 0] + firstX
                    && secondX < sprites[firstSprite].frameBoxes[firstFrame * 4 + 2] + sprites[firstSprite].frameBoxes[firstFrame * 4 + 0] + firstX
                    && secondY > sprites[firstSprite].frameBoxes[firstFrame * 4 + 1] + firstY
                    && playerTop < sprites[firstSprite].frameBoxes[firstFrame * 4 + 3] + sprites[firstSprite].frameBoxes[firstFrame * 4 + 1] + firstY) {
                // A hit sets state[0] to 4, which makes updateCamera scroll 5 per frame. The
                // coin's slot is kept in state[49].
                state[0] = 4;
                sprites[22].setAnimation(1, 13 + state[11], false);
                sprites[22].setAnimation(2, 12, false);
                state[49] = first;
                playSound(16, 0);
            }
            return hit;
        }
        // The first box is widened by 4 on each side horizontally and by 8 vertically.
        return rectsOverlap(sprites[firstSprite].frameBoxes[firstFrame * 4 + 0] + firstX - 4,
                sprites[firstSprite].frameBoxes[firstFrame * 4 + 1] + firstY - 8,
                sprites[firstSprite].frameBoxes[firstFrame * 4 + 2] + sprites[firstSprite].frameBoxes[firstFrame * 4 + 0] + firstX + 4,
                sprites[firstSprite].frameBoxes[firstFrame * 4 + 3] + sprites[firstSprite].frameBoxes[firstFrame * 4 + 1] + firstY + 8,
                sprites[secondSprite].frameBoxes[secondFrame * 4 + 0] + secondX,
                sprites[secondSprite].frameBoxes[secondFrame * 4 + 1] + secondY,
                sprites[secondSprite].frameBoxes[secondFrame * 4 + 2] + sprites[secondSprite].frameBoxes[secondFrame * 4 + 0] + secondX,
                sprites[secondSprite].frameBoxes[secondFrame * 4 + 3] + sprites[secondSprite].frameBoxes[secondFrame * 4 + 1] + secondY);
    }

    public static final void updateCamera() {
        if (state[0] == 2) {
            return;
        }
        // Adds state[12] shifted right by 9; for example 1024 gives 2. The arithmetic shift rounds
        // negative values down.
        state[1] += state[12] >> 1 >> 8;
        // Keeps camera x within 22 of centring the player on a 176-wide view.
        state[1] = clamp(state[1], state[14] - 22 - 88, state[14] + 22 - 88);
        int left = segmentHeightAt(state[15]);
        // Only lanes wider than 146 pin the camera inside the lane with a 15 margin.
        if (state[6] + 30 > 176) {
            state[1] = clamp(state[1], left - 15, left + state[6] + 15 - 176);
        }
        int prevSegment = phT(state[2]);
        state[3] = state[2];
        if (state[0] == 4) {
            state[2] += 5;
        } else {
            state[2] = state[15] - cameraOffsets[state[11]];
        }
        if (gameMode != 2) {
            state[2] = clamp(state[2], 0, state[7] - 204);
        }
        int segment;
        // Segments wrap after 10, so 9 to 0 counts as advancing. The argument passed to dio is
        // negative just after a wrap.
        if ((segment = phT(state[2])) == prevSegment + 1 || segment + 10 == prevSegment + 1) {
            dio(segment - 2);
        }
    }

    public static final void rbuilD() {
        int i;
        for (i = 0; i < 40; ++i) {
            state[551 + i] = -1;
        }
        // state[55] counts filled order entries, and dREnm walks only that many.
        state[55] = 0;
        for (i = 0; i < 40; ++i) {
            if (state[111 + i * 11 + 0] == 0) continue;
            ++state[55];
            siInBfOn(i);
        }
    }

    // Inserts the enemy into the draw order list, sorted by y.
    public static final void siInBfOn(int idx) {
        // The new entry goes before the first empty entry or the first with a larger y. The list
        // stays ascending, and equal y values keep insertion order.
        int pos = -1;
        for (int i = 0; i < 40; ++i) {
            if (!(state[551 + i] == -1 || state[111 + state[551 + i] * 11 + 7] > state[111 + idx * 11 + 7])) continue;
            pos = i;
            break;
        }
        if (pos == 39) {
            state[551 + pos] = idx;
            return;
        }
        // Shifting drops entry 39. With at most 40 live slots inserted by rbuilD, that entry is
        // still -1.
        for (int i = 39; i > pos; --i) {
            state[551 + i] = state[551 + i - 1];
        }
        state[551 + pos] = idx;
    }

    public static final void dREnm(Graphics graphics, int layer) {
        int screenY = 0;
        boolean playing = state[0] == 1;
        for (int i = 0; i < state[55]; ++i) {
            int idx;
            if ((idx = state[551 + i]) < 0 || state[111 + idx * 11 + 0] == 0) continue;
            boolean visible = false;
            // Layer 0 draws coins. Layer 1 draws live enemies above the player, and layer 2 draws
            // hit ones and those at or below it.
            if (layer == 0) {
                visible = IsCoin(idx);
            } else if (!IsCoin(idx)) {
                if (state[111 + idx * 11 + 0] == 4) {
                    visible = layer == 2;
                } else if (layer == 2 && state[111 + idx * 11 + 7] >= state[15] || layer == 1 && state[111 + idx * 11 + 7] < state[15]) {
                    visible = true;
                }
            }
            if (!visible) continue;
            if (state[111 + idx * 11 + 0] != 0) {
                if (state[111 + idx * 11 + 0] == 4) {
                    sprites[state[111 + idx * 11 + 2]].drawFrame(graphics, 7 + idx, state[111 + idx * 11 + 6] + state[14] - state[1] + state[39], state[111 + idx * 11 + 7] + state[15] - state[2] + state[39], state[111 + idx * 11 + 5] == 1 ? 1 : 0, 0, 0);
                    if (playing) {
                        sprites[state[111 + idx * 11 + 2]].setMirrored(7 + idx, mirrored);
                    }
                } else {
                    screenY = state[111 + idx * 11 + 7] - state[2];
                    if (!mirrored && state[0] == 1 && state[111 + idx * 11 + 1] == 0 && (state[111 + idx * 11 + 3] == 6 || state[111 + idx * 11 + 3] == 7)) {
                        // Types 6 and 7 jitter -3..3 vertically while playing.
                        screenY += (random.nextInt() & 0x7fffffff) % 7 - 3;
                    }
                    sprites[state[111 + idx * 11 + 2]].drawFrame(graphics, 7 + idx, state[111 + idx * 11 + 6] - state[1] + state[39], screenY + state[39], state[111 + idx * 11 + 5] == 1 ? 1 : 0, 0, 0);
                    if (playing) {
                        sprites[state[111 + idx * 11 + 2]].setMirrored(7 + idx, mirrored);
                    }
                    if (state[111 + idx * 11 + 1] == 1) {
                        if (IsCoin(idx)) {
                            sprites[26].drawOverlay(graphics, 2, state[111 + idx * 11 + 6] - state[1] + state[39], screenY + state[39] - 10, 0, 0, 0);
                        } else {
                            sprites[26].drawOverlay(graphics, 2, state[111 + idx * 11 + 6] - state[1] + state[39], screenY + state[39] - 2 * enemyRadius[state[111 + idx * 11 + 1]][state[111 + idx * 11 + 3]], 0, 0, 0);
                        }
                        // An item more than 50 below the 204 span gets a marker pinned at y 196.
                        if (screenY - 204 > 50) {
                            sprites[26].drawOverlay(graphics, 3, state[111 + idx * 11 + 6] - state[1], 196, 0, 0, 0);
                        }
                    }
                }
            }
            // Slots are freed here while drawing, and only for entries visible in this layer. Hit
            // enemies are freed when their animation ends, others once y is above state[2]. The
            // order list keeps them until rebuilt, and the check at the loop top skips them.
            if (state[111 + idx * 11 + 0] == 4) {
                if (!sprites[state[111 + idx * 11 + 2]].isAnimDone(7 + idx)) continue;
                state[111 + idx * 11 + 0] = 0;
                continue;
            }
            if (state[111 + idx * 11 + 0] == 0 || state[2] - state[111 + idx * 11 + 7] <= 0) continue;
            state[111 + idx * 11 + 0] = 0;
        }
    }

    public static final void AddSc(boolean add, int amount) {
        if (state[0] == 2) {
            return;
        }
        int prevLevel = state[11];
        if (add) {
            state[10] += amount;
        } else {
            // A loss ignores amount. The score drops to 80%, not below state[57], and state[4]
            // gets the change: 1000 becomes 800 with state[4] at -200.
            amount = state[10];
            state[10] = state[10] * 8 / 10;
            if (state[10] < state[57]) {
                state[10] = state[57];
            }
            state[4] = state[10] - amount;
            state[5] = 5;
        }
        // The level index is 0..2: a score of at least state[58] gives 1, at least state[59] gives
        // 2.
        int level = 1;
        while (level < 3 && state[10] >= state[57 + level]) {
            ++level;
        }
        state[11] = level - 1;
        if (prevLevel != state[11]) {
            sprites[22].setAnimation(1, 0 + state[11], false);
        }
    }

    public static final void timerTick(boolean timeUp) {
        // In mode 0 the timer stops once the camera reaches its lowest clamp.
        if (gameMode == 0 && state[2] >= state[7] - 204) {
            return;
        }
        if (state[0] != 2) {
            state[40] = state[40] - 1;
            // Only the tick landing exactly on zero ends the timer.
            if (state[40] == 0) {
                if (timeUp) {
                    state[41] = 1;
                    state[0] = 6;
                } else {
                    state[0] = 3;
                }
                sprites[25].setAnimation(4, 2, false);
                return;
            }
            state[54] = 2;
        }
    }

    public static final boolean IsCoin(int idx) {
        if (state[111 + idx * 11 + 1] == 1 && state[111 + idx * 11 + 3] == 0) {
            return true;
        }
        return false;
    }

    public static final boolean isGroupMember(int idx) {
        if (state[111 + idx * 11 + 1] == 0
                && (state[111 + idx * 11 + 3] == 5 || state[111 + idx * 11 + 3] == 6 || state[111 + idx * 11 + 3] == 7)) {
            return true;
        }
        return false;
    }
}
