/*
 * Calls the running game's canvas directly to check how ground heights become tiles and heights,
 * how one object table splits into lists by id, how settings bits drop hazards, how progress
 * survives the record store, and that each map resource keeps the layout the loader reads. All
 * tests share the canvas through a static field, so a test that changes settings puts them back.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the stages rest on: ground and tiles, the object lists, saving, and the maps. */
public class GameRulesTest {
  private static AdventureCanvas canvas;

  @BeforeClass
  public static void startPhone() {
    canvas = Phone.start();
  }

  /**
   * Builds a 16-byte section grid with the tile set at indexes 0, 4, 8 and 12 and zeros elsewhere.
   */
  private static byte[] sections(int tileSet) {
    byte[] grid = new byte[16];
    for (int i = 0; i < 16; i += 4) {
      grid[i] = (byte) tileSet;
    }
    return grid;
  }

  @Test
  public void groundBecomesEdgesSlopesAndGaps() {
    // Ground is 64 throughout except 112 at columns 10 and 11, which decodes to a gap, and 48 at
    // columns 21 to 25, which brings a slope at each end.
    byte[] terr = new byte[132];
    Arrays.fill(terr, (byte) 64);
    terr[10] = terr[11] = 112;
    Arrays.fill(terr, 21, 26, (byte) 48);
    byte[] terrain = new byte[132];
    byte[] heights = new byte[132 * 4];
    canvas.decodeTiles(null, terrain, heights, terr, sections(1));
    assertEquals(1, terrain[0]);
    assertEquals("right edge before the gap", 3, terrain[8]);
    assertEquals("a gap can never be stood on", 127, heights[10 * 4]);
    assertEquals(-1, terrain[10]);
    assertEquals("left edge after the gap", 1, terrain[12]);
    assertEquals("flat", 2, terrain[14]);
    assertEquals("one tile covers two columns", -1, terrain[15]);
    assertEquals("rising slope", 4, terrain[20]);
    assertEquals(64, heights[20 * 4]);
    // Slope heights change 16 over 12 steps: at step 11 that is 11 * 16 / 12 = 14, so 64 - 14 = 50
    // on the rising slope and 48 + 14 = 62 on the falling one.
    assertEquals(64 - 11 * 16 / 12, heights[20 * 4 + 11]);
    assertEquals("falling slope", 5, terrain[25]);
    assertEquals(48 + 11 * 16 / 12, heights[25 * 4 + 11]);

    // A tile set without edge and slope images uses its base tile throughout.
    canvas.decodeTiles(null, terrain, heights, terr, sections(86));
    assertEquals(86, terrain[8]);
    assertEquals(86, terrain[14]);
    assertEquals(86, terrain[20]);
  }

  /**
   * Each row is six values, x, y, id and three more; the id picks the list a row lands in.
   */
  private static final int[] DATA = {
    0, 10, 50, 0, 0, 0,
    16, 10, 93, 0, 0, 0,
    32, 64, 100, 0, -16, 16,
    48, 64, 101, 1, 0, 32,
    64, 64, 102, 1, 0, 0,
    80, 40, 105, 0, 0, 0,
    96, 40, 110, 0, 0, 0,
    112, 48, 111, 3, 0, 0,
    128, 48, 112, 0, 0, 0,
    144, 48, 113, 0, 0, 0,
    160, 48, 114, 0, 0, 0,
    176, 56, 115, 5, 0, 0,
    192, 48, 117, 0, 0, 0,
    208, 10, 119, 0, 1, 0,
    224, 48, 169, 0, 0, 0,
    240, 48, 170, 0, 0, 0,
  };

