/*
 * Opens the options from the title, changes a setting by key presses, clears stage 1, then reads
 * the saved record straight from the "adventure" record store and checks it against the canvas.
 * After quitting, a relaunch must give a new canvas that has loaded the same unlocked level, high
 * score and settings.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 10: a first clear unlocks the next stage; progress is saved and loaded again at start. */
public class ProgressTest {
  @Test
  public void progressAndSettingsSurviveARestart() throws Exception {
    AdventureCanvas canvas = Phone.start();
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("OK");
    Phone.type(Phone.UP, Phone.RIGHT, Phone.RIGHT);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Options");
    // Only the low four bits are compared; after UP, RIGHT, RIGHT they must equal 5.
    assertEquals(5, canvas.settings & 15);

    Phone.press(Phone.FIRE);
    Phone.waitForStage();
    Phone.keyCode();
    Phone.waitFor("the next stage to unlock", () -> canvas.unlockedLevel == 1);
    Phone.waitForStage();
    RecordStore rs = RecordStore.openRecordStore("adventure", false);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
    rs.closeRecordStore();
    // The record's first int is skipped; the second must hold the unlocked level and the third the
    // whole settings value.
    saved.readInt();
    assertEquals("saved after the stage", 1, saved.readInt());
    assertEquals(canvas.settings, saved.readInt());

    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForLeftLabel("Yes");
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForLeftLabel("Options");
    // Kept so the relaunched canvas can be compared with the value reached before quitting.
    int highScore = canvas.highScore;
    assertTrue(highScore > 0);
    Phone.quit();

    AdventureCanvas next = Phone.relaunch();
    assertNotSame(canvas, next);
    assertEquals(1, next.unlockedLevel);
    assertEquals(highScore, next.highScore);
    assertEquals(5, next.settings & 15);
    Phone.press(Phone.FIRE);
    Phone.waitForLeftLabel("OK");
  }
}
