/*
 * Exercises the soft-key canvas on its own: an anonymous subclass records each onAction call as
 * "phase:action" in events, and bottomPixel paints only the soft keys over black. JUnit builds a
 * new instance, and so a new canvas and event list, for every test, while the phone starts once
 * for the class.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14: the soft-key bar, commands by type, the listener and the key-state bits. */
public class CommandCanvasTest {
  private final List<String> events = new ArrayList<>();
  private final CommandCanvas canvas = new CommandCanvas() {
    public void onAction(int phase, int action) {
      events.add(phase + ":" + action);
    }
  };

  @BeforeClass
  public static void startPhone() {
    Phone.start();
  }

  /**
   * Reads the pixel at the left end of the bottom row: 0 where nothing was painted there, the bar
   * colour where the bar covers it.
   */
  private int bottomPixel() {
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    canvas.paintSoftKeys(g);
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, 0, canvas.getHeight() - 1, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  public void barShowsLabelsThenSlidesAway() {
    assertEquals("no labels, no bar", 0, bottomPixel());
    canvas.setSoftLabel(1, "Quit");
    assertEquals(CommandCanvas.barColor, bottomPixel());
    canvas.showBar(0, 2);
    long shown = System.currentTimeMillis();
    Phone.waitFor("the bar's time to pass", () -> System.currentTimeMillis() > shown);
    // Each paint steps the slide, so these three reads see the bar in place, then gone, then still
    // gone; reordering or adding paints changes what they see.
    assertEquals("half way down", CommandCanvas.barColor, bottomPixel());
    assertEquals("off screen", 0, bottomPixel());
    assertEquals("hidden", 0, bottomPixel());
    // With a long first value the bar shows again in the very next paint.
    canvas.showBar(60000, 0);
    assertEquals(CommandCanvas.barColor, bottomPixel());
  }

  @Test
  public void commandsGoToTheirSideByTypeAndTheListenerHearsSoftKeys() {
    Command back = new Command("Back", Command.BACK, 1);
    Command ok = new Command("OK", Command.OK, 1);
    canvas.addCommand(back);
    canvas.addCommand(ok);
    canvas.addCommand(new Command("Stop", Command.STOP, 1));
    canvas.addCommand(new Command("Exit", Command.EXIT, 1));
    // Exit takes the left key over Back and Stop, and OK takes the right; removing Back leaves
    // Exit in place.
    assertEquals("Exit", canvas.leftCommand.getLabel());
    assertSame(ok, canvas.rightCommand);
    canvas.removeCommand(back);
    assertEquals("Exit", canvas.leftCommand.getLabel());
    canvas.removeCommand(ok);
    assertNull(canvas.rightCommand);
    canvas.addCommand(new Command("Help", Command.HELP, 1));

    List<Command> heard = new ArrayList<>();
    canvas.setCommandListener((Command c, Displayable d) -> heard.add(c));
    canvas.keyPressed(-6);
    canvas.keyPressed(-7);
    // Each soft-key press sets its own bit: left is 0x200000, bit 21, right is 0x400000, bit 22,
    // together 0x600000.
    assertEquals(0x600000, canvas.keyState);
    assertEquals("Exit", heard.get(0).getLabel());
    assertEquals("Help", heard.get(1).getLabel());
    // A held soft key counts once: reading the flags clears it and fires its release.
    assertEquals(0x600000, canvas.consumeFlags());
    assertEquals(0, canvas.keyState);
    // The actions are those bit numbers: the presses report phase 0 for 21 and 22, and
    // consumeFlags reports phase 1 for each as it releases them.
    assertEquals("[0:21, 0:22, 1:21, 1:22]", events.toString());
  }

  @Test
  public void keysSetTheirStateBits() {
    // Up sets 0x20000; a second press and one release keep it set, so the bit counts presses.
    canvas.keyPressed(-1);
    assertEquals(0x20000, canvas.keyState);
    canvas.keyPressed(-1);
    canvas.keyReleased(-1);
    assertEquals("a release fires once every press is released", 0x20000, canvas.keyState);
    canvas.keyReleased(-1);
    assertEquals(0, canvas.keyState);

    canvas.keyPressed('1');
    assertEquals("key 1 reads as 2 and 4", 0x14, canvas.keyState);
    canvas.keyReleased('1');
    canvas.keyPressed('3');
    canvas.keyPressed('#');
    // 3 alone reads as 0x44, bits 2 and 6, and # adds 0x800, bit 11.
    assertEquals(0x844, canvas.keyState);
    canvas.keyReleased('#');
    assertEquals("# is released while 3 is held", 0x44, canvas.keyState);
    canvas.keyReleased('3');
    canvas.keyPressed('9');
    canvas.keyPressed(-4);
    assertEquals(0x40200, canvas.keyState);
    canvas.keyReleased('9');
    canvas.keyReleased(-4);
    assertEquals(0, canvas.keyState);
  }

  @Test
  public void theKeyCodeMustBeTypedInOrder() {
    canvas.keyPressed('#');
    canvas.keyPressed('5');
    canvas.keyPressed('7');
    canvas.keyPressed('6');
    canvas.keyPressed('*');
    // At the 7 the match starts over, so the 6 and * that follow complete nothing.
    assertFalse("a wrong key starts over", canvas.codeMatched);
    canvas.keyPressed('#');
    canvas.keyPressed('5');
    canvas.keyPressed('6');
    canvas.keyPressed('*');
    assertTrue(canvas.codeMatched);
  }
}
