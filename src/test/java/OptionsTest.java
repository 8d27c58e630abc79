import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: up/down pick a row, left/right change it; the right soft key opens help. */
public class OptionsTest {
  @Test
  public void rowsChangeTheirSettings() {
    AdventureCanvas canvas = Phone.start();
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("OK");
    int start = canvas.settings;

    // Rows 1-3 toggle the hazard bits 8, 9 and 10, with either arrow.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    // The first down leads to row 1, which toggles bit 8 (0x100).
    assertEquals(start ^ 0x100, canvas.settings);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    // 0x100 ^ 0x200 ^ 0x400 is 0x700. Left toggles just as right does.
    assertEquals(start ^ 0x700, canvas.settings);
    Phone.press(Phone.RIGHT);
    // Row 3 toggles bit 10 back, leaving 0x300.
    assertEquals(start ^ 0x300, canvas.settings);

    // Up from the first row wraps to the lives row; lives run 0-9 and wrap both ways.
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    // 3 is the low nibble of the starting 35.
    assertEquals(3, canvas.settings & 15);
    Phone.press(Phone.RIGHT);
    assertEquals(4, canvas.settings & 15);
    for (int i = 0; i < 5; i++) {
      Phone.press(Phone.LEFT);
    }
    // Five lefts from 4 go 3, 2, 1, 0, then wrap to 9.
    assertEquals(9, canvas.settings & 15);
    Phone.press(Phone.RIGHT);
    assertEquals(0, canvas.settings & 15);
    // The sound nibble is left alone.
    assertEquals(start & 0xf0, canvas.settings & 0xf0);

    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("help", () -> Phone.label(1) == null);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor("the options again", () -> "Help".equals(Phone.label(1)));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Options");
  }

  @Test
  public void eachPressStepsTheSoundLevelOnce() {
    AdventureCanvas canvas = Phone.start();
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("OK");
    assertEquals(2, canvas.settings >> 4 & 15);
    Phone.press(Phone.RIGHT);
    // Sound runs 0 to 2, so right from 2 wraps to 0.
    assertEquals(0, canvas.settings >> 4 & 15);
    Phone.press(Phone.LEFT);
    assertEquals(1, canvas.settings >> 4 & 15);
    Phone.press(Phone.RIGHT);
    assertEquals(2, canvas.settings >> 4 & 15);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Options");
  }
}
