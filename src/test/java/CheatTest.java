import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9: the key sequences on the title and pause screens, and the key code that clears a stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
  /** The level select's world digit: digit images are told apart by their shade. */
  private static int worldDigit() {
    return Phone.pixel(Phone.canvas.getWidth() / 2 - 12 + 3, 80 - 30 - 5 + 5);
  }

  private static int digitShade(int digit) {
    int grey = 250 - 15 * digit;
    return grey << 16 | grey << 8 | 250;
  }

  @Test
  public void a_firstTitleSequenceUnlocksEveryStage() {
    AdventureCanvas canvas = Phone.start();
    assertEquals(0, canvas.gitlog);
    Phone.type(Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN);
    assertEquals(15, canvas.gitlog);
    Phone.press(Phone.FIRE);
    Phone.waitForLeftLabel("OK");
    assertEquals("Back", Phone.label(1));
    Phone.waitFor("world 1", () -> worldDigit() == digitShade(1));
    Phone.press(Phone.LEFT);
    Phone.waitFor("world 4, the last", () -> worldDigit() == digitShade(4));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForLeftLabel("Options");
  }
}
