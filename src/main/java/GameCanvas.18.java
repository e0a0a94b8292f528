import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
  public static Graphics screenGraphics;
  public static Random   random = new Random();
  public static Graphics bufferGraphics;
  public static int currentSceneId, loadStep, keyPressedValue, bufferPosition;
  public static int levelIndex, counterF;
  public static boolean filterFlag, forceRedraw;
  public static Sprite[]   sprites;
  public static int[][]    intBlocks;
  public static byte[][]   byteTables;
  public static byte[][]   levelData2;
  public static byte[][][] animationData;
  public static int[]      itemIds;
  static String[] configNames;
  static int[]    configValues;
  static int[]    configFlags;
  static int configEntryCount, currentPathIndex, chunkIndex, chunkSize;
  static int dataCountB, dataCountC, blockIndex, blockOffset, blockCount;

  /**
   * Loads incrementally: the first call (chunkIndex 0) releases data, and each later call loads at
   * most one section. Returns true once every entry has been visited. configFlags holds 4 ints per
   * entry: [0] low byte is the type with bit 8 set once loaded, [1] a per-level bitmask, [2] a
   * resource index in the low 16 bits, [3] a byte offset.
   */
  static final boolean advanceLoad()
  {
    int level = levelIndex;
    boolean filter = filterFlag;
    int frame = counterF;
    boolean isComplete = false;

    if (chunkIndex == 0)
    {
      //
      // First step: release everything that is no longer needed
      //
      dataCountB = dataCountC = blockIndex = blockOffset = blockCount = 0;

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
              if (sprites[dataCountB] != null && sprites[dataCountB].images != null) sprites[dataCountB].images[j - index] = null;

              // Keeping only the low byte clears the loaded bit, so the entry can be loaded again
              // later.
              configFlags[j * 4 + 0] &= 255;
            }
            else if ((configFlags[j * 4 + 1] & 1 << level) != 0 && (!filter || (configFlags[offset + 2] & 1 << frame + 16) != 0))
            {
              mask |= 1 << j - index;
            }
            j++;
          }
          while (j < configEntryCount && (configFlags[j * 4 + 0] & 255) == 1);

          // The whole sprite is dropped when none of its sub-entries is needed for this level.
          if (sprites[dataCountB] != null && mask == 0) sprites[dataCountB] = null;

          index = j;
          dataCountB++;
        }
        else if ((configFlags[offset + 0] & 255) == 2)
        {
          if (isEntryLocked(offset, level, filter))
          {
            byteTables[dataCountC] = null;
            configFlags[offset + 0] &= 255;
          }
          index++;
          dataCountC++;
        }
        else if ((configFlags[offset + 0] & 255) == 3)
        {
          if (isEntryLocked(offset, level, filter))
          {
            levelData2[blockIndex] = null;
            configFlags[offset + 0] &= 255;
          }
          index++;
          blockIndex++;
        }
        else if ((configFlags[offset + 0] & 255) == 4)
        {
          if (isEntryLocked(offset, level, filter))
          {
            animationData[blockOffset] = (byte[][])null;
            configFlags[offset + 0] &= 255;
          }
          index++;
          blockOffset++;
        }
        else if ((configFlags[offset + 0] & 255) == 5)
        {
          if (isEntryLocked(offset, level, filter))
          {
            intBlocks[blockCount] = null;
            configFlags[offset + 0] &= 255;
          }
          index++;
          blockCount++;
        }
      }

      // Collects the released data before any new section is allocated.
      System.gc();
      dataCountB = dataCountC = blockIndex = blockOffset = blockCount = 0;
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
          dataCountB++;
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
          if      ((configFlags[offset + 0] & 255) == 2) dataCountC++;
          else if ((configFlags[offset + 0] & 255) == 3) blockIndex++;
          else if ((configFlags[offset + 0] & 255) == 4) blockOffset++;
          else if ((configFlags[offset + 0] & 255) == 5) blockCount++;
        }

        if (index >= configEntryCount) running = false;
      }

      if (index < configEntryCount) chunkIndex = index + 1;
      else
      {
        resetStreamState();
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
    // stored in configValues.
    if (isLast) size = configValues[configFlags[offset + 2] & 65535] - configFlags[offset + 3];
    else        size = configFlags[end * 4 + 3] - configFlags[offset + 3];

    try
    {
      // The resource is reopened only when the index changes, and the read position restarts at 0.
      if ((configFlags[offset + 2] & 65535) != currentPathIndex)
      {
        currentPathIndex = configFlags[offset + 2] & 65535;
        openResource("/" + configNames[currentPathIndex]);
        chunkSize = 0;
      }

      if ((configFlags[offset + 0] & 255) == 0)
      {
        if (sprites[dataCountB] != null) sprites[dataCountB] = null;

        sprites[dataCountB] = new Sprite();
        sprites[dataCountB].load(readBytes(configFlags[offset + 3], size), 0);

        for (int pos = 0; pos < sprites[dataCountB].imageCount; pos++)
        {
          if ((mask & 1 << pos) != 0) sprites[dataCountB].loadImage(pos, 0, -1, -1);
        }
        sprites[dataCountB].finishLoading();
      }
      else if ((configFlags[offset + 0] & 255) == 2)
      {
        byteTables[dataCountC] = readBytes(configFlags[offset + 3], size);
      }
      else if ((configFlags[offset + 0] & 255) == 3)
      {
        levelData2[blockIndex] = readBytes(configFlags[offset + 3], size);
      }
      else if ((configFlags[offset + 0] & 255) == 4)
      {
        int pos = 0;
        byte[] data = readBytes(configFlags[offset + 3], size);

        animationData[blockOffset] = new byte[data[pos++]][];

        for (int k = 0; k < animationData[blockOffset].length; k++)
        {
          // Each sub-array is preceded by a 2-byte big-endian length, so bytes 0x01 0x2C give 300.
          animationData[blockOffset][k] = new byte[(data[pos++] & 255) << 8 | data[pos++] & 255];
          System.arraycopy(data, pos, animationData[blockOffset][k], 0, animationData[blockOffset][k].length);
          pos += animationData[blockOffset][k].length;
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
        intBlocks[blockCount] = new int[count];

        for (int k = 0; k < count; k++)
        {
          intBlocks[blockCount][k] = data[pos++] & 255 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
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
   * Reads forward only from the current position in chunkSize. It skips up to position, so
   * requests within one resource must come in ascending offset order.
   */
  static final byte[] readBytes(int position, int count) throws Exception
  {
    int skip = position - chunkSize;

    if (skip > 0)
    {
      skipBytes(skip);
      chunkSize += skip;
    }

    byte[] buf = new byte[count];

    readFully(buf);
    chunkSize += count;
    return buf;
  }
}
