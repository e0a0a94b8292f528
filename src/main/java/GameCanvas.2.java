import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static Graphics mainGraphics;
   public static Random random = new Random();
   public static Image bgImage;
   public static Image overlayImage;
   public static Graphics bufferGraphics;
   public static int frameCounter;
   public static int counterI;
   public static int[] tileFlags;
   public static int[] iconWidths;
   public static int[] keyMasksA;
   public static int cachedHealth;
   public static int cachedBoost;
   public static int actionCount;
   public static int cameraY2;
   public static int focusMode;
   public static byte[][] levelData;
   public static short[][] mapTiles;
   public static Sprite[] sprites;
   public static byte[][] byteTables;
   public static String[] texts;
   public static int levelIndex;
   public static int counterF;
   public static boolean filterFlag;
   public static int gameMode;
   public static int counterN2;
   public static boolean gameWon;
   public static boolean gameLost;
   public static byte levelIndex2;
   public static int savedState;
   public static int screenState;
   public static int animFrame;
   public static int effectCount;
   public static byte musicTrack;
   public static boolean leftHeld;
   public static boolean flagAt;
   public static boolean paused2;
   public static boolean fireHeld;
   public static int messageIndex;
   public static boolean dirty;
   public static boolean busy;
   public static short[] levels;
   public static short[] pathOffsets;
   public static Player[] audioPlayers;
   public static int currentSlot;
   public static int currentSceneId;
   public static boolean audioEnabled;
   public static String currentText;
   public static int scoreA;
   public static int cameraX;
   public static int cameraY;
   public static int loadStep;
   public static int hintCount;
   public static int bonusCount;
   public static Image logoImage;
   public static int scrollOffsetA;
   public static int scrollDelta;
   public static int scrollOffsetB;
   public static boolean isShaking;
   public static byte mirrorMode;
   public static byte[] boardData;
   public static byte[] cellMask;
   public static byte cellType;
   public static int[] bestScores;
   public static byte[] recruitFlags;
   public static byte stage;
   public static long elapsedTime;
   public static long pauseStartMillis;
   public static int commandHead;
   public static int[] commandQueue;
   public static boolean needsRedraw;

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
         sprites[1].drawText(g, texts[104], 176 - posX, posY, 136, -1, -1, 3, 0, true);
         break;
      }
      case 5:
         drawHeader(g);
         if (!sprites[0].isAnimationDone(5)) {
            sprites[0].drawAnimation(g, 5, 88, 122, 0, 0, 0);
            sprites[0].updateAnimation(5, dirty);
         }
         sprites[1].drawText(g, texts[105], 88, 122, 136, -1, -1, 3, 0, true);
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
         boolean showText = false;
         if (slideX > 88) {
            slideX = 88;
            // blink once the text has slid into place
            showText = animFrame % 4 < 2;
         }
         if (showText) {
            sprites[1].setPalette(gameWon ? 1 : 0);
            sprites[1].drawText(g, texts[textIndex], slideX, 102, 136, -1, -1, 3, 0, true);
         }
         break;
      }
      case 11:
      case 16:
         drawClippedPanel(g, 30, 142, needsRedraw);
         sprites[1].drawText(g, texts[35], 88, 51, 176, -1, -1, 17, 0, true);
         drawMenu(g, sprites[1], 88, 112, 20);
         break;
      case 12:
         drawFadeTransition(g);
         break;
      case 13: {
         drawHeader(g);
         // Holds the last offset once animFrame passes the table. The box moves down on a win and
         // up otherwise.
         short offset = animFrame < levels.length ? levels[animFrame] : levels[levels.length - 1];
         int posY;
         if (gameWon) {
            posY = 122 + offset;
         } else {
            posY = 122 - offset;
         }
         drawButtonBox(g, 88, posY);
         sprites[1].drawText(g, texts[messageIndex], 88, posY, 136, -1, -1, 3, 0, true);
         break;
      }
      case 17:
         if (savedState == 6 || savedState == 12) {
            drawFadeTransition(g);
         }
         drawClippedPanel(g, 30, 142, needsRedraw);
         if (fireHeld) {
            // effectCount 5 maps to texts[79] and texts[97].
            sprites[1].drawString(g, new StringBuffer().append("^1").append(texts[79 + effectCount - 5]).toString(), 88, 72, 3);
            sprites[2].drawText(g, texts[97 + effectCount - 5], 88, 107, 166, -1, -1, 3, 0, true);
         } else if (paused2) {
            sprites[1].drawText(g, texts[36], 88, 51, 176, -1, -1, 17, 0, true);
            drawMenu(g, sprites[1], 88, 112, 20);
         } else if (leftHeld) {
            sprites[1].drawText(g, texts[34], 88, 51, 176, -1, -1, 17, 0, true);
            drawMenu(g, sprites[1], 88, 112, 20);
         } else {
            if (flagAt) {
               sprites[1].drawText(g, texts[37], 88, 51, 176, -1, -1, 17, 0, true);
               drawMenu(g, sprites[1], 88, 112, 20);
            } else {
               drawMenu(g, sprites[1], 88, 102, 20);
            }
         }
      }

      drawCursors(g, false);
   }

   public static final boolean isFinalStage() {
      // In mode 0 levels come in groups of three, so levelIndex2 6-8 is the last group; in mode 1
      // the last level is 8.
      return gameWon && (gameMode == 0 && levelIndex2 / 3 == 2 || gameMode == 1 && levelIndex2 == 8);
   }

   public static final void resumeGame2() {
      setCursor(2, -1);
      if (currentSceneId == 8 || currentSceneId == 9 || currentSceneId == 10) {
         // Scenes 8-10 restart their sound on resume: looping without end, or with the loop count
         // left as is when the queued command is 5.
         if (commandQueue[commandHead] == 5) {
            playSound(currentSceneId, 0);
         } else {
            playSound(currentSceneId, -1);
         }
      }

      screenState = savedState;
      dirty = false;
      // The pause length is added to elapsedTime, so paused time is not counted.
      elapsedTime += System.currentTimeMillis() - pauseStartMillis;
   }

   public static final void drawHeader(Graphics g) {
      sprites[1].drawString(g, texts[79 + counterN2], 88, 16, 3);
      if (gameMode == 0) {
         // Shows the group number: levelIndex2 7 displays 3.
         sprites[1].drawString(g, new StringBuffer().append(texts[42]).append(" ").append(levelIndex2 / 3 + 1).toString(), 88, 40, 3);
      } else {
         if (gameMode == 2) {
            sprites[1].drawString(g, texts[9], 88, 40, 3);
         } else {
            if (gameMode == 1) {
               sprites[1].drawString(g, new StringBuffer().append(texts[42]).append(" ").append(levelIndex2 + 1).toString(), 88, 40, 3);
            }
         }
      }
   }

   public static final void drawButtonBox(Graphics g, int x, int y) {
      g.setColor(16052850);
      g.fillRect(x - 60, y - 16, 122, 30);
      sprites[4].drawFrame(g, 2, x, y, 0, 0, 0);
   }

   public static final void startGame(boolean win) {
      animFrame = 0;
      screenState = 10;
      gameWon = win;
      gameLost = !win;
   }

   public static final void startLevel(int effect, byte level) {
      gameWon = false;
      gameLost = false;
      busy = true;
      levelIndex2 = level;
      if (gameMode == 2) {
         musicTrack = 1;
      } else {
         musicTrack = 3;
      }

      levelIndex = 2;
      filterFlag = false;
      counterF = levelIndex2;
      enqueueCommand(0);
      effectCount = effect;
      enqueueCommand(51);
      flushCommands();
   }

   public static final void createAudioPlayers() {
      try {
         for(int i = 0; i < byteTables.length; ++i) {
            // Slots that already have a player are skipped, so after releaseAudio this rebuilds
            // only the freed ones. Each table needs at least four bytes for the header test.
            if (byteTables[i] != null && audioPlayers[i] == null) {
               // pick the content type from the file header: "MThd" is MIDI, "RIFF" is WAV, anything else AMR
               if (byteTables[i][0] == 77 && byteTables[i][1] == 84 && byteTables[i][2] == 104 && byteTables[i][3] == 100) {
                  audioPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(byteTables[i]), "audio/midi");
               } else if (byteTables[i][0] == 82 && byteTables[i][1] == 73 && byteTables[i][2] == 70 && byteTables[i][3] == 70) {
                  audioPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(byteTables[i]), "audio/x-wav");
               } else {
                  audioPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(byteTables[i]), "audio/amr");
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
            currentSlot = slot;
         } else {
            stopCurrentSound();
            currentSlot = slot;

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
         if (slot >= 0 && audioPlayers[slot] != null && audioPlayers[slot].getState() == 400) {
            audioPlayers[slot].stop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final void stopCurrentSound() {
      if (currentSlot >= 0) {
         if (audioPlayers[currentSlot] == null) {
            return;
         }

         try {
            // 400 is Player.STARTED and 300 is Player.PREFETCHED; only a started player is
            // stopped.
            if (audioPlayers[currentSlot].getState() == 400) {
               audioPlayers[currentSlot].stop();
               if (audioPlayers[currentSlot].getState() != 300) {
                  Thread.yield();
               }
            }

            // Rewinding makes the next start play from the beginning. currentSlot -1 means nothing
            // is playing, even after a failure.
            audioPlayers[currentSlot].setMediaTime(0L);
            currentSlot = -1;
         } catch (Exception e) {
            currentSlot = -1;
            e.printStackTrace();
         }
      }
   }

   public static final void initScroller(String text, int width, int height, int color, int fontIndex) {
      currentText = text;
      scoreA = width;
      cameraX = height;
      cameraY = color;
      bonusCount = 0;
      // hintCount is the line height used to turn scroll offsets into line numbers.
      hintCount = sprites[fontIndex].lineSpacing + sprites[fontIndex].getFontHeight(0);
      int lines = sprites[fontIndex].drawText(null, currentText, 0, 0, scoreA, -1, -1, 20, 1, true);
      loadStep = lines + cameraX;
      isShaking = true;
      scrollOffsetA = 0;
      scrollDelta = 0;
      scrollOffsetB = 0;
      // logoImage is the ring buffer, cameraX rows high, that drawScroller paints into.
      logoImage = Image.createImage(scoreA, cameraX);
      Graphics g = logoImage.getGraphics();
      g.setColor(cameraY);
      g.fillRect(0, 0, scoreA, cameraX);
   }

   public static final boolean advanceScroll(int delta) {
      boolean wrapped = false;
      if (scrollDelta > 0) {
         scrollOffsetA += scrollDelta;
      }

      // scrollOffsetA is the row position in the ring buffer and stays in [0, cameraX).
      if (scrollOffsetA >= cameraX) {
         scrollOffsetA -= cameraX;
      }

      // A forward delta is added to scrollOffsetA only on the next call, after drawScroller has
      // painted the strip starting at the old offset. A backward delta is applied at once.
      scrollDelta = delta;
      if (scrollDelta < 0) {
         if (isShaking) {
            bonusCount -= cameraX;
         } else {
            bonusCount = scrollOffsetB;
         }

         scrollOffsetB = bonusCount + scrollDelta;
         scrollOffsetA += scrollDelta;
         if (scrollOffsetA < 0) {
            scrollOffsetA += cameraX;
         }

         isShaking = false;
      } else {
         if (isShaking) {
            scrollOffsetB = bonusCount;
         } else {
            scrollOffsetB += cameraX;
         }

         bonusCount = scrollOffsetB + scrollDelta;
         isShaking = true;
      }

      // Scrolling forward past loadStep (text extent plus view height) restarts from the top and
      // returns true. Scrolling backward is clamped at -cameraX.
      if (isShaking) {
         if (bonusCount >= loadStep) {
            bonusCount -= loadStep;
            scrollDelta = bonusCount;
            scrollOffsetB = 0;
            scrollOffsetA = 0;
            wrapped = true;
         }
      } else if (scrollOffsetB < -cameraX) {
         scrollOffsetB = -cameraX;
         bonusCount = -cameraX;
         scrollOffsetA = 0;
      }

      return wrapped;
   }

   public static final void drawScroller(Graphics g, int xOffset, int yOffset, int fontIndex) {
      Graphics sg = logoImage.getGraphics();
      sg.setColor(cameraY);
      int absDelta = Math.abs(scrollDelta);
      int endLine;
      int startLine;
      int lineOffset;
      if (scrollOffsetA + absDelta <= cameraX) {
         sg.setClip(0, scrollOffsetA, 176, absDelta);
         sg.fillRect(0, scrollOffsetA, 176, absDelta);
         startLine = scrollOffsetB / hintCount;
         endLine = (scrollOffsetB + absDelta) / hintCount + 1;
         lineOffset = startLine * hintCount % cameraX;
         if (lineOffset > scrollOffsetA) {
            lineOffset -= cameraX;
         }

         sprites[fontIndex].drawText(sg, currentText, xOffset, lineOffset, scoreA, startLine, endLine - startLine, 17, 2, false);
      } else {
         // the dirty strip wraps around the end of the ring buffer: redraw it in two pieces
         int firstPart = cameraX - scrollOffsetA;
         // With cameraX 100, scrollOffsetA 90 and absDelta 20, rows 90-99 are redrawn first
         // (firstPart 10) and then rows 0-9 (secondPart 10).
         int secondPart = absDelta - firstPart;
         sg.setClip(0, scrollOffsetA, 176, firstPart);
         sg.fillRect(0, scrollOffsetA, 176, firstPart);
         startLine = scrollOffsetB / hintCount;
         endLine = (scrollOffsetB + firstPart) / hintCount + 1;
         lineOffset = startLine * hintCount % cameraX;
         if (scrollOffsetB > 0 && scrollOffsetB < sprites[fontIndex].getFontHeight(0)) {
            lineOffset -= cameraX;
         }

         sprites[fontIndex].drawText(sg, currentText, xOffset, lineOffset, scoreA, startLine, endLine - startLine, 17, 2, false);
         sg.setClip(0, 0, 176, secondPart);
         sg.fillRect(0, 0, 176, secondPart);
         startLine = (scrollOffsetB + firstPart) / hintCount;
         endLine = (scrollOffsetB + secondPart) / hintCount + 1;
         lineOffset = startLine * hintCount % cameraX;
         if (lineOffset > 0) {
            lineOffset -= cameraX;
         }

         sprites[fontIndex].drawText(sg, currentText, xOffset, lineOffset, scoreA, startLine, endLine - startLine, 17, 2, false);
      }

      // The ring buffer is drawn twice, one copy stacked on the other, so the rows past the wrap
      // point still cover the view.
      if (isShaking) {
         g.drawImage(logoImage, 0, yOffset + (-scrollOffsetA - absDelta), 0);
         g.drawImage(logoImage, 0, yOffset + (cameraX - scrollOffsetA - absDelta), 0);
      } else {
         g.drawImage(logoImage, 0, yOffset + -scrollOffsetA, 0);
         g.drawImage(logoImage, 0, yOffset + (cameraX - scrollOffsetA), 0);
      }

   }

   public static final void releaseScrollBuffer() {
      logoImage = null;
      System.gc();
   }

   public static final void initSaveData() {
      boardData = new byte[21];
      cellMask = new byte[3];
      bestScores = new int[4];
      recruitFlags = new byte[4];
   }

   /**
    * Byte layout, 47 of the 100 bytes used: 0 mirrorMode, 1-21 boardData, 22-24 cellMask, 25-40
    * bestScores as four big-endian ints, 41-44 recruitFlags, 45 cellType, 46 stage. readSaveData
    * must read in exactly this order.
    */
   public static final void writeSaveData(byte[] buf) {
      int pos = 0;
      ++pos;
      buf[0] = mirrorMode;

      int i;
      for(i = 0; i < 21; ++i) {
         buf[pos++] = boardData[i];
      }

      for(i = 0; i < 3; ++i) {
         buf[pos++] = cellMask[i];
      }

      for(i = 0; i < 4; ++i) {
         buf[pos++] = (byte)((bestScores[i] & -16777216) >> 24);
         buf[pos++] = (byte)((bestScores[i] & 16711680) >> 16);
         buf[pos++] = (byte)((bestScores[i] & 0xff00) >> 8);
         buf[pos++] = (byte)(bestScores[i] & 255);
      }

      for(i = 0; i < 4; ++i) {
         buf[pos++] = recruitFlags[i];
      }

      buf[pos++] = cellType;
      buf[pos] = stage;
   }

   public static final void readSaveData(byte[] buf) {
      int pos = 0;
      ++pos;
      mirrorMode = buf[0];

      int i;
      for(i = 0; i < 21; ++i) {
         boardData[i] = buf[pos++];
      }

      for(i = 0; i < 3; ++i) {
         cellMask[i] = buf[pos++];
      }

      for(i = 0; i < 4; ++i) {
         // Each byte is masked with 255 so sign extension cannot leak into the higher bytes;
         // 0x00,0x00,0x03,0xE8 reads back as 1000.
         bestScores[i] = (buf[pos] & 255) << 24 | (buf[pos + 1] & 255) << 16 | (buf[pos + 2] & 255) << 8 | buf[pos + 3] & 255;
         pos += 4;
      }

      for(i = 0; i < 4; ++i) {
         recruitFlags[i] = buf[pos++];
      }

      cellType = buf[pos++];
      stage = buf[pos];
   }

   public static final void resetSaveData() {
      int i;
      for(i = 0; i < 21; ++i) {
         // Three rows of seven: column 0 of each row starts at 0 and every other cell at -2.
         if (i % 7 == 0) {
            boardData[i] = 0;
         } else {
            boardData[i] = -2;
         }
      }

      for(i = 0; i < 3; ++i) {
         cellMask[i] = 1;
      }

      bestScores[0] = 100;
      bestScores[1] = 1000;
      bestScores[2] = 20;
      bestScores[3] = 80;

      for(i = 0; i < 4; ++i) {
         recruitFlags[i] = 0;
      }

      cellType = 0;
      stage = 0;
      saveRecord();
   }

   public static final void setBoardCell(int j, int i, int val) {
      // This test runs before the write, so it is true only when no row had column i at 1 or more
      // yet. It fires whatever val is.
      if (boardData[0 + i] < 1 && boardData[7 + i] < 1 && boardData[14 + i] < 1) {
         cellType = 1;
         if ((i == 1 || i == 3 || i == 5 || i == 6) && recruitFlags[keyToIndex(i)] == 0) {
            recruitFlags[keyToIndex(i)] = 1;
         }
      }

      boardData[j * 7 + i] = (byte)val;
      // Column 0 at 1 or more turns columns 1 and 2 of that row from -2 to -1. Columns 1 and 2
      // both at 1 or more do the same for columns 3-6.
      if (boardData[j * 7 + 0] >= 1) {
         clearPendingFlag(j, 1);
         clearPendingFlag(j, 2);
      }

      if (boardData[j * 7 + 1] >= 1 && boardData[j * 7 + 2] >= 1) {
         clearPendingFlag(j, 3);
         clearPendingFlag(j, 4);
         clearPendingFlag(j, 5);
         clearPendingFlag(j, 6);
      }

      // stage becomes 1 once all seven cells of row 1 are at 1 or more, and is never set back
      // here.
      if (j == 1 && stage == 0) {
         boolean flag = true;

         for(int k = 0; k < 7; ++k) {
            if (boardData[j * 7 + k] < 1) {
               flag = false;
               break;
            }
         }

         if (flag) {
            stage = 1;
         }
      }

      saveRecord();
   }

   public static final void clearPendingFlag(int row, int col) {
      // Only -2 cells change, so repeated calls leave -1 and higher values alone. cellMask for the
      // row is cleared only on an actual change.
      if (boardData[row * 7 + col] == -2) {
         boardData[row * 7 + col] = -1;
         cellMask[row] = 0;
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
         if (recruitFlags[i] == 1) {
            return true;
         }
      }

      return false;
   }

   public static final boolean hasAnyReward() {
      for(int i = 0; i < 4; ++i) {
         if (recruitFlags[i] != 0) {
            return true;
         }
      }

      return false;
   }

   public static final void claimRewards() {
      for(int i = 0; i < 4; ++i) {
         // recruitFlags move 0 -> 1 (ready) -> 2 (claimed). hasReadyReward looks only for 1;
         // hasAnyReward accepts 1 or 2.
         if (recruitFlags[i] == 1) {
            recruitFlags[i] = 2;
         }
      }

   }

   public static final boolean hasBoardProgress() {
      // True once column 0 of any row has reached 1.
      return boardData[0] >= 1 || boardData[7] >= 1 || boardData[14] >= 1;
   }

   public static final void saveRecord() {
      byte[] buf = new byte[100];
      writeSaveData(buf);

      try {
         RecordStore rs = RecordStore.openRecordStore("FT_GL", true);
         if (rs.getNumRecords() == 0) {
            rs.addRecord(buf, 0, 100);
         } else {
            // The first record added to an RMS store gets ID 1, so the single save record is
            // always overwritten in place.
            rs.setRecord(1, buf, 0, 100);
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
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
}
