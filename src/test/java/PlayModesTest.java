import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Cup mode, the round screen, free play, challenge, the pause menu, saving and the cheat keys. */
public class PlayModesTest {
  private static final String G = "GameCanvas";
  private Phone p;

  @After
  public void stop() {
    if (p != null) p.stop();
  }

  private Object f(String f) { return p.get(G, f); }
  private int i(String f) { return p.intField(G, f); }
  private byte[] bytes(String f) { return (byte[]) f(f); }
  private int sub() { return i("screenState"); }
  private String text(int k) { return ((String[]) f("texts"))[k]; }
  private List<Object> labels() { return Arrays.asList((Object[]) f("labels")).subList(0, i("menuItemCount")); }

  /** Keypad keys; 2/8/4/6 move, 5 selects, L and R are the soft keys. */
  private void keys(String keys) {
    for (char c : keys.toCharArray()) p.press(c == 'L' ? Phone.SOFT_LEFT : c == 'R' ? Phone.SOFT_RIGHT : c);
  }

  private void waitSub(int s) {
    assertTrue("sub-state " + s + ", not " + sub(), p.waitFor(() -> sub() == s, 90000));
    p.nextFrame(5000); // the update that set it has ended
  }

  private void menuIn(int state) { // a menu screen has built its entries
    p.waitState(state, 60000);
    p.nextFrame(5000);
    p.nextFrame(5000);
  }

  private void mapLive() {
    assertTrue(p.waitFor(() -> {
      int[] m = p.intArrayField(G, "state");
      return p.state() == 62 && m != null && m.length == 10 && m[2] == 4;
    }, 60000));
  }

  private void inPlay() {
    assertTrue(p.waitFor(() -> p.state() >= 5 && p.state() <= 11 && sub() == 9, 120000));
  }

  private void round(char key, int message) { // wins ('*') or loses ('#') one round
    inPlay();
    p.press(key);
    p.waitState(51, 60000);
    waitSub(13);
    int m = i("messageIndex");
    assertTrue("message " + m, m >= message && m < message + 3);
    if (message < 58) waitSub(3); // the next round starts
  }

  private void cheat() { // 3 7 2 3 7 2 on the main menu
    boolean on = (Boolean) f("cheatMode");
    keys("372372");
    p.nextFrame(5000);
    p.menuLive();
    assertEquals(!on, f("cheatMode"));
  }

  private void toMap(String keys) { // main menu -> map (cup select keys given)
    p.press(Phone.FIRE);
    menuIn(59);
    keys(keys);
    mapLive();
  }

  private void backToMenu() { // map -> cup select -> main menu
    keys("R");
    menuIn(59);
    keys("R");
    p.menuLive();
  }

  @Test
  public void cupEventStoresStarsThenFreePlayGoesLevelByLevel() {
    p = Phone.start();
    p.toMainMenu(false);
    assertFalse(labels().contains(text(8)) || labels().contains(text(9)));
    cheat();
    p.press(Phone.FIRE);
    menuIn(59); // the third cup is locked and refused
    assertEquals(Arrays.asList(text(39), text(40), text(41)), labels());
    assertEquals(1, p.intArrayField(G, "menuKinds")[2]);
    keys("885");
    p.nextFrame(2000);
    assertEquals(Arrays.asList(59, -1), Arrays.asList(p.state(), i("leftSoftKey")));
    keys("225");
    mapLive();
    keys("65"); // event 1 is locked: the cursor goes there, select is hidden and refused
    p.nextFrame(2000);
    assertEquals(Arrays.asList(62, 1, -1),
        Arrays.asList(p.state(), i("selectedGame"), i("leftSoftKey")));
    keys("45");
    p.waitState(51, 60000);
    assertEquals(3, i("litCount"));
    waitSub(4); // Ready
    waitSub(5); // Go
    p.screenshot(new File("target/screens/round-go.png"));
    round('*', 49); // won: a lamp more, the next round 3 levels on
    assertEquals(Arrays.asList(4, 3), Arrays.asList(i("litCount"), i("gameLevel")));
    round('#', 52); // lost: a lamp out, the same round again
    assertEquals(Arrays.asList(3, 3), Arrays.asList(i("litCount"), i("gameLevel")));
    round('*', 49);
    assertEquals(6, i("gameLevel"));
    round('*', 58); // the final round: stars = lamps left
    assertEquals(4, bytes("cupRatings")[0]);
    p.waitState(62, 60000);
    assertTrue(p.waitFor(() -> { // news: new events
      int[] m = p.intArrayField(G, "state");
      return m != null && m.length == 10 && m[2] == 1;
    }, 30000));
    p.screenshot(new File("target/screens/map-news.png"));
    mapLive();
    assertArrayEquals(new byte[] {4, -1, -1, -2}, Arrays.copyOf(bytes("cupRatings"), 4));
    backToMenu();
    cheat(); // off: free play is offered now, the challenge is not
    assertTrue(labels().contains(text(8)) && !labels().contains(text(9)));
    cheat();
    keys("885"); // free play: map, level select, level 8 of 9
    mapLive();
    assertEquals(1, i("gameMode"));
    keys("5");
    menuIn(60);
    assertEquals(9, labels().size());
    keys("88888885");
    p.waitState(51, 60000);
    assertEquals(7, i("gameLevel"));
    round('*', 49);
    assertEquals(8, i("gameLevel"));
    round('*', 58);
    mapLive();
    keys("5"); // level 1; on the round screen: pause, Exit, Yes
    menuIn(60);
    keys("5");
    p.waitState(51, 60000);
    waitSub(3);
    keys("L");
    waitSub(17);
    assertEquals(Arrays.asList(text(23), text(26), text(13), text(31), text(15)), labels());
    keys("25");
    assertEquals(true, f("confirmExit"));
    keys("25");
    assertTrue(p.waitFor(p::exited, 10000));
  }

