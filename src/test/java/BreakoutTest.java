import static org.junit.Assert.*;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/** Mini-game 4, the breakout game (state 9): 4/6 move the paddle, 5 launches the ball. */
public class BreakoutTest {
  private Phone phone;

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
    phone.screenshot(new File("target/screens/breakout_" + name + ".png"));
  }

  /** Plays to the result: launches a resting ball with 5, then keeps the paddle under the ball (or away from it). */
  private void play(boolean follow) {
    int held = 0;
    while (phone.state() == 9 && ss() == 9) {
      int[] s = st();
      if (s == null || s.length != 617) continue;
      int d = s[15] - (s[26] + 22);
      boolean resting = s[1] == 0 && s[19] == 0;
      int want = resting ? 0 : follow ? (d < -6 ? Phone.LEFT : d > 6 ? Phone.RIGHT : 0)
          : s[15] > 88 ? Phone.LEFT : Phone.RIGHT;
      if (want != held) {
        if (held != 0) phone.release(held);
        if (want != 0) phone.hold(want);
        held = want;
      }
      if (resting) phone.press(Phone.FIRE);
      else phone.nextFrame(1000);
    }
    if (held != 0) phone.release(held);
  }

  @Test(timeout = 240000)
  public void freePlayWinByBreakingEveryBrick() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(4, 0);
    assertArrayEquals("the launch bubble", new int[] {168, -1}, new int[] {st()[62], st()[63]});
    play(true);
    shot("won");
    int[] s = st();
    assertEquals("no brick left", 0, s[40]);
    assertTrue(s[20] > 0);
    phone.waitState(51, 20000);
    assertEquals(true, phone.get("GameCanvas", "gameWon"));
    phone.waitState(0, 30000); // the next level: loading screen in free play
    phone.waitFor(() -> phone.intField("GameCanvas", "loadingTicks") > 25
        && phone.intField("GameCanvas", "loadingTicks") < 29, 10000);
    shot("loading_free");
    assertArrayEquals(new int[] {1, 4, 1}, new int[] {phone.intField("GameCanvas", "gameMode"),
        phone.intField("GameCanvas", "selectedGame"), phone.intField("GameCanvas", "gameLevel")});
  }

  @Test(timeout = 240000)
  public void cupLossWhenTheLastBallDrops() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.keys("372372"); // cheat mode: '*' on the map stars the event under the cursor
    phone.menuLive();
    phone.press(Phone.FIRE); // Tournament
    phone.waitState(59, 20000);
    phone.press(Phone.FIRE);
    phone.waitState(62, 30000);
    phone.waitFor(() -> st() != null && st().length == 10 && st()[2] == 4, 30000);
    for (int key : new int[] {'*', Phone.RIGHT, '*', Phone.RIGHT, '*', Phone.LEFT, Phone.DOWN}) {
      phone.press(key);
      phone.waitFor(() -> st() != null && st().length == 10 && st()[2] == 4, 10000);
    }
    assertEquals(4, phone.intField("GameCanvas", "selectedGame"));
    phone.press(Phone.FIRE); // the breakout event
    phone.waitState(51, 20000);
    phone.waitState(0, 30000); // loading screen: mode, name and rules
    phone.waitFor(() -> phone.intField("GameCanvas", "loadingTicks") > 25
        && phone.intField("GameCanvas", "loadingTicks") < 29, 10000);
    shot("loading");
    String[] texts = (String[]) phone.get("GameCanvas", "texts");
    assertEquals(0, phone.intField("GameCanvas", "gameMode"));
    assertEquals("Brick Bounce", texts[79 + 4]);
    phone.waitState(9, 30000);
    phone.waitFor(() -> ss() == 9, 30000);
    play(false);
    shot("lost");
    int[] s = st();
    assertEquals(0, s[20]);
    assertTrue(s[40] > 0);
    phone.waitState(51, 20000);
    assertEquals(true, phone.get("GameCanvas", "gameLost"));
  }

  /** Items, power hits, lives and the brick count, on a paused game (level 1: 10 one-hit bricks). */
  @Test
  public void itemsPowerHitsAndBricks() {
    phone = Phone.start();
    phone.toMainMenu(false);
    phone.playFree(4, 0);
    phone.press(Phone.SOFT_LEFT); // pause: the scene stops
    phone.waitFor(() -> ss() == 17, 5000);
    int[] s = st();
    assertArrayEquals(new int[] {5, 10, 100}, new int[] {s[20], s[40], s[2]});
    // a falling item caught by the paddle: type 1 is a life, types 2 and 3 arm a power hit
    int paddleX = (s[258] + s[352]) / 2;
    for (int type = 1; type <= 3; type++) {
      s[587] = 1;
      s[590] = type;
      s[593] = paddleX;
      s[596] = s[305] - 3;
      s[599] = 5;
      phone.call("GameCanvas", "updateFallingItems");
      assertEquals(0, s[587]);
      assertEquals(168 + type, s[62]);
    }
    assertArrayEquals(new int[] {6, 3}, new int[] {s[20], s[28]});
    s[587] = 1; // an item beside the paddle falls on
    s[593] = s[352] + 20;
    s[596] = s[305] - 3;
    phone.call("GameCanvas", "updateFallingItems");
    assertArrayEquals(new int[] {1, s[305] + 2}, new int[] {s[587], s[596]});
    // the next paddle hit makes the ball special: power 2 breaks one brick at once, then ends
    s[28] = 2;
    phone.call("GameCanvas", "onBallHit", 0);
    assertArrayEquals(new int[] {2, 0, s[48]}, new int[] {s[18], s[28], s[4]});
    s[2] = 50; // even a half-damage ball breaks it
    phone.call("GameCanvas", "onBallHit", 4);
    assertArrayEquals(new int[] {0, 2, 9, 0}, new int[] {s[18], s[74], s[40], s[70 + 4 + 94]});
    phone.call("GameCanvas", "onBallHit", 5); // normal again: 50 damage leaves the brick
    assertArrayEquals(new int[] {1, 9, 50}, new int[] {s[75], s[40], s[70 + 5 + 94]});
    // power 3 goes through bricks until the next paddle hit
    s[28] = 3;
    phone.call("GameCanvas", "onBallHit", 0);
    phone.call("GameCanvas", "onBallHit", 6);
    phone.call("GameCanvas", "onBallHit", 7);
    assertArrayEquals(new int[] {3, 7, 1}, new int[] {s[18], s[40], s[61]});
    phone.call("GameCanvas", "onBallHit", 0);
    assertArrayEquals(new int[] {0, s[49]}, new int[] {s[18], s[4]});
    // the last brick gone: won
    s[40] = 0;
    phone.call("GameCanvas", "updateBricks");
    assertEquals(10, ss());
    assertEquals(true, phone.get("GameCanvas", "gameWon"));
  }
}
