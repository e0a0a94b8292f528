import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/** Mini-game 3, the runner (state 8): free play, the challenge and the rules of its objects. */
public class RunnerTest {
  private Phone phone;

  @After
  public void stop() {
    if (phone != null) phone.stop();
  }

  private int[] s() { return phone.intArrayField("GameCanvas", "state"); }

  private int sub() { return phone.intField("GameCanvas", "screenState"); }

  /**
   * Plays until the result banner: with jump on, 5 is pressed when an obstacle is just ahead and
   * tapped while grabbed or on a platform (never at hearts). Calls seen.accept per frame.
   */
  private void run(boolean jump, java.util.function.Consumer<int[]> seen) throws Exception {
    assertTrue(phone.waitFor(() -> phone.state() == 8 && (sub() == 8 || sub() == 9), 60000));
    while (true) {
      int[] s = s();
      if (s == null || s.length != 447 || (sub() != 8 && sub() != 9)) return;
      if (seen != null) seen.accept(s);
      int near = s[20] >= 0 ? s[47 + s[20] + 50] : -1;
      if (jump && sub() == 9 && (s[6] == 1 && near != 5 && near != 6 && s[21] > 0 && s[21] < 30
          || s[6] == 5 || s[6] == 11)) {
        phone.press('5');
      } else {
        Thread.sleep(20);
      }
    }
  }

  /** Waits for the round screen's message after a free-play round and returns its text index. */
  private int roundMessage() {
    assertTrue(phone.waitFor(() -> phone.state() == 51 && sub() == 13, 60000));
    return phone.intField("GameCanvas", "messageIndex");
  }

  @Test
  public void jumpingOverEverythingWinsTheLevel() throws Exception {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(3, 0);
    run(true, null);
    assertEquals(5, s()[7]); // no heart lost
    assertTrue((Boolean) phone.get("GameCanvas", "gameWon"));
    int message = roundMessage(); // "Well done!" .. "Nice one!"
    assertTrue("message " + message, message >= 49 && message <= 51);
  }

  @Test
  public void fallingFiveTimesLosesTheLevel() throws Exception {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(3, 3); // level 4: obstacles, pits, a heart and a grab
    int[] seen = {5, 0, 0};
    run(false, s -> {
      if (s[7] > seen[0]) seen[1] = 1; // the heart gives one back
      seen[0] = s[7];
      if (s[6] == 5) seen[2] = 1; // grabbed; not tapping lets it hold on
      if (seen[2] == 1 && s[6] == 6) seen[2] = 2;
    });
    assertEquals(0, s()[7]);
    assertEquals(1, seen[1]);
    assertEquals(2, seen[2]);
    assertTrue((Boolean) phone.get("GameCanvas", "gameLost"));
    int message = roundMessage();
    assertTrue("message " + message, message >= 52 && message <= 54);
    assertTrue("one token gone", phone.waitFor(() -> phone.intField("GameCanvas", "litCount") == 2, 10000));
  }

  @Test
  public void challengeRunsEndlesslyAndKeepsTheBestDistance() throws Exception {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.keys("372372");
    phone.menuLive();
    phone.press(Phone.DOWN); // Challenge
    phone.press(Phone.FIRE);
    phone.waitState(72, 30000);
    phone.intArrayField("GameCanvas", "bestScores")[1] = 30; // a saved best of 30 M
    phone.press(Phone.DOWN); // the runner
    phone.press(Phone.FIRE);
    int[] most = new int[1];
    run(true, s -> {
      most[0] = Math.max(most[0], s[4]);
      if (s[4] > 3500) s[7] = 0; // the test stops after 350 M: hearts gone
    });
    assertEquals(9, phone.intField("GameCanvas", "gameLevel"));
    assertTrue("endless: " + most[0], most[0] > 3500); // past the length of any level row
    int metres = s()[4] / 10;
    assertTrue((Boolean) phone.get("GameCanvas", "gameWon")); // texts[46], new record
    assertEquals(metres, phone.intArrayField("GameCanvas", "bestScores")[1]);
    assertTrue(phone.waitFor(() -> sub() == 11, 30000)); // "Play again?" Yes
    phone.press(Phone.FIRE);
    run(false, s -> {
      if (s[4] > 2000) s[7] = 0; // falls, and the hearts are gone at 200 M: short of the record
    });
    assertTrue((Boolean) phone.get("GameCanvas", "gameLost"));
    assertEquals(metres, phone.intArrayField("GameCanvas", "bestScores")[1]);
    assertTrue(phone.waitFor(() -> sub() == 11, 30000)); // No: back to the challenge list
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitState(72, 30000);
  }

  @Test
  public void grabsFlipZonesAndHearts() throws Exception {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(3, 6); // level 7: a grab, a flip zone and one back, a heart refill
    boolean[] seen = new boolean[5];
    run(true, s -> {
      if (s[20] >= 0 && s[47 + s[20] + 50] == 6 && s[21] < 60 && !seen[4]) {
        seen[4] = true;
        s[7] = 2; // two hearts left when the refill comes
      }
      if (s[6] == 5 && sub() == 9) seen[0] = true; // grabbed: tapping 5 breaks free
      if (s[1] == 2) seen[1] = true; // the screen is mirrored
      if (seen[1] && s[1] == 0) seen[2] = true; // and back
      if (s[6] == 9 && s[22] == 0 && !seen[3]) {
        seen[3] = true;
        phone.screenshot(new File("target/screens/runner-flip.png")); // texts[173] overlay
      }
    });
    assertTrue("grab", seen[0]);
    assertTrue("flip", seen[1] && seen[2] && seen[3]);
    assertTrue("refill", seen[4]);
    assertEquals(5, s()[7]); // refilled, and the grab was broken without losing a heart
    assertTrue((Boolean) phone.get("GameCanvas", "gameWon"));
  }
}
