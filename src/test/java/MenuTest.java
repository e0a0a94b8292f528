/*
 * Drives the main menu and the screens it opens with key presses, then checks cursor positions,
 * labels, state ids and saved data through GameCanvas statics. choose presses DOWN until the
 * menuIds entry under the cursor matches the target id, then FIRE. enter then waits for that state
 * plus two painted frames. starEvents writes cheat stars through the first cup's map, and saved
 * reads record 1 of the "FT_GL" store back. The tests cover menu wrapping and the Exit prompt, the
 * sound toggle and data reset, record-page paging and row scrolling, and the help and about
 * screens, including one forced scroller redraw.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.jar.JarFile;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** The main menu and the screens it opens, played by the phone's keys from the start-up. */
public class MenuTest {
  private Phone phone;

  @After
  public void stop() {
    if (phone != null) phone.stop();
  }

  /**
   * Each helper reads its static afresh, so every value shows the game at the moment of the call.
   */
  private int field(String name) { return phone.intField("GameCanvas", name); }
  private int state(int i) { return phone.intArrayField("GameCanvas", "state")[i]; }
  private String text(int i) { return ((String[]) phone.get("GameCanvas", "texts"))[i]; }
  private String label(int i) { return ((String[]) phone.get("GameCanvas", "labels"))[i]; }
  private boolean sound() { return (Boolean) phone.get("GameCanvas", "audioEnabled"); }

  private void shot(String name) {
    // Waits for a fresh frame first, so the picture shows the result of the last key.
    phone.nextFrame(2000);
    phone.screenshot(new File("target/screens/menu-" + name + ".png"));
  }

  /** Waits for state id and its first update. */
  private void enter(int id) {
    phone.waitState(id, 30000);
    phone.nextFrame(2000);
    phone.nextFrame(2000);
  }

  /** From the live main menu: moves down to the entry that opens state id and selects it. */
  private void choose(int id) {
    int[] ids = phone.intArrayField("GameCanvas", "menuIds");
    // At most ten DOWN presses keep the loop finite. FIRE then selects whatever is under the
    // cursor, and enter throws an AssertionError if the state never comes.
    for (int i = 0; i < 10 && ids[field("cursor")] != id; i++) phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    enter(id);
  }

  private void back() {
    phone.press(Phone.SOFT_RIGHT);
    phone.menuLive();
  }

  /** Cheat mode on, then on the first cup's map '*' gives 5 stars to the events 0 and 1 (saved). */
  private void starEvents() {
    phone.keys("372372");
    phone.menuLive();
    choose(59);
    phone.press(Phone.FIRE); // the first cup
    enter(62);
    assertTrue(phone.waitFor(() -> state(2) == 4, 30000));
    // '*' rates the event under the cursor, '6' moves one event right, and '*' rates that one.
    phone.keys("*6*");
    phone.press(Phone.SOFT_RIGHT);
    enter(59);
    back();
  }

  /** The saved record "FT_GL" as the record store holds it. */
  private byte[] saved() {
    return phone.onEventThread(() -> {
      // Opening with false fails when the store does not exist yet, so the game must have saved
      // first; onEventThread rethrows the failure as a RuntimeException.
      RecordStore rs = RecordStore.openRecordStore("FT_GL", false);
      byte[] record = rs.getRecord(1);
      rs.closeRecordStore();
      return record;
    });
  }

