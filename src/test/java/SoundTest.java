import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 12: tracks and effects as the sound option allows. */
public class SoundTest {
  @Test
  public void effectsPlayAtSoundLevelOne() {
    AdventureCanvas canvas = Phone.start();
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("OK");
    Phone.type(Phone.RIGHT, Phone.RIGHT);
    assertEquals(1, canvas.settings >> 4 & 3);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Options");
    assertNull(canvas.players[12]);
    // The second title sequence plays effect 12.
    for (int i = 0; i < 4; i++) {
      Phone.type(Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
    }
    assertTrue(canvas.hardMode);
    assertNotNull(canvas.players[12]);
    assertNotEquals("started", Player.PREFETCHED, canvas.players[12].getState());
  }
}
