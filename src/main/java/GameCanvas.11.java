import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in state[]. Per-object fields sit at 70 + index + offset, with offsets
 * stepping by 47, so index must stay below 47. Item slots sit at 70 + 517 + slot + offset, with
 * offsets stepping by 3.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static Graphics mainGraphics;

	public static Random random = new Random();

	public static Image overlayImage;
	public static Graphics bufferGraphics;

	public static Sprite[] sprites;

	public static boolean active;

	public static boolean gameLost;

	public static int[] colorTable;

	public static int mode;

	public static int[] columnOffsets;

	public static int[] menuAlternatives;

	public static String[] labels;

	public static int cursor;

	public static int cursorY;

	public static int level;

	public static int hitCount;

	public static int selectedIndex;

	public static int pressedKeys;

	public static int heldKeys3;

	public static int[] state;

	public static final void updateMenuState() {
		switch (state[19]) {
			case 0:
				if (state[1] == 0) {
					int pivotX = 0;
					int pivotY = 186;
					if ((pressedKeys & 0x40020) != 0) {
						state[1] = 1;
						spawnUnit(0, state[49], false);
						state[19] = 2;
						sprites[38].setAnimation(0, 3, false);
						// Launching makes state[55] positive so its countdown runs. A negative
						// state[63] is cleared.
						if (state[55] < 0) {
							state[55] = -state[55];
						}
						if (state[63] < 0) {
							state[63] = 0;
						}
					} else if ((heldKeys3 & 0x8010) != 0) {
						pivotX = -13;
						pivotY = 188;
						state[26] -= state[22];
						if (state[26] < -13) {
							state[26] = -13;
						}
						if (sprites[38].getAnimation(0) != 1) {
							sprites[38].setAnimation(0, 1, true);
						}
					} else if ((heldKeys3 & 0x10040) != 0) {
						pivotX = 13;
						pivotY = 188;
						state[26] += state[22];
						if (state[26] > 144) {
							state[26] = 144;
						}
						if (sprites[38].getAnimation(0) != 2) {
							sprites[38].setAnimation(0, 2, true);
						}
					} else if (sprites[38].getAnimation(0) != 0) {
						sprites[38].setAnimation(0, 0, true);
					}
					// The paddle spans state[26] to state[26] + 44. The pivot at +22 is its
					// centre, and x stays within -13..144.
					setObjectFields(0, 0, state[26], state[27], state[26] + 44, state[27]);
					setPixelPosition(state[26] + 22 + pivotX, pivotY, 0);
					if ((heldKeys3 & 0x8010) != 0 || (heldKeys3 & 0x10040) != 0) {
						// Speed grows by state[25] per held frame up to state[24]. A fresh move
						// restarts it at state[23].
						state[22] += state[25];
						if (state[22] > state[24]) {
							state[22] = state[24];
						}
						if (sprites[39].getAnimation(3) != 39) {
							sprites[39].setAnimation(3, 39, true);
						}
					} else if (sprites[39].getAnimation(3) != 38) {
						sprites[39].setAnimation(3, 38, true);
					}
				} else if ((heldKeys3 & 0x8010) != 0) {
					state[19] = 1;
					state[22] = state[23];
					sprites[38].setAnimation(0, 6, false);
				} else if ((heldKeys3 & 0x10040) != 0) {
					state[19] = 1;
					state[22] = state[23];
					sprites[38].setAnimation(0, 7, false);
				}
				break;
			case 1:
				if ((heldKeys3 & 0x8010) != 0) {
					state[26] -= state[22];
					if (state[26] < -13) {
						state[26] = -13;
					}
					if (sprites[38].getAnimation(0) != 6) {
						sprites[38].setAnimation(0, 6, false);
					}
				} else if ((heldKeys3 & 0x10040) != 0) {
					state[26] += state[22];
					if (state[26] > 144) {
						state[26] = 144;
					}
					if (sprites[38].getAnimation(0) != 7) {
						sprites[38].setAnimation(0, 7, false);
					}
				} else {
					state[19] = 0;
					sprites[38].setAnimation(0, 0, true);
				}
				setObjectFields(0, 0, state[26], state[27], state[26] + 44, state[27]);
				if ((heldKeys3 & 0x8010) != 0 || (heldKeys3 & 0x10040) != 0) {
					state[22] += state[25];
					if (state[22] > state[24]) {
						state[22] = state[24];
					}
				}
				break;
			case 2:
				if (sprites[38].isAnimationDone(0)) {
					state[19] = 0;
					sprites[38].setAnimation(0, 0, true);
				}
				if ((heldKeys3 & 0x8010) != 0) {
					state[19] = 1;
					state[22] = state[23];
					sprites[38].setAnimation(0, 6, false);
				} else if ((heldKeys3 & 0x10040) != 0) {
					state[19] = 1;
					state[22] = state[23];
					sprites[38].setAnimation(0, 7, false);
				}
				break;
			case 3:
				state[21]--;
				if (state[21] <= 0) {
					state[19] = 0;
					if (sprites[38].getAnimation(0) == 6) {
						state[26] = state[258];
					} else {
						// state[258] and state[352] are object 0's two x ends. The paddle is 44
						// wide, so its right-side snap is state[352] - 44.
						state[26] = state[352] - 44;
					}
					sprites[38].setAnimation(0, 0, true);
					setObjectFields(0, 0, state[26], state[27], state[26] + 44, state[27]);
				}
				break;
			case 5:
				if (sprites[38].isAnimationDone(0)) {
					state[20]--;
					if (state[20] > 0) {
						state[1] = 0;
						resetLevel();
						if (state[55] != 0) {
							state[55] = 0;
						}
						state[19] = 0;
						sprites[38].setAnimation(0, 0, true);
					}
				}
				break;
		}
		// blink while a timed power-up is active
		switch (state[28]) {
			case 2:
			case 3:
				// Flashes on for 3 frames and off for 3.
				if (state[42] % 6 < 3) {
					sprites[38].setFlash(1);
				} else {
					sprites[38].setFlash(0);
				}
				break;
		}
		if (state[20] == 1 && sprites[39].getAnimation(1) != 67) {
			sprites[39].setAnimation(1, 67, true);
		} else if (state[20] != 1 && sprites[39].getAnimation(1) != 38) {
			sprites[39].setAnimation(1, 38, true);
		}
		// state[41] guards so startGame runs only once when lives run out.
		if (state[20] <= 0 && state[41] == 0) {
			state[41] = 1;
			startGame(false);
			sprites[38].setAnimation(0, 5, true);
		}
		if (state[63] > 0) {
			state[63]--;
		}
		if (state[55] > 0) {
			state[55]--;
		}
		if (state[65] > 0) {
			state[65]--;
		}
	}

	public static final void updateSprites() {
		state[47] = 0;
		state[33] = 4;
		// Sprite slots are offset by 12 from object indices. Objects 0 to 3 are skipped.
		int spriteIdx = state[33] + 12;
		while (state[33] < state[32]) {
			if (state[70 + state[33] + 0] == 1) {
				switch (state[70 + state[33] + 47]) {
					case 2:
						if (sprites[39].getAnimation(spriteIdx) == 5 || sprites[39].getAnimation(spriteIdx) == 6) {
							if (sprites[39].isAnimationDone(spriteIdx)) {
								sprites[39].setAnimation(spriteIdx, 2 + state[70 + state[33] + 423], true);
							}
						}
						break;
					case 3:
						if (sprites[39].getAnimation(spriteIdx) == 13 || sprites[39].getAnimation(spriteIdx) == 14) {
							if (sprites[39].isAnimationDone(spriteIdx)) {
								if (state[70 + state[33] + 423] == 1) {
									if (sprites[39].getAnimation(spriteIdx) == 13) {
										// Leaving animation 13 starts at half of field 376's
										// speed, and 14 at full speed.
										state[70 + state[33] + 141] = state[70 + state[33] + 376] / 2;
									} else {
										state[70 + state[33] + 141] = state[70 + state[33] + 376];
									}
									sprites[39].setAnimation(spriteIdx, state[70 + state[33] + 141] < 0 ? 8 + state[70 + state[33] + 423] : 10 + state[70 + state[33] + 423], true);
								} else if (state[70 + state[33] + 423] == 2) {
									sprites[39].setAnimation(spriteIdx, 12, true);
								}
							}
						} else {
							// reverse at the playfield edges
							if ((state[70 + state[33] + 141] <= 0 || state[70 + state[33] + 282] + state[70 + state[33] + 141] < 175) && (state[70 + state[33] + 141] >= 0 || state[70 + state[33] + 188] + state[70 + state[33] + 141] > 0))
								;
							else {
								state[70 + state[33] + 141] = -state[70 + state[33] + 141];
								sprites[39].setAnimation(spriteIdx, state[70 + state[33] + 141] < 0 ? 8 + state[70 + state[33] + 423] : 10 + state[70 + state[33] + 423], true);
							}
							state[70 + state[33] + 188] += state[70 + state[33] + 141];
							state[70 + state[33] + 282] += state[70 + state[33] + 141];
						}
						break;
					case 4:
						if (sprites[39].getAnimation(spriteIdx) == 23 || sprites[39].getAnimation(spriteIdx) == 24) {
							if (sprites[39].isAnimationDone(spriteIdx)) {
								sprites[39].setAnimation(spriteIdx, 16 + state[70 + state[33] + 423], true);
							}
						} else if (sprites[39].getAnimation(spriteIdx) == 21 + state[70 + state[33] + 423]) {
							if (sprites[39].isAnimationDone(spriteIdx)) {
								// Finishing this animation sets state[1], which starts the camera
								// movement in updateCameraMove.
								state[1] = 1;
								sprites[39].setAnimation(spriteIdx, 19 + state[70 + state[33] + 423], false);
							}
						} else if (sprites[39].getAnimation(spriteIdx) == 19 + state[70 + state[33] + 423] && sprites[39].isAnimationDone(spriteIdx)) {
							sprites[39].setAnimation(spriteIdx, 16 + state[70 + state[33] + 423], true);
						}
						break;
					case 5:
						if (sprites[39].getAnimation(spriteIdx) == 35 || sprites[39].getAnimation(spriteIdx) == 36) {
							if (sprites[39].isAnimationDone(spriteIdx)) {
								if (state[70 + state[33] + 423] == 1) {
									if (sprites[39].getAnimation(spriteIdx) == 35) {
										state[70 + state[33] + 141] = state[70 + state[33] + 376] / 2;
									} else {
										state[70 + state[33] + 141] = state[70 + state[33] + 376];
									}
									sprites[39].setAnimation(spriteIdx, state[70 + state[33] + 141] < 0 ? 26 + state[70 + state[33] + 423] : 28 + state[70 + state[33] + 423], true);
								} else if (state[70 + state[33] + 423] == 2) {
									sprites[39].setAnimation(spriteIdx, 30, true);
								}
							}
						} else if (sprites[39].getAnimation(spriteIdx) == 33 + state[70 + state[33] + 423]) {
							if (sprites[39].isAnimationDone(spriteIdx)) {
								state[1] = 1;
								sprites[39].setAnimation(spriteIdx, 31 + state[70 + state[33] + 423], false);
							}
						} else if (sprites[39].getAnimation(spriteIdx) == 31 + state[70 + state[33] + 423]) {
							if (sprites[39].isAnimationDone(spriteIdx)) {
								state[70 + state[33] + 141] = state[70 + state[33] + 376];
								sprites[39].setAnimation(spriteIdx, state[70 + state[33] + 141] < 0 ? 26 + state[70 + state[33] + 423] : 28 + state[70 + state[33] + 423], true);
							}
						} else {
							// reverse at the playfield edges
							if ((state[70 + state[33] + 141] <= 0 || state[70 + state[33] + 282] + state[70 + state[33] + 141] < 175) && (state[70 + state[33] + 141] >= 0 || state[70 + state[33] + 188] + state[70 + state[33] + 141] > 0))
								;
							else {
								state[70 + state[33] + 141] = -state[70 + state[33] + 141];
								sprites[39].setAnimation(spriteIdx, state[70 + state[33] + 141] < 0 ? 26 + state[70 + state[33] + 423] : 28 + state[70 + state[33] + 423], true);
							}
							state[70 + state[33] + 188] += state[70 + state[33] + 141];
							state[70 + state[33] + 282] += state[70 + state[33] + 141];
						}
						break;
				}
			} else if (state[70 + state[33] + 0] == 2) {
				// Hit objects return to animation 1 once their hit animation ends.
				if (sprites[39].getAnimation(spriteIdx) == 5 + state[70 + state[33] + 423] || sprites[39].getAnimation(spriteIdx) == 13 + state[70 + state[33] + 423] || sprites[39].getAnimation(spriteIdx) == 23 + state[70 + state[33] + 423] || sprites[39].getAnimation(spriteIdx) == 35 + state[70 + state[33] + 423]) {
					if (sprites[39].isAnimationDone(spriteIdx)) {
						sprites[39].setAnimation(spriteIdx, 1, true);
					}
				}
			}
			if (state[70 + state[33] + 94] > 0) {
				state[47] += state[70 + state[33] + 94];
			}
			state[33]++;
			spriteIdx++;
		}
		// Same one-time guard when state[40] reaches zero through dropItemFromSlot.
		if (state[40] <= 0 && state[41] == 0) {
			state[41] = 1;
			startGame(true);
		}
	}

	public static final void updateQueue() {
		if (state[45] == 0) {
			return;
		}
		state[33] = state[43];
		int spriteIdx = state[33] + 12;
		// Releases a unit while state[44] * state[46] > 4 * state[47]. For example, 2 * 10 = 20
		// allows a release while the summed field-94 total from updateSprites is at most 4.
		if (state[44] * state[46] > state[47] * 4) {
			state[44]--;
			int j;
			// pick a random slot that is still idle
			do {
				// The mask keeps nextInt non-negative before %, giving a slot of 0 to 2. At least
				// one of the three slots must be idle, or this loop never ends.
				j = 0 + ((random.nextInt() & 0x7fffffff) % 3);
			} while (state[70 + state[33] + j + 376] != 0);
			state[70 + state[33] + j + 376] = 1;
		}
		while (state[33] < state[43] + 3) {
			int j = state[33] - state[43];
			switch (state[70 + state[33] + 376]) {
				case 0:
					if (state[16] < state[70 + state[33] + 235] - 30) {
						// Each slot owns five animations starting at 44 + j * 5. The choice
						// follows state[16] with a ±30 dead zone.
						if (sprites[39].getAnimation(spriteIdx) != 46 + j * 5) {
							sprites[39].setAnimation(spriteIdx, 46 + j * 5, true);
						}
					} else if (state[16] > state[70 + state[33] + 235] + 30) {
						if (sprites[39].getAnimation(spriteIdx) != 44 + j * 5) {
							sprites[39].setAnimation(spriteIdx, 44 + j * 5, true);
						}
					} else if (sprites[39].getAnimation(spriteIdx) != 45 + j * 5) {
						sprites[39].setAnimation(spriteIdx, 45 + j * 5, true);
					}
					break;
				case 1:
					boolean flag = false;
					for (int k = 0; k < 3; k++) {
						// A slot waits in state 1 while any slot in state 3 has field 188 below
						// 50.
						if (state[70 + state[43] + k + 376] == 3 && state[70 + state[43] + k + 188] < 50) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						state[70 + state[33] + 376] = 2;
						sprites[39].setAnimation(spriteIdx, 47 + j * 5, false);
					}
					break;
				case 2:
					if (sprites[39].getAnimation(spriteIdx) == 47 + j * 5) {
						if (sprites[39].isAnimationDone(spriteIdx)) {
							sprites[39].setAnimation(spriteIdx, 48 + j * 5, true);
						}
						break;
					}
					// Within 2 pixels of state[45], the unit snaps onto it and becomes active with
					// speed 2.
					if (Math.abs(state[70 + state[33] + 235] - state[45]) <= 2) {
						state[70 + state[33] + 376] = 3;
						state[70 + state[33] + 235] = state[70 + state[33] + 329] = state[45];
						state[70 + state[33] + 141] = 2;
						state[70 + state[33] + 0] = 1;
						break;
					}
					state[70 + state[33] + 235] += state[70 + state[33] + 141];
					state[70 + state[33] + 329] = state[70 + state[33] + 235];
					break;
				case 3:
					state[70 + state[33] + 188] += state[70 + state[33] + 141];
					state[70 + state[33] + 282] += state[70 + state[33] + 141];
					break;
				case 4:
					state[70 + state[33] + 376] = 3;
					state[70 + state[33] + 188] += state[70 + state[33] + 141];
					state[70 + state[33] + 282] += state[70 + state[33] + 141];
					break;
			}
			state[33]++;
			spriteIdx++;
		}
	}

	public static final void updateCameraMove() {
		switch (state[1]) {
			case 1:
				pushHistory(true);
				state[6] = state[4];
				while (state[6] > 0) {
					state[37] = 0;
					state[9] = state[10] = 0;
					state[36] = -1;
					state[7] = state[12];
					state[8] = state[13];
					// Positions state[12] and state[13] carry 8 fraction bits. The product is
					// scaled down by 4096, and the cosine comes from getSine(90 - angle). The
					// vertical step is negated because screen y grows downward.
					state[12] += clampToRange(state[6] * getSine(state[3])) >> 12;
					state[13] += clampToRange(-state[6] * getSine(90 - state[3])) >> 12;
					if (state[68] == 1) {
						// state[6] >> 8 turns the remaining step into pixels. If that reaches the
						// homing target, the position snaps to the target's centre and homing
						// ends.
						if (state[6] >> 8 >= approxDistance(state[15], state[16], (state[70 + state[69] + 188] + state[70 + state[69] + 282]) / 2, state[70 + state[69] + 235])) {
							state[12] = (state[70 + state[69] + 188] + state[70 + state[69] + 282]) / 2 << 8;
							state[13] = state[70 + state[69] + 235] << 8;
							state[68] = 0;
						}
					}
					// find the nearest segment crossed during this step
					for (state[33] = 0; state[33] < state[32]; state[33]++) {
						// Bit i of state[38] excludes object i from hits. This only works while
						// state[32] stays at or below 32, since 1 << i wraps past bit 31.
						if (state[70 + state[33] + 0] == 1 && (state[38] & (1 << state[33])) == 0 && boundsOverlap(state[33])) {
							int ax = state[70 + state[33] + 188];
							int ay = state[70 + state[33] + 235];
							int bx = state[70 + state[33] + 282];
							int by = state[70 + state[33] + 329];
							int cx = state[7] >> 8;
							int cy = state[8] >> 8;
							int dx = state[12] >> 8;
							int dy = state[13] >> 8;
							// The crossing point must lie inside both segments' bounding boxes: x
							// between max(min(ax,bx), min(cx,dx)) and min(max(ax,bx), max(cx,dx)),
							// and the same for y.
							if (intersectLines(ax, ay, bx, by, cx, cy, dx, dy) && state[34] >= ((ax < bx ? ax : bx) > (cx < dx ? cx : dx) ? ax < bx ? ax : bx : cx < dx ? cx : dx) && state[34] <= ((ax > bx ? ax : bx) < (cx > dx ? cx : dx) ? ax > bx ? ax : bx : cx > dx ? cx : dx) && state[35] >= ((ay < by ? ay : by) > (cy < dy ? cy : dy) ? ay < by ? ay : by : cy < dy ? cy : dy) && state[35] <= ((ay > by ? ay : by) < (cy > dy ? cy : dy) ? ay > by ? ay : by : cy > dy ? cy : dy)) {
								int dist = approxDistance(cx, cy, state[34], state[35]);
								// state[36] == -1 means nothing has been hit yet in this step.
								// Otherwise only a strictly nearer hit replaces it.
								if (state[36] == -1 || (state[36] != -1 && dist < state[11])) {
									state[36] = state[33];
									state[9] = state[34];
									state[10] = state[35];
									state[11] = dist;
								}
							}
						}
					}
					if (state[36] < 0) {
						state[6] = 0;
					} else {
						checkCollisions();
						// The distance already travelled is removed in the same 8-fraction-bit
						// units before the bounce.
						state[6] -= state[11] << 8;
						bounceAngle(state[36]);
						state[12] = state[9] << 8;
						state[13] = state[10] << 8;
						// A false result stops the rest of this step's travel.
						if (!updateUnit(state[36])) {
							break;
						}
					}
				}
				// state[5] is vertical speed, reduced by 512 each frame. On landing, height is
				// held at 0 and speed reloads from state[56].
				state[14] += state[5];
				state[5] -= 512;
				if (state[14] <= 0) {
					state[14] = 0;
					state[5] = state[56];
				}
				setFixedPosition(state[12], state[13], state[14]);
				// Keeps x inside 1..174, the same 175-wide field used for the edge reversal.
				if (state[15] <= 0) {
					state[15] = 1;
				} else if (state[15] >= 175) {
					state[15] = 174;
				}
				setPixelPosition(state[15], state[16], state[17]);
				if (state[68] == 1) {
					state[3] = angleBetween(state[15], -state[16], (state[70 + state[69] + 188] + state[70 + state[69] + 282]) / 2, -state[70 + state[69] + 235]);
				}
				// Dropping more than 40 below state[305] starts the loss animation exactly once,
				// because state[19] becomes 5.
				if (state[19] != 5 && state[16] > state[305] + 40) {
					state[19] = 5;
					sprites[38].setAnimation(0, 5, false);
					playSound(-1, 0);
				}
				break;
			default:
				pushHistory(false);
				break;
		}
	}

	// --- Falling item update ---

	public static final void updateFallingItems() {
		for (int slot = 0; slot < 3; slot++) {
			if (state[70 + slot + 517 + 0] == 1) {
				// Caught when the item crosses object 0's y (state[305]) during this frame's fall
				// and its x lies between object 0's ends. Testing the crossing stops a 5-pixel
				// step from skipping the line.
				if (state[70 + slot + 517 + 9] < state[305] && state[70 + slot + 517 + 9] + state[70 + slot + 517 + 12] >= state[305] && state[70 + slot + 517 + 6] >= state[258] && state[70 + slot + 517 + 6] <= state[352]) {
					state[70 + slot + 517 + 0] = 0;
					// For example, type 1 gives 169.
					state[62] = 169 + state[70 + slot + 517 + 3] - 1;
					state[63] = 30;
					if (state[70 + slot + 517 + 3] == 1) {
						state[20]++;
					} else {
						state[28] = state[70 + slot + 517 + 3];
						if (state[70 + slot + 517 + 3] == 3) {
							playSound(20, 0);
						}
					}
				} else {
					state[70 + slot + 517 + 9] += state[70 + slot + 517 + 12];
					// Items more than 40 below the paddle line are discarded.
					if (state[70 + slot + 517 + 9] > state[305] + 40) {
						state[70 + slot + 517 + 0] = 0;
					}
				}
			}
		}
	}

	// --- Item drop ---

	public static final void dropItemFromSlot(int i) {
		state[40]--;
		state[70 + i + 0] = 2;
		// Bit state[31] of state[66] decides whether this drop spawns an item. state[31] counts
		// drops, so only the first 32 can match.
		if ((state[66] & (1 << state[31])) != 0) {
			for (int j = 0; j < 3; j++) {
				if (state[70 + j + 517 + 0] == 0) {
					state[70 + j + 517 + 0] = 1;
					state[70 + j + 517 + 3] = randomSetBit(state[67]);
					// The chosen type's bit is cleared, so each type drops at most once.
					state[67] &= ~(1 << state[70 + j + 517 + 3]);
					state[70 + j + 517 + 6] = (state[70 + i + 188] + state[70 + i + 282]) / 2;
					state[70 + j + 517 + 9] = state[70 + i + 235];
					state[70 + j + 517 + 12] = 5;
					// Item slot j draws on sprite slot 5 + j, using animation 41 + type - 1.
					sprites[39].setAnimation(5 + j, 41 + state[70 + j + 517 + 3] - 1, true);
					break;
				}
			}
		}
		state[31]++;
	}

	public static final void resetLevel() {
		setPixelPosition(state[26] + 22, 186, 0);
		sprites[39].setAnimation(3, 38, true);
		// Bit 0 excludes object 0, the paddle, from the first collision search.
		state[38] = 1;
		state[37] = 0;
		state[28] = 0;
		state[18] = 0;
		sprites[38].setFlash(0);
		layoutSlots();
	}

}
