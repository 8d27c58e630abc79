/*
 * Runs a small side-scrolling game on a MIDP canvas. startGame picks a text bundle, loads images
 * and MIDI players, starts a 70 ms tick thread, reads saved progress and hands control to
 * playLevels. playLevels loops through the title screen, options, level select and a chain of
 * stages; each stage is played by playStage until it is cleared, the player quits, or the lives
 * run out. Stages come from a fixed map file or are stitched from quarters of four random maps.
 * All drawing goes into the buffer graphics `screen`, which flushScreen pushes to the display.
 * Menu and frame loops wait for `round` to change and read keys through getKeyStates. The main
 * shared state is the `settings` bits, score, lives, weaponLevel and the powerMode, hardMode and
 * altSprites flags, along with the redraw and paused flags that the loops, the menus and
 * hideNotify set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Central game canvas: rendering, input, level progression, menus, music, save/load.
 */
public class AdventureCanvas extends CommandCanvas {

  /**
   * X where the selected option row is marked: the left arrow image ends at this x and the right
   * arrow starts 40 pixels to the right of it.
   */
  public final int menuX = 70;
  public final int titleHeight = 15;
  /**
   * Used as the gap between the high-score label and its digits on the title, and as the distance
   * that option descriptions sit above the bottom edge.
   */
  public final int margin = 5;
  /**
   * Subtracted from getWidth() and getHeight() in the centring formulas; at zero those formulas
   * centre on the full canvas.
   */
  public final int baseOffset = 0;
  public final int shakeOffset = -8;
  public final int hudOffset = 50;
  public final int defaultSpeed = 1;

  // -------------------------------------------------------------------------
  // Media and graphics references
  // -------------------------------------------------------------------------

  /** Buffer graphics everything is drawn into; shown via flushScreen(). */
  private Graphics screen;
  /**
   * Localized strings looked up by key for soft-key labels, yes/no values, option descriptions and
   * the help text; chosen by startGame.
   */
  private TextBundle strings;

  // -------------------------------------------------------------------------
  // Audio and animation
  // -------------------------------------------------------------------------

  /** One MIDI player per sound id. */
  public Player[] players = new Player[13];

  /** 32-entry sine table scaled to 32767. */
  public int[] sineTable = {
    0, 6392, 12539, 18204, 23170, 27245, 30273, 32138,
    32767, 32138, 30273, 27245, 23170, 18204, 12539, 6392,
    0, -6392, -12539, -18204, -23170, -27245, -30273, -32138,
    -32767, -32138, -30273, -27245, -23170, -18204, -12539, -6392
  };

  // -------------------------------------------------------------------------
  // Game session state
  // -------------------------------------------------------------------------

  /** Pause flag; set when the left soft key is pressed in game or the canvas is hidden. */
  public boolean paused = false;
  /** Cheat flag: shots are thrown in an arc at half speed. */
  public boolean hardMode = false;
  /** Cheat flag: selects the alternative player sprite set. */
  public boolean altSprites = false;
  /** Power mode: the player runs right on its own and survives one hit. */
  public boolean powerMode;
  public int phet = -1;
  /** Persistent across sessions: best score. */
  public int highScore = 0;
  /** Persistent across sessions: highest level index unlocked. */
  public int unlockedLevel = 0;
  /** Bit-packed options: lives in bits 0-3, sound in bits 4-5, toggles in bits 8-10. */
  public int settings = 35;
  /** Lives left in the current run. */
  public int lives;
  /** Current score for the run. */
  public int score;
  /** Shot strength: 0 = none, 1 or 2. */
  public int weaponLevel;
  /** Highest value of the sound option. */
  public int maxSoundLevel = 2;
  public MIDlet midlet;

  /** Key bitmasks: up, down, left, right, left soft key, right soft key, fire and two more keys. */
  public int[] keyMasks = {
    0x20004, 0x80100, 0x10010, 0x40040, 0x200000, 0x400000, 0x100021, 0x400, 0x800};
  /** Consecutive-frame count for each key (capped at 5); callers treat value == 1 as a single tap. */
  public int[] heldFrames = new int[keyMasks.length];

  /** Set to leave the current key loop and draw the screen anew. */
  public boolean redraw;
  /** Tick counter advanced by the tick thread every 70 ms. */
  public int round;
  /** Height of the status line above the playfield. */
  public int statusHeight = 15;
  /** Doubles short sleeps and adds a delay after each repaint. */
  public boolean slowMode = false;
  /**
   * Maps logical image ids (0..269) to positions in the image array loaded from img.dat, with -1
   * where an id has no image. Ids 240 + d draw the digit d, which is how scores, lives and stage
   * numbers are shown.
   */
  public int[] imageIndex;
  /**
   * Maps player sprite ids (0..59) to positions in the img2.dat array, with -1 for ids that have
   * no entry; indexed from spriteBase in playStage.
   */
  public int[] spriteIndex;
  /** True while a stage is running (used by hideNotify). */
  public boolean playing = false;
  /**
   * Drawn centred by drawLoadingProgress while assets load; the loading bar is positioned just
   * below it.
   */
  public Image logo = null;

  // -------------------------------------------------------------------------
  // Canvas-level state
  // -------------------------------------------------------------------------

  public boolean running = true;
  /**
   * Set by the tick thread as its last act once `running` is false; stopTickThread waits on it.
   */
  public boolean tickStopped = false;
  /** Sound id that was started last, so resumeMusic() can restart it. */
  public int currentSound = 0;

  /** Set when the canvas was hidden; players are then re-created more carefully. */
  public boolean wasHidden = false;
  /**
   * Count of items loaded so far; drawLoadingProgress redraws only when the count before
   * incrementing is a multiple of 5.
   */
  public int loadCount = 0;

  /**
   * Nothing is set up here. startGame must run before any other method, because screen, strings,
   * imageIndex and spriteIndex start out null.
   */
  public AdventureCanvas() {
  }

  /**
   * Takes the current key bits from consumeFlags. For each mask, the matching counter is
   * incremented if any bit of that mask is set, and reset to zero otherwise. The same array is
   * returned on every call, so a caller's earlier reference sees the new counts. Example: fire
   * held over seven calls reads 1, 2, 3, 4, 5, 5, 5, so only the first call counts as a tap.
   */
  public int[] getKeyStates() {
    int keys = consumeFlags();
    for (int i = 0; i < keyMasks.length; ++i) {
      if ((keys & keyMasks[i]) != 0) {
        heldFrames[i]++;
        // The cap stops the counter from growing without bound while still keeping a held key
        // distinct from a fresh press (value 1).
        if (heldFrames[i] > 5) {
          heldFrames[i] = 5;
        }
      } else {
        heldFrames[i] = 0;
      }
    }
    return heldFrames;
  }

  /**
   * Sleeps for t ms and then yields so other threads, such as the tick thread, get a turn; an
   * interrupt or other exception is swallowed.
   */
  public void sleep(int t) {
    try {
      // In slow mode, waits shorter than 4000 ms are doubled: sleep(70) lasts 140 ms, but the 5000
      // ms game-over pause stays 5000 ms.
      Thread.sleep(t * (slowMode && t < 4000 ? 2 : 1));
      Thread.yield();
    } catch (Exception e) {
    }
  }

  /**
   * Options screen: lets the player change sound, the three toggles and the number of lives.
   * Returns when the left soft key is pressed.
   */
  public void runOptions(Image[] c) throws Throwable {
    // Selected row, 0..4: sound, the three toggles (bits 8, 9, 10) and lives.
    int count = 0;
    int lastSavedSettings = settings;
    do {
      setSoftLabel(0, strings.get("softkey.ok"));
      setSoftLabel(1, strings.get("softkey.help"));

      // The screen is repainted from scratch on every pass of the outer loop, so each key press
      // that breaks out of the inner loop redraws the whole menu.
      setOrigin(screen, 0, 0);
      screen.setColor(rgb(51, 0, 153));
      fillRectangle(screen, 0, 0, getWidth(), getHeight());

      // Draw option rows with icons
      setOrigin(screen, 0, 10);
      int begin = 0;
      // begin is the first row drawn. It grows until the selected row fits above the bottom strip,
      // whose limit is getHeight() - barHeight - 40. Example with a limit of 100: count 4 gives
      // 100, which is not greater than 100, so begin stays 0.
      while ((count - begin) * 25 > getHeight() - barHeight - 40) {
        begin++;
      }
      // Row icons are 25 pixels apart; rows above begin are skipped and the rest shift up by begin
      // rows.
      for (int i = begin; i < 5; i++) {
        drawImageAt(screen, c[imageIndex[260 + i]], 20, (i - begin) * 25);
      }
      // The two arrow images sit on either side of the selected row, 8 pixels below the row's top.
      drawImageAt(screen, c[imageIndex[252]],
          menuX - c[imageIndex[252]].getWidth(), (count - begin) * 25 + 8);
      drawImageAt(screen, c[imageIndex[251]],
          menuX + 40, (count - begin) * 25 + 8);

      screen.setColor(rgb(255, 255, 255));
      // The sound row is drawn only while it is visible; it reads "no" for sound level 0 and "yes"
      // for levels 1 and 2.
      if (begin == 0) {
        switch ((settings >> 4) & 3) {
          case 0:
            drawTextAt(screen, strings.get("game.no"),
                90 - stringWidth(font, strings.get("game.no")) / 2,
                6 + lineHeight());
            break;
          default:
            drawTextAt(screen, strings.get("game.yes"),
                90 - stringWidth(font, strings.get("game.yes")) / 2,
                6 + lineHeight());
            break;
        }
      }
      if (begin <= 1) {
        // A clear bit shows "yes". extractHazards drops type 117 hazards when bit 8 is set and
        // types 113/114 when bit 9 is set, so "yes" means those hazards stay in the stage.
        if ((settings & (1 << 8)) == 0) {
          drawTextAt(screen, strings.get("game.yes"),
              90 - stringWidth(font, strings.get("game.yes")) / 2,
              (1 - begin) * 25 + 6 + lineHeight());
        } else {
          drawTextAt(screen, strings.get("game.no"),
              90 - stringWidth(font, strings.get("game.no")) / 2,
              (1 - begin) * 25 + 6 + lineHeight());
        }
      }
      // Same inverted sense as bit 8; shown on row 2.
      if ((settings & (1 << 9)) == 0) {
        drawTextAt(screen, strings.get("game.yes"),
            90 - stringWidth(font, strings.get("game.yes")) / 2,
            (2 - begin) * 25 + 6 + lineHeight());
      } else {
        drawTextAt(screen, strings.get("game.no"),
            90 - stringWidth(font, strings.get("game.no")) / 2,
            (2 - begin) * 25 + 6 + lineHeight());
      }
      // Bit 10 clear ("yes") lets type 136 enemies throw back bounced shots in playStage.
      if ((settings & (1 << 10)) == 0) {
        drawTextAt(screen, strings.get("game.yes"),
            90 - stringWidth(font, strings.get("game.yes")) / 2,
            (3 - begin) * 25 + 6 + lineHeight());
      } else {
        drawTextAt(screen, strings.get("game.no"),
            90 - stringWidth(font, strings.get("game.no")) / 2,
            (3 - begin) * 25 + 6 + lineHeight());
      }
      // The lives count is the low nibble of settings, and the lives row edits it in the range
      // 0..9.
      drawTextAt(screen, "" + (settings & 15),
          90 - stringWidth(font, "" + (settings & 15)) / 2,
          (4 - begin) * 25 + 6 + lineHeight());

      // Description row at bottom
      screen.setColor(rgb(255, 255, 255));
      // Text below the rows describes the selected option, centred horizontally just above the
      // bottom margin.
      switch (count) {
        case 0:
          drawTextAt(screen, strings.get("game.tone"),
              (getWidth() - baseOffset) / 2 - stringWidth(font, strings.get("game.tone")) / 2,
              getHeight() - baseOffset - margin + lineHeight());
          break;
        case 1:
          drawTextAt(screen, strings.get("game.fire"),
              (getWidth() - baseOffset) / 2 - stringWidth(font, strings.get("game.fire")) / 2,
              getHeight() - baseOffset - margin + lineHeight());
          break;
        case 2:
          drawTextAt(screen, strings.get("game.stone"),
              (getWidth() - baseOffset) / 2 - stringWidth(font, strings.get("game.stone")) / 2,
              getHeight() - baseOffset - margin + lineHeight());
          break;
        case 3:
          drawTextAt(screen, strings.get("game.snake"),
              (getWidth() - baseOffset) / 2 - stringWidth(font, strings.get("game.snake")) / 2,
              getHeight() - baseOffset - margin + lineHeight());
          break;
        case 4:
          drawTextAt(screen, strings.get("game.life"),
              (getWidth() - baseOffset) / 2 - stringWidth(font, strings.get("game.life")) / 2,
              getHeight() - baseOffset - margin + lineHeight());
          break;
      }

      // Clearing redraw before the key loop lets other code that sets redraw (for example after
      // the canvas is shown again) break the loop and force a repaint.
      redraw = false;
      flushScreen();
      while (redraw == false) {
        int[] s = getKeyStates();
        // Left or right taps change the selected option. The break at the end of this block leaves
        // the key loop so the new value is drawn.
        if (s[2] == 1 || s[3] == 1) {
          switch (count) {
            case 0:
              if (s[2] == 1) {
                // Both left and right step the sound level upward, wrapping at maxSoundLevel+1.
                settings = (settings & 0xff0f) +
                            ((((settings >> 4) & 15) + 1) % (maxSoundLevel + 1) << 4);
              }
              if (s[3] == 1) {
                settings = (settings & 0xff0f) +
                            ((((settings >> 4) & 15) + 1) % (maxSoundLevel + 1) << 4);
              }
              break;
            case 1:
              // Each toggle flips one bit. Left and right do the same thing here, since both
              // simply invert it.
              settings ^= 1 << 8;
              break;
            case 2:
              settings ^= 1 << 9;
              break;
            case 3:
              settings ^= 1 << 10;
              break;
            case 4:
              if (s[2] == 1) {
                // Lives step down with wrap: 3 becomes (3+9) % 10 = 2, and 0 becomes 9.
                settings = (settings & 0xfff0) + (((settings & 15) + 10 - 1) % 10);
              }
              if (s[3] == 1) {
                // Lives step up with wrap: 9 becomes 0.
                settings = (settings & 0xfff0) + (((settings & 15) + 1) % 10);
              }
              break;
          }
          break;
        }
        if (s[0] == 1) {
          // Up moves the selection with wrap, so row 0 goes to row 4. The new selection may change
          // begin on the next draw.
          count = (count + 5 - 1) % 5;
          break;
        }
        if (s[1] == 1) {
          count = (count + 1) % 5;
          break;
        }
        // Returns with the edited settings kept in the field; the caller saves them later through
        // saveProgress.
        if (s[4] == 1) {
          return;
        }
        if (s[5] == 1) {
          // help
          showHelp();
          break;
        }
        sleep(10);
      }
    } while (true);
  }

