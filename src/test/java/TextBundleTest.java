/*
 * Loads the key=value texts from "/text.txt" and checks that wrap cuts a text into lines no wider
 * than a given pixel width. It also checks that breaks are kept, that no word is lost, and that
 * the result ends with an empty element. A missing resource must throw IOException.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The texts behind every screen: key=value lines, and help wrapped to the box. */
public class TextBundleTest {
  @Test
  public void wrapsAtSpacesAndLineBreaksWithinTheWidth() throws IOException {
    // Starting the game first gives Phone.main, which the bundle loads its resource through.
    Phone.start();
    TextBundle texts = new TextBundle(Phone.main, "/text.txt");
    assertEquals("Options", texts.get("game.menu"));
    Font font = CommandCanvas.font;
    String[] lines = texts.wrap("help", 0, font, 100);
    assertEquals("one empty element at the end", "", lines[lines.length - 1]);
    StringBuilder joined = new StringBuilder();
    for (String line : lines) {
      assertTrue(line, font.stringWidth(line) <= 100);
      joined.append(line).append(' ');
    }
    String help = texts.get("help");
    assertTrue("line breaks are kept", help.contains("\n\n"));
    // Equal word counts show that wrapping neither drops nor splits a word.
    assertEquals(help.replace('\n', ' ').split(" +").length, joined.toString().trim().split(" +").length);
    // An empty element before the last one is the blank line that the "\n\n" break produces.
    assertTrue("a blank line between paragraphs", java.util.Arrays.asList(lines).indexOf("") < lines.length - 1);

    // Wrapping from offset 8 at a width of 1000 gives one line plus the closing empty element.
    String[] tail = texts.wrap("game.title", 8, font, 1000);
    assertArrayEquals(new String[] {"the title?", ""}, tail);
  }

  @Test(expected = IOException.class)
  public void aMissingResourceThrowsSoTheGameFallsBack() throws IOException {
    Phone.start();
    new TextBundle(Phone.main, "/text__xx.txt");
  }
}
