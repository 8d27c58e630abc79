import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 7: the fourth stage's boss walks, fires, takes hits and falls. */
public class BossTest {
  @Test
  public void theBossFallsToShotsFromJumps() throws Exception {
    // Settings 35 is 2 << 4 | 3: sound level 2 and three spare lives. Level 3 unlocks the fourth
    // stage.
    AdventureCanvas canvas = Phone.startWith(0, 3, 35);
    Phone.press(Phone.FIRE);
    Phone.waitForLeftLabel("OK");
    // Left from stage 1 wraps to the last unlocked stage, here the fourth.
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    Phone.waitForStage();
    assertEquals("boss music", Player.STARTED, canvas.players[0].getState());

    // Walk up to the boss, kicking the blocks on the way: a weapon, then a helper.
    canvas.keyPressed(Phone.RIGHT);
    // Column reads on a 0-132 scale, so 122 is near the stage's end.
    Phone.waitFor("the boss area", 90, () -> Phone.column(0xe63c3c) >= 122);
    canvas.keyReleased(Phone.RIGHT);
    assertEquals(1, canvas.weaponLevel);
    int lives = canvas.lives;
    int score = canvas.score;
    // The player's standing and walking frames facing right are red to orange (0xe6, any green,
    // 0x3c); the boss's missiles are magenta, 16 px wide, and pass the player's feet.
    Phone.ticks(4);
    // Mask 0xff00ff against 0xe6003c checks red 0xe6 and blue 0x3c and lets green be anything. Row
    // 15 + 48 is 48 px into the playfield.
    int player = leftmost(0xff00ff, 0xe6003c, 0, 15 + 48);
    assertTrue("the player standing", player >= 0);
    long end = System.currentTimeMillis() + 60000;
    // The stage counts as cleared once it unlocks the next level, 4.
    while (canvas.unlockedLevel < 4) {
      assertEquals("still alive", lives, canvas.lives);
      assertTrue("timed out fighting the boss", System.currentTimeMillis() < end);
      // Jumps shoot at the boss. While a missile comes, the player waits for it on the ground
      // and jumps when it is close enough that the jump clears it.
      int missile = leftmost(0xffffff, 0xff00ff, player - 9, 15 + 52);
      // With no missile in sight the player jumps to shoot. Within 27 px of the player, a missile
      // is close enough to jump over.
      if (missile < 0 || missile - player <= 27) {
        Phone.press(Phone.UP);
      }
    }
    // The boss alone is worth at least 8000 points.
    assertTrue("the boss's points", canvas.score >= score + 8000);
  }

  /** The leftmost x from x0 on where row y showed the colour, under the mask, during a tick. */
  private static int leftmost(int mask, int colour, int x0, int y) {
    int found = -1;
    int round = Phone.canvas.round;
    do {
      // Once something is found, later x and later passes look only left of it, so found stays the
      // leftmost seen.
      for (int x = x0; x < Phone.canvas.getWidth() && (found < 0 || x < found); x++) {
        if ((Phone.pixel(x, y) & mask) == colour) {
          found = x;
        }
      }
      // A call out of the loop makes the next pass read round anew.
      Thread.yield();
    } while (Phone.canvas.round < round + 1);
    return found;
  }
}
