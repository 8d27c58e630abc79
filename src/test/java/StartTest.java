import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 1: one canvas and one game thread load the game behind a progress bar, then the title. */
public class StartTest {
  @Test
  public void loadsBehindTheProgressBarThenShowsTheTitle() {
    AdventureCanvas canvas = Phone.start();
    assertSame(canvas, Display.getDisplay(Phone.main).getCurrent());
    assertNotNull("loading logo", canvas.logo);
    // Loading must step the progress bar more than 100 times.
    assertTrue("progress steps", canvas.loadCount > 100);
    assertNotNull(canvas.imageIndex);
    assertNotNull(canvas.spriteIndex);
    assertEquals("Quit", Phone.label(1));
    // The platform calls startApp again after every pauseApp: no second canvas or game thread.
    Phone.main.pauseApp();
    Phone.main.startApp();
    // startApp must reuse the canvas it made the first time.
    assertSame(canvas, Phone.main.canvas);
    assertSame(canvas, Display.getDisplay(Phone.main).getCurrent());
  }
}
