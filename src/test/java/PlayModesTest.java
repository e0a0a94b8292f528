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

  private int i(String f) {
    return p.intField(G, f);
  }

  private int sub() {
    return i("screenState");
  }

  private String text(int k) {
    return ((String[]) p.get(G, "texts"))[k];
  }

  private List<Object> labels() {
    return Arrays.asList((Object[]) p.get(G, "labels")).subList(0, i("cursorY"));
  }

  private byte[] bytes(String f) {
    return (byte[]) p.get(G, f);
  }

  private void waitSub(int s) {
    assertTrue("sub-state " + s + ", not " + sub(), p.waitFor(() -> sub() == s, 90000));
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
  }

  private void cheat() { // 3 7 2 3 7 2 on the main menu
    boolean on = (Boolean) p.get(G, "cheatMode");
    p.keys("372372");
    p.nextFrame(5000);
    p.menuLive();
    assertEquals(!on, p.get(G, "cheatMode"));
  }

  private void toCupMap(int cup) { // main menu (cursor on the cup mode) -> cup select -> map
    p.press(Phone.FIRE);
    menuIn(59);
    for (int c = 0; c < cup; c++) p.press(Phone.DOWN);
    p.press(Phone.FIRE);
    mapLive();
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
    assertEquals(1, p.intArrayField(G, "menuAlternatives")[2]);
    p.keys("88");
    assertEquals(-1, i("fadeMode"));
    p.press(Phone.FIRE);
    p.nextFrame(2000);
    assertEquals(59, p.state());
    p.keys("22");
    p.press(Phone.FIRE);
    mapLive();
    p.press(Phone.RIGHT); // event 1 is locked: the cursor moves there, select is hidden and refused
    assertEquals(1, i("counterN2"));
    assertEquals(-1, i("fadeMode"));
    p.press(Phone.FIRE);
    p.nextFrame(2000);
    assertEquals(62, p.state());
    p.press(Phone.LEFT);
    p.press(Phone.FIRE);
    p.waitState(51, 60000);
    assertEquals(3, i("musicTrack"));
    waitSub(4); // Ready
    waitSub(5); // Go
    p.screenshot(new File("target/screens/round-go.png"));
    round('*', 49);
    waitSub(3);
    assertEquals(4, i("musicTrack"));
    assertEquals(3, i("levelIndex2"));
    round('#', 52);
    waitSub(3);
    assertEquals(3, i("musicTrack"));
    assertEquals(3, i("levelIndex2"));
    round('*', 49);
    waitSub(3);
    assertEquals(6, i("levelIndex2"));
    round('*', 58); // the final round: stars = lamps left
    assertEquals(4, bytes("boardData")[0]);
    p.waitState(62, 60000);
    assertTrue(p.waitFor(() -> p.intArrayField(G, "state")[2] == 1, 30000)); // news: new events
    p.screenshot(new File("target/screens/map-news.png"));
    mapLive();
    assertArrayEquals(new byte[] {4, -1, -1, -2}, Arrays.copyOf(bytes("boardData"), 4));
    p.press(Phone.SOFT_RIGHT);
    menuIn(59);
    p.press(Phone.SOFT_RIGHT);
    p.menuLive();
    cheat(); // off: free play is offered now, the challenge is not
    assertTrue(labels().contains(text(8)));
    assertFalse(labels().contains(text(9)));
    cheat();
    p.keys("88");
    p.press(Phone.FIRE); // free play: map, level select, level 8 of 9
    mapLive();
    assertEquals(1, i("gameMode"));
    p.press(Phone.FIRE);
    menuIn(60);
    assertEquals(9, labels().size());
    p.keys("8888888");
    p.press(Phone.FIRE);
    p.waitState(51, 60000);
    assertEquals(7, i("levelIndex2"));
    round('*', 49);
    waitSub(3);
    assertEquals(8, i("levelIndex2"));
    round('*', 58);
    mapLive();
    p.press(Phone.FIRE); // level 1, and on the round screen: pause, Exit, Yes
    menuIn(60);
    p.press(Phone.FIRE);
    p.waitState(51, 60000);
    waitSub(3);
    p.press(Phone.SOFT_LEFT);
    waitSub(17);
    assertEquals(Arrays.asList(text(23), text(26), text(13), text(31), text(15)), labels());
    p.press(Phone.UP);
    p.press(Phone.FIRE);
    assertEquals(true, p.get(G, "flagAt"));
    p.press(Phone.UP);
    p.press(Phone.FIRE);
    assertTrue(p.waitFor(p::exited, 10000));
  }

  @Test
  public void gameOverQuestionAndPauseMenu() {
    p = Phone.start();
    p.toMainMenu(false);
    cheat();
    toCupMap(0);
    p.press(Phone.FIRE);
    round('#', 52);
    round('#', 52);
    round('#', 59); // the last lamp goes out
    waitSub(16);
    assertEquals(Arrays.asList(text(32), text(33)), labels());
    p.screenshot(new File("target/screens/round-gameover.png"));
    p.press(Phone.FIRE); // Yes: the event again from round 1
    p.waitState(51, 60000);
    assertEquals(3, i("musicTrack"));
    assertEquals(0, i("levelIndex2"));
    inPlay();
    p.press(Phone.SOFT_LEFT);
    waitSub(17);
    assertEquals(Arrays.asList(text(23), text(26), text(13), text(30), text(31), text(15)), labels());
    p.press(Phone.DOWN);
    p.press(Phone.FIRE); // sound on
    assertEquals(true, p.get(G, "audioEnabled"));
    assertEquals(text(25), labels().get(1));
    p.press(Phone.FIRE);
    p.press(Phone.DOWN);
    p.press(Phone.FIRE); // help page of the mini-game
    assertEquals(true, p.get(G, "fireHeld"));
    p.screenshot(new File("target/screens/pause-help.png"));
    p.press(Phone.SOFT_RIGHT);
    assertEquals(false, p.get(G, "fireHeld"));
    p.keys("888");
    p.press(Phone.FIRE); // Restart? No, then Yes
    assertEquals(true, p.get(G, "paused2"));
    assertEquals(1, i("cursor"));
    p.press(Phone.FIRE);
    assertEquals(6, labels().size());
    p.keys("888");
    p.press(Phone.FIRE);
    p.press(Phone.UP);
    p.press(Phone.FIRE);
    waitSub(9);
    assertEquals(5, p.state());
    Display d = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
    Object canvas = p.get("GloftFABA", "gameScreen");
    p.onEventThread(() -> { // a call comes in (hideNotify), then the game is shown again
      d.setCurrent(new Form("call"));
      return null;
    });
    assertTrue(p.waitFor(() -> (i("runFlags") & 2) != 0, 5000));
    p.onEventThread(() -> {
      d.setCurrent((Displayable) canvas);
      return null;
    });
    waitSub(17);
    p.press(Phone.FIRE); // Continue
    waitSub(9);
    p.press(Phone.SOFT_LEFT);
    p.keys("88888");
    p.press(Phone.FIRE); // Exit? No
    assertEquals(true, p.get(G, "flagAt"));
    p.press(Phone.FIRE);
    p.keys("8888");
    p.press(Phone.FIRE); // Main menu? Yes
    assertEquals(true, p.get(G, "leftHeld"));
    p.press(Phone.UP);
    p.press(Phone.FIRE);
    p.menuLive();
    toCupMap(0); // game over again, No: the main menu
    p.press(Phone.FIRE);
    round('#', 52);
    round('#', 52);
    round('#', 59);
    waitSub(16);
    p.press(Phone.DOWN);
    p.press(Phone.FIRE);
    p.menuLive();
    assertFalse(p.exited());
  }

  @Test
  public void challengeBestScoreIsSavedAndReadBack() {
    p = Phone.start();
    p.toMainMenu(false);
    cheat();
    toCupMap(0);
    p.press('*'); // 5 stars for event 0 opens event 1; its stars unlock its challenge
    p.press(Phone.RIGHT);
    p.press('*');
    p.press(Phone.SOFT_RIGHT);
    menuIn(59);
    p.press(Phone.SOFT_RIGHT);
    p.menuLive();
    cheat();
    assertTrue(labels().contains(text(9)));
    p.press(Phone.DOWN);
    p.press(Phone.FIRE);
    menuIn(72); // the first is new, the others locked and refused
    assertArrayEquals(new int[] {2, 1, 1, 1}, Arrays.copyOf(p.intArrayField(G, "menuAlternatives"), 4));
    p.press(Phone.DOWN);
    assertEquals(-1, i("fadeMode"));
    p.press(Phone.FIRE);
    p.nextFrame(2000);
    assertEquals(72, p.state());
    p.press(Phone.UP);
    p.press(Phone.FIRE);
    p.waitState(51, 60000);
    assertEquals(9, i("levelIndex2"));
    assertEquals(1, i("musicTrack"));
    assertEquals(3, bytes("recruitFlags")[0]);
    inPlay();
    p.intArrayField(G, "bestScores")[0] = 0; // so that any score is a new best
    waitSub(10);
    int best = p.intArrayField(G, "bestScores")[0];
    System.out.println("best " + best + " won " + p.get(G, "gameWon"));
    assertTrue(best > 0);
    assertEquals(true, p.get(G, "gameWon")); // texts[46]
    waitSub(11);
    p.press(Phone.FIRE); // play again
    inPlay();
    assertEquals(9, i("levelIndex2"));
    waitSub(11);
    p.press(Phone.DOWN);
    p.press(Phone.FIRE);
    menuIn(72);
    p.screenshot(new File("target/screens/challenge-best.png"));
    best = p.intArrayField(G, "bestScores")[0];
    p.stop();
    p = Phone.start(p.rms);
    p.waitState(55, 60000);
    assertEquals(best, p.intArrayField(G, "bestScores")[0]);
    assertEquals(3, bytes("recruitFlags")[0]);
    assertArrayEquals(new byte[] {5, 5, -1, -2}, Arrays.copyOf(bytes("boardData"), 4));
  }

  private boolean finalRound(int mode, int level) {
    p.set(G, "gameMode", mode);
    p.set(G, "levelIndex2", (byte) level);
    return (Boolean) p.call(G, "isFinalStage");
  }

  @Test
  public void unlockRulesFinalRoundAndSavedData() throws Exception {
    p = Phone.start();
    p.waitState(55, 60000); // the save is read (reset: event 0 of each cup open, the rest locked)
    assertArrayEquals(new byte[] {0, -2, -2, -2, -2, -2, -2}, Arrays.copyOf(bytes("boardData"), 7));
    assertEquals(false, p.call(G, "hasBoardProgress"));
    p.call(G, "setBoardCell", 2, 0, 1); // event 0 opens events 1 and 2 of that cup, and free play
    assertArrayEquals(new byte[] {1, -1, -1, -2}, Arrays.copyOfRange(bytes("boardData"), 14, 18));
    assertEquals(0, bytes("cellMask")[2]);
    assertEquals(1, i("cellType"));
    assertEquals(true, p.call(G, "hasBoardProgress"));
    assertEquals(false, p.call(G, "hasAnyReward"));
    p.call(G, "setBoardCell", 2, 1, 3); // events 1, 3, 5, 6 unlock their challenge
    assertArrayEquals(new byte[] {1, 0, 0, 0}, bytes("recruitFlags"));
    assertEquals(true, p.call(G, "hasAnyReward"));
    assertEquals(-2, bytes("boardData")[17]);
    p.call(G, "setBoardCell", 2, 2, 2); // events 1 and 2 open events 3 to 6
    assertArrayEquals(new byte[] {-1, -1, -1, -1}, Arrays.copyOfRange(bytes("boardData"), 17, 21));
    p.set(G, "cellType", (byte) 0);
    p.call(G, "setBoardCell", 0, 0, 2); // event 0 already had stars in a cup: no news
    assertEquals(0, i("cellType"));
    p.call(G, "setBoardCell", 2, 1, 1); // a replay overwrites the stars
    assertEquals(1, bytes("boardData")[15]);
    for (int k = 0; k < 7; k++) { // the whole second cup unlocks the third
      assertEquals(0, i("stage"));
      p.call(G, "setBoardCell", 1, k, 1);
    }
    assertEquals(1, i("stage"));
    assertEquals(false, p.call(G, "updateBestScore", 2, 20)); // a tie is no new best
    assertEquals(true, p.call(G, "updateBestScore", 2, 21));
    p.set(G, "gameWon", true); // the final round: mode 0 levels 6-8 (third round), mode 1 level 8
    assertEquals(Arrays.asList(false, true, true, false, true, false),
        Arrays.asList(finalRound(0, 5), finalRound(0, 6), finalRound(0, 8), finalRound(1, 7),
            finalRound(1, 8), finalRound(2, 9)));
    p.set(G, "gameWon", false);
    assertFalse(finalRound(0, 8));
    byte[] board = bytes("boardData").clone();
    p.stop();
    p = Phone.start(p.rms); // everything read back
    p.waitState(55, 60000);
    assertArrayEquals(board, bytes("boardData"));
    assertArrayEquals(new byte[] {0, 0, 0}, bytes("cellMask"));
    assertArrayEquals(new int[] {100, 1000, 21, 80}, p.intArrayField(G, "bestScores"));
    assertArrayEquals(new byte[] {1, 1, 1, 1}, bytes("recruitFlags"));
    assertEquals(1, i("stage"));
    assertEquals(0, i("cellType"));
  }
}