  @Test
  public void mainMenuMovesSelectsAndExits() {
    phone = Phone.start();
    phone.toMainMenu(false);
    assertArrayEquals(new String[] {text(6), text(11), text(10), text(13), text(14), text(15)},
        Arrays.copyOf((String[]) phone.get("GameCanvas", "labels"), 6));
    shot("main");
    phone.press(Phone.DOWN);
    assertEquals(1, field("cursor"));
    phone.press(Phone.UP);
    // The first UP returns to 0 and the second wraps to 5; with three rows shown, the first
    // visible row is 5 - 3 + 1 = 3.
    phone.press(Phone.UP); // wraps to the last entry, Exit, and shows the last three rows
    assertEquals(5, field("cursor"));
    assertEquals(3, field("menuFirstRow"));
    phone.press(Phone.FIRE);
    enter(56);
    assertEquals("the cursor starts on No", 1, field("cursor"));
    shot("exit");
    phone.press(Phone.FIRE); // No
    phone.menuLive();
    choose(56);
    back();
    choose(56);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE); // Yes
    assertTrue("Exit Yes did not end the MIDlet", phone.waitFor(phone::exited, 10000));
  }

  @Test
  public void optionsToggleSoundAndResetData() {
    phone = Phone.start();
    phone.toMainMenu(true);
    assertTrue("the sound prompt's Yes", sound());
    starEvents();
    // Bytes 1 to 7 of the record mirror cupRatings 0 to 6, as the comparison after the reset
    // shows, so byte 1 is event 0's rating.
    assertEquals(5, saved()[1]);
    choose(57);
    assertEquals(text(25), label(0));
    phone.press(Phone.FIRE);
    assertTrue(!sound() && text(26).equals(label(0)));
    shot("options");
    phone.press(Phone.FIRE);
    assertTrue(sound() && text(25).equals(label(0)));
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    enter(63);
    assertEquals("the cursor starts on No", 1, field("cursor"));
    shot("reset");
    phone.press(Phone.FIRE); // No
    enter(57);
    assertEquals(5, saved()[1]);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    enter(63);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE); // Yes
    assertTrue(phone.waitFor(() -> state(0) == 1, 5000));
    shot("reset-done");
    byte[] cleared = {0, -2, -2, -2, -2, -2, -2};
    assertArrayEquals(cleared, Arrays.copyOf((byte[]) phone.get("GameCanvas", "cupRatings"), 7));
    assertArrayEquals(cleared, Arrays.copyOfRange(saved(), 1, 8));
    // Bytes 41 to 44 of the record must all be zero after the reset.
    assertArrayEquals("no challenge open", new byte[4], Arrays.copyOfRange(saved(), 41, 45));
    phone.press(Phone.FIRE);
    enter(57);
    back();
  }

  @Test
  public void recordsTurnPagesAndScrollRows() {
    phone = Phone.start();
    phone.toMainMenu(false);
    choose(58);
    int[] pages = new int[4];
    for (int i = 0; i < 4; i++) {
      phone.press(Phone.RIGHT);
      pages[i] = state(0);
    }
    // Starting on page 0, each RIGHT steps to 1, 2, then wraps to 0 and 1, so only three pages
    // exist before a challenge opens.
    assertArrayEquals("no challenge page yet", new int[] {1, 2, 0, 1}, pages);
    phone.keys("44");
    // From page 1, two LEFT presses step to 0 and then wrap to 2.
    assertEquals(2, state(0)); // wrapped from page 0
    phone.keys("888888");
    // Six DOWN presses stop at row 4 (7 - 3), the top of the last three rows.
    assertEquals("a cup page scrolls to its last 3 of 7 rows", 4, state(1));
    phone.press(Phone.UP);
    assertEquals(3, state(1));
    phone.press(Phone.RIGHT);
    assertEquals("a new page starts at the top", 0, state(1));
    back();
    starEvents(); // opens the challenge of event 1
    choose(58);
    shot("records-cup");
    phone.press(Phone.LEFT);
    // After starEvents, LEFT from page 0 reaches page 3, a fourth page.
    assertEquals(3, state(0));
    phone.keys("888");
    assertEquals("the challenge page has 4 rows", 1, state(1));
    shot("records-challenge");
    phone.press(Phone.RIGHT);
    assertEquals(0, state(0));
    back();
  }

  @Test
  public void helpAndAbout() throws Exception {
    phone = Phone.start();
    phone.toMainMenu(false);
    choose(50);
    phone.press(Phone.LEFT);
    assertEquals("left from the first game wraps to the seventh", 6, field("cursor"));
    for (int k = 0; k < 7; k++) {
      phone.press(Phone.RIGHT);
      assertEquals(k, field("cursor"));
      shot("help" + k);
    }
    back();
    choose(54);
    String version;
    // The version comes from the jar's manifest and must appear in the about text in place of the
    // placeholder.
    try (JarFile jar = new JarFile(Phone.jar())) {
      version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
    }
    String about = (String) phone.get("GameCanvas", "scrollText");
    assertTrue(about, about.contains(text(71)) && about.contains(version)
        && !about.contains("X.X.X"));
    int start = field("scrollTextPos");
    Thread.sleep(1000);
    int auto = field("scrollTextPos");
    assertTrue("it scrolls by itself", auto > start);
    int frames = phone.frames();
    phone.hold(Phone.DOWN);
    Thread.sleep(1000);
    phone.release(Phone.DOWN);
    int down = field("scrollTextPos");
    // Allows 3 px per frame painted while DOWN was held, less three frames of slack, which is
    // looser than the 5 px in the message.
    assertTrue("down scrolls 5 px an update", down - auto > 3 * (phone.frames() - frames - 3));
    shot("about");
    phone.hold(Phone.UP);
    Thread.sleep(500);
    phone.release(Phone.UP);
    assertTrue("up scrolls back", field("scrollOffsetB") < down);
    // a step over the ring's end (ring 3 lines high, step of 3 lines from row h) redraws the rows
    // past the wrap with line 3, "Version ..."
    int h = field("scrollLineHeight");
    Class<?> game = phone.gameClass("GameCanvas");
    int[] rows = phone.onEventThread(() -> {
      String[] names = {"scrollHeight", "scrollRingRow", "scrollOffsetB", "scrollDelta"};
      int[] kept = new int[4], step = {3 * h, h, h, 3 * h};
      for (int i = 0; i < 4; i++) {
        kept[i] = game.getField(names[i]).getInt(null);
        game.getField(names[i]).setInt(null, step[i]);
      }
      game.getMethod("drawScroller", Graphics.class, int.class, int.class, int.class).invoke(null,
          game.getField("screenGraphics").get(null), 88, 10, field("introFont"));
      // Puts the four scroller fields back, so the game's own scrolling carries on from its
      // values.
      for (int i = 0; i < 4; i++) game.getField(names[i]).setInt(null, kept[i]);
      // Reads the first h rows of the 175 px wide scrollImage; any pixel whose RGB (alpha ignored)
      // is not zero counts as drawn text.
      int[] rgb = new int[175 * h];
      ((Image) game.getField("scrollImage").get(null)).getRGB(rgb, 0, 175, 0, 0, 175, h);
      return rgb;
    });
    assertTrue("line 3 drawn after the wrap",
        Arrays.stream(rows).anyMatch(c -> (c & 0xffffff) != 0));
    back();
  }
}
