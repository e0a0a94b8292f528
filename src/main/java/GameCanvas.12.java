import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;

    public static Random random = new Random();

    public static Image bufferImage;

    public static Graphics bufferGraphics;

    public static Sprite[] sprites;

    public static boolean running;

    public static boolean gameLost;

    public static int[] colorTable;

    public static int fadeMode;

    public static int mode;

    public static int[] columnOffsets;

    public static int hitCount;

    public static int frameCount;

    public static int selectedIndex;

    public static int comboCounter;

    public static int frameIndex;

    // Shared game state; per-unit values start at offset 70
    public static int[] state;

    public static final void spawnUnit(final int side, final int velocity, final boolean randomAngle) {
        if (randomAngle) {
            if (side == 0 || side == 1) {
                // Random heading within state[30] degrees centred on 90. For example, with
                // state[30] = 60 this gives 60 + [0..60], so 60 to 120. The & 0x7fffffff keeps the
                // operand of % non-negative.
                state[3] = (180 - state[30]) / 2 + (random.nextInt() & 0x7fffffff) % (state[30] + 1);

                // Side 1 aims the opposite way.
                if (side == 1) {
                    state[3] += 180;
                }

                state[4] = velocity;
                state[5] = state[56] = state[50];
                setPixelPosition(state[15], state[16], 0);
                sprites[39].setSequence(3, 39, true);
                playSound(28, 0);
            }
        } else if (side == 0 || side == 1) {
            // Heading scales with where state[15] lies between unit 0's 188 and 282 slots. With
            // state[29] = 60 it runs from 120 at the 188 end to 60 at the 282 end, then ±5 is
            // added at random. The two slots must differ or this divides by zero.
            state[3] = (180 - state[29]) / 2 + ((state[352] - state[15]) * state[29])
                    / (state[352] - state[258]);
            state[3] += (random.nextInt() & 0x7fffffff) % 2 == 0 ? 5 : -5;

            if (side == 1) {
                state[3] += 180;
            }

            state[4] = velocity;
            state[5] = state[56] = state[50];
            setPixelPosition(state[15], state[16], 0);
            sprites[39].setSequence(3, 39, true);
            playSound(28, 0);
        }
    }

    public static final boolean updateUnit(final int unitIndex) {
        boolean continueRunning = true;
        final int drawIndex = (11 + unitIndex) + 1;

        // Dispatches on the unit's type slot (+47). Slot +94 is decreased by state[2] per hit.
        // When it reaches 0 or less the unit is removed below.
        switch (state[70 + unitIndex + 47]) {
            case 0:
                if (state[40] == 1) {
                    int masterID = 0;

                    // The search starts at 4, so masterID 0 can safely mean "none found".
                    for (int i = 4; i < state[32]; i++) {
                        if (state[70 + i + 0] == 1) {
                            masterID = i;
                            break;
                        }
                    }

                    if (masterID > 0) {
                        if (state[70 + masterID + 47] == 2 || state[70 + masterID + 47] == 3) {
                            state[68] = 1;
                            state[69] = masterID;
                            // Both y values are negated before computing the angle.
                            state[3] = angleBetween(state[9], -state[10],
                                    (state[70 + masterID + 188] + state[70 + masterID + 282]) / 2,
                                    -state[70 + masterID + 235]);
                        }
                    }
                }

                if (state[19] == 0) {
                    state[19] = 2;
                    sprites[38].setSequence(0, 3, false);
                }

                state[5] = state[56] = state[50];

                if (state[18] == 3 && state[61] == 1) {
                    state[18] = 0;
                    state[4] = state[49];
                }

                if (state[28] == 2 || state[28] == 3) {
                    state[4] = state[48];
                    state[18] = state[28];
                    state[28] = 0;
                    state[61] = 0;

                    sprites[38].setFrame(0);
                    for (int i = 0; i < 4; i++) {
                        sprites[39].setSequence(8 + i, (state[18] == 2 ? 59 : 63) + i, true);
                    }

                    state[64] = state[18];
                    state[65] = 30;

                    playSound(29, 0);
                } else {
                    playSound(28, 0);
                }

                break;

            case 1:
                state[56] -= state[54];

                if (state[56] < 0) {
                    state[56] = 0;
                }

                if (state[5] > 0) {
                    state[5] = 0;
                }

                playSound(-1, 0);
                break;

            case 2:
                // A mode of 2 or 3 in state[18] zeroes slot +94 outright. Mode 2 is used up,
                // returning state[18] to 0 and state[4] to state[49]. Mode 3 stays and sets
                // state[61].
                if (state[18] == 2 || state[18] == 3) {
                    if (state[18] == 2) {
                        state[18] = 0;
                        state[4] = state[49];
                    } else {
                        state[61] = 1;
                    }

                    state[70 + unitIndex + 94] = 0;
                    sprites[39].setSequence(drawIndex, 0, false);
                    playSound(-1, 0);
                } else {
                    state[70 + unitIndex + 94] -= state[2];
                    sprites[39].setSequence(drawIndex, 5 + state[70 + unitIndex + 423], false);
                    playSound(27, 0);
                }

                break;

            case 3:
                if (state[18] == 2 || state[18] == 3) {
                    if (state[18] == 2) {
                        state[18] = 0;
                        state[4] = state[49];
                    } else {
                        state[61] = 1;
                    }

                    state[70 + unitIndex + 94] = 0;
                    sprites[39].setSequence(drawIndex, 0, false);
                    playSound(-1, 0);
                } else {
                    state[70 + unitIndex + 376] = state[70 + unitIndex + 141];
                    state[70 + unitIndex + 141] = 0;
                    state[70 + unitIndex + 94] -= state[2];
                    sprites[39].setSequence(drawIndex, 13 + state[70 + unitIndex + 423], false);
                    playSound(27, 0);
                }

                break;

            case 4:
                if (state[18] == 2 || state[18] == 3) {
                    if (state[18] == 2) {
                        state[18] = 0;
                        state[4] = state[49];
                    } else {
                        state[61] = 1;
                    }

                    state[70 + unitIndex + 94] = 0;
                    sprites[39].setSequence(drawIndex, 0, false);
                    playSound(-1, 0);
                } else {
                    // This trigger fires at most once per unit, because slot +470 latches it.
                    // Returning false skips the damage and slow-down steps below for this call.
                    if (state[8] >= state[13]
                            && state[70 + unitIndex + 470] == 0 && state[70 + unitIndex + 423] != 2) {
                        state[70 + unitIndex + 470] = 1;
                        continueRunning = false;
                        state[1] = 2;

                        spawnUnit(1, state[51], true);
                        sprites[39].setSequence(drawIndex, 21 + state[70 + unitIndex + 423], false);
                    } else {
                        state[70 + unitIndex + 94] -= state[2];
                        sprites[39].setSequence(drawIndex, 23 + state[70 + unitIndex + 423], false);
                        playSound(27, 0);
                    }
                }

                break;

            case 5:
                if (state[18] == 2 || state[18] == 3) {
                    if (state[18] == 2) {
                        state[18] = 0;
                        state[4] = state[49];
                    } else {
                        state[61] = 1;
                    }

                    state[70 + unitIndex + 94] = 0;
                    sprites[39].setSequence(drawIndex, 0, false);
                    playSound(-1, 0);
                } else {
                    if (state[8] >= state[13]
                            && state[70 + unitIndex + 470] == 0 && state[70 + unitIndex + 423] != 2) {
                        state[70 + unitIndex + 470] = 1;
                        continueRunning = false;
                        state[1] = 2;

                        state[70 + unitIndex + 376] = state[70 + unitIndex + 141];
                        state[70 + unitIndex + 141] = 0;

                        spawnUnit(1, state[51], true);
                        sprites[39].setSequence(drawIndex, 33 + state[70 + unitIndex + 423], false);
                    } else {
                        if (sprites[39].getFrame(drawIndex) != 31 + state[70 + unitIndex + 423]) {
                            state[70 + unitIndex + 376] = state[70 + unitIndex + 141];
                        }

                        state[70 + unitIndex + 141] = 0;
                        state[70 + unitIndex + 94] -= state[2];
                        sprites[39].setSequence(drawIndex, 35 + state[70 + unitIndex + 423], false);
                        playSound(27, 0);
                    }
                }

                break;

            case 6:
                if (state[18] == 2) {
                    state[18] = 0;
                }

                state[70 + unitIndex + 376] = 4;
                playSound(27, 0);
                break;
        }

        if (continueRunning) {
            if (state[70 + unitIndex + 47] == 2 || state[70 + unitIndex + 47] == 3
                    || state[70 + unitIndex + 47] == 4 || state[70 + unitIndex + 47] == 5) {
                // Slot +423 selects the frame offset: 0, then 1 after the first hit, and 2 once
                // the next hit (state[2]) would finish the unit.
                if (state[70 + unitIndex + 94] <= state[2]) {
                    state[70 + unitIndex + 423] = 2;
                } else {
                    if (state[70 + unitIndex + 423] == 0) {
                        state[70 + unitIndex + 423] = 1;
                    }
                }

                if (state[70 + unitIndex + 94] <= 0) {
                    removeUnit(unitIndex);
                }
            }

            if (state[70 + unitIndex + 47] == 1) {
                state[4] -= state[53];
            } else {
                state[4] -= state[52];
            }

            // Speed never decays below 2048.
            if (state[4] < 2048) {
                state[4] = 2048;
            }
        }

        return continueRunning;
    }

    public static final void bounceAngle(int unitIndex) {
        final int oldAngle = state[3];

        // More than one newly touched segment in the same step: the heading is simply reversed.
        if (bitCount(state[37]) > 1) {
            state[3] = (state[3] + 180) % 360;
        } else if (unitIndex == 0 && bitCount(state[38]) == 1) {
            // Heading depends on where state[9] hits unit 0's span, as in spawnUnit. Unit 0's 188
            // and 282 slots must differ or this divides by zero.
            state[3] = (180 - state[29]) / 2
                    + ((state[70 + unitIndex + 282] - state[9]) * state[29])
                            / (state[70 + unitIndex + 282] - state[70 + unitIndex + 188]);
        } else {
            int segmentPointX, segmentPointY, labPointX, labPointY;

            // The span's end point is taken on the side that the comparison of state[9] with
            // state[7] >> 8 selects. When the 188 and 282 slots are equal, the same choice is made
            // on state[10] and state[8] >> 8 instead.
            if (state[70 + unitIndex + 188] != state[70 + unitIndex + 282]) {
                labPointY = state[9] > (state[7] >> 8)
                        ? (state[70 + unitIndex + 188] > state[70 + unitIndex + 282]
                                ? state[70 + unitIndex + 188]
                                : state[70 + unitIndex + 282])
                        : (state[70 + unitIndex + 188] < state[70 + unitIndex + 282]
                                ? state[70 + unitIndex + 188]
                                : state[70 + unitIndex + 282]);

                labPointX = labPointY == state[70 + unitIndex + 188]
                        ? state[70 + unitIndex + 235]
                        : state[70 + unitIndex + 329];
            } else {
                labPointX = state[10] > (state[8] >> 8)
                        ? (state[70 + unitIndex + 235] > state[70 + unitIndex + 329]
                                ? state[70 + unitIndex + 235]
                                : state[70 + unitIndex + 329])
                        : (state[70 + unitIndex + 235] < state[70 + unitIndex + 329]
                                ? state[70 + unitIndex + 235]
                                : state[70 + unitIndex + 329]);

                labPointY = labPointX == state[70 + unitIndex + 235]
                        ? state[70 + unitIndex + 188]
                        : state[70 + unitIndex + 282];
            }

            if (labPointY == state[70 + unitIndex + 188] && labPointX == state[70 + unitIndex + 235]) {
                segmentPointY = state[70 + unitIndex + 282];
                segmentPointX = state[70 + unitIndex + 329];
            } else {
                segmentPointY = state[70 + unitIndex + 188];
                segmentPointX = state[70 + unitIndex + 235];
            }

            final int segmentAngle = angleBetween(segmentPointY, segmentPointX, labPointY, labPointX);
            // Reflects the heading about the segment: new = 2 * segmentAngle - old. With a segment
            // at 0 and a heading of 30 this gives -30, which the wrap below turns into 330.
            state[3] = ((segmentAngle + (segmentAngle - state[3])) % 360);
        }

        // Java's % keeps the sign of the dividend, so negative results still need the +360 fix-up
        // below.
        state[3] = state[3] % 360;

        if (state[3] < 0) {
            state[3] += 360;
        }

        // Pushes headings out of a 10-degree band on each side of 90 and 270, so the unit never
        // travels straight along that axis. For example, 92 becomes 97 and 85 becomes 80. Exactly
        // 90 becomes 95.
        if ((state[3] >= 90 && state[3] < 100) || (state[3] >= 270 && state[3] < 280)) {
            state[3] += 5;
        }

        if ((state[3] > 80 && state[3] < 90) || (state[3] > 260 && state[3] < 270)) {
            state[3] -= 5;
        }

        // With mode 3 and a single contact on a unit of type 2 to 5, the bounce is undone and the
        // old heading is kept.
        if (state[18] == 3 && bitCount(state[38]) == 1
                && (state[70 + state[36] + 47] == 2 || state[70 + state[36] + 47] == 3
                        || state[70 + state[36] + 47] == 4 || state[70 + state[36] + 47] == 5)) {
            state[3] = oldAngle;
        }
    }

    public static final int angleBetween(final int x1, final int y1, final int x2, final int y2) {
        int tempAngle;

        // Equal points give a zero distance unless approxDistance says otherwise.
        final int distance = approxDistance(x1, y1, x2, y2);

        if (x2 >= x1) {
            // dx is scaled by 4096 before dividing, to match the getSine scale. The quadrant is
            // chosen from the signs of dx and dy. The result can be 360 when the index is 0, so
            // callers wrap it.
            final int quantSinTemp = ((x2 - x1) << 12) / distance;

            if (y2 >= y1) {
                tempAngle = findAngleIndex(quantSinTemp);
            } else {
                tempAngle = 360 - findAngleIndex(quantSinTemp);
            }
        } else {
            final int quantSinTemp = ((x1 - x2) << 12) / distance;

            if (y1 >= y2) {
                tempAngle = 180 + findAngleIndex(quantSinTemp);
            } else {
                tempAngle = 180 - findAngleIndex(quantSinTemp);
            }
        }

        return tempAngle;
    }

    /**
     * Returns the first c in 0..89 with getSine(c) >= value >= getSine(c + 1). A value matching no
     * interval yields 0.
     */
    public static final int findAngleIndex(final int table) {
        int count = 0;
        for (int c = 0; c < 90; c++) {
            if (table <= getSine(c) && table >= getSine(c + 1)) {
                count = c;
                break;
            }
        }

        return count;
    }

    public static final boolean isPointOnSegment(final int searchPointX, final int searchPointY, final int segmentPointX,
                                                 final int segmentPointY, final int labPointX, final int labPointY) {
        boolean result = false;

        // A zero cross product means the point is collinear with the segment. The box test then
        // limits it to the segment itself. Only exact integer hits count.
        if ((searchPointX - segmentPointX) * (labPointY - segmentPointY)
                - (labPointX - segmentPointX) * (searchPointY - segmentPointY) == 0) {
            if ((segmentPointX < labPointX ? segmentPointX : labPointX) <= searchPointX
                    && searchPointX <= (segmentPointX > labPointX ? segmentPointX : labPointX)
                    && (segmentPointY < labPointY ? segmentPointY : labPointY) <= searchPointY
                    && searchPointY <= (segmentPointY > labPointY ? segmentPointY : labPointY)) {
                result = true;
            }
        }

        return result;
    }

    public static final boolean boundsOverlap(final int unitIndex) {
        // Both boxes are normalised to min/max corners first. The second box comes from state[7],
        // state[8], state[12] and state[13], each shifted right by 8.
        return rectsOverlap((state[70 + unitIndex + 188] < state[70 + unitIndex + 282] ? state[70 + unitIndex + 188]
                        : state[70 + unitIndex + 282]), 
                (state[70 + unitIndex + 235] < state[70 + unitIndex + 329] ? state[70 + unitIndex + 235]
                        : state[70 + unitIndex + 329]),
                (state[70 + unitIndex + 188] > state[70 + unitIndex + 282] ? state[70 + unitIndex + 188]
                        : state[70 + unitIndex + 282]),
                (state[70 + unitIndex + 235] > state[70 + unitIndex + 329] ? state[70 + unitIndex + 235]
                        : state[70 + unitIndex + 329]),
                (state[7] >> 8 < state[12] >> 8 ? state[7] >> 8
                        : state[12] >> 8),
                (state[8] >> 8 < state[13] >> 8 ? state[8] >> 8
                        : state[13] >> 8),
                (state[7] >> 8 > state[12] >> 8 ? state[7] >> 8
                        : state[12] >> 8),
                (state[8] >> 8 > state[13] >> 8 ? state[8] >> 8
                        : state[13] >> 8));
    }

    /**
     * Moves any non-zero value out to a magnitude of at least 1048576, keeping its sign. For
     * example, 5 becomes 1048576 and -3 becomes -1048576. Zero and larger magnitudes are
     * unchanged.
     */
    public static final int clampToRange(int value) {
        if (value > 0) {
            if (value < 1048576) {
                value = 1048576;
            }
        } else if (value < 0) {
            if (value > -1048576) {
                value = -1048576;
            }
        }

        return value;
    }

    // Coefficient K and B solved
    // Y = KX + B
    // The intersection point is stored in state[34] and state[35]
    public static final boolean intersectLines(int linePt1x, int linePt1y, int linePt2x, int linePt2y, int linePt3x,
                                               int linePt3y, int linePt4x, int linePt4y) {
        boolean result = false;
        int intersectPointX = 0;
        int intersectPointY = 0;

        // Vertical lines are handled by substituting their x directly. When both lines are
        // vertical, result stays false and (0, 0) is still stored.
        if (linePt1x == linePt2x) {
            if (linePt3x != linePt4x) {
                result = true;
                intersectPointX = linePt1x;
                intersectPointY = ((linePt4y - linePt3y) * intersectPointX
                        + (linePt4x * linePt3y - linePt3x * linePt4y)) / (linePt4x - linePt3x);
            }
        } else {
            if (linePt3x != linePt4x) {
                result = true;

                // The denominator is zero for parallel non-vertical lines, which throws
                // ArithmeticException. Integer division truncates toward zero.
                intersectPointX = ((linePt4x * linePt3y - linePt3x * linePt4y) * (linePt2x - linePt1x)
                        - (linePt2x * linePt1y - linePt1x * linePt2y) * (linePt4x - linePt3x))
                        / ((linePt2y - linePt1y) * (linePt4x - linePt3x) - (linePt4y - linePt3y) * (linePt2x - linePt1x));
                intersectPointY = ((linePt2y - linePt1y) * intersectPointX
                        + (linePt2x * linePt1y - linePt1x * linePt2y)) / (linePt2x - linePt1x);
            } else {
                result = true;
                intersectPointX = linePt3x;
                intersectPointY = ((linePt2y - linePt1y) * intersectPointX
                        + (linePt2x * linePt1y - linePt1x * linePt2y)) / (linePt2x - linePt1x);
            }
        }

        state[34] = intersectPointX;
        state[35] = intersectPointY;

        return result;
    }

    public static final void checkCollisions() {
        // One bit per unit index. Java masks int shift counts to 5 bits, so indices of 32 or more
        // would reuse low bits.
        int bCollisionAccumulative = 0;
        state[33] = 0;
        // state[33] doubles as the loop counter and ends equal to state[32].
        while (state[33] < state[32]) {
            if (state[70 + state[33] + 0] == 1) {
                if (isPointOnSegment(state[9], state[10], state[70 + state[33] + 188], state[70 + state[33] + 235],
                        state[70 + state[33] + 282], state[70 + state[33] + 329])) {
                    // state[37] collects only segments not already touched on the previous call.
                    // state[38] is then replaced by the current set.
                    if ((state[38] & (1 << state[33])) == 0) {
                        state[37] |= 1 << state[33];
                    }

                    bCollisionAccumulative |= 1 << state[33];
                }
            }

            state[33]++;
        }

        state[38] = bCollisionAccumulative;
    }

    public static final void drawButtons() {
        int[] tempPoints = {
                29, 153, 29, 160, 29, 173
        };
        int totalInstances = 0;

        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                // Records state[32] before the first of the three spawns. Each spawn is a 16-wide
                // horizontal segment centred on its x.
                state[43] = state[32];
            }

            spawnObject(6, tempPoints[i * 2] - 8, tempPoints[i * 2 + 1],
                    tempPoints[i * 2] + 8, tempPoints[i * 2 + 1]);
        }
    }

    public static final void layoutSlots() {
        int itemsPerSlot = 0;
        int remaining = 0;
        int i = 0;
        int screenPos = 0;

        // remaining is 0, so i reaches 1 on every pass and the positions written to
        // state[605..607] are 0, 1 and 2. state[602..604] are cleared.
        for (int count = 0; count < 3; count++) {
            state[15 + 517 + 70 + count] = 0;
            state[15 + 517 + 70 + count + 3] = screenPos;

            i++;
            if (i == 1 + (remaining > 0 ? 1 : 0)) {
                screenPos++;
                i = 0;
                remaining--;
            }
        }
    }

    public static final void pushHistory(final boolean bTop) {
        if (bTop) {
            // Copies run from the top down, so each entry is read before it is overwritten. Entry
            // 2 is dropped, and entry 0 then takes state[15], state[16] and state[17].
            for (int i = 2; i > 0; i--) {
                state[15 + 517 + 70 + i] = state[15 + 517 + 70 + i - 1];
                state[15 + 517 + 70 + i + 6] = state[15 + 517 + 70 + i - 1 + 6];
                state[15 + 517 + 70 + i + 9] = state[15 + 517 + 70 + i - 1 + 9];
                state[15 + 517 + 70 + i + 12] = state[15 + 517 + 70 + i - 1 + 12];
            }

            state[602] = 1;
            state[608] = state[15];
            state[611] = state[16];
            state[614] = state[17];
        } else {
            // Clears only the highest-index set flag.
            for (int i = 2; i >= 0; i--) {
                if (state[15 + 517 + 70 + i] == 1) {
                    state[15 + 517 + 70 + i] = 0;
                    break;
                }
            }
        }
    }

    /**
     * state[60] is a countdown. At 0 or below, an idle timer picks a random active unit from index
     * 4 up that isn't type 6, and holds it for 30 ticks. A busy timer goes idle for 10 to 100
     * ticks.
     */
    public static final void updateSpawnTimer() {
        if (state[60] <= 0) {
            if (state[58] == 0) {
                long instancesPossible = 0;

                for (int i = 4; i < state[32]; i++) {
                    if (state[70 + i + 0] == 1) {
                        if (state[70 + i + 47] != 6) {
                            instancesPossible |= (1 << i);
                        }
                    }
                }

                // With no candidates the timer keeps falling below 0 and retries on every call.
                if (instancesPossible > 0) {
                    state[57] = randomSetBit(instancesPossible);
                    state[58] = 1;
                    state[59] = (random.nextInt() & 0x7fffffff) % 3;
                    state[60] = 30;
                }
            } else {
                state[58] = 0;
                state[60] = (random.nextInt() & 0x7fffffff) % 91 + 10;
            }
        } else {
            if (state[58] == 1) {
                // The chosen unit went inactive, so go idle early.
                if (state[70 + state[57] + 0] != 1) {
                    state[58] = 0;
                    state[60] = (random.nextInt() & 0x7fffffff) % 91 + 10;
                }
            }
        }

        // Runs on every call, including right after a reload, so 30 is 29 on return.
        state[60]--;
    }

    // Fills the screen with horizontal bands of randomly drifting colours from the table
    public static final void drawGradient(final Graphics g, final int[] table) {
        int bandSpread = 0;
        int i = 0;
        final int numBands = 14;

        for (int y = 0; y < 204; y += i) {
            if ((bandSpread = (random.nextInt() & 0x7fffffff) % 7 - 3) == 0) {
                bandSpread = 1;
            }

            // frameIndex is static, so the colour walk carries over between calls. Steps run from
            // -3 to 3 with 0 replaced by 1, which leans upward. It is clamped to 0..14, so the
            // table needs at least 15 entries.
            frameIndex += bandSpread;

            if (frameIndex < 0) {
                frameIndex = 0;
            } else if (frameIndex > numBands) {
                frameIndex = numBands;
            }

            g.setColor(table[frameIndex < 0 ? 0 : frameIndex]);
            // Bands are 3 to 12 pixels high. The last band is cut to end at row 204.
            i = (random.nextInt() & 0x7fffffff) % 10 + 3;

            if (y + i > 204) {
                i = 204 - y;
            }

            g.fillRect(0, y, 176, i);
        }
    }

}
