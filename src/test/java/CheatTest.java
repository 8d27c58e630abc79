/*
 * Drives the cheat inputs through the emulated phone in name order, since each test starts from
 * the screen the one before leaves: a and b start from the title, b's level select still stands
 * where a left it, c pauses the stage b started, and d clears the stage c resumed.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9: the key sequences on the title and pause screens, and the key code that clears a stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
  @Test
  public void a_firstTitleSequenceUnlocksEveryStage() {
    AdventureCanvas canvas = Phone.start();
    assertEquals(0, canvas.unlockedLevel);
    // Eight arrows on the title raise the unlocked level to 15, the last stage; the same eight on
    // the pause screen buy items instead, as test c shows.
    Phone.type(Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN);
    assertEquals(15, canvas.unlockedLevel);
    Phone.press(Phone.FIRE);
    Phone.waitForLeftLabel("OK");
    assertEquals("Back", Phone.label(1));
    Phone.waitFor("world 1", () -> Phone.worldDigit() == Phone.digitShade(1));
    Phone.press(Phone.LEFT);
    Phone.waitFor("world 4, the last", () -> Phone.worldDigit() == Phone.digitShade(4));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForLeftLabel("Options");
  }

  @Test
  public void b_otherTitleSequencesSwitchShotsAndSprites() {
    AdventureCanvas canvas = Phone.start();
    for (int i = 0; i < 4; i++) {
      Phone.type(Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
    }
    assertTrue("shots thrown in an arc", canvas.hardMode);
    Phone.type(Phone.DOWN, Phone.DOWN, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.DOWN,
        Phone.LEFT, Phone.RIGHT);
    assertTrue(canvas.altSprites);
    Phone.press(Phone.FIRE);
    Phone.waitForLeftLabel("OK");
    // The level select still stands at the last stage: right wraps to the first.
    Phone.press(Phone.RIGHT);
    Phone.waitFor("stage 1-1", () -> Phone.stageDigit() == Phone.digitShade(1));
    // Tap, not press: the stage card that follows reads no keys, so the release would never be
    // seen.
    Phone.tap(Phone.FIRE);
    Phone.waitForStage();
    Phone.waitFor("the other player sprites", () -> Phone.column(0x3c3ce6) >= 0);
  }

  @Test
  public void c_thePauseSequenceBuysTheBestWeaponAndPowerMode() {
    // No start here: this test needs the stage that b left running, so it takes the current canvas
    // as it stands.
    AdventureCanvas canvas = Phone.canvas;
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Continue");
    Phone.type(Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN);
    assertEquals(2, canvas.weaponLevel);
    assertTrue(canvas.powerMode);
    // The stage starts at 0 points, and the purchase leaves the score at 0 rather than taking it
    // below.
    assertEquals("1000 points, and no fewer than 0", 0, canvas.score);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Pause");
  }

  @Test
  public void d_theKeyCodeEndsTheStageAsCleared() {
    Phone.keyCode();
    Phone.waitFor("the card of stage 2", () -> Phone.stageDigit() == Phone.digitShade(2));
    Phone.waitForStage();
  }
}
