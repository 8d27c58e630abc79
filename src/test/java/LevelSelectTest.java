/*
 * Saved with unlocked level 2, the game offers stages 1 to 3: right from 3 wraps to 1 and left
 * from 1 to 3, and after Back the select reopens at 3, which then plays as stage 1-3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the level select offers the unlocked stages and plays from the chosen one. */
public class LevelSelectTest {
  private static void waitForStage(int stage) {
    Phone.waitFor("stage " + stage, () -> Phone.stageDigit() == Phone.digitShade(stage));
  }

  @Test
  public void choosesAmongTheUnlockedStagesAndPlaysFromThere() throws Exception {
    AdventureCanvas canvas = Phone.startWith(0, 2, 35);
    Phone.press(Phone.FIRE);
    Phone.waitForLeftLabel("OK");
    assertEquals("Back", Phone.label(1));
    waitForStage(1);
    Phone.type(Phone.RIGHT, Phone.RIGHT);
    waitForStage(3);
    Phone.press(Phone.RIGHT);
    waitForStage(1);
    Phone.press(Phone.LEFT);
    waitForStage(3);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForLeftLabel("Options");

    Phone.press(Phone.FIRE);
    Phone.waitForLeftLabel("OK");
    waitForStage(3);
    // Tap, since the stage card reads no keys.
    Phone.tap(Phone.FIRE);
    Phone.waitFor("the stage card", () -> canvas.playing);
    waitForStage(3);
    assertEquals(Phone.digitShade(1), Phone.worldDigit());
    Phone.waitForStage();
  }
}
