import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
        && phone.get("GameCanvas", "commandQueue") != null, 10000);
    assertTrue("no frame painted", phone.intField("GameCanvas", "blinkTick") > 0);
    assertNotNull("no command queue", phone.intArrayField("GameCanvas", "commandQueue"));
    phone.screenshot(new File("target/screens/startup.png"));
  }
}
