import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** Mini-game 5, the ball and keeper game (state 10), played with the keys 1..9. */
public class BallTest {
  private Phone phone;

  @After
  public void stop() {
    if (phone != null) phone.stop();
  }

  private int[] st() {
    return phone.intArrayField("GameCanvas", "state");
  }

  private int screen() {
    return phone.intField("GameCanvas", "screenState");
  }

  /**
   * Plays while the game runs: presses the marked player's key as the ball comes down onto him,
   * until `touches` touches are made or the round ends.
   */
  private void play(int touches) {
    long end = System.currentTimeMillis() + 240000;
    while (phone.state() == 10 && screen() < 10 && System.currentTimeMillis() < end) {
      int[] s = st();
      if (s == null || s[20] >= touches) break;
      int t = s[25], bx = s[3] >> 8, sx = s[52 + t * 7 + 3];
      if (screen() == 9 && s[0] == 0 && s[9] < 0 && s[6] < 75
          && Math.abs(bx - sx) < 15) {
        phone.press('1' + t);
      } else {
        phone.nextFrame(2000);
      }
    }
  }

  /** From the live main menu in cheat mode: a cup, events 0-2 starred, event k picked. */
  static void playCup(Phone phone, int k) {
    phone.keys("372372");
    phone.menuLive();
    phone.press(Phone.FIRE); // Tournament
    phone.waitState(59, 30000);
    phone.press(Phone.FIRE); // first cup
    phone.waitState(62, 30000);
    phone.waitFor(() -> {
      int[] map = phone.intArrayField("GameCanvas", "state");
      return map != null && map.length == 10 && map[2] == 4;
    }, 30000);
    phone.keys("*");
    phone.press(Phone.RIGHT);
    phone.keys("*");
    phone.press(Phone.RIGHT);
    phone.keys("*"); // events 0, 1 and 2 done: 3..6 open
    for (int i = 5; i <= k; i++) phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitState(5 + k, 60000);
    phone.waitFor(() -> phone.intField("GameCanvas", "screenState") == 9, 30000);
  }

  @Test
  public void winsFreePlayByKeepingTheBallUp() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(5, 0);
    int[] s = st();
    assertEquals("lives", 3, s[19]);
    assertEquals("target", 8, s[21]);
    int playing = s[38]; // a player who joins takes a free place, whatever the places in play
    s[38] = 0xbb;
    assertTrue(Arrays.asList(2, 6, 8).contains(phone.call("GameCanvas", "pickNewSlot")));
    s[38] = 0xba;
    assertTrue(Arrays.asList(0, 2, 6, 8).contains(phone.call("GameCanvas", "pickNewSlot")));
    s[38] = playing;
    phone.waitFor(() -> st()[0] == 0 && st()[9] > 0, 30000); // served: the ball goes up
    int t = st()[25];
    phone.press('1' + t); // too early: his swing is over before the ball comes down
    phone.waitFor(() -> st()[9] < 0 && st()[6] < 100, 30000);
    phone.press(t == 4 ? '4' : '5'); // another player's key as the ball comes down
    assertEquals("no touch yet", 0, st()[20]);
    play(1);
    s = st();
    assertEquals("touched", 1, s[20]);
    assertEquals("a touch speeds the ball up", s[35] + 40, s[1]);
    play(3);
    s = st();
    assertEquals("three touches", 3, s[20]);
    assertEquals("no life lost", 3, s[19]);
    phone.screenshot(new File("target/screens/ball-play.png"));
    play(8);
    assertEquals(8, st()[20]);
    phone.waitFor(() -> screen() == 10, 30000); // the ball flies off the top
    assertTrue("won", (Boolean) phone.get("GameCanvas", "gameWon"));
    phone.waitState(51, 60000); // the round screen
  }

  @Test
  public void losesInCupModeWhenTheBallDrops() {
    phone = Phone.start();
    phone.toMainMenu(false);
    playCup(phone, 5);
    phone.waitFor(() -> st()[0] == 0, 30000);
    phone.waitFor(() -> st()[19] == 2, 30000);
    assertEquals("a miss costs a life, no touch", 0, st()[20]);
    phone.screenshot(new File("target/screens/ball-miss.png"));
    phone.waitFor(() -> screen() == 10, 120000); // no key pressed: every ball drops
    assertEquals("no lives left", 0, st()[19]);
    assertTrue("lost", (Boolean) phone.get("GameCanvas", "gameLost"));
    phone.waitState(51, 60000);
  }

  @Test
  public void challengeCountsTouchesAgainstTheBest() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.keys("372372");
    phone.menuLive();
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE); // Challenge
    phone.waitState(72, 30000);
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE); // the ball game, endless at level 9
    phone.waitState(10, 60000);
    phone.waitFor(() -> screen() == 9 && st()[0] == 0, 60000);
    assertEquals(9, phone.intField("GameCanvas", "gameLevel"));
    play(22);
    int touches = st()[20];
    phone.waitFor(() -> screen() == 10, 120000);
    phone.waitFor(() -> screen() == 11, 60000);
    assertEquals("play again?", 11, screen());
    assertEquals(22, touches);
    assertEquals("new best", touches, phone.intArrayField("GameCanvas", "bestScores")[2]);
    assertTrue((Boolean) phone.get("GameCanvas", "gameWon"));
    phone.screenshot(new File("target/screens/ball-record.png"));
  }
}
