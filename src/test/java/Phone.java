import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A phone: MicroEmulator's headless device (what org.microemu.app.Headless builds) running the
 * packaged MIDlet jar in this JVM. Each start loads the jar in a new MIDlet class loader, so the
 * game's statics are fresh. Record stores live in memory; hand {@link #rms} to the next start to
 * keep saved data. One phone at a time: the emulator keeps its state in statics.
 */
public final class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7;
  public final MemoryRecordStoreManager rms;
  private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
  private static final InputMethod input = new J2SEInputMethod(); // its timer thread never ends
  private volatile int frames;
  private volatile boolean exited, stopping;
  private MIDletAccess midlet;

  public static Phone start() {
    return new Phone(new MemoryRecordStoreManager());
  }

  /** Starts the MIDlet with the given record stores (those of an earlier phone, or new ones). */
  public static Phone start(MemoryRecordStoreManager rms) {
    return new Phone(rms);
  }

  private Phone(MemoryRecordStoreManager rms) {
    this.rms = rms;
    EmulatorContext context = new EmulatorContext() {
      final DeviceDisplay display = new J2SEDeviceDisplay(this);
      final FontManager fonts = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return screen; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return display; }
      public FontManager getDeviceFontManager() { return fonts; }
      public boolean platformRequest(String url) { return false; }
      public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
    };
    Common common = new Common(context) {
      // MIDlet.notifyDestroyed: close the MIDlet like the emulator does, without its launcher
      public void notifyDestroyed(MIDletContext c) {
        exited |= !stopping;
        try {
          c.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    common.setRecordStoreManager(rms);
    try { // a new device (default skin, 176x220 full-screen canvas) drawing on this phone's screen
      common.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
          DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    screen.addDisplayRepaintListener(image -> frames++);
    List<String> args = new ArrayList<>(Arrays.asList(jar().getPath()));
    common.initParams(args, null, J2SEDevice.class);
    common.initMIDlet(true); // reads the manifest, runs the constructor and startApp
    midlet = MIDletBridge.getMIDletAccess();
    if (midlet == null || midlet.midlet instanceof Launcher) {
      throw new IllegalStateException("the MIDlet in " + jar() + " did not start");
    }
  }

  static File jar() {
    String path = System.getProperty("midlet.jar");
    if (path != null) return new File(path);
    File[] jars = new File("target").listFiles((d, n) -> n.endsWith(".jar"));
    if (jars == null || jars.length == 0) throw new IllegalStateException("no jar: mvn package");
    return jars[0];
  }

  private DisplayAccess display() {
    DisplayAccess d = midlet.getDisplayAccess();
    if (d == null) throw new IllegalStateException("the MIDlet has no display (exited?)");
    return d;
  }

  /** Key down, as the emulator's keypad delivers it (queued for the event thread). */
  public void hold(int keyCode) {
    display().keyPressed(keyCode);
  }

  public void release(int keyCode) {
    display().keyReleased(keyCode);
  }

  public void repeat(int keyCode) {
    display().keyRepeated(keyCode);
  }

  /** Key down, one frame painted, key up. */
  public void press(int keyCode) {
    hold(keyCode);
    nextFrame(2000);
    if (midlet.getDisplayAccess() != null) release(keyCode);
  }

  /** Presses keys one after another; '0'..'9', '*' and '#' stand for the phone's keypad keys. */
  public void keys(String keypad) {
    for (char c : keypad.toCharArray()) press(c);
  }

  /** The state at the head of the game's state queue (the screen or mini-game that runs). */
  public int state() {
    int[] queue = intArrayField("GameCanvas", "stateQueue");
    return queue == null ? -1 : queue[intField("GameCanvas", "stateHead")];
  }

  public void waitState(int state, long timeoutMs) {
    if (!waitFor(() -> state() == state, timeoutMs)) {
      throw new AssertionError("in state " + state() + ", not " + state);
    }
  }

  /** Plays the start-up to the live main menu: sound Yes or No, start-up text skipped, title left. */
  public void toMainMenu(boolean sound) {
    waitState(55, 30000);
    if (sound) press(UP); // the cursor starts on No
    press(FIRE);
    waitState(3, 30000);
    press(SOFT_RIGHT);
    waitState(2, 10000);
    press(FIRE); // "press any key"
    menuLive();
  }

  /** Waits until the main menu answers its keys (the logo has slid in). */
  public void menuLive() {
    waitState(2, 30000);
    if (!waitFor(() -> {
      int[] menu = intArrayField("GameCanvas", "state");
      return menu != null && menu.length == 3 && menu[0] == 1;
    }, 10000)) throw new AssertionError("the main menu did not come up");
  }

  /**
   * From the live main menu: cheat mode on (3 7 2 3 7 2), then Free Play, mini-game k on the map,
   * level (0..8) in the level select; returns once the mini-game (state 5 + k) is in play.
   */
  public void playFree(int k, int level) {
    keys("372372");
    menuLive();
    press(DOWN);
    press(DOWN);
    press(FIRE); // Free Play
    waitState(62, 30000);
    waitFor(() -> { // the map takes keys
      int[] map = intArrayField("GameCanvas", "state");
      return map != null && map.length == 10 && map[2] == 4;
    }, 30000);
    if (k >= 3) press(DOWN);
    if (k == 6) press(DOWN);
    for (int i = k < 6 ? k % 3 : 0; i > 0; i--) press(RIGHT);
    press(FIRE);
    waitState(60, 10000);
    for (int i = 0; i < level; i++) press(DOWN);
    press(FIRE);
    waitState(5 + k, 60000);
    if (!waitFor(() -> intField("GameCanvas", "screenState") == 9
        || intField("GameCanvas", "screenState") == 8, 30000)) {
      throw new AssertionError("mini-game " + k + " did not start");
    }
  }

  /** Number of screens painted so far. */
  public int frames() {
    return frames;
  }

  /** Waits until the events queued so far are handled and one more frame is painted. */
  public boolean nextFrame(long timeoutMs) {
    try {
      int after = onEventThread(() -> frames);
      return waitFor(() -> frames > after, timeoutMs);
    } catch (RuntimeException e) {
      return false; // the MIDlet exited
    }
  }

  public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  /** Runs code on the emulator's event thread, between paints and key events, and waits. */
  public <T> T onEventThread(Callable<T> code) {
    FutureTask<T> task = new FutureTask<>(code);
    display().getDisplay().callSerially(task);
    try {
      return task.get(5, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new RuntimeException("on the event thread: " + e, e);
    }
  }

  /** A class of the running MIDlet (the test's own copy of the class is a different one). */
  public Class<?> gameClass(String name) {
    try {
      return Class.forName(name, true, midlet.midlet.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(name, e);
    }
  }

  private Field field(String cls, String name) throws ReflectiveOperationException {
    Field f = gameClass(cls).getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  public Object get(String cls, String name) {
    try {
      return field(cls, name).get(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(cls + "." + name, e);
    }
  }

  public int intField(String cls, String name) {
    return ((Number) get(cls, name)).intValue();
  }

  public int[] intArrayField(String cls, String name) {
    return (int[]) get(cls, name);
  }

  /** Sets a static field, on the event thread. */
  public void set(String cls, String name, Object value) {
    onEventThread(() -> {
      field(cls, name).set(null, value);
      return null;
    });
  }

  /** Calls a static method (found by name and argument count) on the event thread. */
  public Object call(String cls, String name, Object... args) {
    for (Method m : gameClass(cls).getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return onEventThread(() -> m.invoke(null, args));
      }
    }
    throw new IllegalArgumentException("no method " + cls + "." + name);
  }

  /** Saves what the phone's screen shows (the whole 176x220 display) as a PNG. */
  public void screenshot(File png) {
    BufferedImage copy = onEventThread(() -> {
      J2SEMutableImage shown = (J2SEMutableImage) screen.getDisplayImage();
      if (shown == null) throw new IllegalStateException("nothing painted yet");
      BufferedImage c = new BufferedImage(shown.getWidth(), shown.getHeight(),
          BufferedImage.TYPE_INT_RGB);
      c.getGraphics().drawImage(shown.getImage(), 0, 0, null);
      return c;
    });
    try {
      png.getAbsoluteFile().getParentFile().mkdirs();
      ImageIO.write(copy, "png", png);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** True once the MIDlet called notifyDestroyed by itself (the game's Exit). */
  public boolean exited() {
    return exited;
  }

  /** Destroys the MIDlet (destroyApp(true), as the phone's end key does) and ends its threads. */
  @SuppressWarnings("deprecation")
  public void stop() {
    stopping = true;
    try {
      if (!exited && midlet.getDisplayAccess() != null) midlet.destroyApp(true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (!(t instanceof MIDletThread)) continue;
        try {
          t.join(300);
          if (t.isAlive()) t.stop(); // game loops don't end by themselves
        } catch (Throwable e) {
          t.interrupt();
        }
      }
    }
  }
}
