import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Mini-game 1, the downhill track (state 6): free play, the challenge and its scoring rules. */
public class DownhillTest {
  private Phone phone;

  @After
  public void stop() {
    if (phone != null) phone.stop();
  }

  private int[] s() { return phone.intArrayField("GameCanvas", "state"); }

  private int sub() { return phone.intField("GameCanvas", "screenState"); }

  /** Left wall x of the track at row y (the segment ring at 71..110). */
  private static int wall(int[] s, int y) {
    for (int i = 71; i < 111; i += 4) {
      int next = i == 107 ? 71 : i + 4;
      if (y >= s[i + 3] && y < s[next + 3]) return s[i + 2] + (y - s[i + 3]) * (s[i] - 1) * 20 / 60;
    }
    return 0;
  }

  /**
   * Rolls until the result banner, holding 4 or 6: toward the nearest enemy below, around rocks
   * and off the walls (steer), or always 4 (into the left wall). seen runs once per frame.
   */
  private void roll(boolean steer, java.util.function.Consumer<int[]> seen) throws Exception {
    assertTrue(phone.waitFor(() -> phone.state() == 6 && sub() == 9, 60000));
    int held = 0;
    while (true) {
      int[] s = s();
      if (s == null || s.length != 591 || sub() != 9) break;
      if (seen != null) seen.accept(s);
      int r = new int[] {17, 25, 34}[s[11]], left = wall(s, s[15] + 30);
      int target = left + s[6] / 2, best = 999;
      for (int i = 111; i < 551; i += 11) { // the nearest live enemy below
        int dy = s[i + 7] - s[15];
        if (s[i] >= 1 && s[i] <= 3 && s[i + 1] == 0 && dy > -10 && dy < best) {
          best = dy;
          target = s[i + 6];
        }
      }
      for (int i = 111; i < 551; i += 11) { // then around the rocks on the way
        int dy = s[i + 7] - s[15];
        if (s[i] >= 1 && s[i] <= 3 && s[i + 1] == 1 && dy > -20 && dy < 100 && Math.abs(s[i + 6] - target) < r + 22)
          target = s[i + 6] > left + s[6] / 2 ? s[i + 6] - r - 24 : s[i + 6] + r + 24;
      }
      target = Math.max(left + r + 12, Math.min(left + s[6] - r - 12, target));
      int want = !steer ? '4' : s[14] < target - 6 ? '6' : s[14] > target + 6 ? '4' : 0;
      if (want != held && held != 0) phone.release(held);
      if (want != held && want != 0) phone.hold(want);
      held = want;
      Thread.sleep(20);
    }
    if (held != 0) phone.release(held);
  }

  @Test
  public void steeringIntoThingsReachesTheGoalAtTheBottom() throws Exception {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(1, 0);
    for (int round = 0; ; round++) { // a lost round is played again while tokens are left
      int[] end = new int[2];
      roll(true, s -> {
        end[0] = s[10];
        end[1] = s[15] - s[7];
      });
      assertTrue(phone.waitFor(() -> phone.state() == 51 && sub() == 13, 60000));
      int message = phone.intField("GameCanvas", "messageIndex");
      if (message >= 49 && message <= 51) { // won: passed the bottom with the goal score
        assertTrue("score " + end[0], end[0] >= 20);
        assertTrue("bottom " + end[1], end[1] > 0);
        return;
      }
      assertTrue("message " + message + " in round " + round, round < 2 && message >= 52);
    }
  }

  @Test
  public void rollingIntoTheWallLosesTheFiveIcons() throws Exception {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(1, 0);
    roll(false, null);
    assertEquals(0, s()[40]);
    assertTrue((Boolean) phone.get("GameCanvas", "gameLost"));
    assertTrue(phone.waitFor(() -> phone.state() == 51 && sub() == 13, 60000));
    int message = phone.intField("GameCanvas", "messageIndex");
    assertTrue("message " + message, message >= 52 && message <= 54);
    assertTrue("one token gone", phone.waitFor(() -> phone.intField("GameCanvas", "litCount") == 2, 10000));
  }

  @Test
  public void challengeTrackHasNoEndAndKeepsTheBestScore() throws Exception {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.keys("372372");
    phone.menuLive();
    phone.press(Phone.DOWN); // Challenge
    phone.press(Phone.FIRE);
    phone.waitState(72, 30000);
    int[] best = phone.intArrayField("GameCanvas", "bestScores");
    best[0] = 1; // a saved best of 1 point
    phone.press(Phone.FIRE); // the downhill track
    int[] deepest = new int[1];
    roll(true, s -> {
      deepest[0] = Math.max(deepest[0], s[15] - s[7]);
      if (deepest[0] < 300) s[40] = 5; // the test keeps the icons until 300 px past a level's end
    });
    assertEquals(9, phone.intField("GameCanvas", "gameLevel"));
    assertTrue("endless: " + deepest[0], deepest[0] >= 300);
    int score = s()[10];
    assertEquals(score > 1, phone.get("GameCanvas", "gameWon")); // texts[46], new record
    assertEquals(Math.max(1, score), best[0]);
    assertTrue(phone.waitFor(() -> sub() == 11, 30000)); // "Play again?" Yes
    phone.press(Phone.FIRE);
    roll(false, null);
    int again = s()[10], record = Math.max(1, score);
    assertEquals(again > record, phone.get("GameCanvas", "gameWon"));
    assertEquals(Math.max(record, again), best[0]);
    assertTrue(phone.waitFor(() -> sub() == 11, 30000)); // No: back to the challenge list
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitState(72, 30000);
  }

  @Test
  public void scoreGrowthIconsWallsAndTheEndTest() throws Exception {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(1, 0); // level 1: sizes at 30 and 60 points, goal 20
    phone.press(Phone.SOFT_LEFT); // paused: the rules are driven directly below
    assertTrue(phone.waitFor(() -> sub() == 17, 5000));
    int[] s = s();
    s[10] = 0;
    phone.call("GameCanvas", "changeTrackScore", true, 25);
    assertEquals(25, s[10]);
    assertEquals(0, s[11]);
    phone.call("GameCanvas", "changeTrackScore", true, 5); // 30: the middle size
    assertEquals(1, s[11]);
    phone.call("GameCanvas", "changeTrackScore", true, 40); // 70: the largest size
    assertEquals(2, s[11]);
    phone.call("GameCanvas", "changeTrackScore", false, 0); // a hole: 80% of the score, shown as -14
    assertEquals(56, s[10]);
    assertEquals(-14, s[4]);
    assertEquals(1, s[11]);

    s[14] = wall(s, s[15]) - 50; // into the left wall: one icon, then a 25-tick grace
    phone.call("GameCanvas", "checkWallHit");
    assertEquals(4, s[40]);
    assertTrue(s[14] > wall(s, s[15]));
    s[14] = wall(s, s[15]) + s[6] + 50; // the right wall within the grace costs nothing
    phone.call("GameCanvas", "checkWallHit");
    assertEquals(4, s[40]);

    s[40] = 1; // the last icon: the ball dances (3), then the round is lost
    phone.call("GameCanvas", "loseIcon", false);
    assertEquals(0, s[40]);
    assertEquals(3, s[0]);

    s[0] = 1; // below the screen with the goal score: won (2); one short: lost (5)
    s[10] = s[23];
    s[15] = s[2] + 204 + 4 * 25 + 1;
    phone.call("GameCanvas", "applyPhysics");
    assertEquals(2, s[0]);
    s[0] = 1;
    s[10] = s[23] - 1;
    phone.call("GameCanvas", "applyPhysics");
    assertEquals(5, s[0]);
  }
}
