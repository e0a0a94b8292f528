import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** The MIDlet starts in the emulator and its game thread paints frames. */
public class StartupTest {
  private Phone phone;

  @After
  public void stop() {
    if (phone != null) phone.stop();
  }

  @Test
  public void gameThreadPaintsFrames() {
    phone = Phone.start(); // GloftFABA's constructor and startApp
    phone.waitFor(() -> phone.intField("GameCanvas", "blinkTick") > 0
        && phone.get("GameCanvas", "stateQueue") != null, 10000);
    assertTrue("no frame painted", phone.intField("GameCanvas", "blinkTick") > 0);
    assertNotNull("no command queue", phone.intArrayField("GameCanvas", "stateQueue"));
    phone.screenshot(new File("target/screens/startup.png"));
  }

  /** The release pass keeps a sprite whose palette entry the next level still needs. */
  @Test
  public void loaderReleaseKeepsASpriteItsSubEntryNeeds() {
    // set 3, level 0: the head entry serves level 1 only, its sub-entry level 0; both loaded
    GameCanvas.configFlags = new int[] {0x100, 1 << 3, 1 << 17, 0, 0x101, 1 << 3, 1 << 16, 0};
    GameCanvas.configEntryCount = 2;
    GameCanvas.sprites[0] = new Sprite();
    GameCanvas.loadSet = 3;
    GameCanvas.loadByLevel = true;
    GameCanvas.loadSetLevel = 0;
    GameCanvas.chunkIndex = 0;
    GameCanvas.advanceLoad();
    assertNotNull(GameCanvas.sprites[0]);
    assertArrayEquals(new int[] {0, 0x101},
        new int[] {GameCanvas.configFlags[0], GameCanvas.configFlags[4]});
  }

  private void shot(String name) {
    phone.nextFrame(2000);
    phone.screenshot(new File("target/screens/boot-" + name + ".png"));
  }

  private int f(String name) { return phone.intField("GameCanvas", name); }
  private boolean on(String name) { return (Boolean) phone.get("GameCanvas", name); }

  /** Logo, loading, splash, sound prompt, start-up text and title, as the player meets them. */
  @Test
  public void bootScreensAnswerTheirKeys() {
    phone = Phone.start();
    phone.waitState(1, 10000); // the logo: no key skips it
    phone.press(Phone.FIRE);
    assertEquals(1, phone.state());
    shot("logo");
    phone.waitState(0, 20000); // the menus' loading screen, with the texts read
    String[] texts = (String[]) phone.get("GameCanvas", "texts");
    assertTrue(f("loadSet") == 1 && texts.length == 194);
    assertTrue(phone.waitFor(() -> f("loadingTicks") % 30 > 20, 10000));
    shot("loading");
    phone.waitState(4, 10000); // the splash lasts 2 s whatever is pressed
    long splash = System.currentTimeMillis();
    phone.keys("5*");
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(4, phone.state());
    shot("splash");
    phone.waitState(55, 10000);
    assertTrue(System.currentTimeMillis() - splash > 1500);
    phone.nextFrame(2000);
    assertArrayEquals(new String[] {texts[32], texts[33]},
        Arrays.copyOf((String[]) phone.get("GameCanvas", "labels"), 2));
    assertEquals("the cursor starts on No", 1, f("cursor"));
    phone.press(Phone.SOFT_RIGHT); // no back here
    phone.press(Phone.DOWN); // wraps to Yes
    assertTrue(phone.state() == 55 && f("cursor") == 0);
    phone.press(Phone.UP);
    shot("sound");
    phone.press(Phone.FIRE); // No
    phone.waitState(3, 10000);
    assertFalse("sound stays off after No", on("audioEnabled"));
    phone.nextFrame(2000);
    assertEquals("the right soft key shows skip", 3, f("rightSoftKey"));
    phone.press(Phone.FIRE);
    assertEquals("only the right soft key skips", 3, phone.state());
    phone.waitFor(() -> f("scrollTextPos") > 120, 10000);
    shot("intro");
    phone.press(Phone.SOFT_RIGHT);
    phone.waitState(2, 10000);
    phone.waitFor(() -> f("blinkTick") % 10 == 1, 3000);
    shot("title");
    assertTrue("the title waits for a key", on("awaitingAnyKey"));
    phone.press('#'); // any key
    assertFalse(on("awaitingAnyKey"));
    phone.menuLive();
  }
}
