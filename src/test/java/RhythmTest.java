import static org.junit.Assert.*;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/** Mini-game 0, the rhythm game (state 5): notes are hit with the key they show in the zone. */
public class RhythmTest {
  static final int[] KEYS = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE};
  private Phone phone;
  private boolean boosted;

  @After
  public void stop() {
    if (phone != null) phone.stop();
  }

  private int[] st() {
    return phone.intArrayField("GameCanvas", "state");
  }

  private int ss() {
    return phone.intField("GameCanvas", "screenState");
  }

  private void shot(String name) {
    phone.screenshot(new File("target/screens/rhythm_" + name + ".png"));
  }

  /** Plays to the result: with hit, presses each note's key in the zone (held for long notes) and 0 when boost is full. */
  private void play(boolean hit) {
    while (ss() == 9 && phone.state() == 5) {
      int[] s = st();
      if (s == null || s.length != 164 || !hit) continue;
      if (s[4] == 100 && s[22] == 0) {
        phone.press('0');
        boosted |= phone.waitFor(() -> st() != null && st()[22] == 1, 1000);
      }
      for (int j = 0; j < 12; j++) {
        int b = 68 + 8 * j, key = KEYS[s[b + 7]];
        if (s[b] != 1 || Math.abs(s[b + 3]) > 10) continue;
        if (s[b + 6] == -1) phone.press(key);
        else { // a long note: held until its tail has passed
          phone.hold(key);
          phone.waitFor(() -> st() == null || st()[b] != 1 && st()[b] != 3, 5000);
          phone.release(key);
        }
      }
    }
  }

  @Test(timeout = 240000)
  public void cupWinByHittingTheShownKeys() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.press(Phone.FIRE); // Tournament
    phone.waitState(59, 20000);
    phone.press(Phone.FIRE); // first cup
    phone.waitState(62, 30000);
    phone.waitFor(() -> st() != null && st().length == 10 && st()[2] == 4, 30000);
    phone.press(Phone.FIRE); // the rhythm event under the cursor
    phone.waitState(51, 20000);
    phone.waitState(0, 30000); // loading screen: mode, name and rules
    phone.waitFor(() -> phone.intField("GameCanvas", "loadingTicks") > 25
        && phone.intField("GameCanvas", "loadingTicks") < 29, 10000);
    shot("loading");
    String[] texts = (String[]) phone.get("GameCanvas", "texts");
    int k = phone.intField("GameCanvas", "selectedGame");
    assertEquals(0, k);
    assertEquals(0, phone.intField("GameCanvas", "gameMode"));
    assertEquals("Rhythm Stage", texts[79 + k]);
    assertTrue(texts[97 + k].contains("0"));
    phone.waitState(5, 30000);
    phone.waitFor(() -> ss() == 9, 30000);
    play(true);
    shot("won");
    int[] s = st();
    assertEquals("won", 1, s[0]);
    assertTrue(s[1] >= s[16] && s[36] > 0);
    assertTrue("boost started with 0", boosted);
    phone.waitState(51, 20000);
    assertEquals(true, phone.get("GameCanvas", "gameWon"));
  }

  @Test(timeout = 240000)
  public void freePlayLostWhenHealthRunsOut() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(0, 0);
    play(false); // every note passes: a miss each
    int[] s = st();
    assertEquals("lost", 2, s[0]);
    assertTrue(s[36] <= 0 && s[1] == 0);
    phone.waitState(51, 20000);
    assertEquals(true, phone.get("GameCanvas", "gameLost"));
    phone.waitState(0, 30000); // a light less, the level again: loading screen in free play
    phone.waitFor(() -> phone.intField("GameCanvas", "loadingTicks") > 25
        && phone.intField("GameCanvas", "loadingTicks") < 29, 10000);
    shot("loading_free");
    assertArrayEquals(new int[] {1, 0, 2}, new int[] {phone.intField("GameCanvas", "gameMode"),
        phone.intField("GameCanvas", "selectedGame"), phone.intField("GameCanvas", "litCount")});
  }

  /** Scoring, multiplier, health, boost and the end test, on a paused game. */
  @Test
  public void scoringHealthBoostAndResult() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(0, 0);
    phone.press(Phone.SOFT_LEFT); // pause: the notes stop
    phone.waitFor(() -> ss() == 17, 5000);
    int[] s = st();
    assertEquals(50, s[36]);
    assertEquals(100, s[16]);
    // hits: 10 x multiplier; combo 4 doubles, combo 8 quadruples, boost doubles again
    assertEquals(0, phone.call("GameCanvas", "comboBonus", 3));
    assertEquals(2, phone.call("GameCanvas", "comboBonus", 4));
    assertEquals(4, phone.call("GameCanvas", "comboBonus", 12));
    assertEquals(1, phone.call("GameCanvas", "getScoreMultiplier", 0));
    s[2] = 3;
    s[3] = 0;
    s[1] = 0;
    s[36] = 97;
    s[4] = 95;
    phone.call("GameCanvas", "onHitResult", true);
    assertArrayEquals(new int[] {10, 4, 100, 100}, new int[] {s[1], s[2], s[36], s[4]});
    s[3] = 4;
    phone.call("GameCanvas", "onHitResult", true);
    assertEquals(50, s[1]);
    // a miss breaks the combo and costs health, except in boost
    phone.call("GameCanvas", "onHitResult", false);
    assertArrayEquals(new int[] {0, 90}, new int[] {s[2], s[36]});
    s[22] = 1;
    s[4] = 40;
    assertEquals(8, phone.call("GameCanvas", "comboBonus", 8));
    phone.call("GameCanvas", "onHitResult", false);
    phone.call("GameCanvas", "onHitResult", true);
    assertArrayEquals(new int[] {90 + 5, 40}, new int[] {s[36], s[4]});
    // the end: won only with health left and the score at the target
    s[1] = 100;
    phone.call("GameCanvas", "runRhythmGame", 8);
    assertEquals(true, phone.get("GameCanvas", "gameWon"));
    phone.set("GameCanvas", "gameWon", false);
    s[1] = 99;
    phone.call("GameCanvas", "runRhythmGame", 8);
    assertEquals(true, phone.get("GameCanvas", "gameLost"));
    phone.set("GameCanvas", "gameLost", false);
    // a held long note whose tail is already at the zone (length 95..134) completes
    phone.press(Phone.FIRE); // Resume
    phone.waitFor(() -> ss() == 9, 5000);
    int b = phone.onEventThread(() -> {
      int j = 68;
      while (s[j] != 0) j += 8;
      s[j] = 3;
      s[j + 3] = s[j + 5] = 0;
      s[j + 7] = 4;
      phone.gameClass("GameCanvas").getField("keysDown").setInt(null, 0x40020); // its key held
      return j;
    });
    assertTrue("the long note completes", phone.waitFor(() -> s[b] == 0, 2000));
    phone.set("GameCanvas", "keysDown", 0);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(() -> ss() == 17, 5000);
    s[1] = 99;
    s[22] = 0;
    s[40] = 1; // as after the last note: the level ends on the next tick, 1 point short
    phone.press(Phone.FIRE); // Resume
    phone.waitFor(() -> ss() == 10, 5000);
    assertArrayEquals(new int[] {2, 10, 99}, new int[] {s[0], ss(), s[1]});
    assertTrue(s[36] > 0);
    phone.waitState(51, 20000);
    assertEquals(true, phone.get("GameCanvas", "gameLost"));
  }
}
