/*
 * Puts another canvas on the display while a stage plays with right held, then checks that the
 * stage pauses with its music player back at PREFETCHED, that showing the game again clears the
 * held key and brings up the pause screen, and that continuing starts a new music player in slot
 * 5.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 13: hiding the canvas stops the sound and pauses the stage; showing it clears the keys. */
public class HiddenCanvasTest {
  @Test
  public void aCallPausesTheStageAndItsMusicResumesAfter() {
    AdventureCanvas canvas = Phone.start();
    Phone.press(Phone.FIRE);
    Phone.waitForStage();
    Player music = canvas.players[5];
    assertEquals(Player.STARTED, music.getState());

    // Right is pressed and never released, so only the clearing on show can empty keyState.
    canvas.keyPressed(Phone.RIGHT);
    Display display = Display.getDisplay(Phone.main);
    display.setCurrent(new Canvas() {
      protected void paint(Graphics g) {
      }
    });
    Phone.waitFor("the stage to pause", () -> canvas.paused);
    assertEquals(Player.PREFETCHED, music.getState());
    display.setCurrent(canvas);
    Phone.waitFor("the canvas to show", () -> canvas.isShown());
    Phone.waitFor("the keys to clear", () -> canvas.keyState == 0);
    Phone.waitForLeftLabel("Continue");

    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Pause");
    assertNotSame("rebuilt after hiding", music, canvas.players[5]);
    assertEquals(Player.STARTED, canvas.players[5].getState());
  }
}
