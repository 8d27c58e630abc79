import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: run, collect, shoot and clear stage 1. */
public class StageTest {
  @Test
  public void runCollectShootAndClearTheFirstStage() {
    AdventureCanvas canvas = Phone.start();
    // Any key starts a game; with nothing unlocked, stage 1 starts at once.
    Phone.press(Phone.FIRE);
    Phone.waitForStage();
    assertEquals(8, Phone.health());
    // The key is held down until keyReleased below, so the hero keeps running.
    canvas.keyPressed(Phone.RIGHT);
    Phone.waitFor("the weapon from the kicked block", () -> canvas.weaponLevel == 1);
    Phone.waitFor("a health pickup", () -> canvas.score >= 100);
    // The pickup scores in hundreds, so a remainder of 10 means the plant was hit.
    Phone.waitFor("auto-fire to hit the plant", () -> canvas.score % 100 == 10);
    canvas.keyReleased(Phone.RIGHT);
    int health = Phone.health();
    Phone.waitFor("health to drain", () -> Phone.health() < health);

    int score = canvas.score;
    Phone.keyCode();
    Phone.waitFor("the stage to be cleared", () -> canvas.unlockedLevel == 1);
    // Clearing the stage must add at least 500 on top of the score before it.
    assertTrue("the bonus tally", canvas.score >= score + 500);
    Phone.waitForStage();
  }
}
