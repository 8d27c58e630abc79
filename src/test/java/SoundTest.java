/*
 * Checks which Player in the canvas's players array is running at each point: the title track, the
 * looping stage music that pause returns to PREFETCHED and resume restarts, and an effect that
 * only exists at another sound setting. The methods run in name order, so a_ finishes and quits
 * before b_ starts with its own settings.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 12: tracks and effects as the sound option allows; pausing stops the music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
  @Test
  public void a_tracksFollowTheGameAndStopWhilePaused() {
    AdventureCanvas canvas = Phone.start();
    // Not PREFETCHED means the title track has already been started.
    assertNotEquals("title track started", Player.PREFETCHED, canvas.players[7].getState());
    Phone.press(Phone.FIRE);
    Phone.waitForStage();
    Player music = canvas.players[5];
    assertEquals("stage music loops", Player.STARTED, music.getState());
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Continue");
    assertEquals(Player.PREFETCHED, music.getState());
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Pause");
    assertEquals(Player.STARTED, music.getState());
    // With the default settings no Player for effect 9 is ever created.
    assertNull("no effects at level 2", canvas.players[9]);

    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForLeftLabel("Yes");
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Options");
  }

  @Test
  public void b_effectsPlayAtSoundLevelOne() throws Exception {
    // The third value is 1 shifted into bit 4, plus 3 in the low bits: 16 | 3 = 19.
    AdventureCanvas canvas = Phone.startWith(0, 0, 1 << 4 | 3);
    assertNull(canvas.players[12]);
    // The second title sequence plays effect 12.
    for (int i = 0; i < 4; i++) {
      // Four rounds of four keys, 16 presses in all, must switch on hard mode.
      Phone.type(Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
    }
    assertTrue(canvas.hardMode);
    assertNotNull(canvas.players[12]);
    assertNotEquals("started", Player.PREFETCHED, canvas.players[12].getState());
  }
}
