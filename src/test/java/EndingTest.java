import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the ending after the 16th stage, then stages stitched from quarters of random maps. */
public class EndingTest {
  @Test
  public void theEndingGivesWayToStitchedStages() throws Exception {
    // Level 15 unlocks all 16 stages.
    AdventureCanvas canvas = Phone.startWith(0, 15, 35);
    Phone.press(Phone.FIRE);
    Phone.waitForLeftLabel("OK");
    // Left from stage 1-1 wraps to the last stage, 4-4.
    Phone.press(Phone.LEFT);
    Phone.waitFor("stage 4-4", () -> Phone.worldDigit() == Phone.digitShade(4));
    Phone.press(Phone.FIRE);
    Phone.waitForStage();
    Phone.keyCode();
    Phone.waitFor("the ending picture", () -> Phone.pixel(30, 60) == 0xffb43c);
    // Reaching the ending turns on both the other sprites and the arced shots.
    assertTrue(canvas.altSprites && canvas.hardMode);
    Phone.tap(Phone.FIRE);

    // A stitched stage's card shows x for the world.
    Phone.waitFor("a stitched stage 1", () -> canvas.playing && Phone.worldDigit() == 0xff6464);
    assertEquals(Phone.digitShade(1), Phone.stageDigit());
    Phone.waitForStage();
    Phone.keyCode();
    Phone.waitFor("the next stitched stage", () -> Phone.stageDigit() == Phone.digitShade(2));
    assertEquals(0xff6464, Phone.worldDigit());
    // Stitched stages leave unlockedLevel where it was.
    assertEquals(15, canvas.unlockedLevel);
  }
}
