import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator headless, in this JVM, and presses its keys.
 */
public final class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  public static Main main;
  public static AdventureCanvas canvas;

  private Phone() {
  }

  /** Starts the MIDlet once per JVM and waits for the title screen. */
  public static AdventureCanvas start() {
    // The MIDlet starts only once per JVM. Later calls just wait for the title.
    if (main == null) {
      // Loaded by the system class loader, the MIDlet shares its classes with the tests, so the
      // cast to Main and the field reads work.
      Headless.main(new String[] {"--usesystemclassloader", "Main"});
      main = (Main) MIDletBridge.getCurrentMIDlet();
      waitFor("the canvas", () -> main.canvas != null);
      canvas = main.canvas;
    }
    waitForLeftLabel("Options");
    return canvas;
  }

  /**
   * Starts the game with this progress saved in its record store, in the game's own format:
   * the running game quits from its title, the record is written, and the MIDlet starts anew.
   */
  public static AdventureCanvas startWith(int highScore, int unlockedLevel, int settings) throws Exception {
    start();
    quit();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The game's record is three ints, 12 bytes in all.
    out.writeInt(highScore);
    out.writeInt(unlockedLevel);
    out.writeInt(settings);
    RecordStore rs = RecordStore.openRecordStore("adventure", true);
    // quit() has just saved, so record 1 exists for setRecord to overwrite.
    rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
    rs.closeRecordStore();
    return relaunch();
  }

  /** Quits from the title: the game saves, stops its tick thread and the MIDlet is destroyed. */
  public static void quit() {
    press(SOFT_RIGHT);
    waitFor("the tick thread to stop", () -> canvas.tickStopped);
    waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != main);
  }

  /** Starts the MIDlet again, as the phone does, and waits for its title screen. */
  public static AdventureCanvas relaunch() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    Main next = (Main) MIDletBridge.getCurrentMIDlet();
    waitFor("the canvas", () -> next.canvas != null);
    // main and canvas change only once the new canvas is up.
    main = next;
    canvas = next.canvas;
    return start();
  }

  /** Waits for n ticks of the game's tick thread. */
  public static void ticks(int n) {
    int round = canvas.round;
    waitFor(n + " ticks", () -> canvas.round >= round + n);
  }

  /** The player's column, read off the progress marker under the playfield. */
  public static int column(int spriteColour) {
    for (int x = 0; x < 160; x++) {
      // The marker row is y 15 + 96 + 24 = 135.
      if (pixel(x, 15 + 96 + 24) == spriteColour) {
        // Maps 160 px onto 132 columns, rounding up: x 0 gives 0 and x 159 gives 21147 / 160 =
        // 132.
        return (x * 132 + 159) / 160;
      }
    }
    return -1;
  }

  /** Playing a stage, with its soft keys up. */
  public static void waitForStage() {
    waitFor("a stage", () -> canvas.playing);
    waitForLeftLabel("Pause");
  }

  public static void waitFor(String what, BooleanSupplier condition) {
    waitFor(what, 30, condition);
  }

  public static void waitFor(String what, int seconds, BooleanSupplier condition) {
    // 1000L makes the product a long.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static String label(int side) {
    javax.microedition.lcdui.Command c = side == 0 ? canvas.leftCommand : canvas.rightCommand;
    return c == null ? null : c.getLabel();
  }

  /**
   * Waits for a screen's left soft label, then for the game to reach the screen's key loop, past
   * the drawing that may clear the keys, and two ticks more.
   */
  public static void waitForLeftLabel(String label) {
    waitFor("left soft key " + label, () -> label.equals(label(0)));
    waitFor("the key loop of " + label, Phone::inKeyLoop);
    ticks(2);
  }

  /** Whether the game's thread is in a screen's key loop: reading the keys, or in its sleep. */
  private static boolean inKeyLoop() {
    List<String> screens = Arrays.asList("playLevels", "runOptions", "showHelp", "playStage");
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      // Stops one frame short, since the frame of the caller is read too.
      for (int i = 0; i + 1 < stack.length; i++) {
        String method = stack[i].getMethodName();
        // A screen's key loop is either a getKeyStates call anywhere, or a sleep called straight
        // from one of the screen methods.
        if (stack[i].getClassName().equals("AdventureCanvas") && (method.equals("getKeyStates")
            || method.equals("sleep") && screens.contains(stack[i + 1].getMethodName()))) {
          return true;
        }
      }
    }
    return false;
  }

  /** The heldFrames slot that the game reads a key through. */
  private static int slot(int key) {
    switch (key) {
      case UP: case '2': return 0;
      case DOWN: case '8': return 1;
      case LEFT: case '4': return 2;
      case RIGHT: case '6': return 3;
      case SOFT_LEFT: return 4;
      case SOFT_RIGHT: return 5;
      case FIRE: case '5': case '0': return 6;
      case '*': return 7;
      // 8 is for keys the game keeps no count for.
      default: return 8;
    }
  }

  /** Presses a key, holds it until the game's loop has read it, and releases it. */
  public static void press(int key) {
    tap(key);
    // Soft keys have no count to wait on; tap has already waited for their bit to clear.
    if (key != SOFT_LEFT && key != SOFT_RIGHT) {
      int slot = slot(key);
      waitFor("the game to see key " + key + " released", () -> canvas.heldFrames[slot] == 0);
    }
  }

  /**
   * Presses a key until the game has read it and releases it, without waiting for the game to
   * see the release: for a key that leads to a screen that reads no keys, such as a stage card.
   */
  public static void tap(int key) {
    // A press reads as a tap only where the game's last read saw the key up.
    int slot = slot(key);
    waitFor("the game to see key " + key + " up", () -> canvas.heldFrames[slot] == 0);
    canvas.keyPressed(key);
    if (key == SOFT_LEFT || key == SOFT_RIGHT) {
      // A soft key's bit is cleared by the read itself.
      int bit = key == SOFT_LEFT ? 0x200000 : 0x400000;
      waitFor("the game to read key " + key, () -> (canvas.keyState & bit) == 0);
    } else {
      waitFor("the game to read key " + key, () -> canvas.heldFrames[slot] > 0);
    }
    canvas.keyReleased(key);
  }

  /** Types the key code #, 5, 6, * that ends a stage as cleared, and waits for the stage to take it. */
  public static void keyCode() {
    // The * is held until the stage clears codeMatched, so the game sees the full code.
    type('#', '5', '6');
    canvas.keyPressed('*');
    assertTrue("the key code", canvas.codeMatched);
    waitFor("the stage to take the key code", () -> !canvas.codeMatched);
    canvas.keyReleased('*');
  }

  public static void type(int... keys) {
    for (int key : keys) {
      press(key);
    }
  }

  /** The colour of a pixel of the picture the game last drew. */
  public static int pixel(int x, int y) {
    int[] rgb = new int[1];
    CommandCanvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /**
   * Health, read off the bar of eight at the top right of the playfield. A read in the middle of
   * a frame can miss bars, so the most seen over two ticks counts.
   */
  public static int health() {
    int most = 0;
    int round = canvas.round;
    do {
      int health = 0;
      for (int bar = 0; bar < 8; bar++) {
        // Eight bars 5 px apart, starting 42 px from the right edge, read at y 19.
        if (pixel(canvas.getWidth() - 42 + bar * 5 + 1, 15 + 2 + 2) == 0xff0000) {
          health++;
        }
      }
      most = Math.max(most, health);
      // A call out of the loop makes the next pass read round anew.
      Thread.yield();
    } while (canvas.round < round + 2);
    return most;
  }

  /** The colour of digit image d: the placeholder digits are told apart by their shade. */
  public static int digitShade(int d) {
    // d = 1 gives 235, so 0xebebfa; d = 4 gives 190, so 0xbebefa.
    int grey = 250 - 15 * d;
    return grey << 16 | grey << 8 | 250;
  }

  /** The stage digit of the level select and the stage card, at its top right. */
  public static int stageDigit() {
    // x is half the width plus 33, and y is 50.
    return pixel(canvas.getWidth() / 2 + 30 + 3, 80 - 30 - 5 + 5);
  }

  /** The world digit of the level select and the stage card, left of the stage digit. */
  public static int worldDigit() {
    return pixel(canvas.getWidth() / 2 - 12 + 3, 80 - 30 - 5 + 5);
  }
}
