/*
 * Plays a stage and works its soft keys: left pauses, with no right label, and resumes; right asks
 * Yes or No, where No, on the right, returns to the running stage and Yes, on the left, ends it at
 * the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the left soft key pauses and resumes, the right one asks whether to leave. */
public class PauseTest {
  @Test
  public void pausesResumesAndLeavesOnlyWhenAsked() {
    AdventureCanvas canvas = Phone.start();
    Phone.press(Phone.FIRE);
    Phone.waitForStage();
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Continue");
    assertTrue(canvas.paused);
    assertNull(Phone.label(1));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Pause");
    assertFalse(canvas.paused);

    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForLeftLabel("Yes");
    assertEquals("No", Phone.label(1));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForLeftLabel("Pause");
    assertTrue(canvas.playing);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForLeftLabel("Yes");
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Options");
    assertFalse(canvas.playing);
  }
}
