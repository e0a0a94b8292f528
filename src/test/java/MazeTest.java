import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** Mini-game 2, the maze (state 7), played with 2/8/4/6: a win, a loss, pads and power items. */
public class MazeTest {
  private Phone phone;

  @After
  public void stop() {
    if (phone != null) phone.stop();
  }

  private int[] s() { // a copy of the maze state, taken between two game ticks
    return phone.onEventThread(() -> {
      int[] s = phone.intArrayField("GameCanvas", "state");
      return s == null ? new int[0] : s.clone();
    });
  }

  private static int p(int[] s) { // offset of the player's actor record
    return 966 + s[34] * 8;
  }

  private void shot(String name) {
    phone.screenshot(new File("target/screens/maze-" + name + ".png"));
  }

  /**
   * Steers with the keys toward the nearest tile the goal accepts (breadth-first over the open
   * tiles of the map, around the chasers unless powered, and around the pads), until done holds.
   */
  private int[] steer(Function<int[], IntPredicate> goal, Predicate<int[]> done, long ms) {
    long end = System.currentTimeMillis() + ms;
    int[] s = s();
    while (s.length == 1070 && !done.test(s) && System.currentTimeMillis() < end) {
      int dir = route(s, goal.apply(s));
      if (dir != 0 && s[10] != dir && (s[10] != 0 || s[p(s) + 3] != dir)) {
        phone.press(" 28 4   6".charAt(dir));
      } else {
        phone.nextFrame(2000);
      }
      s = s();
    }
    return s;
  }

  /** The direction bit to request for the next tile centre the player reaches (0: none). */
  private int route(int[] s, IntPredicate goalTile) {
    byte[] map = ((byte[][]) phone.get("GameCanvas", "mazeMap"))[0];
    int w = map[2], h = map[3], t = s[1], p = p(s), x = s[p + 4], y = s[p + 5], d = s[p + 3];
    int tx = x / t + (d == 8 && x % t > t / 2 ? 1 : d == 4 && x % t < t / 2 ? -1 : 0);
    int ty = y / t + (d == 2 && y % t > t / 2 ? 1 : d == 1 && y % t < t / 2 ? -1 : 0);
    boolean[] avoid = new boolean[w * h];
    for (int j = 0; j < 4; j++) { // the pads
      if ((s[37] >> j & 1) != 0) avoid[s[951 + j * 2] / t * w + s[950 + j * 2] / t] = true;
    }
    for (int i = 0; i < 13 && s[p + 1] != 4; i++) { // the chasers and the tiles next to them
      int a = 966 + i * 8;
      if (s[a] != 4 || s[a + 1] < 2 || s[a + 1] > 4) continue;
      for (int k = 0; k < 5; k++) {
        int ax = s[a + 4] / t + (k == 1 ? 1 : k == 2 ? -1 : 0);
        int ay = s[a + 5] / t + (k == 3 ? 1 : k == 4 ? -1 : 0);
        if (ax >= 0 && ay >= 0 && ax < w && ay < h) avoid[ay * w + ax] = true;
      }
    }
    for (int pass = 0; pass < 2; pass++) {
      int[] first = new int[w * h];
      ArrayDeque<Integer> todo = new ArrayDeque<>();
      todo.add(ty * w + tx);
      first[ty * w + tx] = -1;
      while (!todo.isEmpty()) {
        int c = todo.poll();
        if (c != ty * w + tx && goalTile.test(c)) return first[c];
        for (int bit = 1; bit <= 8; bit <<= 1) {
          int nx = c % w + (bit == 8 ? 1 : bit == 4 ? -1 : 0);
          int ny = c / w + (bit == 2 ? 1 : bit == 1 ? -1 : 0);
          int n = ny * w + nx;
          if (map[4 + n] < 0 && first[n] == 0 && (pass == 1 || !avoid[n] || goalTile.test(n))) {
            first[n] = first[c] == -1 ? bit : first[c];
            todo.add(n);
          }
        }
      }
    }
    return 0;
  }

  private IntPredicate dots(int[] s) { // tiles holding a dot not yet eaten
    int w = ((byte[][]) phone.get("GameCanvas", "mazeMap"))[0][2];
    return c -> {
      for (int j = 0; j < s[11]; j++) {
        if (s[44 + j * 3] == 0 && s[46 + j * 3] / s[1] * w + s[45 + j * 3] / s[1] == c) return true;
      }
      return false;
    };
  }

  private IntPredicate actors(int[] s, int type, int status) { // tiles of such actors
    int w = ((byte[][]) phone.get("GameCanvas", "mazeMap"))[0][2];
    return c -> {
      for (int a = 966; a < 1070; a += 8) {
        if (s[a] == type && s[a + 1] == status && s[a + 5] / s[1] * w + s[a + 4] / s[1] == c) return true;
      }
      return false;
    };
  }

  private boolean anyActor(int[] s, int type, int status) {
    for (int a = 966; a < 1070; a += 8) if (s[a] == type && s[a + 1] == status) return true;
    return false;
  }

