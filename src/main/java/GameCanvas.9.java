import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game loop. The player's pixel position is in state[12] and state[13], the 1/256 px copies
 * in state[14] and state[15], and velocity in state[8] and state[9].
 */
public final class GameCanvas extends Canvas
    implements Runnable
{

    // Per-actor data is stored in state[47 + id + offset]: +0 status, +50 type, +100/+150 velocity,
    // +200/+250 position, +300 limit, +350 flag.
    public static final void updateActor(int id)
    {
        int type;
        // Reads the type and keeps it for the type == checks inside the shared cases.
        switch (type = state[47 + id + 50])
        {
        case 0: // '\0'
        case 12: // '\f'
            // The mode-4 guard stops a repeated hit from restarting the fall.
            if (isHitting(id) && state[6] != 4)
            {
                state[47 + id + 0] = 2;
                state[9] = 0;
                state[6] = 4;
                sprites[35].setAnimation(0, 19, false);
                if (type == 12)
                    sprites[36].setAnimation(5 + id, 2, true);
                playSound(7, 0);
                if (state[19] > 0 && state[47 + state[19] + 0] == 1 && state[47 + state[19] + 50] == 4)
                {
                    int index = 0;
                    // + binds tighter than >>, so this is (state[5] + 563) >> 8, a pixel speed.
                    // Example: state[5] = 1024 gives 6.
                    state[47 + state[19] + 100] = state[5] + 563 >> 8;
                    // Snaps the limit to the next 23 px step past the actor's offset from
                    // state[4], starting at 20. Example: offset 100 gives (80 / 23 + 1) * 23 + 20
                    // = 112.
                    state[47 + state[19] + 300] = 20 + (((state[47 + state[19] + 200] - state[4]) - 20) / 23 + 1) * 23;
                }
            }
            break;

        case 1: // '\001'
            if (isHitting(id))
            {
                state[47 + id + 0] = 2;
                state[6] = 3;
                state[8] = 0;
                state[9] = 0;
                setPixelPosition(state[47 + id + 200], state[47 + id + 250]);
                sprites[35].setAnimation(0, 18, false);
                playSound(16, 0);
            }
            break;

        case 2: // '\002'
        case 11: // '\013'
            if (isHitting(id))
            {
                state[47 + id + 0] = 2;
                state[8] = 0;
                setPixelPosition(state[47 + id + 200], state[47 + id + 250]);
                state[6] = 5;
                state[19] = id;
                // State[22] is the meter that mode 5 counts down or up.
                state[22] = 50;
                sprites[35].setAnimation(0, 4, true);
                if (type == 2)
                    sprites[36].setAnimation(5 + id, 5, true);
                else
                    sprites[36].setAnimation(5 + id, 15, true);
                playSound(31, 0);
            }
            break;

        case 3: // '\003'
            if (sprites[36].getAnimation(5 + id) == 18)
            {
                if (isHitting(id))
                {
                    if (state[6] == 7)
                    {
                        state[47 + id + 100] = 0;
                        sprites[36].setAnimation(5 + id, 21, false);
                        playSound(23, 0);
                    } else
                    {
                        state[8] = 0;
                        state[19] = id;
                        state[6] = 8;
                        state[47 + id + 100] = 0;
                        // Snaps the actor to the player's x so they move together while bound.
                        state[47 + id + 200] = state[12];
                        state[47 + id + 350] = 1;
                        state[47 + id + 0] = 2;
                        sprites[35].setAnimation(0, 8, false);
                        sprites[36].setAnimation(5 + id, 22, true);
                        playSound(17, 1);
                    }
                } else
                if (id > 0 && (state[47 + id + 200] - state[47 + (id - 1) + 200]) - 0 > 0 && (state[47 + id + 200] - state[47 + (id - 1) + 200]) - 0 < 40)
                {
                    state[47 + id + 150] = -12;
                    sprites[36].setAnimation(5 + id, 20, false);
                }
            } else
            if (sprites[36].getAnimation(5 + id) == 21)
            {
                if (sprites[36].isAnimDone(5 + id))
                    if (state[47 + id + 100] == 0)
                    {
                        // A velocity of 0 set before animation 21 marks a fresh launch: 45 px per
                        // tick forward, 15 up.
                        state[47 + id + 100] = 45;
                        state[47 + id + 150] = -15;
                    } else
                    if (state[47 + id + 200] > state[4] + state[31] + 50)
                    {
                        // The chained assignment zeroes velocity and position on both axes in one
                        // statement.
                        state[47 + id + 250] = (state[47 + id + 200] = (state[47 + id + 150] = (state[47 + id + 100] = 0)));
                        state[47 + id + 0] = 3;
                        state[24]++;
                        if (gameMode == 2)
                            spawnTile(id);
                    }
            } else
            if (sprites[36].getAnimation(5 + id) == 20)
            {
                state[47 + id + 150] += 5;
                if (state[47 + id + 250] + state[47 + id + 150] > 160)
                {
                    state[47 + id + 150] = 0;
                    state[47 + id + 250] = 160;
                    sprites[36].setAnimation(5 + id, 18, true);
                }
            }
            break;

        case 4: // '\004'
            // Beyond its limit, this actor's speed is capped at the pixel speed of state[5].
            if (state[47 + id + 100] > state[5] >> 8 && state[47 + id + 200] - state[4] > state[47 + id + 300])
                state[47 + id + 100] = state[5] >> 8;
            if (sprites[36].getAnimation(5 + id) == 7)
            {
                if (state[47 + id + 200] - state[12] < 80)
                {
                    sprites[36].setAnimation(5 + id, 8, false);
                    playSound(-1, 0);
                }
            } else
            if (sprites[36].getAnimation(5 + id) == 8)
            {
                // Once the actor falls within 20 px of state[4], it is pinned there and carried.
                // State[8] runs 563 (about 2.2 px per tick) faster, toward offset 89.
                if (state[47 + id + 200] < state[4] + 20)
                {
                    state[22] = 0;
                    state[19] = id;
                    state[8] = state[5] + 563;
                    state[18] = 1;
                    state[17] = 89;
                    state[3] = 1;
                    state[47 + id + 200] = state[4] + 20;
                    state[47 + id + 100] = state[5] >> 8;
                    sprites[36].setAnimation(5 + id, 9, true);
                }
            } else
            if (sprites[36].getAnimation(5 + id) == 9)
            {
                if (state[6] == 3)
                {
                    state[19] = -1;
                    state[47 + id + 0] = 2;
                    state[47 + id + 100] = 0;
                    sprites[36].setAnimation(5 + id, 7, true);
                } else
                {
                    // A jump is triggered by any live actor (status 1 or 2) 1 to 39 px ahead. The
                    // actor itself gives a gap of 0 and never counts.
                    for (int j = 0; j < state[25]; j++)
                        if ((state[47 + j + 0] == 1 || state[47 + j + 0] == 2) && (state[47 + j + 200] - state[47 + id + 200]) - 0 > 0 && (state[47 + j + 200] - state[47 + id + 200]) - 0 < 40)
                        {
                            state[47 + id + 150] = -20;
                            sprites[36].setAnimation(5 + id, 11, false);
                            // Forces the loop to end after the first match, so the jump is set
                            // only once.
                            j = state[25];
                        }

                    if (state[47 + id + 200] + state[47 + id + 100] >= state[12] && state[6] == 1)
                    {
                        state[8] = 0;
                        state[19] = id;
                        state[6] = 6;
                        state[47 + id + 100] = 0;
                        state[47 + id + 150] = 0;
                        state[47 + id + 200] = state[12];
                        state[47 + id + 350] = 1;
                        state[47 + id + 0] = 2;
                        state[16] = 58;
                        state[3] = 0;
                        sprites[35].setAnimation(0, 11, false);
                        sprites[36].setAnimation(5 + id, 10, true);
                        playSound(25, 0);
                    }
                }
            } else
            if (sprites[36].getAnimation(5 + id) == 11)
            {
                state[47 + id + 150] += 5;
                if (state[47 + id + 250] + state[47 + id + 150] > 160)
                {
                    state[22]++;
                    state[47 + id + 150] = 0;
                    state[47 + id + 250] = 160;
                    // Releases the carried actor after its sixth landing. Carrying gives the speed
                    // and offset back through mode 2.
                    if (state[22] >= 6)
                    {
                        state[19] = -1;
                        state[8] = state[5] - 563;
                        state[18] = 2;
                        state[17] = 58;
                        state[47 + id + 0] = 2;
                        state[47 + id + 100] = 0;
                        sprites[36].setAnimation(5 + id, 7, true);
                    } else
                    {
                        sprites[36].setAnimation(5 + id, 9, true);
                    }
                }
            }
            break;

        case 5: // '\005'
            if (isHitting(id))
            {
                state[47 + id + 0] = 3;
                state[24]++;
                if (gameMode == 2)
                    spawnTile(id);
                // Raises state[7] by one, but never past 5.
                if (state[7] < 5)
                    state[7]++;
                playSound(22, 0);
            }
            break;

        case 6: // '\006'
            if (isHitting(id))
            {
                state[47 + id + 0] = 3;
                state[24]++;
                if (gameMode == 2)
                    spawnTile(id);
                // Fills state[7] straight to 5.
                if (state[7] < 5)
                    state[7] = 5;
                playSound(22, 0);
            }
            break;


        case 7: // '\007'
            if (sprites[36].getAnimation(5 + id) == 25)
            {
                int j1 = sprites[36].getFrame(5 + id);
                if (state[6] == 11 && state[19] == id)
                {
                    // Frame rects are 4 ints per frame: x, y, width, height offsets. The right
                    // edge is x + width plus the actor position. Leaving past it drops the player
                    // into mode 4.
                    if (state[12] > sprites[36].rects[j1 * 4 + 2] + sprites[36].rects[j1 * 4 + 0] + state[47 + id + 200])
                    {
                        state[6] = 4;
                        sprites[35].setAnimation(0, 19, false);
                        state[19] = -1;
                    }
                } else
                if (state[11] < 124 && state[13] >= 124 && state[12] >= sprites[36].rects[j1 * 4 + 0] + state[47 + id + 200] && state[12] <= sprites[36].rects[j1 * 4 + 2] + sprites[36].rects[j1 * 4 + 0] + state[47 + id + 200])
                {
                    state[19] = id;
                    state[9] = 0;
                    state[6] = 11;
                    setPixelPosition(state[12], 124);
                    sprites[35].setAnimation(0, 0, true);
                }
                // Side contact reaches 30 px left of the rect. It stops the player, and every
                // type-7 actor from index 2 on is pushed back at the player's pixel speed.
                if (state[6] != 11 && state[6] != 13 && state[13] >= 124 && state[12] >= sprites[36].rects[j1 * 4 + 0] + state[47 + id + 200] - 30 && state[12] <= sprites[36].rects[j1 * 4 + 2] + sprites[36].rects[j1 * 4 + 0] + state[47 + id + 200])
                {
                    for (int k1 = 2; k1 < state[25]; k1++)
                        if (state[47 + k1 + 50] == 7)
                        {
                            state[47 + k1 + 100] = -(state[8] >> 8);
                            state[47 + k1 + 350] = 1;
                        }

                    state[8] = 0;
                    state[9] = 0;
                    state[6] = 13;
                    sprites[35].setAnimation(0, 23, false);
                    playSound(7, 0);
                }
            }
            break;

        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 30: // '\036'
        case 31: // '\037'
            if (isHitting(id))
            {
                state[19] = id;
                state[47 + id + 0] = 4;
                state[29] = 10;
                state[28] = 10;
                state[6] = 9;
                state[22] = 0;
            }
            break;

        case 8: // '\b'
            if (isHitting(id))
            {
                state[8] = 0;
                state[9] = 0;
                setPixelPosition(state[12], state[47 + id + 250]);
                state[19] = id;
                state[6] = 6;
                state[47 + id + 100] = 0;
                state[47 + id + 200] = state[12];
                state[47 + id + 350] = 1;
                state[47 + id + 0] = 2;
                sprites[35].setAnimation(0, 12, false);
                sprites[36].setAnimation(5 + id, 36, false);
                playSound(24, 0);
            }
            break;

        case 9: // '\t'
            if (isHitting(id))
            {
                state[9] = 0;
                state[19] = id;
                state[6] = 4;
                state[47 + id + 0] = 2;
                sprites[35].setAnimation(0, 19, false);
            }
            break;

        case 10: // '\n'
            if (sprites[36].getAnimation(5 + id) == 37)
            {
                if (state[47 + id + 200] - state[12] < 50)
                    sprites[36].setAnimation(5 + id, 38, false);
            } else
            if (isHitting(id))
            {
                // -2611 is about 10 px per tick backward, in 1/256 px units.
                state[8] = -2611;
                state[9] = 0;
                state[6] = 10;
                setPixelPosition(state[12], state[47 + id + 250]);
                state[47 + id + 0] = 2;
                sprites[35].setAnimation(0, 22, false);
                playSound(7, 0);
            }
            break;
        }
        // Runs for every type after its handler. Actor velocities are whole pixels, not 1/256
        // units.
        state[47 + id + 200] += state[47 + id + 100];
        state[47 + id + 250] += state[47 + id + 150];
    }

    /**
     * One game step. The mode in state[6] is advanced first, then the target offset, then the end
     * check, then movement, gravity and the ground clamp.
     */
    public static final void tick()
    {
        if (screenState == 9 || screenState == 8)
        {
            switch (state[6])
            {
            case 1: // '\001'
                // Key bits inside 0x3c00 (bits 10 to 13) are ignored; any other pressed key
                // counts.
                if ((pressedKeys & ~0x3c00) != 0 && state[20] >= 0)
                    switch (state[47 + state[20] + 50])
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    case 12: // '\f'
                        state[6] = 2;
                        if (state[47 + state[20] + 50] == 7)
                            state[9] = -6038;
                        else
                            state[9] = -5222;
                        sprites[35].setAnimation(0, 2, false);
                        playSound(-1, 0);
                        break;

                    case 3: // '\003'
                        state[6] = 7;
                        sprites[35].setAnimation(0, 6, false);
                        break;
                    }
                break;

            case 3: // '\003'
                if (sprites[35].isAnimDone(0))
                {
                    state[7]--;
                    if (state[7] > 0)
                    {
                        state[6] = 1;
                        state[8] = state[5];
                        // Respawns 35 px ahead of the current x.
                        setPixelPosition(state[12] + 35, state[13]);
                        sprites[35].setAnimation(0, 0, true);
                    }
                }
                break;

            case 7: // '\007'
                if (sprites[35].isAnimDone(0))
                {
                    state[6] = 1;
                    sprites[35].setAnimation(0, 0, true);
                }
                break;

            case 4: // '\004'
                if (sprites[35].isAnimDone(0) && state[13] == 160)
                    if (state[47 + state[19] + 50] == 9)
                    {
                        if (state[12] - state[47 + state[19] + 200] >= 70)
                        {
                            state[8] = 0;
                            state[9] = 0;
                            state[6] = 6;
                            sprites[35].setAnimation(0, 14, false);
                            sprites[36].setAnimation(5 + state[19], 34, false);
                            playSound(26, 0);
                        }
                    } else
                    {
                        state[7]--;
                        if (state[7] > 0)
                        {
                            state[6] = 1;
                            state[8] = state[5];
                            sprites[35].setAnimation(0, 0, true);
                        }
                    }
                break;

            case 6: // '\006'
                if (sprites[35].isAnimDone(0))
                {
                    state[7]--;
                    if (state[7] > 0)
                    {
                        state[6] = 1;
                        state[8] = state[5];
                        if (state[47 + state[19] + 50] == 2)
                            sprites[36].setAnimation(5 + state[19], 4, true);
                        else
                        if (state[47 + state[19] + 50] == 4)
                            sprites[36].setAnimation(5 + state[19], 7, true);
                        else
                        if (state[47 + state[19] + 50] == 8)
                            sprites[36].setAnimation(5 + state[19], 35, true);
                        else
                        if (state[47 + state[19] + 50] == 9)
                            sprites[36].setAnimation(5 + state[19], 33, true);
                        else
                        if (state[47 + state[19] + 50] == 11)
                            sprites[36].setAnimation(5 + state[19], 12, true);
                        sprites[35].setAnimation(0, 0, true);
                        // The flag must be cleared while state[19] still names the actor; it
                        // becomes -1 just after.
                        state[47 + state[19] + 350] = 0;
                        state[19] = -1;
                    } else
                    if (state[47 + state[19] + 50] != 8)
                        sprites[35].setAnimation(0, 11, true);
                }
                break;

            case 11: // '\013'
                if ((pressedKeys & ~0x3c00) != 0)
                {
                    state[6] = 2;
                    if (state[47 + state[19] + 1 + 50] == 7)
                    {
                        int distance = state[47 + state[19] + 1 + 200] - state[47 + state[19] + 200];
                        int speed = state[5] + 512;
                        // Aims the hop so the landing is about the gap to the next actor. Example:
                        // gap 100 px and state[5] = 1024 give speed 1536, so (100 << 8) / 3072 = 8
                        // and the velocity is -10848. With +1356 gravity per tick, that is about 8
                        // ticks up and 8 down. Integer division rounds the tick count down.
                        state[9] = -1356 * ((distance << 8) / (speed * 2));
                    }
                    else
                        state[9] = -5222;
                    sprites[35].setAnimation(0, 2, false);
                    state[19] = -1;
                    playSound(14, 0);
                }
                break;

            case 13: // '\r'
                if (sprites[35].isAnimDone(0) && state[13] == 160)
                {
                    state[7] = 0;
                    sprites[35].setAnimation(0, 21, true);
                }
                break;

            case 2: // '\002'
                break;

            case 5: // '\005'
                if (screenState == 8)
                {
                    // state[248] is state[47 + 1 + 200], the position of actor 1, so this branch
                    // is driven by where actor 1 is.
                    if (state[248] == -300)
                    {
                        playSound(31, 0);
                    } else
                    if (state[248] >= 0 && sprites[35].getAnimation(0) == 4)
                    {
                        sprites[35].setAnimation(0, 5, true);
                        playSound(-1, 0);
                    } else
                    if (state[248] >= 58)
                    {
                        state[6] = 1;
                        state[5] = state[35] << 8;
                        state[8] = state[5] - 563;
                        state[18] = 2;
                        state[17] = 58;
                        sprites[35].setAnimation(0, 0, true);
                        sprites[36].setAnimation(5 + state[19], 4, true);
                        state[19] = -1;
                    }
                } else
                {
                    // Starting from 50, the value drops 5 per tick and a held key adds a net 10.
                    // With no key it goes negative after 11 ticks. Holding a key every tick passes
                    // 100 after 6 ticks.
                    state[22] -= 5;
                    if ((pressedKeys & ~0x3c00) != 0)
                        state[22] += 15;
                    if (state[22] < 0)
                    {
                        state[6] = 6;
                        state[47 + state[19] + 350] = 1;
                        if (state[47 + state[19] + 50] == 2)
                        {
                            sprites[35].setAnimation(0, 13, false);
                            sprites[36].setAnimation(5 + state[19], 6, true);
                            playSound(25, 0);
                        } else
                        {
                            sprites[35].setAnimation(0, 11, false);
                            sprites[36].setAnimation(5 + state[19], 16, true);
                            playSound(25, 0);
                        }
                    }
                    if (state[22] > 100)
                    {
                        state[6] = 1;
                        state[8] = state[5];
                        sprites[35].setAnimation(0, 0, true);
                        if (state[47 + state[19] + 50] == 2)
                            sprites[36].setAnimation(5 + state[19], 4, true);
                        else
                            sprites[36].setAnimation(5 + state[19], 12, true);
                        state[19] = -1;
                    }
                }
                break;

            case 10: // '\n'
                if (sprites[35].isAnimDone(0))
                {
                    state[7]--;
                    if (state[7] > 0)
                    {
                        state[6] = 1;
                        state[8] = state[5];
                        sprites[35].setAnimation(0, 0, true);
                    }
                }
                break;

            case 8: // '\b'
                if (sprites[35].isAnimDone(0))
                {
                    state[7]--;
                    if (state[7] > 0)
                    {
                        state[6] = 1;
                        state[8] = state[5];
                        state[47 + state[19] + 350] = 0;
                        state[47 + state[19] + 100] = -10;
                        sprites[35].setAnimation(0, 0, true);
                        sprites[36].setAnimation(5 + state[19], 18, true);
                        state[19] = -1;
                    } else
                    {
                        sprites[35].setAnimation(0, 8, true);
                    }
                }
                break;

            case 9: // '\t'
                // Mode 9 runs three 10-tick phases. The toggle of state[2] or state[1] happens at
                // the end of the second.
                state[28]--;
                if (state[28] <= 0)
                {
                    if (state[22] == 0)
                    {
                        state[28] = 10;
                        state[22] = 1;
                    } else
                    if (state[22] == 1)
                    {
                        state[28] = 10;
                        state[22] = 2;
                        // The test for 30 and up must come first, because types 30 and 31 would
                        // also pass the test for 20 and up.
                        if (state[47 + state[19] + 50] >= 30)
                            state[2] = state[2] != 1 ? 1 : 0;
                        else
                        if (state[47 + state[19] + 50] >= 20)
                            state[1] = state[1] != 0 ? 0 : 2;
                        state[47 + state[19] + 0] = 2;
                        state[19] = -1;
                    } else
                    {
                        state[29] = 0;
                        state[6] = 1;
                    }
                }
                break;
            }
            if (state[18] == 1)
            {
                // Mode 1 pushes forward until x reaches state[4] + state[17]. The overshoot is
                // clamped, and the speed goes back to state[5].
                if (state[12] >= state[4] + state[17])
                {
                    state[8] = state[5];
                    state[12] = state[4] + state[17];
                    state[18] = 0;
                }
            } else
            if (state[18] == 2 && state[12] <= state[4] + state[17])
            {
                state[8] = state[5];
                state[12] = state[4] + state[17];
                state[18] = 0;
                state[16] = state[17];
                state[3] = 0;
                if (screenState == 8)
                {
                    // state[48] and state[148] are status and velocity of actor 1, in the
                    // per-actor layout.
                    state[48] = 2;
                    state[148] = 0;
                    for (int i = 2; i < state[25]; i++)
                        state[47 + i + 200] = (state[47 + i + 200] - 5000) + state[4];

                    if (gameMode == 2)
                        state[40] = (state[40] - 5000) + state[4];
                    // Unlike the actor rebase above, this one negates state[37] first.
                    state[37] = (-state[37] - 5000) + state[4];
                    countdownMillis = 0;
                }
            }
        }
        // Checked every tick in every screen state. The early return skips movement, so nothing
        // moves on the tick the game restarts.
        if (state[7] <= 0)
        {
            state[23] = 1;
            if (gameMode == 2)
                startGame(updateBestScore(1, state[4] / 10));
            else
                startGame(false);
            return;
        }
        // Moves by the current velocity before gravity is added below, so a jump's first tick
        // travels the full launch speed.
        setFixedPosition(state[14] + state[8], state[15] + state[9]);
        if (state[6] == 2 || state[6] == 4 || state[6] == 13)
            state[9] += 1356;
        // 160 is the ground line shared with actor landings. Only a plain jump (mode 2) returns to
        // running on landing.
        if (state[13] > 160)
        {
            state[9] = 0;
            setPixelPosition(state[12], 160);
            if (state[6] == 2)
            {
                state[6] = 1;
                sprites[35].setAnimation(0, 0, true);
            }
        }
    }

    /**
     * True when the player's current frame box overlaps the frame box of actor id, placed at the
     * actor's position.
     */
    public static final boolean isHitting(int id)
    {
        // Mode 3 never collides.
        if (state[6] == 3)
            return false;
        int i = sprites[35].getFrame(0);
        int j = sprites[36].getFrame(5 + id);
        // Both boxes are passed as left, top, right, bottom. Right and bottom are offset plus
        // width or height.
        if (rectsOverlap(sprites[35].rects[i * 4 + 0] + state[12], sprites[35].rects[i * 4 + 1] + state[13], sprites[35].rects[i * 4 + 2] + sprites[35].rects[i * 4 + 0] + state[12], sprites[35].rects[i * 4 + 3] + sprites[35].rects[i * 4 + 1] + state[13], sprites[36].rects[j * 4 + 0] + state[47 + id + 200], sprites[36].rects[j * 4 + 1] + state[47 + id + 250], sprites[36].rects[j * 4 + 2] + sprites[36].rects[j * 4 + 0] + state[47 + id + 200], sprites[36].rects[j * 4 + 3] + sprites[36].rects[j * 4 + 1] + state[47 + id + 250]))
            return true;
        return false;
    }

    /**
     * Takes positions in 1/256 px and keeps the pixel copy in state[12] and state[13] in step.
     */
    public static final void setFixedPosition(int x, int y)
    {
        state[14] = x;
        state[15] = y;
        // An arithmetic shift floors toward minus infinity. Example: 25700 gives 100, and -1 gives
        // -1.
        state[12] = state[14] >> 8;
        state[13] = state[15] >> 8;
    }

    /**
     * Takes pixel positions and rebuilds the 1/256 px copy in state[14] and state[15].
     */
    public static final void setPixelPosition(int x, int y)
    {
        state[12] = x;
        state[13] = y;
        // Any sub-pixel fraction already held in state[14] and state[15] is dropped.
        state[14] = state[12] << 8;
        state[15] = state[13] << 8;
    }

    public static Graphics mainGraphics;
    public static Image bgImage;
    public static Graphics bgGraphics;
    public static Image overlayImage;
    public static int frameCounter;
    public static int cameraY2;
    public static int focusMode;
    public static Sprite sprites[];
    public static int gameMode;
    public static boolean finished;
    public static boolean cheatMode;
    public static int cheatStep;
    public static int colorTable[];
    public static int screenState;
    public static int countdownMillis;
    public static int pressedKeys;
    public static int state[];
}