  /**
   * Displays the scrollable help text.
   */
  public void showHelp() {
    // Index of the first wrapped help line shown in the panel.
    int start = 0;
    int screenWidth = getWidth();
    int screenHeight = getHeight();
    int helpPaddingX = 10;
    int helpPaddingY = 10;
    int helpPadding = 10;
    int helpLineHeight = lineHeight() + 2;
    // Number of lines that fit between the panel paddings above the soft-key bar, each line being
    // the font height plus 2 pixels.
    int helpLinesFit = (screenHeight - barHeight - helpPaddingY * 2 - helpPadding * 2) / helpLineHeight;
    int helpWidth = screenWidth - helpPaddingX * 2;
    int helpHeight = helpPadding * 2 + helpLineHeight * helpLinesFit;
    // The help string is wrapped to the panel width minus 2 pixels, so it is ready to be drawn
    // line by line.
    String[] helpTexts = strings.wrap("help", 0, font, screenWidth - helpPaddingX * 2 - 2);
    // Scroll limit. It can be negative when the text fits on one screen, and the down-key handler
    // clamps start back to 0 in that case.
    int maxStart = helpTexts.length - 1 - helpLinesFit;
    do {
      setSoftLabel(0, strings.get("softkey.ok"));
      setSoftLabel(1, null);

      setOrigin(screen, 0, 0);
      screen.setColor(rgb(0, 0, 0));
      // Three stacked fills draw a black outline, a white inner border and a gold panel; each fill
      // is one pixel smaller on every side than the one before.
      fillRectangle(screen, helpPaddingX - 2, helpPaddingY - 2, helpWidth + 4, helpHeight + 4);
      screen.setColor(rgb(255, 255, 255));
      fillRectangle(screen, helpPaddingX - 1, helpPaddingY - 1, helpWidth + 2, helpHeight + 2);
      screen.setColor(rgb(255, 215, 0));
      fillRectangle(screen, helpPaddingX, helpPaddingY, helpWidth, helpHeight);
      screen.setColor(rgb(0, 0, 0));

      for (int i = 0; i < helpLinesFit; i++) {
        // Entries up to helpTexts.length - 2 are drawn, which is the same bound maxStart and the
        // arrow tests use.
        if (i + start < helpTexts.length - 1) {
          drawTextCentered(screen, helpTexts[i + start], screenWidth / 2,
              helpPaddingY + helpPadding + i * helpLineHeight + 1);
        }
      }
      if (start != 0 && helpTexts.length - 1 > helpLinesFit) {
        screen.drawLine(screenWidth / 2 - 2, (helpPaddingY + helpPadding / 2) - 2,
            screenWidth / 2 + 3, (helpPaddingY + helpPadding / 2) - 2);
        screen.drawLine(screenWidth / 2 - 1, (helpPaddingY + helpPadding / 2) - 3,
            screenWidth / 2 + 2, (helpPaddingY + helpPadding / 2) - 3);
        screen.drawLine(screenWidth / 2, (helpPaddingY + helpPadding / 2) - 4,
            screenWidth / 2 + 1, (helpPaddingY + helpPadding / 2) - 4);
      }
      // Down marker: the same shape mirrored below the panel, shown while lines remain below the
      // last one visible.
      if (start < helpTexts.length - 1 - helpLinesFit) {
        screen.drawLine(screenWidth / 2 - 2,
            (helpPaddingY + helpHeight - helpPadding / 2) + 2,
            screenWidth / 2 + 3,
            (helpPaddingY + helpHeight - helpPadding / 2) + 2);
        screen.drawLine(screenWidth / 2 - 1,
            (helpPaddingY + helpHeight - helpPadding / 2) + 3,
            screenWidth / 2 + 2,
            (helpPaddingY + helpHeight - helpPadding / 2) + 3);
        screen.drawLine(screenWidth / 2,
            (helpPaddingY + helpHeight - helpPadding / 2) + 4,
            screenWidth / 2 + 1,
            (helpPaddingY + helpHeight - helpPadding / 2) + 4);
      }

      redraw = false;
      flushScreen();
      while (redraw == false) {
        int[] s = getKeyStates();
        if (s[0] == 1) {
          if (--start < 0) {
            start = 0;
          }
          break;
        }
        if (s[1] == 1) {
          start++;
          if (start > maxStart) {
            start = maxStart;
          }
          if (start < 0) {
            start = 0;
          }
          break;
        }
        // Either the left soft key or fire closes help and returns to the caller.
        if (s[4] == 1) {
          return;
        }
        if (s[6] == 1) {
          return;
        }
        sleep(10);
      }
    } while (true);
  }

  /**
   * Loads the first 8 sounds into players[] up front.
   */
  public void preloadSounds(Image[] c) {
    // Builds players for ids 0..7 up front, and each one advances the loading bar. An exception
    // ends the loop early; the remaining slots stay null, and playSound creates them when first
    // needed.
    try {
      for (int i = 0; i < 8; ++i) {
        players[i] = createPlayer(i);
        drawLoadingProgress();
      }
    } catch (Throwable t) {
    }
    // Asks for a collection after loading, to reclaim the streams and buffers used while building
    // the players.
    System.gc();
  }

  /**
   * Creates a fresh Player for the given sound ID and realizes it fully.
   * After the canvas was hidden the player is built and thrown away twice first.
   */
  public Player createPlayer(int sid) {
    // Returns a realized and prefetched player, or null if anything throws (missing resource or
    // media error), in which case callers skip playback.
    Player p = null;
    try {
      // After the canvas was hidden three players are built. The first two are started, stopped,
      // deallocated and closed before the last one is kept. Otherwise one pass is made, and the
      // loop breaks before that discard path.
      int attempts = wasHidden ? 3 : 1;
      for (int i = 0; i < attempts; ++i) {
        // Sound id n comes from the resource "/n.mid"; the 30 ms sleeps give the media system time
        // between each stage of building the player.
        InputStream is = getClass().getResourceAsStream("/" + sid + ".mid");
        sleep(30);
        p = Manager.createPlayer(is, "audio/midi");
        sleep(30);
        p.realize();
        sleep(30);
        p.prefetch();
        sleep(30);
        // The last attempt breaks before the discard block, so the player kept is never started
        // here.
        if (i == attempts - 1) {
          break;
        }
        if (wasHidden) {
          p.start();
          p.stop();
          p.deallocate();
          p.close();
          p = null;
          System.gc();
          sleep(30);
        }
      }
    } catch (Exception e) {
      p = null;
    }
    return p;
  }

  /**
   * Restarts the last sound after the canvas was hidden.
   */
  public void resumeMusic() {
    try {
      if (wasHidden) {
        // Closing and dropping the cached player forces playSound to build a new one through
        // createPlayer's repeated path.
        players[currentSound].close();
        players[currentSound] = null;
      }
    } catch (Exception e) {
    }
    // currentSound holds the last music id started; effect ids are never stored there, so this
    // restarts the music.
    playSound(currentSound);
    // Cleared only after playSound, so a player rebuilt during that call still goes through
    // createPlayer's three-pass path.
    wasHidden = false;
  }

