/*
 * Plays the lane mini-game (state 11) on the emulated phone and checks its results by reading
 * GameCanvas statics through reflection. The st and units helpers read the live state array and
 * the units table. nextKey works out which of the five keys a character on screen expects. serve
 * either presses that key or waits a frame, repeating until a served count is reached, the state
 * or screen changes, or four minutes pass. The tests cover a cup win, a free-play loss with one
 * scripted wrong key and a forced Continue, and a challenge round held against a stored best
 * score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/** Mini-game 6, the lane and key-sequence game (state 11): up/down/left/right/fire sequences. */
public class LanesTest {
  /**
   * Maps a key index from the units table (0 to 4) to the emulator's key code, so a stored 2 is
   * pressed as LEFT.
   */
  private static final int[] KEY = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE};
  private Phone phone;

  @After
  public void stop() {
    if (phone != null) phone.stop();
  }

  private int[] st() {
    return phone.intArrayField("GameCanvas", "state");
  }

  private short[][] units() {
    return (short[][]) phone.get("GameCanvas", "units");
  }

  private int screen() {
    return phone.intField("GameCanvas", "screenState");
  }

  /** The key a character on screen waits for: the next of the picked one, or a first key. */
  private int nextKey() {
    int[] s = st();
    short[][] u = units();
    // If a unit is picked (s[1] >= 0) and its column 0 is 1, the expected key sits at column 8
    // plus the progress s[2]; with s[2] = 1 it reads column 9.
    if (s[1] >= 0 && u[s[1]][0] == 1) return u[s[1]][8 + s[2]];
    // Only when nothing is picked (s[1] == -1): the first of the six units with column 0 at 0, a
    // non-negative first key and column 5 strictly between 10 and 166 gives its first key.
    for (int i = 0; s[1] == -1 && i < 6; i++) {
      if (u[i][0] == 0 && u[i][8] >= 0 && u[i][5] > 10 && u[i][5] < 166) return u[i][8];
    }
    return -1;
  }

  /** Types the shown keys until `served` characters are served or the round ends. */
  private void serve(int served) {
    // A 240 s cap, so a stalled round ends the loop instead of hanging the test.
    long end = System.currentTimeMillis() + 240000;
    while (phone.state() == 11 && screen() < 10 && System.currentTimeMillis() < end) {
      int[] s = st();
      if (s == null || s[33] >= served) break;
      // Keys are looked up only on screenState 9 with s[0] at 1; otherwise, or when nextKey gives
      // -1, the loop waits up to 2 s for one painted frame.
      int key = screen() == 9 && s[0] == 1 ? nextKey() : -1;
      if (key >= 0) {
        phone.press(KEY[key]);
      } else {
        phone.nextFrame(2000);
      }
    }
  }

  @Test
  public void winsInCupModeByTypingTheKeys() {
    phone = Phone.start();
    phone.toMainMenu(false);
    BallTest.playCup(phone, 6);
    int[] s = st();
    assertEquals("quota", 10, s[22]);
    serve(1);
    s = st();
    assertEquals("one served", 1, s[33]);
    assertEquals("the bar refills, capped at full", 100, s[13]);
    phone.screenshot(new File("target/screens/lanes-play.png"));
    serve(99);
    assertTrue("won", (Boolean) phone.get("GameCanvas", "gameWon"));
    assertEquals(10, st()[21]);
    phone.waitState(51, 60000);
  }

  @Test
  public void losesInFreePlayWhenTheBarRunsOut() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(6, 6); // three lanes
    phone.waitFor(() -> nextKey() >= 0, 30000);
    int unit = -1;
    // The last unit whose column 0 is 0 becomes the one to pick; pressing its first key selects
    // it.
    for (int i = 0; i < 6; i++) if (units()[i][0] == 0) unit = i;
    phone.press(KEY[units()[unit][8]]); // picked
    assertEquals(unit, st()[1]);
    int bar = st()[13];
    // Adding 1 modulo 5 always differs from the expected second key and stays inside KEY; an
    // expected 4 becomes 0.
    int wrong = (units()[unit][9] + 1) % 5;
    phone.press(KEY[wrong]);
    assertEquals("a wrong key shows the miss", 3, units()[unit][0]);
    int lost = bar - st()[13];
    assertTrue("a wrong key drains 10: " + lost, lost == 10 || lost == 11);
    phone.screenshot(new File("target/screens/lanes-wrong.png"));
    phone.waitFor(() -> screen() == 10, 120000); // no more keys: the bar runs out
    assertFalse("quota not reached", st()[21] >= st()[22]);
    assertTrue("lost", (Boolean) phone.get("GameCanvas", "gameLost"));
    phone.waitState(51, 60000);
    phone.waitState(11, 60000); // the level again: the bar runs out after the last one entered
    phone.waitFor(() -> screen() == 9 && st()[0] == 1, 30000);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor(() -> screen() == 17, 5000);
    // Writes into the live state array: the count s[21] is set to the quota s[22] and s[13] and
    // s[24] to zero, so the check after Continue is of a loss even with the quota met.
    int[] s = st();
    s[21] = s[22];
    s[13] = s[24] = 0;
    phone.press(Phone.FIRE); // Continue
    phone.waitFor(() -> screen() == 10, 10000);
    assertTrue("lost", (Boolean) phone.get("GameCanvas", "gameLost"));
  }

  @Test
  public void challengeCountsServedAgainstTheBest() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.keys("372372");
    phone.menuLive();
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE); // Challenge
    phone.waitState(72, 30000);
    for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
    phone.press(Phone.FIRE); // the lane game, endless
    phone.waitState(11, 60000);
    phone.waitFor(() -> screen() == 9, 60000);
    serve(11);
    assertEquals("the second stage after the first quota", 3, st()[32]);
    phone.waitFor(() -> screen() == 10, 120000); // the bar runs out
    assertEquals(11, st()[33]);
    assertFalse("no record", (Boolean) phone.get("GameCanvas", "gameWon"));
    assertEquals(80, phone.intArrayField("GameCanvas", "bestScores")[3]);
    phone.waitFor(() -> screen() == 11, 30000); // play again? Yes
    phone.screenshot(new File("target/screens/lanes-again.png"));
    phone.press(Phone.FIRE);
    // A fresh round shows as screen 9 with both s[33] and s[32] back at 0.
    phone.waitFor(() -> screen() == 9 && st()[33] == 0 && st()[32] == 0, 30000);
    assertEquals(11, phone.state());
    assertEquals(0, st()[33]);
  }
}
