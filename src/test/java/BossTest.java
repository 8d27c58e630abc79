import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 7: the fourth stage's boss walks, fires, takes hits and falls. */
public class BossTest {
  @Test
  public void theBossFallsToShotsFromJumps() throws Exception {
    AdventureCanvas canvas = Phone.startWith(0, 3, 35);
    Phone.press(Phone.FIRE);
    Phone.waitForLeftLabel("OK");
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    Phone.waitForStage();
    assertEquals("boss music", Player.STARTED, canvas.players[0].getState());

    // Walk up to the boss, kicking the blocks on the way: a weapon, then a helper.
    canvas.keyPressed(Phone.RIGHT);
    Phone.waitFor("the boss area", 90, () -> Phone.column(0xe63c3c) >= 122);
    canvas.keyReleased(Phone.RIGHT);
    assertEquals(1, canvas.weaponLevel);
    int lives = canvas.lives;
    int score = canvas.score;
    long end = System.currentTimeMillis() + 60000;
    while (canvas.gitlog < 4) {
      assertEquals("still alive", lives, canvas.lives);
      assertTrue("timed out fighting the boss", System.currentTimeMillis() < end);
      canvas.keyPressed(Phone.UP);
      Phone.ticks(2);
      canvas.keyReleased(Phone.UP);
      Phone.ticks(2);
    }
    assertTrue("the boss's points", canvas.score >= score + 8000);
  }
}