  private void loseEvent() { // cup 1, event 0: three rounds lost, the last lamp goes out
    toMap("5");
    keys("5");
    round('#', 52);
    round('#', 52);
    round('#', 59);
    waitSub(16);
  }

  @Test
  public void gameOverQuestionAndPauseMenu() {
    p = Phone.start();
    p.toMainMenu(false);
    cheat();
    loseEvent();
    assertEquals(Arrays.asList(text(32), text(33)), labels());
    keys("5"); // Yes: the event again from round 1
    p.waitState(51, 60000);
    assertEquals(Arrays.asList(3, 0), Arrays.asList(i("litCount"), i("gameLevel")));
    inPlay();
    keys("L");
    waitSub(17);
    assertEquals(Arrays.asList(text(23), text(26), text(13), text(30), text(31), text(15)), labels());
    keys("85"); // sound on
    assertEquals(Arrays.asList(true, text(25)), Arrays.asList(f("audioEnabled"), labels().get(1)));
    keys("585"); // sound off, help page of the mini-game
    assertEquals(true, f("showingHelp"));
    keys("R");
    assertEquals(false, f("showingHelp"));
    keys("8885"); // Restart? No, then Yes
    assertEquals(Arrays.asList(true, 1), Arrays.asList(f("confirmRestart"), i("cursor")));
    keys("5");
    assertEquals(6, labels().size());
    keys("888525");
    waitSub(9);
    assertEquals(5, p.state());
    Display d = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
    Object canvas = p.get("GloftFABA", "gameScreen");
    p.onEventThread(() -> { d.setCurrent(new Form("call")); return null; }); // hideNotify
    assertTrue(p.waitFor(() -> (i("runFlags") & 2) != 0, 5000));
    p.onEventThread(() -> { d.setCurrent((Displayable) canvas); return null; }); // showNotify
    waitSub(17);
    keys("5"); // Continue
    waitSub(9);
    keys("L888885"); // Exit? No
    assertEquals(true, f("confirmExit"));
    keys("588885"); // Main menu? Yes
    assertEquals(true, f("confirmMainMenu"));
    keys("25");
    p.menuLive();
    loseEvent(); // game over again, No: the main menu
    keys("85");
    p.menuLive();
    assertFalse(p.exited());
  }

  @Test
  public void challengeBestScoreIsSavedAndReadBack() {
    p = Phone.start();
    p.toMainMenu(false);
    cheat();
    toMap("5");
    keys("*6*6*844*"); // 5 stars each for events 0, 1, 2, 3; 1 and 3 unlock their challenges
    backToMenu();
    cheat();
    assertTrue(labels().contains(text(9)));
    keys("85");
    menuIn(72); // two new ones, the others locked and refused
    assertArrayEquals(new int[] {2, 2, 1, 1}, Arrays.copyOf(p.intArrayField(G, "menuKinds"), 4));
    keys("885");
    p.nextFrame(2000);
    assertEquals(Arrays.asList(72, -1), Arrays.asList(p.state(), i("leftSoftKey")));
    keys("25"); // the runner: one lamp, level 9
    p.waitState(51, 60000);
    assertEquals(Arrays.asList(9, 1, 3), Arrays.asList(i("gameLevel"), i("litCount"), (int) bytes("challengeStates")[1]));
    inPlay();
    p.intArrayField(G, "bestScores")[1] = 0; // so that any distance run is a new best
    waitSub(10);
    assertEquals(true, f("gameWon")); // texts[46]
    int best = p.intArrayField(G, "bestScores")[1];
    assertTrue(best > 0);
    waitSub(11);
    keys("5"); // play again
    inPlay();
    assertEquals(9, i("gameLevel"));
    waitSub(11);
    keys("85");
    menuIn(72);
    keys("8"); // the runner's best is shown
    p.screenshot(new File("target/screens/challenge-best.png"));
    best = p.intArrayField(G, "bestScores")[1];
    p.stop();
    p = Phone.start(p.rms);
    p.waitState(55, 60000);
    assertEquals(best, p.intArrayField(G, "bestScores")[1]);
    assertEquals(3, bytes("challengeStates")[1]);
    assertArrayEquals(new byte[] {5, 5, 5, 5, -1}, Arrays.copyOf(bytes("cupRatings"), 5));
  }

