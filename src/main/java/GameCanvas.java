import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static, so every instance of this canvas shares one set of menu, timing and input
 * state.
 *
 * Drawing goes to a 176x204 back buffer that paint() copies to the screen. Game logic is split
 * into states held in an 8-slot circular queue (stateQueue, stateHead, stateTail). Each state
 * handler is called with phase 0 (init), 1 (update), 2 (paint) or 3 (release).
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Image backImage;
    public static Graphics mainGraphics;
    public static Random random = new Random();
    public static Image bgImage;
    public static Graphics bgGraphics;
    public static Image flipBannerImage;
    public static Graphics bufferGraphics;
    public static int bgTileWidth;
    public static int bgTileHeight;
    public static int[] noteColors;
    public static int[] noteTailFrames;
    public static int[] noteKeyMasks;
    public static int cachedHealth;
    public static int cachedBoost;
    public static int bubbleLift;
    public static int hitLabelKind;
    public static int hitLabelFrames;
    public static byte[][] mazeMap;
    public static short[][] units;
    public static int[] laneKeyMasks;
    public static byte[] keyInUse;
    public static int bgStripWidth;
    public static int bgStripHeight;
    public static int loadingTicks;
    public static Sprite[] sprites;
    public static byte[][] gameTables;
    public static byte[][] soundData;
    public static String[] texts;
    public static byte[][][] levelMaps;
    public static int[][] noteCharts;
    public static int loadSet;
    public static int loadSetLevel;
    public static boolean loadByLevel;
    public static boolean forceRedraw;
    public static boolean loadingPainted;
    public static int gameMode;
    public static boolean awaitingAnyKey;
    public static boolean cheatMode;
    public static int cheatStep;
    public static int selectedGame;
    public static int descriptionY;
    public static int[] challengeGames;
    public static byte currentCup;
    public static boolean gameWon;
    public static boolean gameLost;
    public static int[] colorTable;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int[] menuIds;
    public static int[] menuKinds;
    public static String[] labels;
    public static int cursor;
    public static int menuItemCount;
    public static int menuVisibleRows;
    public static int menuFirstRow;
    public static int menuOpenEnd;
    public static int menuRowPalette;
    public static int menuCursorPalette;
    public static int frameTick;
    public static long elapsedMillis;
    public static byte gameLevel;
    public static int stateAfterFade;
    public static int savedState;
    public static int screenState;
    public static int countdownMillis;
    public static int lastPick;
    public static int animFrame;
    public static int miniGameState;
    public static byte litCount;
    public static boolean pauseMenuPending;
    public static boolean confirmMainMenu;
    public static boolean confirmExit;
    public static boolean confirmRestart;
    public static boolean showingHelp;
    public static int messageIndex;
    public static boolean dirty;
    public static boolean introPending;
    public static short[] resultBoxOffsets;
    public static short[] pathOffsets;
    public static Player[] audioPlayers;
    public static int playingSound;
    public static int pausedSound;
    public static int hiddenSound;
    public static boolean audioEnabled;
    public static String scrollText;
    public static int scrollWidth;
    public static int scrollHeight;
    public static int scrollColor;
    public static int scrollWrapLength;
    public static int scrollLineHeight;
    public static int scrollTextPos;
    public static Image scrollImage;
    public static int scrollRingRow;
    public static int scrollDelta;
    public static int scrollOffsetB;
    public static boolean scrollingForward;
    public static int introFont;
    public static int aboutFont;
    public static byte mirrorMode;
    public static byte[] cupRatings;
    public static byte[] cupUnlocksShown;
    public static byte freePlayNewsPending;
    public static int[] bestScores;
    public static byte[] challengeStates;
    public static byte goldCupState;
    public static byte[][] animFrames;
    public static byte[] attackFrames;
    public static byte[] hitFrames;
    public static byte[] deathFrames;
    public static byte[] enemyPoints;
    public static byte[][] contactSounds;
    public static byte[][] entityRadii;
    public static byte[] ballRadii;
    public static short[] ballScreenY;
    public static byte[][] entitySpeeds;
    public static long rhythmStartMillis;
    public static long pauseStartMillis;
    public static long lastTickTime;
    public static final int[] colorsDark;
    public static final int[] colorsLight;
    public static int bandColorIndex;
    public static int[] slotKeyMasks;
    public static Graphics screenGraphics;
    public static int runFlags;
    public static long frameStartMillis;
    public static long splashStartMillis;
    public static int blinkTick;
    public static int stateHead;
    public static int[] stateQueue;
    public static int pendingKeys;
    public static int pressedKeys;
    public static int keysDown;
    public static int frameKeys;
    public static boolean needsRedraw;
    public static boolean needsRelayout;
    public static int[] state;
    public static boolean suspended;
    public static int shakeX;
    public static int shakeY;
    public static int targetFps;
    static DataInputStream dataStream;
    static String[] resourceNames;
    static int[] resourceSizes;
    static int[] configFlags;
    static int configEntryCount;
    static int currentPathIndex;
    static int chunkIndex;
    static int resourcePos;
    static int spriteSlot;
    static int soundSlot;
    static int tableSlot;
    static int mapSlot;
    static int chartSlot;
    public static Image bufferImage;
    public static Graphics imageGraphics;
    public static int[] lookupTable;
    public static int[] valueTable;
    public static int posX;
    public static int posY;
    public static byte[][] charAnims;
    public static String[] menuStrings;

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
	public static boolean isPaused;

    public static int hudLineHeight;

    public static int hudFontHeight;
    public static Graphics overlayGraphics;

	public static boolean active;

    public static boolean running;
    public static Graphics graphics;
    public static int[] intData;
    public static int[] settings;
    public static int textIndex;
    public static int selection;
    public static int timer;
    public static long startTime;
    public static int cursorX;
    public static int nextState;
   public static Graphics canvasGraphics;
   public static Graphics laneBgGraphics;
   public static Image viewBuffer;
   public static Graphics viewGraphics;
   public static int viewX;
   public static int viewY;
   public static int[] values;
   public static byte[][] resourceData;
   public static int menuIndex;
   public static int menuCount;
   public static int menuTop;
   public static int menuSize;
   public static int loadTotal;
   public static byte soundIndex;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   public static boolean musicPlaying;
   public static boolean inputLocked;
   public static boolean loadFinished;
  public static int counterN;
  public static int counterO;
  public static int counterP;
  public static int counterQ;
    public static int counterN1;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image spareImage;
    public static Graphics spareGraphics;
    public static int tickCount;
    public static int stepCount;
    public static int[] valuesTable;
    public static int[] indexTable;
    public static int modeValue;
    public static short[][] shortTables;
    public static int[] tokenPositions;
    public static int[] menuExtras;
    public static int menuType;
    public static int menuStyle;
    public static int timerMillis;
    public static boolean optionFlag;
    public static short[] shortData;
    public static short[] shortOffsets;
    public static Player[] players;
    public static String messageText;
    public static int infoValue;
    public static int infoCount;
    public static int infoIndex;
    public static int layoutX;
    public static int layoutY;
    public static int stateTail;
    public static boolean stateChangePending;
    public static boolean stateInitPending;
    public static int keysReleased;
    public static boolean resumed;
    static DataInputStream resourceStream;
  public static int keyPressedValue;

    static {
        int[] intData = {16719971, 0, 228, 176, 1, 16777215, 0, 229, 176, 1, 16628713, 0, 230, 28, 6, 16743340, 28, 230, 148, 6, 16743340, 0, 236, 28, 1, 16719971, 28, 236, 148, 1, 16628713, 0, 237, 28, 1, 16719971, 28, 237, 148, 1, 16743340, 0, 238, 28, 2, 16743340, 28, 238, 148, 2};
        short[] shortData = {62, 108, 81, 106, 95, 111, 110, 113, 121, 133, 119, 146, 119, 170, 102, 182, 52, 180, 30, 181, 26, 166, 27, 146, 29, 126, 44, 103};
        short[] shortData2 = {27, 0, 36, 0, 82, 0, 88, 0, 143, 0, 156, 0, 176, 35, 176, 43, 176, 95, 176, 115, 176, 141, 176, 146, 176, 192, 163, 203, 121, 203, 114, 203, 29, 203, 19, 203, 0, 198, 0, 194, 0, 173, 0, 169, 0, 148, 0, 140, 0, 108, 0, 102, 0, 64, 0, 18};
        bgTileWidth = 33;
        bgTileHeight = 66;
        noteColors = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
        noteTailFrames = new int[]{25, 31, 13, 19};
        noteKeyMasks = new int[]{16388, 131328, 32784, 65600, 262176};
        cachedHealth = -1;
        cachedBoost = -1;
        bubbleLift = 0;
        hitLabelKind = -1;
        hitLabelFrames = 0;
        units = new short[6][15];
        // laneKeyMasks holds the same five masks as noteKeyMasks, and slotKeyMasks repeats them among other
        // bits. updateGame uses 16388 with moveMenuUp and 131328 with moveMenuDown.
        laneKeyMasks = new int[]{16388, 131328, 32784, 65600, 262176};
        keyInUse = new byte[5];
        bgStripWidth = 402;
        bgStripHeight = 204;
        sprites = new Sprite[47];
        gameTables = new byte[10][];
        soundData = new byte[32][];
        levelMaps = new byte[28][][];
        noteCharts = new int[9][];
        awaitingAnyKey = true;
        cheatMode = false;
        cheatStep = 0;
        challengeGames = new int[]{1, 3, 5, 6};
        resultBoxOffsets = new short[]{51, 0, -10, 0};
        pathOffsets = new short[]{-88, 0, -44, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -51, 0, -102, 0, -204};
        audioPlayers = new Player[32];
        // -1 means no current slot; updateGame compares against it before stopping sound.
        playingSound = -1;
        pausedSound = -1;
        hiddenSound = -1;
        introFont = 1;
        aboutFont = 1;
        mirrorMode = 0;
        animFrames = new byte[][]{{0, 15, 7, 11, 3, 19, 23, 27}, {2, 0, 1}};
        attackFrames = new byte[]{1, 17, 9, 13, 5, 21, 25, 29};
        hitFrames = new byte[]{1, 18, 10, 14, 6, 21, 25, 29};
        deathFrames = new byte[]{2, 16, 8, 12, 4, 20, 24, 28};
        enemyPoints = new byte[]{10, 2, 2, 2, 1, 2, 1, 1};
        contactSounds = new byte[][]{{-1, 12, 12, 13, 17, -1, 11, 11}, {14, 14, 14}};
        entityRadii = new byte[][]{{6, 6, 7, 7, 4, 7, 5, 5}, {32, 12, 15}};
        ballRadii = new byte[]{17, 25, 34};
        ballScreenY = new short[]{96, 115, 113};
        entitySpeeds = new byte[][]{{0, 4, 1, 1, 1, 1, 1, 1}, {0, 0, 3}};
        // colorsDark and colorsLight are parallel 15-entry tables, so an index that is in range
        // for one is in range for the other.
        colorsDark = new int[]{15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585, 3333617, 7598335, 5434879, 2280929, 11204351};
        colorsLight = new int[]{14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792, 16579970, 16447908, 14744238, 15530888, 16702091, 16182179};
        bandColorIndex = 0;
        slotKeyMasks = new int[]{2, 16388, 8, 32784, 262176, 65600, 128, 131328, 512};
        targetFps = 10;
        currentPathIndex = -1;
        chunkIndex = 1;
        resourcePos = 0;
        spriteSlot = 0;
        soundSlot = 0;
        tableSlot = 0;
        mapSlot = 0;
        chartSlot = 0;
    }

    /**
     * Any negative value hides that soft key in drawSoftKeys. When both values already match, the
     * fields are left untouched.
     */
    public static final void setSoftKeys(int left, int right) {
        if (leftSoftKey == left && rightSoftKey == right) {
            return;
        }
        leftSoftKey = left;
        rightSoftKey = right;
    }

    public static final void drawSoftKeys(Graphics graphics, boolean active) {
        // Both soft keys are drawn at y 196, one at x 0 and one at x 166.
        if (leftSoftKey > -1) {
            sprites[3].drawFrame(graphics, leftSoftKey, 0, 196, 0, 0, 0);
        }
        if (rightSoftKey > -1) {
            sprites[3].drawFrame(graphics, rightSoftKey, 166, 196, 0, 0, 0);
        }
    }

    // Cosine of an angle in degrees, read from a quarter-wave table of big-endian 16-bit values.
    public static final int getCosine(int angle) {
        int normalized;
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, and adding 360 brings it
        // to 330.
        if ((normalized = angle % 360) < 0) {
            normalized += 360;
        }
        // Each entry is two bytes, high byte first, so degree d sits at bytes 2d and 2d+1.
        // gameTables[0] therefore needs at least 182 bytes for degrees 0..90. The (short) cast
        // sign-extends the 16-bit value.
        if (normalized <= 90) {
            return (short) ((gameTables[0][normalized << 1] & 255) << 8 | gameTables[0][(normalized << 1) + 1] & 255);
        }
        // Shift binds looser than subtraction, so 180 - normalized << 1 means (180 - normalized) *
        // 2. For 135 this reads the entry for 45 and negates it.
        if (normalized <= 180) {
            return -(short) ((gameTables[0][180 - normalized << 1] & 255) << 8 | gameTables[0][(180 - normalized << 1) + 1] & 255);
        }
        // Degrees 181..270 read the entry for normalized - 180 and negate it, so 210 uses the
        // entry for 30.
        if (normalized <= 270) {
            return -(short) ((gameTables[0][normalized - 180 << 1] & 255) << 8 | gameTables[0][(normalized - 180 << 1) + 1] & 255);
        }
        // Degrees 271..359 read the entry for 360 - normalized without negating it, so 330 returns
        // the same value as 30.
        return (short) ((gameTables[0][360 - normalized << 1] & 255) << 8 | gameTables[0][(360 - normalized << 1) + 1] & 255);
    }

    /**
     * Starts a menu of at most 20 entries. visibleRows is the number of rows shown at once; if it
     * is 0 or less, or at least the entry count, every row is shown with no scrolling.
     * cursorPalette colours the cursor row and rowPalette colours the other rows.
     */
    public static final void initMenu(int visibleRows, int cursorPalette, int rowPalette) {
        clearMenu();
        menuIds = new int[20];
        menuKinds = new int[20];
        labels = new String[20];
        cursor = 0;
        menuItemCount = 0;
        menuVisibleRows = visibleRows;
        menuFirstRow = 0;
        menuRowPalette = rowPalette;
        menuCursorPalette = cursorPalette;
        // drawMenu expects these three animations: 399 marks the cursor, and 398 and 397 are drawn
        // above and below the list while rows are scrolled out of view.
        sprites[8].setAnimation(399, 0, true);
        sprites[8].setAnimation(398, 1, true);
        sprites[8].setAnimation(397, 2, true);
    }

    /**
     * Until the next initMenu, menuIds and menuKinds are null, so addMenuItem must
     * not run in between.
     */
    public static final void clearMenu() {
        menuItemCount = 0;
        menuIds = null;
        menuKinds = null;
        System.gc();
    }

    /**
     * Disabled entries get kind 2, and drawMenu marks them with frame 28 of sprites[12].
     */
    public static final void addMenuItemFlag(String text, int id, boolean enabled) {
        addMenuItem(text, id, enabled ? 0 : 2);
    }

    /**
     * There is no bounds check, so a 21st entry after initMenu throws
     * ArrayIndexOutOfBoundsException. id is the value updateGame switches on when the entry is
     * chosen.
     */
    public static final void addMenuItem(String text, int id, int kind) {
        labels[menuItemCount] = text;
        menuIds[menuItemCount] = id;
        menuKinds[menuItemCount] = kind;
        menuItemCount++;
        // menuOpenEnd is the count up to the last entry whose kind isn't 1. moveMenuUp uses it when
        // wrapping to the bottom.
        if (kind != 1) {
            menuOpenEnd = menuItemCount;
        }
    }

    public static final void resetMenuInput() {
        // The sound call is skipped while the command at the queue head is 2.
        if (stateQueue[stateHead] == 2) {
            return;
        }
        playSound(-1, 0);
    }

    public static final void moveMenuUp() {
        resetMenuInput();
        // With one entry or none, the cursor stays put; this also avoids % 0.
        if (menuItemCount > 1) {
            // Adding menuItemCount - 1 instead of subtracting 1 keeps the result non-negative: with 5
            // entries, cursor 0 becomes 4.
            cursor = (cursor + menuItemCount - 1) % menuItemCount;
            if (menuVisibleRows > 0 && menuVisibleRows < menuItemCount) {
                // menuFirstRow is the first visible row. Wrapping to the bottom shows the last window:
                // with menuOpenEnd 8 and 4 rows, menuFirstRow becomes 4, showing rows 4..7. Otherwise
                // the window scrolls so one row stays visible above the cursor.
                if (cursor == menuOpenEnd - 1) {
                    menuFirstRow = menuOpenEnd - menuVisibleRows;
                } else if (cursor < menuFirstRow + 1) {
                    menuFirstRow = cursor - 1;
                }
                if (menuFirstRow < 0) {
                    menuFirstRow = 0;
                }
            }
        }
    }

    public static final void moveMenuDown() {
        resetMenuInput();
        if (menuItemCount > 1) {
            cursor = (cursor + 1) % menuItemCount;
            if (menuVisibleRows > 0 && menuVisibleRows < menuItemCount) {
                // Wrapping to the top resets the window. Otherwise the window scrolls so one row
                // stays visible below the cursor: with 4 rows and menuFirstRow 0, cursor 3 exceeds 0 +
                // 4 - 2, so menuFirstRow becomes 1 and rows 1..4 are shown.
                if (cursor == 0) {
                    menuFirstRow = 0;
                } else if (cursor > menuFirstRow + menuVisibleRows - 2) {
                    menuFirstRow = cursor - menuVisibleRows + 2;
                }
                // This clamp keeps the window from running past the last entry: with 10 entries
                // and 4 rows, menuFirstRow is capped at 6.
                if (menuFirstRow > menuItemCount - menuVisibleRows) {
                    menuFirstRow = menuItemCount - menuVisibleRows;
                }
            }
        }
    }

    public static final void drawMenu(Graphics graphics, Sprite sprite, int x, int y, int spacing) {
        int savedColor = sprite.getPalette();
        int visibleCount = menuItemCount;
        if (menuVisibleRows > 0 && menuVisibleRows < menuItemCount) {
            visibleCount = menuVisibleRows;
        }
        // Centres the rows on y: 3 rows with spacing 20 start at offset -20, placing rows at y-20,
        // y and y+20.
        int offsetY = -(visibleCount - 1) * spacing / 2;
        for (int idx = menuFirstRow; idx < menuFirstRow + visibleCount; idx++) {
            if (idx == cursor) {
                sprite.setPalette(menuCursorPalette);
            } else {
                sprite.setPalette(menuRowPalette);
            }
            // The cursor marker below is offset by Sprite.textWidth, which is read after this
            // label has been measured.
            sprite.measureText(labels[idx]);
            if (idx == menuFirstRow + 2 && stateQueue[stateHead] == 57) {
                sprite.drawString(graphics, labels[idx], x, y + offsetY, 3);
            } else {
                sprite.drawString(graphics, labels[idx], x, y + offsetY, 3);
            }
            if (menuKinds[idx] == 2) {
                sprites[12].drawFrame(graphics, 28, 25, y + offsetY, 0, 0, 0);
            } else if (menuKinds[idx] == 1) {
                sprites[12].drawFrame(graphics, 17, 25, y + offsetY, 0, 0, 0);
            }
            if (idx == cursor) {
                sprites[8].drawAnimation(graphics, 399, x + Sprite.textWidth / 2 + 16, y + offsetY, 0, 0, 0);
                sprites[8].updateAnimation(399, false);
            }
            offsetY += spacing;
        }
        // These markers sit just outside the block, above when earlier rows are hidden and below
        // when later rows are. They advance by dirty, while the cursor marker always passes false.
        if (menuFirstRow > 0) {
            sprites[8].drawAnimation(graphics, 398, 88, y - visibleCount * spacing / 2 - 2, 0, 0, 0);
            sprites[8].updateAnimation(398, dirty);
        }
        if (menuFirstRow + visibleCount < menuItemCount && menuFirstRow != -1) {
            sprites[8].drawAnimation(graphics, 397, 88, y + visibleCount * spacing / 2 + 2, 0, 0, 0);
            sprites[8].updateAnimation(397, dirty);
        }
        // Restores the caller's colour so the sprite is left as it was found.
        sprite.setPalette(savedColor);
    }

    public static final void drawMenuTitle(Graphics graphics, String text) {
        sprites[7].drawFrame(graphics, 2, 88, 0, 0, 0, 0);
        sprites[1].drawWrappedText(graphics, text, 88, 35, 90, -1, -1, 3, 0, true);
    }

    public static final void drawBackground(Graphics graphics) {
        for (int i = 0; i < 6; i++) {
            // Six tiles 33 pixels apart span 198 pixels, covering the 176-pixel width.
            sprites[8].drawFrame(graphics, 0, i * 33, 0, 0, 0, 0);
        }
    }

    public static final void drawClippedPanel(Graphics graphics, int y, int height, boolean withBackdrop) {
        if (withBackdrop) {
            for (int row = 0; row < 1; row++) {
                for (int col = 0; col < 1; col++) {
                    sprites[9].drawFrame(graphics, 0, col * 211, row * 225, 0, 0, 0);
                }
            }
        }
        // Drawing is clipped to the band, then the clip is reset to the full 176x204 screen, so a
        // caller's own clip does not survive this call. Black 5-pixel bars mark the band's top and
        // bottom edges.
        graphics.setClip(0, y, 176, height);
        drawBackground(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, y, 176, 5);
        graphics.fillRect(0, (y + height) - 5, 176, 5);
        graphics.setClip(0, 0, 176, 204);
    }

    public static final void drawFadeTransition(Graphics graphics) {
        // frameTick counts 0..15 during a transition; from 16 on, nothing is drawn.
        if (frameTick >= 16) {
            return;
        }
        graphics.setColor(0);
        // step rises from 0 to 8 and falls back, so the bars close and then reopen. At step 8 the
        // top bar covers y 0..101 and the bottom bar covers 102..203, hiding the whole screen.
        // updateGame issues its scene commands at frameTick 8, while the screen is covered.
        int step = frameTick <= 8 ? frameTick : 16 - frameTick;
        for (int row = 0; row < 1; row++) {
            sprites[9].drawFrame(graphics, 1, row * 211, ((-96) + (step * 12)) + 102, 0, 0, 0);
            sprites[9].drawFrame(graphics, 1, row * 211, 198 - (step * 12), 2, 0, 0);
        }
        graphics.fillRect(0, (-96) + (step * 12), 176, 102);
        graphics.fillRect(0, 198 - (step * 12), 176, 102);
    }

    public static final void updateGame() {
        switch (screenState) {
            case 8:
            case 9:
            case 10:
                // These keys are read only in states 8, 9 and 10. Bit 2048 sets gameWon and
                // bit 1024 sets gameLost; both start the state 12 transition from frameTick 0. The
                // board write applies only when gameLevel is 6, 7 or 8, since integer division
                // gives 2 for those.
                if (cheatMode && (pressedKeys & 2048) != 0) {
                    if (gameMode == 0 && gameLevel / 3 == 2) {
                        setBoardCell(currentCup, miniGameState - 5, litCount);
                    }
                    targetFps = 10;
                    gameWon = true;
                    frameTick = 0;
                    screenState = 12;
                    // The key fields are cleared so this press isn't handled again by the second
                    // switch or the pause check in this call.
                    pendingKeys = 0;
                    keysDown = 0;
                    pressedKeys = 0;
                    frameKeys = 0;
                    break;
                } else if (cheatMode && (pressedKeys & 1024) != 0) {
                    targetFps = 10;
                    gameLost = true;
                    frameTick = 0;
                    screenState = 12;
                    pendingKeys = 0;
                    keysDown = 0;
                    pressedKeys = 0;
                    frameKeys = 0;
                    break;
                } else {
                    break;
                }
        }
        switch (screenState) {
            case 6:
                frameTick++;
                // At frameTick 8 the next scene is queued. At 16 the state becomes 8 if a
                // countdown remains, otherwise 9.
                if (frameTick == 8) {
                    setSoftKeys(-1, -1);
                    loadSet = (3 + miniGameState) - 5;
                    loadByLevel = true;
                    loadSetLevel = gameLevel;
                    pushState(0);
                    pushState(miniGameState);
                    requestStateChange();
                    break;
                } else if (frameTick >= 16) {
                    if (countdownMillis != 0) {
                        screenState = 8;
                        break;
                    } else {
                        screenState = 9;
                        break;
                    }
                } else {
                    break;
                }
            case 7:
                setSoftKeys(2, -1);
                screenState = 6;
                break;
            case 8:
                if (countdownMillis >= 0) {
                    // Gaps of 500 ms or more are not taken off the countdown. elapsedMillis is
                    // refreshed at the end of every call, so a 40 ms interval between calls
                    // subtracts 40.
                    if (System.currentTimeMillis() - elapsedMillis < 500) {
                        countdownMillis -= (int) (System.currentTimeMillis() - elapsedMillis);
                        // The countdown is clamped at 0 and play moves to state 9. A value of
                        // exactly 0 stays in state 8 until a later call takes it below 0.
                        if (countdownMillis < 0) {
                            countdownMillis = 0;
                            screenState = 9;
                            pendingKeys = 0;
                            keysDown = 0;
                            pressedKeys = 0;
                            frameKeys = 0;
                        }
                    }
                }
                break;
            case 9:
                elapsedMillis = System.currentTimeMillis();
                break;
            case 10:
                // Because of the post-increment, this acts once animFrame was already 32; starting
                // from 0, that is the 33rd call. animFrame is not reset here.
                if (animFrame++ >= 32) {
                    if (gameMode == 2) {
                        initMenu(-1, 1, 0);
                        addMenuItemFlag(texts[32], 0, true);
                        addMenuItemFlag(texts[33], 1, true);
                        setSoftKeys(0, -1);
                        stopCurrentSound();
                        screenState = 11;
                        dirty = true;
                    } else {
                        dispatchState(8);
                        if (gameWon && gameMode == 0 && gameLevel / 3 == 2) {
                            setBoardCell(currentCup, miniGameState - 5, litCount);
                        }
                        frameTick = 0;
                        screenState = 12;
                        pendingKeys = 0;
                        keysDown = 0;
                        pressedKeys = 0;
                        frameKeys = 0;
                    }
                }
                elapsedMillis = System.currentTimeMillis();
                break;
            case 11:
                // pressedKeys is cleared at the end of this case.
                if ((pressedKeys & 131328) != 0) {
                    moveMenuDown();
                } else if ((pressedKeys & 16388) != 0) {
                    moveMenuUp();
                } else if ((pressedKeys & 266272) != 0) {
                    // Ids come from case 10: 0 resumes in state 8 or 9, and 1 queues commands 0
                    // and 72.
                    switch (menuIds[cursor]) {
                        case 0:
                            dispatchState(0);
                            if (countdownMillis != 0) {
                                screenState = 8;
                            } else {
                                screenState = 9;
                            }
                            setSoftKeys(2, -1);
                            break;
                        case 1:
                            dispatchState(8);
                            loadSet = 1;
                            loadByLevel = false;
                            loadSetLevel = gameLevel;
                            pushState(0);
                            pushState(72);
                            requestStateChange();
                            break;
                    }
                    dirty = false;
                }
                pendingKeys = 0;
                keysDown = 0;
                pressedKeys = 0;
                frameKeys = 0;
                break;
            case 12:
                frameTick++;
                if (frameTick == 8) {
                    countdownMillis = 0;
                    loadSet = 2;
                    loadByLevel = false;
                    loadSetLevel = gameLevel;
                    pushState(0);
                    pushState(51);
                    requestStateChange();
                    // This is saved after requestStateChange, so it holds whatever screenState the
                    // flush left. At frameTick 16 the state is restored to it.
                    stateAfterFade = screenState;
                    setSoftKeys(-1, -1);
                    break;
                } else if (frameTick >= 16) {
                    screenState = stateAfterFade;
                    break;
                } else {
                    break;
                }
            case 17:
                // Sound is stopped unless the current slot is 7 or -1.
                if (playingSound != 7 && playingSound != -1 && playingSound != -1) {
                    stopCurrentSound();
                }
                // Pause menu ids: 0 resumes, 2 toggles audio, and 5 sets showingHelp. Ids 1, 6 and 9
                // open two-entry menus (12/13, 7/8 and 10/11) with the second entry preselected.
                // Each second entry, like the 8192 key, sets pauseMenuPending so the pause menu is
                // rebuilt at the end of this call.
                if ((pressedKeys & 266272) != 0) {
                    switch (menuIds[cursor]) {
                        case 0:
                            closePauseMenu();
                            break;
                        case 1:
                            initMenu(-1, 1, 0);
                            addMenuItemFlag(texts[32], 12, true);
                            addMenuItemFlag(texts[33], 13, true);
                            cursor = 1;
                            confirmRestart = true;
                            break;
                        case 2:
                            // The label is replaced in place, so the cursor stays on this entry.
                            audioEnabled = !audioEnabled;
                            playSound(7, 0);
                            labels[cursor] = audioEnabled ? texts[25] : texts[26];
                            break;
                        case 5:
                            if (!showingHelp) {
                                showingHelp = true;
                                setSoftKeys(-1, 1);
                                needsRedraw = true;
                            }
                            break;
                        case 6:
                            initMenu(-1, 1, 0);
                            addMenuItemFlag(texts[32], 7, true);
                            addMenuItemFlag(texts[33], 8, true);
                            cursor = 1;
                            confirmMainMenu = true;
                            break;
                        case 7:
                            countdownMillis = 0;
                            loadSet = 1;
                            loadByLevel = false;
                            loadSetLevel = gameLevel;
                            pushState(0);
                            pushState(2);
                            requestStateChange();
                            dirty = false;
                            break;
                        case 8:
                            confirmMainMenu = false;
                            pauseMenuPending = true;
                            break;
                        case 9:
                            initMenu(-1, 1, 0);
                            addMenuItemFlag(texts[32], 10, true);
                            addMenuItemFlag(texts[33], 11, true);
                            cursor = 1;
                            confirmExit = true;
                            break;
                        case 10:
                            // Flips bit 0 of runFlags and stays in the menu.
                            runFlags ^= 1;
                            break;
                        case 11:
                            confirmExit = false;
                            pauseMenuPending = true;
                            break;
                        case 12:
                            dispatchState(0);
                            if (countdownMillis != 0) {
                                screenState = 8;
                            } else {
                                screenState = 9;
                            }
                            dirty = false;
                            confirmRestart = false;
                            setSoftKeys(2, -1);
                            break;
                        case 13:
                            confirmRestart = false;
                            pauseMenuPending = true;
                            break;
                    }
                } else if ((pressedKeys & 8192) != 0) {
                    if (showingHelp) {
                        showingHelp = false;
                        pauseMenuPending = true;
                        setSoftKeys(0, 1);
                    } else if (confirmRestart) {
                        confirmRestart = false;
                        pauseMenuPending = true;
                    } else if (confirmMainMenu) {
                        confirmMainMenu = false;
                        pauseMenuPending = true;
                    } else if (confirmExit) {
                        confirmExit = false;
                        pauseMenuPending = true;
                    } else {
                        closePauseMenu();
                    }
                } else if ((pressedKeys & 131328) != 0 && !showingHelp) {
                    moveMenuDown();
                } else if ((pressedKeys & 16388) != 0 && !showingHelp) {
                    moveMenuUp();
                }
                pendingKeys = 0;
                keysDown = 0;
                pressedKeys = 0;
                frameKeys = 0;
                keysDown = 0;
                pendingKeys = 0;
                break;
        }
        elapsedMillis = System.currentTimeMillis();
        // Open the pause menu on the pause key, except in menus and in the middle of a screen change.
        if ((pressedKeys & 4096) != 0 && screenState != 17 && screenState != 16 && (screenState != 12 || frameTick != 8) && (screenState != 6 || frameTick != 8) && screenState != 11) {
            // savedState keeps the interrupted state. pausedSound takes the slot before
            // stopCurrentSound runs, and pauseStartMillis records the moment of pausing.
            setSoftKeys(0, 1);
            savedState = screenState;
            screenState = 17;
            dirty = true;
            pauseMenuPending = true;
            needsRedraw = true;
            pausedSound = playingSound;
            stopCurrentSound();
            pauseStartMillis = System.currentTimeMillis();
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
            targetFps = 10;
        }
        // Rebuild the main pause menu entries.
        if (pauseMenuPending) {
            initMenu(-1, 1, 0);
            addMenuItemFlag(texts[23], 0, true);
            addMenuItemFlag(audioEnabled ? texts[25] : texts[26], 2, true);
            addMenuItemFlag(texts[13], 5, true);
            // Entry id 1 is offered only when the head command is between 5 and 11 and the pause
            // did not interrupt state 6, 10 or 12.
            if (stateQueue[stateHead] >= 5 && stateQueue[stateHead] <= 11 && savedState != 10 && savedState != 12 && savedState != 6) {
                addMenuItemFlag(texts[30], 1, true);
            }
            addMenuItemFlag(texts[31], 6, true);
            addMenuItemFlag(texts[15], 9, true);
            // Clearing the submenu flags makes the 8192 key resume the game instead of backing out
            // to a menu.
            showingHelp = false;
            confirmRestart = false;
            confirmMainMenu = false;
            confirmExit = false;
            pauseMenuPending = false;
        }
    }

   public static final void renderScene(Graphics g) {
      // Resets the clip to the full 176x204 screen, since drawing helpers may have narrowed it.
      g.setClip(0, 0, 176, 204);
      sprites[1].setPalette(0);
      switch(screenState) {
      case 0:
      case 1:
      case 2:
      case 14:
      case 15:
         drawHeader(g);
         break;
      case 3:
         drawHeader(g);
         break;
      case 4: {
         drawHeader(g);
         int posX;
         int posY;
         // pathOffsets holds x,y pairs per frame; after the last pair the box stays at its final
         // position. The text is drawn mirrored at 176 - posX.
         if (animFrame < pathOffsets.length >> 1) {
            posX = 88 + pathOffsets[animFrame * 2];
            posY = 122 + pathOffsets[animFrame * 2 + 1];
         } else {
            posX = 88 + pathOffsets[pathOffsets.length - 2];
            posY = 122 + pathOffsets[pathOffsets.length - 1];
         }
         drawButtonBox(g, posX, posY);
         sprites[1].drawWrappedText(g, texts[104], 176 - posX, posY, 136, -1, -1, 3, 0, true);
         break;
      }
      case 5:
         drawHeader(g);
         if (!sprites[0].isAnimationDone(5)) {
            sprites[0].drawAnimation(g, 5, 88, 122, 0, 0, 0);
            sprites[0].updateAnimation(5, dirty);
         }
         sprites[1].drawWrappedText(g, texts[105], 88, 122, 136, -1, -1, 3, 0, true);
         break;
      case 6:
         drawFadeTransition(g);
         break;
      case 10: {
         // Index 46 for a win in mode 2, 47 for any other win, 48 for a loss.
         int textIndex = gameWon ? (gameMode == 2 ? 46 : 47) : 48;
         g.setColor(16052850);
         g.fillRect(-2, 94, 184, 16);
         sprites[4].drawFrame(g, 4, 88, 102, 0, 0, 0);
         // 29 pixels per frame; from frame 4 (116) the text sits at 88 and is shown on two frames
         // out of every four.
         int slideX = 29 * animFrame;
         boolean showText = true;
         if (slideX > 88) {
            slideX = 88;
            // blink once the text has slid into place
            showText = animFrame % 4 < 2;
         }
         if (showText) {
            sprites[1].setPalette(gameWon ? 1 : 0);
            sprites[1].drawWrappedText(g, texts[textIndex], slideX, 102, 136, -1, -1, 3, 0, true);
         }
         break;
      }
      case 11:
      case 16:
         drawClippedPanel(g, 30, 142, needsRedraw);
         sprites[1].drawWrappedText(g, texts[35], 88, 51, 176, -1, -1, 17, 0, true);
         drawMenu(g, sprites[1], 88, 112, 20);
         break;
      case 12:
         drawFadeTransition(g);
         break;
      case 13: {
         drawHeader(g);
         // Holds the last offset once animFrame passes the table. The box moves down on a win and
         // up otherwise.
         short offset = animFrame < resultBoxOffsets.length ? resultBoxOffsets[animFrame] : resultBoxOffsets[resultBoxOffsets.length - 1];
         int posY;
         if (gameWon) {
            posY = 122 + offset;
         } else {
            posY = 122 - offset;
         }
         drawButtonBox(g, 88, posY);
         sprites[1].drawWrappedText(g, texts[messageIndex], 88, posY, 136, -1, -1, 3, 0, true);
         break;
      }
      case 17:
         if (savedState == 6 || savedState == 12) {
            drawFadeTransition(g);
         }
         drawClippedPanel(g, 30, 142, needsRedraw);
         if (showingHelp) {
            // miniGameState 5 maps to texts[79] and texts[97].
            sprites[1].drawString(g, new StringBuffer().append("^1").append(texts[79 + miniGameState - 5]).toString(), 88, 72, 3);
            sprites[2].drawWrappedText(g, texts[97 + miniGameState - 5], 88, 107, 166, -1, -1, 3, 0, true);
         } else if (confirmRestart) {
            sprites[1].drawWrappedText(g, texts[36], 88, 51, 176, -1, -1, 17, 0, true);
            drawMenu(g, sprites[1], 88, 112, 20);
         } else if (confirmMainMenu) {
            sprites[1].drawWrappedText(g, texts[34], 88, 51, 176, -1, -1, 17, 0, true);
            drawMenu(g, sprites[1], 88, 112, 20);
         } else {
            if (confirmExit) {
               sprites[1].drawWrappedText(g, texts[37], 88, 51, 176, -1, -1, 17, 0, true);
               drawMenu(g, sprites[1], 88, 112, 20);
            } else {
               drawMenu(g, sprites[1], 88, 102, 20);
            }
         }
      }

      drawSoftKeys(g, false);
   }

   public static final boolean isFinalStage() {
      // In mode 0 levels come in groups of three, so gameLevel 6-8 is the last group; in mode 1
      // the last level is 8.
      return gameWon && (gameMode == 0 && gameLevel / 3 == 2 || gameMode == 1 && gameLevel == 8);
   }

   public static final void closePauseMenu() {
      setSoftKeys(2, -1);
      if (pausedSound == 8 || pausedSound == 9 || pausedSound == 10) {
         // Sounds 8-10 restart their sound on resume: looping without end, or with the loop count
         // left as is when the queued command is 5.
         if (stateQueue[stateHead] == 5) {
            playSound(pausedSound, 0);
         } else {
            playSound(pausedSound, -1);
         }
      }

      screenState = savedState;
      dirty = false;
      // The pause length is added to rhythmStartMillis, so paused time is not counted.
      rhythmStartMillis += System.currentTimeMillis() - pauseStartMillis;
   }

   public static final void drawHeader(Graphics g) {
      sprites[1].drawString(g, texts[79 + selectedGame], 88, 16, 3);
      if (gameMode == 0) {
         // Shows the group number: gameLevel 7 displays 3.
         sprites[1].drawString(g, new StringBuffer().append(texts[42]).append(" ").append(gameLevel / 3 + 1).toString(), 88, 40, 3);
      } else {
         if (gameMode == 2) {
            sprites[1].drawString(g, texts[9], 88, 40, 3);
         } else {
            if (gameMode == 1) {
               sprites[1].drawString(g, new StringBuffer().append(texts[42]).append(" ").append(gameLevel + 1).toString(), 88, 40, 3);
            }
         }
      }
   }

   public static final void drawButtonBox(Graphics g, int x, int y) {
      g.setColor(16052850);
      g.fillRect(x - 60, y - 16, 122, 30);
      sprites[4].drawFrame(g, 2, x, y, 0, 0, 0);
   }

   public static final void endRound(boolean win) {
      animFrame = 0;
      screenState = 10;
      gameWon = win;
      gameLost = !win;
   }

   public static final void startLevel(int effect, byte level) {
      gameWon = false;
      gameLost = false;
      introPending = true;
      gameLevel = level;
      if (gameMode == 2) {
         litCount = 1;
      } else {
         litCount = 3;
      }

      loadSet = 2;
      loadByLevel = false;
      loadSetLevel = gameLevel;
      pushState(0);
      miniGameState = effect;
      pushState(51);
      requestStateChange();
   }

   public static final void createAudioPlayers() {
      try {
         for(int i = 0; i < soundData.length; ++i) {
            // Slots that already have a player are skipped, so after releaseAudio this rebuilds
            // only the freed ones. Each table needs at least four bytes for the header test.
            if (soundData[i] != null && audioPlayers[i] == null) {
               // pick the content type from the file header: "MThd" is MIDI, "RIFF" is WAV, anything else AMR
               if (soundData[i][0] == 77 && soundData[i][1] == 84 && soundData[i][2] == 104 && soundData[i][3] == 100) {
                  audioPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/midi");
               } else if (soundData[i][0] == 82 && soundData[i][1] == 73 && soundData[i][2] == 70 && soundData[i][3] == 70) {
                  audioPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/x-wav");
               } else {
                  audioPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/amr");
               }

               try {
                  audioPlayers[i].realize();
                  audioPlayers[i].prefetch();
               } catch (Exception e) {
                  ;
               }

               System.gc();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final void releaseAudio() {
      stopCurrentSound();
      if (audioPlayers != null) {
         for(int i = 0; i < audioPlayers.length; ++i) {
            if (audioPlayers[i] != null) {
               // Slots are nulled so createAudioPlayers will build them again.
               audioPlayers[i].deallocate();
               audioPlayers[i].close();
               audioPlayers[i] = null;
            }
         }
      }

      System.gc();
   }

   public static final void playSound(int slot, int loopCount) {
      if (slot >= 0) {
         if (!audioEnabled) {
            // With audio off the slot is still recorded, so a later stop or resume refers to the
            // right track.
            playingSound = slot;
         } else {
            stopCurrentSound();
            playingSound = slot;

            try {
               audioPlayers[slot].realize();
               audioPlayers[slot].prefetch();
               // setLoopCount(0) throws in MMAPI, so 0 means keep the player's current loop count;
               // -1 loops without end.
               if (loopCount != 0) {
                  audioPlayers[slot].setLoopCount(loopCount);
               }

               audioPlayers[slot].start();
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }
   }

   public static final void stopSound(int slot) {
      try {
         if (slot >= 0 && audioPlayers[slot] != null && audioPlayers[slot].getState() == Player.STARTED) {
            audioPlayers[slot].stop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final void stopCurrentSound() {
      if (playingSound >= 0) {
         if (audioPlayers[playingSound] == null) {
            return;
         }

         try {
            // Only a started player is stopped.
            if (audioPlayers[playingSound].getState() == Player.STARTED) {
               audioPlayers[playingSound].stop();
               if (audioPlayers[playingSound].getState() != Player.PREFETCHED) {
                  Thread.yield();
               }
            }

            // Rewinding makes the next start play from the beginning. playingSound -1 means nothing
            // is playing, even after a failure.
            audioPlayers[playingSound].setMediaTime(0L);
            playingSound = -1;
         } catch (Exception e) {
            playingSound = -1;
            e.printStackTrace();
         }
      }
   }

   public static final void initScroller(String text, int width, int height, int color, int fontIndex) {
      scrollText = text;
      scrollWidth = width;
      scrollHeight = height;
      scrollColor = color;
      scrollTextPos = 0;
      // scrollLineHeight is the line height used to turn scroll offsets into line numbers.
      scrollLineHeight = sprites[fontIndex].lineSpacing + sprites[fontIndex].getFontHeight(0);
      int lines = sprites[fontIndex].drawWrappedText(null, scrollText, 0, 0, scrollWidth, -1, -1, 20, 1, true);
      scrollWrapLength = lines + scrollHeight;
      scrollingForward = true;
      scrollRingRow = 0;
      scrollDelta = 0;
      scrollOffsetB = 0;
      // scrollImage is the ring buffer, scrollHeight rows high, that drawScroller paints into.
      scrollImage = Image.createImage(scrollWidth, scrollHeight);
      Graphics g = scrollImage.getGraphics();
      g.setColor(scrollColor);
      g.fillRect(0, 0, scrollWidth, scrollHeight);
   }

   public static final boolean advanceScroll(int delta) {
      boolean wrapped = false;
      if (scrollDelta > 0) {
         scrollRingRow += scrollDelta;
      }

      // scrollRingRow is the row position in the ring buffer and stays in [0, scrollHeight).
      if (scrollRingRow >= scrollHeight) {
         scrollRingRow -= scrollHeight;
      }

      // A forward delta is added to scrollRingRow only on the next call, after drawScroller has
      // painted the strip starting at the old offset. A backward delta is applied at once.
      scrollDelta = delta;
      if (scrollDelta < 0) {
         if (scrollingForward) {
            scrollTextPos -= scrollHeight;
         } else {
            scrollTextPos = scrollOffsetB;
         }

         scrollOffsetB = scrollTextPos + scrollDelta;
         scrollRingRow += scrollDelta;
         if (scrollRingRow < 0) {
            scrollRingRow += scrollHeight;
         }

         scrollingForward = false;
      } else {
         if (scrollingForward) {
            scrollOffsetB = scrollTextPos;
         } else {
            scrollOffsetB += scrollHeight;
         }

         scrollTextPos = scrollOffsetB + scrollDelta;
         scrollingForward = true;
      }

      // Scrolling forward past scrollWrapLength (text extent plus view height) restarts from the top and
      // returns true. Scrolling backward is clamped at -scrollHeight.
      if (scrollingForward) {
         if (scrollTextPos >= scrollWrapLength) {
            scrollTextPos -= scrollWrapLength;
            scrollDelta = scrollTextPos;
            scrollOffsetB = 0;
            scrollRingRow = 0;
            wrapped = true;
         }
      } else if (scrollOffsetB < -scrollHeight) {
         scrollOffsetB = -scrollHeight;
         scrollTextPos = -scrollHeight;
         scrollRingRow = 0;
      }

      return wrapped;
   }

   public static final void drawScroller(Graphics g, int xOffset, int yOffset, int fontIndex) {
      Graphics sg = scrollImage.getGraphics();
      sg.setColor(scrollColor);
      int absDelta = Math.abs(scrollDelta);
      int endLine;
      int startLine;
      int lineOffset;
      if (scrollRingRow + absDelta <= scrollHeight) {
         sg.setClip(0, scrollRingRow, 176, absDelta);
         sg.fillRect(0, scrollRingRow, 176, absDelta);
         startLine = scrollOffsetB / scrollLineHeight;
         endLine = (scrollOffsetB + absDelta) / scrollLineHeight + 1;
         lineOffset = startLine * scrollLineHeight % scrollHeight;
         if (lineOffset > scrollRingRow) {
            lineOffset -= scrollHeight;
         }

         sprites[fontIndex].drawWrappedText(sg, scrollText, xOffset, lineOffset, scrollWidth, startLine, endLine - startLine, 17, 2, false);
      } else {
         // the dirty strip wraps around the end of the ring buffer: redraw it in two pieces
         int firstPart = scrollHeight - scrollRingRow;
         // With scrollHeight 100, scrollRingRow 90 and absDelta 20, rows 90-99 are redrawn first
         // (firstPart 10) and then rows 0-9 (secondPart 10).
         int secondPart = absDelta - firstPart;
         sg.setClip(0, scrollRingRow, 176, firstPart);
         sg.fillRect(0, scrollRingRow, 176, firstPart);
         startLine = scrollOffsetB / scrollLineHeight;
         endLine = (scrollOffsetB + firstPart) / scrollLineHeight + 1;
         lineOffset = startLine * scrollLineHeight % scrollHeight;
         if (scrollOffsetB > 0 && scrollOffsetB < sprites[fontIndex].getFontHeight(0)) {
            lineOffset -= scrollHeight;
         }

         sprites[fontIndex].drawWrappedText(sg, scrollText, xOffset, lineOffset, scrollWidth, startLine, endLine - startLine, 17, 2, false);
         sg.setClip(0, 0, 176, secondPart);
         sg.fillRect(0, 0, 176, secondPart);
         startLine = (scrollOffsetB + firstPart) / scrollLineHeight;
         endLine = (scrollOffsetB + firstPart + secondPart) / scrollLineHeight + 1;
         lineOffset = startLine * scrollLineHeight % scrollHeight;
         if (lineOffset > 0) {
            lineOffset -= scrollHeight;
         }

         sprites[fontIndex].drawWrappedText(sg, scrollText, xOffset, lineOffset, scrollWidth, startLine, endLine - startLine, 17, 2, false);
      }

      // The ring buffer is drawn twice, one copy stacked on the other, so the rows past the wrap
      // point still cover the view.
      if (scrollingForward) {
         g.drawImage(scrollImage, 0, yOffset + (-scrollRingRow - absDelta), 0);
         g.drawImage(scrollImage, 0, yOffset + (scrollHeight - scrollRingRow - absDelta), 0);
      } else {
         g.drawImage(scrollImage, 0, yOffset + -scrollRingRow, 0);
         g.drawImage(scrollImage, 0, yOffset + (scrollHeight - scrollRingRow), 0);
      }

   }

   public static final void releaseScrollBuffer() {
      scrollImage = null;
      System.gc();
   }

   public static final void initSaveData() {
      cupRatings = new byte[21];
      cupUnlocksShown = new byte[3];
      bestScores = new int[4];
      challengeStates = new byte[4];
   }

   /**
    * Byte layout, 47 of the 100 bytes used: 0 mirrorMode, 1-21 cupRatings, 22-24 cupUnlocksShown, 25-40
    * bestScores as four big-endian ints, 41-44 challengeStates, 45 freePlayNewsPending, 46 goldCupState. readSaveData
    * must read in exactly this order.
    */
   public static final void writeSaveData(byte[] buf) {
      int pos = 0;
      ++pos;
      buf[0] = mirrorMode;

      int i;
      for(i = 0; i < 21; ++i) {
         buf[pos++] = cupRatings[i];
      }

      for(i = 0; i < 3; ++i) {
         buf[pos++] = cupUnlocksShown[i];
      }

      for(i = 0; i < 4; ++i) {
         buf[pos++] = (byte)((bestScores[i] & -16777216) >> 24);
         buf[pos++] = (byte)((bestScores[i] & 16711680) >> 16);
         buf[pos++] = (byte)((bestScores[i] & 0xff00) >> 8);
         buf[pos++] = (byte)(bestScores[i] & 255);
      }

      for(i = 0; i < 4; ++i) {
         buf[pos++] = challengeStates[i];
      }

      buf[pos++] = freePlayNewsPending;
      buf[pos] = goldCupState;
   }

   public static final void readSaveData(byte[] buf) {
      int pos = 0;
      ++pos;
      mirrorMode = buf[0];

      int i;
      for(i = 0; i < 21; ++i) {
         cupRatings[i] = buf[pos++];
      }

      for(i = 0; i < 3; ++i) {
         cupUnlocksShown[i] = buf[pos++];
      }

      for(i = 0; i < 4; ++i) {
         // Each byte is masked with 255 so sign extension cannot leak into the higher bytes;
         // 0x00,0x00,0x03,0xE8 reads back as 1000.
         bestScores[i] = (buf[pos] & 255) << 24 | (buf[pos + 1] & 255) << 16 | (buf[pos + 2] & 255) << 8 | buf[pos + 3] & 255;
         pos += 4;
      }

      for(i = 0; i < 4; ++i) {
         challengeStates[i] = buf[pos++];
      }

      freePlayNewsPending = buf[pos++];
      goldCupState = buf[pos];
   }

   public static final void resetSaveData() {
      int i;
      for(i = 0; i < 21; ++i) {
         // Three rows of seven: column 0 of each row starts at 0 and every other cell at -2.
         if (i % 7 == 0) {
            cupRatings[i] = 0;
         } else {
            cupRatings[i] = -2;
         }
      }

      for(i = 0; i < 3; ++i) {
         cupUnlocksShown[i] = 1;
      }

      bestScores[0] = 100;
      bestScores[1] = 1000;
      bestScores[2] = 20;
      bestScores[3] = 80;

      for(i = 0; i < 4; ++i) {
         challengeStates[i] = 0;
      }

      freePlayNewsPending = 0;
      goldCupState = 0;
      saveRecord();
   }

   public static final void setBoardCell(int j, int i, int val) {
      // This test runs before the write, so it is true only when no row had column i at 1 or more
      // yet. It fires whatever val is.
      if (cupRatings[0 + i] < 1 && cupRatings[7 + i] < 1 && cupRatings[14 + i] < 1) {
         freePlayNewsPending = 1;
         if ((i == 1 || i == 3 || i == 5 || i == 6) && challengeStates[challengeIndexOf(i)] == 0) {
            challengeStates[challengeIndexOf(i)] = 1;
         }
      }

      cupRatings[j * 7 + i] = (byte)val;
      // Column 0 at 1 or more turns columns 1 and 2 of that row from -2 to -1. Columns 1 and 2
      // both at 1 or more do the same for columns 3-6.
      if (cupRatings[j * 7 + 0] >= 1) {
         clearPendingFlag(j, 1);
         clearPendingFlag(j, 2);
      }

      if (cupRatings[j * 7 + 1] >= 1 && cupRatings[j * 7 + 2] >= 1) {
         clearPendingFlag(j, 3);
         clearPendingFlag(j, 4);
         clearPendingFlag(j, 5);
         clearPendingFlag(j, 6);
      }

      // goldCupState becomes 1 once all seven cells of row 1 are at 1 or more, and is never set back
      // here.
      if (j == 1 && goldCupState == 0) {
         boolean flag = true;

         for(int k = 0; k < 7; ++k) {
            if (cupRatings[j * 7 + k] < 1) {
               flag = false;
               break;
            }
         }

         if (flag) {
            goldCupState = 1;
         }
      }

      saveRecord();
   }

   public static final void clearPendingFlag(int row, int col) {
      // Only -2 cells change, so repeated calls leave -1 and higher values alone. cupUnlocksShown for the
      // row is cleared only on an actual change.
      if (cupRatings[row * 7 + col] == -2) {
         cupRatings[row * 7 + col] = -1;
         cupUnlocksShown[row] = 0;
      }

   }

   public static final boolean updateBestScore(int index, int score) {
      // Only a strictly higher score replaces the stored one and triggers a save; a tie returns
      // false.
      if (score > bestScores[index]) {
         bestScores[index] = score;
         saveRecord();
         return true;
      } else {
         return false;
      }
   }

   public static final boolean hasReadyReward() {
      for(int i = 0; i < 4; ++i) {
         if (challengeStates[i] == 1) {
            return true;
         }
      }

      return false;
   }

   public static final boolean hasAnyReward() {
      for(int i = 0; i < 4; ++i) {
         if (challengeStates[i] != 0) {
            return true;
         }
      }

      return false;
   }

   public static final void claimRewards() {
      for(int i = 0; i < 4; ++i) {
         // challengeStates move 0 -> 1 (ready) -> 2 (claimed). hasReadyReward looks only for 1;
         // hasAnyReward accepts 1 or 2.
         if (challengeStates[i] == 1) {
            challengeStates[i] = 2;
         }
      }

   }

   public static final boolean hasBoardProgress() {
      // True once column 0 of any row has reached 1.
      return cupRatings[0] >= 1 || cupRatings[7] >= 1 || cupRatings[14] >= 1;
   }

   public static final void saveRecord() {
      byte[] buf = new byte[100];
      writeSaveData(buf);

      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("FT_GL", true);
         if (rs.getNumRecords() == 0) {
            rs.addRecord(buf, 0, 100);
         } else {
            // The first record added to an RMS store gets ID 1, so the single save record is
            // always overwritten in place.
            rs.setRecord(1, buf, 0, 100);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   public static final void loadRecord() {
      boolean needReset = false;

      try {
         RecordStore rs = RecordStore.openRecordStore("FT_GL", true);
         if (rs.getNumRecords() == 0) {
            needReset = true;
         } else {
            byte[] buf = rs.getRecord(1);
            // Only a record of exactly 100 bytes is accepted; any other length resets the data, so
            // saveRecord must keep writing 100 bytes.
            if (buf.length != 100) {
               needReset = true;
            } else {
               readSaveData(buf);
            }
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (needReset) {
         resetSaveData();
      }

   }

   public static final boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      // Edges are inclusive, so rectangles that only touch count as overlapping.
      return y2 >= y3 && y1 <= y4 && x1 <= x4 && x2 >= x3;
   }

   public static final int bitCount(long bits) {
      int count;
      // Each pass clears the lowest set bit, so the loop runs once per set bit: 0b1011 takes 3
      // passes.
      for(count = 0; bits != 0L; ++count) {
         bits &= bits - 1L;
      }

      return count;
   }

   // returns the position of a randomly chosen set bit, or -1 when none is set
   public static final int randomSetBit(long val) {
      int i = -1;
      int count = bitCount(val);
      if (count > 0) {
         int seen = -1;
         // Masking clears the sign bit so the modulo is never negative; target lies in 0..count-1.
         int target = (random.nextInt() & 0x7fffffff) % (count - 1 - 0 + 1) + 0;

         // Shifts until the target-th set bit has been consumed, leaving i at its position. For
         // val 0b1010 and target 1, i ends at 3.
         while(seen < target) {
            if ((val & 1L) == 1L) {
               ++seen;
            }

            val >>= 1;
            ++i;
         }
      }

      return i;
   }

   public static final int isqrt(long result) {
      if (result <= 0L) {
         return 0;
      } else {
         long n = result;
         byte shift = 0;

         // shift counts the bits dropped four at a time, leaving the top nibble of result in n for
         // the lookup.
         while(n > 15L) {
            n >>= 4;
            shift += 4;
         }

         // initial estimate from a packed table of bit lengths, then Newton iteration
         n = result >> ((shift + (byte)((int)(4919131752702878224L >> (byte)((int)(n * 4L)) & 7L)) >> 1));

         long n2;
         while(true) {
            n2 = n + result / n >> 1;
            // Stops once two successive Newton estimates differ by at most 1.
            if (n - n2 <= 1L && n2 - n <= 1L) {
               break;
            }

            n = n2;
         }

         return (int)n2;
      }
   }

   public static final void drawGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int size, boolean vertical) {
      int r1 = c1 >> 16;
      int g1 = (c1 & 0xff00) >> 8;
      int b1 = c1 & 255;
      int r2 = c2 >> 16;
      int g2 = (c2 & 0xff00) >> 8;
      int b2 = c2 & 255;
      int r;
      int gr;
      int b;
      int i;
      if (vertical) {
         for(i = 0; i < w; i += size) {
            // Starts at c1 for i = 0 and moves toward c2 without reaching it. A zero size makes
            // the loop run forever, and the last band can extend past w or h when size does not
            // divide it.
            gr = r2 + (r1 - r2) * (w - i) / w;
            r = g2 + (g1 - g2) * (w - i) / w;
            b = b2 + (b1 - b2) * (w - i) / w;
            g.setColor((gr & 255) << 16 | (r & 255) << 8 | b & 255);
            g.fillRect(x + i, y, size, h);
         }
      } else {
         for(i = 0; i < h; i += size) {
            gr = r2 + (r1 - r2) * (h - i) / h;
            r = g2 + (g1 - g2) * (h - i) / h;
            b = b2 + (b1 - b2) * (h - i) / h;
            g.setColor((gr & 255) << 16 | (r & 255) << 8 | b & 255);
            g.fillRect(x, y + i, w, size);
         }
      }

   }

   public static final int clampInt(int val, int min, int max) {
      // When min exceeds max, min is returned for any value below min and max otherwise.
      if (val < min) {
         return min;
      } else {
         return val > max ? max : val;
      }
   }

   // fast approximation of the euclidean distance between two points
   public static final int approxDistance(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      if (dy >= dx) {
         if (dy == 0) {
            return 0;
         } else {
            // Adds about 0.43 times the square of the minor axis over the major axis. dx = dy =
            // 100 gives 100 + (11000 >> 8) = 142. The smaller delta must stay below about 4400 or
            // dx * dx * 110 overflows an int.
            int x = dx * dx * 110 / dy;
            return dy + (x >> 8);
         }
      } else {
         if (dx == 0) {
            return 0;
         } else {
            int x = dy * dy * 110 / dx;
            return dx + (x >> 8);
         }
      }
   }

    public static final void drawSpeechBubble(Graphics graphics, String text, int speakerId, boolean bubbleAbove, int x, int y,
                                               int side, int wrapWidth, int sideMode) {
        // bubble width
        int boxW;
        int bx;
        if (sprites[speakerId].drawWrappedText(null, text, 0, 0, wrapWidth, -1, -1, 20, 3, true) == 1) {
            sprites[speakerId].measureText(text);
            // The 6 adds a 3-pixel margin on each side, matching the boxW - 6 used when drawing
            // the text.
            boxW = Sprite.textWidth + 6;
        } else {
            boxW = wrapWidth + 6;
        }
        int by;
        // bubble height
        int boxH = sprites[speakerId].drawWrappedText(null, text, 0, 0, wrapWidth, -1, -1, 20, 1, true) + 6;
        // A low bubble sits above y and keeps a 4-pixel gap to the bottom edge at 204.
        if (bubbleAbove) {
            by = clampInt(y - (boxH + 4), 0, 204 - boxH - 4);
        } else {
            y += 4;
            by = clampInt(y, 4, 204 - boxH);
        }
        // flip to avoid right border
        boolean flipX;
        if (sideMode == 1) {
            flipX = true;
        } else if (sideMode == 2) {
            flipX = false;
        } else {
            // A sideMode of 1 forces the bubble left and 2 forces it right. Otherwise it flips
            // only when it would pass x 173.
            flipX = x + side + boxW > 173;
        }
        bx = flipX ? x - side - boxW : x + side;
        // draw bubble background
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(bx, by, boxW, boxH);
        graphics.setColor(0);
        graphics.drawRect(bx, by, boxW, boxH);
        // draw tail
        sprites[4].drawFrame(graphics, bubbleAbove ? 0 : 1, flipX ? bx + boxW : bx, bubbleAbove ? by + boxH : by, flipX ? 1 : 0, 0, 0);
        sprites[speakerId].drawWrappedText(graphics, text, bx + (boxW >> 1), by + (boxH >> 1), boxW - 6, -1, -1, 3, 0, true);
    }

    public static final String padNumber(int numberToPad, int numberOfDigits) {
        String str = "" + numberToPad;
        int idx = str.length();
        // Pads on the left to numberOfDigits and never truncates. For example, (7, 3) gives "007".
        while (idx++ < numberOfDigits) {
            str = "0" + str;
        }
        return str;
    }

    static final void collectGarbage() {
        System.gc();
    }

    public static final void runDownhillGame(int phase) {
        if (phase == 0) {
            // Layout of this array: track segments sit in a ring of ten 4-int entries at 71..110,
            // and enemy slots start at 111 with 11 ints each, so the two blocks must not overlap.
            state = new int[591];
            // Each level owns 31 unsigned config bytes in gameTables[4]. Values shifted << 8
            // become 8.8 fixed point.
            state[6] = (gameTables[4][0 + 31 * gameLevel] & 0xFF) * 10;
            state[7] = (gameTables[4][1 + 31 * gameLevel] & 0xFF) * 1000;
            state[8] = (gameTables[4][2 + 31 * gameLevel] & 0xFF) * 10;
            state[9] = (gameTables[4][3 + 31 * gameLevel] & 0xFF) * 10;
            state[19] = (gameTables[4][4 + 31 * gameLevel] & 0xFF) << 8;
            state[20] = gameTables[4][5 + 31 * gameLevel] & 0xFF;
            state[21] = (gameTables[4][6 + 31 * gameLevel] & 0xFF) << 8;
            state[22] = (gameTables[4][7 + 31 * gameLevel] & 0xFF) << 8;
            for (int min = 0; min < 3; min++) {
                state[57 + min] = gameTables[4][8 + min + 31 * gameLevel] & 0xFF;
            }
            state[23] = gameTables[4][11 + 31 * gameLevel] & 0xFF;
            state[24] = gameTables[4][12 + 31 * gameLevel] & 0xFF;
            state[26] = gameTables[4][13 + 31 * gameLevel] & 0xFF;
            state[27] = gameTables[4][14 + 31 * gameLevel] & 0xFF;
            state[28] = gameTables[4][15 + 31 * gameLevel] & 0xFF;
            state[29] = gameTables[4][16 + 31 * gameLevel] & 0xFF;
            for (int min = 0; min < 3; min++) {
                state[68 + min] = gameTables[4][17 + min + 31 * gameLevel] & 0xFF;
            }
            state[53] = state[68];
            for (int min = 0; min < 8; min++) {
                // Bytes 20..27 equal to 1 build the type mask state[34] that spawnTrackRow draws
                // from. Bytes 28..30 build state[35] the same way.
                if ((gameTables[4][20 + min + 31 * gameLevel] & 0xFF) == 1) state[34] |= 1 << min;
            }
            for (int min = 0; min < 3; min++) {
                if ((gameTables[4][28 + min + 31 * gameLevel] & 0xFF) == 1) state[35] |= 1 << min;
            }
            // Bytes 310 and 311 are shared by all levels.
            state[36] = (gameTables[4][310] & 0xFF) << 8;
            state[37] = (gameTables[4][311] & 0xFF) << 8;
            generateTrack();
            sprites[21].setAnimation(6, 0, true);
            state[10] = state[57];
            sprites[22].setAnimation(1, 0, false);
            state[14] = state[6] >> 1;
            state[15] = ballScreenY[state[11]];
            // The camera x keeps the player 88 pixels in, half the 176-pixel width.
            state[1] = state[14] - 88;
            state[2] = 0;
            state[13] = state[19];
            state[25] = state[2];
            state[0] = 1;
            state[38] = -1;
            state[40] = 5;
            // cache the background tile image
            if (bgImage == null) {
                // The tile image is made once and kept across rounds until phase 3 clears it.
                bgImage = Image.createImage(bgTileWidth, bgTileHeight);
                bgGraphics = bgImage.getGraphics();
                sprites[21].drawFrame(bgGraphics, 2, 0, 0, 0, 0, 0);
            }
            screenState = 7;
        }
        if (phase == 1) {
            if (screenState == 9) {
                int status = -1;
                if (state[0] == 1 || state[0] == 4) {
                    if (state[0] == 1) applyPhysics();
                    checkWallHit();
                    spawnTrackRow();
                    updateEntities();
                    updateCamera();
                    // During state 4 physics is frozen. When the animation ends, play resumes with
                    // y placed relative to the camera.
                    if (state[0] == 4) {
                        if (sprites[22].isAnimationDone(1)) {
                            state[15] = state[2] + ballScreenY[state[11]];
                            state[0] = 1;
                            loseIcon(true);
                            changeTrackScore(false, 0);
                            playSound(-1, 0);
                        }
                    }
                    // These counters keep running below zero, and the cooldown checks rely on the
                    // negative values.
                    state[38]--;
                    state[42]--;
                    state[43]--;
                    state[5]--;
                    if (state[38] > 0) {
                        // While state[38] is positive, the offset alternates +4 and -4 each tick
                        // to shake the view.
                        state[39] = 4 * (state[38] % 2 == 0 ? 1 : -1);
                    } else {
                        state[39] = 0;
                    }
                } else if (state[0] == 7) {
                    // Post-decrement: a value of N holds this state for N + 1 ticks.
                    if (state[54]-- == 0) {
                        state[0] = 1;
                    }
                } else if (state[0] == 2 || state[0] == 5) {
                    state[41] = state[0] == 2 ? 0 : 1;
                    state[0] = 6;
                    playSound(-1, 0);
                } else if (state[0] == 3) {
                    status = sprites[25].getAnimation(4);
                    boolean isDancing = sprites[25].isAnimationDone(4);
                    if (status == 2 && isDancing) {
                        sprites[25].setAnimation(4, 3, false);
                        state[56] = 1;
                        playSound(15, 0);
                    } else if (status == 3 && isDancing) {
                        state[41] = 1;
                        state[0] = 6;
                        playSound(-1, 0);
                    }
                } else if (state[0] == 6) {
                    if (gameMode == 2) {
                        endRound(updateBestScore(0, state[10]));
                    } else {
                        endRound(state[41] == 0);
                    }
                }
            }
            updateGame();
        }
        if (phase == 2) {
            if (screenState != 17 || needsRedraw) {
                Graphics screen = screenGraphics;
                // Animations do not advance while the state is 7.
                int min = state[0] != 7 ? 1 : 0;
                int camX = state[1];
                int view = state[2];
                // A positive modulo keeps the tile offset in 0..size-1 even for negative camera
                // values. For example, -5 with size 16 gives 11.
                int segments = (camX % bgTileWidth + bgTileWidth) % bgTileWidth;
                int idx = (view % bgTileHeight + bgTileHeight) % bgTileHeight;
                // tile the background image over the play area
                int i;
                // Two extra tiles cover partial tiles at both edges.
                int flags = 176 / bgTileWidth + 2;
                int tilesDown = 179 / bgTileHeight + 2;
                screen.setClip(0, 25, 176, 179);
                for (int tileRow = 0; tileRow < tilesDown; tileRow++) {
                    for (i = 0; i < flags; i++) {
                        screen.drawImage(bgImage, -segments + i * bgTileWidth, -idx + tileRow * bgTileHeight + 25, 0);
                    }
                }
                rebuildDrawOrder();
                drawEntities(screen, 0);
                drawEntities(screen, 1);
                // Markers above the player are drawn before it and the rest after it, so rows
                // nearer the bottom overlap the player.
                drawTrackMarkers(screen, false);
                int playerScreenX = state[14] - state[1];
                int playerScreenY = state[15] - state[2];
                if (state[0] == 1 || state[0] == 4 || state[0] == 7) {
                    sprites[22].drawAnimation(screen, 1, playerScreenX + state[39], playerScreenY + state[39], 0, 0, 0);
                    if (min != 0) {
                        sprites[22].updateAnimation(1, dirty);
                    }
                    if (state[5] > 0 && state[4] != 0) {
                        String key = state[4] > 0 ? "+" + state[4] : "-" + -state[4];
                        sprites[1].setPalette(state[4] == enemyPoints[0] ? 1 : 2);
                        // The offset grows by 3 pixels each tick as state[5] counts down.
                        sprites[1].drawString(screen, key, playerScreenX, playerScreenY - ballRadii[state[11]] - (5 - state[5]) * 3, 3);
                    }
                    if (state[0] == 4) {
                        sprites[22].drawAnimation(screen, 2, playerScreenX + state[39], playerScreenY + state[39], 0, 0, 0);
                        if (min != 0) {
                            sprites[22].updateAnimation(2, dirty);
                        }
                        sprites[24].drawFrame(screen, 5, state[111 + state[49] * 11 + 6] - state[1] + state[39], state[111 + state[49] * 11 + 7] - state[2] + state[39], 0, 0, 0);
                    }
                    // state[82] is the start row of ring entry 2.
                    if (state[2] < state[82] && state[0] != 4) {
                        sprites[26].drawFrame(screen, 1, playerScreenX + state[39] - ballRadii[state[11]], playerScreenY + state[39] - (ballRadii[state[11]] >> 1), 0, 0, 0);
                        sprites[26].drawFrame(screen, 0, playerScreenX + state[39] + ballRadii[state[11]], playerScreenY + state[39] - (ballRadii[state[11]] >> 1), 0, 0, 0);
                    }
                }
                drawEntities(screen, 2);
                drawTrackMarkers(screen, true);
                if (!sprites[25].isAnimationDone(3)) {
                    sprites[25].drawAnimation(screen, 3, state[47] - state[1] + state[39], state[48] - state[2] + state[39], 0, 0, 0);
                    if (min != 0) {
                        sprites[25].updateAnimation(3, dirty);
                    }
                }
                if (state[0] == 3) {
                    sprites[25].drawAnimation(screen, 4, playerScreenX + state[39], playerScreenY + state[39], 0, 0, 0);
                    if (min != 0) {
                        sprites[25].updateAnimation(4, dirty);
                    }
                }
                if (state[56] == 1) {
                    sprites[25].drawFrame(screen, 12, playerScreenX + state[39], playerScreenY + state[39], 0, 0, 0);
                }
                screen.setClip(0, 0, 176, 204);
                if (gameMode != 2) {
                    screen.setColor(0);
                    screen.fillRect(0, 0, 176, 25);
                } else {
                    screen.setColor(0);
                    screen.fillRect(0, 0, 176, 25);
                }
                // A single remaining icon is animated. Otherwise the icons are drawn 12 pixels
                // apart.
                if (state[40] == 1) {
                    sprites[21].drawAnimation(screen, 6, 5, 5, 0, 0, 0);
                    if (min != 0) {
                        sprites[21].updateAnimation(6, dirty);
                    }
                } else {
                    for (i = 0; i < state[40]; i++) {
                        sprites[21].drawFrame(screen, 0, 5 + 12 * i, 5, 0, 0, 0);
                    }
                }
                // score header
                if (gameMode == 2) {
                    sprites[1].drawString(screenGraphics, "~1" + state[10] + "~" + 0 + "/" + "~" + 2 + bestScores[0], 165, 13, 10);
                } else {
                    sprites[1].drawString(screenGraphics, "~0" + texts[128] + " ~" + 2 + state[23], 165, 13, 10);
                }
                // progress bar with the player's marker
                if (gameMode != 2) {
                    screen.setColor(0);
                    screen.drawRect(157, 30, 5, 160);
                    screen.setColor(16776960);
                    screen.fillRect(158, 31, 4, 159);
                    int y;
                    // Maps progress onto the 160-pixel bar, clamped to its bottom at 190. For
                    // example, halfway gives 110.
                    i = 30 + state[15] * 160 / state[7];
                    if ((y = i) > 190) {
                        y = 190;
                    }
                    sprites[25].drawFrame(screen, 14, 159, 190, 0, 0, 0);
                    sprites[25].drawFrame(screen, 15 + state[11], 159, y, 0, 0, 0);
                    sprites[2].drawString(screen, "" + state[10], 160, y, 3);
                }
            }
            renderScene(screenGraphics);
        }
        if (phase == 3) {
            // Drops the round's data so it can be reclaimed.
            state = null;
            bgImage = null;
            bgGraphics = null;
        }
    }

    public static final void applyPhysics() {
        state[16] = state[14];
        state[17] = state[15];
        // Input is ignored for the ticks after a wall or enemy hit, while state[42] is still
        // positive.
        int slot = state[0] == 2 || state[42] > 0 ? 1 : 0;
        if (slot != 0) {
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
        }
        int t = 0;
        // The first mask accelerates toward negative x and the second toward positive x. Each push
        // applies only while the speed is below the cap state[21].
        if ((frameKeys & 32784) != 0 && state[12] > -state[21]) {
            t = -state[36];
        } else if ((frameKeys & 65600) != 0 && state[12] < state[21]) {
            t = state[36];
        }
        if (t != 0) {
            // Pushing the same way as the current speed adds three times the step. Pushing against
            // it, or from rest, adds one step.
            state[12] += state[12] * t > 0 ? t * 3 : t;
        } else if (state[12] != 0) {
            state[12] += (state[12] > 0 ? -1 : 1) * state[37];
        }
        if (state[12] > state[21]) {
            state[12] = state[21];
        } else if (state[12] < -state[21]) {
            state[12] = -state[21];
        }
        // Negative vertical speed recovers four times faster than positive speed builds.
        state[13] += state[13] < 0 ? state[20] << 2 : state[20];
        if (state[13] > state[22]) {
            state[13] = state[22];
        }
        // Speeds are 8.8 fixed point, so >> 8 yields whole pixels per tick. For example, 384 moves
        // 1 pixel and the fraction is dropped.
        state[14] += state[12] >> 8;
        state[15] += state[13] >> 8;
        // A new pose is chosen only after the current animation ends, so the hit animation plays
        // out in full.
        if (sprites[22].isAnimationDone(1)) {
            if (state[12] == 0) {
                sprites[22].setAnimation(1, 0 + state[11], false);
            } else if (state[12] < 0) {
                sprites[22].setAnimation(1, 9 + state[11], false);
            } else {
                sprites[22].setAnimation(1, 6 + state[11], false);
            }
        }
        // The round ends once the player falls below the visible area. With state[10] at or above
        // state[23] the state becomes 2, otherwise 5.
        if (gameMode != 2 && state[15] > state[2] + 204 + 4 * ballRadii[state[11]]) {
            state[0] = state[10] >= state[23] ? 2 : 5;
        }
    }

    public static final void generateTrack() {
        state[71] = 1;
        // Masking off the sign bit keeps the modulo non-negative. The result lies in
        // state[8]..state[9] inclusive.
        state[72] = (random.nextInt() & 2147483647) % (state[9] - state[8] + 1) + state[8];
        state[73] = 0;
        state[74] = 0;
        for (int j = 1; j < 10; j++) {
            generateSegment(j);
        }
        state[46] = 0;
    }

    public static final void generateSegment(int i) {
        // Wrapping adds 10 only once, so i must be at least -10.
        if (i < 0) {
            i += 10;
        }
        int i2;
        if ((i2 = i - 1) < 0) {
            i2 += 10;
        }
        state[71 + i * 4 + 0] = (random.nextInt() & 2147483647) % 3 + 0;
        state[71 + i * 4 + 1] = (random.nextInt() & 2147483647) % (state[9] - state[8] + 1) + state[8];
        // Each segment starts at the x where the previous one ended: previous x plus (slope - 1) *
        // length / 3. For example, previous x 0, slope value 2 and length 60 give 20.
        state[71 + i * 4 + 2] = state[71 + i2 * 4 + 2] + (state[71 + i2 * 4 + 0] - 1) * state[71 + i2 * 4 + 1] * 20 / 60;
        // Segments are contiguous: this start row is the previous start row plus the previous
        // length.
        state[71 + i * 4 + 3] = state[71 + i2 * 4 + 3] + state[71 + i2 * 4 + 1];
    }

    public static final void checkWallHit() {
        int slot = leftWallXAt(state[15] - ballRadii[state[11]]);
        boolean hit = false;
        // The walls are at the segment x and at that x plus the track width state[6], with the
        // ball radius ballRadii[state[11]]. A hit pushes the player 7 pixels inside and sets full
        // speed away from the wall.
        if (state[14] - ballRadii[state[11]] < slot) {
            hit = true;
            state[14] = slot + ballRadii[state[11]] + 7;
            state[12] = state[21];
            state[47] = slot;
        } else if (state[14] + ballRadii[state[11]] > slot + state[6]) {
            hit = true;
            state[14] = slot + state[6] - ballRadii[state[11]] - 7;
            state[12] = -state[21];
            state[47] = slot + state[6];
        }
        if (hit) {
            sprites[22].setAnimation(1, 3 + state[11], false);
            state[13] = state[13] >> 1;
            state[38] = 10;
            state[42] = 10;
            // The lost icon and sound apply at most once per 25-tick cooldown.
            if (state[43] < 0) {
                loseIcon(false);
                state[43] = 25;
                playSound(14, 0);
            }
            state[48] = state[15] - ballRadii[state[11]];
            sprites[25].setAnimation(3, 4, false);
        }
    }

    public static final int findSegmentIndex(int row) {
        for (int idx = 0; idx < 10; idx++) {
            int i2;
            if ((i2 = idx + 1) >= 10) {
                i2 -= 10;
            }
            // An entry whose successor starts at a lower row can never match. When no entry covers
            // the row, the result is -1.
            if (row >= state[71 + idx * 4 + 3] && row < state[71 + i2 * 4 + 3]) return idx;
        }
        return -1;
    }

    public static final int leftWallXAt(int y) {
        int result = findSegmentIndex(y);
        // Left wall x at row y uses the same 1/3 slope as generateSegment. For example, start x
        // 10, start row 100, slope value 2 and y 130 give 10 + 30 * 20 / 60 = 20.
        return state[71 + result * 4 + 2] + (y - state[71 + result * 4 + 3]) * (state[71 + result * 4 + 0] - 1) * 20 / 60;
    }

    public static final boolean bounceOffRock(int i) {
        // Bounces need state[43] below -1, that is, the cooldown has expired for more than one
        // tick.
        if (state[0] != 4 && state[43] < -1) {
            byte minRadius = ballRadii[state[11]];
            byte value = entityRadii[state[111 + i * 11 + 1]][state[111 + i * 11 + 3]];
            int y = state[111 + i * 11 + 6];
            int x = state[111 + i * 11 + 7] - value;
            int angle = angleBetween(state[14], state[15], y, x);
            int x2 = state[12];
            int y2 = state[13];
            int x3 = 0;
            int y3 = 0;
            // Mirror reflection in degrees: outgoing = 2 * normal + 180 - incoming. getCosine is
            // scaled by 4096, hence >> 12.
            int outAngle = 2 * angle + 180 - angleBetween(x3, y3, x2, y2);
            int ballSpeed = isqrt(state[12] * state[12] + state[13] * state[13]);
            int xLen = ballSpeed * getCosine(outAngle) >> 12;
            // After the bounce, horizontal speed is raised to 160% and vertical speed cut to 60%.
            state[12] = xLen * 160 / 100;
            int yLen = ballSpeed * getCosine(90 - outAngle) >> 12;
            state[13] = yLen * 60 / 100;
            if (state[43] < 0) {
                loseIcon(false);
            }
            state[38] = 10;
            state[42] = 10;
            state[43] = 25;
            sprites[22].setAnimation(1, 3 + state[11], false);
            state[47] = state[14] + (minRadius * getCosine(angle) >> 12);
            state[48] = state[15] + (minRadius * getCosine(90 - angle) >> 12);
            sprites[25].setAnimation(3, 4, false);
            return true;
        } else {
            // Touching exactly one tick after the cooldown ends adds 5 more ticks of cooldown.
            if (state[43] == -1) {
                state[43] += 5;
            }
            return false;
        }
    }

    public static final void drawTrackMarkers(Graphics graphics, boolean check) {
        // Rows run every 60 pixels, from the multiple of 60 at or above the camera to 60 past the
        // screen bottom. Odd rows shift by -5 and even rows by +5.
        for (int y = state[2] - state[2] % 60; y < state[2] + 204 + 60; y += 60) {
            if (!check || y >= state[15]) {
                if (check || y < state[15]) {
                    int factor = 1;
                    int treeX = 5 * ((y / 60 & 1) == 1 ? -1 : factor);
                    int lowBridge = leftWallXAt(y);
                    int i = lowBridge - state[1] - 10 + treeX + state[39];
                    int y2 = y - state[2] + state[39];
                    sprites[21].drawFrame(graphics, 1, i, y2, 0, 0, 0);
                    int i2 = lowBridge + state[6] - state[1] + 10 + treeX + state[39];
                    sprites[21].drawFrame(graphics, 1, i2, y2, factor, 0, 0);
                }
            }
        }
    }

    public static final void spawnTrackRow() {
        // Spawning happens at 400 rows below the camera top, and only while that point is at least
        // 204 rows before the track length state[7]. Mode 2 has no such limit.
        if (gameMode == 2 || state[2] + 204 + 200 <= state[7] - 204) {
            // A new row spawns every state[24] rows of scrolling.
            if (state[2] - state[25] > state[24]) {
                state[25] = state[2];
                state[53]--;
                boolean flag = true;
                int num = 0;
                int slot = 0;
                if (state[53] == 0) {
                    // Reset the countdown to a random value in c-1..c+1, where c = state[68 +
                    // state[11]].
                    state[53] = (random.nextInt() & 2147483647) % (state[68 + state[11]] + 1 - (state[68 + state[11]] - 1) + 1) + (state[68 + state[11]] - 1);
                    flag = false;
                    // The count grows with progress from min to max. For example, min 1, max 3 and
                    // halfway give 1 + 3 * 1 / 2 = 2.
                    slot = clampInt(num = state[28] + (state[29] - state[28] + 1) * state[15] / state[7], state[28], state[29]);
                } else {
                    slot = clampInt(num = state[26] + (state[27] - state[26] + 1) * state[15] / state[7], state[26], state[27]);
                }
                int index = slot;
                int spawnY = state[2] + 204 + 200;
                // Lanes split the track width evenly, and the first enemy starts half a lane in.
                int laneWidth = state[6] / slot;
                int firstEnemyX = leftWallXAt(spawnY) + (laneWidth >> 1);
                int[] array = new int[slot];
                for (int i = 0; i < slot; i++) {
                    int entitySlot;
                    // With no free slot the row stays partial. state[25] is already updated, so
                    // this row is not retried.
                    if ((entitySlot = findFreeSlot()) == -1) return;
                    state[111 + entitySlot * 11 + 0] = 1;
                    if (flag) {
                        state[111 + entitySlot * 11 + 1] = 0;
                        state[111 + entitySlot * 11 + 2] = 23;
                        if ((random.nextInt() & 2147483647) % 16 + 0 == 0) {
                            state[111 + entitySlot * 11 + 3] = 0;
                        } else {
                            state[111 + entitySlot * 11 + 3] = randomSetBit(state[34]);
                        }
                    } else {
                        state[111 + entitySlot * 11 + 1] = 1;
                        state[111 + entitySlot * 11 + 2] = 24;
                        state[111 + entitySlot * 11 + 3] = randomSetBit(state[35]);
                    }
                    state[111 + entitySlot * 11 + 10] = 0;
                    state[111 + entitySlot * 11 + 5] = (random.nextInt() & 2147483647) % 2 + 0 == 1 ? 1 : -1;
                    state[111 + entitySlot * 11 + 6] = firstEnemyX + i * laneWidth + state[111 + entitySlot * 11 + 5] * ((random.nextInt() & 2147483647) % 13 + 12);
                    state[111 + entitySlot * 11 + 7] = spawnY + state[111 + entitySlot * 11 + 5] * ((random.nextInt() & 2147483647) % 13 + 12);
                    int leftWall = leftWallXAt(state[111 + entitySlot * 11 + 7]);
                    // Keep each enemy 15 pixels inside both walls at its own row.
                    state[111 + entitySlot * 11 + 6] = clampInt(state[111 + entitySlot * 11 + 6], leftWall + 15, leftWall + state[6] - 15);
                    byte value = animFrames[state[111 + entitySlot * 11 + 1]][state[111 + entitySlot * 11 + 3]];
                    sprites[state[111 + entitySlot * 11 + 2]].setAnimation(7 + entitySlot, value, true);
                    // Type 5 cancels the whole row: slots already taken here are freed and
                    // replaced by spawnChild.
                    if (state[111 + entitySlot * 11 + 3] == 5) {
                        // remove the enemies already spawned in this row
                        for (int j = 0; j < index; j++) {
                            if (array[j] > 0) {
                                state[111 + (array[j] - 1) * 11 + 0] = 0;
                            }
                        }
                        spawnChild(entitySlot);
                        return;
                    }
                    // Indices are stored plus one, so 0 marks an unused entry.
                    array[i] = entitySlot + 1;
                }
            }
        }
    }

    /**
     * Spawns 3 to 6 type 6 or 7 followers behind the leader, 15 apart, opposite its direction
     * field. Example: leader x 100, direction 1 gives 85, 70, 55. Spawning stops at the first
     * follower within 15 of a lane edge or when no slot is free.
     */
    public static final void spawnChild(int leader) {
        int left = leftWallXAt(state[111 + leader * 11 + 7]);
        // Masking the sign bit keeps nextInt non-negative, so the remainder is 0..3.
        int count = (random.nextInt() & 0x7fffffff) % 4 + 3;
        for (int i = 0; i < count; ++i) {
            int slot;
            if ((slot = findFreeSlot()) == -1) {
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
            sprites[state[111 + slot * 11 + 2]].setAnimation(7 + slot, animFrames[state[111 + slot * 11 + 1]][state[111 + slot * 11 + 3]], true);
        }
    }

    public static final int findFreeSlot() {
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
    public static final void updateEntities() {
        int i;
        for (i = 0; i < 40; ++i) {
            state[111 + i * 11 + 8] = state[111 + i * 11 + 6];
            state[111 + i * 11 + 9] = state[111 + i * 11 + 7];
        }
        for (i = 0; i < 40; ++i) {
            //判断敌人状态
            if (!(state[111 + i * 11 + 0] != 1 && state[111 + i * 11 + 0] != 2 && state[111 + i * 11 + 0] != 3)) {
                updateEntityMotion(i);
                if (state[0] == 1) {
                    handlePlayerContact(i);
                }
                if (state[111 + i * 11 + 0] != 4) {
                    collideWithOtherEntities(i);
                    turnAtTrackEdges(i);
                }
            }
        }
    }

    public static final void updateEntityMotion(int idx) {
        // Near means less than 80 below the player, or anywhere above, and within 60 horizontally.
        boolean near = state[111 + idx * 11 + 7] - state[15] < 80 && Math.abs(state[111 + idx * 11 + 6] - state[14]) < 60;
        if (state[111 + idx * 11 + 1] == 0 && state[111 + idx * 11 + 0] == 1 && near) {
            state[111 + idx * 11 + 0] = 2;
            sprites[state[111 + idx * 11 + 2]].setAnimation(7 + idx, attackFrames[state[111 + idx * 11 + 3]], false);
        }
        if (state[111 + idx * 11 + 0] == 2 && sprites[state[111 + idx * 11 + 2]].isAnimationDone(7 + idx)) {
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
            sprites[state[111 + idx * 11 + 2]].setAnimation(7 + idx, hitFrames[state[111 + idx * 11 + 3]], true);
        }
        byte speed = entitySpeeds[state[111 + idx * 11 + 1]][state[111 + idx * 11 + 3]];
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

    public static final void handlePlayerContact(int idx) {
        if (isColliding(idx, -1)) {
            boolean scored = true;
            if (state[111 + idx * 11 + 1] == 1) {
                scored = bounceOffRock(idx);
            } else {
                changeTrackScore(true, enemyPoints[state[111 + idx * 11 + 3]]);
                state[111 + idx * 11 + 0] = 4;
                // Hit enemies keep their offset from the player, and drawEntities adds the player
                // position back. They follow the player until the hit animation ends.
                state[111 + idx * 11 + 6] -= state[14];
                state[111 + idx * 11 + 7] -= state[15];
                sprites[state[111 + idx * 11 + 2]].setAnimation(7 + idx, deathFrames[state[111 + idx * 11 + 3]], false);
                state[5] = 5;
                state[4] = enemyPoints[state[111 + idx * 11 + 3]];
            }
            byte sound;
            if (scored && state[0] != 3 && (sound = contactSounds[state[111 + idx * 11 + 1]][state[111 + idx * 11 + 3]]) >= 0) {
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

    public static final void collideWithOtherEntities(int idx) {
        // Starting at idx + 1 tests each pair once, and both sides are resolved.
        for (int other = idx + 1; other < 40; other++) {
            if ((state[111 + other * 11 + 0] == 1 || state[111 + other * 11 + 0] == 2 || state[111 + other * 11 + 0] == 3) && isColliding(idx, other)) {
                resolveCollision(idx, other, state[111 + idx * 11 + 6] < state[111 + other * 11 + 6]);
                resolveCollision(other, idx, state[111 + other * 11 + 6] < state[111 + idx * 11 + 6]);
            }
        }
    }

    public static final void turnAtTrackEdges(int idx) {
        int left = leftWallXAt(state[111 + idx * 11 + 7]);
        byte radius = entityRadii[state[111 + idx * 11 + 1]][state[111 + idx * 11 + 3]];
        // The lane runs from leftWallXAt(y) to that plus state[6]. The check keeps radius plus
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
            if (!isGroupMember(other) && !isHole(other)) {
                state[111 + idx * 11 + 5] = onLeft ? -1 : 1;
            } else {
                // Type 1 hitting a group member or hole stops moving instead of turning.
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
            if (isHole(first)) {
                return checkBoxHit(first, second);
            }
        } else if (isHole(first) || isHole(second)) {
            return checkBoxHit(first, second);
        }
        byte firstRadius = entityRadii[state[111 + first * 11 + 1]][state[111 + first * 11 + 3]];
        int firstX = state[111 + first * 11 + 6];
        // Field 7 is the circle's bottom, so the centre sits one radius above it.
        int firstY = state[111 + first * 11 + 7] - firstRadius;
        byte secondRadius;
        int secondX;
        int secondY;
        if (second < 0) {
            secondRadius = ballRadii[state[11]];
            secondX = state[14];
            secondY = state[15] - secondRadius;
        } else {
            secondRadius = entityRadii[state[111 + second * 11 + 1]][state[111 + second * 11 + 3]];
            secondX = state[111 + second * 11 + 6];
            secondY = state[111 + second * 11 + 7] - secondRadius;
        }
        if (second < 0) {
            // Against the player, the enemy's bottom must also lie below the player's centre.
            if (firstY + firstRadius > secondY && approxDistance(firstX, firstY, secondX, secondY) <= firstRadius + secondRadius) {
                return true;
            }
            return false;
        }
        if (approxDistance(firstX, firstY, secondX, secondY) <= firstRadius + secondRadius) {
            return true;
        }
        return false;
    }

    /**
     * frameRects holds x, y, width and height per frame, relative to the position. The player test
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
            if (hit = secondX > sprites[firstSprite].frameRects[firstFrame * 4 + 0] + firstX
                    && secondX < sprites[firstSprite].frameRects[firstFrame * 4 + 2] + sprites[firstSprite].frameRects[firstFrame * 4 + 0] + firstX
                    && secondY > sprites[firstSprite].frameRects[firstFrame * 4 + 1] + firstY
                    && playerTop < sprites[firstSprite].frameRects[firstFrame * 4 + 3] + sprites[firstSprite].frameRects[firstFrame * 4 + 1] + firstY) {
                // A hit sets state[0] to 4, which makes updateCamera scroll 5 per frame. The
                // hole's slot is kept in state[49].
                state[0] = 4;
                sprites[22].setAnimation(1, 13 + state[11], false);
                sprites[22].setAnimation(2, 12, false);
                state[49] = first;
                playSound(16, 0);
            }
            return hit;
        }
        // The first box is widened by 4 on each side horizontally and by 8 vertically.
        return rectsOverlap(sprites[firstSprite].frameRects[firstFrame * 4 + 0] + firstX - 4,
                sprites[firstSprite].frameRects[firstFrame * 4 + 1] + firstY - 8,
                sprites[firstSprite].frameRects[firstFrame * 4 + 2] + sprites[firstSprite].frameRects[firstFrame * 4 + 0] + firstX + 4,
                sprites[firstSprite].frameRects[firstFrame * 4 + 3] + sprites[firstSprite].frameRects[firstFrame * 4 + 1] + firstY + 8,
                sprites[secondSprite].frameRects[secondFrame * 4 + 0] + secondX,
                sprites[secondSprite].frameRects[secondFrame * 4 + 1] + secondY,
                sprites[secondSprite].frameRects[secondFrame * 4 + 2] + sprites[secondSprite].frameRects[secondFrame * 4 + 0] + secondX,
                sprites[secondSprite].frameRects[secondFrame * 4 + 3] + sprites[secondSprite].frameRects[secondFrame * 4 + 1] + secondY);
    }

    public static final void updateCamera() {
        if (state[0] == 2) {
            return;
        }
        // Adds state[12] shifted right by 9; for example 1024 gives 2. The arithmetic shift rounds
        // negative values down.
        state[1] += state[12] >> 1 >> 8;
        // Keeps camera x within 22 of centring the player on a 176-wide view.
        state[1] = clampInt(state[1], state[14] - 22 - 88, state[14] + 22 - 88);
        int left = leftWallXAt(state[15]);
        // Only lanes wider than 146 pin the camera inside the lane with a 15 margin.
        if (state[6] + 30 > 176) {
            state[1] = clampInt(state[1], left - 15, left + state[6] + 15 - 176);
        }
        int prevSegment = findSegmentIndex(state[2]);
        state[3] = state[2];
        if (state[0] == 4) {
            state[2] += 5;
        } else {
            state[2] = state[15] - ballScreenY[state[11]];
        }
        if (gameMode != 2) {
            state[2] = clampInt(state[2], 0, state[7] - 204);
        }
        int segment;
        // Segments wrap after 10, so 9 to 0 counts as advancing. The argument passed to generateSegment is
        // negative just after a wrap.
        if ((segment = findSegmentIndex(state[2])) == prevSegment + 1 || segment + 10 == prevSegment + 1) {
            generateSegment(segment - 2);
        }
    }

    public static final void rebuildDrawOrder() {
        int i;
        for (i = 0; i < 40; ++i) {
            state[551 + i] = -1;
        }
        // state[55] counts filled order entries, and drawEntities walks only that many.
        state[55] = 0;
        for (i = 0; i < 40; ++i) {
            if (state[111 + i * 11 + 0] == 0) continue;
            ++state[55];
            insertIntoDrawOrder(i);
        }
    }

    // Inserts the enemy into the draw order list, sorted by y.
    public static final void insertIntoDrawOrder(int idx) {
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
        // Shifting drops entry 39. With at most 40 live slots inserted by rebuildDrawOrder, that entry is
        // still -1.
        for (int i = 39; i > pos; --i) {
            state[551 + i] = state[551 + i - 1];
        }
        state[551 + pos] = idx;
    }

    public static final void drawEntities(Graphics graphics, int layer) {
        int screenY = 0;
        boolean playing = state[0] == 1;
        for (int i = 0; i < state[55]; ++i) {
            int idx;
            if ((idx = state[551 + i]) < 0 || state[111 + idx * 11 + 0] == 0) continue;
            boolean visible = false;
            // Layer 0 draws holes. Layer 1 draws live enemies above the player, and layer 2 draws
            // hit ones and those at or below it.
            if (layer == 0) {
                visible = isHole(idx);
            } else if (!isHole(idx)) {
                if (state[111 + idx * 11 + 0] == 4) {
                    visible = layer == 2;
                } else if (layer == 2 && state[111 + idx * 11 + 7] >= state[15] || layer == 1 && state[111 + idx * 11 + 7] < state[15]) {
                    visible = true;
                }
            }
            if (!visible) continue;
            if (state[111 + idx * 11 + 0] != 0) {
                if (state[111 + idx * 11 + 0] == 4) {
                    sprites[state[111 + idx * 11 + 2]].drawAnimation(graphics, 7 + idx, state[111 + idx * 11 + 6] + state[14] - state[1] + state[39], state[111 + idx * 11 + 7] + state[15] - state[2] + state[39], state[111 + idx * 11 + 5] == 1 ? 1 : 0, 0, 0);
                    if (playing) {
                        sprites[state[111 + idx * 11 + 2]].updateAnimation(7 + idx, dirty);
                    }
                } else {
                    screenY = state[111 + idx * 11 + 7] - state[2];
                    if (!dirty && state[0] == 1 && state[111 + idx * 11 + 1] == 0 && (state[111 + idx * 11 + 3] == 6 || state[111 + idx * 11 + 3] == 7)) {
                        // Types 6 and 7 jitter -3..3 vertically while playing.
                        screenY += (random.nextInt() & 0x7fffffff) % 7 - 3;
                    }
                    sprites[state[111 + idx * 11 + 2]].drawAnimation(graphics, 7 + idx, state[111 + idx * 11 + 6] - state[1] + state[39], screenY + state[39], state[111 + idx * 11 + 5] == 1 ? 1 : 0, 0, 0);
                    if (playing) {
                        sprites[state[111 + idx * 11 + 2]].updateAnimation(7 + idx, dirty);
                    }
                    if (state[111 + idx * 11 + 1] == 1) {
                        if (isHole(idx)) {
                            sprites[26].drawFrame(graphics, 2, state[111 + idx * 11 + 6] - state[1] + state[39], screenY + state[39] - 10, 0, 0, 0);
                        } else {
                            sprites[26].drawFrame(graphics, 2, state[111 + idx * 11 + 6] - state[1] + state[39], screenY + state[39] - 2 * entityRadii[state[111 + idx * 11 + 1]][state[111 + idx * 11 + 3]], 0, 0, 0);
                        }
                        // An item more than 50 below the 204 span gets a marker pinned at y 196.
                        if (screenY - 204 > 50) {
                            sprites[26].drawFrame(graphics, 3, state[111 + idx * 11 + 6] - state[1], 196, 0, 0, 0);
                        }
                    }
                }
            }
            // Slots are freed here while drawing, and only for entries visible in this layer. Hit
            // enemies are freed when their animation ends, others once y is above state[2]. The
            // order list keeps them until rebuilt, and the check at the loop top skips them.
            if (state[111 + idx * 11 + 0] == 4) {
                if (!sprites[state[111 + idx * 11 + 2]].isAnimationDone(7 + idx)) continue;
                state[111 + idx * 11 + 0] = 0;
                continue;
            }
            if (state[111 + idx * 11 + 0] == 0 || state[2] - state[111 + idx * 11 + 7] <= 0) continue;
            state[111 + idx * 11 + 0] = 0;
        }
    }

    public static final void changeTrackScore(boolean add, int amount) {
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

    public static final void loseIcon(boolean timeUp) {
        // In mode 0 no icon is lost once the camera reaches its lowest clamp.
        if (gameMode == 0 && state[2] >= state[7] - 204) {
            return;
        }
        if (state[0] != 2) {
            state[40] = state[40] - 1;
            // Only the tick landing exactly on zero ends the round.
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

    public static final boolean isHole(int idx) {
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

    // action 0 sets up, 1 updates, 2 draws, 8 reports the result, 3 releases the resources.
    // Each of the 12 note slots takes 8 entries of state, starting at index 68.
    public static final void runRhythmGame(int action) {
        if (action == 0) {
            // 164 entries: 68 single fields, then 12 note slots of 8 entries each (68 + 12 * 8 =
            // 164). In a slot, entry 0 is the status (0 free, 1 falling, 2 hit, 3 held, 4 failed),
            // 3 the position, 5 the tail end of a long note, 6 is -1 for a tap note, and 7 is a
            // key index from 0 to 4.
            state = new int[164];
            // Each level owns a 21-byte record in gameTables[3]. Masking with 0xff reads each byte
            // as 0 to 255.
            state[8] = gameTables[3][0 + 21 * gameLevel] & 0xff;
            state[10] = gameTables[3][10 + 21 * gameLevel] & 0xff;
            state[11] = gameTables[3][11 + 21 * gameLevel] & 0xff;
            state[12] = gameTables[3][12 + 21 * gameLevel] & 0xff;
            state[13] = gameTables[3][13 + 21 * gameLevel] & 0xff;
            // Thresholds are stored divided by 100, so a byte of 50 gives 5000 points.
            state[14] = 100 * (gameTables[3][14 + 21 * gameLevel] & 0xff);
            state[15] = 100 * (gameTables[3][15 + 21 * gameLevel] & 0xff);
            state[16] = 100 * (gameTables[3][16 + 21 * gameLevel] & 0xff);
            state[28] = gameTables[3][17 + 21 * gameLevel] & 0xff;
            state[17] = gameTables[3][18 + 21 * gameLevel] & 0xff;
            state[45] = gameTables[3][19 + 21 * gameLevel] & 0xff;
            state[18] = gameTables[3][20 + 21 * gameLevel] & 0xff;
            state[49] = 8 + state[28];
            for (int slot = 0; slot < 12; slot++) {
                state[slot * 8 + 68 + 0] = 0;
            }
            clearFlag(1);
            setFlag(16);
            state[31] = gameTables[3][0 + 21 * gameLevel] & 0xff;
            state[29] = -1;
            // Each note in noteCharts takes three ints: start time, the value copied to slot
            // entries 1 and 2, and length.
            state[32] = noteCharts[gameLevel].length / 3;
            state[35] = 0;
            // -1 leaves the end countdown idle. Decrementing a negative value never reaches 0, so
            // the level ends only after spawnNote sets a positive count.
            state[40] = -1;
            state[47] = 1;
            state[54] = 0;
            state[55] = 2;
            state[56] = -1;
            hitLabelFrames = 0;
            state[58] = 0;
            // A state[8] above 1 picks the other layout, with a different frame, y positions and
            // offsets.
            if (state[8] > 1) {
                sprites[15].setAnimation(0, 0, true);
                state[37] = 3;
                state[38] = 184;
                state[39] = 102;
                state[41] = 145;
                state[48] = 0;
                bubbleLift = 0;
            } else {
                sprites[15].setAnimation(0, 5, true);
                state[37] = 2;
                state[38] = 144;
                state[39] = 162;
                state[41] = 120;
                state[48] = 20;
                bubbleLift = 5;
            }
            state[6] = 0;
            state[22] = 0;
            state[1] = 0;
            state[4] = 0;
            state[36] = 50;
            state[25] = 5;
            sprites[15].setAnimation(10, 3, true);
            sprites[20].setAnimation(5, 11, true);
            sprites[16].setAnimation(6, 0, false);
            state[44] = 18;
            sprites[state[44]].setAnimation(7, 0, true);
            sprites[14].setAnimation(11, 15, true);
            sprites[19].setAnimation(8, 1, true);
            clearFlag(4);
            if (bgImage == null) {
                // -1 never equals a real value, so the first draw always paints both bars into the
                // fresh background.
                cachedHealth = -1;
                cachedBoost = -1;
                bgImage = Image.createImage(176, 204);
                bgGraphics = bgImage.getGraphics();
                bgGraphics.setColor(285060);
                bgGraphics.fillRect(0, 0, 176, 204);
                sprites[15].drawFrame(bgGraphics, 0, 88, 102, 0, 0, 0);
                bgGraphics.setColor(0);
                bgGraphics.fillRect(0, state[38], 176, 204);
                sprites[15].drawAnimation(bgGraphics, 10, 88, state[38], 0, 0, 0);
                sprites[15].updateAnimation(10, dirty);
                sprites[1].setPalette(1);
                sprites[1].drawString(bgGraphics, new StringBuffer().append(texts[138]).append(" X ").toString(), 1, 4, 20);
            }
            screenState = 7;
        }
        if (action == 1) {
            if (screenState == 9) {
                if (hasFlag(16)) {
                    // Runs once on the first update, so the clock starts when play starts rather
                    // than at setup.
                    state[42] = 11700 / state[10];
                    state[34] = noteCharts[gameLevel][0];
                    rhythmStartMillis = System.currentTimeMillis();
                    lastTickTime = System.currentTimeMillis();
                    state[43] = 0;
                    state[43] = state[34];
                    // state[43] equals state[34] here, so this reduces to state[42]. With
                    // state[10] at 5, the sound starts once the clock reaches 11700 / 5 = 2340.
                    state[59] = state[43] + state[42] - state[34];
                    clearFlag(16);
                } else {
                    int delta = (int) (System.currentTimeMillis() - lastTickTime);
                    lastTickTime = System.currentTimeMillis();
                    // A gap over 200 ms counts as 90 ms, so notes cannot jump past the hit zone
                    // after a pause.
                    if (delta > 200) {
                        delta = 90;
                    }
                    state[43] += delta;
                    // Flag 1 keeps the sound from starting more than once per level.
                    if (!hasFlag(1) && state[43] >= state[59]) {
                        System.currentTimeMillis();
                        state[56] = 100;
                        playSound(state[49], 0);
                        setFlag(1);
                    }
                    if (state[0] == 0) {
                        // Checked before spawning or moving notes, so the final tick ends the
                        // level without handling input.
                        if (--state[40] == 0) {
                            if (state[1] >= state[16]) {
                                sprites[16].setAnimation(6, 3, false);
                                state[0] = 1;
                            } else {
                                state[0] = 2;
                                sprites[16].setAnimation(6, 4, false);
                            }
                            endRound(state[1] >= state[16]);
                            clearFlag(4);
                            return;
                        }
                        spawnNote();
                        boolean missed = false;
                        boolean anyInZone = false;
                        for (int slot = 0; slot < 12; slot++) {
                            if (state[slot * 8 + 68 + 0] != 0) {
                                if (state[slot * 8 + 68 + 0] == 1) {
                                    state[slot * 8 + 68 + 5] -= state[10];
                                    if (state[slot * 8 + 68 + 0] != 3) {
                                        state[slot * 8 + 68 + 3] -= state[10];
                                    }
                                    if (isInHitZone(slot)) {
                                        // Only the key matching the note's key index scores. For a
                                        // long note, the tail is made relative to the hit point,
                                        // and the note is then held from there.
                                        if ((pressedKeys & noteKeyMasks[state[slot * 8 + 68 + 7]]) != 0) {
                                            if (state[slot * 8 + 68 + 6] == -1) {
                                                state[slot * 8 + 68 + 0] = 2;
                                                sprites[14].setAnimation(12 + slot, 10 + state[slot * 8 + 68 + 7], false);
                                                onHitResult(true);
                                            } else {
                                                state[slot * 8 + 68 + 0] = 3;
                                                state[slot * 8 + 68 + 5] -= state[slot * 8 + 68 + 3];
                                                state[slot * 8 + 68 + 3] = 0;
                                                sprites[14].setAnimation(11, 16, true);
                                                sprites[14].setAnimation(12 + slot, 10 + state[slot * 8 + 68 + 7], true);
                                            }
                                        } else if ((pressedKeys & 0x7c174) != 0 && state[slot * 8 + 68 + 6] == -1) {
                                            missed = true;
                                            state[slot * 8 + 68 + 0] = 4;
                                        }
                                    } else if (isMissed(slot, false)) {
                                        missed = true;
                                        state[slot * 8 + 68 + 0] = 0;
                                    }
                                } else if (state[slot * 8 + 68 + 0] == 4) {
                                    if (state[slot * 8 + 68 + 3] < -15) {
                                        state[slot * 8 + 68 + 0] = 0;
                                    } else {
                                        state[slot * 8 + 68 + 3] -= state[10];
                                    }
                                } else if (state[slot * 8 + 68 + 0] == 2) {
                                    if (sprites[14].isAnimationDone(12 + slot)) {
                                        state[slot * 8 + 68 + 0] = 0;
                                    }
                                } else if (state[slot * 8 + 68 + 0] == 3) {
                                    state[slot * 8 + 68 + 5] -= state[10];
                                    // While the key is held, the tail shrinks by state[10] each
                                    // tick and each tick pays 10 times the multiplier. Releasing
                                    // the key early is a miss.
                                    if ((frameKeys & noteKeyMasks[state[slot * 8 + 68 + 7]]) != 0) {
                                        // state[3] was set to 0 on the hit, so the note completes
                                        // once the tail reaches or passes 0.
                                        if (state[slot * 8 + 68 + 5] <= state[slot * 8 + 68 + 3]) {
                                            state[slot * 8 + 68 + 0] = 0;
                                            onHitResult(true);
                                        } else {
                                            addScore(getScoreMultiplier(state[3]) * 10);
                                        }
                                    } else {
                                        missed = true;
                                        state[slot * 8 + 68 + 0] = 0;
                                    }
                                }
                                if (isInHitZone(slot)) {
                                    anyInZone = true;
                                }
                            }
                        }
                        // A press with no note in the zone also counts as a miss.
                        if (!anyInZone && (pressedKeys & 0x7c174) != 0) {
                            missed = true;
                        }
                        if (missed) {
                            // At most one miss is counted per tick, however many notes failed.
                            onHitResult(false);
                        }
                        // The bonus follows the combo, so a miss that reset the combo drops it to 0
                        // here.
                        state[3] = comboBonus(state[2]);
                        if (state[3] >= 4) {
                            if (state[54] == 0) {
                                state[54] = 1;
                            }
                            if (state[22] == 1) {
                                maybeShowPopupText(159);
                            } else {
                                maybeShowPopupText(151);
                            }
                        } else {
                            state[54] = 0;
                        }
                        updateBoost();
                        updateButtons();
                        checkGameOver();
                    }
                }
            }
            // These counters advance on every update call, even when screenState is not 9.
            state[7]--;
            state[47]++;
            updateGame();
        }
        if (action == 2) {
            if (screenState != 17 || needsRedraw) {
                Graphics graphics = screenGraphics;
                if (state[36] != cachedHealth) {
                    cachedHealth = state[36];
                    bgGraphics.setColor(0);
                    bgGraphics.fillRect(3, 190, 63, 4);
                    bgGraphics.setColor(65280);
                    // Bars are 63 px wide at 100, so a value of 50 fills 63 * 50 / 100 = 31 px.
                    bgGraphics.fillRect(3, 190, 63 * state[36] / 100, 4);
                    sprites[20].drawFrame(bgGraphics, 10, 2, 189, 0, 0, 0);
                }
                // While boosting or full, the boost bar is repainted every frame, not only on
                // change.
                if (state[4] != cachedBoost || state[22] == 1 || state[4] == 100) {
                    cachedBoost = state[4];
                    bgGraphics.setColor(0);
                    bgGraphics.fillRect(111, 190, 63, 4);
                    bgGraphics.setColor(65280);
                    bgGraphics.fillRect(111, 190, 63 * state[4] / 100, 4);
                    sprites[20].drawFrame(bgGraphics, 10, 110, 189, 0, 0, 0);
                }
                graphics.drawImage(bgImage, 0, 0, 0);
                if (hasFlag(4)) {
                    sprites[state[44]].drawAnimation(graphics, 7, 48 + shakeX, 134 - state[48] + shakeY, 0, 0, 0);
                    sprites[state[44]].updateAnimation(7, dirty);
                    sprites[19].drawAnimation(graphics, 8, 137 + shakeX, 134 - state[48] + shakeY, 0, 0, 0);
                    sprites[19].updateAnimation(8, dirty);
                } else {
                    sprites[state[44]].drawAnimation(graphics, 7, 48 + shakeX, 134 - state[48] + shakeY, 0, 0, 0);
                    sprites[state[44]].drawAnimation(graphics, 7, 137 + shakeX, 134 - state[48] + shakeY, 0, 0, 0);
                    sprites[state[44]].updateAnimation(7, dirty);
                }
                sprites[16].drawAnimation(graphics, 6, 88 + shakeX, 141 - state[48] + shakeY, 0, 0, 0);
                sprites[16].updateAnimation(6, dirty);
                sprites[15].drawFrame(graphics, state[37], 88, state[39], 0, 0, 0);
                sprites[14].drawAnimation(graphics, 11, 88, state[39], 0, 0, 0);
                sprites[14].updateAnimation(11, dirty);
                if (sprites[14].getAnimation(11) != 15 && sprites[14].isAnimationDone(11)) {
                    sprites[14].setAnimation(11, 15, true);
                }
                if (state[22] == 1 || state[4] == 100) {
                    sprites[20].drawAnimation(graphics, 5, 111 + shakeX, 190 + shakeY, 0, 0, 0);
                    sprites[20].updateAnimation(5, dirty);
                }
                // blinkTick % 4 < 2 shows the text two frames out of every four.
                if (state[22] != 1 && state[4] == 100 && blinkTick % 4 < 2) {
                    drawSpeechBubble(screenGraphics, new StringBuffer().append(texts[174]).append(" 0").toString(), 2, true,
                            172 + shakeX, state[41] + shakeY, 0, 176, 1);
                }
                // state[53] counts the frames left for a popup text. At 0 it becomes -1 and clears
                // the text index, so this reset runs once.
                if (state[53] > 0) {
                    state[53]--;
                    drawSpeechBubble(graphics, texts[state[52]], 2, true, state[50], state[51] - state[48] - bubbleLift, 0, 88, 0);
                } else if (state[53] == 0) {
                    state[53] = -1;
                    state[52] = -1;
                }
                drawNotes(graphics);
                String scoreText = padNumber(state[1], 5);
                String targetText = padNumber(state[16], 5);
                sprites[1].drawString(graphics,
                        new StringBuffer().append(scoreText).append("~").append(2).append("/").append(targetText)
                                .append("#").toString(), 78, 4, 20);
                // The hit or miss label set in onHitResult shows for 5 frames, in palette 1 or 2,
                // and rises 2 px a frame through state[23].
                if (hitLabelFrames > 0 && hitLabelKind != -1) {
                    if (hitLabelKind == 1) {
                        sprites[1].setPalette(1);
                        sprites[1].drawString(graphics, texts[state[57]], 98, state[23] - 36, 20);
                    } else if (hitLabelKind == 2) {
                        sprites[1].setPalette(2);
                        sprites[1].drawString(graphics, texts[state[57]], 98, state[23] - 36, 20);
                    }
                    sprites[1].setPalette(0);
                    hitLabelFrames--;
                    if (hitLabelFrames == 0) {
                        hitLabelKind = -1;
                    }
                }
                state[23] -= 2;
                sprites[1].setPalette(1);
                sprites[1].drawString(graphics, String.valueOf(state[3]), 61, 4, 20);
                sprites[1].setPalette(0);
                sprites[1].drawString(graphics, texts[143], 5, 173, 20);
                sprites[1].setPalette(2);
                sprites[1].drawString(graphics, texts[144], 111, 173, 20);
            }
            renderScene(screenGraphics);
        }
        if (action == 8) {
            // Winning needs both health left and a score of at least the target in state[16].
            if (state[36] > 0 && state[1] >= state[16]) {
                gameWon = true;
            } else {
                gameLost = true;
            }
        }
        if (action == 3) {
            // state is dropped here, so action 0 must run again before any other action.
            stopSound(state[49]);
            bgGraphics = null;
            bgImage = null;
            state = null;
        }
    }

    public static final void updateBoost() {
        if (state[22] == 1) {
            // This is checked before the drain, so the boost ends on the tick after the meter
            // reaches 0.
            if (state[4] <= 0) {
                state[22] = 0;
                clearFlag(4);
                sprites[16].setAnimation(6, 0 + (random.nextInt() & Integer.MAX_VALUE) % 3, false);
                state[4] = 0;
                sprites[15].setAnimation(10, 3, true);
                setNotesBoosted(false);
            }
            // state[7] falls by one each update, so boost drains one point every third tick, about
            // 300 ticks from 100. Java's % also gives 0 for negative multiples of 3.
            if (state[7] % 3 == 0) {
                state[4]--;
            }
        }
        // Boost starts only from a full meter with key bit 1. The meter is 0 when a boost ends, so
        // it cannot restart in the same tick.
        if (state[4] == 100 && (pressedKeys & 1) != 0) {
            startShake(5, 0);
            state[22] = 1;
            sprites[16].setAnimation(6, 5, false);
            sprites[15].setAnimation(10, 4, true);
            setNotesBoosted(true);
        }
    }

    public static final void setNotesBoosted(boolean active) {
        for (int i = 0; i < 12; ++i) {
            if (state[i * 8 + 68 + 0] != 1) continue;
            // Boosted notes use animations 5 to 9 and normal notes 0 to 4, offset by the key
            // index.
            sprites[14].setAnimation(12 + i, (active ? 5 : 0) + state[i * 8 + 68 + 7], true);
        }
    }

    public static final void updateButtons() {
        int buttonAnim = sprites[16].getAnimation(6);
        if (sprites[16].isAnimationDone(6)) {
            if (state[22] == 1) {
                buttonAnim = 5;
                sprites[16].setAnimation(6, 5, false);
            } else {
                buttonAnim = 0 + (random.nextInt() & Integer.MAX_VALUE) % 3;
                sprites[16].setAnimation(6, buttonAnim, false);
            }
        }
        if (state[22] == 1) {
            if (state[3] >= 4 && buttonAnim != 6) {
                sprites[16].setAnimation(6, 6, false);
            } else if (hasFlag(2) && buttonAnim != 4) {
                clearFlag(4);
                sprites[16].setAnimation(6, 4, false);
            }
        } else if (state[3] >= 4 && buttonAnim != 3) {
            sprites[16].setAnimation(6, 3, false);
        } else if (hasFlag(2) && buttonAnim != 4) {
            sprites[16].setAnimation(6, 4, false);
        }
        int drummerAnim = sprites[state[44]].getAnimation(7);
        int drummerSprite;
        int fastAnim;
        // The drummer is sprite 19 while boosting, 18 at health 50 or less, and 17 otherwise.
        // Switching sprites restarts animation 0.
        if (state[22] == 1) {
            drummerSprite = 19;
            fastAnim = 4;
        } else if (state[36] <= 50) {
            drummerSprite = 18;
            fastAnim = 1;
        } else {
            drummerSprite = 17;
            fastAnim = 1;
        }
        // A finished one-shot animation, fast or miss, falls back to the looping animation 0.
        if ((drummerAnim == fastAnim || drummerAnim == 2) && sprites[state[44]].isAnimationDone(7)) {
            drummerAnim = 0;
            clearFlag(4);
            sprites[state[44]].setAnimation(7, 0, true);
        }
        if (state[44] != drummerSprite) {
            state[44] = drummerSprite;
            sprites[state[44]].setAnimation(7, 0, true);
        } else if (state[3] >= 4 && drummerAnim != fastAnim) {
            if (fastAnim == 4) {
                setFlag(4);
            }
            sprites[state[44]].setAnimation(7, fastAnim, false);
        } else if (hasFlag(2) && drummerAnim != 2) {
            clearFlag(2);
            sprites[state[44]].setAnimation(7, 2, false);
        }
    }

    public static final void checkGameOver() {
        // state[6] holds the rank: 2 at state[15] or more, 1 at state[14] or more.
        if (state[1] >= state[15]) {
            state[6] = 2;
        } else if (state[1] >= state[14]) {
            state[6] = 1;
        }
        // Health at 0 loses at once, even before the last note.
        if (state[36] <= 0) {
            state[0] = 2;
            endRound(false);
        }
    }

    public static final void addScore(int points) {
        String oldText = padNumber(state[1], 5);
        state[1] += points;
        String newText = padNumber(state[1], 5);
        int sameDigits = 0;
        // Counts the leading digits that did not change, so 00990 to 01010 gives 1. state[25]
        // marks where the score animation starts. Both texts need at least 5 characters.
        while (sameDigits < 5 && oldText.charAt(sameDigits) == newText.charAt(sameDigits)) {
            ++sameDigits;
        }
        state[25] = sameDigits;
        sprites[20].setAnimation(4, 14, false);
    }

    public static final void onHitResult(boolean hit) {
        if (hit) {
            state[58] = 0;
            clearFlag(2);
            ++state[2];
            GameCanvas.addScore(GameCanvas.getScoreMultiplier(state[3]) * 10);
            // Health is capped at 100. The boost meter grows only outside boost and is also capped
            // at 100.
            state[36] += state[45];
            if (state[36] >= 100) {
                state[36] = 100;
            }
            if (state[22] != 1) {
                state[4] += state[17];
            }
            if (state[4] >= 100) {
                state[4] = 100;
            }
            sprites[14].setAnimation(11, 16, false);
            // The combo is at least 1 here, so milestones fall at 4 and 8.
            if (GameCanvas.isMilestone(state[2])) {
                state[7] = 8;
            }
            hitLabelKind = 1;
            hitLabelFrames = 5;
            state[57] = 139 + (random.nextInt() & Integer.MAX_VALUE) % 3;
            state[23] = state[39] - 20;
            state[56] = 100;
        } else {
            ++state[58];
            // Cycles through 0, 1 and 2.
            state[55] = (state[55] + 1) % 3;
            maybeShowPopupText(155);
            setFlag(2);
            clearFlag(4);
            state[2] = 0;
            // Misses during boost cost no health.
            if (state[22] != 1) {
                state[36] -= state[18];
            }
            sprites[14].setAnimation(11, 17, false);
            hitLabelKind = 2;
            hitLabelFrames = 5;
            state[57] = 142;
            state[23] = state[39] - 20;
            state[56] = 0;
        }
    }

    public static final void spawnNote() {
        // state[29] stops at state[32] - 1, the last note, so the next-time lookup below stays
        // inside noteCharts.
        if (state[43] >= state[34] && state[29] <= state[32] - 2) {
            ++state[29];
            int slot = 0;
            while (slot < 12) {
                if (state[slot * 8 + 68 + 0] != 0) {
                    ++slot;
                    continue;
                }
                state[slot * 8 + 68 + 0] = 1;
                state[slot * 8 + 68 + 1] = noteCharts[gameLevel][state[29] * 3 + 1];
                state[slot * 8 + 68 + 3] = 130;
                state[slot * 8 + 68 + 2] = noteCharts[gameLevel][state[29] * 3 + 1];
                // The key index is random per note and is not read from noteCharts.
                state[slot * 8 + 68 + 7] = (random.nextInt() & Integer.MAX_VALUE) % 5;
                int length;
                // A length over 94 makes a long note with tail 130 + state[10] * (length / 135).
                // For example, length 270 at speed 5 gives 140.
                if ((length = noteCharts[gameLevel][state[29] * 3 + 2]) > 94) {
                    state[slot * 8 + 68 + 5] = state[slot * 8 + 68 + 3] + state[10] * (length / 135);
                    state[slot * 8 + 68 + 6] = noteTailFrames[state[slot * 8 + 68 + 1]];
                } else {
                    state[slot * 8 + 68 + 6] = -1;
                }
                sprites[14].setAnimation(12 + slot, (state[22] == 1 ? 5 : 0) + state[slot * 8 + 68 + 7], true);
                break;
            }
            // After the last note, the countdown lasts until that note scrolls off: 12 + 130 /
            // state[10] ticks, 38 at speed 5. For a long note, its tail sets the count.
            if (state[29] < state[32] - 1) {
                state[34] = noteCharts[gameLevel][(state[29] + 1) * 3];
            } else if (state[slot * 8 + 68 + 6] == -1) {
                state[40] = 12 + 130 / state[10];
            } else {
                state[40] = 12 + state[slot * 8 + 68 + 5] / state[10];
            }
        }
    }

    public static final boolean isInHitZone(int slot) {
        int position;
        // The hit zone is positions -15 to 15 inclusive, and notes start at 130.
        if ((position = state[slot * 8 + 68 + 3]) <= 15 && position >= -15) {
            return true;
        }
        return false;
    }

    public static final boolean isMissed(int slot, boolean unused) {
        if (state[slot * 8 + 68 + 3] < -15) {
            return true;
        }
        return false;
    }

    public static final int getScoreMultiplier(int speed) {
        // The multiplier is 1 at speed 0 and the speed otherwise, so a hit pays 10, 20, 40 or 80.
        if (speed == 0) {
            return 1;
        }
        return speed;
    }

    public static final int comboBonus(int combo) {
        if (combo > 8) {
            combo = 8;
        }
        // The combo is capped at 8, giving 0, 2 or 4, doubled while boosting. For example, combo 5
        // gives 2, or 4 in boost.
        return combo / 4 * 2 * (state[22] == 1 ? 2 : 1);
    }

    public static final boolean isMilestone(int combo) {
        if (combo > 8) {
            return false;
        }
        if (combo % 4 == 0) {
            return true;
        }
        return false;
    }

  public static final void drawNotes(Graphics graphics2d) {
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
          // 3 flash using the colour five entries further along noteColors.
          if (state[22] == 1 && blinkTick % 2 == 0) {
            screenGraphics
                .setColor(16777215);
          } else if (state[22] == 1) {
            screenGraphics
                .setColor(1708900);
          } else if (state[j * 8 + 68 + 0] == 3
              && blinkTick % 2 == 0) {
            screenGraphics
                .setColor(noteColors[5 + state[j * 8 + 68 + 7]]);
          } else {
            screenGraphics
                .setColor(noteColors[state[j * 8 + 68 + 7]]);
          }
          // Bars starting at or beyond x 176, the screen width, are not filled.
          if (px < 176) {
            screenGraphics.fillRect(px, py, pw, ph);
          }
          if (state[22] == 1 && blinkTick % 2 == 0) {
            sprites[14].drawFrame(screenGraphics,
                (state[j * 8 + 68 + 6] + 5), ex, ey, 0, 0,
                0);
          } else if (state[22] == 1) {
            sprites[14].drawFrame(screenGraphics,
                (48 + state[j * 8 + 68 + 1]), ex, ey, 0, 0, 0);
          } else if (state[j * 8 + 68 + 0] == 3
              && blinkTick % 2 == 0) {
            sprites[14].drawFrame(screenGraphics,
                (state[j * 8 + 68 + 6] + 5), ex, ey, 0, 0,
                0);
          } else {
            sprites[14].drawFrame(screenGraphics,
                (state[j * 8 + 68 + 6] + state[j * 8 + 68 + 7]),
                ex, ey, 0, 0, 0);
          }
        }
        sprites[14].drawAnimation(screenGraphics, 12 + j, cx, cy, 0,
            0, 0);
        sprites[14].updateAnimation(12 + j, dirty);
      }
    }
  }

  public static final boolean maybeShowPopupText(int id) {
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

/*
 * runMazeGame dispatches on a code: 0 builds a round, 1 updates it, 2 draws it, 8 records the
 * outcome, and 3 frees the round data.
 */
  public static final void runMazeGame(int phase) {
    if (phase == 0) {
      // A fresh array wipes every field. 1070 ints leave room for 13 actor records of 8 ints after
      // offset STATE_ACTORS_LIST (STATE_ACTORS_LIST + 13 * 8 = 1070).
      state = new int[1070];
      loadLevel(false);
      if (bgImage == null) {
        bgImage = Image.createImage(state[STATE_LEVEL_W] * state[STATE_TILE_W],
            state[STATE_LEVEL_H] * state[STATE_TILE_H]);
        bgGraphics = bgImage.getGraphics();
        drawTiles(bgGraphics, -state[STATE_LEVEL_X], 0);
      }
      // -100 keeps sprite 1 off-screen until a position is given.
      state[STATE_HIT_X] = -100;
      state[STATE_HIT_Y] = -100;
      sprites[SPRITE_PLAYER].setAnimation(1, 35, false);
      screenState = 7;
    }
    if (phase == 1) {
      // Game logic runs only in screenState 9. state[0] is the round phase: 0 waits for the first
      // input, 1 plays, 2 follows full collection, 3 waits for the player's animation.
      if (screenState == 9) {
        if (state[0] == 0) {
          updateMazePlayer();
        } else if (state[0] == 1) {
          spawnEnemy();
          collectTargets();
          collectPowerItem();
          checkTeleportPads();
          updateEnemies();
          updateMazePlayer();
          updateHazard();
          // When the collected count reaches the number of targets the round moves to phase 2.
          if (state[11] == state[12]) {
            state[0] = 2;
            sprites[SPRITE_PLAYER].setAnimation(
                state[(STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8)) + ACTOR_ANIM],
                32, true);
          }
        } else if (state[0] == 2) {
          endRound(true);
        } else if (state[0] == 3) {
          if (sprites[SPRITE_PLAYER].isAnimationDone(
              state[(STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8)) + ACTOR_ANIM])) {
            endRound(false);
          }
        }
      }
      updateGame();
    }
    if (phase == 2) {
      // In screenState 17 the frame is redrawn only when needsRedraw is set.
      if (screenState != 17 || needsRedraw) {
        Graphics gfx = screenGraphics;
        int ofx = 0;
        int ofy = 0;
        int w = state[STATE_TILE_W] * state[STATE_LEVEL_W];
        // The height includes the 26-pixel HUD strip. At the bottom clamp the map's last row
        // therefore ends at y 178, just above the strip.
        int h = (state[STATE_TILE_H] * state[STATE_LEVEL_H]) + 26;
        // Keep the camera centred on the player, clamped to the map edges.
        if (state[(STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8)) + ACTOR_X]
            - 88 < 0) {
          ofx = 0;
        } else if (state[(STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8))
            + ACTOR_X]
            + 88 > w) {
          // For a map 300 wide with the player at x 250, 250 + 88 = 338 > 300, so ofx = -(300 -
          // 176) = -124 and the map's right edge meets the screen's right edge.
          ofx = -(w - 176);
        } else {
          ofx = -(state[(STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8)) + ACTOR_X] - 88);
        }
        // Draw helpers add state[STATE_LEVEL_X] and state[STATE_LEVEL_Y] themselves, so subtracting them here keeps the
        // centring from counting twice.
        ofx -= state[STATE_LEVEL_X];
        if (state[(STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8)) + ACTOR_Y]
            - 102 < 0) {
          ofy = 0;
        } else if (state[(STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8)) + ACTOR_Y]
            + 102 > h) {
          ofy = -(h - 204);
        } else {
          ofy = -(state[(STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8)) + ACTOR_Y] - 102);
        }
        ofy -= state[STATE_LEVEL_Y];
        screenGraphics.setClip(0, 0, 176, 204);
        // The background was drawn with state[STATE_LEVEL_X] taken off, so it is added back here. Because ofx
        // already subtracts state[STATE_LEVEL_X], a tile lands at its map position plus the camera offset,
        // the same as targets and actors.
        screenGraphics.drawImage(bgImage, ofx + state[STATE_LEVEL_X], ofy, 0);
        drawTeleportPads(gfx, ofx, ofy);
        drawTargets(gfx, ofx, ofy);
        drawScene(gfx, ofx, ofy);
        if (!sprites[SPRITE_PLAYER].isAnimationDone(1)) {
          sprites[SPRITE_PLAYER].drawAnimation(screenGraphics, 1,
              state[STATE_HIT_X] + state[STATE_LEVEL_X] + ofx,
              state[STATE_HIT_Y] + state[STATE_LEVEL_Y] + ofy, 0, 0, 0);
          sprites[SPRITE_PLAYER].updateAnimation(1, dirty);
        }
        gfx.setColor(0);
        gfx.fillRect(0, 178, 176, 26);
        sprites[SPRITE_ITEMS].drawFrame(gfx, 25, 20, 191, 0, 0, 0);
        sprites[1].setPalette(2);
        sprites[1].drawString(screenGraphics,
            padNumber(state[12], 3), 58, 191, 10);
        sprites[1].setPalette(1);
        sprites[1].drawString(screenGraphics, ("/"
            + padNumber(state[11], 3)), 58, 191, 6);
        sprites[SPRITE_ITEMS].drawFrame(gfx, 26, 120, 191, 0, 0, 0);
        for (int j = 0; j < state[27]; j++) {
          sprites[SPRITE_ITEMS].drawFrame(gfx, 24, 140 + (j * 12),
              191, 0, 0, 0);
        }
      }
      renderScene(screenGraphics);
    }
    if (phase == 8) {
      // Phase 2 counts as a finished round; any other phase as a loss.
      if (state[0] == 2) {
        gameWon = true;
      } else {
        gameLost = true;
      }
    }
    if (phase == 3) {
      collectGarbage();
      state = null;
      mazeMap = null;
      bgImage = null;
      bgGraphics = null;
    }
  }

  public static final void selectLevel() {
    mazeMap = levelMaps[0 + gameLevel];
    state[STATE_TILE_W] = mazeMap[0][0];
    state[STATE_TILE_H] = mazeMap[0][1];
    state[STATE_LEVEL_W] = mazeMap[0][2];
    state[STATE_LEVEL_H] = mazeMap[0][3];
    // Centres the map horizontally: tiles 16 wide in 10 columns give 160 pixels and an offset of
    // (176 - 160) >> 1 = 8.
    state[STATE_LEVEL_X] = (176 - (state[STATE_TILE_W] * state[STATE_LEVEL_W])) >> 1;
    state[STATE_LEVEL_Y] = 0;
  }

  public static final void drawTiles(Graphics graphics2d, int ox, int oy) {
    for (int j = 0; j < state[STATE_LEVEL_H]; j++) {
      for (int i = 0; i < state[STATE_LEVEL_W]; i++) {
        byte curTile = 0;
        int id = -1;
        boolean mirror = false;
        // Cells begin after the 4 header bytes, and -1 is an empty cell. The low 7 bits pick the
        // tile and the top bit mirrors it, so byte -126 (0x82) draws tile 2 mirrored. Layer 1 goes
        // down first so layer 0 covers it.
        if ((curTile = mazeMap[1][4
            + (j * state[STATE_LEVEL_W]) + i]) != -1) {
          id = curTile & 127;
          mirror = (curTile & 128) == 0 ? false : true;
          sprites[33].drawFrame(graphics2d, id,
              (state[STATE_LEVEL_X] + (i * state[STATE_TILE_W])) + ox,
              (state[STATE_LEVEL_Y] + (j * state[STATE_TILE_H])) + oy,
              (mirror ? 1 : 0), 0, 0);
        }
        if ((curTile = mazeMap[0][4
            + (j * state[STATE_LEVEL_W]) + i]) != -1) {
          id = curTile & 127;
          mirror = (curTile & 128) == 0 ? false : true;
          sprites[34].drawFrame(graphics2d, id,
              (state[STATE_LEVEL_X] + (i * state[STATE_TILE_W])) + ox,
              (state[STATE_LEVEL_Y] + (j * state[STATE_TILE_H])) + oy,
              (mirror ? 1 : 0), 0, 0);
        }
      }
    }
  }

  public static final void spawnTargets() {
    state[11] = 0;
    for (int j = 0; j < state[STATE_LEVEL_H]; j++) {
      for (int i = 0; i < state[STATE_LEVEL_W]; i++) {
        byte curTile = 0;
        if ((curTile = mazeMap[0][4
            + (j * state[STATE_LEVEL_W]) + i]) == -1) {
          // Targets go on empty layer-0 cells that isOccupied does not reject. Each gets 3 ints
          // from offset 44 (status, x, y) and sprite slot 8 + its number, and id cycles 0..3 in
          // cell order. Column 2, row 1 with 16x16 tiles gives centre (40, 24).
          int id = 0 + ((j * state[STATE_LEVEL_W]) + i) % 4;
          int x = (i * state[STATE_TILE_W]) + (state[STATE_TILE_W] >> 1);
          int y = (j * state[STATE_TILE_H]) + (state[STATE_TILE_H] >> 1);
          if (!isOccupied(x, y)) {
            sprites[SPRITE_ITEMS].setAnimation(8 + state[11], id,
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
                state[(44 + (j * 3)) + 1] - state[(STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8)) + ACTOR_X])
            + Math
                .abs(
                    state[(44 + (j * 3)) + 2]
                        - state[(STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8)) + ACTOR_Y]) < 6) {
          sprites[SPRITE_ITEMS].setAnimation(8 + j, 4, false);
          state[(44 + (j * 3)) + 0] = 1;
          state[12]++;
        }
      } else if (state[(44 + (j * 3)) + 0] == 1) {
        if (sprites[SPRITE_ITEMS].isAnimationDone(8 + j)) {
          state[(44 + (j * 3)) + 0] = 2;
        }
      }
    }
  }

  public static final void drawTargets(Graphics graphics2d, int ox, int oy) {
    for (int j = 0; j < state[11]; j++) {
      if (state[(44 + (j * 3)) + 0] != 2) {
        // Frame 4 is the pick-up animation; until it starts, the target is a small 4 by 5 dot.
        if (sprites[SPRITE_ITEMS].getAnimation(8 + j) == 4) {
          sprites[SPRITE_ITEMS].drawAnimation(graphics2d, 8 + j,
              (state[STATE_LEVEL_X] + state[(44 + (j * 3)) + 1])
                  + ox,
              (state[STATE_LEVEL_Y] + state[(44 + (j * 3)) + 2])
                  + oy,
              0, 0, 0);
          sprites[SPRITE_ITEMS].updateAnimation(8 + j, dirty);
        } else {
          graphics2d.setColor(16773632);
          graphics2d
              .fillArc((state[STATE_LEVEL_X] + state[(44 + (j * 3)) + 1])
                  + ox - 2,
                  (state[STATE_LEVEL_Y] + state[(44 + (j * 3)) + 2])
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
      int j = findActorIndex(TYPE_ENEMY);
      if (j >= 0) {
        // i is 0 or 1, choosing one of two spawn points of 3 ints each from offset 944.
        int i = 0 + (random.nextInt() & 2147483647)
            % (1
            + 1
            - 0);
        state[(STATE_ACTORS_LIST + (j * 8)) + ACTOR_X] = state[944
            + (i * 3) + 1];
        state[(STATE_ACTORS_LIST + (j * 8)) + ACTOR_Y] = state[944
            + (i * 3) + 2];
        state[(STATE_ACTORS_LIST + (j * 8)) + ACTOR_STATUS] = 3;
        int id = enemySpriteIndex(state[(STATE_ACTORS_LIST + (j * 8)) + ACTOR_KIND]);
        sprites[id].setAnimation(state[STATE_ACTORS_LIST + (j * 8) + ACTOR_ANIM], 20,
            false);
        state[17] = state[15];
      }
    }
  }

  public static final boolean canPlayerBeCaught(boolean checkHazard) {
    // No movement during the state[STATE_BLINK_TIME] cooldown or outside phase 1, nor in actor states 4, 7 and
    // 8.
    if (state[STATE_BLINK_TIME] > 0 || state[0] != 1) {
      return false;
    }
    return checkHazard ? (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8)
        + ACTOR_STATUS] != 4
        && state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] != 7
        && state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] != 8)
        : (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] != 4
            && state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] != 7
            && state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] != 8
            && state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] != 8);
  }

  public static final void updateMazePlayer() {
    state[STATE_BLINK_TIME]--;
    state[10] = resolveDirection(state[10]);
    int frame = sprites[SPRITE_PLAYER]
        .getAnimation(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_ANIM]);
    boolean finished = sprites[SPRITE_PLAYER]
        .isAnimationDone(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_ANIM]);
    // State 7 runs in two steps. When frame 33 ends, the player jumps to the point at STATE_COIN_POSITIONS +
    // state[STATE_LAST_COIN_INDEX] * 2 and frame 34 plays. When that ends, state[STATE_SAVED_STATUS] becomes the actor state again
    // and a 50-tick state[STATE_BLINK_TIME] cooldown starts.
    if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] == 7) {
      if (frame == 33) {
        if (finished) {
          state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X] = state[STATE_COIN_POSITIONS
              + (state[STATE_LAST_COIN_INDEX]
                  * 2)
              + 0];
          state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y] = state[STATE_COIN_POSITIONS
              + (state[STATE_LAST_COIN_INDEX]
                  * 2)
              + 1];
          sprites[SPRITE_PLAYER].setAnimation(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_ANIM],
              34, false);
          playSound(-1,
              0);
        }
      } else if (frame == 34) {
        if (finished) {
          sprites[SPRITE_PLAYER].setAnimation(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_ANIM], state[STATE_SAVED_SEQUENCE],
              true);
          state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] = state[STATE_SAVED_STATUS];
          state[STATE_BLINK_TIME] = 50;
        }
      }
      return;
    } else if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] == 8) {
      if (finished) {
        loseLife();
      }
      return;
    } else {
      if (frame >= 0 && frame <= 19) {
        // Field 6 is the speed, doubled in states 3 and 5. state[STATE_OBJECT_ACTIVE] == 4 holds the player still.
        int max = state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] == 3
            || state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] == 5
            ? state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_SPEED] << 1
            : state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_SPEED];
        if (state[STATE_OBJECT_ACTIVE] == 4) {
          max = 0;
        }
        boolean canmove = isCentered(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X],
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y], max);
        // Turns happen only on a tile centre and only into a free direction. The request in
        // state[10] is cleared once applied. Direction bits are 1 up, 2 down, 4 left, 8 right.
        if (canmove) {
          int valid = getFreeDirections(
              state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X]
                  / state[STATE_TILE_W],
              state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y]
                  / state[STATE_TILE_H],
              false, false);
          if ((state[10] & valid) != 0) {
            if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR] != state[10]) {
              state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR] = state[10];
              state[10] = 0;
              snapActorPosition(true, 0);
              sprites[SPRITE_PLAYER].setAnimation(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_ANIM],
                  animationForDirection(frame,
                      state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR]),
                  true);
            }
          }
        }
        // The player keeps moving while off-centre or while the way ahead is open; otherwise it is
        // snapped to the tile.
        if (!canmove || !isBlocked(
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X]
                / state[STATE_TILE_W],
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y]
                / state[STATE_TILE_H],
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR], false, false)) {
          if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR] == 1) {
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y] -= max;
          } else if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR] == 2) {
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y] += max;
          } else if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR] == 4) {
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X] -= max;
          } else {
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X] += max;
          }
          // Wrap around the map edges.
          if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X] < 0) {
            // On a map 160 wide, x -3 becomes 157.
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X] = state[STATE_TILE_W]
                * state[STATE_LEVEL_W]
                + state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X];
          } else if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X] >= state[STATE_TILE_W]
              * state[STATE_LEVEL_W]) {
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X] = state[STATE_ACTORS_LIST
                + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X]
                - (state[STATE_TILE_W]
                    * state[STATE_LEVEL_W]);
          }
          if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y] < 0) {
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y] = state[STATE_TILE_H]
                * state[STATE_LEVEL_H]
                + state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y];
          } else if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y] >= state[STATE_TILE_H]
              * state[STATE_LEVEL_H]) {
            state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y] = state[STATE_ACTORS_LIST
                + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y]
                - (state[STATE_TILE_H]
                    * state[STATE_LEVEL_H]);
          }
        } else {
          snapActorPosition(true, 0);
        }
      } else if (frame >= 28 && frame <= 31) {
        if (finished) {
          // After a frame 28..31 animation, walking resumes with animation 4 + (frame - 28) * 4
          // plus the direction index.
          sprites[SPRITE_PLAYER].setAnimation(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_ANIM],
              4 + ((frame - 28) * 4)
                  + bitToIndex(
                      state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR]),
              true);
        }
      } else if (frame == 25) {
        // Frame 25 waits for the first direction. Then phase 1 starts and the recursive call moves
        // the player in the same tick.
        if (state[10] != 0) {
          state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR] = state[10];
          state[0] = 1;
          sprites[SPRITE_PLAYER].setAnimation(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_ANIM], 0
              + bitToIndex(
                  state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR]),
              true);
          updateMazePlayer();
        }
      } else if (frame == 26) {
        if (finished) {
          sprites[SPRITE_PLAYER].setAnimation(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_ANIM],
              25, true);
        }
      }
      if (state[STATE_OBJECT_ACTIVE] != 4) {
        state[STATE_FREEZE_TIME]--;
      }
      // state[STATE_FREEZE_TIME] counts down on each unfrozen tick. Only at exactly 0 does the player switch to
      // state 2.
      if (state[STATE_FREEZE_TIME] == 0) {
        state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] = 2;
        sprites[SPRITE_PLAYER].setAnimation(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_ANIM], 0
            + bitToIndex(
                state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR]),
            true);
      }
    }
  }

  public static final void updateHazard() {
    // state[26] is the number of hazard lanes, and with none no hazard runs. state[STATE_OBJECT_ACTIVE] is the
    // hazard phase: 0 waits on the state[25] countdown, 1 crosses, 4 is caught.
    if (state[26]
        == 0) {
      return;
    }
    if (state[STATE_OBJECT_ACTIVE] == 0) {
      state[25]--;
      if (state[25] < 0) {
        state[STATE_OBJECT_ACTIVE] = 1;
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
            state[STATE_OBJECT_DIR] = 8;
            state[STATE_OBJECT_X] = -20;
          } else {
            state[STATE_OBJECT_DIR] = 4;
            state[STATE_OBJECT_X] = state[STATE_TILE_W]
                * state[STATE_LEVEL_W]
                + 20;
          }
          state[STATE_OBJECT_Y] = (state[STATE_TILE_H] >> 1) + state[STATE_TILE_H]
              * state[958
                  + (j * 2) + 1];
        } else {
          if (0 + (random.nextInt() & 2147483647)
              % (1
              + 1
              - 0) == 0) {
            state[STATE_OBJECT_DIR] = 2;
            state[STATE_OBJECT_Y] = -20;
          } else {
            state[STATE_OBJECT_DIR] = 1;
            state[STATE_OBJECT_Y] = state[STATE_TILE_H]
                * state[STATE_LEVEL_H]
                + 20;
          }
          state[STATE_OBJECT_X] = (state[STATE_TILE_W] >> 1) + state[STATE_TILE_W]
              * state[958
                  + (j * 2) + 1];
        }
        sprites[SPRITE_ITEMS].setAnimation(2, 9 + bitToIndex(state[STATE_OBJECT_DIR]), true);
        playSound(-1, 0);
      }
    } else if (state[STATE_OBJECT_ACTIVE] == 1) {
      checkHazardContact();
      boolean finished = false;
      if (state[STATE_OBJECT_DIR] == 1) {
        state[STATE_OBJECT_Y] -= state[23];
        if (state[STATE_OBJECT_Y] < -20) {
          finished = true;
        }
      } else if (state[STATE_OBJECT_DIR] == 2) {
        state[STATE_OBJECT_Y] += state[23];
        if (state[STATE_OBJECT_Y] > state[STATE_TILE_H]
            * state[STATE_LEVEL_H]
            + 20) {
          finished = true;
        }
      } else if (state[STATE_OBJECT_DIR] == 4) {
        state[STATE_OBJECT_X] -= state[23];
        if (state[STATE_OBJECT_X] < -20) {
          finished = true;
        }
      } else {
        state[STATE_OBJECT_X] += state[23];
        if (state[STATE_OBJECT_X] > state[STATE_TILE_W]
            * state[STATE_LEVEL_W]
            + 20) {
          finished = true;
        }
      }
      if (finished) {
        state[STATE_OBJECT_ACTIVE] = 0;
        state[25] = state[24];
      }
    } else if (state[STATE_OBJECT_ACTIVE] == 4) {
      if (sprites[SPRITE_ITEMS].isAnimationDone(2)) {
        state[STATE_OBJECT_ACTIVE] = 0;
        state[25] = state[24];
      }
    }
  }

  public static final void checkHazardContact() {
    // When the hazard is near, a player in state 4 catches it (hazard phase 4). Otherwise a player
    // that canPlayerBeCaught allows takes state 8, faces the hazard's direction and the round ends when its
    // animation does.
    if (isInHazardBox(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_X],
        state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_Y])) {
      if (state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] == 4) {
        state[STATE_OBJECT_ACTIVE] = 4;
        sprites[SPRITE_ITEMS].setAnimation(2, 18, false);
        playSound(-1, 0);
      } else if (canPlayerBeCaught(false)) {
        state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_STATUS] = 8;
        state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR] = state[STATE_OBJECT_DIR];
        sprites[SPRITE_PLAYER].setAnimation(state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_ANIM], 20
            + bitToIndex(
                state[STATE_ACTORS_LIST + (state[STATE_PLAYER_INDEX] * 8) + ACTOR_DIR]),
            false);
        playSound(22, 0);
      }
    }
  }

	/**
	 * The hit box depends on the object's orientation: half sizes 7x13 when vertical, 16x9
	 * otherwise. Edges are excluded.
	 */
	public static final boolean isInHazardBox(int x, int y) {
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
	public static final int animationForDirection(int bits, int dir) {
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
	public static final void checkTeleportPads() {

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
							.getAnimation(state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_ANIM]);

					state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] = 7;

					sprites[SPRITE_PLAYER].setAnimation(
							state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_ANIM], 33, false);

					int remaining = state[STATE_COIN_LIST] & ~(1 << i);
					state[STATE_LAST_COIN_INDEX] = randomSetBit(remaining);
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
	/**
	 * A catch is over: the pad latch is cleared, so the respawned player can take a pad at once.
	 */
	public static final void clearTeleportLatch() {
		state[STATE_RELEASED_COIN] = 0;
	}
	public static final void drawTeleportPads(Graphics g, int x, int y) {
		for (int i = 0; i < 4; i++) {

			if ((state[STATE_COIN_LIST] & 1 << i) == 0) {
				continue;
			}
			sprites[SPRITE_ITEMS].drawAnimation(g, 4 + i,
					state[STATE_LEVEL_X] + state[STATE_COIN_POSITIONS + i * 2 + 0] + x,
					state[STATE_LEVEL_Y] + state[STATE_COIN_POSITIONS + i * 2 + 1] + y, 0, 0, 0);
			sprites[SPRITE_ITEMS].updateAnimation(4 + i, dirty);
		}
	}
	/**
	 * Only visible coin actors (status 2) are checked, and at most one is taken per call. Taking
	 * one sets player status 4 and a freeze time of 150. Animation and sound are offset by the
	 * coin's kind.
	 */
	public static final void collectPowerItem() {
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

				sprites[SPRITE_PLAYER].setAnimation(
						state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_ANIM],
						(28 + state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]), false);

				state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] = 4;
				state[STATE_FREEZE_TIME] = 150;

				playSound((19 + state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]), 0);
				return;
			}

		}
	}
	public static final void updateEnemies() {
		for (int i = 0; i < 13; i++) {
			if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] != TYPE_ENEMY) {
				continue;
			}
			int spriteIndex = enemySpriteIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]);
			int tileX = state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] / state[STATE_TILE_W];
			int tileY = state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] / state[STATE_TILE_H];
			if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 3) {

				if (sprites[spriteIndex]
						.isAnimationDone(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM])) {
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 2;

					state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR] = pickRandomDirection(
							getFreeDirections(tileX, tileY, true, false));
					sprites[spriteIndex].setAnimation(
							state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
							(state[STATE_FREEZE_TIME] > 0 ? 4 : 0) + bitToIndex(
									state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]),
							true);
				}
				continue;

			} else if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 2) {

				// Contact with the object takes priority over contact with the player; either one
				// ends this actor's turn.
				if (tryHazardHit(spriteIndex, i)) {
					continue;
				}
				if (tryPlayerContact(spriteIndex, i)) {
					continue;
				}

				boolean isAttackFrame = (state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND] == 2
						&& sprites[spriteIndex]
								.getAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]) >= 22
						&& sprites[spriteIndex]
								.getAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]) <= 25);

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
							.isAnimationDone(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM])) {
						sprites[spriteIndex].setAnimation(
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
						.isAnimationDone(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM])) {
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 2;

					sprites[spriteIndex].setAnimation(
							state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
							0 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]),
							true);
					clearTeleportLatch();
				}
				continue;

			} else if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 5
					|| state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 6) {

				// Knocked-back enemies move 8 times their speed only while showing sequences
				// 16..19.
				if (sprites[spriteIndex].getAnimation(
						state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]) >= 16
						&& sprites[spriteIndex].getAnimation(
								state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]) <= 19) {
					moveActor(i, state[STATE_ACTORS_LIST + i * 8 + ACTOR_SPEED] << 3);
				}
				if (sprites[spriteIndex].isAnimationDone(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM])) {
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
		int spriteIndex = enemySpriteIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]);
		int frame = sprites[spriteIndex].getAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]);
		if (state[STATE_FREEZE_TIME] > 0) {
			if (state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] == 4
					&& (frame < 4 || frame > 7)) {
				sprites[spriteIndex].setAnimation(
						state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
						4 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), true);
			} else if (state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS]
					== 6 && (frame < 8 || frame > 11)) {
				sprites[spriteIndex].setAnimation(
						state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
						8 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), true);
			}
		} else if (state[STATE_FREEZE_TIME] == 0) {
			sprites[spriteIndex].setAnimation(
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
					0 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), true);
		}
	}
	public static final boolean tryHazardHit(int spriteIndex, int i) {
		if (isInHazardBox(state[STATE_ACTORS_LIST + i * 8 + ACTOR_X],
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y])) {

			state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 6;

			sprites[spriteIndex].setAnimation(
					state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM],
					12 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), false);
			return true;
		}
		return false;
	}
	/**
	 * Contact is a Manhattan distance under 6. If the player's status is 4 or 5 the enemy is
	 * knocked back in the player's direction (status 5). Otherwise, if canPlayerBeCaught allows it,
	 * the enemy snaps to the player's tile and the player becomes status 8.
	 */
	public static final boolean tryPlayerContact(int spriteIndex, int i) {
		if (Math.abs(state[STATE_ACTORS_LIST + i * 8 + ACTOR_X]
				- state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_X]) + Math
						.abs(state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y]
								- state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_Y]) < 6) {
			if (state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] == 4
					|| state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] == 5) {

				state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 5;
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR] = state[STATE_ACTORS_LIST
						+ state[STATE_PLAYER_INDEX] * 8 + ACTOR_DIR];

				sprites[spriteIndex].setAnimation(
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
					sprites[SPRITE_PLAYER].setAnimation(1, 35, false);
					playSound(18, 0);
				}
				return true;

			} else if (canPlayerBeCaught(false)) {

				state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] = 4;
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] = state[STATE_ACTORS_LIST
						+ state[STATE_PLAYER_INDEX] * 8 + ACTOR_X];
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] = state[STATE_ACTORS_LIST
						+ state[STATE_PLAYER_INDEX] * 8 + ACTOR_Y];

				snapActorPosition(false, i);

				sprites[spriteIndex].setAnimation(
						state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], 21,
						false);

				state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] = 8;

				sprites[SPRITE_PLAYER]
						.setAnimation(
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
				int spriteIndex = enemySpriteIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]);
				sprites[spriteIndex].drawAnimation(g, state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
				sprites[spriteIndex].updateAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], dirty);
			} else if (((state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] == TYPE_PLAYER) && (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 8))) {
				sprites[SPRITE_PLAYER].drawAnimation(g, state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
				sprites[SPRITE_PLAYER].updateAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], dirty);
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
					sprites[SPRITE_ITEMS].drawFrame(g, 41, state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
					int spriteIndex = enemySpriteIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]);
					sprites[spriteIndex].drawAnimation(g, state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
					sprites[spriteIndex].updateAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], dirty);
				} else if (((state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] == TYPE_PLAYER) && (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] != 8))) {
					// While STATE_BLINK_TIME is 0 or more the player shows 2 frames out of every
					// 4, unless state[0] is 2.
					if ((state[STATE_BLINK_TIME] < 0) || (state[STATE_BLINK_TIME] % 4 < 2) || (state[0] == 2)) {
						sprites[SPRITE_PLAYER].drawAnimation(g, state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
						sprites[SPRITE_PLAYER].updateAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], dirty);
					}
				} else if ((state[STATE_ACTORS_LIST + i * 8 + ACTOR_TYPE] == TYPE_COIN) && (state[STATE_ACTORS_LIST + i * 8 + ACTOR_STATUS] == 2)) {
					sprites[SPRITE_ITEMS].drawAnimation(g, state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], state[STATE_LEVEL_X] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_ACTORS_LIST + i * 8 + ACTOR_Y] + scrollY, 0, 0, 0);
					sprites[SPRITE_ITEMS].updateAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], dirty);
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
			sprites[SPRITE_ITEMS].drawAnimation(g, 2, state[STATE_LEVEL_X] + state[STATE_OBJECT_X] + scrollX, state[STATE_LEVEL_Y] + state[STATE_OBJECT_Y] + scrollY, 0, 0, 0);
			sprites[SPRITE_ITEMS].updateAnimation(2, dirty);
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
	public static final int enemySpriteIndex(int kind) {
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
			sprites[31].setAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], 22 + bitToIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), false);
		} else {
			if (state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR] != dir) {
				state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR] = dir;
				snapActorPosition(false, i);
				int spriteIndex = enemySpriteIndex(state[STATE_ACTORS_LIST + i * 8 + ACTOR_KIND]);
				int frame = sprites[spriteIndex].getAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM]);
				sprites[spriteIndex].setAnimation(state[STATE_ACTORS_LIST + i * 8 + ACTOR_ANIM], animationForDirection(frame, state[STATE_ACTORS_LIST + i * 8 + ACTOR_DIR]), true);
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
	 * open. Cell data starts 4 bytes into mazeMap[0], row-major by STATE_LEVEL_W. Stepping off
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
					|| (mazeMap[0][4 + qy * state[STATE_LEVEL_W]
							+ qx] >= 0);
		} else {
			block = mazeMap[0][4 + qy * state[STATE_LEVEL_W]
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

    /**
     * Returns true only on an exact pixel match with a type-3 actor in the 13 eight-int records
     * from STATE_ACTORS_LIST, an active record at 944, any of the four pairs at STATE_COIN_POSITIONS, or the player's record
     * state[STATE_PLAYER_INDEX].
     */
    public static final boolean isOccupied(int px, int py)
    {
        for (int j = 0; j < 13; j++) {
            if (state[STATE_ACTORS_LIST + j * 8 + ACTOR_TYPE] == TYPE_COIN && px == state[STATE_ACTORS_LIST + j * 8 + ACTOR_X] && py == state[STATE_ACTORS_LIST + j * 8 + ACTOR_Y]) {
                return true;
            }
        }

        for (int j = 0; j < 2; j++) {
            if (state[944 + j * 3 + 0] == 1 && px == state[944 + j * 3 + 1] && py == state[944 + j * 3 + 2]) {
                return true;
            }
        }

        for (int j = 0; j < 4; j++) {
            if (px == state[STATE_COIN_POSITIONS + j * 2 + 0] && py == state[STATE_COIN_POSITIONS + j * 2 + 1]) {
                return true;
            }
        }

        if (px == state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_X] && py == state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_Y]) {
            return true;
        }

        return false;
    }

    /**
     * Reads this level's record from gameTables[5], 46 bytes per level starting at 46*gameLevel.
     * A continuing load keeps everything set in the first branch, including lives, and only
     * re-creates the kind-4 actors and the player.
     */
    public static final void loadLevel(boolean continuing)
    {
        if (!continuing) {
            selectLevel();

            for (int j = 0; j < 2; j++) {
                // Converts a grid cell to its pixel centre; with state[STATE_TILE_W]=16 and column 3 this
                // gives 8 + 48 = 56.
                state[944 + j * 3 + 1] = (state[STATE_TILE_W] >> 1) + state[STATE_TILE_W] * gameTables[5][0 + j * 2 + 46 * gameLevel];
                state[944 + j * 3 + 2] = (state[STATE_TILE_H] >> 1) + state[STATE_TILE_H] * gameTables[5][0 + j * 2 + 1 + 46 * gameLevel];

                // A column of -1 gives a negative x, which marks the record inactive; isOccupied
                // skips inactive records.
                if (state[944 + j * 3 + 1] < 0) {
                    state[944 + j * 3 + 0] = 0;
                } else {
                    state[944 + j * 3 + 0] = 1;
                }
            }

            state[26] = 0;

            for (int j = 0; j < 4; j++) {
                state[958 + j * 2 + 0] = gameTables[5][4 + j * 2 + 46 * gameLevel];
                state[958 + j * 2 + 1] = gameTables[5][4 + j * 2 + 1 + 46 * gameLevel];

                // state[26] counts only the entries whose first byte is not -1.
                if (state[958 + j * 2 + 0] != -1) {
                    state[26]++;
                }
            }

            for (int j = 0; j < 4; j++) {
                state[STATE_COIN_POSITIONS + j * 2 + 0] = gameTables[5][22 + j * 2 + 46 * gameLevel];

                // A negative column leaves the entry unused. Bit j of state[STATE_COIN_LIST] marks entry j as
                // present, and its row byte is read only in that case.
                if (state[STATE_COIN_POSITIONS + j * 2 + 0] >= 0) {
                    state[STATE_COIN_LIST] |= 1 << j;
                    state[STATE_COIN_POSITIONS + j * 2 + 1] = gameTables[5][22 + j * 2 + 1 + 46 * gameLevel];
                    // Computes the same cell centre as (1 + 2c)*(size/2); column 3 with
                    // state[STATE_TILE_W]=16 gives 7*8 = 56.
                    state[STATE_COIN_POSITIONS + j * 2 + 0] = (1 + 2 * state[STATE_COIN_POSITIONS + j * 2 + 0]) * (state[STATE_TILE_W] >> 1);
                    state[STATE_COIN_POSITIONS + j * 2 + 1] = (1 + 2 * state[STATE_COIN_POSITIONS + j * 2 + 1]) * (state[STATE_TILE_H] >> 1);
                    sprites[SPRITE_ITEMS].setAnimation(4 + j, 17, true);
                }
            }

            state[23] = gameTables[5][12 + 46 * gameLevel];
            state[24] = 10 * gameTables[5][13 + 46 * gameLevel];

            for (int j = 0; j < 4; j++) {
                int slot = findActorIndex(TYPE_NONE);
                state[STATE_ACTORS_LIST + slot * 8 + ACTOR_KIND] = gameTables[5][30 + j * 3 + 46 * gameLevel];

                // An entry of -1 leaves the slot's kind unset, so the slot is not claimed.
                if (state[STATE_ACTORS_LIST + slot * 8 + ACTOR_KIND] != -1) {
                    state[STATE_ACTORS_LIST + slot * 8 + ACTOR_TYPE] = TYPE_COIN;
                    state[STATE_ACTORS_LIST + slot * 8 + ACTOR_STATUS] = 2;
                    state[STATE_ACTORS_LIST + slot * 8 + ACTOR_X] = (state[STATE_TILE_W] >> 1) + state[STATE_TILE_W] * gameTables[5][30 + j * 3 + 1 + 46 * gameLevel];
                    state[STATE_ACTORS_LIST + slot * 8 + ACTOR_Y] = (state[STATE_TILE_H] >> 1) + state[STATE_TILE_H] * gameTables[5][30 + j * 3 + 2 + 46 * gameLevel];
                    state[STATE_ACTORS_LIST + slot * 8 + ACTOR_ANIM] = 308 + slot;
                    sprites[SPRITE_ITEMS].setAnimation(state[STATE_ACTORS_LIST + slot * 8 + ACTOR_ANIM], 5 + state[STATE_ACTORS_LIST + slot * 8 + ACTOR_KIND], true);
                }
            }

            // The bytes at 414 to 417 are shared by all levels and are read unsigned with & 255.
            state[STATE_JUMP_CHANCE] = gameTables[5][415] & 255;
            state[15] = gameTables[5][416] & 255;
            state[16] = gameTables[5][417] & 255;
        }

        int slot;

        for (int j = 0; j < 4; j++) {
            slot = findActorIndex(TYPE_NONE);
            state[STATE_ACTORS_LIST + slot * 8 + ACTOR_KIND] = gameTables[5][14 + j * 2 + 46 * gameLevel];

            if (state[STATE_ACTORS_LIST + slot * 8 + ACTOR_KIND] != -1) {
                state[STATE_ACTORS_LIST + slot * 8 + ACTOR_TYPE] = TYPE_ENEMY;
                state[STATE_ACTORS_LIST + slot * 8 + ACTOR_STATUS] = 1;
                state[STATE_ACTORS_LIST + slot * 8 + ACTOR_SPEED] = gameTables[5][14 + j * 2 + 1 + 46 * gameLevel];
                state[STATE_ACTORS_LIST + slot * 8 + ACTOR_ANIM] = 308 + slot;
            }
        }

        state[35] = gameTables[5][44 + 46 * gameLevel];
        state[36] = gameTables[5][45 + 46 * gameLevel];

        // The player takes the slot returned by findActorIndex(TYPE_NONE) after the level's actors have
        // been placed.
        state[STATE_PLAYER_INDEX] = findActorIndex(TYPE_NONE);

        state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_TYPE] = TYPE_PLAYER;
        state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] = 2;
        state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_X] = (1 + 2 * state[35]) * (state[STATE_TILE_W] >> 1);
        state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_Y] = (1 + 2 * state[36]) * (state[STATE_TILE_H] >> 1);
        state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_SPEED] = gameTables[5][414] & 255;
        state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_DIR] = 1;
        state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_ANIM] = 308 + state[STATE_PLAYER_INDEX];

        state[STATE_FREEZE_TIME] = -1;

        if (!continuing) {
            spawnTargets();
        }

        sprites[SPRITE_PLAYER].setAnimation(state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_ANIM], 25, true);

        state[0] = 0;
        state[10] = 0;
        state[STATE_OBJECT_ACTIVE] = 0;
        state[17] = 0;
        state[25] = 20;

        // Lives reset to 3 only on a fresh load, so a continue keeps the remaining count.
        if (!continuing) {
            state[27] = 3;
        }
    }

    public static final void loseLife()
    {
        // When lives reach 0, state[0] is set to 3 and the player is left as is. Otherwise the
        // player returns to its start cell from state[35] and state[36], and state[STATE_BLINK_TIME] is set to
        // 50.
        state[27]--;

        if (state[27] <= 0) {
            state[0] = 3;
            return;
        } else {
            state[STATE_BLINK_TIME] = 50;
            state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_STATUS] = 2;
            state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_X] = (1 + 2 * state[35]) * (state[STATE_TILE_W] >> 1);
            state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_Y] = (1 + 2 * state[36]) * (state[STATE_TILE_H] >> 1);
            state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_DIR] = 1;
            state[10] = 0;
            sprites[SPRITE_PLAYER].setAnimation(state[STATE_ACTORS_LIST + state[STATE_PLAYER_INDEX] * 8 + ACTOR_ANIM], 26, false);
            return;
        }
    }

    // Event handler: 0 = init, 1 = update, 2 = paint, 8 = round result, 3 = release
    public static final void runRunnerGame(int phase)
    {
        if (phase == 0) {
            // Slots 0 to 46 are scalars, followed by eight columns of 50 per-object values at 47 +
            // i + 50*k (k=0 status, 1 type, 2 value, 4 x, 5 y, 7 draw layer). That makes 47 + 8*50
            // = 447 and caps objects at 50.
            state = new int[447];
            state[31] = 204;
            state[30] = 0;

            // Built once and kept across restarts; only the release event (3) drops it.
            if (flipBannerImage == null) {
                flipBannerImage = Image.createImage(120, 30);
                bufferGraphics = flipBannerImage.getGraphics();
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 120, 30);
                sprites[1].drawWrappedText(bufferGraphics, new StringBuffer().append("~1").append(texts[173]).toString(), 60, 15, 120, 0xffffffff, 0xffffffff, 3, 0, true);
            }

            state[35] = gameTables[6][0 + 3 * gameLevel] & 255;
            setupTrack();
            state[7] = 5;
            state[5] = 0;
            // Both are stored shifted left by 8, matching the 8 fractional bits of state[5].
            state[26] = (gameTables[6][1 + 3 * gameLevel] & 255) << 8;
            state[27] = (gameTables[6][2 + 3 * gameLevel] & 255) << 8;
            state[3] = 1;
            sprites[36].setAnimation(4, 26, true);
            sprites[37].setAnimation(1, 0, true);
            sprites[37].setAnimation(2, 1, true);
            sprites[37].setAnimation(3, 2, true);
            state[2] = 0;
            state[1] = 0;
            state[23] = 0;
            countdownMillis = -1;
            screenState = 7;
        }

        int i;

        if (phase == 1) {
            if (screenState != 17) {
                if (state[23] == 0) {
                    updateRunnerPlayer();

                    if (screenState == 9 || screenState == 8) {
                        state[20] = -1;
                        state[21] = -1;

                        for (i = 0; i < state[25]; i++) {
                            if (state[47 + i + 0] == 0) {
                                // An inactive object wakes once its x minus 50 falls within
                                // state[31] (204) of the scroll position state[4].
                                if (state[4] + state[31] >= state[47 + i + 200] - 50) {
                                    state[47 + i + 0] = 1;
                                }
                            } else if (state[47 + i + 0] == 1) {
                                updateRunnerObject(i);

                                // state[20] and state[21] track the nearest active object at or
                                // ahead of the player x in state[12], ignoring types 13 and 14.
                                // Both are reset to -1 each update, so -1 means none was found.
                                if (state[47 + i + 0] == 1 && state[47 + i + 200] - state[12] >= 0) {
                                    if (state[20] == -1) {
                                        // The first hit seeds the search by scanning forward from
                                        // i for the first slot whose type is not 13 or 14, without
                                        // checking that slot's status.
                                        int nextSlot = i;

                                        while (true) {
                                            if (nextSlot >= state[25]) {
                                                break;
                                            }

                                            if (state[47 + nextSlot + 50] != 13 && state[47 + nextSlot + 50] != 14) {
                                                state[20] = nextSlot;
                                                state[21] = state[47 + nextSlot + 200] - state[12];
                                                break;
                                            }

                                            nextSlot++;
                                        }
                                    } else if (state[47 + i + 200] - state[12] < state[21] && state[47 + i + 50] != 13 && state[47 + i + 50] != 14) {
                                        state[20] = i;
                                        state[21] = state[47 + i + 200] - state[12];
                                    }
                                }
                            }

                            if (state[47 + i + 0] == 1 || state[47 + i + 0] == 2) {
                                // Objects retire only when they are 50 pixels behind the scroll
                                // position and their value is zero or less. state[24] counts
                                // retirements, and endless mode refills the slot at once.
                                if (state[47 + i + 200] <= state[4] - 50) {
                                    if (state[47 + i + 100] <= 0) {
                                        state[47 + i + 0] = 3;
                                        state[24]++;

                                        if (gameMode == 2) {
                                            spawnNextObject(i);
                                        }
                                    }
                                }
                            }
                        }

                        // Outside endless mode the level ends when every object has retired and
                        // state[6] is 1. Setting state[23] stops the tick branch on later updates.
                        if (gameMode != 2 && state[23] == 0 && state[24] >= state[25] && state[6] == 1) {
                            state[23] = 1;
                            endRound(true);
                            state[3] = 1;
                            state[5] = 0;
                        }
                    }

                    if (state[3] == 0) {
                        // Camera mode 0 keeps the player at screen x state[16]; mode 1 scrolls by
                        // the speed in state[5].
                        state[4] = state[12] - state[16];
                    } else if (state[3] == 1) {
                        // state[5] carries 8 fractional bits. For example, 384 advances the scroll
                        // by 1 pixel per update, and the fraction is dropped each time.
                        state[4] += state[5] >> 8;
                    }
                } else if (state[7] > 0) {
                    setFixedPosition(state[14] + state[8], state[15] + state[9]);
                } else if (state[6] == 13) {
                    for (i = 2; i < state[25]; i++) {
                        if (state[47 + i + 50] == 7) {
                            state[47 + i + 200] += state[47 + i + 100];
                        }
                    }
                }

                // Saves the player position after all movement for this update.
                state[10] = state[12];
                state[11] = state[13];

                if (state[29] != 0) {
                    // A nonzero state[29] flips sign every update, so the vertical draw offset
                    // alternates around zero.
                    state[29] = -state[29];
                }
            }

            updateGame();
        }

        if (phase == 2) {
            if (screenState != 17 || needsRedraw) {
                paintBackground(screenGraphics);

                if (state[6] != 3) {
                    sprites[35].drawFrame(screenGraphics, 70, mirrorX(state[12] - state[4]), mirrorY(160 + state[30] + state[29]), getRotation(), 0, 0);
                }

                for (i = 0; i < 50; i++) {
                    if (state[47 + i + 0] == 1 || state[47 + i + 0] == 2 || state[47 + i + 0] == 4) {
                        if (state[47 + i + 50] == 3 || state[47 + i + 50] == 4) {
                            sprites[35].drawFrame(screenGraphics, 70, mirrorX(state[47 + i + 200] - state[4]), mirrorY(160 + state[30] + state[29]), getRotation(), 0, 0);
                        }
                    }
                }

                for (i = 0; i < 50; i++) {
                    if (state[47 + i + 0] == 1 || state[47 + i + 0] == 2 || state[47 + i + 0] == 4) {
                        // Layer 0 objects are drawn before the player and layer 1 objects after
                        // it, so the layer column decides which side of the player each appears
                        // on.
                        if (state[47 + i + 350] == 0) {
                            sprites[36].drawAnimation(screenGraphics, 5 + i, mirrorX(state[47 + i + 200] - state[4]), mirrorY(state[47 + i + 250] + state[30] + state[29]), getRotation(), 0, 0);
                            sprites[36].updateAnimation(5 + i, dirty);

                            if (state[47 + i + 50] == 13) {
                                sprites[2].drawWrappedText(screenGraphics, new StringBuffer().append(texts[174]).append(" 5").toString(), state[47 + i + 200] - state[4], state[47 + i + 250] - 10 + state[30], 176, 0xffffffff, 0xffffffff, 17, 0, true);
                            } else if (state[47 + i + 50] == 14) {
                                sprites[2].drawWrappedText(screenGraphics, new StringBuffer().append(texts[174]).append(" 5").toString(), state[47 + i + 200] - state[4], state[47 + i + 250] - 32 + state[30], 176, 0xffffffff, 0xffffffff, 17, 0, true);
                            }
                        }
                    }
                }

                sprites[35].drawAnimation(screenGraphics, 0, mirrorX(state[12] - state[4]), mirrorY(state[13] + state[30] + state[29]), getRotation(), 0, 0);
                sprites[35].updateAnimation(0, dirty);

                if (state[6] == 5 && screenState == 9) {
                    sprites[35].drawFrame(screenGraphics, 71, mirrorX(state[12] - state[4] - 20), mirrorY(state[13] - 35 + state[30] + state[29]), getRotation(), 0, 0);
                    screenGraphics.setColor(16711680);
                    // The gauge height is state[22] percent of 29 pixels; for example, 50 gives
                    // 14.
                    i = 29 * state[22] / 100;

                    // The four branches mirror the bar horizontally against the 176-pixel width
                    // and/or vertically against the 204-pixel height, following state[1] and
                    // state[2].
                    if (state[1] == 2 && state[2] == 0) {
                        screenGraphics.fillRect(176 - (state[12] - state[4] - 20) - 4, 204 - (state[13] - 35 + state[30] + 29), 4, i);
                    } else if (state[1] == 2 && state[2] == 1) {
                        screenGraphics.fillRect(state[12] - state[4] - 20, 204 - (state[13] - 35 + state[30] + 29), 4, i);
                    } else if (state[1] == 0 && state[2] == 1) {
                        screenGraphics.fillRect(176 - (state[12] - state[4] - 20) - 4, state[13] - 35 + 29 - i + state[30], 4, i);
                    } else {
                        screenGraphics.fillRect(state[12] - state[4] - 20, state[13] - 35 + 29 - i + state[30], 4, i);
                    }
                }

                for (i = 0; i < 50; i++) {
                    if (state[47 + i + 0] == 1 || state[47 + i + 0] == 2 || state[47 + i + 0] == 4) {
                        if (state[47 + i + 350] == 1) {
                            sprites[36].drawAnimation(screenGraphics, 5 + i, mirrorX(state[47 + i + 200] - state[4]), mirrorY(state[47 + i + 250] + state[30] + state[29]), getRotation(), 0, 0);
                            sprites[36].updateAnimation(5 + i, dirty);
                        }
                    }
                }

                if (state[6] == 9 && state[22] == 0) {
                    screenGraphics.setColor(0);

                    if (state[1] == 2 || state[1] == 0) {
                        i = 0;
                        screenGraphics.fillRect(0, 87, 176, 30);

                        if (state[1] == 2) {
                            screenGraphics.drawRegion(flipBannerImage, 0, 0, 120, 30, 3, 28, 87, 0);
                        } else {
                            screenGraphics.drawRegion(flipBannerImage, 0, 0, 120, 30, 0, 28, 87, 0);
                        }
                    }
                }

                screenGraphics.setClip(0, 0, 176, 204);

                if (gameMode == 2) {
                    // Shows the distance as state[4]/10; for example, 12345 shows 1234M, next to
                    // bestScores[1].
                    sprites[1].drawWrappedText(screenGraphics, new StringBuffer().append("~1").append(state[4] / 10).append("~").append(0).append("M / ").append("~").append(2).append(bestScores[1]).append("~").append(0).append("M").toString(), 88, 199, 176, 0xffffffff, 0xffffffff, 3, 0, true);
                } else {
                    sprites[35].drawFrame(screenGraphics, 72, 16, 199, 0, 0, 0);
                    sprites[35].drawFrame(screenGraphics, 73, 160, 199, 0, 0, 0);
                    // The marker runs over 138 pixels from x 24, between the end frames at 16 and
                    // 160. The guard avoids dividing by a zero or negative length and leaves the
                    // marker at 24.
                    sprites[35].drawFrame(screenGraphics, 74, 24 + (state[37] > 0 ? (state[4] - state[36]) * 138 / state[37] : 0), 199, 0, 0, 0);
                }

                for (i = 0; i < state[7]; i++) {
                    sprites[36].drawAnimation(screenGraphics, 4, 13 + i * 15, 3, 0, 0, 0);
                }

                sprites[36].updateAnimation(4, dirty);

                if (state[6] == 9 && state[22] == 1) {
                    sprites[37].drawAnimation(screenGraphics, 3, 0, 0, 0, 0, 0);
                    sprites[37].updateAnimation(3, dirty);
                }

                sprites[37].drawAnimation(screenGraphics, 1, 115, 3, 0, 0, 0);
                sprites[37].updateAnimation(1, dirty);
                sprites[37].drawAnimation(screenGraphics, 2, 146, 3, 0, 0, 0);
                sprites[37].updateAnimation(2, dirty);
            }

            renderScene(screenGraphics);
        }

        if (phase == 8) {
            // The round result: hearts left in state[7] set gameWon; otherwise it sets
            // gameLost.
            if (state[7] > 0) {
                gameWon = true;
            } else {
                gameLost = true;
            }
        }

        if (phase == 3) {
            stopCurrentSound();
            state = null;
            bgGraphics = null;
            bgImage = null;
            bufferGraphics = null;
            flipBannerImage = null;
        }
    }

    /**
     * Endless mode (gameMode 2) fills the slots through spawnNextObject. Other modes lay out the row
     * levelMaps[9 + gameLevel], whose rows 0, 1 and 2 hold type, gap and height from index 4
     * on.
     */
    public static final void setupTrack()
    {
        int i;

        if (gameMode == 2) {
            state[38] = -1;
            state[39] = -1;
            state[40] = 800;
            state[41] = 20;
            state[42] = 30;
            state[43] = 0;
            state[44] = 0;
            state[46] = (gameTables[6][30] & 255) * 10;
            state[25] = 48;

            for (i = 0; i < state[25]; i++) {
                spawnNextObject(i + 2);
                // The x values and state[40] are all shifted by the same 5000, so they stay
                // consistent with each other.
                state[47 + i + 2 + 200] += 5000;
            }

            state[40] += 5000;
        } else {
            state[25] = levelMaps[9 + gameLevel][0].length - 4;
            int j = 5000;

            for (i = 0; i < state[25]; i++) {
                // Positions accumulate from 5000, so each object sits after the previous one. The
                // gap byte is scaled by 10 and from 240 to 176 pixels; for example, gap 3 gives
                // 31*176/240 = 22.
                j += (levelMaps[9 + gameLevel][1][i + 4] * 10 + 1) * 176 / 240;

                // In mode 1, types 13 and 14 start as retired and are already counted in
                // state[24], so the completion check does not wait for them.
                if (gameMode == 1 && (levelMaps[9 + gameLevel][0][i + 4] == 13 || levelMaps[9 + gameLevel][0][i + 4] == 14)) {
                    state[47 + i + 2 + 0] = 3;
                    state[24]++;
                } else {
                    state[47 + i + 2 + 0] = 0;
                }

                state[47 + i + 2 + 50] = levelMaps[9 + gameLevel][0][i + 4];
                state[47 + i + 2 + 200] = j;
                // Height is measured upward from the ground line at 160.
                state[47 + i + 2 + 250] = 160 - levelMaps[9 + gameLevel][2][i + 4];
                setObjectAnimation(state[47 + i + 2 + 50], i + 2);
            }

            state[37] = -j;
        }

        state[47] = 2;
        state[97] = 2;
        state[247] = 130;
        state[297] = 160;
        state[8] = 0;
        // With state[16] = 130, the player sits at screen x 130 while the camera follows it.
        state[16] = state[247];
        setPixelPosition(state[247], state[297]);
        state[6] = 5;
        state[19] = 0;
        sprites[35].setAnimation(0, 4, true);
        sprites[36].setAnimation(5, 5, true);
        state[48] = 1;
        state[98] = 11;
        state[148] = state[35] - 2;
        state[248] = -300;
        state[298] = 160;
        sprites[36].setAnimation(6, 14, true);
        // Slots 0 and 1 are the two fixed objects set up above, so the count grows by 2 after the
        // level objects. In endless mode 48 + 2 fills all 50 slots, and a level row may hold at
        // most 48 objects.
        state[25] += 2;
    }

    /**
     * Object slot s uses animation track 5 + s on sprites[36]; unlisted types leave the track
     * unchanged.
     */
    public static final void setObjectAnimation(int objectType, int slot)
    {
        switch (objectType) {
            case 0:
                sprites[36].setAnimation(5 + slot, 0, true);
                return;

            case 1:
                sprites[36].setAnimation(5 + slot, 3, true);
                return;

            case 2:
                sprites[36].setAnimation(5 + slot, 4, true);
                return;

            case 3:
                // Type 3 also starts with -10 in the slot's value column.
                state[47 + slot + 100] = -10;
                sprites[36].setAnimation(5 + slot, 18, true);
                return;

            case 4:
                sprites[36].setAnimation(5 + slot, 7, true);
                return;

            case 5:
                sprites[36].setAnimation(5 + slot, 29, true);
                return;

            case 6:
                sprites[36].setAnimation(5 + slot, 30, true);
                return;

            case 7:
                sprites[36].setAnimation(5 + slot, 25, true);
                return;

            case 8:
                sprites[36].setAnimation(5 + slot, 35, true);
                return;

            case 9:
                sprites[36].setAnimation(5 + slot, 33, true);
                return;

            case 10:
                sprites[36].setAnimation(5 + slot, 37, true);
                return;

            case 11:
                sprites[36].setAnimation(5 + slot, 12, true);
                return;

            case 12:
                sprites[36].setAnimation(5 + slot, 1, true);
                return;

            case 13:
                sprites[36].setAnimation(5 + slot, 31, true);
                return;

            case 14:
                sprites[36].setAnimation(5 + slot, 32, true);
                break;

            case 20:
            case 21:
            case 22:
            case 23:
            case 30:
            case 31:
                sprites[36].setAnimation(5 + slot, 39, true);
                return;

            default:
                break;
        }
    }

/*
 * Static game loop. The player's pixel position is in state[12] and state[13], the 1/256 px copies
 * in state[14] and state[15], and velocity in state[8] and state[9].
 */

    // Per-actor data is stored in state[47 + id + offset]: +0 status, +50 type, +100/+150 velocity,
    // +200/+250 position, +300 limit, +350 flag.
    public static final void updateRunnerObject(int id)
    {
        int type;
        // Reads the type and keeps it for the type == checks inside the shared cases.
        switch (type = state[47 + id + 50])
        {
        case 0:
        case 12:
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

        case 1:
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

        case 2:
        case 11:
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

        case 3:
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
                if (sprites[36].isAnimationDone(5 + id))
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
                            spawnNextObject(id);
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

        case 4:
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

        case 5:
            if (isHitting(id))
            {
                state[47 + id + 0] = 3;
                state[24]++;
                if (gameMode == 2)
                    spawnNextObject(id);
                // Raises state[7] by one, but never past 5.
                if (state[7] < 5)
                    state[7]++;
                playSound(22, 0);
            }
            break;

        case 6:
            if (isHitting(id))
            {
                state[47 + id + 0] = 3;
                state[24]++;
                if (gameMode == 2)
                    spawnNextObject(id);
                // Fills state[7] straight to 5.
                if (state[7] < 5)
                    state[7] = 5;
                playSound(22, 0);
            }
            break;


        case 7:
            if (sprites[36].getAnimation(5 + id) == 25)
            {
                int objectFrame = sprites[36].getFrame(5 + id);
                if (state[6] == 11 && state[19] == id)
                {
                    // Frame rects are 4 ints per frame: x, y, width, height offsets. The right
                    // edge is x + width plus the actor position. Leaving past it drops the player
                    // into mode 4.
                    if (state[12] > sprites[36].frameRects[objectFrame * 4 + 2] + sprites[36].frameRects[objectFrame * 4 + 0] + state[47 + id + 200])
                    {
                        state[6] = 4;
                        sprites[35].setAnimation(0, 19, false);
                        state[19] = -1;
                    }
                } else
                if (state[11] < 124 && state[13] >= 124 && state[12] >= sprites[36].frameRects[objectFrame * 4 + 0] + state[47 + id + 200] && state[12] <= sprites[36].frameRects[objectFrame * 4 + 2] + sprites[36].frameRects[objectFrame * 4 + 0] + state[47 + id + 200])
                {
                    state[19] = id;
                    state[9] = 0;
                    state[6] = 11;
                    setPixelPosition(state[12], 124);
                    sprites[35].setAnimation(0, 0, true);
                }
                // Side contact reaches 30 px left of the rect. It stops the player, and every
                // type-7 actor from index 2 on is pushed back at the player's pixel speed.
                if (state[6] != 11 && state[6] != 13 && state[13] >= 124 && state[12] >= sprites[36].frameRects[objectFrame * 4 + 0] + state[47 + id + 200] - 30 && state[12] <= sprites[36].frameRects[objectFrame * 4 + 2] + sprites[36].frameRects[objectFrame * 4 + 0] + state[47 + id + 200])
                {
                    for (int otherSlot = 2; otherSlot < state[25]; otherSlot++)
                        if (state[47 + otherSlot + 50] == 7)
                        {
                            state[47 + otherSlot + 100] = -(state[8] >> 8);
                            state[47 + otherSlot + 350] = 1;
                        }

                    state[8] = 0;
                    state[9] = 0;
                    state[6] = 13;
                    sprites[35].setAnimation(0, 23, false);
                    playSound(7, 0);
                }
            }
            break;

        case 20:
        case 21:
        case 22:
        case 23:
        case 30:
        case 31:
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

        case 8:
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

        case 9:
            if (isHitting(id))
            {
                state[9] = 0;
                state[19] = id;
                state[6] = 4;
                state[47 + id + 0] = 2;
                sprites[35].setAnimation(0, 19, false);
            }
            break;

        case 10:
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
    public static final void updateRunnerPlayer()
    {
        if (screenState == 9 || screenState == 8)
        {
            switch (state[6])
            {
            case 1:
                // Key bits inside 0x3c00 (bits 10 to 13) are ignored; any other pressed key
                // counts.
                if ((pressedKeys & ~0x3c00) != 0 && state[20] >= 0)
                    switch (state[47 + state[20] + 50])
                    {
                    case 0:
                    case 1:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        state[6] = 2;
                        if (state[47 + state[20] + 50] == 7)
                            state[9] = -6038;
                        else
                            state[9] = -5222;
                        sprites[35].setAnimation(0, 2, false);
                        playSound(-1, 0);
                        break;

                    case 3:
                        state[6] = 7;
                        sprites[35].setAnimation(0, 6, false);
                        break;
                    }
                break;

            case 3:
                if (sprites[35].isAnimationDone(0))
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

            case 7:
                if (sprites[35].isAnimationDone(0))
                {
                    state[6] = 1;
                    sprites[35].setAnimation(0, 0, true);
                }
                break;

            case 4:
                if (sprites[35].isAnimationDone(0) && state[13] == 160)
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

            case 6:
                if (sprites[35].isAnimationDone(0))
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

            case 11:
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

            case 13:
                if (sprites[35].isAnimationDone(0) && state[13] == 160)
                {
                    state[7] = 0;
                    sprites[35].setAnimation(0, 21, true);
                }
                break;

            case 2:
                break;

            case 5:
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

            case 10:
                if (sprites[35].isAnimationDone(0))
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

            case 8:
                if (sprites[35].isAnimationDone(0))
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

            case 9:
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
                endRound(updateBestScore(1, state[4] / 10));
            else
                endRound(false);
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
        if (rectsOverlap(sprites[35].frameRects[i * 4 + 0] + state[12], sprites[35].frameRects[i * 4 + 1] + state[13], sprites[35].frameRects[i * 4 + 2] + sprites[35].frameRects[i * 4 + 0] + state[12], sprites[35].frameRects[i * 4 + 3] + sprites[35].frameRects[i * 4 + 1] + state[13], sprites[36].frameRects[j * 4 + 0] + state[47 + id + 200], sprites[36].frameRects[j * 4 + 1] + state[47 + id + 250], sprites[36].frameRects[j * 4 + 2] + sprites[36].frameRects[j * 4 + 0] + state[47 + id + 200], sprites[36].frameRects[j * 4 + 3] + sprites[36].frameRects[j * 4 + 1] + state[47 + id + 250]))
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

    /**
     * Slots 0 and 1 are never filled here. Each slot keeps its fields 50 entries apart, starting
     * at state[47 + slot].
     */
    public static final void spawnNextObject(int slot) {
        if (slot < 2) return;
        // The first four entries of each row are a header, so cell i is read at index i + 4 in
        // every row.
        int cellCount = levelMaps[9 + gameLevel][0].length - 4;
        int collisionIndex, newTile;

        // While state[43] is positive, the previous cell and tile are placed again without a new
        // random pick.
        if (state[43] > 0) {
            --state[43];
            collisionIndex = state[38];
            newTile = state[39];
        } else {
            do {
                // Masking the sign bit keeps the modulo result in 0..cellCount-1. The loop ends
                // only once some cell passes isBlocked.
                collisionIndex = (random.nextInt() & 0x7fffffff) % cellCount;
            } while (isBlocked(newTile = levelMaps[9 + gameLevel][0][collisionIndex + 4]));

            // how many more times this cell repeats, picked from its min/max range
            int minRepeat = levelMaps[9 + gameLevel][1][collisionIndex + 4] - 1;
            int maxRepeat = levelMaps[9 + gameLevel][2][collisionIndex + 4] - 1;
            // The range is inclusive. For example, row values 2 and 4 give minRepeat 1 and
            // maxRepeat 3, so 1 to 3 further repeats.
            state[43] = (random.nextInt() & 0x7fffffff) % (maxRepeat - minRepeat + 1) + minRepeat;
        }

        int newX = state[40];

        // This goes to the else branch only when both the new and the previous tile are 7. Those
        // get a fixed 140 step. Otherwise the gap is the previous cell's row-4 value plus the new
        // cell's row-3 value, each times 10, plus state[46]. The first tile adds only state[46].
        if (newTile != 7 || newTile != state[39]) {
            newX += (state[39] == -1 ? 0 : levelMaps[9 + gameLevel][4][state[38] + 4] * 10 + levelMaps[9 + gameLevel][3][collisionIndex + 4] * 10) + state[46];
        } else {
            newX += 140;
        }

        state[47 + slot] = 0;
        state[47 + slot + 50] = newTile;
        state[47 + slot + 200] = newX;
        state[47 + slot + 250] = 160;
        state[47 + slot + 100] = 0;

        setObjectAnimation(state[47 + slot + 50], slot);

        state[38] = collisionIndex;
        state[39] = newTile;
        state[40] = newX;
        ++state[44];

        // Tiles 30 and up are remembered in state[42] and tiles 20..29 in state[41]. Either one
        // restarts the count in state[44].
        if (newTile >= 30) {
            state[42] = newTile;
            state[44] = 0;
        } else if (newTile >= 20) {
            state[41] = newTile;
            state[44] = 0;
        }

        ++state[45];

        // The short-circuit skips the modulo while state[46] is zero. When it runs,
        // gameTables[6][32] must be nonzero. Every that-many spawns, state[46] shrinks by
        // gameTables[6][31] * 10, floored at 0.
        if (state[46] != 0 && state[45] % (gameTables[6][32] & 0xff) == 0) {
            state[46] -= (gameTables[6][31] & 0xff) * 10;
            if (state[46] < 0) state[46] = 0;
        }
    }

    // true when the tile type may not be placed next
    public static final boolean isBlocked(int type) {
        // The first tile must be below 20. After that, a tile may not repeat the previous tile or
        // the last tile of either special range. Tiles of 20 and up also need more than 10
        // ordinary spawns since the last special one.
        boolean blocked = true;

        if (state[39] == -1) {
            if (type < 20) blocked = false;
        } else if (state[39] != type && state[41] != type && state[42] != type) {
            if (type < 20) {
                blocked = false;
            } else if (state[44] > 10) {
                blocked = false;
            }
        }

        return blocked;
    }

    /**
     * This uses the same state[1]/state[2] pairs as getRotation's 3 and 1 cases. 176 and 204 match
     * the 176x204 background image.
     */
    public static final int mirrorX(int x) {
        if ((state[1] == 2 && state[2] == 0) || (state[1] == 0 && state[2] == 1)) return 176 - x;
        else return x;
    }

    public static final int mirrorY(int y) {
        if (state[1] == 2) return 204 - y;
        else return y;
    }

    public static final int getRotation() {
        if (state[1] == 2 && state[2] == 0) return 3;
        else if (state[1] == 2 && state[2] == 1) return 2;
        else if (state[1] == 0 && state[2] == 1) return 1;
        else return 0;
    }

    public static final void paintBackground(Graphics g) {
        if (state[1] == 0) {
            drawGradient(g, 0, 0, state[31], 27 + state[30] + state[29], 0x0C93FF, 0x67CDFF, 1, false);

            g.setColor(0xC8BFBE);
            g.fillRect(0, 130 + state[29], 176, 24);
            g.setColor(0xDED7D6);
            g.fillRect(0, 154 + state[29], 176, 50);
        } else {
            drawGradient(g, 0, 177 - state[30] - state[29], state[31], 27 + state[30], 0x67CDFF, 0x0C93FF, 1, false);

            g.setColor(0xC8BFBE);
            g.fillRect(0, 50 - state[29], 176, 24);
            g.setColor(0xDED7D6);
            g.fillRect(0, 0 - state[29], 176, 50);
        }

        int newX = 0;

        for (int i = 0; i < 2; ++i) {
            // The strip is 402 px wide. (newX / 402) * 402 - newX is minus newX mod 402, and the
            // second copy 402 px later fills the rest of the screen. For example, newX 500 draws
            // at -98 and 304. state[35] must be nonzero.
            newX = state[4] * state[27] / (state[35] << 8);
            sprites[37].drawFrame(g, 0, mirrorX((newX / 402) * 402 - newX + i * 402), mirrorY(state[30] + state[29]), getRotation(), 0, 0);
        }

        for (int i = 0; i < 2; ++i) {
            newX = state[4] * state[26] / (state[35] << 8);
            sprites[37].drawFrame(g, 1, mirrorX((newX / 402) * 402 - newX + i * 402), mirrorY(state[30] + state[29]), getRotation(), 0, 0);

            // state[32] latches so the bubble fires once per pass: 20 frames, text 161 or 162. It
            // re-arms only after the point at 277 - newX % 402 has left the left edge.
            if (state[32] == 0 && 277 - newX % 402 >= 0 && 277 - newX % 402 <= 188) {
                state[32] = 1;
                state[34] = 20;
                state[33] = (random.nextInt() & 0x7fffffff) % 2;
            } else if (state[32] == 1 && 277 - newX % 402 < 0) {
                state[32] = 0;
            }
        }

        // newX here is the value from the second loop. The bubble appears only when neither
        // state[1] nor state[2] flips the view.
        if (state[34] > 0 && state[1] == 0 && state[2] == 0) {
            --state[34];

            drawSpeechBubble(g, texts[161 + state[33]], 2, true, 277 - newX % 402, 105 + state[30], 0, 50, 1);
        }
    }

/*
 * All scene values live in the static int array state. runBreakoutGame(0) allocates it and
 * runBreakoutGame(3) drops it, so every other method needs a live scene.
 */
    public static final void runBreakoutGame(int phase) {
        switch (phase) {
            case 0: {
                // The highest index used is 70 + 2 + 517 + 15 + 12 = 616, so 617 is the smallest
                // size that fits.
                state = new int[617];
                // Each level has 12 bytes in gameTables[7]. & 0xff reads them as 0..255.
                state[23] = gameTables[7][0 + 12 * gameLevel] & 0xff;
                state[24] = gameTables[7][1 + 12 * gameLevel] & 0xff;
                state[25] = gameTables[7][2 + 12 * gameLevel] & 0xff;
                // These are stored shifted left by 8 as fixed point with 8 fraction bits.
                state[48] = (gameTables[7][3 + 12 * gameLevel] & 0xff) << 8;
                state[49] = (gameTables[7][4 + 12 * gameLevel] & 0xff) << 8;
                state[50] = (gameTables[7][5 + 12 * gameLevel] & 0xff) << 8;
                state[51] = (gameTables[7][6 + 12 * gameLevel] & 0xff) << 8;
                state[52] = (gameTables[7][7 + 12 * gameLevel] & 0xff) << 8;
                state[53] = (gameTables[7][8 + 12 * gameLevel] & 0xff) << 8;
                state[54] = (gameTables[7][9 + 12 * gameLevel] & 0xff) << 8;
                state[2] = gameTables[7][10 + 12 * gameLevel] & 0xff;
                state[29] = gameTables[7][108] & 0xff;
                state[30] = gameTables[7][109] & 0xff;
                state[20] = 5;
                state[26] = 73;
                state[27] = 192;
                state[41] = 0;
                state[55] = -50;
                state[62] = 168;
                // Nonzero state[63] shows the bubble with texts[state[62]] over object 0 from the
                // first frame.
                state[63] = -1;

                resetBallOnPaddle();
                // Object 0's start X, start Y and end X sit at state[258], state[305] and
                // state[352]. The draw code reads those indices directly. The next three calls add
                // the top, left and right walls.
                spawnObject(0, state[26], state[27], state[26] + 44, state[27]);
                spawnObject(1, 0, 54, 175, 54);
                spawnObject(1, 0, 54, 0, 204);
                spawnObject(1, 175, 54, 175, 204);

                layoutBoard();

                sprites[38].setAnimation(0, 0, true);
                sprites[39].setAnimation(1, 38, true);
                sprites[39].setAnimation(2, 40, true);
                sprites[39].setAnimation(3, 38, true);
                for (int i = 0; i < 4; ++i) {
                    sprites[39].setAnimation(8 + i, 59 + i, true);
                }
                state[60] = (random.nextInt() & 0x7fffffff) % 91 + 10;
                // The background is built once and reused across restarts until runBreakoutGame(3)
                // clears it.
                if (bgImage == null) {
                    bgImage = Image.createImage(176, 204);
                    bgGraphics = bgImage.getGraphics();

                    sprites[40].drawFrame(bgGraphics, 0, 0, 0, 0, 0, 0);
                    sprites[39].drawFrame(bgGraphics, 118, 0, 128, 0, 0, 0);
                }

                screenState = 7;
                break;
            }
            case 1: {
                if (screenState == 9) updatePaddle();
                // With screenState 17, sprites and queue are frozen, but updateGame still runs.
                if (screenState != 17) {
                    updateBricks();
                    updateWalkers();
                }
                if (screenState == 9) {
                    moveBall();
                    updateFallingItems();
                    updateBrickSpeech();
                    ++state[42];
                }
                updateGame();
                break;
            }
            case 2: {
                // In screenState 17 the scene is drawn only when needsRedraw is set. The HUD is
                // painted every time.
                if (screenState != 17 || needsRedraw) {
                    if (state[65] > 0) {
                        drawColorBands(screenGraphics, state[64] == 2 ? colorsDark : colorsLight);
                    } else {
                        screenGraphics.drawImage(bgImage, 0, 0, 0);
                    }

                    sprites[39].drawAnimation(screenGraphics, 2, state[15], state[16], 0, 0, 0);
                    sprites[39].updateAnimation(2, dirty);
                    sprites[39].drawFrame(screenGraphics, 118, 0, 128, 0, 0, 0);

                    // Drawing starts at object 4 because objects 0..3 are the one spawned first
                    // and the three walls. animSlot must stay equal to the object index plus 12,
                    // its animation slot.
                    state[33] = 4;
                    int animSlot = state[33] + 12;
                    for (; state[33] < state[32]; ++state[33], ++animSlot) {
                        if (state[70 + state[33]] == 3) {
                            sprites[39].drawAnimation(screenGraphics, animSlot, (state[70 + state[33] + 188] + state[70 + state[33] + 282]) / 2, state[70 + state[33] + 235], 0, 0, 0);
                            sprites[39].updateAnimation(animSlot, dirty);
                        }
                    }

                    // objects above the player are drawn before it, the rest after
                    state[33] = 4;
                    animSlot = state[33] + 12;
                    // This pass stops at the first object whose start Y is below the player. The
                    // final loop resumes from that same index, so the objects must be in ascending
                    // Y order, as layoutBoard spawns them row by row.
                    for (; state[33] < state[32] && state[70 + state[33] + 235] <= state[16]; ++state[33], ++animSlot) {
                        if (state[70 + state[33]] == 1 || state[70 + state[33]] == 2) {
                            sprites[39].drawAnimation(screenGraphics, animSlot, (state[70 + state[33] + 188] + state[70 + state[33] + 282]) / 2, state[70 + state[33] + 235], 0, 0, 0);
                            sprites[39].updateAnimation(animSlot, dirty);

                            if (state[70 + state[33] + 47] == 6 && state[70 + state[33] + 376] == 4) {
                                sprites[39].drawFrame(screenGraphics, 117, (state[70 + state[33] + 188] + state[70 + state[33] + 282]) / 2, state[70 + state[33] + 235], 0, 0, 0);
                            }
                        }
                    }

                    if (state[18] == 2 || state[18] == 3) {
                        // The three items are drawn in reverse, ahead of animation 8.
                        for (int i = 2; i >= 0; --i) {
                            if (state[70 + i + 517 + 15] == 1) {
                                sprites[39].drawAnimation(screenGraphics, 8 + i + 1, state[70 + i + 517 + 15 + 6], state[70 + i + 517 + 15 + 9], 0, 0, 0);
                                sprites[39].updateAnimation(8 + i + 1, dirty);
                            }
                        }
                        sprites[39].drawAnimation(screenGraphics, 8, state[15], state[16], 0, 0, 0);
                        sprites[39].updateAnimation(8, dirty);
                    } else {
                        sprites[39].drawAnimation(screenGraphics, 3, state[15], state[16] - state[17], 0, 0, 0);
                        sprites[39].updateAnimation(3, dirty);

                        for (int i = 0; i < 3; ++i) {
                            if (state[70 + i + 517 + 15] == 1) {
                                sprites[39].drawFrame(screenGraphics, 124 + state[70 + i + 517 + 15 + 3], state[70 + i + 517 + 15 + 6], state[70 + i + 517 + 15 + 9] - state[70 + i + 517 + 15 + 12], 0, 0, 0);
                            }
                        }
                    }

                    while (state[33] < state[32]) {
                        if (state[70 + state[33]] == 1 || state[70 + state[33]] == 2) {
                            sprites[39].drawAnimation(screenGraphics, animSlot, (state[70 + state[33] + 188] + state[70 + state[33] + 282]) / 2, state[70 + state[33] + 235], 0, 0, 0);
                            sprites[39].updateAnimation(animSlot, dirty);

                            if (state[70 + state[33] + 47] == 6 && state[70 + state[33] + 376] == 4) {
                                sprites[39].drawFrame(screenGraphics, 117, (state[70 + state[33] + 188] + state[70 + state[33] + 282]) / 2, state[70 + state[33] + 235], 0, 0, 0);
                            }
                        }

                        ++state[33];
                        ++animSlot;
                    }

                    for (int i = 0; i < 3; ++i) {
                        if (state[70 + i + 517] == 1) {
                            sprites[39].drawAnimation(screenGraphics, 5 + i, state[70 + i + 517 + 6], state[70 + i + 517 + 9], 0, 0, 0);
                            sprites[39].updateAnimation(5 + i, dirty);
                        }
                    }

                    if (state[58] == 1) {
                        drawSpeechBubble(screenGraphics, texts[165 + state[59]], 2, true, (state[70 + state[57] + 188] + state[70 + state[57] + 282]) / 2, state[70 + state[57] + 235] - 40, 10, 40, 0);
                    }

                    if (state[63] != 0) {
                        drawSpeechBubble(screenGraphics, texts[state[62]], 2, true, (state[258] + state[352]) / 2, state[305] - 40, 10, 60, 0);
                    }

                    if (state[55] != 0) {
                        sprites[26].drawFrame(screenGraphics, 1, state[258], state[305], 0, 0, 0);
                        sprites[26].drawFrame(screenGraphics, 0, state[352], state[305], 0, 0, 0);
                    }

                    sprites[38].drawAnimation(screenGraphics, 0, (state[258] + state[352]) / 2, state[305], 0, 0, 0);
                    sprites[38].updateAnimation(0, dirty);

                    // One icon per life, 13 px apart leftward from x 160. The shared animation
                    // advances once per frame, not once per icon.
                    for (int i = 0; i < state[20]; ++i) {
                        sprites[39].drawAnimation(screenGraphics, 1, 160 - i * 13, 197, 0, 0, 0);
                    }
                    sprites[39].updateAnimation(1, dirty);
                }
                renderScene(screenGraphics);
                break;
            }
            case 3: {
                // The next runBreakoutGame(0) rebuilds the background.
                bgGraphics = null;
                bgImage = null;
                state = null;
                break;
            }
        }
    }

    /**
     * Values are 8.8 fixed point. 0x1280 gives pixel 18, and the arithmetic shift floors
     * negatives, so -1 gives -1.
     */
    public static final void setBallFixedPosition(int x, int y, int z) {
        state[12] = x;
        state[13] = y;
        state[14] = z;
        state[15] = state[12] >> 8;
        state[16] = state[13] >> 8;
        state[17] = state[14] >> 8;
    }

    /**
     * This is the inverse of setBallFixedPosition and leaves the fraction bits zero.
     */
    public static final void setBallPixelPosition(int x, int y, int z) {
        state[15] = x;
        state[16] = y;
        state[17] = z;
        state[12] = state[15] << 8;
        state[13] = state[16] << 8;
        state[14] = state[17] << 8;
    }

    // object fields live at state[70 + index + offset], one block of 47 entries per field
    public static final void spawnObject(int type, int startX, int startY, int endX, int endY) {
        // Each field block holds 47 objects, so state[32] must stay below 47 or fields spill into
        // the next block.
        state[70 + state[32]] = 1;
        state[70 + state[32] + 47] = type;
        state[70 + state[32] + 188] = startX;
        state[70 + state[32] + 235] = startY;
        state[70 + state[32] + 282] = endX;
        state[70 + state[32] + 329] = endY;

        int animSlot = state[32] + 12;

        switch (type) {
            case 2: {
                // Types 2..5 each add 100 to the running total in state[46].
                state[70 + state[32] + 94] = 100;
                state[46] += state[70 + state[32] + 94];

                sprites[39].setAnimation(animSlot, 2, true);
                break;
            }
            case 3: {
                state[70 + state[32] + 94] = 100;
                state[46] += state[70 + state[32] + 94];

                state[70 + state[32] + 141] = (random.nextInt() & 0x7fffffff) % 2 == 0 ? 6 : -6;
                sprites[39].setAnimation(animSlot, state[70 + state[32] + 141] < 0 ? 8 : 10, true);
                break;
            }
            case 4: {
                state[70 + state[32] + 94] = 100;
                state[46] += state[70 + state[32] + 94];

                sprites[39].setAnimation(animSlot, 16, true);
                break;
            }
            case 5: {
                state[70 + state[32] + 94] = 100;
                state[46] += state[70 + state[32] + 94];

                state[70 + state[32] + 141] = (random.nextInt() & 0x7fffffff) % 2 == 0 ? 6 : -6;
                sprites[39].setAnimation(animSlot, state[70 + state[32] + 141] < 0 ? 26 : 28, true);
                break;
            }
            // Flag 3 puts the object in the first draw pass, before all flag 1 and 2 objects. Each
            // type-6 object takes the next group of 5 animations.
            case 6: {
                state[70 + state[32]] = 3;
                state[70 + state[32] + 376] = 0;
                state[70 + state[32] + 141] = state[70 + state[32] + 235] <= state[45] ? 2 : -2;
                sprites[39].setAnimation(animSlot, 44 + state[44] * 5, true);
                ++state[44];
                break;
            }
            default: {
                break;
            }
        }

        ++state[32];
    }

    public static final void setObjectFields(int idx, int type, int startX, int startY, int endX, int endY) {
        state[70 + idx] = 1;
        state[70 + idx + 47] = type;
        state[70 + idx + 188] = startX;
        state[70 + idx + 235] = startY;
        state[70 + idx + 282] = endX;
        state[70 + idx + 329] = endY;
    }

    public static final void layoutBoard() {
        int button = 0;
        byte xn = levelMaps[19 + gameLevel][0][2], yn = levelMaps[19 + gameLevel][0][3];
        // The grid is centred using 17-px cells. For example, xn 9 gives startX (175 - 153) / 2 =
        // 11.
        int startX = (175 - 17 * xn) / 2, startY = (246 - 17 * yn) / 2;
        int cellCount = levelMaps[19 + gameLevel][0].length - 4;

        for (int idx = 0; idx < cellCount; ++idx) {
            byte cell;
            if ((cell = levelMaps[19 + gameLevel][0][idx + 4]) <= 0) {
                continue;
            }

            // Cell 5 spawns nothing. It raises state[45] to the lowest row bottom seen and
            // triggers spawnWalkers the first time.
            if (cell == 5) {
                if (state[45] < startY + (idx / xn + 1) * 17) {
                    state[45] = startY + (idx / xn + 1) * 17;
                }
                if (button == 0) {
                    spawnWalkers();
                    button = 1;
                }
            } else {
                // Cell value v becomes object type v + 1. Y is the row's bottom edge, and X spans
                // 17 px inclusive.
                spawnObject(cell - 1 + 2, startX + idx % xn * 17, startY + (idx / xn + 1) * 17, startX + (idx % xn + 1) * 17 - 1, startY + (idx / xn + 1) * 17);

                ++state[40];
            }
        }

        // spawnWalkers runs exactly once, even with no cell 5.
        if (button == 0) {
            spawnWalkers();
        }

        state[67] = 14;

        // mark three distinct random blocks among the first ten
        for (int i = 0; i < 3; ++i) {
            int bit;
            do {
                // The bits are drawn from 0..min(9, state[40] - 1), so state[40] must be at least
                // 3 for three distinct bits to exist.
                bit = (random.nextInt() & 0x7fffffff) % ((9 < state[40] - 1 ? 9 : state[40] - 1) + 1);
            } while ((state[66] & 1 << bit) != 0);
            state[66] |= 1 << bit;
        }
    }

/*
 * All game state lives in state[]. Per-object fields sit at 70 + index + offset, with offsets
 * stepping by 47, so index must stay below 47. Item slots sit at 70 + 517 + slot + offset, with
 * offsets stepping by 3.
 */

	public static final void updatePaddle() {
		switch (state[19]) {
			case 0:
				if (state[1] == 0) {
					int pivotX = 0;
					int pivotY = 186;
					if ((pressedKeys & 0x40020) != 0) {
						state[1] = 1;
						launchBreakoutBall(0, state[49], false);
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
					} else if ((frameKeys & 0x8010) != 0) {
						pivotX = -13;
						pivotY = 188;
						state[26] -= state[22];
						if (state[26] < -13) {
							state[26] = -13;
						}
						if (sprites[38].getAnimation(0) != 1) {
							sprites[38].setAnimation(0, 1, true);
						}
					} else if ((frameKeys & 0x10040) != 0) {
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
					setBallPixelPosition(state[26] + 22 + pivotX, pivotY, 0);
					if ((frameKeys & 0x8010) != 0 || (frameKeys & 0x10040) != 0) {
						// Speed grows by state[25] per held frame up to state[24]. A fresh move
						// restarts it at state[23].
						state[22] += state[25];
						if (state[22] > state[24]) {
							state[22] = state[24];
						}
						if (sprites[39].getAnimation(3) != 39) {
							sprites[39].setAnimation(3, 39, true);
						}
					} else {
						state[22] = state[23];
						if (sprites[39].getAnimation(3) != 38) {
							sprites[39].setAnimation(3, 38, true);
						}
					}
				} else if ((frameKeys & 0x8010) != 0) {
					state[19] = 1;
					state[22] = state[23];
					sprites[38].setAnimation(0, 6, false);
				} else if ((frameKeys & 0x10040) != 0) {
					state[19] = 1;
					state[22] = state[23];
					sprites[38].setAnimation(0, 7, false);
				}
				break;
			case 1:
				if ((frameKeys & 0x8010) != 0) {
					state[26] -= state[22];
					if (state[26] < -13) {
						state[26] = -13;
					}
					if (sprites[38].getAnimation(0) != 6) {
						sprites[38].setAnimation(0, 6, false);
					}
				} else if ((frameKeys & 0x10040) != 0) {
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
				if ((frameKeys & 0x8010) != 0 || (frameKeys & 0x10040) != 0) {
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
				if ((frameKeys & 0x8010) != 0) {
					state[19] = 1;
					state[22] = state[23];
					sprites[38].setAnimation(0, 6, false);
				} else if ((frameKeys & 0x10040) != 0) {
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
						resetBallOnPaddle();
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
					sprites[38].setPalette(1);
				} else {
					sprites[38].setPalette(0);
				}
				break;
		}
		if (state[20] == 1 && sprites[39].getAnimation(1) != 67) {
			sprites[39].setAnimation(1, 67, true);
		} else if (state[20] != 1 && sprites[39].getAnimation(1) != 38) {
			sprites[39].setAnimation(1, 38, true);
		}
		// state[41] guards so endRound runs only once when lives run out.
		if (state[20] <= 0 && state[41] == 0) {
			state[41] = 1;
			endRound(false);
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

	public static final void updateBricks() {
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
								// movement in moveBall.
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
		// Same one-time guard when state[40] reaches zero through destroyBrick.
		if (state[40] <= 0 && state[41] == 0) {
			state[41] = 1;
			endRound(true);
		}
	}

	public static final void updateWalkers() {
		if (state[45] == 0) {
			return;
		}
		state[33] = state[43];
		int spriteIdx = state[33] + 12;
		// Releases a unit while state[44] * state[46] > 4 * state[47]. For example, 2 * 10 = 20
		// allows a release while the summed field-94 total from updateBricks is at most 4.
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

	public static final void moveBall() {
		switch (state[1]) {
			case 1:
				updateBallTrail(true);
				state[6] = state[4];
				while (state[6] > 0) {
					state[37] = 0;
					state[9] = state[10] = 0;
					state[36] = -1;
					state[7] = state[12];
					state[8] = state[13];
					// Positions state[12] and state[13] carry 8 fraction bits. The product is
					// scaled down by 4096, and the sine comes from getCosine(90 - angle). The
					// vertical step is negated because screen y grows downward.
					state[12] += ensureMinMagnitude(state[6] * getCosine(state[3])) >> 12;
					state[13] += ensureMinMagnitude(-state[6] * getCosine(90 - state[3])) >> 12;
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
						if (!onBallHit(state[36])) {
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
				setBallFixedPosition(state[12], state[13], state[14]);
				// Keeps x inside 1..174, the same 175-wide field used for the edge reversal.
				if (state[15] <= 0) {
					state[15] = 1;
				} else if (state[15] >= 175) {
					state[15] = 174;
				}
				setBallPixelPosition(state[15], state[16], state[17]);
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
				updateBallTrail(false);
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

	public static final void destroyBrick(int i) {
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

	public static final void resetBallOnPaddle() {
		setBallPixelPosition(state[26] + 22, 186, 0);
		sprites[39].setAnimation(3, 38, true);
		// Bit 0 excludes object 0, the paddle, from the first collision search.
		state[38] = 1;
		state[37] = 0;
		state[28] = 0;
		state[18] = 0;
		sprites[38].setPalette(0);
		resetBallTrail();
	}

    public static final void launchBreakoutBall(final int side, final int velocity, final boolean randomAngle) {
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
                setBallPixelPosition(state[15], state[16], 0);
                sprites[39].setAnimation(3, 39, true);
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
            setBallPixelPosition(state[15], state[16], 0);
            sprites[39].setAnimation(3, 39, true);
            playSound(28, 0);
        }
    }

    public static final boolean onBallHit(final int unitIndex) {
        boolean keepMoving = true;
        final int animSlot = (11 + unitIndex) + 1;

        // Dispatches on the unit's type slot (+47). Slot +94 is decreased by state[2] per hit.
        // When it reaches 0 or less the unit is removed below.
        switch (state[70 + unitIndex + 47]) {
            case 0:
                if (state[40] == 1) {
                    int homingTarget = 0;

                    // The search starts at 4, so homingTarget 0 can safely mean "none found".
                    for (int i = 4; i < state[32]; i++) {
                        if (state[70 + i + 0] == 1) {
                            homingTarget = i;
                            break;
                        }
                    }

                    if (homingTarget > 0) {
                        if (state[70 + homingTarget + 47] == 2 || state[70 + homingTarget + 47] == 3) {
                            state[68] = 1;
                            state[69] = homingTarget;
                            // Both y values are negated before computing the angle.
                            state[3] = angleBetween(state[9], -state[10],
                                    (state[70 + homingTarget + 188] + state[70 + homingTarget + 282]) / 2,
                                    -state[70 + homingTarget + 235]);
                        }
                    }
                }

                if (state[19] == 0) {
                    state[19] = 2;
                    sprites[38].setAnimation(0, 3, false);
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

                    sprites[38].setPalette(0);
                    for (int i = 0; i < 4; i++) {
                        sprites[39].setAnimation(8 + i, (state[18] == 2 ? 59 : 63) + i, true);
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
                    sprites[39].setAnimation(animSlot, 0, false);
                    playSound(-1, 0);
                } else {
                    state[70 + unitIndex + 94] -= state[2];
                    sprites[39].setAnimation(animSlot, 5 + state[70 + unitIndex + 423], false);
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
                    sprites[39].setAnimation(animSlot, 0, false);
                    playSound(-1, 0);
                } else {
                    state[70 + unitIndex + 376] = state[70 + unitIndex + 141];
                    state[70 + unitIndex + 141] = 0;
                    state[70 + unitIndex + 94] -= state[2];
                    sprites[39].setAnimation(animSlot, 13 + state[70 + unitIndex + 423], false);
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
                    sprites[39].setAnimation(animSlot, 0, false);
                    playSound(-1, 0);
                } else {
                    // This trigger fires at most once per unit, because slot +470 latches it.
                    // Returning false skips the damage and slow-down steps below for this call.
                    if (state[8] >= state[13]
                            && state[70 + unitIndex + 470] == 0 && state[70 + unitIndex + 423] != 2) {
                        state[70 + unitIndex + 470] = 1;
                        keepMoving = false;
                        state[1] = 2;

                        launchBreakoutBall(1, state[51], true);
                        sprites[39].setAnimation(animSlot, 21 + state[70 + unitIndex + 423], false);
                    } else {
                        state[70 + unitIndex + 94] -= state[2];
                        sprites[39].setAnimation(animSlot, 23 + state[70 + unitIndex + 423], false);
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
                    sprites[39].setAnimation(animSlot, 0, false);
                    playSound(-1, 0);
                } else {
                    if (state[8] >= state[13]
                            && state[70 + unitIndex + 470] == 0 && state[70 + unitIndex + 423] != 2) {
                        state[70 + unitIndex + 470] = 1;
                        keepMoving = false;
                        state[1] = 2;

                        state[70 + unitIndex + 376] = state[70 + unitIndex + 141];
                        state[70 + unitIndex + 141] = 0;

                        launchBreakoutBall(1, state[51], true);
                        sprites[39].setAnimation(animSlot, 33 + state[70 + unitIndex + 423], false);
                    } else {
                        if (sprites[39].getAnimation(animSlot) != 31 + state[70 + unitIndex + 423]) {
                            state[70 + unitIndex + 376] = state[70 + unitIndex + 141];
                        }

                        state[70 + unitIndex + 141] = 0;
                        state[70 + unitIndex + 94] -= state[2];
                        sprites[39].setAnimation(animSlot, 35 + state[70 + unitIndex + 423], false);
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

        if (keepMoving) {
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
                    destroyBrick(unitIndex);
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

        return keepMoving;
    }

    public static final void bounceAngle(int unitIndex) {
        final int oldAngle = state[3];

        // More than one newly touched segment in the same step: the heading is simply reversed.
        if (bitCount(state[37]) > 1) {
            state[3] = (state[3] + 180) % 360;
        } else if (unitIndex == 0 && bitCount(state[38]) == 1) {
            // Heading depends on where state[9] hits unit 0's span, as in launchBreakoutBall. Unit 0's 188
            // and 282 slots must differ or this divides by zero.
            state[3] = (180 - state[29]) / 2
                    + ((state[70 + unitIndex + 282] - state[9]) * state[29])
                            / (state[70 + unitIndex + 282] - state[70 + unitIndex + 188]);
        } else {
            int otherEndY, otherEndX, nearEndY, nearEndX;

            // The span's end point is taken on the side that the comparison of state[9] with
            // state[7] >> 8 selects. When the 188 and 282 slots are equal, the same choice is made
            // on state[10] and state[8] >> 8 instead.
            if (state[70 + unitIndex + 188] != state[70 + unitIndex + 282]) {
                nearEndX = state[9] > (state[7] >> 8)
                        ? (state[70 + unitIndex + 188] > state[70 + unitIndex + 282]
                                ? state[70 + unitIndex + 188]
                                : state[70 + unitIndex + 282])
                        : (state[70 + unitIndex + 188] < state[70 + unitIndex + 282]
                                ? state[70 + unitIndex + 188]
                                : state[70 + unitIndex + 282]);

                nearEndY = nearEndX == state[70 + unitIndex + 188]
                        ? state[70 + unitIndex + 235]
                        : state[70 + unitIndex + 329];
            } else {
                nearEndY = state[10] > (state[8] >> 8)
                        ? (state[70 + unitIndex + 235] > state[70 + unitIndex + 329]
                                ? state[70 + unitIndex + 235]
                                : state[70 + unitIndex + 329])
                        : (state[70 + unitIndex + 235] < state[70 + unitIndex + 329]
                                ? state[70 + unitIndex + 235]
                                : state[70 + unitIndex + 329]);

                nearEndX = nearEndY == state[70 + unitIndex + 235]
                        ? state[70 + unitIndex + 188]
                        : state[70 + unitIndex + 282];
            }

            if (nearEndX == state[70 + unitIndex + 188] && nearEndY == state[70 + unitIndex + 235]) {
                otherEndX = state[70 + unitIndex + 282];
                otherEndY = state[70 + unitIndex + 329];
            } else {
                otherEndX = state[70 + unitIndex + 188];
                otherEndY = state[70 + unitIndex + 235];
            }

            final int segmentAngle = angleBetween(otherEndX, otherEndY, nearEndX, nearEndY);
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
            // dx is scaled by 4096 before dividing, to match the getCosine scale. The quadrant is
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
     * Returns the first c in 0..89 with getCosine(c) >= value >= getCosine(c + 1). A value matching no
     * interval yields 0.
     */
    public static final int findAngleIndex(final int table) {
        int count = 0;
        for (int c = 0; c < 90; c++) {
            if (table <= getCosine(c) && table >= getCosine(c + 1)) {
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
    public static final int ensureMinMagnitude(int value) {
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
        int touchedMask = 0;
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

                    touchedMask |= 1 << state[33];
                }
            }

            state[33]++;
        }

        state[38] = touchedMask;
    }

    public static final void spawnWalkers() {
        int[] tempPoints = {
                29, 153, 29, 160, 29, 173
        };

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

    public static final void resetBallTrail() {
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

    public static final void updateBallTrail(final boolean bTop) {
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
    public static final void updateBrickSpeech() {
        if (state[60] <= 0) {
            if (state[58] == 0) {
                long candidateMask = 0;

                for (int i = 4; i < state[32]; i++) {
                    if (state[70 + i + 0] == 1) {
                        if (state[70 + i + 47] != 6) {
                            candidateMask |= (1L << i);
                        }
                    }
                }

                // With no candidates the timer keeps falling below 0 and retries on every call.
                if (candidateMask > 0) {
                    state[57] = randomSetBit(candidateMask);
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
    public static final void drawColorBands(final Graphics g, final int[] table) {
        int colorStep = 0;
        int i = 0;
        final int maxColorIndex = 14;

        for (int y = 0; y < 204; y += i) {
            if ((colorStep = (random.nextInt() & 0x7fffffff) % 7 - 3) == 0) {
                colorStep = 1;
            }

            // bandColorIndex is static, so the colour walk carries over between calls. Steps run from
            // -3 to 3 with 0 replaced by 1, which leans upward. It is clamped to 0..14, so the
            // table needs at least 15 entries.
            bandColorIndex += colorStep;

            if (bandColorIndex < 0) {
                bandColorIndex = 0;
            } else if (bandColorIndex > maxColorIndex) {
                bandColorIndex = maxColorIndex;
            }

            g.setColor(table[bandColorIndex < 0 ? 0 : bandColorIndex]);
            // Bands are 3 to 12 pixels high. The last band is cut to end at row 204.
            i = (random.nextInt() & 0x7fffffff) % 10 + 3;

            if (y + i > 204) {
                i = 204 - y;
            }

            g.fillRect(0, y, 176, i);
        }
    }


    // 小游戏: 0 初始化, 1 更新, 2 绘制, 3 释放
    public static final void runBallGame(final int phase) {
       int heightFixed;
       if(phase==0){

           // Each of the nine slots uses 7 ints from index 52: status, tier, kind, x, y, height
           // offset and facing. The last index is 52+8*7+6 = 114, so the array holds 115.
           state = new int[115];
           // Each level is 25 bytes: gravity/10, max slots, lives, target score, slot interval and
           // its decrement, three (height, chance) pairs, two (chance, count) pairs, and nine slot
           // flags.
           state[35] = 10 * (GameCanvas.gameTables[8][0+25*gameLevel]&0xFF);
           state[36] = state[35] + 400;
           state[1]  = state[35];
           state[17] = GameCanvas.gameTables[8][1+25*gameLevel] & 0xFF;
           state[19] = GameCanvas.gameTables[8][2+25*gameLevel] & 0xFF;
           state[21] = GameCanvas.gameTables[8][3+25*gameLevel] & 0xFF;
           state[22] = GameCanvas.gameTables[8][4+25*gameLevel] & 0xFF;
           state[23] = GameCanvas.gameTables[8][5+25*gameLevel] & 0xFF;
           state[24] = state[22];
           for (int l = 0; l < 3; ++l) {
               state[43 + l * 3 + 0] = (GameCanvas.gameTables[8][6+l*2+25*gameLevel] & 0xFF);
               state[43 + l * 3 + 1] = (GameCanvas.gameTables[8][6+l*2+1+25*gameLevel] & 0xFF);
               heightFixed = state[43 + l * 3 + 0] << 8;
               // Same formula as in launchBall, using the level's base gravity.
               state[43 + l * 3 + 2]=isqrt(2*heightFixed/state[1]);
           }
           for (int l = 0; l < 2; ++l) {
               state[39 + l * 2 + 0] = (GameCanvas.gameTables[8][12+l*2+25*gameLevel] & 0xFF);
               state[39 + l * 2 + 1] = (GameCanvas.gameTables[8][12+l*2+1+25*gameLevel] & 0xFF);
           }
           state[18] = (state[38] = 0);
           for (int l = 0; l < 9; ++l) {
               if ((GameCanvas.gameTables[8][16+l+25*gameLevel] & 0xFF) == 1) {
                   state[52 + l * 7 + 0] = 2;
                   state[18] |= 1<< l;
                   state[38] |= 1<< l;
                   state[16]++;
               }
               else {
                   state[52 + l * 7 + 0] = -1;
               }
               // Kind is 1 or 2; isKindTwo treats kind 2 as true.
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
               GameCanvas.sprites[43].updateAnimation(0, GameCanvas.dirty);
               GameCanvas.sprites[43].drawAnimation(GameCanvas.bufferGraphics, 1, 0, 0, 0, 0, 0);
               GameCanvas.sprites[43].updateAnimation(1, GameCanvas.dirty);
           }

           playSound(9, -1);
           resetIndicator();
           GameCanvas.screenState = 7;

       }else if(phase==1){

           if (GameCanvas.screenState == 9) {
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
                       final int ballY = state[4] - state[5];
                       // Screen y is ground y minus height. The win ends once the ball is more
                       // than 10 px above the top edge.
                       if ((ballY >> 8) < -10) {
                           endRound(true);
                           for (int slotIndex = 0; slotIndex < 9; ++slotIndex) {
                               setSlotFrame(slotIndex, 5, true);
                           }
                       }
                   }
               }
           }
           updateGame();
       }else if(phase==2){

           // Nothing is redrawn in state 17 unless a full repaint is asked for.
           if (GameCanvas.screenState != 17 || GameCanvas.needsRedraw) {
               Graphics g;
               (g = GameCanvas.screenGraphics).setClip(0, 0, 176, 204);
               g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
               if (state[31] == 1) {
                   GameCanvas.sprites[43].drawAnimation(g, 6, state[33], 112, (state[34] == 1) ? 1 : 0, 0, 0);
                   GameCanvas.sprites[43].updateAnimation(6, GameCanvas.dirty);
               }
               GameCanvas.sprites[43].drawAnimation(g, 7, 88, 142, 0, 0, 0);
               GameCanvas.sprites[43].updateAnimation(7, GameCanvas.dirty);
               // The shadow is drawn at the ground point, and the ball is drawn higher by its
               // height.
               if (state[6] > 0) {
                   GameCanvas.sprites[42].drawFrame(g, 14, state[3] >> 8, state[4] >> 8, 0, 0, 0);
               }
               // Slots in rows behind the keeper are drawn first and rows in front are drawn
               // after, so the picture is depth sorted by y.
               drawSlots(g, false);
               GameCanvas.sprites[42].drawAnimation(g, 4, GameCanvas.state[12], GameCanvas.state[13], GameCanvas.state[15], 0, 0);
               GameCanvas.sprites[42].updateAnimation(4, GameCanvas.dirty);
               drawSlots(g, true);
               if (GameCanvas.state[6] > 0) {
                   GameCanvas.sprites[42].drawAnimation(g, 3, GameCanvas.state[3] >> 8, GameCanvas.state[4] - GameCanvas.state[5] >> 8, 0, 0, 0);
                   GameCanvas.sprites[42].updateAnimation(3, GameCanvas.dirty);
               }
               for (int lifeIcon = 0; lifeIcon < state[19]; ++lifeIcon) {
                   GameCanvas.sprites[42].drawFrame(g, 15, 15 + 15 * lifeIcon, 15, 0, 0, 0);
               }
               if (GameCanvas.gameMode == 2) {
                   GameCanvas.sprites[1].drawString(GameCanvas.screenGraphics, "~1" + state[0x14] + "~" + 0 + "/" + '~' + 2 + GameCanvas.bestScores[2], 166, 11, 10);
               }
               else {
                   GameCanvas.sprites[1].drawString(GameCanvas.screenGraphics, "~1" + state[0x14] + "~" + 0 + "/" + '~' + 2 + state[0x15], 166, 11, 10);
               }
           }
           renderScene(GameCanvas.screenGraphics);
       }else if(phase==3){

           stopCurrentSound();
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
                    if (GameCanvas.sprites[41].isAnimationDone(8 + l)) {

                        setSlotFrame(l, 2, true);
                    }
                    // A hit counts only for the current target, only while the ball falls
                    // (state[9] < 0), and only on frame 0 of its tier.
                    if (l == state[25] && state[9] < 0 && checkSlotCollision(l)) {


                       // The slot turns to face away from the way the ball was travelling.
                       state[52+ l*7 +6] = state[7] > 0 ? -1 : 1;
                        // 加快球速
                        state[1] += 40;
                        state[1] = clampInt(state[1], state[35], state[36]);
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
                    if ((GameCanvas.pressedKeys & GameCanvas.slotKeyMasks[l]) != 0x0) {
                        setSlotFrame(l, 0, false);
                    }
                }
                else if (GameCanvas.sprites[41].isAnimationDone(8 + l)) {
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
                if (GameCanvas.sprites[41].isAnimationDone(8 + l)) {

                    GameCanvas.state[0x12] |= 1 << l;
                    GameCanvas.state[52+ l*7 +0] = 0;
                    GameCanvas.state[52+ l*7 +4] = 150 + l / 3 * 22;
                    GameCanvas.state[52+ l*7 +5] = 16;
                    setSlotFrame(l, 2, true);
                    GameCanvas.state[0x1F] = 1;
                }
            }
            else if (state[52+l*7+0] == 4) {
                if (GameCanvas.sprites[41].isAnimationDone(8 + l)) {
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
        return rectsOverlap((state[3] >> 8) + sprites[42].frameRects[ballFrame * 4 + 0],
                state[6] - (sprites[42].frameRects[ballFrame * 4 + 3] + sprites[42].frameRects[ballFrame * 4 + 1]),
                (state[3] >> 8) + (sprites[42].frameRects[ballFrame * 4 + 2] + sprites[42].frameRects[ballFrame * 4 + 0]),
                state[6] - sprites[42].frameRects[ballFrame * 4 + 1],
                state[52 + slot * 7 + 3] + sprites[41].frameRects[slotFrame * 4 + 0],
                state[52 + slot * 7 + 5] - (sprites[41].frameRects[slotFrame * 4 + 3] + sprites[41].frameRects[slotFrame * 4 + 1]),
                state[52 + slot * 7 + 3] + (sprites[41].frameRects[slotFrame * 4 + 2] + sprites[41].frameRects[slotFrame * 4 + 0]),
                state[52 + slot * 7 + 5] - sprites[41].frameRects[slotFrame * 4 + 1]);
    }

    public static final boolean isKindTwo(int slot) {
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
                            sprites[43].updateAnimation(5, dirty);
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
                    sprites[41].updateAnimation(8 + slot, dirty);
                }
            }
        }
    }

    public static final void updateBall() {
        if (GameCanvas.sprites[42].getAnimation(3) == 6 && GameCanvas.sprites[42].isAnimationDone(3)) {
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
                GameCanvas.state[14] = GameCanvas.state[52 + GameCanvas.state[25] * 7 + 3] + GameCanvas.state[52 + GameCanvas.state[25] * 7 + 6] * ((GameCanvas.state[19] > 0) ? 22 : 50) * (isKindTwo(GameCanvas.state[25]) ? -1 : 1);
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
        int peakHeight = v << 8;
        // Flight time t = sqrt(2h/g) in frames, with h in 8.8 fixed point. With gravity 100 and
        // height 50 px, peakHeight = 12800, 2*12800/100 = 256 and t = 16.
        final int time = isqrt(2 * peakHeight / GameCanvas.state[1]);
        // Horizontal speed covers the distance to the target's home point over the whole 2*t
        // frames of flight.
        GameCanvas.state[7] = ((GameCanvas.state[0x34 + target * 7 + 3] << 8) - GameCanvas.state[3]) / (2 * time);
        GameCanvas.state[8] = ((GameCanvas.state[0x34 + target * 7 + 4] << 8) - GameCanvas.state[4]) / (2 * time);
        // The upward speed is g*t, so the ball rises for t frames and falls for t frames, and its
        // peak is peakHeight. With the numbers above, 1600*16 - 100*256/2 = 12800, which is 50 px.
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

        return randomSetBit(GameCanvas.state[18] & ~(1 << exclude));
    }

    public static final int pickNewSlot() {
        return randomSetBit(GameCanvas.state[38] ^ 0x1ff);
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
                GameCanvas.state[14] = GameCanvas.state[52 + GameCanvas.state[25] * 7 + 3] + GameCanvas.state[52 + GameCanvas.state[25] * 7 + 6] * ((GameCanvas.state[19] > 0) ? 22 : 50) * (isKindTwo(GameCanvas.state[25]) ? -1 : 1);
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
                    endRound(updateBestScore(2, GameCanvas.state[0x14]));
                }else{
                    endRound(false);
                }

                return;
            }
        }
        else if (GameCanvas.state[11] == 3) {
            final int animation = GameCanvas.sprites[42].getAnimation(4);
            final boolean finished = GameCanvas.sprites[42].isAnimationDone(4);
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

   // phase 0: init, 1: update, 2: draw, 3: release
   public static final void runLaneGame(int phase) {
      int k;
      if (phase == 0) {
         // 43 entries, because the effect triples occupy indices 34..42.
         state = new int[43];
         if (gameMode == 2) {
            state[32] = 0;
            loadStageParams();
         } else {
            // Each level owns ten bytes in mazeMap[9], and & 255 reads them as 0..255.
            state[4] = gameTables[9][9 + 10 * gameLevel] & 255;
            state[5] = gameTables[9][0 + 10 * gameLevel] & 255;
            // Jitter range for spawn delays. A base below 3 gives 0, so there is no jitter (the
            // modulus becomes 1).
            state[6] = state[5] / 3;
            state[11] = gameTables[9][2 + 10 * gameLevel] & 255;
            state[12] = gameTables[9][1 + 10 * gameLevel] & 255;
            state[17] = gameTables[9][3 + 10 * gameLevel] & 255;
            state[16] = gameTables[9][4 + 10 * gameLevel] & 255;
            state[18] = gameTables[9][5 + 10 * gameLevel] & 255;
            state[19] = gameTables[9][6 + 10 * gameLevel] & 255;
            state[22] = gameTables[9][7 + 10 * gameLevel] & 255;
            state[25] = gameTables[9][8 + 10 * gameLevel] & 255;
         }

         state[0] = 0;
         sprites[44].setAnimation(0, 0, true);
         sprites[44].setAnimation(3, 9, true);
         sprites[44].setAnimation(6, 49, true);
         state[14] = 0;
         state[15] = 0;
         sprites[44].setAnimation(1, 19 + state[14], true);
         sprites[44].setAnimation(4, 34 + state[15], true);
         sprites[44].setAnimation(2, 1, true);
         sprites[44].setAnimation(5, 10, true);

         for(k = 0; k < 3; ++k) {
            sprites[45].setAnimation(9 + k, 63, true);
         }

         sprites[45].setAnimation(7, 57, true);
         sprites[45].setAnimation(8, 57, true);
         state[20] = 1;
         state[33] = 0;
         resetUnits();
         playSound(10, -1);
         // The background strip is built once and kept across rounds, so bgStripWidth and bgStripHeight
         // must not change afterwards.
         if (bgImage == null) {
            bgImage = Image.createImage(bgStripWidth, bgStripHeight);
            laneBgGraphics = bgImage.getGraphics();
            laneBgGraphics.setColor(13156286);
            laneBgGraphics.fillRect(0, 0, bgStripWidth, bgStripHeight);
            sprites[37].drawFrame(laneBgGraphics, 6, 0, 39, 0, 0, 0);
         }

         state[24] = 100;
         screenState = 7;
      }

      if (phase == 1) {
         if (screenState == 9) {
            switch(state[0]) {
            case 0:
               resetUnits();
               clearEffects();
               freezeUnit(-1, -1);
               state[21] = 0;
               state[30] = 0;
               // nextInt() & Integer.MAX_VALUE clears the sign bit, so the remainder is
               // 0..state[6]. The lanes start staggered by thirds of state[5]. With state[5] = 30,
               // state[6] is 10 and the first delays fall in 0..10, 10..20 and 20..30.
               state[7] = (random.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0;
               state[8] = (random.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0 + state[5] / 3;
               state[9] = (random.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0 + 2 * state[5] / 3;
               state[13] = 100;
               state[24] = 100;
               state[0] = 1;
               break;
            case 1:
               updateEffects();
               spawnLaneUnits();
               updateUnits();
               updatePlayerAim();
               // the shown bar value follows the real value one step per tick
               if (state[24] != state[13]) {
                  k = state[13] > state[24] ? 1 : -1;
                  state[24] += k;
               } else if (blinkTick % 4 == 0) {
                  --state[13];
                  --state[24];
               }

               --state[30];
               --state[28];
               break;
            case 2:
               if (gameMode == 2) {
                  endRound(updateBestScore(3, state[33]));
               } else {
                  endRound(state[21] >= state[22] && state[24] > 0);
               }
            }
         }

         updateGame();
      }

      if (phase == 2) {
         // In screenState 17 the scene is redrawn only when needsRedraw is set, while renderScene
         // still runs. The clip leaves the bottom 14-pixel strip for drawHud.
         if (screenState != 17 || needsRedraw) {
            screenGraphics.setClip(0, 0, 176, 190);
            drawScrollingBackground(screenGraphics);

            // Slots 0 and 1 are drawn before the sprites[44] layers, so they appear behind them.
            // Slots 2 to 5 are drawn after, in front.
            for(k = 0; k < 2; ++k) {
               if (units[k][0] != -1) {
                  drawUnitRow(screenGraphics, k, 81, true);
               }
            }

            sprites[44].drawAnimation(screenGraphics, 6, 88, 158, 0, 0, 0);
            sprites[44].updateAnimation(6, dirty);
            // Layers 3 to 5 are hidden once layer 0 reaches frame 5, and layers 0 to 2 once layer
            // 3 reaches frame 14. updatePlayerAim uses the same limits.
            if (sprites[44].getAnimation(0) < 5) {
               sprites[44].drawAnimation(screenGraphics, 3, 88, 158, 0, 0, 0);
               sprites[44].updateAnimation(3, dirty);
               sprites[44].drawAnimation(screenGraphics, 4, 88, 158, 0, 0, 0);
               sprites[44].updateAnimation(4, dirty);
               sprites[44].drawAnimation(screenGraphics, 5, 88, 158, 0, 0, 0);
               sprites[44].updateAnimation(5, dirty);
            }

            if (sprites[44].getAnimation(3) < 14) {
               sprites[44].drawAnimation(screenGraphics, 0, 88, 158, 0, 0, 0);
               sprites[44].updateAnimation(0, dirty);
               sprites[44].drawAnimation(screenGraphics, 1, 88, 158, 0, 0, 0);
               sprites[44].updateAnimation(1, dirty);
               sprites[44].drawAnimation(screenGraphics, 2, 88, 158, 0, 0, 0);
               sprites[44].updateAnimation(2, dirty);
            }

            for(k = 2; k < 4; ++k) {
               if (units[k][0] != -1) {
                  drawUnitRow(screenGraphics, k, 103, units[k][2] == 1);
               }
            }

            for(k = 4; k < 6; ++k) {
               if (units[k][0] != -1) {
                  drawUnitRow(screenGraphics, k, 179, false);
               }
            }

            drawMessage(screenGraphics);
            drawEffects();
            drawProgressBar(screenGraphics);
            drawHud(screenGraphics);
         }

         renderScene(screenGraphics);
      }

      if (phase == 3) {
         stopCurrentSound();
         // With state null, a phase 0 call must come before any further phase 1 or 2 call.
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
            sprites[45].drawAnimation(screenGraphics, 9 + i, state[34 + i * 3 + 1], state[34 + i * 3 + 2], 0, 0, 0);
            sprites[45].updateAnimation(9 + i, dirty);
         }
      }

   }

   public static final void spawnLaneUnits() {
      int k;
      if (state[21] >= state[22]) {
         return;
      }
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
               state[7] = state[5] + ((random.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0);
               break;
            }
         }
      }

      if (state[25] >= 3 && --state[8] <= 0) {
         for(k = 2; k < 4; ++k) {
            if (units[k][0] == -1) {
               if (trySpawnUnit(k, -1, 176, 158)) {
                  return;
               }

               state[8] = state[5] + ((random.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0);
               break;
            }
         }
      }

      if (state[25] >= 2 && --state[9] <= 0) {
         for(k = 4; k < 6; ++k) {
            if (units[k][0] == -1) {
               if (trySpawnUnit(k, -1, 176, 167)) {
                  return;
               }

               state[9] = state[5] + ((random.nextInt() & Integer.MAX_VALUE) % (state[6] - 0 + 1) + 0);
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
            units[slot][1] = (short)((random.nextInt() & Integer.MAX_VALUE) % 2 + 4);
         } else {
            units[slot][1] = (short)((random.nextInt() & Integer.MAX_VALUE) % 4 + 0);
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
         // Side 1 is lane 167, or lane 158 moving right; all other units are side 2. updatePlayerAim
         // steers layers 0 to 2 for side 1 and 3 to 5 for side 2.
         if (units[slot][6] == 167 || units[slot][6] == 158 && units[slot][4] == 1) {
            units[slot][2] = 1;
         } else {
            units[slot][2] = 2;
         }

         int len;
         if (lane == 158) {
            len = (random.nextInt() & Integer.MAX_VALUE) % (state[19] - state[18] + 1) + state[18];
         } else {
            len = (random.nextInt() & Integer.MAX_VALUE) % (state[16] - state[17] + 1) + state[17];
         }

         // Length in pixels is 16 per key, so 4 keys give 64.
         units[slot][7] = (short)(len * 16);
         int chance = (random.nextInt() & Integer.MAX_VALUE) % 100 + 1;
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
                  sprites[45].setAnimation(18 + slot * 7, 58 + pool, true);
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
            units[slot][8 + voice] = (short)((random.nextInt() & Integer.MAX_VALUE) % 5 + 0);
            sprites[45].setAnimation(18 + slot * 7 + voice, 35 + units[slot][8 + voice], true);
         }

         // A message needs the 40-tick cooldown spent and an even roll (0, 2 or 4, three in five).
         // The roll is reused as the text offset.
         if (state[30] <= 0 && (voice = (random.nextInt() & Integer.MAX_VALUE) % 5 + 0) % 2 == 0) {
            state[30] = 40;
            if (lane == 133) {
               state[31] = 16;
               state[29] = 179 + voice;
            } else if (lane == 158) {
               state[31] = units[slot][4] == 1 ? 16 : 110;
               state[29] = 185 + voice;
            } else {
               state[31] = 110;
               state[29] = 179 + voice;
            }
         }

         // When the spawn quota is reached in mode 2, the stage value steps 0, 3, 6, 9 (then stays
         // at 9), the counter restarts and the parameters reload, so spawning never ends and false
         // is returned. Otherwise true makes spawnLaneUnits stop for this tick.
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

   public static final void updatePlayerAim() {
      int pos0 = 0;
      int pos3 = 0;
      int pos2 = 0;
      int pos5 = 0;
      int offset = 0;
      int target = 0;
      if (sprites[44].isAnimationDone(0)) {
         state[20] = 1;
         sprites[44].setAnimation(0, 0, true);
         sprites[44].setAnimation(2, 1, true);
      } else if (sprites[44].isAnimationDone(2)) {
         sprites[44].setAnimation(2, 1, true);
      }

      if (sprites[44].isAnimationDone(3)) {
         state[20] = 1;
         sprites[44].setAnimation(3, 9, true);
         sprites[44].setAnimation(5, 10, true);
      } else if (sprites[44].isAnimationDone(5)) {
         sprites[44].setAnimation(5, 10, true);
      }

      pos0 = sprites[44].getAnimation(0);
      pos3 = sprites[44].getAnimation(3);
      pos2 = sprites[44].getAnimation(2);
      pos5 = sprites[44].getAnimation(5);
      if (pos0 >= 5) {
         state[14] = -1;
         sprites[44].setAnimation(1, 18, true);
      } else if (sprites[44].isAnimationDone(1)) {
         if (pos2 == 1) {
            state[14] = 0;
            sprites[44].setAnimation(1, 19, true);
         }
      } else if (sprites[44].getAnimation(1) <= 23) {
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
               sprites[44].setAnimation(1, 19 + state[14], true);
            }
         } else if (state[14] != 0) {
            state[14] = 0;
            sprites[44].setAnimation(1, 19 + state[14], true);
         }
      }

      if (pos3 >= 14) {
         state[15] = -1;
         sprites[44].setAnimation(4, 18, true);
      } else if (sprites[44].isAnimationDone(4)) {
         if (pos5 == 10) {
            state[15] = 0;
            sprites[44].setAnimation(4, 34, true);
         }
      } else if (sprites[44].getAnimation(4) <= 38) {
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
               sprites[44].setAnimation(4, 34 + state[15], true);
            }
         } else if (state[15] != 0) {
            state[15] = 0;
            sprites[44].setAnimation(4, 34 + state[15], true);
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

            if (sprites[45].isAnimationDone(12 + i) && units[i][0] <= 4) {
               setUnitAnim(i, units[i][1] * 5, true);
            }

            if (units[i][0] == 0) {
               if (isUnitDone(i, true)) {
                  releaseUnit(i);
                  resolveUnit(i, false);
                  if (!tryUnitJump(i)) {
                     units[i][0] = 4;
                  }
               } else if (state[1] == -1 && (pressedKeys & laneKeyMasks[units[i][8]]) != 0) {
                  state[1] = i;
                  units[i][0] = 1;
                  state[2] = 1;
                  sprites[45].setAnimation(18 + i * 7, 41 + units[i][8], false);
                  if (units[state[1]][1] == 2) {
                     if (units[state[1]][2] == 1) {
                        sprites[44].setAnimation(2, 4, false);
                     } else {
                        sprites[44].setAnimation(5, 13, false);
                     }
                  }
               }
            } else {
               int step;
               if (units[i][0] == 1) {
                  for(step = 0; step < 7; ++step) {
                     if (units[i][8 + step] != -1) {
                        int layer = 18 + i * 7 + step;
                        if (sprites[45].isAnimationDone(layer)) {
                           if (state[2] > step) {
                              sprites[45].setAnimation(layer, 46 + units[i][8 + step], true);
                           } else {
                              sprites[45].setAnimation(layer, 35 + units[i][8 + step], true);
                           }
                        }
                     }
                  }

                  if (isUnitDone(i, true)) {
                     releaseUnit(i);
                     resolveUnit(i, false);
                     if (!tryUnitJump(i)) {
                        units[i][0] = 4;
                     }
                  } else if ((pressedKeys & laneKeyMasks[units[i][8 + state[2]]]) != 0) {
                     if (units[i][1] == 5 || units[i][1] == 4) {
                        setUnitAnim(i, units[i][1] * 5, true);
                     }

                     sprites[45].setAnimation(18 + i * 7 + state[2], 41 + units[i][8 + state[2]], false);
                     ++state[2];
                     if (units[state[1]][1] == 2) {
                        if (units[state[1]][2] == 1) {
                           sprites[44].setAnimation(2, 4, false);
                        } else {
                           sprites[44].setAnimation(5, 13, false);
                        }
                     }

                     // The state[2] == 7 test must come first. With seven keys typed, units[i][8 +
                     // 7] would read past the 15-entry row, and the || skips that read.
                     if (state[2] == 7 || units[i][8 + state[2]] < 0) {
                        state[13] += state[11];
                        initEffects();
                        resolveUnit(i, true);
                        releaseUnit(i);
                        units[i][0] = 2;
                     }
                  } else if ((pressedKeys & ~0x3c00) != 0) {
                     sprites[45].setAnimation(18 + i * 7 + state[2], 51 + units[i][8 + state[2]], false);
                     resolveUnit(i, false);
                     units[i][0] = 3;
                  }
               } else if (units[i][0] == 3) {
                  step = 18 + i * 7 + state[2];
                  if (sprites[45].isAnimationDone(step)) {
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
                  if (sprites[45].isAnimationDone(step)) {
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
      // state[3] is zero or negative, so offsetX runs 0..bgStripWidth. When the 176-pixel view
      // passes the image end, the rest is drawn from the image start.
      int offsetX = -state[3];
      graphics.drawRegion(bgImage, offsetX, 0, bgStripWidth - offsetX, 204, 0, 0, 0, 0);
      if (offsetX + 176 > bgStripWidth) {
         graphics.drawRegion(bgImage, 0, 0, 176 - (bgStripWidth - offsetX), 204, 0, bgStripWidth - offsetX, 0, 0);
      }

      // Scrolling advances here by 2 px per drawn frame. It pauses when state[20] is 0, in
      // screenState 17, or while dirty.
      if (state[20] > 0 && screenState != 17 && !dirty) {
         state[3] -= 2;
         if (state[3] + bgStripWidth < 0) {
            state[3] += bgStripWidth;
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
         sprites[1].setPalette(1);
         sprites[1].drawString(graphics, label, 88, 207, 33);
         sprites[1].measureText(label);
         // The icon sits 10 px left of the centered label, using the width that measureText
         // stored in Sprite.textWidth.
         sprites[45].drawAnimation(graphics, 8, 88 - (Sprite.textWidth >> 1) - 10, 195, 0, 0, 0);
         sprites[45].updateAnimation(8, dirty);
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
      sprites[45].drawAnimation(graphics, 7, 51 + state[24] * 71 / 100, 6, 0, 0, 0);
      sprites[45].updateAnimation(7, dirty);
   }

   public static final void drawMessage(Graphics graphics) {
      if (state[30] > 0) {
         graphics.setColor(16777215);
         graphics.fillRect(state[31], 18, 48, 21);
         sprites[45].drawFrame(graphics, 120, state[31], 18, 0, 0, 0);
         sprites[2].drawWrappedText(graphics, texts[state[29]], state[31] + 24, 18, 48, -1, -1, 17, 0, true);
      }

   }

  public static final void drawUnitRow(
      Graphics graphics, int unit, int frame, boolean flip) {
    // The body uses sprite index 12 + unit and the seven attachments use 18 + unit * 7 + slot, so
    // the index ranges of different units never overlap.
    sprites[45].drawAnimation(
        graphics,
        12 + unit,
        units[unit][5] - units[unit][4] * units[unit][7] / 2,
        units[unit][6],
        flip ? 1 : 0,
        0,
        0);
    sprites[45].updateAnimation(12 + unit, dirty);
    for (int slot = 0; slot < 7; slot++) {
      // A negative entry leaves that attachment slot empty. Each filled slot sits 16 px further
      // against the direction: with x 100 and direction 1, slot 2 is at 68.
      if (units[unit][8 + slot] >= 0) {
        sprites[45].drawAnimation(
            graphics,
            18 + unit * 7 + slot,
            units[unit][5] - units[unit][4] * slot * 16,
            frame,
            0,
            0,
            0);
        sprites[45].updateAnimation(18 + unit * 7 + slot, dirty);
      }
    }
  }

  /**
   * Kinds 0 to 3 and kinds 4 and 5 swap columns 2 and 3 between the two sides. Any other kind
   * gives -1.
   */
  public static final int getPanelColumn(int unit, boolean forPlayer) {
    switch (units[unit][1]) {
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
    units[unit][3] = (short)seqIndex;
    sprites[45].setAnimation(12 + unit, seqIndex, flip);
  }

  public static final boolean showUnitPanel(int unit, int panelFrame, boolean flip) {
    if (units[unit][2] == 1) {
      sprites[44].setAnimation(0, 0 + panelFrame, flip);
      // Panel frames 5 and above end the panel: state[20] is cleared and the last slot shows frame
      // 18.
      if (panelFrame >= 5) {
        state[20] = 0;
        sprites[44].setAnimation(2, 18, true);
      }
    } else {
      sprites[44].setAnimation(3, 9 + panelFrame, flip);
      if (panelFrame >= 5) {
        state[20] = 0;
        sprites[44].setAnimation(5, 18, true);
      }
    }
    return true;
  }

  public static final void resolveUnit(int unit, boolean clockwise) {
    if (clockwise) {
      state[33]++;
      int column = getPanelColumn(unit, true);
      // Each kind owns 5 animation sequences, with turns at offset 1 and 2; kind 3 uses 16 and 17.
      setUnitAnim(unit, units[unit][1] * 5 + 1, true);
      if (units[unit][2] == 1) {
        sprites[44].setAnimation(1, 24 + state[14], false);
        sprites[44].setAnimation(2, 0 + column, false);
        return;
      } else {
        sprites[44].setAnimation(4, 39 + state[15], false);
        sprites[44].setAnimation(5, 9 + column, false);
        return;
      }
    } else {
      state[13] -= state[12];
      int column = getPanelColumn(unit, false);
      setUnitAnim(
          unit,
          units[unit][1] * 5 + 2,
          units[unit][1] == 5 || units[unit][1] == 4);
      if (units[unit][2] == 1) {
        sprites[44].setAnimation(1, 29 + state[14], false);
        sprites[44].setAnimation(2, 0 + column, false);
        return;
      } else {
        sprites[44].setAnimation(4, 44 + state[15], false);
        sprites[44].setAnimation(5, 9 + column, false);
        return;
      }
    }
  }

  public static final boolean tryUnitJump(int unit) {
    switch (units[unit][1]) {
      case 5:
        {
          if (isUnitAtEdge(unit)) {
            if (units[unit][0] == 2) {
              units[unit][0] = 5;
              // The centre is placed from the direction before it is flipped below. Direction 1
              // and width 20 give x 78, and then the direction becomes -1.
              units[unit][5] =
                  (short)(88 - units[unit][4] * units[unit][7] / 2);
              setUnitAnim(unit, 28, true);
              showUnitPanel(unit, 5, false);
              units[unit][4] *= -1;
              freezeUnit(unit, 5);
            } else {
              units[unit][0] = 6;
              units[unit][5] =
                  (short)(88 + units[unit][4] * units[unit][7] / 2);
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
            if (units[unit][0] == 2) {
              units[unit][0] = 5;
              units[unit][5] =
                  (short)(88 - units[unit][4] * units[unit][7] / 2);
              setUnitAnim(unit, 23, true);
              showUnitPanel(unit, 5, false);
              units[unit][4] *= -1;
              freezeUnit(unit, 5);
            } else {
              units[unit][0] = 6;
              units[unit][5] =
                  (short)(88 + units[unit][4] * units[unit][7] / 2);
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
    if (units[unit][6] != 158) {
      return false;
    }
    int frame = sprites[45].getFrame(12 + unit);
    // The two frameRects[frame * 4 + 0] terms cancel, so the offset is half of frameRects[frame * 4
    // + 2].
    int offset =
        (sprites[45].frameRects[frame * 4 + 2]
            + sprites[45].frameRects[frame * 4 + 0]
            - sprites[45].frameRects[frame * 4 + 0])
        / 2;
    // Direction units[unit][4] is 1 or -1. The unit is at the edge when its leading side passes
    // 67 going right or 109 going left.
    if ((units[unit][4] == 1 &&
            units[unit][5] - units[unit][7] / 2 + offset > 67) ||
        (units[unit][4] == -1 &&
            units[unit][5] + units[unit][7] / 2 - offset < 109)) {
      return true;
    } else {
      return false;
    }
  }

  public static final void freezeUnit(int unit, int nextAnim) {
    state[27] = unit;
    state[28] = nextAnim;
  }

  public static final void loadStageParams() {
    // Each stage record in gameTables[9] is 10 bytes, selected by state[32]. The & 255 reads them
    // as 0 to 255. Record order differs from state order.
    state[4] = gameTables[9][9 + 10 * state[32]] & 255;
    state[5] = gameTables[9][0 + 10 * state[32]] & 255;
    // A record value of 200 gives 66.
    state[6] = state[5] / 3;
    state[11] = gameTables[9][2 + 10 * state[32]] & 255;
    state[12] = gameTables[9][1 + 10 * state[32]] & 255;
    state[17] = gameTables[9][3 + 10 * state[32]] & 255;
    state[16] = gameTables[9][4 + 10 * state[32]] & 255;
    state[18] = gameTables[9][5 + 10 * state[32]] & 255;
    state[19] = gameTables[9][6 + 10 * state[32]] & 255;
    state[22] = gameTables[9][7 + 10 * state[32]] & 255;
    state[25] = gameTables[9][8 + 10 * state[32]] & 255;
  }

  // Scene handlers take a phase: 0 enter, 1 update, 2 paint, 3 leave.
  public static final void updateLoadingScene(int phase) {
    if (phase == 0) {
      setSoftKeys(-1, -1);
      loadingTicks = 0;
      chunkIndex = 0;
      // Dropped before the release and the collection so the old scene's array can be reclaimed.
      state = null;
      releaseAudio();
      System.gc();
    }
    if (phase == 1) {
      // With forceRedraw the load runs until complete, and clearing drawn keeps the next paint to
      // a black screen.
      if (forceRedraw) {
        boolean loaded = advanceLoad();
        if (loaded) {
          createAudioPlayers();
          requestStateChange();
        }
        loadingPainted = false;
      } else if (loadingTicks < 30) {
        boolean loaded = advanceLoad();
        if (loadSet == 0 && loaded) {
          loadingTicks = 30;
        } else {
          loadingTicks++;
        }
      } else {
        createAudioPlayers();
        requestStateChange();
      }
    }
    if (phase == 2) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 204);
      // Text is drawn only on paints after the first one since entering, because drawn is set at
      // the end.
      if (loadingPainted && loadSet != 0) {
        String titleText = null;
        String bodyText = null;
        if (loadByLevel) {
          if (gameMode == 0) {
            titleText = texts[6];
            bodyText = texts[79 + selectedGame];
          } else if (gameMode == 1) {
            titleText = texts[8];
            bodyText = texts[79 + selectedGame];
          } else {
            titleText = texts[9];
            bodyText = texts[79 + selectedGame];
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
          sprites[1].drawString(screenGraphics, titleText, 88, 82, 3);
        }
        // A black band narrowing by 14 px per update uncovers the title. At loadingTicks 5 it starts
        // 70 px plus half of Sprite.originX in and is 106 px wide.
        if (loadingTicks <= 15) {
          slotX = 0;
          screenGraphics.setColor(0);
          screenGraphics.fillRect(
              14 * loadingTicks + (Sprite.originX >> 1), 67,
              176 - 14 * loadingTicks, 30);
        } else {
          sprites[1].setPalette(1);
          sprites[1].drawString(screenGraphics, bodyText, 88, 122, 3);
          // A band over the left of the body text shrinks as loadingTicks nears 30: 120 px at 20, and
          // none from 29 on.
          slotX = -20 + 14 * (30 - loadingTicks);
          screenGraphics.setColor(0);
          if (slotX > 0) {
            screenGraphics.fillRect(0, 107, slotX, 30);
          }
        }
        if (sprites[1] != null) {
          sprites[1].setPalette(0);
        }
        if (loadByLevel) {
          sprites[2].drawWrappedText(screenGraphics,
              texts[97 + selectedGame], 88, 166, 166,
              -1, -1, 3, 0, true);
        }
      }
      loadingPainted = true;
    }
    if (phase == 3) {
      System.gc();
      // Clears keys so presses made during loading do not reach the next scene.
      pendingKeys = 0;
      keysDown = 0;
      pressedKeys = 0;
      frameKeys = 0;
    }
  }

  public static final void updateLogoScene(int phase) {
    if (phase == 0) {
      splashStartMillis = System.currentTimeMillis();
      sprites[46].setAnimation(0, 0, false);
    }
    if (phase == 1 && sprites[46].isAnimationDone(0)) {
      loadSet = 1;
      loadByLevel = false;
      loadSetLevel = gameLevel;
      pushState(0);
      pushState(4);
      pushState(55);
      pushState(3);
      pushState(2);
      requestStateChange();
    }
    if (phase == 2) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 204);
      sprites[46].drawAnimation(screenGraphics, 0, 88, 102, 0, 0, 0);
      sprites[46].updateAnimation(0, dirty);
    }
    // Texts and save data are loaded on leaving the title, before the scenes that index texts run.
    if (phase == 3) {
      loadTexts();
      initSaveData();
      loadRecord();
    }
  }

  public static final void updateIntroScene(int phase) {
    if (phase == 0) {
      initScroller(texts[70], 175, 185, 0, introFont);
      setSoftKeys(-1, 3);
    }
    if (phase == 1) {
      if ((pressedKeys & 0x2000) != 0 || advanceScroll(2)) {
        requestStateChange();
        pendingKeys = 0;
        keysDown = 0;
        pressedKeys = 0;
        frameKeys = 0;
      }
    }
    if (phase == 2) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 204);
      // The clip matches the 175 by 185 area given to initScroller.
      screenGraphics.setClip(0, 10, 175, 185);
      drawScroller(screenGraphics, 88, 10, introFont);
      screenGraphics.setClip(0, 0, 176, 204);
      drawSoftKeys(screenGraphics, false);
    }
    if (phase == 3) {
      releaseScrollBuffer();
    }
  }

  public static final void updateSplashScene(int phase) {
    if (phase == 0) {
      splashStartMillis = System.currentTimeMillis();
      // Raised on entry and lowered on leave, so the net change to sprites[2] is zero.
      sprites[2].lineSpacing = sprites[2].lineSpacing + 1;
      setSoftKeys(-1, -1);
    }
    if (phase == 1) {
      if (System.currentTimeMillis() - splashStartMillis > 2000L) {
        requestStateChange();
      }
      // Keys are dropped every update so a press can neither skip the 2 second wait nor carry
      // over.
      pendingKeys = 0;
      keysDown = 0;
      pressedKeys = 0;
      frameKeys = 0;
    }
    if (phase == 2) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 204);
      sprites[5].drawFrame(screenGraphics, 0, 88, 70, 0, 0, 0);
      sprites[2].drawWrappedText(screenGraphics, texts[43],
          88, 148, 156, -1, -1, 3, 0, true);
    }
    if (phase == 3) {
      sprites[2].lineSpacing = sprites[2].lineSpacing - 1;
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
      if (awaitingAnyKey) {
        state[0] = 0;
        state[1] = 51;
        state[2] = 0;
      } else {
        state[0] = 1;
        state[1] = 88;
        state[2] = 132;
      }
      playSound(0, -1);
      sprites[7].setAnimation(2, 4, true);
      setSoftKeys(awaitingAnyKey ? -1 : 0, -1);
      needsRedraw = true;
    }
    if (phase == 1) {
      if (awaitingAnyKey) {
        // Any key dismisses the finished screen. state[0] stays 0, so the logo slide-in follows.
        if (pressedKeys != 0) {
          awaitingAnyKey = false;
        }
      } else if (state[0] == 0) {
        // From 51 the logo reaches 88 on the tenth update, since 91 is clamped.
        state[1] += 4;
        state[2] += 16;
        if (state[1] >= 88) {
          state[1] = 88;
          state[0] = 1;
          setSoftKeys(0, -1);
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
            pushState(2);
            requestStateChange();
            cheatStep = 0;
          }
        } else if (pressedKeys != 0) {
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
          if (menuIds[cursor] == 59) {
            gameMode = 0;
          } else if (menuIds[cursor] == 71) {
            gameMode = 1;
            menuIds[cursor] = 62;
          } else if (menuIds[cursor] == 72) {
            gameMode = 2;
          }
          pushState(menuIds[cursor]);
          requestStateChange();
        }
      }
      // Keys are cleared after every update so one press acts once.
      pendingKeys = 0;
      keysDown = 0;
      pressedKeys = 0;
      frameKeys = 0;
      needsRedraw = true;
    }
    if (phase == 2 && needsRedraw) {
      drawBackground(screenGraphics);
      sprites[7].drawFrame(screenGraphics, 0, 88, 15, 0, 0, 0);
      sprites[7].drawFrame(screenGraphics, 1, state[1], 90, 0, 0, 0);
      if (audioEnabled) {
        sprites[9].drawFrame(screenGraphics, 3, 0, 0, 0, 0, 0);
        sprites[7].drawAnimation(screenGraphics, 2, 20, 5, 0, 0, 0);
        sprites[7].updateAnimation(2, dirty);
        sprites[2].drawWrappedText(screenGraphics,
            texts[69], 88, 5, 176, -1, -1, 3, 0, true);
      }
      if (awaitingAnyKey || state[0] == 0) {
        sprites[6].drawFrame(screenGraphics, 0, state[2], 0, 0, 0, 0);
      }
      if (awaitingAnyKey) {
        sprites[6].drawFrame(screenGraphics, 1, 88, 195, 0, 0, 0);
      }
      if (awaitingAnyKey && blinkTick % 10 < 5) {
        sprites[1].drawWrappedText(screenGraphics,
            texts[44], 88, 153, 176, -1, -1, 3, 0, true);
      }
      if (state[0] == 1) {
        drawMenu(screenGraphics, sprites[1], 88, 157, 22);
      }
      if (cheatMode) {
        sprites[1].drawString(screenGraphics, "CHEAT MODE", 5, 47, 20);
      }
      drawSoftKeys(screenGraphics, true);
    }
    if (phase == 3) {
      state = null;
      clearMenu();
    }
  }

  public static final void updateMapScene(int phase) {
    if (phase == 0) {
      state = new int[10];
      selectedGame = 0;
      descriptionY = 194;
      sprites[10].setAnimation(0, 1, true);
      setMapCursorAnim(selectedGame);
      updateSelectSoftKey(selectedGame);
      buildMapModeStack();
      popMapMode();
      playSound(1, -1);
      needsRedraw = true;
    }
    if (phase == 1) {
      // Runs apart from the mode switch below, so the cheat key is checked before navigation keys
      // in the same update.
      switch (state[2]) {
        case 4:
          if (cheatMode && (pressedKeys & 0x800) != 0) {
            setBoardCell(currentCup, selectedGame, 5);
            cupUnlocksShown[currentCup] = 1;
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
              if (cupRatings[currentCup * 7 + slot] == -1 &&
                  sprites[12].isAnimationDone(2 + slot)) {
                any = 1;
              }
            }
            if (any != 0) {
              popMapMode();
            }
            break;
          }
        case 1:
          if (state[1] <= 0) {
            popMapMode();
            cupUnlocksShown[currentCup] = 1;
            saveRecord();
          }
          break;
        case 2:
          if (state[1] <= 0) {
            popMapMode();
            freePlayNewsPending = 0;
            saveRecord();
          }
          break;
        case 3:
          if (state[1] <= 0) {
            popMapMode();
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
                if (cupRatings[currentCup * 7 + selectedGame] != -2) {
                  playSound(7, 0);
                  startLevel(selectedGame + 5, currentCup);
                  // The first entry turns -1 into 0 and saves it, which stops the unplayed-slot
                  // animation.
                  if (cupRatings[currentCup * 7 + selectedGame] == -1) {
                    cupRatings[currentCup * 7 + selectedGame] = 0;
                    saveRecord();
                  }
                }
              } else if (gameMode == 1) {
                // A slot counts here when it has at least one mark in any of stages 0, 1 or 2.
                if (cupRatings[0 + selectedGame] >= 1 ||
                    cupRatings[7 + selectedGame] >= 1 ||
                    cupRatings[14 + selectedGame] >= 1 ||
                    cheatMode) {
                  playSound(7, 0);
                  pushState(60);
                  requestStateChange();
                }
              } else if (gameMode == 2 &&
                  (challengeStates[challengeIndexOf(selectedGame)] != 0 ||
                      (cheatMode &&
                          (selectedGame == 1 ||
                              selectedGame == 3 ||
                              selectedGame == 5 ||
                              selectedGame == 6)))) {
                playSound(7, 0);
                startLevel(selectedGame + 5, (byte) 9);
              }
            } else if ((pressedKeys & 0x2000) != 0) {
              stopCurrentSound();
              saveRecord();
              pushState(gameMode == 0 ? 59 : 2);
              requestStateChange();
            }
            int slotNext;
            // Each gameTables[2] record is 6 bytes: slot x, slot y, then the neighbours for
            // targets 2 to 5, stored one higher than the slot index. A neighbour equal to the
            // current slot means no move.
            if (target >= 0 &&
                (slotNext = gameTables[2][selectedGame * 6 + target] - 1) !=
                    selectedGame) {
              setMapCursorAnim(slotNext);
              descriptionY = 194;
              selectedGame = slotNext;
              updateSelectSoftKey(selectedGame);
            }
            break;
          }
        case 5:
          state[0] += 20;
          if (state[0] >= 100) {
            state[0] = 100;
            popMapMode();
          }
          break;
        default:
          break;
      }
      // Counts down in every mode; only modes 1 to 3 read it.
      state[1]--;
      needsRedraw = true;
      pendingKeys = 0;
      keysDown = 0;
      pressedKeys = 0;
      frameKeys = 0;
    }
    if (phase == 2 && needsRedraw) {
      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.setColor(8437819);
      screenGraphics.fillRect(0, 0, 176, 194);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 194, 176, 10);
      screenGraphics.setClip(0, 0, 176, 194);
      sprites[10].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.setColor(16052850);
      screenGraphics.fillRect(-2, -8, 184, 16);
      sprites[4].drawFrame(screenGraphics, 3, 88, 0, 0, 0, 0);
      sprites[1].setPalette(0);
      sprites[1].drawString(screenGraphics, texts[79 + selectedGame], 88, 8, 3);
      screenGraphics.setClip(0, 0, 176, 204);
      for (int slot = 0; slot < 7; slot++) {
        // Same availability rule as setMapCursorAnim. cupRatings holds 7 slots per stage: -2 locked, -1
        // open but never entered, and 0 or more for a count of marks.
        if ((gameMode == 0 && cupRatings[currentCup * 7 + slot] != -2) ||
            (gameMode == 1 &&
                (cupRatings[0 + slot] >= 1 ||
                    cupRatings[7 + slot] >= 1 ||
                    cupRatings[14 + slot] >= 1)) ||
            (gameMode == 2 && challengeStates[challengeIndexOf(slot)] != 0)) {
          sprites[12].drawFrame(screenGraphics, 0 + slot, 0, 0, 0, 0, 0);
        }
        if (gameMode == 0 && slot != selectedGame &&
            cupRatings[currentCup * 7 + slot] >= 1) {
          sprites[12].drawFrame(screenGraphics, 33 + slot, 0, 0, 0, 0, 0);
        }
        if (gameMode == 0 && cupRatings[currentCup * 7 + slot] == -1) {
          sprites[12].drawAnimation(screenGraphics,
              2 + slot,
              gameTables[2][slot * 6 + 0] & 255,
              gameTables[2][slot * 6 + 1] & 255,
              0, 0, 0);
          sprites[12].updateAnimation(2 + slot, dirty);
        }
      }
      sprites[11].drawFrame(screenGraphics, 1, 88, 194, 0, 0, 0);
      sprites[12].drawAnimation(screenGraphics, 1,
          gameTables[2][selectedGame * 6 + 0] & 255,
          gameTables[2][selectedGame * 6 + 1] & 255,
          0, 0, 0);
      sprites[12].updateAnimation(1, dirty);
      if (gameMode == 0 && cupRatings[currentCup * 7 + selectedGame] != -2) {
        // Centres the marks, 8 px apart, on the slot. With 3 marks and a slot x of 100 they are
        // drawn at 88, 96 and 104.
        int x = (gameTables[2][selectedGame * 6 + 0] & 255) -
            cupRatings[currentCup * 7 + selectedGame] * 8 / 2;
        for (int slot = 0;
            slot < cupRatings[currentCup * 7 + selectedGame];
            slot++) {
          sprites[12].drawFrame(screenGraphics,
              29,
              x + slot * 8,
              gameTables[2][selectedGame * 6 + 1] & 255,
              0, 0, 0);
        }
      }
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(59, 167, 117, 27);
      screenGraphics.setClip(59, 171, 117, 23);
      // lives is the y of the scrolling description, lowered one pixel per paint.
      sprites[2].drawWrappedText(screenGraphics,
          texts[89 + selectedGame], 117, descriptionY, 117,
          -1, -1, 17, 0, true);
      descriptionY--;
      // The call with a null graphics is used only for its returned height. Once the text's bottom
      // rises above the box top at 167, it restarts at 194. With a 40 px text that happens when
      // lives drops below 127.
      if (descriptionY +
              sprites[2].drawWrappedText(null, texts[89 + selectedGame],
                  0, 0, 117, -1, -1, 20, 1, true) <
          167)
        descriptionY = 194;
      screenGraphics.setClip(0, 0, 176, 204);
      sprites[1].setPalette(1);
      if (state[2] == 5) {
        drawMessageBand(screenGraphics, -1, false);
      } else if (state[2] == 1)
        drawMessageBand(screenGraphics, 172, true);
      else if (state[2] == 2)
        drawMessageBand(screenGraphics, 76, true);
      else if (state[2] == 3)
        drawMessageBand(screenGraphics, 77, true);
      sprites[1].setPalette(0);
      drawSoftKeys(screenGraphics, true);
    }
    if (phase == 3) {
      state = null;
      clearMenu();
    }
  }

  public static final void setMapCursorAnim(int slot) {
    if ((gameMode == 0 && cupRatings[currentCup * 7 + slot] != -2) ||
        (gameMode == 1 &&
            (cupRatings[0 + slot] >= 1 ||
                cupRatings[7 + slot] >= 1 ||
                cupRatings[14 + slot] >= 1)) ||
        (gameMode == 2 && challengeStates[challengeIndexOf(slot)] != 0)) {
      // Animation 2 marks an available slot, animation 3 a locked one.
      sprites[12].setAnimation(1, 2, true);
      return;
    }
    sprites[12].setAnimation(1, 3, true);
  }

  /**
   * Pushed in reverse of run order: mode 0 pops first and mode 4, the interactive map, stays at
   * the bottom.
   */
  public static final void buildMapModeStack() {
    state[0] = 0;
    state[3] = 0;
    pushMapMode(4);
    if (hasReadyReward()) {
      pushMapMode(3);
    }
    if (freePlayNewsPending == 1) {
      pushMapMode(2);
    }
    if (gameMode == 0 && cupUnlocksShown[currentCup] == 0) {
      pushMapMode(1);
      pushMapMode(0);
    }
  }

  public static final void pushMapMode(int item) {
    // The stack starts at state[4] and state[3] is its depth. With ten ints in state it holds six
    // entries, and buildMapModeStack pushes at most five.
    state[4 + state[3]++] = item;
  }

  /**
   * Takes the next mode off the stack in state[4..]. If the top is 1, 2 or 3 and the panel in
   * state[0] has not reached 100, mode 5 runs first without popping; mode 5 pops again once the
   * panel is in. Only buildMapModeStack resets state[0], so the slide-in precedes just the first of
   * these.
   */
  public static final void popMapMode() {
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
      if (cupRatings[currentCup * 7 + slot] == -1) {
        if (state[2] == 0) {
          sprites[12].setAnimation(2 + slot, 4, false);
        } else {
          sprites[12].setAnimation(2 + slot, 5, true);
        }
      }
    }
    if (state[2] == 4) {
      updateSelectSoftKey(selectedGame);
      return;
    }
    setSoftKeys(-1, -1);
  }

    // Draws a horizontal band of background tiles, state[0] pixels high, centred on the screen.
    public static final void drawMessageBand(Graphics graphics, int textIndex, boolean showText) {
        // Subtraction binds before the shift, so the band top is (204 - height) / 2. For example,
        // a height of 60 gives a top of 72, which centres it on the 204-pixel screen.
        graphics.setClip(0, 204 - state[0] >> 1, 176, state[0]);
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
            sprites[1].drawWrappedText(graphics, texts[74], 88, 52, 176, -1, -1, 3, 0, true);
            sprites[2].drawWrappedText(graphics, texts[textIndex], 88, 102, 176, -1, -1, 3, 0, true);
        }
    }

    // Hides the select soft key while the entry at the given index is locked.
    public static final void updateSelectSoftKey(int index) {
        // && binds tighter than ||, so each game mode has its own test. Mode 0 reads the current
        // cup's block of 7 ratings, where -2 marks a locked entry. Mode 1 locks the entry only if
        // it has no rating of 1 or more in any of the three cup blocks (offsets 0, 7 and 14). Mode
        // 2 locks it when its recruit flag is 0.
        if (gameMode == 0 && cupRatings[currentCup * 7 + index] == -2
                || gameMode == 1 && cupRatings[0 + index] < 1 && cupRatings[7 + index] < 1 && cupRatings[14 + index] < 1
                || gameMode == 2 && challengeStates[index] == 0) {
            // The back soft key stays available.
            setSoftKeys(-1, 1);
            return;
        }
        setSoftKeys(0, 1);
    }

    // Screen handlers take a phase: 0 init, 1 input, 2 draw, 3 cleanup.
    public static final void runChallengeSelectScreen(int phase) {
        if (phase == 0) {
            initMenu(-1, 1, 0);
            for (int i = 0; i < 4; i++) {
                int itemState = 0;
                // Flag 0 shows the entry as locked (state 1), and flags 1 and 2 show it in state
                // 2. Any other value gives a plain item.
                if (challengeStates[i] == 0) {
                    itemState = 1;
                } else if (challengeStates[i] == 1 || challengeStates[i] == 2) {
                    itemState = 2;
                }
                addMenuItem(texts[79 + challengeGames[i]], i, itemState);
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
                if (challengeStates[cursor] != 0 || cheatMode) {
                    if (challengeStates[cursor] == 1 || challengeStates[cursor] == 2) {
                        challengeStates[cursor] = 3;
                        saveRecord();
                    }
                    stopCurrentSound();
                    playSound(7, 0);
                    selectedGame = challengeGames[cursor];
                    // Passes 9 as the level. The level select screen passes its cursor, which runs
                    // from 0 to 8.
                    startLevel(challengeGames[cursor] + 5, (byte) 9);
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                pushState(2);
                requestStateChange();
            }
            needsRedraw = true;
            // Clearing every key field makes each press act only once.
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
        }
        if (phase == 2 && needsRedraw) {
            sprites[1].setPalette(0);
            drawBackground(screenGraphics);
            drawMenuTitle(screenGraphics, texts[9]);
            sprites[12].drawFrame(screenGraphics, 7 + challengeGames[cursor], 25, 75, 0, 0, 0);
            sprites[1].drawString(screenGraphics, new StringBuffer().append("~1").append(texts[7]).toString(), 100, 70, 3);
            // The " M" suffix is left off for entries 2 and 3.
            sprites[1].drawString(screenGraphics,
                    new StringBuffer().append("~2").append(bestScores[cursor]).append("~").append(0)
                    .append(cursor != 3 && cursor != 2 ? " M" : "").toString(), 100, 84, 3);
            drawMenu(screenGraphics, sprites[1], 93, 145, 20);
            drawSoftKeys(screenGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    /**
     * Maps slots 1, 3, 5 and 6 to 0 to 3. Any other slot gives -1, which callers must check before
     * using it as an index.
     */
    public static final int challengeIndexOf(int slot) {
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
            initScroller(text, 175, 185, 0, aboutFont);
            setSoftKeys(-1, 1);
        }
        if (phase == 1) {
            int delta = 0;
            // Up and down are read from the held keys, so scrolling continues while a key is held.
            // With no key held, the text moves 1 pixel per call.
            if ((frameKeys & 0x4004) != 0) {
                delta = -5;
            } else if ((frameKeys & 0x20100) != 0) {
                delta = 5;
            } else if ((pressedKeys & 0x2000) != 0) {
                // Only this branch clears the key fields, and it leaves delta at 0.
                pushState(2);
                requestStateChange();
                pendingKeys = 0;
                keysDown = 0;
                pressedKeys = 0;
                frameKeys = 0;
            } else {
                delta = 1;
            }
            advanceScroll(delta);
        }
        if (phase == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 204);
            // The clip matches the 175 by 185 area given to initScroller.
            screenGraphics.setClip(0, 10, 175, 185);
            drawScroller(screenGraphics, 88, 10, aboutFont);
            screenGraphics.setClip(0, 0, 176, 204);
            drawSoftKeys(screenGraphics, false);
        }
        if (phase == 3) {
            releaseScrollBuffer();
        }
    }

    public static final void runSoundPromptScreen(int phase) {
        if (phase == 0) {
            initMenu(-1, 1, 0);
            addMenuItemFlag(texts[32], 0, true);
            addMenuItemFlag(texts[33], 1, true);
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
                switch (menuIds[cursor]) {
                    case 0:
                        {
                            audioEnabled = true;
                            requestStateChange();
                            break;
                        }
                    case 1:
                        {
                            audioEnabled = false;
                            requestStateChange();
                            break;
                        }
                    default:
                        break;
                }
            }
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 204);
            sprites[1].drawString(screenGraphics, texts[38], 88, 72, 17);
            drawMenu(screenGraphics, sprites[1], 88, 127, 20);
            drawSoftKeys(screenGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void runToggleConfirmScreen(int phase) {
        if (phase == 0) {
            initMenu(-1, 1, 0);
            addMenuItemFlag(texts[32], 0, true);
            addMenuItemFlag(texts[33], 1, true);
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
                switch (menuIds[cursor]) {
                    case 0:
                        // Returns at once, so on this path the key fields below are not cleared
                        // and needsRedraw is not set.
                        runFlags ^= 1;
                        cursor = 0;
                        return;
                    case 1:
                        {
                            pushState(2);
                            requestStateChange();
                            break;
                        }
                    default:
                        break;
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                pushState(2);
                requestStateChange();
            }
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawBackground(screenGraphics);
            drawMenuTitle(screenGraphics, texts[15]);
            sprites[1].setPalette(0);
            sprites[1].drawWrappedText(screenGraphics, texts[37], 88, 70, 158, -1, -1, 17, 0, true);
            drawMenu(screenGraphics, sprites[1], 88, 130, 20);
            drawSoftKeys(screenGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void runOptionsScreen(int phase) {
        if (phase == 0) {
            initMenu(-1, 1, 0);
            addMenuItemFlag(audioEnabled ? texts[25] : texts[26], 0, true);
            // Item ids are 0 and 2. The switch below matches on these ids, not on cursor
            // positions.
            addMenuItemFlag(texts[18], 2, true);
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                moveMenuDown();
            } else if ((pressedKeys & 0x4004) != 0) {
                moveMenuUp();
            } else if ((pressedKeys & 0x41020) != 0) {
                switch (menuIds[cursor]) {
                    case 0:
                        audioEnabled = !audioEnabled;
                        // The sound is played after the toggle, so it sees the new setting.
                        playSound(7, 0);
                        // The label is edited in place because the menu is not rebuilt until the
                        // next init phase.
                        labels[cursor] = audioEnabled ? texts[25] : texts[26];
                        break;
                    case 2:
                        {
                            pushState(63);
                            requestStateChange();
                            break;
                        }
                    default:
                        break;
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                pushState(2);
                requestStateChange();
            }
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawBackground(screenGraphics);
            drawMenuTitle(screenGraphics, texts[11]);
            drawMenu(screenGraphics, sprites[1], 88, 110, 20);
            drawSoftKeys(screenGraphics, true);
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
                pushState(2);
                requestStateChange();
            } else if ((pressedKeys & 0x8010) != 0) {
                // Changing page resets scrolling to the top.
                state[1] = 0;
                state[0]--;
                if (state[0] < 0) {
                    // Going left from page 0 wraps to the last page that exists: 3 when challenge
                    // records exist, otherwise 2.
                    if (hasAnyReward()) {
                        state[0] = 3;
                    } else {
                        state[0] = 2;
                    }
                }
                needsRedraw = true;
            } else if ((pressedKeys & 0x10040) != 0) {
                state[1] = 0;
                state[0]++;
                // Page 3 holds the challenge records and is skipped when there are none. The next
                // statement wraps past the last page back to 0.
                if (state[0] == 3 && !hasAnyReward()) {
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
                // Three rows are visible. The challenge page has 4 entries, so its first row can be at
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
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
        }
        if (phase == 2) {
            sprites[1].setPalette(0);
            drawBackground(screenGraphics);
            drawMenuTitle(screenGraphics, texts[10]);
            int hasMoreBelow = 1;
            if (state[0] == 3) {
                drawPagedTitle(screenGraphics, texts[9]);
                // Stops at the last entry or after three rows, whichever comes first. With first
                // row 1 this draws entries 1 to 3.
                for (int row = 0; row < 4 - state[1] && row < 3; row++) {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(screenGraphics, texts[79 + challengeGames[row + state[1]]], 88, 98 + row * 33, 3);
                    sprites[1].setPalette(2);
                    sprites[1].drawString(screenGraphics, String.valueOf(bestScores[row + state[1]]), 88, 98 + row * 33 + 16,
                            3);
                }
                // The down arrow is shown only while entries remain below the three visible rows.
                if (state[1] + 3 >= 4) {
                    hasMoreBelow = 0;
                }
            } else {
                drawPagedTitle(screenGraphics, texts[39 + state[0]]);
                for (int row = 0; row < 7 - state[1] && row < 3; row++) {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(screenGraphics, texts[79 + row + state[1]], 88, 98 + row * 33, 3);
                    // Centres the stars: each is 8 pixels wide, so 3 stars start at 88 - 12 = 76
                    // and sit at 76, 84 and 92. A rating below 1 draws no stars.
                    int starX = 88 - cupRatings[state[0] * 7 + (row + state[1])] * 8 / 2;
                    for (int star = 0; star < cupRatings[state[0] * 7 + (row + state[1])]; star++) {
                        sprites[12].drawFrame(screenGraphics, 30, starX + star * 8, 98 + row * 33 + 16, 0, 0, 0);
                    }
                }
                if (state[1] + 3 >= 7) {
                    hasMoreBelow = 0;
                }
            }
            if (state[1] > 0) {
                sprites[8].drawAnimation(screenGraphics, 0, 88, 86, 0, 0, 0);
                sprites[8].updateAnimation(0, dirty);
            }
            if (hasMoreBelow != 0) {
                sprites[8].drawAnimation(screenGraphics, 1, 88, 187, 0, 0, 0);
                sprites[8].updateAnimation(1, dirty);
            }
            drawSoftKeys(screenGraphics, true);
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

    public static final void runCupSelectScreen(int phase) {
        if (phase == 0) {
            initMenu(6, 1, 0);
            addMenuItemFlag(texts[39], 0, true);
            addMenuItemFlag(texts[40], 1, true);
            int itemState = 0;
            if (goldCupState == 0) {
                itemState = 1;
            } else if (goldCupState == 1) {
                itemState = 2;
            }
            addMenuItem(texts[41], 2, itemState);
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                moveMenuDown();
                updateCupSoftKey(cursor);
            } else if ((pressedKeys & 0x4004) != 0) {
                moveMenuUp();
                updateCupSoftKey(cursor);
            } else if ((pressedKeys & 0x41020) != 0) {
                // The third entry cannot be chosen while goldCupState is 0. Choosing it in state
                // 1 moves it to state 2, so that entry is no longer shown in state 2.
                if (goldCupState != 0 || cursor != 2) {
                    // The cursor becomes the cup index, which selects the block of 7 ratings read
                    // by updateSelectSoftKey.
                    currentCup = (byte) cursor;
                    if (currentCup == 2 && goldCupState == 1) {
                        goldCupState = 2;
                    }
                    pushState(62);
                    requestStateChange();
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                pushState(2);
                requestStateChange();
            }
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawBackground(screenGraphics);
            drawMenuTitle(screenGraphics, texts[16]);
            drawMenu(screenGraphics, sprites[1], 88, 125, 20);
            drawSoftKeys(screenGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
            state = null;
        }
    }

    // Hides the select soft key on the third entry while it is still locked.
    public static final void updateCupSoftKey(int index) {
        if (2 == index && goldCupState == 0) {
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
                addMenuItemFlag(new StringBuffer().append(texts[42]).append(" ").append(i + 1).toString(), i, true);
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
                startLevel(selectedGame + 5, (byte) cursor);
            } else if ((pressedKeys & 0x2000) != 0) {
                pushState(62);
                requestStateChange();
            }
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawBackground(screenGraphics);
            drawMenuTitle(screenGraphics, texts[79 + selectedGame]);
            drawMenu(screenGraphics, sprites[1], 88, 125, 20);
            drawSoftKeys(screenGraphics, true);
        }
        if (phase == 3) {
            // Progress is saved on leaving this screen, whichever way it is left.
            saveRecord();
            clearMenu();
            state = null;
        }
    }

    // state[0] becomes 1 once the saved data has been reset.
    public static final void runResetConfirmScreen(int phase) {
        if (phase == 0) {
            state = new int[1];
            initMenu(-1, 1, 0);
            addMenuItemFlag(texts[32], 0, true);
            addMenuItemFlag(texts[33], 1, true);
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
                    switch (menuIds[cursor]) {
                        case 0:
                            resetSaveData();
                            state[0] = 1;
                            // After the reset only select is shown. The else branch below accepts
                            // only select to leave.
                            setSoftKeys(0, -1);
                            break;
                        case 1:
                            {
                                pushState(57);
                                requestStateChange();
                                break;
                            }
                        default:
                            break;
                    }
                } else if ((pressedKeys & 0x2000) != 0) {
                    pushState(57);
                    requestStateChange();
                }
            } else if ((pressedKeys & 0x41020) != 0) {
                pushState(57);
                requestStateChange();
            }
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawBackground(screenGraphics);
            drawMenuTitle(screenGraphics, texts[17]);
            if (state[0] == 0) {
                sprites[1].setPalette(0);
                sprites[1].drawWrappedText(screenGraphics, texts[19], 88, 70, 158, -1, -1, 17, 0, true);
                drawMenu(screenGraphics, sprites[1], 88, 150, 20);
            } else {
                sprites[1].setPalette(0);
                sprites[1].drawWrappedText(screenGraphics, texts[20], 88, 102, 158, -1, -1, 17, 0, true);
            }
            drawSoftKeys(screenGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void runHelpScreen(int phase) {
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
                // The cursor wraps within the 7 games, 0 to 6.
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
                pushState(2);
                requestStateChange();
            }
            pendingKeys = 0;
            keysDown = 0;
            pressedKeys = 0;
            frameKeys = 0;
        }
        if (phase == 2) {
            sprites[1].setPalette(0);
            drawBackground(screenGraphics);
            drawMenuTitle(screenGraphics, texts[13]);
            sprites[12].drawFrame(screenGraphics, 7 + cursor, 88, 105, 0, 0, 0);
            sprites[1].drawString(screenGraphics, new StringBuffer().append("^1").append(texts[79 + cursor]).toString(), 88, 135, 3);
            sprites[8].drawAnimation(screenGraphics, 0, 20, 100, 0, 0, 0);
            sprites[8].updateAnimation(0, dirty);
            sprites[8].drawAnimation(screenGraphics, 1, 156, 100, 0, 0, 0);
            sprites[8].updateAnimation(1, dirty);
            sprites[2].setPalette(0);
            // Each game's instructions text starts 97 entries into the text table.
            sprites[2].drawWrappedText(screenGraphics, texts[97 + cursor], 88, 175, 166, -1, -1, 3, 0, true);
            drawSoftKeys(screenGraphics, true);
        }
        if (phase == 3) {
            state = null;
        }
    }

    // phase 0: init, 1: update, 2: paint, 3: release
    public static final void handleRoundState(int phase) {
        if (phase == 0) {
            // Each of the 5 slots has 3 ints: current x, y and target x. Slot s starts at index s
            // * 3.
            tokenPositions = new int[15];
            for (int slot = 0; slot < 5; slot++) {
                if (slot < 3) {
                    tokenPositions[slot * 3 + 1] = 109;
                    tokenPositions[slot * 3 + 0] = 44 + slot * 44;
                    // Slots 0-2 sit at x 44, 88 and 132. Slot 0's target is 210 px to the left
                    // (-166); slots 1 and 2 go 210 px to the right (e.g. 88 -> 298). The slide
                    // moves 6 px per step, and 210 = 35 * 6, so the slide lands exactly on the
                    // target. Any new distance must be a multiple of 6, or the != test in the
                    // slide never becomes false.
                    tokenPositions[slot * 3 + 2] = tokenPositions[slot * 3 + 0] + (slot < 1 ? -1 : 1) * 210;
                } else {
                    tokenPositions[slot * 3 + 1] = 128;
                    // Slots 3 and 4 sit on a lower row at x 58 and 116. Slot 3 exits left, slot 4
                    // exits right.
                    tokenPositions[slot * 3 + 0] = 58 + (slot - 3) * 58;
                    tokenPositions[slot * 3 + 2] = tokenPositions[slot * 3 + 0] + (slot == 3 ? -1 : 1) * 210;
                }
                // Slots that are not lit start off screen, with their on-screen x as the target.
                // The exception is when all 5 are lit and the round was won.
                if (slot >= litCount && (litCount != 5 || !gameWon)) {
                    int swap = tokenPositions[slot * 3 + 0];
                    tokenPositions[slot * 3 + 0] = tokenPositions[slot * 3 + 2];
                    tokenPositions[slot * 3 + 2] = swap;
                }
            }
            System.currentTimeMillis();
            sprites[0].setAnimation(0, 0, true);
            sprites[0].setAnimation(1, 1, true);
            sprites[0].setAnimation(2, 2, true);
            sprites[0].setAnimation(4, 4, true);
            sprites[0].setAnimation(3, 3, true);
            // Layers 0 and 3 never change during the round, so they are drawn into bgImage once.
            // Phase 2 only draws the moving layers over it.
            bgImage = Image.createImage(176, 204);
            bgGraphics = bgImage.getGraphics();
            System.gc();
            bgGraphics.setColor(853048);
            bgGraphics.fillRect(0, 0, 176, 204);
            bgGraphics.setColor(16742576);
            bgGraphics.fillRect(0, 77, 176, 127);
            sprites[0].drawAnimation(bgGraphics, 0, 88, 102, 0, 0, 0);
            sprites[0].updateAnimation(0, dirty);
            bgGraphics.setColor(0);
            bgGraphics.fillRect(0, 174, 176, 30);
            sprites[0].drawAnimation(bgGraphics, 3, 88, 102, 0, 0, 0);
            sprites[0].updateAnimation(3, dirty);
            screenState = 0;
            if (introPending) {
                playSound(6, 0);
                timerMillis = 3000;
                elapsedMillis = System.currentTimeMillis();
                // The mask clears the sign bit, so % 3 gives 0..2 and never a negative animation
                // index.
                setRoundAnims(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
            } else {
                setRoundAnims(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, false, true);
            }
            if (stateAfterFade == 12) {
                stateAfterFade = screenState;
                screenState = 12;
            }
            setSoftKeys(2, -1);
        }
        if (phase == 1) {
            switch (screenState) {
                case 0:
                    {
                        int finished = 0;
                        if (introPending) {
                            // Subtracts the real time since lastTimeMillis, so the intro lasts
                            // about 3000 ms whatever the frame rate.
                            timerMillis -= (int) (System.currentTimeMillis() - elapsedMillis);
                            if (timerMillis < 0) {
                                finished = 1;
                            }
                        } else if (sprites[16].isAnimationDone(6)) {
                            finished = 1;
                        }
                        if (finished != 0) {
                            if (gameWon) {
                                setRoundAnims(3, 1, false, true);
                                screenState = 1;
                            } else if (gameLost) {
                                setRoundAnims(4, 2, false, true);
                                screenState = 2;
                                playSound(-1, 0);
                            } else {
                                if (!introPending) {
                                    setRoundAnims(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                                }
                                timerMillis = 1000;
                                screenState = 3;
                            }
                            introPending = false;
                        }
                        break;
                    }
                case 1:
                case 2:
                    if (sprites[16].isAnimationDone(6)) {
                        setRoundAnims(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                        // A won round plays sound 2 or 4; a lost one plays 3 or 5.
                        playSound(screenState == 1 ? (random.nextInt() & 0x7fffffff) % 2 + 0 == 1 ? 2 : 4
                                : (random.nextInt() & 0x7fffffff) % 2 + 0 == 1 ? 3 : 5, 0);
                        animFrame = 0;
                        screenState = 13;
                        if (gameWon) {
                            if (isFinalStage()) {
                                messageIndex = 58;
                                break;
                            }
                            messageIndex = 49 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                            break;
                        }
                        if (gameLost) {
                            // litCount 1 means this loss will switch off the last slot, so a
                            // different message is used.
                            if (litCount == 1) {
                                messageIndex = 59;
                                break;
                            }
                            messageIndex = 52 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                        }
                    }
                    break;
                case 3:
                    animFrame = 0;
                    screenState = 4;
                    break;
                case 4:
                    // The post-increment compares before counting, so this waits 33 updates.
                    if (animFrame++ >= 32) {
                        timerMillis = 800;
                        screenState = 5;
                        sprites[0].setAnimation(5, 6, true);
                    }
                    break;
                case 5:
                    timerMillis -= (int) (System.currentTimeMillis() - elapsedMillis);
                    if (timerMillis < 0) {
                        frameTick = 0;
                        screenState = 6;
                    }
                    break;
                case 13:
                    // The final stage holds its message for 80 updates, other stages for 40.
                    if (animFrame++ >= (isFinalStage() ? 80 : 40)) {
                        if (isFinalStage()) {
                            loadSet = 1;
                            loadByLevel = false;
                            loadSetLevel = gameLevel;
                            // State 62 is queued behind state 0. The switch happens when
                            // updateFrame runs the release phase and advances the head.
                            pushState(0);
                            pushState(62);
                            requestStateChange();
                            break;
                        }
                        if (gameWon) {
                            if (litCount < 5) {
                                litCount++;
                                // The slot to light is the new litCount - 1. State 14 then slides
                                // it on screen.
                                sprites[17].setAnimation(7 + litCount - 1, 3, true);
                                screenState = 14;
                                break;
                            }
                            gameLevel++;
                            timerMillis = 1000;
                            screenState = 3;
                            break;
                        }
                        litCount--;
                        // After the decrement, litCount is the index of the slot being switched
                        // off. State 15 slides it off screen.
                        sprites[17].setAnimation(7 + litCount, 3, true);
                        screenState = 15;
                    }
                    break;
                case 14:
                case 15:
                    {
                        // Picks the slot that was just changed: the newly lit one for state 14,
                        // the newly cleared one for state 15.
                        int slot = screenState == 14 ? litCount - 1 : (int) litCount;
                        // slide the slot toward its target position
                        if (tokenPositions[slot * 3 + 0] != tokenPositions[slot * 3 + 2]) {
                            tokenPositions[slot * 3 + 0] += (tokenPositions[slot * 3 + 0] > tokenPositions[slot * 3 + 2] ? -1 : 1) * 6;
                            break;
                        }
                        if (screenState == 15 && litCount == 0) {
                            screenState = 16;
                            dirty = true;
                            initMenu(-1, 1, 0);
                            addMenuItemFlag(texts[32], 0, true);
                            addMenuItemFlag(texts[33], 1, true);
                            setSoftKeys(0, -1);
                            // Key state is cleared so the press that ended the slide cannot choose
                            // a menu item on the first menu frame.
                            pendingKeys = 0;
                            keysDown = 0;
                            pressedKeys = 0;
                            frameKeys = 0;
                            break;
                        }
                        if (gameWon && (gameMode == 0 || gameMode == 1)) {
                            // Game type 0 advances 3 levels per won round, type 1 advances 1, and
                            // other types keep the level.
                            gameLevel += gameMode == 0 ? 3 : 1;
                        }
                        setRoundAnims(0 + ((random.nextInt() & 0x7fffffff) % 3 + 0), 0, true, true);
                        timerMillis = 1000;
                        screenState = 3;
                        break;
                    }
                case 16:
                    // 0x20100 is 131072 | 256: mapKey's bits for codes -2/2 and the 8 digit key.
                    if ((pressedKeys & 0x20100) != 0) {
                        moveMenuDown();
                    } else if ((pressedKeys & 0x4004) != 0) {
                        moveMenuUp();
                    } else if ((pressedKeys & 0x41020) != 0) {
                        switch (menuIds[cursor]) {
                            case 0:
                                if (gameMode == 0) {
                                    // Game type 0 restarts from startLevel; other types retry the
                                    // current level.
                                    startLevel(miniGameState, currentCup);
                                    break;
                                }
                                startLevel(miniGameState, gameLevel);
                                break;
                            case 1:
                                {
                                    loadSet = 1;
                                    loadByLevel = false;
                                    loadSetLevel = gameLevel;
                                    pushState(0);
                                    pushState(2);
                                    requestStateChange();
                                    break;
                                }
                            default:
                                break;
                        }
                        dirty = false;
                    }
                    // The menu clears all key masks every update, so each press is handled once.
                    pendingKeys = 0;
                    keysDown = 0;
                    pressedKeys = 0;
                    frameKeys = 0;
                    break;
                default:
                    break;
            }
            System.currentTimeMillis();
            updateGame();
        }
        if (phase == 2) {
            // While on the pause screen (screenState 17), the scene is only repainted on a full
            // redraw.
            if (screenState != 17 || needsRedraw) {
                Graphics graphics = screenGraphics;
                graphics.drawImage(bgImage, 0, 0, 0);
                sprites[0].drawAnimation(graphics, 1, 88, 102, 0, 0, 0);
                sprites[0].updateAnimation(1, dirty);
                sprites[0].drawAnimation(graphics, 2, 88, 102, 0, 0, 0);
                sprites[0].updateAnimation(2, dirty);
                sprites[0].drawAnimation(graphics, 4, 88, 102, 0, 0, 0);
                sprites[0].updateAnimation(4, dirty);
                for (int slot = 0; slot < 5; slot++) {
                    // A slot is drawn with flag 1 while its target is to the right of its current
                    // x.
                    sprites[17].drawAnimation(graphics, 7 + slot, tokenPositions[slot * 3 + 0], tokenPositions[slot * 3 + 1], tokenPositions[slot * 3 + 0] < tokenPositions[slot * 3 + 2] ? 1 : 0, 0, 0);
                    sprites[17].updateAnimation(7 + slot, dirty);
                }
                sprites[16].drawAnimation(graphics, 6, 88, 146, 0, 0, 0);
                sprites[16].updateAnimation(6, dirty);
            }
            renderScene(screenGraphics);
        }
        if (phase == 3) {
            gameWon = false;
            gameLost = false;
            // Releases the round's background image. Phase 0 creates it again.
            bgGraphics = null;
            bgImage = null;
        }
    }

    /**
     * Animation 6 of sprite 16 is the main animation. Animations 7-11 of sprite 17 belong to slots
     * 0-4.
     */
    public static final void setRoundAnims(int mainAnim, int slotAnim, boolean mainLoop, boolean slotLoop) {
        sprites[16].setAnimation(6, mainAnim, mainLoop);
        for (int slot = 0; slot < 5; slot++) {
            sprites[17].setAnimation(7 + slot, slotAnim, slotLoop);
        }
    }

    // runs the handler of the state at the head of the queue
    public static final void dispatchState(int phase) {
        // If the head state has no handler here, nothing runs for that phase.
        if (stateQueue[stateHead] == 6) {
            runDownhillGame(phase);
            return;
        }
        if (stateQueue[stateHead] == 5) {
            runRhythmGame(phase);
            return;
        }
        if (stateQueue[stateHead] == 7) {
            runMazeGame(phase);
            return;
        }
        if (stateQueue[stateHead] == 8) {
            runRunnerGame(phase);
            return;
        }
        if (stateQueue[stateHead] == 9) {
            runBreakoutGame(phase);
            return;
        }
        if (stateQueue[stateHead] == 10) {
            runBallGame(phase);
            return;
        }
        if (stateQueue[stateHead] == 11) {
            runLaneGame(phase);
            return;
        }
        if (stateQueue[stateHead] == 0) {
            updateLoadingScene(phase);
            return;
        }
        if (stateQueue[stateHead] == 1) {
            updateLogoScene(phase);
            return;
        }
        if (stateQueue[stateHead] == 2) {
            updateMainMenuScene(phase);
            return;
        }
        if (stateQueue[stateHead] == 3) {
            updateIntroScene(phase);
            return;
        }
        if (stateQueue[stateHead] == 4) {
            updateSplashScene(phase);
            return;
        }
        if (stateQueue[stateHead] == 62) {
            updateMapScene(phase);
            return;
        }
        if (stateQueue[stateHead] == 72) {
            runChallengeSelectScreen(phase);
            return;
        }
        if (stateQueue[stateHead] == 54) {
            runAboutScreen(phase);
            return;
        }
        if (stateQueue[stateHead] == 55) {
            runSoundPromptScreen(phase);
            return;
        }
        if (stateQueue[stateHead] == 56) {
            runToggleConfirmScreen(phase);
            return;
        }
        if (stateQueue[stateHead] == 57) {
            runOptionsScreen(phase);
            return;
        }
        if (stateQueue[stateHead] == 58) {
            runRecordsScreen(phase);
            return;
        }
        if (stateQueue[stateHead] == 59) {
            runCupSelectScreen(phase);
            return;
        }
        if (stateQueue[stateHead] == 60) {
            runLevelSelectScreen(phase);
            return;
        }
        if (stateQueue[stateHead] == 50) {
            runHelpScreen(phase);
            return;
        }
        if (stateQueue[stateHead] == 51) {
            handleRoundState(phase);
            return;
        }
        if (stateQueue[stateHead] == 63) {
            runResetConfirmScreen(phase);
            return;
        }
    }

    public static final void pauseGame() {
        if (suspended) {
            return;
        }
        suspended = true;
        // The pause time is kept only if the pause screen is not already showing.
        if (screenState != 17) {
            pauseStartMillis = System.currentTimeMillis();
        }
        // Bit 2 of runFlags makes updateFrame and the run loop skip frames while bit 1 keeps the
        // loop alive.
        runFlags |= 2;
        // The playing sound is remembered so resumeGame can restart it.
        hiddenSound = playingSound;
        stopCurrentSound();
        pendingKeys = 0;
        keysDown = 0;
        pressedKeys = 0;
        frameKeys = 0;
    }

    public static final void resumeGame() {
        if (!suspended) {
            return;
        }
        suspended = false;
        runFlags &= ~2;
        resumed = true;
        needsRedraw = true;
        if (stateQueue[stateHead] >= 5 && stateQueue[stateHead] <= 11 || stateQueue[stateHead] == 51) {
            // When neither soft key is 2, resuming puts up the pause screen (screenState 17) and keeps
            // the previous screenState in savedState.
            if (leftSoftKey != 2 && rightSoftKey != 2) {
                if (screenState == 17) {
                    if (confirmMainMenu || confirmExit || confirmRestart) {
                        cursor = 1;
                    }
                } else if (screenState == 16 || screenState == 11) {
                    cursor = 0;
                }
            } else {
                setSoftKeys(0, 1);
                pausedSound = hiddenSound;
                setSoftKeys(0, 1);
                pauseMenuPending = true;
                needsRedraw = true;
                targetFps = 10;
                savedState = screenState;
                screenState = 17;
                dirty = true;
                pauseMenuPending = true;
            }
        } else if (stateQueue[stateHead] == 55 || stateQueue[stateHead] == 56 || stateQueue[stateHead] == 63) {
            cursor = 1;
        }
        // Only sounds 0 and 1 are restarted, and never while state 0 is at the head.
        if ((hiddenSound == 0 || hiddenSound == 1) && stateQueue[stateHead] != 0) {
            playSound(hiddenSound, -1);
        }
        // -1 means no sound is waiting to be restarted.
        hiddenSound = -1;
        pendingKeys = 0;
        keysDown = 0;
        pressedKeys = 0;
        frameKeys = 0;
    }

    public static final void freeResources() {
        releaseAudio();
        state = null;
        System.gc();
    }

    // adds a state to the circular queue of 8 entries
    public static final boolean pushState(int state) {
        // + binds tighter than &, so this is (stateTail + 1) & 7. One slot always stays empty to
        // tell full from empty. Only 7 states fit: with head 0 and tail 7, (7 + 1) & 7 == 0, so
        // the push is refused and false is returned.
        if ((stateTail + 1 & 7) == stateHead) {
            return false;
        }
        stateQueue[stateTail] = state;
        // Wraps the tail from 7 back to 0.
        stateTail = (stateTail + 1) & 7;
        return true;
    }

    public static final boolean requestStateChange() {
        // With an empty queue there is nothing to switch to, so no change is flagged.
        if (stateHead != stateTail) {
            stateChangePending = true;
            return true;
        }
        return false;
    }

    public final void updateFrame(Graphics graphics) {
        if ((runFlags & 2) != 0) {
            return;
        }
        screenGraphics = graphics;
        // Keys are latched before any handler runs, so every phase of this frame sees the same key
        // snapshot.
        latchKeys();
        if (resumed) {
            resumed = false;
            needsRedraw = true;
        }
        if (stateInitPending) {
            // Init runs once, right before the first update of a newly active state.
            dispatchState(0);
            stateInitPending = false;
        }
        dispatchState(1);
        // Paint and state switching only happen once run() has set bit 1.
        if ((runFlags & 1) != 0) {
            dispatchState(2);
            if (stateChangePending) {
                // The old state is released before the head advances. The next frame runs phase 0
                // of the new head.
                dispatchState(3);
                System.gc();
                stateChangePending = false;
                stateInitPending = true;
                if (stateHead != stateTail) {
                    stateHead = (stateHead + 1) & 7;
                }
            }
            blinkTick++;
            needsRedraw = false;
            // Consumed presses are cleared only on painted frames.
            clearConsumedKeys();
            updateShake();
            return;
        }
        needsRedraw = false;
    }

    public static final void startShake(int x, int y) {
        shakeX = x;
        shakeY = y;
    }

    // flips the shake offsets while shrinking them toward zero
    public static final void updateShake() {
        if (shakeX != 0) {
            if (shakeX > 0) {
                // The offset flips sign and shrinks by one each frame. For example, 4 -> -3 -> 2
                // -> -1 -> 0.
                shakeX = -1 * (shakeX - 1);
            } else {
                shakeX = -1 * (shakeX + 1);
            }
        }
        if (shakeY != 0) {
            if (shakeY > 0) {
                shakeY = -1 * (shakeY - 1);
                return;
            }
            shakeY = -1 * (shakeY + 1);
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);
        backBuffer = Image.createImage(176, 204);
        backGraphics = backBuffer.getGraphics();
        stateHead = 0;
        stateTail = 0;
        stateChangePending = false;
        // The first frame runs the init phase of state 0. States 1 and later follow through the
        // queue.
        stateInitPending = true;
        stateQueue = new int[8];
        for (int slot = 0; slot < 8; slot++) {
            // -1 marks an empty slot. dispatchState has no handler for it.
            stateQueue[slot] = -1;
        }
        System.currentTimeMillis();
        blinkTick = 0;
        loadSet = 0;
        loadByLevel = false;
        loadSetLevel = gameLevel;
        pushState(0);
        pushState(1);
        loadConfig();
    }

    public final void run() {
        runFlags |= 1;
        while ((runFlags & 1) != 0) {
            frameStartMillis = System.currentTimeMillis();
            if ((runFlags & 2) == 0) {
                try {
                    repaint();
                    serviceRepaints();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            try {
                // Busy-waits until 1000 / targetFps ms have passed; at 10 fps that is 100
                // ms. The second test ends the wait if the clock goes backwards. targetFps 0
                // would throw ArithmeticException, which is swallowed, and the frame would run
                // unpaced.
                while (System.currentTimeMillis() - frameStartMillis < 1000 / targetFps && System.currentTimeMillis() >= frameStartMillis) {
                    Thread.yield();
                }
            } catch (Exception ex) {}
        }
        // Reached only after bit 1 of runFlags is cleared. The display is cleared and the app is
        // destroyed.
        Display.getDisplay(GloftFABA.instance).setCurrent(null);
        GloftFABA.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        updateFrame(backGraphics);
        // The 204 px buffer is drawn at y 2, and 2 px black bands fill y 0-1 and y 206-207.
        graphics.drawImage(backBuffer, 0, 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 2);
        graphics.fillRect(0, 206, 176, 2);
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        // The frame rate is set to 10 before pausing.
        targetFps = 10;
        pauseGame();
    }

    protected final void keyPressed(int keyCode) {
        // A new press replaces both masks, so keys held earlier are dropped.
        pendingKeys = keysDown = mapKey(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        // Codes 6 and 7 (bits 4096 and 8192) do not auto-repeat.
        if (keyCode != 6 && keyCode != 7) {
            keysDown |= mapKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        keysReleased |= mapKey(keyCode);
    }

    private void latchKeys() {
        frameKeys = keysDown;
        pressedKeys = pendingKeys;
        if (keysReleased != 0) {
            // Released bits leave the held mask, and the pending press becomes whatever is still
            // held. The snapshot above was taken first, so this frame still sees the released
            // keys.
            pendingKeys = keysDown &= ~keysReleased;
        }
        keysReleased = 0;
    }

    private void clearConsumedKeys() {
        // If the press seen this frame is still pending, it is dropped, so one press acts on only
        // one painted frame.
        if ((pressedKeys & pendingKeys) != 0) {
            pendingKeys = 0;
        }
    }

    // converts a key code to its bit in the key masks
    protected final int mapKey(int keyCode) {
        // KEY_NUM0 to KEY_NUM9 map to bits 1-512, KEY_POUND and KEY_STAR to 1024 and 2048. Unknown
        // codes give 0 and so set no bit.
        switch (keyCode) {
            case -7:
            case 7:
                return 8192;
            case -6:
            case 6:
                return 4096;
            case -5:
            case 5:
                return 262144;
            case -4:
            case 4:
                return 65536;
            case -3:
            case 3:
                return 32768;
            case -2:
            case 2:
                return 131072;
            case -1:
            case 1:
                return 16384;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    static final void openResource(String path) {
        try {
            // Any exception is swallowed. If closing the old stream throws, the new stream is not
            // opened.
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
            return;
        } catch (Exception ex) {
            return;
        }
    }

    static final void closeResource() {
        // The read cursor fields are reset even when no stream is open.
        spriteSlot = 0;
        soundSlot = 0;
        tableSlot = 0;
        mapSlot = 0;
        chartSlot = 0;
        currentPathIndex = -1;
        resourcePos = 0;
        chunkIndex = 0;
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    // skips bytes by reading them in chunks of at most 5120
    static final void skipBytes(int count) throws Exception {
        int size;
        for (; count > 0; count -= size) {
            // Each pass allocates at most 5120 bytes, so memory use stays bounded for large skips.
            byte[] buffer = new byte[size = count > 5120 ? 5120 : count];
            resourceStream.read(buffer);
        }
    }

    static final byte readByte() throws Exception {
        return resourceStream.readByte();
    }

    static final void readBytes(byte[] buffer) throws Exception {
        resourceStream.read(buffer);
    }

    static final String readUTF() throws Exception {
        return resourceStream.readUTF();
    }

    static final short readShort() throws Exception {
        return resourceStream.readShort();
    }

    static final int readInt() throws Exception {
        return resourceStream.readInt();
    }

    static final void loadConfig() {
        try {
            openResource("/CONFIG");
            byte count;
            // File layout: a count byte, that many UTF names, the same number of ints, a short
            // entry count, then 4 ints per entry.
            resourceNames = new String[count = readByte()];
            resourceSizes = new int[count];
            for (int index = 0; index < count; index++) {
                resourceNames[index] = readUTF();
            }
            for (int index = 0; index < count; index++) {
                resourceSizes[index] = readInt();
            }
            configEntryCount = readShort();
            configFlags = new int[configEntryCount * 4];
            for (int index = 0; index < configFlags.length; index++) {
                configFlags[index] = readInt();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    static final void loadTexts() {
        try {
            openResource("/TEXTS");
            if (texts != null) {
                texts = null;
            }
            // Exactly 194 strings are read. If the file runs short, the exception leaves the later
            // slots null.
            texts = new String[194];
            for (int index = 0; index < 194; index++) {
                texts[index] = readUTF();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * entry is used directly as an index into configFlags, reading the ints at entry, entry + 1
     * and entry + 2. 1 << loadSetLevel + 16 is 1 << (loadSetLevel + 16); for example, loadSetLevel 2
     * tests bit 18.
     */
    static final boolean isEntryLocked(int entry, int bit, boolean checkLevel) {
        if ((configFlags[entry + 0] & 0x100) != 0 && ((configFlags[entry + 1] & 1 << bit) == 0 || checkLevel && (configFlags[entry + 2] & 1 << loadSetLevel + 16) == 0)) {
            return true;
        }
        return false;
    }

    /**
     * This is not the negation of isEntryLocked, because it requires bit 0x100 to be clear. When
     * 0x100 is clear and the bit is missing, both methods return false.
     */
    static final boolean isEntryUnlocked(int entry, int bit, boolean checkLevel) {
        if ((configFlags[entry + 0] & 0x100) == 0 && (configFlags[entry + 1] & 1 << bit) != 0 && (!checkLevel || (configFlags[entry + 2] & 1 << loadSetLevel + 16) != 0)) {
            return true;
        }
        return false;
    }

  /**
   * Loads incrementally: the first call (chunkIndex 0) releases data, and each later call loads at
   * most one section. Returns true once every entry has been visited. configFlags holds 4 ints per
   * entry: [0] low byte is the type with bit 8 set once loaded, [1] a per-level bitmask, [2] a
   * resource index in the low 16 bits, [3] a byte offset.
   */
  static final boolean advanceLoad()
  {
    int level = loadSet;
    boolean filter = loadByLevel;
    int frame = loadSetLevel;
    boolean isComplete = false;

    if (chunkIndex == 0)
    {
      //
      // First step: release everything that is no longer needed
      //
      spriteSlot = soundSlot = tableSlot = mapSlot = chartSlot = 0;

      for (int index = 0; index < configEntryCount;)
      {
        int offset = index * 4;

        if ((configFlags[offset + 0] & 255) == 0)
        {
          int mask = 0;
          int j = index;

          do
          {
            if (isEntryLocked(j * 4, level, filter))
            {
              if (sprites[spriteSlot] != null && sprites[spriteSlot].images != null) sprites[spriteSlot].images[j - index] = null;

              // Keeping only the low byte clears the loaded bit, so the entry can be loaded again
              // later.
              configFlags[j * 4 + 0] &= 255;
            }
            else if ((configFlags[j * 4 + 1] & 1 << level) != 0 && (!filter || (configFlags[j * 4 + 2] & 1 << frame + 16) != 0))
            {
              mask |= 1 << j - index;
            }
            j++;
          }
          while (j < configEntryCount && (configFlags[j * 4 + 0] & 255) == 1);

          // The whole sprite is dropped when none of its sub-entries is needed for this level.
          if (sprites[spriteSlot] != null && mask == 0) sprites[spriteSlot] = null;

          index = j;
          spriteSlot++;
        }
        else if ((configFlags[offset + 0] & 255) == 2)
        {
          if (isEntryLocked(offset, level, filter))
          {
            soundData[soundSlot] = null;
            configFlags[offset + 0] &= 255;
          }
          index++;
          soundSlot++;
        }
        else if ((configFlags[offset + 0] & 255) == 3)
        {
          if (isEntryLocked(offset, level, filter))
          {
            gameTables[tableSlot] = null;
            configFlags[offset + 0] &= 255;
          }
          index++;
          tableSlot++;
        }
        else if ((configFlags[offset + 0] & 255) == 4)
        {
          if (isEntryLocked(offset, level, filter))
          {
            levelMaps[mapSlot] = null;
            configFlags[offset + 0] &= 255;
          }
          index++;
          mapSlot++;
        }
        else if ((configFlags[offset + 0] & 255) == 5)
        {
          if (isEntryLocked(offset, level, filter))
          {
            noteCharts[chartSlot] = null;
            configFlags[offset + 0] &= 255;
          }
          index++;
          chartSlot++;
        }
      }

      // Collects the released data before any new section is allocated.
      System.gc();
      spriteSlot = soundSlot = tableSlot = mapSlot = chartSlot = 0;
      chunkIndex++;
    }
    else
    {
      // chunkIndex is the next entry plus one, because 0 is reserved for the release pass.
      int index = chunkIndex - 1;
      boolean running = index < configEntryCount;

      while (running)
      {
        int offset = index * 4;

        if ((configFlags[offset + 0] & 255) == 0)
        {
          //
          // Sprite section: the entry and its following sub-entries (type 1)
          // are loaded together; bit 8 of the flags marks an entry as loaded.
          //
          int selected = 0, hit = 0;
          int j = index;

          do
          {
            if (isEntryUnlocked(j * 4, level, filter))
            {
              hit |= 1 << j - index;
              configFlags[j * 4 + 0] |= 256;
            }
            if ((configFlags[j * 4 + 1] & 1 << level) != 0) selected |= 1 << j - index;
            j++;
          }
          while (j < configEntryCount && (configFlags[j * 4 + 0] & 255) == 1);

          if (hit != 0)
          {
            // Bit n of selected picks image n of the sprite, counted from the head entry.
            loadSection(index, selected, j);
            running = false;
          }
          index = j;
          spriteSlot++;
        }
        else
        {
          //
          // All other sections: load one per call
          //
          if (isEntryUnlocked(offset, level, filter))
          {
            loadSection(index, 0, index + 1);
            configFlags[offset + 0] |= 256;
            running = false;
          }
          index++;

          // offset still refers to the entry just handled, not to the incremented index.
          if      ((configFlags[offset + 0] & 255) == 2) soundSlot++;
          else if ((configFlags[offset + 0] & 255) == 3) tableSlot++;
          else if ((configFlags[offset + 0] & 255) == 4) mapSlot++;
          else if ((configFlags[offset + 0] & 255) == 5) chartSlot++;
        }

        if (index >= configEntryCount) running = false;
      }

      if (index < configEntryCount) chunkIndex = index + 1;
      else
      {
        closeResource();
        forceRedraw = false;
        isComplete  = true;
      }
    }

    return isComplete;
  }

  static final void loadSection(int entry, int mask, int end)
  {
    boolean isLast = end == configEntryCount || configFlags[end * 4 + 3] == 0;
    int offset = entry * 4;
    int size;

    // A section ends where the next entry starts. Example: offsets 100 and 340 give 240 bytes. The
    // last entry, or one followed by offset 0 (the start of another resource), runs to the length
    // stored in resourceSizes.
    if (isLast) size = resourceSizes[configFlags[offset + 2] & 65535] - configFlags[offset + 3];
    else        size = configFlags[end * 4 + 3] - configFlags[offset + 3];

    try
    {
      // The resource is reopened only when the index changes, and the read position restarts at 0.
      if ((configFlags[offset + 2] & 65535) != currentPathIndex)
      {
        currentPathIndex = configFlags[offset + 2] & 65535;
        openResource("/" + resourceNames[currentPathIndex]);
        resourcePos = 0;
      }

      if ((configFlags[offset + 0] & 255) == 0)
      {
        if (sprites[spriteSlot] != null) sprites[spriteSlot] = null;

        sprites[spriteSlot] = new Sprite();
        sprites[spriteSlot].load(readBytes(configFlags[offset + 3], size), 0);

        for (int pos = 0; pos < sprites[spriteSlot].imageCount; pos++)
        {
          if ((mask & 1 << pos) != 0) sprites[spriteSlot].loadImage(pos, 0, -1, -1);
        }
        sprites[spriteSlot].finishLoading();
      }
      else if ((configFlags[offset + 0] & 255) == 2)
      {
        soundData[soundSlot] = readBytes(configFlags[offset + 3], size);
      }
      else if ((configFlags[offset + 0] & 255) == 3)
      {
        gameTables[tableSlot] = readBytes(configFlags[offset + 3], size);
      }
      else if ((configFlags[offset + 0] & 255) == 4)
      {
        int pos = 0;
        byte[] data = readBytes(configFlags[offset + 3], size);

        levelMaps[mapSlot] = new byte[data[pos++]][];

        for (int k = 0; k < levelMaps[mapSlot].length; k++)
        {
          // Each sub-array is preceded by a 2-byte big-endian length, so bytes 0x01 0x2C give 300.
          levelMaps[mapSlot][k] = new byte[(data[pos++] & 255) << 8 | data[pos++] & 255];
          System.arraycopy(data, pos, levelMaps[mapSlot][k], 0, levelMaps[mapSlot][k].length);
          pos += levelMaps[mapSlot][k].length;
        }
      }
      else if ((configFlags[offset + 0] & 255) == 5)
      {
        int pos = 0;
        byte[] data = readBytes(configFlags[offset + 3], size);
        // The count is 16-bit little-endian, so bytes 0x10 0x00 give 16 ints, each read as 4
        // little-endian bytes.
        int count = data[pos++] & 255;

        count |= (data[pos++] & 255) << 8;
        noteCharts[chartSlot] = new int[count];

        for (int k = 0; k < count; k++)
        {
          noteCharts[chartSlot][k] = data[pos++] & 255 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
        }
      }
    }
    catch (Exception e)
    {
      // A failed read only prints the trace, and the caller still sets the loaded bit.
      e.printStackTrace();
    }
  }

  /**
   * Reads forward only from the current position in resourcePos. It skips up to position, so
   * requests within one resource must come in ascending offset order.
   */
  static final byte[] readBytes(int position, int count) throws Exception
  {
    int skip = position - resourcePos;

    if (skip > 0)
    {
      skipBytes(skip);
      resourcePos += skip;
    }

    byte[] buf = new byte[count];

    readBytes(buf);
    resourcePos += count;
    return buf;
  }
}