  /**
   * Starts the MIDI track for the given sound ID, respecting the sound option bits.
   */
  public void playSound(int sid) {
    try {
      // Effects (ids above 7) play once, over whatever plays, when sound bit 0 (level 1) is set.
      if (sid > 7) {
        if (((settings >> 4) & 1) != 0) {
          if (players[sid] == null) {
            players[sid] = createPlayer(sid);
          }
          if (players[sid] != null) {
            players[sid].start();
          }
        }
      } else {
        // Ids 0, 5 and 6 loop forever (loop count -1); playStage uses them as stage music. The
        // other music ids play once.
        boolean loop = (sid == 0 || sid == 5 || sid == 6);
        // Sound level 2 (bit 1) enables the looping tracks; one-shot tracks play at any nonzero
        // level. Tracing the levels: level 1 plays effects and one-shots only; level 2 plays loops
        // and one-shots, but not effects, because bit 0 is clear.
        boolean enabled = loop ? (((settings >> 4) & 2) != 0) : (((settings >> 4) & 3) != 0);
        if (!enabled) return;
        try {
          // Stops every player first so only one music track is heard; effects started earlier are
          // stopped too.
          stopAllSounds();
        } catch (Throwable t) {
        }

        if (players[sid] == null) {
          players[sid] = createPlayer(sid);
        }

        if (players[sid] != null) {
          currentSound = sid;
          // The loop count is set again on every start, because the same cached player is reused
          // on later calls.
          players[sid].setLoopCount(loop ? -1 : 1);
          players[sid].start();
          // A short pause after starting, before control returns to the caller.
          sleep(100);
        }
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Stops each existing player without closing it, so it can be started again later. An exception
   * from one player is swallowed so the rest are still stopped.
   */
  public void stopAllSounds() {
    for (int i = 0; i < this.players.length; ++i) {
      try {
        if (this.players[i] != null) {
          this.players[i].stop();
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Title screen, level selection and the sequence of stages.
   */
  public void playLevels(Image[] c, Image[] img2) throws Throwable {
    // level survives across returns to the title, so after a game over the next run starts on the
    // level that was being played.
    int level = 0;
    do {
      // Per-run state is reset before the title is shown; lives are set later, after the title
      // closes.
      score = 0;
      powerMode = false;
      weaponLevel = 0;
      setSoftLabel(0, strings.get("game.menu"));
      setSoftLabel(1, strings.get("softkey.quit"));

      // --- Title screen ---
      playSound(7);
      boolean onTitle = true;
      int titleFrame = 0;
      /** Cheat key sequences and how far each has been entered. */
      int[][] cheatSequences = {
        {2, 2, 3, 3, 0, 0, 1, 1},
        {0, 2, 1, 3, 0, 2, 1, 3, 0, 2, 1, 3, 0, 2, 1, 3},
        {1, 1, 0, 1, 1, 0, 0, 1, 2, 3}
      };
      // Progress into each of the three cheat sequences, reset whenever the title is entered from
      // the top of the outer loop.
      int[] cheatSteps = {0, 0, 0};
      // Both cheat flags are cleared on each visit to the title, so they must be entered again for
      // every run.
      altSprites = false;
      hardMode = false;
      while (onTitle) {
        setSoftLabel(0, strings.get("game.menu"));
        setSoftLabel(1, strings.get("softkey.quit"));
        // The title art is drawn with its origin shifted down by the status line height; the first
        // fill below uses negative y to cover the status strip too.
        setOrigin(screen, 0, statusHeight);

        drawImageAt(screen, c[imageIndex[220]],
            (getWidth() - baseOffset) / 2 -
                c[imageIndex[220]].getWidth() / 2, 25);

        screen.setColor(rgb(0, 0, 0));
        fillRectangle(screen, 0, -statusHeight, getWidth(), statusHeight + 15);
        fillRectangle(screen, 0, 96, getWidth(), getHeight() - 96);

        // Centres the high-score label together with seven 8-pixel digits and two margins, and
        // clamps the result at 0 on narrow screens.
        int labelX = (getWidth() - c[imageIndex[239]].getWidth() - 7 * 8 - margin * 2) / 2;
        drawImageAt(screen, c[imageIndex[239]], (labelX < 0) ? 0 : labelX, 2);

        drawImageAt(screen, c[imageIndex[221]],
            (getWidth() - baseOffset) / 2 -
                c[imageIndex[221]].getWidth() / 2, 121);

        int digitX = labelX + c[imageIndex[239]].getWidth() + margin * 2;
        // Seven digits from millions down, zero-padded: a high score of 12345 shows as 0012345.
        for (int n = 1000000; n > 0; n /= 10) {
          drawImageAt(screen, c[imageIndex[240 + ((highScore / n) % 10)]], digitX, 2);
          digitX += 8;
        }

        drawImageAt(screen, c[imageIndex[235]],
            (getWidth() - baseOffset) / 2 -
                c[imageIndex[235]].getWidth() / 2 + 9,
            102);
        drawImageAt(screen, c[imageIndex[200]],
            (getWidth() - baseOffset) / 2 -
                c[imageIndex[235]].getWidth() / 2 - 9,
            99);

        redraw = false;
        flushScreen();
        // Pending key presses are dropped after drawing, so a key pressed during the previous
        // screen does not leave the title at once.
        clearKeys();
        // Keys that stepped a cheat sequence on; they do not leave the title while held.
        int held = 0;
        while (redraw == false) {
          int[] s = getKeyStates();
          // Steps through each cheat sequence not yet finished. Any tapped key other than the
          // expected one resets that sequence to 0, and then the key is checked against step 0.
          // Example for {2,2,3,3,...}: after 2, 2, 3 a tap of 2 resets progress, then matches the
          // first step, so progress is 1 again.
          for (int i = 0; i < 3; ++i) {
            if (cheatSequences[i].length > cheatSteps[i]) {
              for (int j = 0; j < s.length; ++j) {
                if (s[j] == 1 && j != cheatSequences[i][cheatSteps[i]]) {
                  cheatSteps[i] = 0;
                }
              }
              if (s[cheatSequences[i][cheatSteps[i]]] == 1) {
                // Records the mask of each key used by a cheat, so the raw keyState test below
                // ignores it and the title stays up while it is held.
                held |= keyMasks[cheatSequences[i][cheatSteps[i]]];
                cheatSteps[i]++;
                if (cheatSequences[i].length <= cheatSteps[i]) {
                  // The first sequence unlocks every stage, when not all are unlocked yet.
                  if (i == 0 && unlockedLevel < 15) {
                    playSound(12);
                    unlockedLevel = 15;
                  }
                  if (i == 1) {
                    playSound(12);
                    hardMode = true;
                  }
                  if (i == 2) {
                    playSound(12);
                    altSprites = true;
                  }
                  // Forces a redraw once a sequence completes; completed sequences are skipped on
                  // later frames because their step equals their length.
                  redraw = true;
                }
              }
            }
          }
          if (s[4] == 1) {
            // options
            runOptions(c);
            // After options the screen is cleared to the menu colour, and the break redraws the
            // title over it.
            screen.setColor(rgb(51, 0, 153));
            fillRectangle(screen, 0, 0,
                getWidth() - baseOffset, getHeight() - baseOffset);
            break;
          }
          if (s[5] == 1) {
            // menu quit
            if (((settings >> 4) & 3) != 0) {
              try {
                stopAllSounds();
              } catch (Throwable t) {
              }
            }
            // Leaves playLevels entirely; startGame then saves progress.
            return;
          }
          // Any other raw key leaves the title screen; keyState is read directly rather than
          // through taps.
          if ((keyState & ~held) != 0) {
            onTitle = false;
            break;
          }
          sleep(10);
        }
      }

      boolean backToTitle = false;
      // Lives come from the low nibble of settings; lives < 0 after a death ends the run, so the
      // value 3 allows four tries.
      lives = (settings & 15);
      // This keeps level in 0..15. A level of 16 or more can only come from playing on past the
      // last level.
      level &= 15;
      boolean selecting = true;

      setSoftLabel(0, null);
      setSoftLabel(1, null);

      // --- Level select sub-screen ---
      if (unlockedLevel > 0) {
        setSoftLabel(0, strings.get("softkey.ok"));
        setSoftLabel(1, strings.get("softkey.back"));
        while (selecting) {
          setOrigin(screen, 0, 0);
          screen.setColor(rgb(51, 0, 153));
          fillRectangle(screen, 0, 0, getWidth() - baseOffset, getHeight() - baseOffset);
          setOrigin(screen, 0, -5);

          drawImageAt(screen, c[imageIndex[224]],
              (getWidth() - baseOffset) / 2 - 36,
              (getHeight() - baseOffset) / 2 - 30);
          // The two digits show the world (level / 4) and the stage (level % 4).
          drawImageAt(screen, c[imageIndex[241 + (level / 4) % 4]],
              (getWidth() - baseOffset) / 2 - 12,
              (getHeight() - baseOffset) / 2 - 30);
          drawImageAt(screen, c[imageIndex[226]],
              (getWidth() - baseOffset) / 2 + 4,
              (getHeight() - baseOffset) / 2 - 30);
          drawImageAt(screen, c[imageIndex[241 + level % 4]],
              (getWidth() - baseOffset) / 2 + 30,
              (getHeight() - baseOffset) / 2 - 30);
          drawImageAt(screen, c[imageIndex[225]],
              (getWidth() - baseOffset) / 2 - 36,
              (getHeight() - baseOffset) / 2 - 15);

          // Score digits are drawn right to left starting with the ones, 7 pixels apart, so the
          // number is right-aligned at digitX.
          int digitX = (getWidth() - baseOffset) / 2 + 30;
          for (int i = 1; i <= 1000000; i *= 10) {
            drawImageAt(screen, c[imageIndex[240 + ((score / i) % 10)]],
                digitX, (getHeight() - baseOffset) / 2 - 15);
            digitX -= 7;
          }

          if (altSprites) {
            drawImageAt(screen, c[imageIndex[223]],
                (getWidth() - baseOffset) / 2 - 25,
                (getHeight() - baseOffset) / 2 + 15);
          } else {
            drawImageAt(screen, c[imageIndex[222]],
                (getWidth() - baseOffset) / 2 - 25,
                (getHeight() - baseOffset) / 2 + 15);
          }
          drawImageAt(screen, c[imageIndex[250]],
              (getWidth() - baseOffset) / 2,
              (getHeight() - baseOffset) / 2 + 15);
          // The lives digit is drawn from image 240 + lives.
          drawImageAt(screen, c[imageIndex[240 + lives]],
              (getWidth() - baseOffset) / 2 + 10,
              (getHeight() - baseOffset) / 2 + 15);

          drawImageAt(screen, c[imageIndex[256]],
              (getWidth() - baseOffset) / 2 -
                  c[imageIndex[256]].getWidth() / 2,
              (getHeight() - baseOffset) / 2 + 40);
          drawImageAt(screen, c[imageIndex[252]],
              (getWidth() - baseOffset) / 2 - 46,
              (getHeight() - baseOffset) / 2 - 30);
          drawImageAt(screen, c[imageIndex[251]],
              (getWidth() - baseOffset) / 2 + 40,
              (getHeight() - baseOffset) / 2 - 30);

          redraw = false;
          setOrigin(screen, 0, 0);
          flushScreen();
          while (redraw == false) {
            int[] s = getKeyStates();
            if (s[2] == 1) {
              // Stepping left wraps within 0..unlockedLevel. Adding unlockedLevel and taking
              // % (unlockedLevel + 1) is the same as subtracting 1 without going negative.
              level = (level + unlockedLevel) % (unlockedLevel + 1);
              break;
            }
            if (s[3] == 1) {
              // Right wraps from unlockedLevel back to 0.
              level = (level + 1) % (unlockedLevel + 1);
              break;
            }
            if (s[4] == 1 || s[6] == 1) {
              selecting = false;
              break;
            }
            // The right soft key sets backToTitle, which skips the stage loop for the title.
            // The left soft key or fire starts play.
            if (s[5] == 1) {
              selecting = false;
              backToTitle = true;
              break;
            }
            sleep(10);
          }
        }
      }

      // --- Stage loading ---
      if (backToTitle) {
        screen.setColor(rgb(51, 0, 153));
        fillRectangle(screen, 0, 0, getWidth() - baseOffset, getHeight() - baseOffset);
      } else {
        // Plays stages in sequence; a cleared stage increments level and loops, and a failed or
        // quit stage breaks back to the title.
        do {
          // layout has one ground-height byte per 16-pixel column (132 columns). sections has four
          // bytes per 512-pixel section: a tile base used by decodeTiles, then the sky red, green
          // and blue used by playStage.
          byte[] layout = new byte[132];
          byte[] sections = new byte[16];
          int[] data;
          // Levels 0..15 are read whole from their own map file. A level of 16 or more builds a
          // stitched stage instead.
          if (level < 16) {
            DataInputStream dis = new DataInputStream(getClass()
                .getResourceAsStream("/map" + level + ".dat"));

            dis.readFully(layout);
            dis.readFully(sections);
            // After the 148 header bytes comes an object count byte, read unsigned, then six
            // shorts per object: x, y, type and three type-specific values.
            data = new int[(dis.readByte() & 255) * 6];
            for (int j = 0; j < data.length; j += 6) {
              data[j + 0] = dis.readShort();
              data[j + 1] = dis.readShort();
              data[j + 2] = dis.readShort();
              data[j + 3] = dis.readShort();
              data[j + 4] = dis.readShort();
              data[j + 5] = dis.readShort();
            }
            dis.close();
          } else {
            // Procedural stage built from quarters of four random maps
            Random r = new Random(System.currentTimeMillis());
            int[] mapIds = new int[4];
            int[][] generated = new int[4][];
            do {
              for (int i = 0; i < 4; i++) {
                generated[i] = null;
              }

              // The first three quarters come from any of the 16 maps, chosen at random.
              mapIds[0] = (r.nextInt() & 15);
              mapIds[1] = (r.nextInt() & 15);
              mapIds[2] = (r.nextInt() & 15);
              // When level % 4 is 3 the last quarter comes from map 3, 7, 11 or 15, whose own
              // stage number is also 3, matching the stage that playStage will treat as a boss
              // stage. Otherwise it comes from a map whose index % 4 is 0..2.
              if ((level & 3) == 3) {
                mapIds[3] = ((r.nextInt() & 3) * 4) + 3;
              } else {
                mapIds[3] = ((r.nextInt() & 3) * 4) +
                    ((r.nextInt() & 255) % 3);
              }

              DataInputStream dis = new DataInputStream(getClass()
                  .getResourceAsStream("/map" + mapIds[0] + ".dat"));
              // Quarter 0 takes layout bytes 0..33 and section bytes 0..3. The skips move the
              // stream to offset 148, where the object list starts: 34 + 98 = 132, then 4 section
              // bytes + 12 = 148.
              dis.readFully(layout, 0, 34);
              dis.skip(98);
              dis.readFully(sections, 0, 4);
              dis.skip(12);
              generated[0] = new int[(dis.readByte() & 255) * 6];
              for (int j = 0; j < generated[0].length; j += 6) {
                generated[0][j + 0] = dis.readShort();
                generated[0][j + 1] = dis.readShort();
                generated[0][j + 2] = dis.readShort();
                generated[0][j + 3] = dis.readShort();
                generated[0][j + 4] = dis.readShort();
                generated[0][j + 5] = dis.readShort();
              }
              dis.close();
              dis = null;
              System.gc();

              dis = new DataInputStream(getClass()
                  .getResourceAsStream("/map" + mapIds[1] + ".dat"));
              // Quarter 1 takes layout bytes 34..65 and section bytes 4..7. Offsets: skip 34, read
              // 32, skip 70 reaches 136, then 4 section bytes + 8 reaches 148.
              dis.skip(34);
              dis.readFully(layout, 34, 32);
              dis.skip(70);
              dis.readFully(sections, 4, 4);
              dis.skip(8);
              generated[1] = new int[(dis.readByte() & 255) * 6];
              for (int j = 0; j < generated[1].length; j += 6) {
                generated[1][j + 0] = dis.readShort();
                generated[1][j + 1] = dis.readShort();
                generated[1][j + 2] = dis.readShort();
                generated[1][j + 3] = dis.readShort();
                generated[1][j + 4] = dis.readShort();
                generated[1][j + 5] = dis.readShort();
              }
              dis.close();
              dis = null;
              System.gc();

              dis = new DataInputStream(getClass()
                  .getResourceAsStream("/map" + mapIds[2] + ".dat"));
              // Quarter 2 takes layout bytes 66..97 and section bytes 8..11. Offsets: 66 + 32 + 42
              // = 140, then 4 + 4 reaches 148.
              dis.skip(66);
              dis.readFully(layout, 66, 32);
              dis.skip(42);
              dis.readFully(sections, 8, 4);
              dis.skip(4);
              generated[2] = new int[(dis.readByte() & 255) * 6];
              for (int j = 0; j < generated[2].length; j += 6) {
                generated[2][j + 0] = dis.readShort();
                generated[2][j + 1] = dis.readShort();
                generated[2][j + 2] = dis.readShort();
                generated[2][j + 3] = dis.readShort();
                generated[2][j + 4] = dis.readShort();
                generated[2][j + 5] = dis.readShort();
              }
              dis.close();
              dis = null;
              System.gc();

              dis = new DataInputStream(getClass()
                  .getResourceAsStream("/map" + mapIds[3] + ".dat"));
              // Quarter 3 takes layout bytes 98..131 and section bytes 12..15. Offsets: 98 + 34 =
              // 132, skip 12 to 144, then 4 section bytes reach 148 with no further skip.
              dis.skip(98);
              dis.readFully(layout, 98, 34);
              dis.skip(12);
              dis.readFully(sections, 12, 4);
              generated[3] = new int[(dis.readByte() & 255) * 6];
              for (int j = 0; j < generated[3].length; j += 6) {
                generated[3][j + 0] = dis.readShort();
                generated[3][j + 1] = dis.readShort();
                generated[3][j + 2] = dis.readShort();
                generated[3][j + 3] = dis.readShort();
                generated[3][j + 4] = dis.readShort();
                generated[3][j + 5] = dis.readShort();
              }
              dis.close();
              dis = null;
              System.gc();
            } while (Math.abs(layout[33] - layout[34]) > 36 ||
                Math.abs(layout[65] - layout[66]) > 36 ||
                Math.abs(layout[97] - layout[98]) > 36);

            // Keeps only objects whose x lies in the 512-pixel section matching the quarter they
            // were taken from. The first pass counts them to size data, and the second copies them
            // in quarter order.
            int quantity = 0;
            for (int i = 0; i < 4; ++i) {
              for (int j = 0; j < generated[i].length; j += 6) {
                if (generated[i][j + 0] / 512 == i) {
                  quantity++;
                }
              }
            }
            data = new int[quantity * 6];
            quantity = 0;
            for (int i = 0; i < 4; i++) {
              for (int j = 0; j < generated[i].length; j += 6) {
                if (generated[i][j + 0] / 512 == i) {
                  data[quantity + 0] = generated[i][j + 0];
                  data[quantity + 1] = generated[i][j + 1];
                  data[quantity + 2] = generated[i][j + 2];
                  data[quantity + 3] = generated[i][j + 3];
                  data[quantity + 4] = generated[i][j + 4];
                  data[quantity + 5] = generated[i][j + 5];
                  quantity += 6;
                }
              }
            }
            // The per-map arrays are released before the stage starts, to free memory for play.
            for (int i = 0; i < 4; i++) {
              generated[i] = null;
            }
            generated = null;
            System.gc();
          }
          System.gc();

          // Four stages per world. For stitched stages, playStage sees a world above 3 and shows
          // them with a different label.
          boolean cleared = playStage(c, img2, layout, sections, data,
              level / 4, level % 4);
          playing = false;
          System.gc();
          // Unlock next level on first clear
          if (cleared && (level + 1) > unlockedLevel) {
            setSoftLabel(0, null);
            setSoftLabel(1, null);
            unlockedLevel = level + 1;
            // The cap keeps level select within the 16 fixed maps even after clearing a stitched
            // stage.
            if (unlockedLevel > 15) {
              unlockedLevel = 15;
            }
            if (level == 15) {
              // Ending shown after the last level
              int time = -1;
              int y = 90;
              playSound(2);
              do {
                if (time != round) {
                  time = round;
                  setOrigin(screen, 0, 0);
                  screen.setColor(rgb(0, 0, 0));
                  fillRectangle(screen, 0, 0, getWidth(), getHeight());
                  int endingY = (getHeight() - barHeight -
                      c[imageIndex[266]].getHeight() -
                      c[imageIndex[230]].getHeight() - 5) / 2;
                  drawImageAt(screen, c[imageIndex[266]],
                      (getWidth() - baseOffset) / 2 -
                          c[imageIndex[266]].getWidth() / 2,
                      endingY);
                  if (y >= 0) {
                    // The guard y >= 0 keeps the table index 31 * (90 - y) / 90 within 0..31.
                    // Examples: y 90 gives 0; y 45 gives index 15, so 45 * 6392 / 131072 = 2; y 0
                    // gives index 31, so 90 * -6392 / 131072 = -4.
                    int drift = (90 - y) * sineTable[31 * (90 - y) / 90] / 131072;
                    drawImageAt(screen, c[imageIndex[267]],
                        (getWidth() - baseOffset) / 2 + drift,
                        (getHeight() - baseOffset) / 2 -
                            64 - c[imageIndex[267]].getHeight() / 2 + 60 + y - 90);
                  }
                  // y runs from 90 down to -37 and then restarts at 90, so the prompt is hidden
                  // and shown in runs of up to 32 steps.
                  if (((y + 38) & 32) == 0) {
                    // Blinking prompt
                    drawImageAt(screen, c[imageIndex[230]],
                        (getWidth() - baseOffset) / 2 -
                            c[imageIndex[230]].getWidth() / 2,
                        endingY + c[imageIndex[266]].getHeight() + 5);
                  }
                  flushScreen();
                  y--;
                  // Each wrap restarts the descent; the OK label appears from the first wrap on,
                  // though the keys below end the ending at any time.
                  if (y <= -38) {
                    setSoftLabel(0, strings.get("softkey.ok"));
                    y = 90;
                  }
                  int[] keys = getKeyStates();
                  if (keys[4] == 1 || keys[5] == 1 || keys[6] == 1) {
                    break;
                  }
                } else {
                  sleep(10);
                }
              } while (true);
            }
          }

          // Progress is saved after every stage, cleared or not, so the high score and unlocks
          // persist even without a clean exit.
          saveProgress();
          layout = null;
          sections = null;
          data = null;
          System.gc();
          // A failed or quit stage leaves level unchanged; the outer loop shows the title again.
          if (!cleared) {
            break;
          }
          level++;
        } while (true);
      }
    } while (true);
  }

  /**
   * Runs one stage until it is cleared (returns true), the game is over or the player quits (false).
   */
  public boolean playStage(Image[] mr, Image[] sprites, byte[] layout, byte[] sections, int[] data, int world, int stage) {
    // Read by hideNotify to pause when the canvas is hidden; the caller clears it after this
    // method returns.
    playing = true;
    // terrain holds a tile id per 16-pixel column, or -1 for none. heights holds the ground y for
    // every 4-pixel slot, four per column.
    byte[] terrain = new byte[layout.length];
    byte[] heights = new byte[layout.length * 4];
    // For a stitched stage (world above 3), n is the extra difficulty and world is reset to 0
    // so image lookups stay in range.
    int n = world - 3;
    if (n <= 0) {
      n = 0;
    } else {
      world = 0;
    }
    System.gc();
    decodeTiles(mr, terrain, heights, layout, sections);
    // Kept across lives within the stage, so after a death the player restarts at the beginning of
    // the section reached.
    int playerX = 32;
    // Key sequence that, entered on the pause screen, buys the best weapon and power mode
    int[] cheatSequence = {2, 2, 3, 3, 0, 0, 1, 1};
    int gcCounter = 0;
    // One pass per life. The loop returns true when the tally finishes, and false on quit or when
    // lives run out.
    while (true) {
      int maxHealth = 8;
      int autoFire = 1;
      // Two shot slots of six ints: x, y, x speed, y speed, state and animation frame. State 0 is
      // free, 1 and 2 are shots of that weapon level, 3 plays the three-frame impact at images
      // 215..217, and 4 is a shot sent back, which nothing can hit.
      int[] shots = new int[12];
      int onGround = 0;
      // Player sprites start at id 20, or at 40 with the alternative set; poses and facing are
      // added as offsets.
      int spriteBase = 20;
      if (altSprites) {
        spriteBase = 40;
      }
      // Every two steps of extra difficulty cost one starting health point, but the player keeps
      // at least 2.
      int health = maxHealth - (n + 1) / 2;
      if (health < 2) {
        health = 2;
      }
      if (gcCounter++ > 50) {
        System.gc();
        gcCounter = 0;
      }
      // Restart at the beginning of the current 512-pixel section
      playerX = (playerX - 32) / 512 * 512 + 32;
      int playerY = -32;
      int speedX = 0;
      int speedY = 0;
      int facing = 1;
      int cameraX = playerX;
      int lastTick = -1;
      int animFrame = 0;
      int healthTimer = 0;
      int fireCooldown = 0;
      int pose = 0;
      int bouncedShots = 0;
      // The sky starts at the colour of the restart section, so there is no fade from an old
      // colour after a death.
      int skyRed = sections[(playerX - 32) / 512 * 4 + 1] & 255;
      int skyGreen = sections[(playerX - 32) / 512 * 4 + 2] & 255;
      int skyBlue = sections[(playerX - 32) / 512 * 4 + 3] & 255;
      // Rightmost limit in columns (130 for 132 columns); the camera and the finish checks use
      // levelEnd * 16 pixels.
      int levelEnd = layout.length - 2;
      // Each extract call builds new arrays, so springs, pickups, movers and enemies are reset on
      // every life.
      int[] movers = extractMovers(data);
      int moversLength = movers.length;
      // Each *Start index is the first entry that was on screen last frame. The draw loops begin
      // there, which depends on each list being ordered by x.
      int moverStart = 0;
      int[] scenery = extractScenery(data);
      int sceneryLength = scenery.length;
      int sceneryStart = 0;
      int[] springs = extractSprings(data);
      int springsLength = springs.length;
      int springStart = 0;
      int[] pickups = extractPickups(data);
      int pickupsLength = pickups.length;
      int pickupStart = 0;
      int[] hazards = extractHazards(data);
      int hazardsLength = hazards.length;
      int hazardStart = 0;
      int[] flyers = extractFlyers(data);
      int flyersLength = flyers.length;
      int flyerStart = 0;
      // Single enemy projectile: x, y, image base (0 for none, 215 for the impact), frame counter
      // and remaining downward steps.
      int[] missile = new int[5];
      int quit = 0;
      int bossStarted = 0;
      int dying = 0;
      int finished = 0;
      int targetVisible = 0;
      int refillHealth = 0;
      // Helper that follows the player: x, y, image id (210 or 212, 0 for none) and age in frames.
      int[] helper = new int[4];
      int fade = 0;
      int tallyFrame = 0;
      int pickupCount = 0;
      int screenWidth = getWidth();
      setSoftLabel(0, null);
      setSoftLabel(1, null);

      // Stage card
      for (int frame = 0; frame < 40; frame++) {
        setOrigin(screen, 0, 0);
        screen.setColor(rgb(51, 0, 153));
        fillRectangle(screen, 0, 0, getWidth() - baseOffset, getHeight() - baseOffset);
        setOrigin(screen, 0, -5);
        drawImageAt(screen, mr[imageIndex[224]],
            (getWidth() - baseOffset) / 2 - 36,
            (getHeight() - baseOffset) / 2 - 30);
        // Stitched stages show image 250 in place of a world digit; otherwise the world digit
        // comes from image 241 + world.
        if (n == 0) {
          drawImageAt(screen, mr[imageIndex[241 + world]],
              (getWidth() - baseOffset) / 2 - 12,
              (getHeight() - baseOffset) / 2 - 30);
        } else {
          drawImageAt(screen, mr[imageIndex[250]],
              (getWidth() - baseOffset) / 2 - 12,
              (getHeight() - baseOffset) / 2 - 30);
        }
        drawImageAt(screen, mr[imageIndex[226]],
            (getWidth() - baseOffset) / 2 + 4,
            (getHeight() - baseOffset) / 2 - 30);
        drawImageAt(screen, mr[imageIndex[241 + stage]],
            (getWidth() - baseOffset) / 2 + 30,
            (getHeight() - baseOffset) / 2 - 30);
        drawImageAt(screen, mr[imageIndex[225]],
            (getWidth() - baseOffset) / 2 - 36,
            (getHeight() - baseOffset) / 2 - 15);
        int digitX = (getWidth() - baseOffset) / 2 + 30;
        for (int i2 = 1; i2 <= 1000000; i2 *= 10) {
          drawImageAt(screen, mr[imageIndex[240 + ((score / i2) % 10)]],
              digitX, (getHeight() - baseOffset) / 2 - 15);
          digitX -= 7;
        }
        if (altSprites) {
          drawImageAt(screen, mr[imageIndex[223]],
              (getWidth() - baseOffset) / 2 - 25,
              (getHeight() - baseOffset) / 2 + 15);
        } else {
          drawImageAt(screen, mr[imageIndex[222]],
              (getWidth() - baseOffset) / 2 - 25,
              (getHeight() - baseOffset) / 2 + 15);
        }
        drawImageAt(screen, mr[imageIndex[250]],
            (getWidth() - baseOffset) / 2,
            (getHeight() - baseOffset) / 2 + 15);
        drawImageAt(screen, mr[imageIndex[240 + lives]],
            (getWidth() - baseOffset) / 2 + 10,
            (getHeight() - baseOffset) / 2 + 15);

        setOrigin(screen, 0, 0);
        flushScreen();
        try {
          sleep(10);
        } catch (Exception e) {
        }
        // Waits for the tick thread so each card frame lasts one tick.
        while (lastTick == round) {
          sleep(10);
        }
        lastTick = round;
      }
      // Set so the first frame's draw code puts up the pause and title soft-key labels.
      redraw = true;
      // Stage 3 uses track 0, stage 1 uses track 6 and the rest use track 5; all three loop.
      if (stage == 3) {
        playSound(0);
      } else if (stage == 1) {
        playSound(6);
      } else {
        playSound(5);
      }
      System.gc();
      paused = false;

      while (quit == 0) {
        // Declared inside the frame loop, so the pause cheat must be entered during one pause.
        // Unlike the title cheats, a wrong key does not reset it.
        int cheatStep = 0;
        while (paused) {
          setOrigin(screen, 0, 0);
          screen.setColor(0);
          fillRectangle(screen, 0, 30 + statusHeight, getWidth(), 20);
          screen.setColor(rgb(255, 255, 255));
          drawTextAt(screen, strings.get("game.pause"),
              (getWidth() - stringWidth(font, strings.get("game.pause"))) / 2,
              30 + statusHeight + (20 - fontHeight(font)) / 2 + fontHeight(font));
          redraw = false;
          setSoftLabel(0, strings.get("softkey.continue"));
          setSoftLabel(1, null);
          flushScreen();
          while (!redraw) {
            int[] pauseKeys = getKeyStates();
            if (cheatSequence.length > cheatStep && pauseKeys[cheatSequence[cheatStep]] == 1) {
              cheatStep++;
              if (cheatSequence.length <= cheatStep) {
                // The cheat costs 1000 points, floored at 0. Power mode is given only before the
                // boss has appeared.
                if ((score -= 1000) < 0) {
                  score = 0;
                }
                weaponLevel = 2;
                if (bossStarted == 0) {
                  powerMode = true;
                }
                playSound(12);
                // Breaks the key loop without clearing paused, so the pause banner is drawn again
                // and the player must still press continue.
                break;
              }
            }
            if (pauseKeys[4] == 1) {
              try {
                if (((settings >> 4) & 2) != 0) {
                  resumeMusic();
                }
              } catch (Exception e) {
              }
              paused = false;
              redraw = true;
              break;
            }
            sleep(10);
          }
        }
        // Paces the game to one frame per tick of the tick thread.
        while (lastTick == round) {
          sleep(10);
        }
        lastTick = round;

        // Horizontal movement and camera
        playerX += speedX;
        // The helper's x is moved with the player by the same amount, before the camera clamps
        // below.
        helper[0] += speedX;
        // The player cannot move left past the camera's left edge.
        if (playerX < cameraX) {
          playerX = cameraX;
        }
        // The camera trails so the player stays at most 48 pixels right of its left edge, clamped
        // so it never shows past levelEnd.
        if (playerX - cameraX > 48) {
          cameraX = playerX - 48;
        }
        if (cameraX + screenWidth > levelEnd * 16) {
          cameraX = levelEnd * 16 - screenWidth;
        }
        // The collision box spans x + 2 to x + 13 of the 16-pixel sprite.
        int left = playerX + 2;
        int right = playerX + 13;
        if (speedX != 0) {
          int edge;
          if (speedX < 0) {
            edge = left;
          } else {
            edge = right;
          }
          // Walking into a wall; small steps are climbed with a hop
          if (heights[edge / 4] + 5 <= playerY + 32) {
            if (onGround != 0 && heights[edge / 4] + 20 >= playerY + 32) {
              speedY = -10;
              playSound(9);
            }
            // The horizontal move is undone and the speed zeroed, so the player stays against the
            // wall.
            playerX -= speedX;
            left = playerX + 2;
            right = playerX + 13;
            speedX = 0;
          }
        }
        playerY += speedY;
        onGround = 0;
        if (dying == 0) {
          // Lands on the higher of the two ground points under the box edges (smaller y is
          // higher), once the player is at or below either one.
          int groundLeft = heights[left / 4] - 32;
          int groundRight = heights[right / 4] - 32;
          if (playerY >= groundLeft || playerY >= groundRight) {
            if (groundLeft < groundRight) {
              playerY = groundLeft;
            } else {
              playerY = groundRight;
            }
            speedY = 0;
            onGround = 1;
            // The shooting pose (4) survives landing so its short animation can finish.
            if (pose != 4) {
              pose = 0;
            }
          }
          // Each spring has three ints: x, y and a used flag. An unused spring's top sits 7 pixels
          // lower. The player lands on it only when crossing its top this frame.
          for (int k = springStart; k < springsLength; k += 3) {
            int springX = springs[k + 0] + 32;
            int springY = springs[k + 1] - 32;
            if (springs[k + 2] == 0) {
              springY += 7;
            }
            if (springX - cameraX >= screenWidth) {
              break;
            }
            if (springX - cameraX >= -48 && right >= springX && left < springX + 16
                && playerY - speedY <= springY && playerY >= springY) {
              playerY = springY;
              // The first landing launches at speed -18 and marks the spring used; after that it
              // is just a ledge.
              if (springs[k + 2] == 0) {
                playSound(9);
                springs[k + 2] = 1;
                speedY = -18;
                pose = 3;
                animFrame = 0;
              } else {
                speedY = 0;
                onGround = 1;
                if (pose != 4) {
                  pose = 0;
                }
              }
            }
          }
          // Each mover has eight ints: x, y, image type, axis (1 horizontal, 2 vertical), min,
          // max, an unused slot and direction. Width is 64 for types up to 100, 32 for 101..102
          // and 48 above.
          for (int k = moverStart; k < moversLength; k += 8) {
            int moverX = movers[k + 0] + 32;
            int moverY = movers[k + 1] - 32;
            int moverType = movers[k + 2];
            if (moverX - cameraX >= screenWidth) {
              break;
            }
            if (moverX - cameraX >= -48) {
              int standing = 0;
              int moverWidth = 64;
              if (moverType > 100) {
                moverWidth = 32;
              }
              if (moverType > 102) {
                moverWidth = 48;
              }
              // Like springs, a mover is landed on only when the player crosses its top this
              // frame.
              if (right >= moverX && left < moverX + moverWidth && playerY - speedY <= moverY && playerY >= moverY) {
                playerY = moverY;
                speedY = 0;
                standing = 1;
                onGround = 1;
                if (pose != 4) {
                  pose = 0;
                }
              }
              // A horizontal mover carries a standing player along; its direction flips at min and
              // max.
              if (movers[k + 3] == 1) {
                movers[k + 0] += movers[k + 7];
                if (standing != 0) {
                  playerX += movers[k + 7];
                }
                if (movers[k + 0] <= movers[k + 4]) {
                  movers[k + 7] = 1;
                }
                if (movers[k + 0] >= movers[k + 5]) {
                  movers[k + 7] = -1;
                }
              }
              // A vertical mover also moves a standing player by the same step, so the player
              // stays on top.
              if (movers[k + 3] == 2) {
                movers[k + 1] += movers[k + 7];
                if (standing != 0) {
                  playerY += movers[k + 7];
                }
                if (movers[k + 1] <= movers[k + 4]) {
                  movers[k + 7] = 1;
                }
                if (movers[k + 1] >= movers[k + 5]) {
                  movers[k + 7] = -1;
                }
              }
            }
          }
        }
        // Gravity adds 2 per frame. Friction brings x speed one step toward 0, except during
        // knockback (pose 5).
        speedY += 2;
        if (pose != 5) {
          if (speedX < 0) {
            speedX++;
          }
          if (speedX > 0) {
            speedX--;
          }
        }
        // codeMatched (the #, 5, 6, * key code) is cleared here after starting the end-of-stage
        // sequence.
        if (codeMatched) {
          setSoftLabel(0, null);
          setSoftLabel(1, null);
          stopAllSounds();
          finished = 1;
          fade = 256;
          speedX = 4;
          facing = 1;
          codeMatched = false;
          // Finishing world 3 stage 3 this way turns on both cheat flags, just as beating that
          // boss does.
          if (world == 3 && stage == 3) {
            altSprites = true;
            hardMode = true;
          }
        }
        // Non-boss stages finish within 4 columns of the end. The jingle plays once, and the
        // player then walks right on its own.
        if (stage < 3) {
          if (playerX >= (levelEnd - 4) * 16) {
            if (finished == 0) {
              playSound(1);
            }
            finished = 1;
            speedX = 4;
            facing = 1;
          }
          if (playerX >= levelEnd * 16) {
            playerX = levelEnd * 16;
          }
        } else if (playerX >= (levelEnd - 8) * 16 || bossStarted != 0) {
          // Boss stage: the camera scrolls on to the boss
          cameraX += 3;
          if (cameraX + screenWidth > levelEnd * 16) {
            cameraX = levelEnd * 16 - screenWidth;
          }
          if (bossStarted == 0) {
            // Entering the boss costs power mode, a knockback and one health point.
            if (powerMode) {
              powerMode = false;
              animFrame = 0;
              pose = 5;
              speedY = -10;
              speedX = facing * 4;
              playSound(12);
              health--;
            }
            refillHealth = 1;
            bossStarted = 1;
            // The enemy list is replaced by a single boss in slot 0; slot 1 stays zeroed. The boss
            // image is 170 + world * 2 and its hit count 4 + world * 2, so world 0 needs 4 hits
            // and direction [5] starts left.
            flyers = new int[16];
            flyersLength = flyers.length;
            flyerStart = 0;
            flyers[0] = (levelEnd - 2) * 16;
            flyers[1] = 24;
            flyers[2] = 170 + world * 2;
            flyers[3] = 4 + world * 2;
            flyers[5] = -1;
          }
        }
        if (finished == 0) {
          // After the boss appears, health refills one point per frame up to 8.
          if (refillHealth != 0) {
            if (++health > 8) {
              health = 8;
              refillHealth = 0;
            }
            System.gc();
          } else {
            // Health drains one point every 80 frames, or every 40 while helper 212 is present; a
            // pickup resets the timer.
            int interval = 80;
            if (helper[2] == 212) {
              interval = 40;
            }
            if (++healthTimer > interval) {
              healthTimer = 0;
              health--;
            }
          }
          // Below zero, the player goes into the dying pose with an upward hop. The life ends when
          // the player falls below the playfield.
          if (health < 0) {
            if (dying == 0 && finished == 0) {
              pose = 16;
              facing = 1;
              animFrame = 0;
              dying = 1;
              speedX = 0;
              speedY = -12;
            }
            animFrame = animFrame + 1 & 1;
          }
          // Power mode forces running right at speed 3; the keys below can only change that to 2
          // or 4.
          if (powerMode) {
            facing = 1;
            speedX = 3;
          }
          int[] keys = getKeyStates();
          if (keys[4] == 1) {
            try {
              stopAllSounds();
            } catch (Exception e) {
            }
            paused = true;
            // Continue jumps back to the pause loop at the top of the frame loop, skipping this
            // frame's drawing.
            continue;
          }
          if (keys[5] == 1) {
            try {
              stopAllSounds();
            } catch (Exception e) {
            }
            // Ask whether to return to the title screen
            while (!paused) {
              try {
                sleep(100);
              } catch (Exception e) {
              }
              setOrigin(screen, 0, 0);
              screen.setColor(0);
              fillRectangle(screen, 0, 30 + statusHeight, getWidth(), 20);
              screen.setColor(rgb(255, 255, 255));
              drawTextAt(screen, strings.get("game.title"),
                  (getWidth() - stringWidth(font, strings.get("game.title"))) / 2,
                  30 + statusHeight + (20 - fontHeight(font)) / 2 + fontHeight(font));
              setSoftLabel(0, strings.get("game.yes"));
              setSoftLabel(1, strings.get("game.no"));
              flushScreen();
              keys = getKeyStates();
              if (keys[4] == 1) {
                try {
                  stopAllSounds();
                } catch (Exception e) {
                }
                quit = 1;
                break;
              }
              if (keys[5] == 1) {
                try {
                  if (((settings >> 4) & 2) != 0) {
                    resumeMusic();
                  }
                } catch (Exception e) {
                }
                redraw = true;
                break;
              }
              sleep(10);
            }
          }
          if (pose != 5 && dying == 0) {
            // Left speeds up by 2 toward -3. Facing only turns while on the ground, so the
            // direction chosen in the air is kept until landing.
            if (keys[2] > 0) {
              if (onGround != 0) {
                facing = -1;
              }
              if (powerMode) {
                speedX = 2;
              } else {
                speedX -= 2;
                if (speedX < -3) {
                  speedX = -3;
                }
              }
            }
            if (keys[3] > 0) {
              if (onGround != 0) {
                facing = 1;
              }
              if (powerMode) {
                speedX = 4;
              } else {
                speedX += 2;
                if (speedX > 3) {
                  speedX = 3;
                }
              }
            }
            // Jumping needs a fresh press while grounded.
            if (keys[0] == 1 && onGround != 0) {
              playSound(9);
              speedY = -12;
              pose = 3;
              animFrame = 0;
            }
            // Fire toggles auto-fire. Shots are not fired directly by a key.
            if (keys[6] == 1) {
              autoFire = autoFire == 0 ? 1 : 0;
            }
          }
          if (dying == 0) {
            if (fireCooldown > 0) {
              fireCooldown--;
            }
            // A shot fires only when something shootable was drawn last frame (targetVisible is
            // set in the draw loops further down), the 5-frame cooldown is over and the player is
            // not knocked back. Level 1 shots move 6 pixels per frame, level 2 move 8, and hard
            // mode halves that and adds an upward -6.
            if (weaponLevel != 0 && targetVisible != 0 && fireCooldown == 0 && pose != 5) {
              for (int s = 0; s < 12; s += 6) {
                if (shots[s + 4] == 0) {
                  shots[s + 0] = playerX;
                  shots[s + 1] = playerY + 8;
                  if (powerMode) {
                    shots[s + 2] = 4 + weaponLevel * 2;
                  } else {
                    shots[s + 2] = facing * (4 + weaponLevel * 2);
                  }
                  shots[s + 3] = 0;
                  shots[s + 4] = weaponLevel;
                  shots[s + 5] = 0;
                  fireCooldown = 5;
                  pose = 4;
                  animFrame = 0;
                  targetVisible = 0;
                  if (hardMode) {
                    shots[s + 3] = -6;
                    shots[s + 2] /= 2;
                  }
                  break;
                }
              }
            }
          }
        }

        // Sky colour fades towards the colour of the current section
        int section = (playerX - 32) / 512 * 4;
        if (section < sections.length) {
          int targetRed = sections[section + 1] & 255;
          int targetGreen = sections[section + 2] & 255;
          int targetBlue = sections[section + 3] & 255;
          // Each colour channel moves one unit per frame toward the target, so a full change can
          // take up to 255 frames.
          if (skyRed > targetRed) {
            skyRed--;
          } else if (skyRed < targetRed) {
            skyRed++;
          }
          if (skyGreen > targetGreen) {
            skyGreen--;
          } else if (skyGreen < targetGreen) {
            skyGreen++;
          }
          if (skyBlue > targetBlue) {
            skyBlue--;
          } else if (skyBlue < targetBlue) {
            skyBlue++;
          }
        }
        setOrigin(screen, 0, statusHeight);
        screen.setColor(rgb(skyRed, skyGreen, skyBlue));
        fillRectangle(screen, 0, 0, screenWidth, 96);
        // irisSize shrinks as fade grows. While it is positive the playfield is drawn; at zero or
        // below, the bonus tally is shown instead.
        int irisSize = 256 - fade;
        if (irisSize > 0) {
          int k;

          // Scenery
          int sceneryFirst = sceneryLength;
          k = sceneryStart;
          sceneryStart = 0;
          for (; k < sceneryLength; k += 3) {
            int drawX = scenery[k + 0] + 32 - cameraX;
            if (drawX > screenWidth) {
              break;
            }
            if (drawX >= -48) {
              drawImageAt(screen, mr[imageIndex[scenery[k + 2]]], drawX, scenery[k + 1]);
              if (sceneryFirst > k) {
                sceneryFirst = k;
              }
            }
          }
          if (sceneryFirst < sceneryLength) {
            sceneryStart = sceneryFirst;
          }

          // Moving platforms
          int moverFirst = moversLength;
          k = moverStart;
          moverStart = 0;
          for (; k < moversLength; k += 8) {
            int drawX = movers[k + 0] + 32 - cameraX;
            if (drawX > screenWidth) {
              break;
            }
            if (drawX >= -48 && drawX < screenWidth) {
              drawImageAt(screen, mr[imageIndex[movers[k + 2]]], drawX, movers[k + 1]);
              if (moverFirst > k) {
                moverFirst = k;
              }
            }
          }
          if (moverFirst < moversLength) {
            moverStart = moverFirst;
          }

          // Springs
          int springFirst = springsLength;
          k = springStart;
          springStart = 0;
          for (; k < springsLength; k += 3) {
            int drawX = springs[k + 0] + 32 - cameraX;
            if (drawX > screenWidth) {
              break;
            }
            if (drawX >= -48) {
              if (springs[k + 2] > 0) {
                drawImageAt(screen, mr[imageIndex[116]], drawX, springs[k + 1]);
              } else {
                drawImageAt(screen, mr[imageIndex[115]], drawX, springs[k + 1]);
              }
              if (springFirst > k) {
                springFirst = k;
              }
            }
          }
          if (springFirst < springsLength) {
            springStart = springFirst;
          }

          // Pickups that restore health
          int pickupFirst = pickupsLength;
          k = pickupStart;
          pickupStart = 0;
          for (; k < pickupsLength; k += 3) {
            int drawX = pickups[k + 0] + 32 - cameraX;
            int drawY = pickups[k + 1];
            int pickupType = pickups[k + 2];
            if (drawX > screenWidth) {
              break;
            }
            if (drawX >= -48) {
              // A pickup is taken when its 16 by 16 box contains the player point (x + 7, y + 18).
              // It is removed by moving its x to -128, off the left of the map.
              if (drawX < playerX + 7 - cameraX && drawX + 16 > playerX + 7 - cameraX && drawY < playerY + 18
                  && drawY + 16 > playerY + 18 && dying == 0) {
                pickups[k + 0] = -128;
                // Types below 108 give 1 health, the others 2, capped at 8; each pickup also adds
                // 100 points and counts toward the full-pickup bonus.
                if (pickupType < 108) {
                  health++;
                } else {
                  health += 2;
                }
                if (health > 8) {
                  health = 8;
                }
                score += 100;
                pickupCount++;
                playSound(10);
                healthTimer = 0;
              } else {
                drawImageAt(screen, mr[imageIndex[pickupType]], drawX, drawY);
                if (pickupFirst > k) {
                  pickupFirst = k;
                }
              }
            }
          }
          if (pickupFirst < pickupsLength) {
            pickupStart = pickupFirst;
          }

          // Hazards
          int hazardFirst = hazardsLength;
          k = hazardStart;
          hazardStart = 0;
          for (; k < hazardsLength; k += 4) {
            int hazardX = hazards[k + 0] + 32;
            int hazardY = hazards[k + 1] - 32;
            int hazardType = hazards[k + 2];
            if (hazardX - cameraX > screenWidth) {
              break;
            }
            if (hazardX - cameraX >= -48) {
              // Values 215..217 are an explosion; each frame advances it one image, and it is
              // removed when it passes 217.
              if (hazards[k + 2] >= 215) {
                if (++hazards[k + 2] > 217) {
                  hazards[k + 0] = -127;
                } else {
                  drawImageAt(screen, mr[imageIndex[hazards[k + 2]]], hazardX - cameraX, hazardY + 32);
                }
              } else {
                if (hazardX < playerX + 7 && hazardX + 16 > playerX + 7 && hazardY < playerY - 15 && dying == 0) {
                  // While helper 210 is present, touching a hazard destroys it without harm.
                  // Otherwise type 117 kills unless power mode is on, and the others cost one
                  // health point with a knockback.
                  if (helper[2] == 210) {
                    hazards[k + 2] = 215;
                  } else if (hazards[k + 2] >= 117 && !powerMode) {
                    pose = 18;
                    facing = 1;
                    animFrame = 0;
                    dying = 1;
                    speedX = 0;
                    speedY = -12;
                  } else {
                    if (powerMode) {
                      hazards[k + 2] = 215;
                      powerMode = false;
                    }
                    playSound(12);
                    animFrame = 0;
                    pose = 5;
                    speedY = -10;
                    speedX = facing * 4;
                    health--;
                  }
                }
                // Types 113 and 114 can be shot. A level 1 shot bounces back at half speed and is
                // counted for later throws; a level 2 shot destroys the hazard for 100 points.
                if (hazardType == 113 || hazardType == 114) {
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                  for (int s = 0; s < 12; s += 6) {
                    if ((shots[s + 4] == 1 || shots[s + 4] == 2) && shots[s + 0] + 7 >= hazardX
                        && shots[s + 0] + 7 <= hazardX + 16 && shots[s + 1] + 7 >= hazardY + 32
                        && shots[s + 1] + 7 <= hazardY + 48) {
                      if (shots[s + 4] == 1) {
                        bouncedShots++;
                        playSound(11);
                        shots[s + 4] = 4;
                        shots[s + 2] = -shots[s + 2] / 2;
                      } else {
                        score += 100;
                        hazards[k + 0] = -128;
                        shots[s + 4] = 3;
                        shots[s + 5] = 0;
                        playSound(8);
                      }
                    }
                  }
                }
                // The image alternates between type and type + 1 every four counts of [3]; only
                // type 117 advances that counter.
                drawImageAt(screen, mr[imageIndex[hazards[k + 2] + (hazards[k + 3] / 4 & 1)]],
                    hazardX - cameraX, hazardY + 32);
                if (hazards[k + 2] == 117) {
                  hazards[k + 3]++;
                }
              }
              if (hazardFirst > k) {
                hazardFirst = k;
              }
            }
          }
          if (hazardFirst < hazardsLength) {
            hazardStart = hazardFirst;
          }

          // Scrolling tile layer
          int xs = -(cameraX % 16) - 32;
          int ts = cameraX / 16 - 2;
          for (; xs <= screenWidth; xs += 16) {
            // -1 marks a column with no tile. Tiles whose image position is 4 or 7 are drawn 16
            // pixels higher.
            if (terrain[ts] >= 0) {
              int raise;
              try {
                if (imageIndex[terrain[ts]] != 4 &&
                    imageIndex[terrain[ts]] != 7) {
                  raise = 0;
                } else {
                  raise = 16;
                }
              } catch (Exception e) {
                raise = 0;
              }
              drawImageAt(screen, mr[imageIndex[terrain[ts]]],
                  xs, (layout[ts] & 240) - raise);
            }
            ts++;
          }

          // Enemies, items and the boss
          int flyerFirst = flyersLength;
          k = flyerStart;
          flyerStart = 0;
          // Each enemy has eight ints: x, y, type, then per-type counters. A branch sets
          // touchX/touchY as the point that contacts the player, and hitX, hitY and hitWidth as
          // the box shots test. hitType is the type after being shot, and hitBounce gives it an
          // upward -6 speed in [3].
          for (; k < flyersLength; k += 8) {
            int ex = flyers[k + 0] + 32;
            int ey = flyers[k + 1];
            int etype = flyers[k + 2];
            int touchX = -1;
            int touchY = -1;
            int hitX = -1;
            int hitY = -1;
            int hitWidth = 0;
            int hitScore = 0;
            int hitType = 0;
            int hitBounce = 0;
            int stompScore = 0;
            if (ex - cameraX > screenWidth) {
              break;
            }
            if (ex - cameraX >= -48) {
              if (etype != 111 && etype != 112) {
                // Type 119 starts falling once the player is less than 4 pixels from it, or keeps
                // falling once started. On landing it becomes puff 120, which lasts 6 frames.
                if (etype == 119) {
                  stompScore = 20;
                  touchX = ex + 7;
                  touchY = ey + 7;
                  if (flyers[k + 1] < 80) {
                    drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                    for (int s = 0; s < 12; s += 6) {
                      if ((shots[s + 4] == 1 || shots[s + 4] == 2) && shots[s + 0] + 7 >= ex
                          && shots[s + 0] + 7 <= ex + 16 && shots[s + 1] + 7 >= ey
                          && shots[s + 1] + 7 <= ey + 16) {
                        score += 20;
                        flyers[k + 2] = 120;
                        flyers[k + 3] = 0;
                        shots[s + 4] = 3;
                        shots[s + 5] = 0;
                        playSound(8);
                      }
                    }
                    if (flyers[k + 4] > 0 || flyers[k + 0] + 32 - playerX < 4) {
                      flyers[k + 4] += 2;
                      flyers[k + 1] += flyers[k + 4];
                      if (flyers[k + 1] >= heights[(flyers[k + 0] + 7 + 32) / 4] - 16) {
                        flyers[k + 1] = heights[(flyers[k + 0] + 7 + 32) / 4] - 16;
                        flyers[k + 2] = 120;
                        flyers[k + 3] = 0;
                      }
                    }
                    if (autoFire != 0) {
                      targetVisible = 1;
                    }
                  } else {
                    flyers[k + 0] = -128;
                  }
                } else if (etype == 120) {
                  drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                  if (++flyers[k + 3] > 5) {
                    flyers[k + 0] = -128;
                  }
                } else if (etype >= 121 && etype <= 122) {
                  stompScore = 100;
                  if (++flyers[k + 3] > 2) {
                    flyers[k + 3] = 0;
                    if (flyers[k + 2] == 121) {
                      flyers[k + 2] = 122;
                    } else {
                      flyers[k + 2] = 121;
                    }
                  }
                  touchX = ex + 15;
                  touchY = ey + 15;
                  drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                  for (int s = 0; s < 12; s += 6) {
                    if ((shots[s + 4] == 1 || shots[s + 4] == 2) && shots[s + 0] + 7 >= ex - 15
                        && shots[s + 0] + 7 <= ex + 15 && shots[s + 1] + 7 >= ey - 15
                        && shots[s + 1] + 7 <= ey + 15) {
                      if (shots[s + 4] == 1) {
                        bouncedShots++;
                        playSound(11);
                        shots[s + 4] = 4;
                        shots[s + 2] = -shots[s + 2] / 2;
                      } else {
                        score += 100;
                        flyers[k + 0] = -128;
                        shots[s + 4] = 3;
                        shots[s + 5] = 0;
                        playSound(8);
                      }
                    }
                  }
                  if (flyers[k + 0] > 0) {
                    flyers[k + 0] -= 2;
                    flyers[k + 1] = heights[(flyers[k + 0] + 7 + 32) / 4] - 26;
                    if (flyers[k + 1] >= 64) {
                      flyers[k + 0] = -128;
                    }
                  }
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                } else if (etype >= 130 && etype <= 131) {
                  stompScore = 100;
                  // The wave offset is at most 32767 / 1365 = 24 pixels either way; [4] steps
                  // through the table while the enemy drifts left 1 pixel per frame.
                  int waveY = ey + sineTable[flyers[k + 4] % 32] / 1365;
                  if (++flyers[k + 3] > 2) {
                    flyers[k + 3] = 0;
                    if (flyers[k + 2] == 130) {
                      flyers[k + 2] = 131;
                    } else {
                      flyers[k + 2] = 130;
                    }
                  }
                  touchX = ex + 7;
                  touchY = waveY + 7;
                  drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, waveY);
                  hitX = ex;
                  hitY = waveY;
                  hitWidth = 16;
                  hitScore = 200;
                  // Values such as 132, 135 and 137 match none of the enemy ranges, so on the next
                  // frame a shot enemy is handled by the falling branch further down.
                  hitType = 132;
                  hitBounce = 1;
                  flyers[k + 4]++;
                  flyers[k + 0]--;
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                } else if (etype >= 133 && etype <= 134) {
                  // Types 133/134 switch image every 9 frames and move left 1 pixel at each
                  // switch. Gravity pulls them to the ground, and they are removed below y 80.
                  stompScore = 10;
                  if (++flyers[k + 3] > 8) {
                    flyers[k + 3] = 0;
                    if (flyers[k + 2] == 133) {
                      flyers[k + 2] = 134;
                    } else {
                      flyers[k + 2] = 133;
                    }
                  }
                  touchX = ex + 7;
                  touchY = ey + 7;
                  hitX = ex;
                  hitY = ey;
                  hitWidth = 16;
                  hitScore = 20;
                  hitType = 135;
                  hitBounce = 1;
                  drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                  if (flyers[k + 3] == 0) {
                    flyers[k + 0]--;
                  }
                  flyers[k + 1] += (flyers[k + 4] += 2);
                  if (flyers[k + 1] > heights[(flyers[k + 0] + 7 + 32) / 4] - 16) {
                    flyers[k + 1] = heights[(flyers[k + 0] + 7 + 32) / 4] - 16;
                    flyers[k + 4] = 0;
                  }
                  if (flyers[k + 1] >= 80) {
                    flyers[k + 0] = -127;
                  }
                } else if (etype == 136) {
                  stompScore = 100;
                  // Throws back the shots that bounced off earlier
                  if (++flyers[k + 3] > 8 && bouncedShots > 0 && missile[2] == 0 && (settings & 0x400) == 0) {
                    bouncedShots--;
                    missile[0] = flyers[k + 0];
                    missile[1] = flyers[k + 1];
                    missile[2] = 138;
                    missile[3] = 0;
                    missile[4] = 6;
                    flyers[k + 3] = 0;
                  }
                  touchX = ex + 7;
                  touchY = ey + 7;
                  drawImageAt(screen, mr[imageIndex[136]], ex - cameraX, ey);
                  hitX = ex;
                  hitY = ey;
                  hitWidth = 16;
                  hitScore = 100;
                  hitType = 137;
                  hitBounce = 1;
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                } else if (etype >= 140 && etype < 144) {
                  // Types 140..143 walk left 2 pixels unless the ground rises in front. On the
                  // ground, they jump (speed -10) when within 48 pixels of the player.
                  stompScore = 200;
                  if (flyers[k + 1] < 80) {
                    if (heights[(flyers[k + 0] + 7 + 32) / 4] - 16 <= flyers[k + 1]) {
                      flyers[k + 4] = 0;
                      flyers[k + 1] = heights[(flyers[k + 0] + 32 + 7) / 4] - 16;
                      if (flyers[k + 0] + 32 - playerX < 48) {
                        flyers[k + 4] = -10;
                        flyers[k + 1] -= 12;
                      }
                    } else {
                      flyers[k + 0] -= 2;
                      if (heights[(flyers[k + 0] + 32 + 7) / 4] - 16 <= flyers[k + 1]) {
                        flyers[k + 0] += 2;
                      }
                      flyers[k + 1] += flyers[k + 4];
                      flyers[k + 4] += 2;
                    }
                    touchX = flyers[k + 0] + 32 + 7;
                    touchY = flyers[k + 1] + 7;
                    if (flyers[k + 1] < 80) {
                      if (flyers[k + 4] == 0) {
                        drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                      } else {
                        drawImageAt(screen, mr[imageIndex[etype + 1]], ex - cameraX, ey);
                      }
                    }
                    hitX = ex;
                    hitY = ey;
                    hitWidth = 16;
                    hitScore = 100;
                    // Types 140/141 become 142 with no hop when shot, and 142/143 become 144 with
                    // a hop.
                    if (etype <= 141) {
                      hitType = 142;
                      hitBounce = 0;
                    } else {
                      hitType = 144;
                      hitBounce = 1;
                    }
                    if (autoFire != 0) {
                      targetVisible = 1;
                    }
                  }
                } else if (etype == 145 || etype == 147) {
                  // Types 145/147 bounce: gravity 2 per frame, and when they drop below y 80 their
                  // speed resets to the launch speed in [3], so they leap up again.
                  stompScore = 200;
                  flyers[k + 6] += 2;
                  flyers[k + 1] += flyers[k + 6];
                  touchX = ex + 7;
                  touchY = ey + 7;
                  if (flyers[k + 1] >= 80) {
                    flyers[k + 6] = flyers[k + 3];
                  } else {
                    drawImageAt(screen, mr[imageIndex[etype]], flyers[k + 0] + 32 - cameraX, flyers[k + 1]);
                  }
                  hitX = ex;
                  hitY = ey;
                  hitWidth = 32;
                  hitScore = 100;
                  if (etype == 145) {
                    hitType = 147;
                    hitBounce = 0;
                  } else {
                    hitType = 148;
                    hitBounce = 1;
                  }
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                } else if (etype >= 149 && etype <= 151) {
                  stompScore = 100;
                  // Types 149..151 cycle through three images, changing every 5 frames, while
                  // moving left 2 pixels per frame.
                  if (++flyers[k + 3] > 4) {
                    flyers[k + 3] = 0;
                    flyers[k + 2] = 149 + (flyers[k + 2] - 149 + 1) % 3;
                  }
                  flyers[k + 0] -= 2;
                  touchX = ex + 7 - 1;
                  touchY = ey + 7;
                  drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                  hitX = ex;
                  hitY = ey;
                  hitWidth = 16;
                  hitScore = 100;
                  hitType = 152;
                  hitBounce = 1;
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                } else if (etype >= 153 && etype <= 155) {
                  // Types 153..155 cycle through three images, changing every 2 frames, without
                  // moving.
                  stompScore = 100;
                  if (++flyers[k + 3] > 1) {
                    flyers[k + 3] = 0;
                    flyers[k + 2] = 153 + (flyers[k + 2] - 153 + 1) % 3;
                  }
                  touchX = ex + 7 - 1;
                  touchY = ey + 7;
                  drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                  hitX = ex;
                  hitY = ey;
                  hitWidth = 16;
                  hitScore = 10;
                  hitType = 156;
                  hitBounce = 1;
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                } else if (etype >= 157 && etype <= 158) {
                  stompScore = 50;
                  // Types 157/158 move 1 pixel per frame between the top in [3] and the bottom in
                  // [4]; [6] holds the direction and [5] drives the two-image cycle.
                  if (++flyers[k + 5] > 1) {
                    flyers[k + 5] = 0;
                    flyers[k + 2] = 157 + (flyers[k + 2] - 157 + 1) % 2;
                  }
                  touchX = ex + 7;
                  touchY = ey + 7;
                  // Thread the enemy hangs from
                  screen.setColor(rgb(255, 255, 255));
                  // A zero-width rectangle is a vertical line from the top of the playfield down
                  // to the enemy.
                  drawFrame(screen, ex + 7 - cameraX, 0, 0, ey + 3);
                  drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                  hitX = ex;
                  hitY = ey;
                  hitWidth = 16;
                  hitScore = 50;
                  hitType = 159;
                  hitBounce = 1;
                  if (flyers[k + 6] == 0) {
                    flyers[k + 1]++;
                  } else {
                    flyers[k + 1]--;
                  }
                  if (flyers[k + 1] <= flyers[k + 3]) {
                    flyers[k + 6] = 0;
                  }
                  if (flyers[k + 1] >= flyers[k + 4]) {
                    flyers[k + 6] = 1;
                  }
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                } else if (etype >= 160 && etype <= 163) {
                  // Types 160..163 wait until they have scrolled off the left edge. They then run
                  // right 7 pixels per frame along the ground, and are removed at the right edge
                  // or below y 80.
                  stompScore = 500;
                  if (flyers[k + 4] == 0) {
                    if (ex - cameraX <= -16) {
                      flyers[k + 4] = 1;
                    }
                  } else {
                    if (++flyers[k + 3] > 2) {
                      flyers[k + 3] = 0;
                      flyers[k + 2] ^= 1;
                    }
                    touchX = ex + 7;
                    touchY = ey + 7;
                    drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                    hitX = ex;
                    hitY = ey;
                    hitWidth = 32;
                    hitScore = 250;
                    if (etype <= 161) {
                      hitType = 162;
                      hitBounce = 0;
                    } else {
                      hitType = 164;
                      hitBounce = 1;
                    }
                    flyers[k + 0] += 7;
                    flyers[k + 1] = heights[(flyers[k + 0] + 7 + 32) / 4] - 15;
                    if (flyers[k + 0] + 32 - cameraX >= screenWidth) {
                      flyers[k + 0] = -128;
                    }
                    if (flyers[k + 1] >= 80) {
                      flyers[k + 0] = -128;
                    }
                    if (autoFire != 0) {
                      targetVisible = 1;
                    }
                  }
                } else if (etype >= 165 && etype <= 166) {
                  stompScore = 50;
                  // The wave offset is at most 32767 / 4096 = 7 pixels. While [4] is 1 the enemy
                  // waits until the player is within 64 pixels; it then drifts left and sinks 1
                  // pixel per frame, down to y 64.
                  int waveY = ey + sineTable[flyers[k + 4] % 32] / 4096;
                  if (++flyers[k + 3] > 2) {
                    flyers[k + 3] = 0;
                    flyers[k + 2] = 165 + (flyers[k + 2] - 165 + 1) % 2;
                  }
                  touchX = ex + 7;
                  touchY = waveY + 7;
                  drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, waveY);
                  hitX = ex;
                  hitY = waveY;
                  hitWidth = 16;
                  hitScore = 50;
                  hitType = 167;
                  hitBounce = 1;
                  if (flyers[k + 4] != 1 || flyers[k + 0] + 32 - playerX < 64) {
                    flyers[k + 4]++;
                    flyers[k + 0]--;
                    flyers[k + 1]++;
                    if (flyers[k + 1] > 64) {
                      flyers[k + 1] = 64;
                    }
                  }
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                } else if (etype == 168) {
                  // Type 168 is thrown: x speed [3], gravity on [6], and when below y 80 its
                  // vertical speed resets to [4].
                  stompScore = 100;
                  flyers[k + 6] += 2;
                  flyers[k + 0] += flyers[k + 3];
                  flyers[k + 1] += flyers[k + 6];
                  touchX = ex + 7;
                  touchY = ey + 15;
                  if (flyers[k + 1] >= 80) {
                    flyers[k + 6] = flyers[k + 4];
                  } else {
                    drawImageAt(screen, mr[imageIndex[etype]], flyers[k + 0] + 32 - cameraX, flyers[k + 1]);
                  }
                  hitX = ex;
                  hitY = ey;
                  hitWidth = 32;
                  hitScore = 100;
                  hitType = 169;
                  hitBounce = 1;
                  if (autoFire != 0) {
                    targetVisible = 1;
                  }
                } else if (etype >= 170 && etype < 178) {
                  // Boss; flyers[3] holds its remaining hits
                  if (finished != 0) {
                    // Defeated boss: falls with speed [3] until y 72, while fade -1 keeps the iris
                    // off. Then for 80 frames it adds 100 points per frame (8000 in all), and at
                    // frame 90 fade returns to 0, so the jingle plays and the iris starts to
                    // close.
                    if (flyers[k + 1] < 72) {
                      drawImageAt(screen, mr[imageIndex[etype + 1]], ex - cameraX + flyers[k + 5], flyers[k + 1]);
                      drawImageAt(screen, mr[imageIndex[180]], ex - cameraX, 26);
                      flyers[k + 1] += flyers[k + 3];
                      flyers[k + 3] += 2;
                      flyers[k + 5]++;
                      fade = -1;
                      if (flyers[k + 1] >= 72) {
                        flyers[k + 3] = 0;
                        flyers[k + 4] = 0;
                        flyers[k + 5] = 0;
                        flyers[k + 6] = 0;
                      }
                    } else {
                      if (flyers[k + 4] < 80) {
                        score += 100;
                        if ((flyers[k + 3] & flyers[k + 3] / 10) == 0) {
                          drawImageAt(screen, mr[imageIndex[180]], ex - cameraX, 26);
                        }
                      }
                      flyers[k + 3]++;
                      flyers[k + 4]++;
                      if (flyers[k + 4] == 90) {
                        fade = 0;
                        playSound(1);
                      }
                    }
                  } else {
                    // [7] is a post-throw pause. Otherwise [4] counts 0..7 and the boss steps 4
                    // pixels every 4 frames, turning at the two end columns. At the right end it
                    // throws a missile if none is in flight, then pauses 10 frames.
                    if (flyers[k + 7] == 0) {
                      int step = flyers[k + 4] / 4;
                      flyers[k + 4] = flyers[k + 4] + 1 & 7;
                      if (step != flyers[k + 4] / 4) {
                        ex += flyers[k + 5] * 4;
                        if (ex <= (levelEnd - 4) * 16) {
                          flyers[k + 5] = 1;
                        }
                        if (ex >= (levelEnd - 2) * 16) {
                          flyers[k + 5] = -1;
                          if (missile[2] == 0) {
                            flyers[k + 7] = 10;
                            missile[0] = flyers[k + 0] - 8;
                            missile[1] = flyers[k + 1] + 20;
                            missile[2] = 181;
                            missile[3] = 0;
                            missile[4] = 8;
                          }
                        }
                        flyers[k + 0] = ex - 32;
                      }
                    } else {
                      flyers[k + 7]--;
                    }
                    // Touching the boss while it has hits left is fatal (health -1). flyers[3] is
                    // slot 0's hit count, where the boss lives.
                    if (flyers[3] > 0 && playerX + 7 >= ex && playerX + 7 <= ex + 24 && playerY + 16 >= 24) {
                      health = -1;
                    }
                    // [6] gives 16 frames of invulnerability after a hit. Shots hitting between y
                    // 18 and 38 cost a hit, and shots outside that band are deflected or burst.
                    if (flyers[k + 6] == 0) {
                      for (int s = 0; s < 12; s += 6) {
                        if (shots[s + 4] == 1 || shots[s + 4] == 2) {
                          if (shots[s + 0] + 7 >= ex && shots[s + 0] + 7 <= ex + 24) {
                            if (shots[s + 1] + 7 >= 18 && shots[s + 1] + 7 <= 38) {
                              flyers[k + 6] = 16;
                              flyers[k + 4] = 0;
                              flyers[3]--;
                              shots[s + 4] = 0;
                              shots[s + 5] = 0;
                              playSound(8);
                            } else {
                              if (shots[s + 4] == 1) {
                                shots[s + 4] = 4;
                                shots[s + 2] = -shots[s + 2] / 2;
                                playSound(11);
                              } else {
                                shots[s + 4] = 3;
                              }
                              shots[s + 5] = 0;
                              playSound(8);
                            }
                          }
                          // At zero hits, the boss is set up to fall, the stage is marked finished
                          // and the player walks right. Beating the world 3 boss turns on both
                          // cheat flags.
                          if (flyers[3] <= 0) {
                            System.gc();
                            flyers[k + 1] = 26;
                            flyers[k + 3] = -10;
                            flyers[k + 4] = 0;
                            flyers[k + 5] = 0;
                            finished = 1;
                            fade = -1;
                            speedX = 4;
                            facing = 1;
                            if (world == 3) {
                              altSprites = true;
                              hardMode = true;
                            }
                          }
                        }
                      }
                    } else {
                      flyers[k + 6]--;
                    }
                    // While invulnerable, the boss shows its hurt image (type + 1).
                    if (flyers[k + 6] > 0) {
                      drawImageAt(screen, mr[imageIndex[etype + 1]], ex - cameraX, 18);
                    } else {
                      drawImageAt(screen, mr[imageIndex[etype + 0]], ex - cameraX, 18);
                    }
                    if (flyers[k + 7] == 0) {
                      // The lower body image alternates between 178 and 179 with the step counter,
                      // and shows 180 during the throw pause.
                      drawImageAt(screen, mr[imageIndex[178 + flyers[k + 4] / 4]], ex - cameraX, 26);
                    } else {
                      drawImageAt(screen, mr[imageIndex[180]], ex - cameraX, 26);
                    }
                    if (autoFire != 0) {
                      targetVisible = 1;
                    }
                  }
                } else if (etype != 200 && etype != 204 && etype != 214) {
                  // Anything else not yet handled is either an explosion (215..217) or a shot
                  // enemy falling with speed [3] until it passes y 80.
                  if (etype >= 215 && etype <= 217) {
                    drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, 26);
                    if (++flyers[k + 2] > 217) {
                      flyers[k + 0] = -127;
                    }
                  } else if (flyers[k + 1] < 80) {
                    // Defeated enemy falling off the screen
                    drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                    flyers[k + 1] += flyers[k + 3];
                    flyers[k + 3] += 2;
                  } else {
                    flyers[k + 0] = -128;
                  }
                } else if (ey < 80) {
                  drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                  touchX = ex + 7;
                  touchY = ey + 7;
                }
              } else if (ey < 80) {
                // Block that breaks when shot or after being kicked
                int hit = 0;
                drawImageAt(screen, mr[imageIndex[etype]], ex - cameraX, ey);
                touchX = ex + 7;
                touchY = ey + 7;
                // Shots that hit a block burst (state 3) and break it.
                for (int s = 0; s < 12; s += 6) {
                  if ((shots[s + 4] == 1 || shots[s + 4] == 2) && shots[s + 0] + 7 >= ex
                      && shots[s + 0] + 7 <= ex + 16 && shots[s + 1] + 7 >= ey
                      && shots[s + 1] + 7 <= ey + 16) {
                    shots[s + 4] = 3;
                    shots[s + 5] = 0;
                    playSound(12);
                    hit = 1;
                  }
                }
                // A kicked block flies with x speed [4] and y speed [5] under gravity, and cannot
                // be touched while flying. It breaks when it reaches the ground.
                if (flyers[k + 6] != 0) {
                  touchX = -1;
                  flyers[k + 0] += flyers[k + 4];
                  flyers[k + 1] += flyers[k + 5];
                  flyers[k + 5] += 2;
                  if (flyers[k + 1] > heights[(flyers[k + 0] + 7 + 32) / 4] - 16) {
                    hit = 1;
                    flyers[k + 1] = heights[(flyers[k + 0] + 7 + 32) / 4] - 16;
                  }
                }
                if (hit != 0) {
                  // Breaking turns 111 into 112. A 112 breaks into item 200 while weaponLevel is
                  // 0; otherwise [3] chooses: 1 gives item 204, 2 gives item 214, 3 or 4 starts
                  // helper 210 or 212, and anything else just removes the block.
                  if (etype == 111) {
                    flyers[k + 2] = 112;
                  } else if (weaponLevel == 0) {
                    flyers[k + 2] = 200;
                  } else if (flyers[k + 3] == 1) {
                    flyers[k + 2] = 204;
                  } else if (flyers[k + 3] == 2) {
                    flyers[k + 2] = 214;
                  } else if (flyers[k + 3] == 3) {
                    helper[0] = flyers[k + 0];
                    helper[1] = flyers[k + 1];
                    helper[2] = 210;
                    helper[3] = 0;
                    flyers[k + 0] = -127;
                  } else if (flyers[k + 3] == 4) {
                    helper[0] = flyers[k + 0];
                    helper[1] = flyers[k + 1];
                    helper[2] = 212;
                    helper[3] = 0;
                    flyers[k + 0] = -127;
                  } else {
                    flyers[k + 0] = -128;
                  }
                }
                if (autoFire != 0) {
                  targetVisible = 1;
                }
              }
              // Shared shot test for enemies that set a hit box: the shot centre must lie inside
              // it. It scores hitScore and changes the type to hitType.
              if (hitX >= 0 && hitY >= 0) {
                for (int s = 0; s < 12; s += 6) {
                  if ((shots[s + 4] == 1 || shots[s + 4] == 2) && shots[s + 0] + 7 >= hitX
                      && shots[s + 0] + 7 <= hitX + hitWidth && shots[s + 1] + 7 >= hitY
                      && shots[s + 1] + 7 <= hitY + 16) {
                    score += hitScore;
                    flyers[k + 2] = hitType;
                    if (hitBounce != 0) {
                      flyers[k + 3] = -6;
                    }
                    shots[s + 4] = 3;
                    shots[s + 5] = 0;
                    playSound(8);
                  }
                }
              }
              // Contact happens when the player's centre x is within 6 pixels of the touch point
              // and the player's body (y + 8 to y + 24) overlaps 6 pixels around it.
              if (touchX >= 0 && touchY >= 0 && playerX + 7 >= touchX - 6 && playerX + 7 <= touchX + 6
                  && playerY + 24 >= touchY - 6 && playerY + 8 <= touchY + 6) {
                System.gc();
                if (etype != 111 && etype != 112) {
                  if (etype == 200) {
                    playSound(10);
                    // Item 200 gives weapon level 1 but does not lower level 2; 204 gives level 2;
                    // 214 gives power mode.
                    if (weaponLevel != 2) {
                      weaponLevel = 1;
                    }
                    flyers[k + 0] = -128;
                  } else if (etype == 204) {
                    playSound(10);
                    weaponLevel = 2;
                    flyers[k + 0] = -128;
                  } else if (etype == 214) {
                    playSound(10);
                    powerMode = true;
                    flyers[k + 0] = -128;
                  } else if (etype == 119) {
                    if (helper[2] == 210) {
                      flyers[k + 2] = 215;
                      flyers[k + 3] = 0;
                    } else if (powerMode) {
                      powerMode = false;
                      animFrame = 0;
                      pose = 5;
                      speedY = -10;
                      speedX = facing * 4;
                      playSound(12);
                      health--;
                    } else if (dying == 0) {
                      pose = 19;
                      facing = 1;
                      animFrame = 0;
                      dying = 1;
                      speedX = 0;
                      speedY = -12;
                    }
                  } else if (helper[2] == 210) {
                    score += stompScore;
                    flyers[k + 2] = 215;
                    flyers[k + 3] = 0;
                  } else if (powerMode) {
                    powerMode = false;
                    animFrame = 0;
                    pose = 5;
                    speedY = -10;
                    speedX = facing * 4;
                    playSound(12);
                    health--;
                    flyers[k + 2] = 215;
                    flyers[k + 3] = 0;
                  } else {
                    health = -1;
                  }
                } else {
                  // Kick the block
                  flyers[k + 4] = speedX;
                  flyers[k + 5] = -6;
                  flyers[k + 6] = 1;
                }
              }
              if (flyerFirst > k) {
                flyerFirst = k;
              }
            }
          }
          if (flyerFirst < flyersLength) {
            flyerStart = flyerFirst;
          }

          // Enemy projectile
          if (missile[2] != 0) {
            // The missile moves 3 pixels left per frame and drops 1 pixel per frame while [4]
            // counts down. [3] cycles 0..7, so the image changes every 4 frames. It is removed
            // once 64 pixels behind the camera.
            if (missile[2] != 215) {
              missile[0] -= 3;
              if (missile[4] > 0) {
                missile[4]--;
                missile[1]++;
              }
              drawImageAt(screen, mr[imageIndex[missile[2] + missile[3] / 4]], missile[0] + 32 - cameraX, missile[1]);
              missile[3] = (missile[3] + 1) % 8;
              if (missile[0] + 32 < cameraX - 64) {
                missile[2] = 0;
              }
              // Missile coordinates lack the 32-pixel offset, so 32 is taken from the player's
              // centre x before comparing.
              if (dying == 0 && finished == 0 && playerX + 7 - 32 >= missile[0] && playerX + 7 - 32 <= missile[0] + 16
                  && playerY + 24 >= missile[1] && playerY + 8 <= missile[1] + 16) {
                System.gc();
                if (helper[2] == 210) {
                  missile[2] = 0;
                } else if (powerMode) {
                  powerMode = false;
                  animFrame = 0;
                  pose = 5;
                  speedY = -10;
                  speedX = facing * 4;
                  playSound(12);
                  health--;
                  missile[2] = 215;
                  missile[3] = 0;
                } else {
                  health = -1;
                }
              }
            } else {
              // The missile impact plays images 215..217 and then frees the slot.
              drawImageAt(screen, mr[imageIndex[215 + missile[3]]], missile[0] + 32 - cameraX, missile[1]);
              if (++missile[3] > 2) {
                missile[2] = 0;
              }
            }
          }
          // Player, helper, shots and health are drawn during play and also while the boss falls
          // (fade -1).
          if (finished == 0 || fade < 0) {
            // Player
            if (playerY + 32 < 96 && playerX - cameraX + 16 < screenWidth) {
              if (powerMode) {
                // Power mode uses two run images on an 8-frame cycle. Otherwise the image is
                // spriteBase + pose + animFrame / 4, with a 12-frame walk cycle giving three
                // images; left-facing images are 10 ids further on.
                animFrame = (animFrame + 1) % 8;
                if (facing < 0) {
                  drawImageAt(screen, sprites[spriteIndex[spriteBase + 8 + animFrame / 4]], playerX - cameraX, playerY);
                } else {
                  drawImageAt(screen, sprites[spriteIndex[spriteBase + 6 + animFrame / 4]], playerX - cameraX, playerY);
                }
              } else {
                if (pose == 0) {
                  animFrame = (animFrame + 2) % 12;
                }
                // The shooting pose lasts four frames before returning to standing.
                if (pose == 4 && ++animFrame > 3) {
                  pose = 0;
                }
                if (pose >= 5) {
                  animFrame = 0;
                }
                if (facing == 1) {
                  drawImageAt(screen, sprites[spriteIndex[spriteBase + 0 + pose + animFrame / 4]], playerX - cameraX, playerY);
                } else {
                  drawImageAt(screen, sprites[spriteIndex[spriteBase + 10 + pose + animFrame / 4]], playerX - cameraX, playerY);
                }
              }
            }
            // Helper that follows the player for a while, then flies off
            if (helper[2] != 0) {
              // The helper follows for 200 frames, then flies up and to the left 5 pixels per
              // frame, and is removed above y 0.
              if (++helper[3] >= 200) {
                helper[0] -= 5;
                helper[1] -= 5;
                if (helper[1] < 0) {
                  helper[2] = 0;
                } else {
                  drawImageAt(screen, mr[imageIndex[helper[2] + (helper[3] & 1)]], helper[0] + 32 - cameraX, helper[1]);
                }
              } else {
                // The helper moves 2 pixels per frame toward a spot 16 pixels left of and 4 pixels
                // above the player.
                if (helper[0] + 32 < playerX - 16) {
                  helper[0] += 2;
                }
                if (helper[0] + 32 > playerX - 16) {
                  helper[0] -= 2;
                }
                if (helper[1] < playerY - 4) {
                  helper[1] += 2;
                }
                if (helper[1] > playerY - 4) {
                  helper[1] -= 2;
                }
                drawImageAt(screen, mr[imageIndex[helper[2] + (helper[3] & 1)]], helper[0] + 32 - cameraX, helper[1]);
              }
            }
            // Player shots
            for (int s = 0; s < 12; s += 6) {
              if (shots[s + 4] != 0) {
                // Shots add half their y speed each frame, and that speed grows by 1. Normal shots
                // start at 0 and sink slowly; hard-mode shots start at -6 and arc.
                shots[s + 0] += shots[s + 2];
                shots[s + 1] += shots[s + 3] / 2;
                shots[s + 3]++;
                // A shot is freed when it leaves the screen, falls below y 80 or reaches the
                // ground under its centre.
                if (shots[s + 0] + 16 >= cameraX && shots[s + 0] <= cameraX + screenWidth && shots[s + 1] < 80
                    && heights[(shots[s + 0] + 8) / 4] >= shots[s + 1] + 8) {
                  if (shots[s + 4] == 1) {
                    shots[s + 5] = shots[s + 5] + 1 & 3;
                    drawImageAt(screen, mr[imageIndex[200 + shots[s + 5]]], shots[s + 0] - cameraX, shots[s + 1]);
                  } else if (shots[s + 4] == 2) {
                    shots[s + 5] = (shots[s + 5] + 1) % 3;
                    drawImageAt(screen, mr[imageIndex[204 + shots[s + 5]]], shots[s + 0] - cameraX, shots[s + 1]);
                  } else if (shots[s + 4] == 3) {
                    drawImageAt(screen, mr[imageIndex[215 + shots[s + 5]]], shots[s + 0] - cameraX, shots[s + 1]);
                    if (++shots[s + 5] >= 3) {
                      shots[s + 4] = 0;
                    }
                  } else if (shots[s + 4] == 4) {
                    shots[s + 5] = shots[s + 5] + 1 & 3;
                    drawImageAt(screen, mr[imageIndex[200 + shots[s + 5]]], shots[s + 0] - cameraX, shots[s + 1]);
                  }
                } else {
                  shots[s + 4] = 0;
                }
              }
            }
            // Health bar
            for (int bar = 0; bar < 8; bar++) {
              if (bar < health) {
                drawImageAt(screen, mr[imageIndex[253]], screenWidth - 42 + bar * 5, 2);
              } else {
                drawImageAt(screen, mr[imageIndex[254]], screenWidth - 42 + bar * 5, 2);
              }
            }
          }

          // Progress bar at the bottom
          setOrigin(screen, 0, 0);
          // The marker's position along the bar is playerX's column as a fraction of the column
          // count. Example: column 66 of 132 puts it halfway across screenWidth - 16.
          int markerX = (screenWidth - 16) * (playerX / 16) / layout.length;
          screen.setColor(rgb(0, 0, 0));
          fillRectangle(screen, 0, statusHeight + 96, getWidth(), getHeight() - (statusHeight + 96));
          drawImageAt(screen, mr[imageIndex[60]], 0, statusHeight + 112);
          drawImageAt(screen, mr[imageIndex[64]], screenWidth - 16, statusHeight + 112);
          drawImageAt(screen, sprites[spriteIndex[spriteBase]], markerX, statusHeight + 96);

          setOrigin(screen, 0, 0);
          // Soft labels are hidden while the iris closes. They are set to pause and title only on
          // frames after redraw was set, which keeps the labels from being redrawn every frame.
          if (finished != 0 && fade >= 0) {
            setSoftLabel(0, null);
            setSoftLabel(1, null);
          } else if (redraw) {
            System.gc();
            setSoftLabel(0, strings.get("softkey.pause"));
            setSoftLabel(1, strings.get("softkey.title"));
          }
          // With the origin at -8, 98 - 90 and 102 - 90 put the status icons at y 0 and 4 of the
          // screen.
          int hudY = 90;

          // Status line at the top
          screen.setColor(0, 0, 0);
          fillRectangle(screen, 0, 0, getWidth(), statusHeight);
          setOrigin(screen, 0, -8);
          if (altSprites) {
            drawImageAt(screen, mr[imageIndex[223]], 5, 98 - hudY);
          } else {
            drawImageAt(screen, mr[imageIndex[222]], 5, 98 - hudY);
          }
          drawImageAt(screen, mr[imageIndex[250]], 25, 98 - hudY);
          drawImageAt(screen, mr[imageIndex[240 + lives]], 32, 98 - hudY);
          int hudX = getWidth();
          // The world-stage label is laid out from the right edge leftwards: stage digit, dash,
          // world digit (or image 250), then the label, each 5 pixels apart.
          int stageX = hudX - mr[imageIndex[241 + stage]].getWidth();
          drawImageAt(screen, mr[imageIndex[241 + stage]], stageX, 102 - hudY);
          int dashX = stageX - (mr[imageIndex[226]].getWidth() + 5);
          drawImageAt(screen, mr[imageIndex[226]], dashX, 102 - hudY);
          int worldX;
          if (n == 0) {
            worldX = dashX - (mr[imageIndex[241 + world]].getWidth() + 5);
            drawImageAt(screen, mr[imageIndex[241 + world]], worldX, 102 - hudY);
          } else {
            worldX = dashX - (mr[imageIndex[250]].getWidth() + 5);
            drawImageAt(screen, mr[imageIndex[250]], worldX, 102 - hudY);
          }
          int labelX = worldX - (mr[imageIndex[224]].getWidth() + 5);
          drawImageAt(screen, mr[imageIndex[224]], labelX, 102 - hudY);
          // Auto-fire indicator
          setOrigin(screen, 0, -8);
          if (autoFire != 0) {
            drawImageAt(screen, mr[imageIndex[229]], 5, 114 - hudY);
          } else {
            drawImageAt(screen, mr[imageIndex[228]], 5, 114 - hudY);
          }
          setOrigin(screen, 0, 0);
          // Closing circle around the player at the end of the stage
          if (finished != 0 && fade >= 0) {
            screen.setColor(rgb(51, 0, 153));
            for (int row = 0; row < 16; row++) {
              int half = sineTable[row] * irisSize / 65536;
              int leftEdge = playerX + 7 - cameraX - half;
              int rightEdge = playerX + 7 - cameraX + half;
              int top = playerY + 16 - irisSize / 2 + (row + 0) * irisSize / 16;
              int bottom = playerY + 16 - irisSize / 2 + (row + 1) * irisSize / 16;
              if (top < 0) {
                top = 0;
              }
              if (bottom < 0) {
                bottom = 0;
              }
              if (bottom - top > 0) {
                if (leftEdge > 0) {
                  fillRectangle(screen, 0, top, leftEdge, bottom - top);
                }
                if (rightEdge < getWidth()) {
                  fillRectangle(screen, rightEdge, top, getWidth() - rightEdge, bottom - top);
                }
              }
            }
            if (playerY + 16 - irisSize / 2 > 0) {
              fillRectangle(screen, 0, 0, getWidth(), playerY + 16 - irisSize / 2);
            }
            // The area below the circle is covered; the height is generous, and the fill is
            // clipped at the screen edge.
            fillRectangle(screen, 0, playerY + 16 + irisSize / 2, getWidth(),
                getHeight() - (playerY + 16 - irisSize / 2));
            fade += fade / 2 + 1;
            // The player is drawn again on top of the mask. statusHeight is added because the
            // origin is now 0.
            if (playerY + 32 < 96 && playerX - cameraX + 16 < screenWidth) {
              if (powerMode) {
                animFrame = (animFrame + 1) % 8;
                drawImageAt(screen, sprites[spriteIndex[spriteBase + 6 + animFrame / 4]], playerX - cameraX, playerY + statusHeight);
              } else {
                animFrame = (animFrame + 2) % 12;
                drawImageAt(screen, sprites[spriteIndex[spriteBase + animFrame / 4]], playerX - cameraX, playerY + statusHeight);
              }
            }
          }
        } else {
          // Stage clear: count up the bonus
          setOrigin(screen, 0, 0);
          int tallyStep = tallyFrame;
          System.gc();
          if (tallyStep > 16) {
            tallyStep = 16;
          }
          int bonus = health * 500 + pickupCount * 50;
          if (pickupCount == pickupsLength / 3) {
            bonus += 5000;
          }
          screen.setColor(rgb(51, 0, 153));
          fillRectangle(screen, 0, 0, getWidth(), getHeight());
          int spriteX;
          int spriteY;
          if (stage == 3) {
            // On boss stages the sprite slides from its play position to (16, 80) over the 16
            // steps.
            spriteX = 16 * tallyStep / 16 + (playerX - cameraX) * (16 - tallyStep) / 16;
            spriteY = 80 * tallyStep / 16 + playerY * (16 - tallyStep) / 16;
          } else {
            spriteX = 16;
            spriteY = 80;
          }
          int digitsRight = 97;
          animFrame = (animFrame + 2) % 12;
          drawImageAt(screen, sprites[spriteIndex[spriteBase + animFrame / 4]], spriteX, spriteY);
          drawImageAt(screen, mr[imageIndex[226]],
              (getWidth() - baseOffset) / 2 - 50,
              (getHeight() - baseOffset) / 2 - 30);
          drawImageAt(screen, mr[imageIndex[225]],
              (getWidth() - baseOffset) / 2 - 50 + 26,
              (getHeight() - baseOffset) / 2 - 30);
          int digitX = digitsRight;
          for (int d = 1; d <= 1000000; d *= 10) {
            drawImageAt(screen, mr[imageIndex[240 + bonus * tallyStep / 16 / d % 10]],
                15 + digitX, (getHeight() - baseOffset) / 2 - 30);
            digitX -= 7;
          }
          drawImageAt(screen, mr[imageIndex[225]],
              (getWidth() - baseOffset) / 2 - 50 + 26,
              (getHeight() - baseOffset) / 2 - 15);
          digitX = digitsRight;
          for (int d = 1; d <= 1000000; d *= 10) {
            drawImageAt(screen, mr[imageIndex[240 + (score + bonus * tallyStep / 16) / d % 10]],
                15 + digitX, (getHeight() - baseOffset) / 2 - 15);
            digitX -= 7;
          }
          // After 33 frames the bonus is added for good and the stage counts as cleared.
          if (tallyFrame > 32) {
            System.gc();
            score += bonus;
            return true;
          }
          tallyFrame++;
        }

        redraw = false;
        flushScreen();
        // A life ends when the player falls below the playfield, either while still playing or
        // during the death hop.
        if ((finished == 0 || dying != 0) && playerY + 32 >= 96) {
          System.gc();
          break;
        }
      }
      System.gc();
      // Quitting keeps the high score up to date even though no game-over screen is shown.
      if (quit != 0) {
        if (highScore < score) {
          highScore = score;
        }
        return false;
      }
      // Losing a life removes power mode and the weapon.
      powerMode = false;
      weaponLevel = 0;
      // The run ends once lives drops below zero; image 233 is added only when the high score was
      // beaten, and the screen stays up for 5 seconds.
      if (--lives < 0) {
        // Game over
        playSound(4);
        setOrigin(screen, 0, statusHeight);
        screen.setColor(rgb(0, 0, 0));
        fillRectangle(screen, 0, 96, screenWidth, getHeight() - 96);
        drawImageAt(screen, mr[imageIndex[234]],
            (getWidth() - baseOffset) / 2 -
                mr[imageIndex[234]].getWidth() / 2, 102);
        if (highScore < score) {
          drawImageAt(screen, mr[imageIndex[233]],
              (getWidth() - baseOffset) / 2 -
                  mr[imageIndex[233]].getWidth() / 2, 117);
          highScore = score;
        }
        setSoftLabel(0, null);
        setSoftLabel(1, null);
        flushScreen();
        sleep(5000);
        return false;
      }
      // After the lost-life track and a 1-second pause, the outer loop restarts at the start of
      // the section.
      playSound(3);
      sleep(1000);
    }
  }

  /**
   * Builds the tile table and the per-4-pixel ground heights from the stage layout.
   */
  public void decodeTiles(Image[] mr, byte[] terrain, byte[] heights, byte[] layout, byte[] sections) {
    // Starts with no tiles. Each column's height is copied to its four 4-pixel slots, and heights
    // of 96 or more become 127, which is below the playfield, so that column has no ground to land
    // on.
    for (int i = 0; i < terrain.length; i++) {
      terrain[i] = -1;
    }
    for (int i = 0; i < heights.length; i++) {
      heights[i] = layout[i / 4];
      if (heights[i] >= 96) {
        heights[i] = 127;
      }
    }
    // Column 0 gets tile id 1; decoding starts at column 2.
    terrain[0] = 1;
    int i = 2;
    while (i < terrain.length) {
      // Tile base for the 32-column section that column i belongs to; the & 3 keeps it within the
      // 16 section bytes.
      byte mt = sections[(((i - 2) / 32) & 3) * 4 + 0];
      // A column with no ground gets no tile and is skipped one at a time.
      if (layout[i] >= 96) {
        i++;
      } else {
        // Near the right end there is no room to look two columns ahead, so a flat tile is placed
        // without reading layout[i + 2].
        if (i + 2 >= terrain.length) {
          terrain[i] = (byte) (mt + 1);
          if (imageIndex[terrain[i]] == -1) {
            terrain[i] = mt;
          }
          i += 2;
        } else if (layout[i + 1] - layout[i] >= 4) {
          terrain[i] = (byte) (mt + 4);
          if (imageIndex[terrain[i]] == -1) {
            terrain[i] = mt;
          }
          for (int j = 0; j < 16 * 3 / 4; j++) {
            heights[j + i * 4] = (byte) (layout[i] + j * 16 / (16 * 3 / 4));
          }
          i += 3;
        } else if (layout[i] - layout[i + 1] >= 4) {
          terrain[i] = (byte) (mt + 3);
          if (imageIndex[terrain[i]] == -1) {
            terrain[i] = mt;
          }
          for (int j = 0; j < 16 * 3 / 4; j++) {
            heights[j + i * 4] = (byte) (layout[i] - j * 16 / (16 * 3 / 4));
          }
          i += 3;
        } else if (layout[i - 1] / 16 > layout[i] / 16) {
          terrain[i] = (byte) (mt + 0);
          if (imageIndex[terrain[i]] == -1) {
            terrain[i] = mt;
          }
          i += 2;
        } else if (layout[i + 2] / 16 > layout[i + 1] / 16) {
          terrain[i] = (byte) (mt + 2);
          if (imageIndex[terrain[i]] == -1) {
            terrain[i] = mt;
          }
          i += 2;
        } else {
          terrain[i] = (byte) (mt + 1);
          if (imageIndex[terrain[i]] == -1) {
            terrain[i] = mt;
          }
          i += 2;
        }
      }
    }
  }

  /**
   * Copies types 105..110 into x, y, type triples: counted first to size the array, then copied in
   * data order.
   */
  public int[] extractPickups(int[] data) {
    int sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if (data[i + 2] >= 105 && data[i + 2] < 111) {
        sn1++;
      }
    }
    int[] w = new int[sn1 * 3];
    sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if (data[i + 2] >= 105 && data[i + 2] < 111) {
        w[sn1 * 3 + 0] = data[i + 0];
        w[sn1 * 3 + 1] = data[i + 1];
        w[sn1 * 3 + 2] = data[i + 2];
        sn1++;
      }
    }
    return w;
  }

  /**
   * Copies types 1..92 into x, y, type triples; these are drawn but have no collision.
   */
  public int[] extractScenery(int[] data) {
    int sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if (data[i + 2] > 0 && data[i + 2] < 93) {
        sn1++;
      }
    }
    int[] s = new int[sn1 * 3];
    sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if (data[i + 2] > 0 && data[i + 2] < 93) {
        s[sn1 * 3 + 0] = data[i + 0];
        s[sn1 * 3 + 1] = data[i + 1];
        s[sn1 * 3 + 2] = data[i + 2];
        sn1++;
      }
    }
    return s;
  }