  private boolean finalRound(int mode, int level) {
    p.set(G, "gameMode", mode);
    p.set(G, "gameLevel", (byte) level);
    return (Boolean) p.call(G, "isFinalStage");
  }

  @Test
  public void unlockRulesFinalRoundAndSavedData() {
    p = Phone.start();
    p.waitState(55, 60000); // the save is read (reset: event 0 of each cup open, the rest locked)
    assertArrayEquals(new byte[] {0, -2, -2, -2, -2, -2, -2}, Arrays.copyOf(bytes("cupRatings"), 7));
    assertEquals(false, p.call(G, "hasBoardProgress"));
    p.call(G, "setBoardCell", 2, 0, 1); // event 0 opens events 1 and 2 of that cup, and free play
    assertArrayEquals(new byte[] {1, -1, -1, -2}, Arrays.copyOfRange(bytes("cupRatings"), 14, 18));
    assertEquals(Arrays.asList(0, 1),
        Arrays.asList((int) bytes("cupUnlocksShown")[2], i("freePlayNewsPending")));
    assertEquals(Arrays.asList(true, false), Arrays.asList(p.call(G, "hasBoardProgress"), p.call(G, "hasAnyReward")));
    p.call(G, "setBoardCell", 2, 1, 3); // events 1, 3, 5, 6 unlock their challenge
    assertArrayEquals(new byte[] {1, 0, 0, 0}, bytes("challengeStates"));
    assertEquals(Arrays.asList(true, (byte) -2), Arrays.asList(p.call(G, "hasAnyReward"), bytes("cupRatings")[17]));
    p.call(G, "setBoardCell", 2, 2, 2); // events 1 and 2 open events 3 to 6
    assertArrayEquals(new byte[] {-1, -1, -1, -1}, Arrays.copyOfRange(bytes("cupRatings"), 17, 21));
    p.set(G, "freePlayNewsPending", (byte) 0);
    p.call(G, "setBoardCell", 0, 0, 2); // event 0 already had stars in a cup: no news
    assertEquals(0, i("freePlayNewsPending"));
    p.call(G, "setBoardCell", 2, 1, 1); // a replay overwrites the stars
    assertEquals(1, bytes("cupRatings")[15]);
    for (int k = 0; k < 7; k++) { // the whole second cup unlocks the third
      assertEquals(0, i("goldCupState"));
      p.call(G, "setBoardCell", 1, k, 1);
    }
    assertEquals(1, i("goldCupState"));
    assertEquals(Arrays.asList(false, true), // a tie is no new best
        Arrays.asList(p.call(G, "updateBestScore", 2, 20), p.call(G, "updateBestScore", 2, 21)));
    p.set(G, "gameWon", true); // the final round: mode 0 levels 6-8 (third round), mode 1 level 8
    assertEquals(Arrays.asList(false, true, true, false, true, false),
        Arrays.asList(finalRound(0, 5), finalRound(0, 6), finalRound(0, 8), finalRound(1, 7),
            finalRound(1, 8), finalRound(2, 9)));
    p.set(G, "gameWon", false);
    assertFalse(finalRound(0, 8));
    byte[] board = bytes("cupRatings").clone();
    p.stop();
    p = Phone.start(p.rms); // everything read back
    p.waitState(55, 60000);
    assertArrayEquals(board, bytes("cupRatings"));
    assertArrayEquals(new byte[] {0, 0, 0}, bytes("cupUnlocksShown"));
    assertArrayEquals(new int[] {100, 1000, 21, 80}, p.intArrayField(G, "bestScores"));
    assertArrayEquals(new byte[] {1, 1, 1, 1}, bytes("challengeStates"));
    assertEquals(Arrays.asList(1, 1), Arrays.asList(i("goldCupState"), i("freePlayNewsPending")));
  }
}