  private static int[] ids(int[] list, int size) {
    int[] ids = new int[list.length / size];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = list[i * size + 2];
    }
    return ids;
  }

  @Test
  public void objectListsTakeTheirKindsAndTheOptionsStripHazards() {
    assertArrayEquals(new int[] {0, 10, 50}, canvas.extractScenery(DATA));
    assertArrayEquals(new int[] {105, 110}, ids(canvas.extractPickups(DATA), 3));
    assertArrayEquals(new int[] {176, 56, 0}, canvas.extractSprings(DATA));
    int[] flyers = canvas.extractFlyers(DATA);
    assertArrayEquals(new int[] {111, 119, 169}, ids(flyers, 8));
    // Flyer entries are eight values: the row's six with two zeros appended, as the 119 row shows.
    assertArrayEquals(new int[] {208, 10, 119, 0, 1, 0, 0, 0}, Arrays.copyOfRange(flyers, 8, 16));

    int[] movers = canvas.extractMovers(DATA);
    // Mover bounds are the axis coordinate plus the fifth and the sixth value: 64 - 16 = 48 and 64
    // + 16 = 80 about y, 48 + 0 = 48 and 48 + 32 = 80 about x.
    assertArrayEquals("vertical, bounds about y", new int[] {32, 64, 100, 2, 48, 80, 0, 1},
        Arrays.copyOfRange(movers, 0, 8));
    assertArrayEquals("horizontal, bounds about x", new int[] {48, 64, 101, 1, 48, 80, 0, 1},
        Arrays.copyOfRange(movers, 8, 16));
    assertArrayEquals("no bounds, no motion", new int[] {64, 64, 102, 1, 0, 0, 0, 0},
        Arrays.copyOfRange(movers, 16, 24));

    int settings = canvas.settings;
    try {
      // 35 holds 3 lives in the low four bits and sound level 2 in the next four; bits 8 and 9 are
      // the hazard options.
      canvas.settings = 35;
      assertArrayEquals(new int[] {113, 114, 117}, ids(canvas.extractHazards(DATA), 4));
      canvas.settings = 35 | 1 << 8;
      assertArrayEquals("fire off", new int[] {113, 114}, ids(canvas.extractHazards(DATA), 4));
      canvas.settings = 35 | 1 << 9;
      assertArrayEquals("stones off", new int[] {117}, ids(canvas.extractHazards(DATA), 4));
      canvas.settings = 35 | 3 << 8;
      assertEquals(0, canvas.extractHazards(DATA).length);
    } finally {
      canvas.settings = settings;
    }
  }

  @Test
  public void progressRoundTripsThroughTheRecordStore() throws Exception {
    canvas.highScore = 4321;
    canvas.unlockedLevel = 9;
    canvas.settings = 0x2a7;
    canvas.saveProgress();
    canvas.highScore = 0;
    canvas.unlockedLevel = 0;
    canvas.settings = 35;
    canvas.loadProgress();
    assertEquals(4321, canvas.highScore);
    assertEquals(9, canvas.unlockedLevel);
    assertEquals(0x2a7, canvas.settings);

    // With its store deleted, loading leaves the values in memory as they were, and the next save
    // writes them as a new first record.
    RecordStore.deleteRecordStore("adventure");
    canvas.loadProgress();
    assertEquals("a new store keeps what the game has", 9, canvas.unlockedLevel);
    canvas.saveProgress();
    canvas.unlockedLevel = 0;
    canvas.loadProgress();
    assertEquals("the first save adds the record", 9, canvas.unlockedLevel);
  }

  @Test
  public void everyMapStitchesAndDrawsOnlyWhatHasImages() throws Exception {
    for (int n = 0; n < 16; n++) {
      // Each map resource is 132 ground bytes, a 16-byte section grid, an object count, then
      // twelve bytes per object: x, y and id as shorts and six bytes skipped.
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map" + n + ".dat"));
      byte[] terr = new byte[132];
      byte[] grid = new byte[16];
      in.readFully(terr);
      in.readFully(grid);
      int count = in.readUnsignedByte();
      int lastX = Integer.MIN_VALUE;
      for (int i = 0; i < count; i++) {
        int x = in.readShort();
        in.readShort();
        int id = in.readShort();
        in.skipBytes(6);
        assertTrue("map " + n + ": objects sorted by x", x >= lastX);
        // An id whose imageIndex is -1 has no image to draw, so no map may use one, as an object
        // or as a decoded tile.
        assertNotEquals("map " + n + ": id " + id, -1, canvas.imageIndex[id]);
        lastX = x;
      }
      assertEquals("map " + n + ": nothing after the objects", -1, in.read());
      // Seams within 18 of 64 keep any two maps' quarters within 36: stitching a stage ends.
      for (int seam = 33; seam < 132; seam += 32) {
        assertTrue("map " + n + ": seam " + seam, Math.abs(terr[seam] - 64) <= 18 && Math.abs(terr[seam + 1] - 64) <= 18);
      }
      byte[] terrain = new byte[132];
      canvas.decodeTiles(null, terrain, new byte[132 * 4], terr, grid);
      for (byte tile : terrain) {
        assertTrue("map " + n + ": tile " + tile, tile == -1 || canvas.imageIndex[tile] != -1);
      }
      // Maps 3, 7, 11 and 15, the last of each four, end in eight columns level with column 123.
      if (n % 4 == 3) {
        for (int c = 124; c < 132; c++) {
          assertEquals("map " + n + ": flat ground for the boss", terr[123], terr[c]);
        }
      }
    }
  }
}
