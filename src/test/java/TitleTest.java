import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the left soft key opens the options, the right one quits. */
public class TitleTest {
  @Test
  public void leftSoftKeyOpensOptionsAndRightSoftKeyQuits() {
    AdventureCanvas canvas = Phone.start();
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("OK");
    assertEquals("Help", Phone.label(1));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Options");

    Phone.quit();
    // Quitting must clear running so the game thread stops.
    assertFalse(canvas.running);
  }
}
