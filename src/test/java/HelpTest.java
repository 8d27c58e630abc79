/*
 * Opens help from the options screen and checks the box colour and its scroll arrows; a press down
 * changes the 40 pixel rows read from y 20, a press up brings back the very same pixels, and fire
 * returns to the options.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the help text in a box, scrolled with up and down, closed with fire. */
public class HelpTest {
  /** The arrows are drawn at the middle of the box's top and bottom padding. */
  private static boolean upArrow() {
    return Phone.pixel(Phone.canvas.getWidth() / 2, 10 + 5 - 3) == 0;
  }

  private static boolean downArrow(int boxBottom) {
    return Phone.pixel(Phone.canvas.getWidth() / 2, boxBottom - 5 + 3) == 0;
  }

  private static int[] textRows() {
    int[] rgb = new int[Phone.canvas.getWidth() * 40];
    CommandCanvas.buffer.getRGB(rgb, 0, Phone.canvas.getWidth(), 0, 20, Phone.canvas.getWidth(), 40);
    return rgb;
  }

  @Test
  public void scrollsTheWrappedTextAndReturns() {
    AdventureCanvas canvas = Phone.start();
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("OK");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("help", () -> Phone.label(1) == null);
    // Each row is the font's line height plus 2; fit counts the whole rows in the 160-pixel height
    // less the bar height and 40 more, and the box ends 10 + 20 pixels plus fit rows down.
    int lineHeight = canvas.lineHeight() + 2;
    int fit = (160 - CommandCanvas.barHeight - 40) / lineHeight;
    int boxBottom = 10 + 20 + fit * lineHeight;
    assertEquals("the box", 0xffd700, Phone.pixel(12, 12));
    assertFalse(upArrow());
    assertTrue(downArrow(boxBottom));

    int[] top = textRows();
    Phone.press(Phone.DOWN);
    Phone.waitFor("the text to scroll", () -> upArrow());
    assertFalse(java.util.Arrays.equals(top, textRows()));
    Phone.press(Phone.UP);
    Phone.waitFor("the text to scroll back", () -> !upArrow());
    assertArrayEquals(top, textRows());

    Phone.press(Phone.FIRE);
    Phone.waitFor("the options again", () -> "Help".equals(Phone.label(1)));
  }
}
