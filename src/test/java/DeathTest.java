import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: dying, lives, and game over with a new high score. */
public class DeathTest {
  @Test
  public void fallingCostsLivesUntilTheGameIsOverWithANewHighScore() throws Exception {
    // Sound level 2, one spare life.
    AdventureCanvas canvas = Phone.startWith(0, 0, 2 << 4 | 1);
    Phone.press(Phone.FIRE);
    Phone.waitForStage();
    assertEquals(1, canvas.lives);
    canvas.keyPressed(Phone.RIGHT);
    // Lives reaches 0 after the first fall and goes below 0 at game over.
    Phone.waitFor("a fall into the first gap", () -> canvas.lives == 0);
    Phone.waitFor("a fall from the restart", () -> canvas.lives < 0);
    canvas.keyReleased(Phone.RIGHT);
    int score = canvas.score;
    assertTrue(score > 0);
    Phone.waitForLeftLabel("Options");
    // At game over, the score becomes the high score because it beats the saved 0.
    assertEquals(score, canvas.highScore);
  }
}
