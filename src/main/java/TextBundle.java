import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The game's texts: a UTF-8 resource of key=value lines, where \n in a value is a line break.
 */
public class TextBundle {

  private final Hashtable texts = new Hashtable();

  /** Reads the resource at path; a missing resource throws, so the caller can fall back. */
  public TextBundle(MIDlet m, String path) throws IOException {
    InputStream is = m.getClass().getResourceAsStream(path);
    if (is == null) {
      throw new IOException("no resource " + path);
    }
    InputStreamReader r = new InputStreamReader(is, "UTF-8");
    StringBuffer line = new StringBuffer();
    // The loop ends only on -1, and the text left in line is put first, so a last line with no
    // closing newline still counts.
    for (int ch = r.read(); ; ch = r.read()) {
      if (ch == -1 || ch == '\n') {
        put(line.toString());
        line.setLength(0);
        if (ch == -1) {
          break;
        }
      } else if (ch != '\r') {
        line.append((char) ch);
      }
    }
    r.close();
  }

  private void put(String line) {
    int eq = line.indexOf('=');
    // A line with no '=', or with '=' first, has no key and is skipped, as are blank lines.
    if (eq <= 0) {
      return;
    }
    StringBuffer value = new StringBuffer();
    for (int i = eq + 1; i < line.length(); i++) {
      if (line.startsWith("\\n", i)) {
        value.append('\n');
        // Skips the 'n' of the two-character escape; a lone backslash stays as it is.
        i++;
      } else {
        value.append(line.charAt(i));
      }
    }
    // The key is trimmed and the value is not, and a repeated key replaces the earlier value.
    texts.put(line.substring(0, eq).trim(), value.toString());
  }

  public String get(String key) {
    return (String) texts.get(key);
  }

  /**
   * Word-wraps the text of key from character start into lines no wider than width in font,
   * breaking at spaces and line breaks. The lines are followed by one empty element.
   */
  public String[] wrap(String key, int start, Font font, int width) {
    // A key with no text gives null here, and t.length() below then throws.
    String t = get(key);
    Vector lines = new Vector();
    int from = start;
    // When start is at or past the end, the result is just the one empty element.
    while (from < t.length()) {
      int end = t.indexOf('\n', from);
      if (end < 0) {
        end = t.length();
      }
      // Steps back to the last space that fits; a word longer than the line is cut.
      while (end > from + 1 && font.stringWidth(t.substring(from, end)) > width) {
        int space = t.lastIndexOf(' ', end - 1);
        // The loop stops at one character, so every line holds at least one and from always moves
        // on.
        end = space > from ? space : end - 1;
      }
      lines.addElement(t.substring(from, end));
      from = end;
      // Only one space or break is eaten, so a double space leaves a space at the start of the
      // next line.
      if (from < t.length() && (t.charAt(from) == ' ' || t.charAt(from) == '\n')) {
        from++;
      }
    }
    lines.addElement("");
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