  @Test
  public void winsFreePlayByEatingEveryDot() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(2, 0);
    int[] s = s();
    assertEquals("HUD total: the open tiles less start, entries, pads, power items", 47, s[11]);
    s = steer(this::dots, t -> t[0] == 2, 180000);
    shot("won");
    assertEquals("the round ends when the HUD shows eaten == total", s[11], s[12]);
    assertTrue(s[27] >= 1);
    phone.waitState(51, 30000); // back on the round screen with a win
    assertTrue(phone.get("GameCanvas", "gameWon").equals(true));
    phone.waitFor(() -> false, 3000);
    shot("round");
  }

  @Test
  public void losesCupRoundToTheChasers() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.keys("372372");
    phone.menuLive();
    phone.press(Phone.FIRE); // Tournament
    phone.waitState(59, 30000);
    phone.press(Phone.FIRE); // the first cup
    phone.waitState(62, 30000);
    BooleanSupplier mapLive = () -> {
      int[] map = phone.intArrayField("GameCanvas", "state");
      return map != null && map.length == 10 && map[2] == 4;
    };
    phone.waitFor(mapLive, 30000);
    phone.press('*'); // cheat: event 0 gets 5 stars, which opens events 1 and 2
    phone.waitFor(mapLive, 30000);
    phone.press(Phone.RIGHT);
    phone.press(Phone.RIGHT);
    phone.press(Phone.FIRE);
    phone.waitState(51, 30000); // the round screen, then the loading screen of the game
    phone.waitFor(() -> phone.state() == 0 && phone.intField("GameCanvas", "loadingTicks") < 10,
        30000);
    phone.waitFor(() -> phone.intField("GameCanvas", "loadingTicks") > 20, 30000);
    shot("loading"); // the mode, the game's name and its rules
    assertTrue(phone.get("GameCanvas", "loadByLevel").equals(true));
    String[] texts = (String[]) phone.get("GameCanvas", "texts");
    assertEquals(0, phone.intField("GameCanvas", "gameMode"));
    assertEquals("Maze Chase", texts[79 + phone.intField("GameCanvas", "selectedGame")]);
    assertTrue(texts[97 + phone.intField("GameCanvas", "selectedGame")].contains("3 lives"));
    phone.waitState(7, 30000);
    phone.waitFor(() -> phone.intField("GameCanvas", "screenState") == 9, 30000);
    phone.press('4'); // one step left, then the chasers come
    int[] s = s();
    for (int lives = 3; lives > 0; lives--) {
      s = steer(t -> c -> false, t -> t[p(t) + 1] == 8, 120000);
      assertEquals("caught with " + lives + " lives", lives, s[27]);
      shot("caught" + lives);
      s = steer(t -> c -> false, t -> t[p(t) + 1] != 8 && !anyActor(t, 4, 4) || t[0] == 3, 30000);
      assertEquals("a catch costs one life, also once the chaser's catch has ended", lives - 1, s[27]);
    }
    assertEquals("no lives left: the round is lost", 3, s[0]);
    phone.waitState(51, 30000);
    assertTrue(phone.get("GameCanvas", "gameLost").equals(true));
    phone.waitFor(() -> false, 3000);
    shot("lost");
  }

  @Test
  public void padsAndPowerItems() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(2, 3);
    int[] s = s();
    int[] left = new int[192]; // the background's first pixel column holds the walls' colour
    phone.onEventThread(() -> {
      ((Image) phone.get("GameCanvas", "bgImage")).getRGB(left, 0, 1, 0, 0, 1, 192);
      return null;
    });
    for (int c : left) assertEquals(0xff2848c8, c);
    int padX = s[952], padY = s[953]; // the second pad
    IntPredicate pad0 = c -> c == s[951] / s[1] * s[3] + s[950] / s[1];
    int[] t = steer(u -> pad0, u -> u[p(u) + 1] == 7, 60000); // onto the first pad
    assertTrue("teleported to the other pad", phone.waitFor(() -> {
      int[] u = s();
      return u[p(u) + 1] == 7 && u[p(u) + 4] == padX && u[p(u) + 5] == padY;
    }, 5000));
    t = steer(u -> c -> false, u -> u[p(u) + 1] != 7, 5000);
    t = steer(u -> c -> false, u -> Math.abs(u[p(u) + 4] - padX) + Math.abs(u[p(u) + 5] - padY) > 16, 5000);
    assertEquals("walks off the pad it came to, not sent back", 2, t[p(t) + 1]);

    t = steer(u -> actors(u, 3, 2), u -> u[p(u) + 1] == 4, 60000); // a power item
    assertTrue(t[13] > 100);
    int lives = t[27];
    t = steer(u -> actors(u, 4, 2), u -> anyActor(u, 4, 5) || u[p(u) + 1] != 4, 30000);
    assertTrue("a chaser touched while powered is knocked away", anyActor(t, 4, 5));
    assertEquals(lives, t[27]);
    shot("knock");
    t = steer(u -> c -> false, u -> !anyActor(u, 4, 5), 10000);
    assertTrue("it waits to come in again", anyActor(t, 4, 1));

    // the level anew with its first power item unused: the second one stands on its own tile
    byte[] d = ((byte[][]) phone.get("GameCanvas", "gameTables"))[5];
    d[30 + 46 * 3] = -1;
    phone.call("GameCanvas", "runMazeGame", 0);
    int[] u = s();
    int items = 0;
    for (int a = 966; a < 1070; a += 8) {
      if (u[a] != 3) continue;
      items++;
      assertArrayEquals(new int[] {8 + 16 * d[31 + 3 + 46 * 3], 8 + 16 * d[32 + 3 + 46 * 3]},
          new int[] {u[a + 4], u[a + 5]});
    }
    assertEquals(1, items);
  }
}
