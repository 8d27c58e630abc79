import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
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
    if (main == null) {
      Headless.main(new String[] {"--usesystemclassloader", "Main"});
      main = (Main) MIDletBridge.getCurrentMIDlet();
      waitFor("the canvas", () -> main.canvas != null);
      canvas = main.canvas;
    }
    waitForLeftLabel("Options");
    return canvas;
  }

  public static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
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

  /** Waits for a screen's left soft label, then two ticks more, for the screen to take keys. */
  public static void waitForLeftLabel(String label) {
    waitFor("left soft key " + label, () -> label.equals(label(0)));
    int round = canvas.round;
    waitFor("two ticks", () -> canvas.round > round + 1);
  }

  /** The keyblock slot that the game reads a key through. */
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
      default: return 8;
    }
  }

  /** Presses a key, holds it until the game's loop has read it, and releases it. */
  public static void press(int key) {
    canvas.keyPressed(key);
    if (key == SOFT_LEFT || key == SOFT_RIGHT) {
      // A soft key's bit is cleared by the read itself.
      int bit = key == SOFT_LEFT ? 0x200000 : 0x400000;
      waitFor("the game to read key " + key, () -> (canvas.keyState & bit) == 0);
      canvas.keyReleased(key);
      return;
    }
    int slot = slot(key);
    waitFor("the game to read key " + key, () -> canvas.keyblock[slot] > 0);
    canvas.keyReleased(key);
    waitFor("the game to see key " + key + " released", () -> canvas.keyblock[slot] == 0);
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
}
