import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static final int DIR_INVALID = -1;
	private static final int DIR_LEFT = 4;
	private static final int DIR_UP = 1;
	private static final int DIR_RIGHT = 8;
	private static final int DIR_DOWN = 2;
	private static final int DIR_ALL = 15;

	private static final int TYPE_NONE = 0;
	private static final int TYPE_PLAYER = 1;
	private static final int TYPE_COIN = 3;
	private static final int TYPE_ENEMY = 4;

	private static final int SPRITE_PLAYER = 27;
	private static final int SPRITE_ITEMS = 28;

	private static final int STATE_TILE_W = 1;
	private static final int STATE_TILE_H = 2;
	private static final int STATE_LEVEL_W = 3;
	private static final int STATE_LEVEL_H = 4;
	private static final int STATE_FREEZE_TIME = 13;
	private static final int STATE_JUMP_CHANCE = 14;
	private static final int STATE_OBJECT_ACTIVE = 18;
	private static final int STATE_OBJECT_DIR = 19;
	private static final int STATE_OBJECT_X = 20;
	private static final int STATE_OBJECT_Y = 21;
	private static final int STATE_BLINK_TIME = 30;
	private static final int STATE_LEVEL_X = 31;
	private static final int STATE_LEVEL_Y = 32;
	private static final int STATE_PLAYER_INDEX = 34;
	private static final int STATE_COIN_LIST = 37;
	private static final int STATE_SAVED_STATUS = 38;
	private static final int STATE_SAVED_SEQUENCE = 39;
	private static final int STATE_LAST_COIN_INDEX = 40;
	private static final int STATE_RELEASED_COIN = 41;
	private static final int STATE_HIT_X = 42;
	private static final int STATE_HIT_Y = 43;
	private static final int STATE_COIN_POSITIONS = 950;

	// Each of the 13 actors takes 8 ints: type, status, kind, direction, x, y, speed, animation.
	private static final int STATE_ACTORS_LIST = 966;
	private static final int ACTOR_TYPE = 0;
	private static final int ACTOR_STATUS = 1;
	private static final int ACTOR_KIND = 2;
	private static final int ACTOR_DIR = 3;
	private static final int ACTOR_X = 4;
	private static final int ACTOR_Y = 5;
	private static final int ACTOR_SPEED = 6;
	private static final int ACTOR_ANIM = 7;

	public static Graphics mainGraphics;

	public static Random random = new Random();

	public static Image bgImage;
	public static Graphics bgGraphics;
	public static Image overlayImage;

	public static int frameCounter;
	public static int counterI;

	public static int[] tileFlags;
	public static int[] iconWidths;
	public static int[] keyMasksA;

	public static int cachedHealth;

	public static byte[][] levelData;
	public static Sprite[] sprites;
	public static String[] texts;
	public static byte[][][] animationData;
	public static int[][] intBlocks;

	public static int levelIndex;

	public static int counterF;

	public static boolean filterFlag;
	public static boolean forceRedraw;
	public static boolean drawn;

	public static int counterN2;

	public static int lives;

	public static int[] laneOffsets;

	public static byte currentStage;
	public static boolean isPaused;
	public static boolean dirty;
	public static int pressedKeys;
	public static int[] state;

	/**
	 * The hit box depends on the object's orientation: half sizes 7x13 when vertical, 16x9
	 * otherwise. Edges are excluded.
	 */
	public static final boolean isNearTarget(int x, int y) {
		if (state[STATE_OBJECT_ACTIVE] == 0) {
			return false;
		}
		int halfW, halfH;
		if (state[STATE_OBJECT_DIR] == DIR_UP || state[STATE_OBJECT_DIR] == DIR_DOWN) {
			halfW = 7;
			halfH = 13;
		} else {
			halfW = 16;
			halfH = 9;
		}
		if (Math.abs(x - state[STATE_OBJECT_X]) < halfW && Math.abs(y - state[STATE_OBJECT_Y]) < halfH) {
			return true;
		}
		return false;
	}
	/**
	 * Keeps the animation group (a multiple of 4) and replaces the low two bits with the direction
	 * index. Example: sequence 6 with RIGHT gives 4 + 3 = 7.
	 */
	public static final int combineBits(int bits, int dir) {
		return (bits >> 2 << 2) + bitToIndex(dir);
	}
	/**
	 * The 0..3 result is added to an animation group base (0, 4, 8, 12, 16, 22), so this order
	 * must match the sprite sequences. Non-direction values give -1.
	 */
	public static final int bitToIndex(int bit) {
		if (bit == DIR_UP) {
			return 0;
		} else if (bit == DIR_DOWN) {
			return 1;
		} else if (bit == DIR_LEFT) {
			return 2;
		} else if (bit == DIR_RIGHT) {
			return 3;
		}
		return -1;
	}
	/**
	 * The first matching group wins: up, down, left, right. With no key held, dir is returned
	 * unchanged.
	 */
	public static final int resolveDirection(int dir) {
		int result = dir;
		// key bits held for each direction
		if ((pressedKeys & 0x4004) != 0) {
			result = DIR_UP;
		} else if ((pressedKeys & 0x20100) != 0) {
			result = DIR_DOWN;
		} else if ((pressedKeys & 0x8010) != 0) {
			result = DIR_LEFT;
		} else if ((pressedKeys & 0x10040) != 0) {
			result = DIR_RIGHT;
		}
		return result;
	}
	/**
	 * Coin slots are bits 0..3 of STATE_COIN_LIST, with x,y pairs from STATE_COIN_POSITIONS.
	 * Contact is a Manhattan distance under 6. STATE_RELEASED_COIN latches, so standing on a coin
	 * triggers once; it clears only when no coin is touched.
	 */
	public static final void checkPickup() {

		int found = 0;
		for (int i = 0; i < 4; i++) {

			if ((state[STATE_COIN_LIST] & 1 << i) == 0) {
				continue;
			}
			if (Math.abs(state[STATE_COIN_POSITIONS + i * 2 + 0]
					- state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_X]) + Math
							.abs(state[STATE_COIN_POSITIONS + i * 2 + 1]
									- state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_Y]) < 6) {
				found = 1;
				if (state[STATE_RELEASED_COIN] == 0) {

					// The player's status and sequence are saved before status 7 and animation 33
					// replace them.
					state[STATE_SAVED_STATUS] = state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS];

					state[STATE_SAVED_SEQUENCE] = sprites[SPRITE_PLAYER]
							.getSequence(state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_ANIM]);

					state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] = 7;

					sprites[SPRITE_PLAYER].play(
							state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_ANIM], 33, false);

					int remaining = state[STATE_COIN_LIST] & ~(1 << i);
					state[STATE_LAST_COIN_INDEX] = randomSetBit((long) remaining);
					state[STATE_RELEASED_COIN] = 1;
					playSound(-1, 0);
				}
				break;
			}

		}

		if (found == 0) {
			state[STATE_RELEASED_COIN] = 0;
		}
	}
	public static final void drawPickups(Graphics g, int x, int y) {
		for (int i = 0; i < 4; i++) {

			if ((state[STATE_COIN_LIST] & 1 << i) == 0) {
				continue;
			}
			sprites[SPRITE_ITEMS].drawFrame(g, 4 + i,
					state[STATE_LEVEL_X] + state[STATE_COIN_POSITIONS + i * 2 + 0] + x,
					state[STATE_LEVEL_Y] + state[STATE_COIN_POSITIONS + i * 2 + 1] + y, 0, 0, 0);
			sprites[SPRITE_ITEMS].setDirty(4 + i, dirty);
		}
	}
	/**
	 * Only visible coin actors (status 2) are checked, and at most one is taken per call. Taking
	 * one sets player status 4 and a freeze time of 150. Animation and sound are offset by the
	 * coin's kind.
	 */
	public static final void tryCatchNearby() {
		for (int i = 0; i < 13; i++) {

			if ((state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] != TYPE_COIN)
					|| (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] != 2)) {
				continue;
			}
			if (Math.abs(state[STATE_ACTORS_LIST + i * 8 + ACTOR_X]
					- state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_X]) + Math
							.abs(state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y]
									- state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_Y]) < 6) {
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 1;

				sprites[SPRITE_PLAYER].play(
						state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_ANIM],
						(28 + state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]), false);

				state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] = 4;
				state[STATE_FREEZE_TIME] = 150;

				playSound((19 + state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]), 0);
				return;
			}

		}
	}
	public static final void updateActors() {
		for (int i = 0; i < 13; i++) {
			if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] != TYPE_ENEMY) {
				continue;
			}
			int spriteIndex = getSpriteSlot(state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]);
			int tileX = state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] / state[STATE_TILE_W];
			int tileY = state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] / state[STATE_TILE_H];
			if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 3) {

				if (sprites[spriteIndex]
						.isFinished(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM])) {
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 2;

					state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR] = pickRandomDirection(
							getFreeDirections(tileX, tileY, true, false));
					sprites[spriteIndex].play(
							state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
							(state[STATE_FREEZE_TIME] > 0 ? 4 : 0) + bitToIndex(
									state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]),
							true);
				}
				continue;

			} else if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 2) {

				// Contact with the object takes priority over contact with the player; either one
				// ends this actor's turn.
				if (tryEnterAlert(spriteIndex, i)) {
					continue;
				}
				if (tryApproach(spriteIndex, i)) {
					continue;
				}

				boolean isAttackFrame = (state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND] == 2
						&& sprites[spriteIndex]
								.getSequence(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]) >= 22
						&& sprites[spriteIndex]
								.getSequence(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]) <= 25);

				int moveSpeed = state[STATE_ACTORS_LIST + i * 8 + ACTOR_SPEED];
				// Enemies move at half speed while the player's status is 6 or 4.
				if (state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] == 6
						|| state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] == 4) {
					moveSpeed >>= 1;
				}

				// Kind 2 in jump sequences 22..25 waits until the jump finishes, then moves one
				// whole tile (tile height when vertical, tile width when horizontal) over the
				// wall. It still takes the normal step below.
				if (isAttackFrame) {
					if (sprites[31]
							.isFinished(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM])) {
						sprites[spriteIndex].play(
								state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
								0 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]),
								true);
						moveActor(
								i,
								state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR] != DIR_LEFT
										&& state[STATE_ACTORS_LIST + i * 8
												+ ACTOR_DIR] != DIR_RIGHT
										? state[STATE_TILE_H]
										: state[STATE_TILE_W]);
					}
				} else if (isCentered(state[STATE_ACTORS_LIST + i * 8 + ACTOR_X],
						state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y], moveSpeed)) {
					// Direction choice happens only at tile centres. Kind 2 rolls 0..100 against
					// STATE_JUMP_CHANCE to also allow exits beyond a single wall. Kind 0 will not
					// reverse while another exit exists.
					int dirMask;
					if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND] == 2
							&& (random.nextInt() & 0x7FFFFFFF) % 101 + 0 < state[STATE_JUMP_CHANCE]) {
						dirMask = getFreeDirections(tileX, tileY, true, true);
					} else {
						dirMask = getFreeDirections(tileX, tileY, true, false);

						if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND] == 0
								&& countBits(dirMask) > 1) {
							dirMask &= ~oppositeDirection(
									state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]);
						}
					}
					int directionMask;
					if (countBits(dirMask) == 1) {
						directionMask = dirMask;
					} else {
						// While STATE_BLINK_TIME is 0 or more every exit is allowed. Otherwise
						// enemies chase the player, or flee when the player's status is 4. If the
						// filter leaves no exit, any free exit is used.
						int filter;
						if (state[STATE_BLINK_TIME] >= 0) {
							filter = DIR_ALL;
						} else {
							filter = chooseDirectionTowards(state[STATE_ACTORS_LIST + i * 8 + ACTOR_X],
									state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y],
									state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_X],
									state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_Y],
									state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] == 4);
						}
						if ((dirMask & filter) != 0) {
							directionMask = dirMask & filter;
						} else {
							directionMask = dirMask;
						}
					}
					int dir = pickRandomDirection(directionMask);
					// The blocked test ignores borders. Every free exit already passed the
					// stricter border test, so it can only be true for a direction taken from the
					// two-step mask. That makes a kind-2 actor start its jump.
					setActorDirection(dir, i, isBlocked(tileX, tileY, dir, false, false));
				}
				moveActor(i, moveSpeed);
				refreshActorSprite(i);
				continue;

			} else if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 4) {

				if (sprites[spriteIndex]
						.isFinished(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM])) {
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 2;

					sprites[spriteIndex].play(
							state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
							0 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]),
							true);
					resetPickupState();
				}
				continue;

			} else if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 5
					|| state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 6) {

				// Knocked-back enemies move 8 times their speed only while showing sequences
				// 16..19.
				if (sprites[spriteIndex].getSequence(
						state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]) >= 16
						&& sprites[spriteIndex].getSequence(
								state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]) <= 19) {
					moveActor(i, state[STATE_ACTORS_LIST + i * 8 + ACTOR_SPEED] << 3);
				}
				if (sprites[spriteIndex].isFinished(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM])) {
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 1;
					state[17] = state[16] >> 2;
				}
			}
		}
	}
	/**
	 * The frightened groups (4 for player status 4, 8 for status 6) are started only when not
	 * already showing, so a running loop is not restarted. A negative freeze time leaves the
	 * animation as it is.
	 */
	public static final void refreshActorSprite(int i) {
		int spriteIndex = getSpriteSlot(state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]);
		int frame = sprites[spriteIndex].getSequence(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]);
		if (state[STATE_FREEZE_TIME] > 0) {
			if (state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] == 4
					&& (frame < 4 || frame > 7)) {
				sprites[spriteIndex].play(
						state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
						4 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), true);
			} else if (state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS]
					== 6 && (frame < 8 || frame > 11)) {
				sprites[spriteIndex].play(
						state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
						8 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), true);
			}
		} else if (state[STATE_FREEZE_TIME] == 0) {
			sprites[spriteIndex].play(
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
					0 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), true);
		}
	}
	public static final boolean tryEnterAlert(int spriteIndex, int i) {
		if (isNearTarget(state[STATE_ACTORS_LIST + i * 8 + ACTOR_X],
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y])) {

			state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 6;

			sprites[spriteIndex].play(
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
					12 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), false);
			return true;
		}
		return false;
	}
	/**
	 * Contact is a Manhattan distance under 6. If the player's status is 4 or 5 the enemy is
	 * knocked back in the player's direction (status 5). Otherwise, if canCatchPlayer allows it,
	 * the enemy snaps to the player's tile and the player becomes status 8.
	 */
	public static final boolean tryApproach(int spriteIndex, int i) {
		if (Math.abs(state[STATE_ACTORS_LIST + i * 8 + ACTOR_X]
				- state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_X]) + Math
						.abs(state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y]
								- state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_Y]) < 6) {
			if (state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] == 4
					|| state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] == 5) {

				state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 5;
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR] = state[STATE_ACTORS_LIST
						+ state[STATE_PLAYER_INDEX] * 8 + ACTOR_DIR];

				sprites[spriteIndex].play(
						state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
						(state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8
								+ ACTOR_STATUS] == 4
										? 16
										: 12)
								+ bitToIndex(
										state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]),
						false);
				if (state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8
						+ ACTOR_STATUS] == 4) {

					state[STATE_HIT_X] = state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8
							+ ACTOR_X];
					state[STATE_HIT_Y] = state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8
							+ ACTOR_Y];
					sprites[SPRITE_PLAYER].play(1, 35, false);
					playSound(18, 0);
				}
				return true;

			} else if (canCatchPlayer(false)) {

				state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 4;
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] = state[STATE_ACTORS_LIST
						+ state[STATE_PLAYER_INDEX] * 8 + ACTOR_X];
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] = state[STATE_ACTORS_LIST
						+ state[STATE_PLAYER_INDEX] * 8 + ACTOR_Y];

				snapActorPosition(false, i);

				sprites[spriteIndex].play(
						state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], 21,
						false);

				state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] = 8;

				sprites[SPRITE_PLAYER]
						.play(
								state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_ANIM],
								24,
								false);
				playSound(30, 0);
				return true;

			}
		}
		return false;
	}
	/**
	 * Any direction value other than UP, DOWN or LEFT, DIR_INVALID included, moves right.
	 */
	public static final void moveActor(int idx, int distance) {
		if (state[STATE_ACTORS_LIST + idx * 8 + ACTOR_DIR] == DIR_UP) {
			state[STATE_ACTORS_LIST + idx * 8 + ACTOR_Y] -= distance;
		} else if (state[STATE_ACTORS_LIST + idx * 8 + ACTOR_DIR] == DIR_DOWN) {
			state[STATE_ACTORS_LIST + idx * 8 + ACTOR_Y] += distance;
		} else if (state[STATE_ACTORS_LIST + idx * 8 + ACTOR_DIR] == DIR_LEFT) {
			state[STATE_ACTORS_LIST + idx * 8 + ACTOR_X] -= distance;
		} else {
			state[STATE_ACTORS_LIST + idx * 8 + ACTOR_X] += distance;
		}
	}
	/**
	 * Exchange sort of the 13 eight-int records by ascending Y, giving back-to-front draw order.
	 * Records move, so STATE_PLAYER_INDEX is looked up again; any actor index held from before is
	 * stale. With no player the old index stays.
	 */
	public static final void sortActorsByY() {

		for (int i = 0; i < 13; i++) {
			for (int j = i + 1; j < 13; j++) {
				if (state[STATE_ACTORS_LIST + j * 8 + ACTOR_Y] < state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y]) {
					for (int s = 0; s < 8; s++) {
						swapActorFields(i, j, s);
					}
				}
			}
		}

		for (int i = 0; i < 13; i++) {
			if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] == TYPE_PLAYER) {
				state[STATE_PLAYER_INDEX] = i;
				return;
			}
		}
	}
	public static final void swapActorFields(int first, int second, int field) {
		int temp = state[STATE_ACTORS_LIST + first * 8 + field];
		state[STATE_ACTORS_LIST + first * 8 + field] = state[STATE_ACTORS_LIST + second * 8 + field];
		state[STATE_ACTORS_LIST + second * 8 + field] = temp;
	}

	/**
	 * Knocked-back enemies (status 5 or 6) and a caught player (status 8) are drawn before the
	 * depth-sorted pass, so everything else appears over them.
	 */
	public static final void drawActors(Graphics g, int scrollX, int scrollY) {
		for (int i = 0; i < 13; i++) {
			if ((state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] == TYPE_ENEMY) && ((state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 5) || (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 6))) {
				int spriteIndex = getSpriteSlot(state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]);
				sprites[spriteIndex].drawFrame(g, state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
				sprites[spriteIndex].setDirty(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], dirty);
			} else if (((state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] == TYPE_PLAYER) && (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 8))) {
				sprites[SPRITE_PLAYER].drawFrame(g, state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
				sprites[SPRITE_PLAYER].setDirty(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], dirty);
			}
		}
	}

	/**
	 * Draws actors with beginY < y <= endY. A beginY of -1 includes y = 0.
	 */
	public static final void drawActorRange(Graphics g, int beginY, int endY, int scrollX, int scrollY) {
		for (int i = 0; i < 13; i++) {
			if ((state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] > beginY) && (state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] <= endY)) {
				if (((state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] == TYPE_ENEMY) && (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] >= 2) && (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] <= 4))) {
					sprites[SPRITE_ITEMS].drawShadow(g, 41, state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
					int spriteIndex = getSpriteSlot(state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]);
					sprites[spriteIndex].drawFrame(g, state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
					sprites[spriteIndex].setDirty(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], dirty);
				} else if (((state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] == TYPE_PLAYER) && (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] != 8))) {
					// While STATE_BLINK_TIME is 0 or more the player shows 2 frames out of every
					// 4, unless state[0] is 2.
					if ((state[STATE_BLINK_TIME] < 0) || (state[STATE_BLINK_TIME] % 4 < 2) || (state[0] == 2)) {
						sprites[SPRITE_PLAYER].drawFrame(g, state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
						sprites[SPRITE_PLAYER].setDirty(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], dirty);
					}
				} else if ((state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] == TYPE_COIN) && (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 2)) {
					sprites[SPRITE_ITEMS].drawFrame(g, state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
					sprites[SPRITE_ITEMS].setDirty(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], dirty);
				}
			}
		}
	}
	/**
	 * The object is drawn between the actors above and below its Y, so it overlaps them correctly.
	 */
	public static final void drawScene(Graphics g, int scrollX, int scrollY) {
		sortActorsByY();
		drawActors(g, scrollX, scrollY);

		if (state[STATE_OBJECT_ACTIVE] == 0) {
			drawActorRange(g, -1, state[STATE_TILE_H] * state[STATE_LEVEL_H], scrollX, scrollY);
		} else {
			drawActorRange(g, -1, state[STATE_OBJECT_Y], scrollX, scrollY);
			sprites[SPRITE_ITEMS].drawFrame(g, 2, state[STATE_LEVEL_X] + state[STATE_OBJECT_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_OBJECT_Y] + scrollY, 0, 0, 0);
			sprites[SPRITE_ITEMS].setDirty(2, dirty);
			drawActorRange(g, state[STATE_OBJECT_Y], state[STATE_TILE_H] * state[STATE_LEVEL_H], scrollX, scrollY);
		}
	}
	/**
	 * TYPE_NONE matches any status, so it finds a free slot. Other types must have status 1.
	 * Returns -1 if nothing matches.
	 */
	public static final int findActorIndex(int type) {
		for (int i = 0; i < 13; i++) {
			if ((state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] == type) && ((type == TYPE_NONE) || (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 1))) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Kinds 0..2 map to sprite slots 29..31; any other kind gives -1.
	 */
	public static final int getSpriteSlot(int kind) {
		int s;
		if (kind == 0) {
			s = 29;
		} else if (kind == 1) {
			s = 30;
		} else if (kind == 2) {
			s = 31;
		} else {
			s = -1;
			System.out.println("----------Girl Error!---------");
		}
		return s;
	}
	/**
	 * A kind-2 actor facing a blocked cell always restarts the one-shot jump sequence
	 * 22+direction. Other actors only react when the direction changes: they snap to the tile
	 * centre and keep their animation group, swapping only the direction slot.
	 */
	public static final void setActorDirection(int dir, int i, boolean blocked) {
		if ((state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND] == 2) && blocked) {
			state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR] = dir;
			snapActorPosition(false, i);
			sprites[31].play(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], 22 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), false);
		} else {
			if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR] != dir) {
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR] = dir;
				snapActorPosition(false, i);
				int spriteIndex = getSpriteSlot(state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]);
				int frame = sprites[spriteIndex].getSequence(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]);
				sprites[spriteIndex].play(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], combineBits(frame, state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), true);
			}
		}
	}
	/**
	 * Non-direction values give 0, which leaves a mask unchanged when used as &~.
	 */
	public static final int oppositeDirection(int dir) {
		if (dir == DIR_UP) {
			return DIR_DOWN;
		} else if (dir == DIR_DOWN) {
			return DIR_UP;
		} else if (dir == DIR_LEFT) {
			return DIR_RIGHT;
		} else if (dir == DIR_RIGHT) {
			return DIR_LEFT;
		}
		return 0;
	}
	/**
	 * Returns one set bit of dirMask, chosen uniformly, scanning UP, DOWN, LEFT, RIGHT in that
	 * order. dirMask must have at least one of the low 4 bits set, since a count of 0 makes the
	 * modulo divide by zero. Masking with 0x7FFFFFFF keeps the roll non-negative.
	 */
	public static final int pickRandomDirection(int dirMask) {
		int count = countBits(dirMask);
		int rnd = (random.nextInt() & 0x7FFFFFFF) % (count - 1 - 0 + 1) + 0;
		int index = -1;
		for (int d = 0; d < 4; d++) {
			int bit = 1 << d;
			if ((bit & dirMask) != 0) {
				index++;
				if (index == rnd) {
					return bit;
				}
			}
		}
		return DIR_INVALID;
	}
	/**
	 * True when both coordinates are within spd of the tile centre. The window is as wide as one
	 * step, so a moving actor cannot pass the centre unseen. Example: tile 16, spd 2 accepts x %
	 * 16 of 7, 8 or 9.
	 */
	public static final boolean isCentered(int x, int y, int spd) {
		if ((Math.abs((x % state[STATE_TILE_W]) - (state[STATE_TILE_W] >> 1)) < spd)
				&& (Math.abs((y % state[STATE_TILE_H]) - (state[STATE_TILE_H] >> 1)) < spd)) {
			return true;
		}
		return false;
	}
	/**
	 * A step is blocked when the neighbouring cell holds a value of 0 or more; negative cells are
	 * open. Cell data starts 4 bytes into levelData[0], row-major by STATE_LEVEL_W. Stepping off
	 * one edge wraps to the opposite edge before the lookup.
	 */
	public static final boolean isBlocked(int x, int y, int dir, boolean borderBlocks, boolean twoSteps) {
		int qx = x;
		int qy = y;
		if (dir == DIR_UP) {
			qy = y - 1;
		} else if (dir == DIR_DOWN) {
			qy = y + 1;
		} else if (dir == DIR_LEFT) {
			qx--;
		} else if (dir == DIR_RIGHT) {
			qx++;
		}
		if (qx == -1) {
			qx = state[STATE_LEVEL_W] - 1;
		} else if (qx == state[STATE_LEVEL_W]) {
			qx = 0;
		}
		if (qy == -1) {
			qy = state[STATE_LEVEL_H] - 1;
		} else if (qy == state[STATE_LEVEL_H]) {
			qy = 0;
		}
		boolean block;
		// With borderBlocks the outermost rows and columns always block, so edge wrap cells are
		// never offered as exits.
		if (borderBlocks) {
			block = (qx == 0)
					|| (qx == state[STATE_LEVEL_W] - 1)
					|| (qy == 0)
					|| (qy == state[STATE_LEVEL_H] - 1)
					|| (levelData[0][4 + qy * state[STATE_LEVEL_W]
							+ qx] >= 0);
		} else {
			block = levelData[0][4 + qy * state[STATE_LEVEL_W]
					+ qx] >= 0;
		}
		// With twoSteps a direction counts as blocked only if both the next cell and the one after
		// it are blocked, so a single wall cell can be jumped. The second check starts from the
		// already wrapped cell.
		if (twoSteps) {
			boolean nextBlocked = isBlocked(qx, qy, dir, borderBlocks, false);
			return (block && nextBlocked) ? true : false;
		}
		return block;
	}
	public static final void snapActorPosition(boolean isPlayer, int i) {
		if (isPlayer) {
			state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8
					+ ACTOR_X] = snapToGrid(
					state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8
							+ ACTOR_X],
					state[STATE_TILE_W]);
			state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8
					+ ACTOR_Y] = snapToGrid(
					state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8
							+ ACTOR_Y],
					state[STATE_TILE_H]);
		} else {
			state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] = snapToGrid(
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_X], state[STATE_TILE_W]);
			state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] = snapToGrid(
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y], state[STATE_TILE_H]);
		}
	}
	/**
	 * Moves a position to the centre of its tile. Example: pos 37, tile 16 gives 32 + 8 = 40.
	 */
	public static final int snapToGrid(int pos, int tile) {
		return pos / tile * tile + (tile >> 1);
	}
	public static final int getFreeDirections(int tx, int ty, boolean borderBlocks, boolean twoSteps) {
		int mask = 0;
		if (!isBlocked(tx, ty, DIR_UP, borderBlocks, twoSteps)) {
			mask |= DIR_UP;
		}
		if (!isBlocked(tx, ty, DIR_DOWN, borderBlocks, twoSteps)) {
			mask |= DIR_DOWN;
		}
		if (!isBlocked(tx, ty, DIR_LEFT, borderBlocks, twoSteps)) {
			mask |= DIR_LEFT;
		}
		if (!isBlocked(tx, ty, DIR_RIGHT, borderBlocks, twoSteps)) {
			mask |= DIR_RIGHT;
		}
		return mask;
	}
	/**
	 * Sets one horizontal and one vertical bit toward the target; ties choose LEFT or UP. Example:
	 * from (10,10) to (50,5) gives RIGHT|UP = 9. With avoid the bits flip to point away (9 becomes
	 * 6). Otherwise 30 of 101 rolls allow any direction.
	 */
	public static final int chooseDirectionTowards(int sx, int sy, int tx, int ty, boolean avoid) {
		int mask = 0;
		mask |= (sx < tx) ? DIR_RIGHT : DIR_LEFT;
		mask |= (sy < ty) ? DIR_DOWN : DIR_UP;
		if (avoid) {
			mask ^= DIR_ALL;
		} else if (((random.nextInt() & 0x7FFFFFFF) % 101 + 0) < 30) {
			mask = DIR_ALL;
		}
		return mask;
	}
	/**
	 * Only the low 4 (direction) bits are counted.
	 */
	public static final int countBits(int mask) {
		int count = 0;
		for (int d = 0; d < 4; d++) {
			if ((mask & (1 << d)) != 0) {
				count++;
			}
		}
		return count;
	}
}