  /**
   * Copies types 100..104 into 8-int records. Non-zero bounds are offsets: axis 0 becomes vertical
   * (2) with the bounds added to y, and axis 1 keeps them added to x, with direction starting at
   * 1. Example: y 40 with offsets -16 and 16 moves between 24 and 56.
   */
  public int[] extractMovers(int[] data) {
    int sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if (data[i + 2] >= 100 && data[i + 2] < 105) {
        sn1++;
      }
    }
    int[] h = new int[sn1 * 8];
    sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if (data[i + 2] >= 100 && data[i + 2] < 105) {
        h[sn1 * 8 + 0] = data[i + 0];
        h[sn1 * 8 + 1] = data[i + 1];
        h[sn1 * 8 + 2] = data[i + 2];
        h[sn1 * 8 + 3] = data[i + 3];
        h[sn1 * 8 + 4] = data[i + 4];
        h[sn1 * 8 + 5] = data[i + 5];
        if (h[sn1 * 8 + 4] != 0 || h[sn1 * 8 + 5] != 0) {
          if (h[sn1 * 8 + 3] == 0) {
            h[sn1 * 8 + 3] = 2;
            h[sn1 * 8 + 4] += h[sn1 * 8 + 1];
            h[sn1 * 8 + 5] += h[sn1 * 8 + 1];
          } else if (h[sn1 * 8 + 3] == 1) {
            h[sn1 * 8 + 3] = 1;
            h[sn1 * 8 + 4] += h[sn1 * 8 + 0];
            h[sn1 * 8 + 5] += h[sn1 * 8 + 0];
          }
          h[sn1 * 8 + 7] = 1;
        }
        sn1++;
      }
    }
    return h;
  }

  /**
   * Copies type 111 and types 119..169 into 8-int records. Slots 6 and 7 start at 0 and serve as
   * per-type state in playStage.
   */
  public int[] extractFlyers(int[] data) {
    int sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if (data[i + 2] == 111 ||
          data[i + 2] >= 119 && data[i + 2] < 170) {
        sn1++;
      }
    }
    int[] flyers = new int[sn1 * 8];
    sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if (data[i + 2] == 111 ||
          data[i + 2] >= 119 && data[i + 2] < 170) {
        flyers[sn1 * 8 + 0] = data[i + 0];
        flyers[sn1 * 8 + 1] = data[i + 1];
        flyers[sn1 * 8 + 2] = data[i + 2];
        flyers[sn1 * 8 + 3] = data[i + 3];
        flyers[sn1 * 8 + 4] = data[i + 4];
        flyers[sn1 * 8 + 5] = data[i + 5];
        sn1++;
      }
    }
    return flyers;
  }

  /**
   * Copies type 115 as x, y and a used flag that starts at 0.
   */
  public int[] extractSprings(int[] data) {
    int sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if (data[i + 2] == 115) {
        sn1++;
      }
    }
    int[] p = new int[sn1 * 3];
    sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if (data[i + 2] == 115) {
        p[sn1 * 3 + 0] = data[i + 0];
        p[sn1 * 3 + 1] = data[i + 1];
        sn1++;
      }
    }
    return p;
  }

  /**
   * Copies types 113, 114 and 117 into 4-int records. Type 117 is left out when option bit 8 is
   * set, and 113/114 when bit 9 is set; slot 3 is an animation counter starting at 0.
   */
  public int[] extractHazards(int[] data) {
    int sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if ((data[i + 2] == 113 ||
          data[i + 2] == 114 ||
          data[i + 2] == 117) &&
          !(data[i + 2] == 117 && (((settings >> 8) & 1) != 0)) &&
          !(data[i + 2] <= 114 && (((settings >> 9) & 1) != 0))) {
        sn1++;
      }
    }
    int[] f = new int[sn1 * 4];
    sn1 = 0;
    for (int i = 0; i < data.length; i += 6) {
      if ((data[i + 2] == 113 ||
          data[i + 2] == 114 ||
          data[i + 2] == 117) &&
          !(data[i + 2] == 117 && (((settings >> 8) & 1) != 0)) &&
          !(data[i + 2] <= 114 && (((settings >> 9) & 1) != 0))) {
        f[sn1 * 4 + 0] = data[i + 0];
        f[sn1 * 4 + 1] = data[i + 1];
        f[sn1 * 4 + 2] = data[i + 2];
        sn1++;
      }
    }
    return f;
  }

  /**
   * Entry point: loads texts, images and sounds, then runs the game until the player quits.
   */
  public void startGame(MIDlet m) {
    try {
      midlet = m;
      screen = getBufferGraphics();
      try {
        String locale = System.getProperty("microedition.locale");
        // Uses the first two letters of the locale, in lower case, with "en" when no locale is
        // reported; the bundle falls back to /text.txt if building the localized one throws.
        String s = locale != null && locale.length() >= 2 ? locale.substring(0, 2).toLowerCase() : "en";
        strings = new TextBundle(m, "/text__" + s + ".txt");
      } catch (Exception e) {
        strings = new TextBundle(m, "/text.txt");
      }

      // Loading screen logo
      try {
        logo = Image.createImage("/t.png");
      } catch (Exception e) {
      }
      // The images from img2.dat come with spriteIndex and are passed to playStage as sprites;
      // those from img.dat use imageIndex and are passed as mr.
      Image[] sprites = loadImages("/img2.dat");
      // Loaded after the sprites so loadCount continues and the loading bar keeps filling.
      Image[] images = loadImagesIndexed("/img.dat", sprites);
      preloadSounds(sprites);
      // The tick thread must run before any menu or stage, because their loops wait for round to
      // change.
      startTickThread();

      screen.setColor(rgb(51, 0, 153));
      fillRectangle(screen, 0, 0, getWidth() - baseOffset,
          getHeight() - baseOffset);
      redraw = false;
      flushScreen();
      // Saved settings replace the defaults before the title and options are shown.
      loadProgress();
      playLevels(images, sprites);

      // Progress is saved again when playLevels returns after the player quits from the title.
      saveProgress();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Serializes highScore, unlockedLevel, and settings to record store slot 1.
   */
  public void saveProgress() {
    try {
      // The record is 12 bytes: three ints in the order high score, unlocked level, settings,
      // which loadProgress reads back in the same order.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(highScore);
      dos.writeInt(unlockedLevel);
      dos.writeInt(settings);
      dos.close();
      RecordStore rs = RecordStore.openRecordStore("adventure", true);
      // The first save adds record 1; later saves overwrite it. Any error is swallowed, so a
      // failed save loses progress silently.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
      } else {
        rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Loads highScore, unlockedLevel and settings from record store slot 1, if it exists.
   */
  public void loadProgress() {
    try {
      RecordStore rs = RecordStore.openRecordStore("adventure", true);
      // A next record id other than 1 means record 1 was added before; otherwise the field
      // defaults stay.
      if (rs.getNextRecordID() != 1) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        highScore = dis.readInt();
        unlockedLevel = dis.readInt();
        settings = dis.readInt();
        dis.close();
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Tick thread increments the global round counter every 70 ms.
   */
  public void startTickThread() {
    // round is bumped, then the thread sleeps through the canvas's sleep, so slow mode stretches
    // each tick to 140 ms. The thread ends when running is false and then sets tickStopped.
    new Thread() {
      public void run() {
        while (running) {
          round++;
          try {
            AdventureCanvas.this.sleep(70);
          } catch (Exception e) {
          }
        }
        tickStopped = true;
      }
    }.start();
  }

  /**
   * Stops the tick thread and waits until it has ended.
   */
  public void stopTickThread() {
    // Spins in 10 ms steps until the tick thread has seen running false and finished.
    running = false;
    while (!tickStopped) {
      try {
        sleep(10);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Reads length-prefixed image blobs and the sprite index table.
   */
  public Image[] loadImages(String path) {
    // File format: an int count, then for each image an int length and that many encoded bytes.
    // The matching .index file holds 45 pairs of shorts (sprite id, array position). Returns null
    // if anything throws.
    Image[] c = null;
    try {
      DataInputStream dis = new DataInputStream(
          getClass().getResourceAsStream(path));
      c = new Image[dis.readInt()];
      for (int i = 0; i < c.length; i++) {
        byte[] buf = new byte[dis.readInt()];
        dis.readFully(buf);
        c[i] = Image.createImage(buf, 0, buf.length);
        drawLoadingProgress();
      }
      dis.close();
      // Load sprite index table
      dis = new DataInputStream(getClass().getResourceAsStream(path + ".index"));
      // Ids without a pair keep -1.
      spriteIndex = new int[60];
      for (int i = 0; i < spriteIndex.length; i++) {
        spriteIndex[i] = -1;
      }
      for (int i = 0; i < 45; i++) {
        short idx = dis.readShort();
        short val = dis.readShort();
        spriteIndex[idx] = val;
      }
      dis.close();
    } catch (Exception e) {
      e.printStackTrace();
      c = null;
    }
    return c;
  }

  /**
   * Reads length-prefixed image blobs (empty slots skipped) and the image index table.
   */
  public Image[] loadImagesIndexed(String path, Image[] src) {
    // Same format as loadImages, but a zero length leaves that slot null without reading. The
    // index file holds 174 pairs into 270 slots, and the rest keep -1.
    Image[] c = null;
    try {
      DataInputStream dis = new DataInputStream(
          getClass().getResourceAsStream(path));
      c = new Image[dis.readInt()];
      for (int i = 0; i < c.length; i++) {
        byte[] buf = new byte[dis.readInt()];
        if (buf.length > 0) {
          dis.readFully(buf);
          c[i] = Image.createImage(buf, 0, buf.length);
          drawLoadingProgress();
        }
      }
      dis.close();
      // Load image index map
      dis = new DataInputStream(getClass().getResourceAsStream(path + ".index"));
      imageIndex = new int[270];
      for (int i = 0; i < imageIndex.length; i++) {
        imageIndex[i] = -1;
      }
      for (int i = 0; i < 174; i++) {
        short idx = dis.readShort();
        short val = dis.readShort();
        imageIndex[idx] = val;
      }
      dis.close();
    } catch (Exception e) {
      e.printStackTrace();
      c = null;
    }
    return c;
  }

  /**
   * Updates the loading progress bar every 5 loaded items.
   */
  public void drawLoadingProgress() {
    // Draws on load counts 0, 5, 10 and so on. steps is the count after incrementing divided by 5,
    // capped at 45, and fills 2 pixels per step of a 90-pixel bar.
    if (loadCount++ % 5 == 0) {
      int steps = loadCount / 5;
      if (steps > 45) {
        steps = 45;
      }
      screen.setColor(rgb(0, 0, 0));
      fillRectangle(screen, 0, 0, getWidth(), getHeight());

      drawImageAt(screen, logo,
          (getWidth() - logo.getWidth()) / 2,
          (getHeight() - logo.getHeight()) / 2);
      // Draw loading bar
      screen.setColor(rgb(255, 255, 255));
      // The bar sits 10 pixels below the centred logo.
      int barY = (getHeight() - logo.getHeight()) / 2 +
          logo.getHeight() + 10;
      drawFrame(screen, (getWidth() - 45 * 2) / 2, barY, 45 * 2, 7);
      fillRectangle(screen, (getWidth() - 45 * 2) / 2, barY, steps * 2, 7);
      flushScreen();
    }
  }

  public void drawTextAt(Graphics g, String t, int x, int y) {
    if (g != null && t != null) {
      // The LEFT | BOTTOM anchor makes y the text's bottom, which is why callers add lineHeight()
      // to a row's top.
      g.drawString(t, x, y, Graphics.LEFT | Graphics.BOTTOM);
    }
  }

  public void drawTextCentered(Graphics g, String t, int x, int y) {
    if (g != null && t != null) {
      // The TOP | HCENTER anchor centres the text on x with y as its top edge.
      g.drawString(t, x, y, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public void drawImageAt(Graphics g, Image i, int x, int y) {
    if (g != null && i != null) {
      g.drawImage(i, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * A zero width draws a vertical line, which is how the hanging enemy's thread is drawn.
   */
  public void drawFrame(Graphics g, int x, int y, int w, int h) {
    if (g != null) {
      g.drawRect(x, y, w, h);
    }
  }

  public void fillRectangle(Graphics g, int x, int y, int w, int h) {
    if (g != null) {
      g.fillRect(x, y, w, h);
    }
  }

  public void setOrigin(Graphics g, int x, int y) {
    if (g != null) {
      // Graphics.translate is relative, so the current translation is subtracted to make x and y
      // an absolute origin.
      g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    }
  }

  public int lineHeight() {
    return fontHeight(font);
  }

  /**
   * Returns 0 for a null font or string, so centring code does not throw before the font is set.
   */
  public int stringWidth(Font f, String s) {
    if (f != null && s != null) {
      return f.stringWidth(s);
    }
    return 0;
  }

  public int fontHeight(Font f) {
    if (f != null) {
      return f.getHeight();
    }
    return 0;
  }

  /**
   * Stops the music and pauses a running stage when the canvas is hidden.
   */
  public void hideNotify() {
    // wasHidden makes the next player build use createPlayer's three-pass path, and resumeMusic
    // rebuilds the current track. A stage in progress is paused so no frames run while hidden.
    try {
      wasHidden = true;
      stopAllSounds();
    } catch (Exception e) {
    }
    if (playing) {
      paused = true;
    }
  }

  /**
   * Clears pending keys and redraws when the canvas is shown again.
   */
  public void showNotify() {
    // Key presses made while hidden are dropped, and the buffer is pushed again to restore the
    // display.
    clearKeys();
    flushScreen();
  }

  /**
   * Paints the soft keys into the buffer, then requests a repaint and blocks in serviceRepaints
   * until it is done. During unpaused play needsRedraw is set again afterwards.
   */
  public void flushScreen() {
    try {
      paintSoftKeys(screen);
      needsRedraw = false;
      repaint();
      serviceRepaints();
      if (slowMode) {
        sleep(10);
      }
    } catch (Exception e) {
    }
    if (playing && !paused) {
      needsRedraw = true;
    }
  }

  /**
   * The height is fixed at 160 whatever the device reports, and all vertical layout is computed
   * from it.
   */
  public int getHeight() {
    return 160;
  }
}
