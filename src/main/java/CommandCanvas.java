/*
 * Turns raw key events into a bitmask of held keys plus onAction(phase, action) callbacks, draws a
 * soft-key bar with two labels over a shared off-screen image, and watches for a fixed key
 * sequence. keyPressed and keyReleased translate each code twice, once as a game action and once
 * as a digit, star, pound or soft key, through dispatchKey, while keyCounts lets a release through
 * only when no other press of the same key is still counted. Subclasses draw into the static
 * buffer through getBufferGraphics and override onAction, with phase 0 for press and 1 for
 * release. paintSoftKeys slides the bar off screen step by step once a deadline set by showBar has
 * passed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class CommandCanvas extends Canvas
{
    /**
     * Shared by every canvas; getBufferGraphics sets it on each Graphics it returns, and barHeight
     * is sized from it.
     */
    public static Font font =
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The label sits 2 px below the bar's top edge, so the bar is the font height plus that
     * padding.
     */
    public static int barHeight = font.getHeight() + 2;

    public static int lineColor = rgb(0, 0, 0);

    public static int barColor = rgb(255, 255, 255);

    public static int textColor = rgb(0, 0, 0);

    /**
     * Holds the value barColor had at class load; changing barColor later does not change it.
     */
    public static int defaultColor = barColor;

    /**
     * Milliseconds the bar stays fully shown when setSoftLabel calls showBar.
     */
    public static int barDelay = 5000;

    public static boolean autoShow = false;

    /**
     * Equal to barHeight, so barStep * barHeight / barSteps reduces to barStep and the bar drops
     * one pixel per paint.
     */
    public static int barSlideSteps = barHeight;

    public Command leftCommand = null;

    public Command rightCommand = null;

    /**
     * Bits 0x1 to 0x800 cover digits, star and pound, 0x10000 to 0x100000 the five game actions,
     * and 0x200000 and 0x400000 the left and right soft keys.
     */
    public int keyState;

    public CommandListener commandListener = null;

    /**
     * Set true at the start of each key event; a matched game action sets it false, which silences
     * onAction for digit, star and pound cases dispatched after it in the same event.
     */
    public boolean sendEvents = true;

    /**
     * Index 0 collects every key that keyIndex does not map, so unrelated keys share that counter.
     */
    public int[] keyCounts = new int[20];

    public boolean needsRedraw = false;

    /**
     * Zero means no deadline, so the bar stays fully shown; otherwise sliding starts once the
     * clock passes this time.
     */
    private long barDeadline = 0L;
    private int barSteps = 1;
    private int barStep = 0;

    private int leftTextX = 2;
    private int rightTextMargin = 2;

    public boolean codeMatched = false;

    /**
     * codeIndex is how many keys of cheatCode have matched in order; codeBuffer only stores each
     * key at that position before comparing.
     */
    public int codeBuffer[] = new int[4];
    public int codeIndex = 0;
    public int cheatCode[] = { KEY_POUND, KEY_NUM5, KEY_NUM6, KEY_STAR };

    /**
     * Only a key code different from the previous press is fed to the sequence check; lastKey is
     * not cleared on release, so pressing one key twice in a row counts once.
     */
    public int lastKey = 0;

    /**
     * Static, so all canvases draw to and paint from one image, created at the size of whichever
     * canvas needed it first.
     */
    public static Image buffer = null;

    public CommandCanvas()
    {
        if(buffer == null)
            buffer = Image.createImage(getWidth(), getHeight());
    }

    public final void setSoftLabel(int side, String label)
    {
        // Side 0 is the left soft key and 1 the right; any other value is ignored, and a null
        // label removes the command without showing the bar.
        if(side == 0)
        {
            if(label == null)
            {
                leftCommand = null;
            }
            else if(leftCommand == null)
            {
                leftCommand = new Command(label, Command.SCREEN, 1);
                if(autoShow)
                    showBar(barDelay, barSlideSteps);
            }
            else if(!leftCommand.getLabel().equals(label))
            {
                // A new Command is built only when the label actually changes, so repeated calls
                // with the same text neither allocate nor restart the bar's timer.
                leftCommand = new Command(label, Command.SCREEN, 1);
                if(autoShow)
                    showBar(barDelay, barSlideSteps);
            }
        }
        else if(side == 1)
        {
            if(label == null)
            {
                rightCommand = null;
            }
            else if(rightCommand == null)
            {
                rightCommand = new Command(label, Command.SCREEN, 2);
                if(autoShow)
                    showBar(barDelay, barSlideSteps);
            }
            else if(!rightCommand.getLabel().equals(label))
            {
                rightCommand = new Command(label, Command.SCREEN, 2);
                if(autoShow)
                    showBar(barDelay, barSlideSteps);
            }
        }
    }

    public final int consumeFlags()
    {
        try
        {
            // The value returned is the mask before the soft-key bits are cleared; any held soft
            // key gets its bit cleared and a release action, so each press is reported once to the
            // caller.
            int prev = keyState;
            if((keyState & 0x200000) != 0)
            {
                keyState &= 0xffdfffff;
                onAction(1, 21);
            }
            if((keyState & 0x400000) != 0)
            {
                keyState &= 0xffbfffff;
                onAction(1, 22);
            }
            return prev;
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    public final void clearKeys()
    {
        keyState = 0;
        // Resets both the held-key mask and the press counters, so a later release of a key still
        // physically down drives its counter negative and is clamped back to 0 in keyReleased.
        for(int i = 0; i < keyCounts.length; i++)
            keyCounts[i] = 0;
    }

    public final Graphics getBufferGraphics()
    {
        if(buffer == null)
            buffer = Image.createImage(getWidth(), getHeight());
        // Each call returns a fresh Graphics on the shared image with the shared font already set.
        Graphics g = buffer.getGraphics();
        g.setFont(font);
        return g;
    }

    public void paint(Graphics g)
    {
        try
        {
            // Only copies the off-screen image; any exception while drawing is swallowed.
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        catch(Exception ex) {}
    }

    public void paintSoftKeys(Graphics g)
    {
        // With no labels nothing is drawn, not even the bar background.
        if(leftCommand == null && rightCommand == null)
            return;
        // Undoes any translation left by earlier drawing so the bar is placed in absolute canvas
        // coordinates, and the clip is widened to the whole canvas.
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        // Every paint after the deadline advances one step; once barStep exceeds barSteps the bar
        // is fully below the screen and drawing stops.
        if(barDeadline != 0L && System.currentTimeMillis() > barDeadline)
        {
            barStep++;
            if(barStep > barSteps)
                return; 
        }
        // For a 320 px canvas with barHeight 14 and barSteps 14, step 0 gives 306 and step 7 gives
        // 313, halfway off screen.
        int barTop = getHeight() - barHeight + (barStep * barHeight) / barSteps;
        g.setColor(barColor);
        g.fillRect(0, barTop, getWidth(), barHeight);
        g.setColor(lineColor);
        g.drawLine(0, barTop, getWidth(), barTop);
        paintLabels(g, barTop);
    }

    public void paintLabels(Graphics g, int barTop)
    {
        g.setColor(textColor);
        if(leftCommand != null)
            g.drawString(leftCommand.getLabel(), leftTextX, barTop + 2,
                Graphics.TOP | Graphics.LEFT);
        if(rightCommand != null)
            g.drawString(rightCommand.getLabel(), getWidth() - rightTextMargin, barTop + 2,
                Graphics.TOP | Graphics.RIGHT);
    }

    public void showBar(long duration, int steps)
    {
        barDeadline = System.currentTimeMillis() + duration;
        // A step count of zero or less keeps the previous barSteps, which also keeps the division
        // in paintSoftKeys away from zero.
        if(steps > 0)
            barSteps = steps;
        barStep = 0;
    }

    public final void keyPressed(int keyCode)
    {
        try
        {
            if(lastKey != keyCode)
            {
            lastKey = keyCode;
            
            codeBuffer[codeIndex] = keyCode;
            // A mismatch resets to the start; after the last element matches, codeMatched is set
            // and matching starts over.
            if(codeBuffer[codeIndex] == cheatCode[codeIndex])
            {
                codeIndex++;
                if(codeIndex >= cheatCode.length)
                {
                    codeMatched = true;
                    codeIndex = 0;
                }
            } else
            {
                codeIndex = 0;
            }
            }
            sendEvents = true;
            // Each key bumps both the game-action counter and the plain-key counter; keyReleased
            // decrements the same two indices.
            keyCounts[keyIndex(keyCode, true)]++;
            keyCounts[keyIndex(keyCode, false)]++;
            // The soft-key codes -6 and -7 are counted under their raw value but dispatched as 21
            // and 22, the codes dispatchKey treats as left and right soft keys.
            if(keyCode == -6)
                keyCode = 21;
            else
            if(keyCode == -7)
                keyCode = 22;
            // The plain dispatch runs before the game dispatch here, so sendEvents is still true
            // when a digit case is reached on press.
            dispatchKey(keyCode, true, false);
            dispatchKey(keyCode, true, true);
        }
        catch(Exception e) { }
    }

    public final void keyReleased(int keyCode)
    {
        try
        {
            sendEvents = true;
            int k1 = keyIndex(keyCode, true);
            int k2 = keyIndex(keyCode, false);
            keyCounts[k1]--;
            keyCounts[k2]--;
            // A release is dispatched only when the counter reaches zero, then clamped there; on
            // release the game dispatch runs before the plain one.
            if(keyCounts[k1] <= 0)
            {
                dispatchKey(keyCode, false, true);
                keyCounts[k1] = 0;
            }
            if(keyCounts[k2] <= 0)
            {
                dispatchKey(keyCode, false, false);
                keyCounts[k2] = 0;
            }
            // The raw -6 or -7 is dispatched first, then a release for 21 or 22 so the soft-key
            // bit set on press is cleared.
            if(keyCode == -6)
                dispatchKey(21, false, false);
            else
            if(keyCode == -7)
                dispatchKey(22, false, false);
        }
        catch(Exception e) { }
    }

    private void dispatchKey(int code, boolean press, boolean isGameKey)
    {
        if(isGameKey)
        {
            try
            {
                // getGameAction can throw for an invalid code; the catch below ignores it, so such
                // keys have no game effect.
                switch(getGameAction(code))
                {
                case UP:
                    if(press)
                    {
                        keyState |= 0x20000;
                        onAction(0, 17);
                    } else
                    {
                        keyState &= 0xfffdffff;
                        onAction(1, 17);
                    }
                    // Suppresses onAction for a digit, star or pound case dispatched later in the
                    // same key event.
                    sendEvents = false;
                    break;

                case LEFT:
                    if(press)
                    {
                        keyState |= 0x10000;
                        onAction(0, 16);
                    } else
                    {
                        keyState &= 0xfffeffff;
                        onAction(1, 16);
                    }
                    sendEvents = false;
                    break;

                case RIGHT:
                    if(press)
                    {
                        keyState |= 0x40000;
                        onAction(0, 18);
                    } else
                    {
                        keyState &= 0xfffbffff;
                        onAction(1, 18);
                    }
                    sendEvents = false;
                    break;

                case DOWN:
                    if(press)
                    {
                        keyState |= 0x80000;
                        onAction(0, 19);
                    } else
                    {
                        keyState &= 0xfff7ffff;
                        onAction(1, 19);
                    }
                    sendEvents = false;
                    break;

                case FIRE:
                    if(press)
                    {
                        keyState |= 0x100000;
                        onAction(0, 20);
                    } else
                    {
                        keyState &= 0xffefffff;
                        onAction(1, 20);
                    }
                    sendEvents = false;
                    break;
                }
            }
            catch(Exception ex) { }
            return;
        }
        switch(code)
        {
        case 21:
            if(press)
            {
                keyState |= 0x200000;
                onAction(0, 21);
                // A press of the left soft key reports leftCommand, which may be null, to the
                // listener in addition to the onAction call.
                if(commandListener != null)
                    commandListener.commandAction(leftCommand, this);
            } else
            {
                keyState &= 0xffdfffff;
                onAction(1, 21);
            }
            break;

        case 22:
            if(press)
            {
                keyState |= 0x400000;
                onAction(0, 22);
                if(commandListener != null)
                    commandListener.commandAction(rightCommand, this);
            } else
            {
                keyState &= 0xffbfffff;
                onAction(1, 22);
            }
            break;

        case KEY_STAR:
            if(press)
            {
                keyState |= 0x400;
                if(sendEvents)
                    onAction(0, 10);
            } else
            {
                keyState &= 0xfffffbff;
                if(sendEvents)
                    onAction(1, 10);
            }
            break;

        case KEY_POUND:
            if(press)
            {
                keyState |= 0x800;
                if(sendEvents)
                    onAction(0, 11);
            } else
            {
                keyState &= 0xfffff7ff;
                if(sendEvents)
                    onAction(1, 11);
            }
            break;

        case KEY_NUM0:
            if(press)
            {
                keyState |= 1;
                if(sendEvents)
                    onAction(0, 0);
            } else
            {
                keyState &= 0xfffffffe;
                if(sendEvents)
                    onAction(1, 0);
            }
            break;

        case KEY_NUM1:
            if(press)
            {
                // Key 1 sets the bits of keys 2 and 4 rather than a bit of its own, and key 3
                // those of keys 2 and 6, so corner keys appear in keyState as two held directions.
                keyState |= 4;
                keyState |= 0x10;
                if(sendEvents)
                    onAction(0, 1);
            } else
            {
                keyState &= 0xfffffffb;
                keyState &= 0xffffffef;
                if(sendEvents)
                    onAction(1, 1);
            }
            break;

        case KEY_NUM2:
            if(press)
            {
                keyState |= 4;
                if(sendEvents)
                    onAction(0, 2);
            } else
            {
                keyState &= 0xfffffffb;
                if(sendEvents)
                    onAction(1, 2);
            }
            break;

        case KEY_NUM3:
            if(press)
            {
                keyState |= 4;
                keyState |= 0x40;
                if(sendEvents)
                    onAction(0, 3);
            } else
            {
                keyState &= 0xfffffffb;
                keyState &= 0xffffffbf;
                if(sendEvents)
                    onAction(1, 3);
            }
            break;

        case KEY_NUM4:
            if(press)
            {
                keyState |= 0x10;
                if(sendEvents)
                    onAction(0, 4);
            } else
            {
                keyState &= 0xffffffef;
                if(sendEvents)
                    onAction(1, 4);
            }
            break;

        case KEY_NUM5:
            if(press)
            {
                keyState |= 0x20;
                if(sendEvents)
                    onAction(0, 5);
            } else
            {
                keyState &= 0xffffffdf;
                if(sendEvents)
                    onAction(1, 5);
            }
            break;

        case KEY_NUM6:
            if(press)
            {
                keyState |= 0x40;
                if(sendEvents)
                    onAction(0, 6);
            } else
            {
                keyState &= 0xffffffbf;
                if(sendEvents)
                    onAction(1, 6);
            }
            break;

        case KEY_NUM7:
            if(press)
            {
                keyState |= 0x80;
                if(sendEvents)
                    onAction(0, 7);
            } else
            {
                keyState &= 0xffffff7f;
                if(sendEvents)
                    onAction(1, 7);
            }
            break;

        case KEY_NUM8:
            if(press)
            {
                keyState |= 0x100;
                if(sendEvents)
                    onAction(0, 8);
            } else
            {
                keyState &= 0xfffffeff;
                if(sendEvents)
                    onAction(1, 8);
            }
            break;

        case KEY_NUM9:
            if(press)
            {
                keyState |= 0x200;
                if(sendEvents)
                    onAction(0, 9);
            } else
            {
                keyState &= 0xfffffdff;
                if(sendEvents)
                    onAction(1, 9);
            }
            break;
        }
    }

    /**
     * Called with phase 0 on press and 1 on release; action is 0 to 9 for digits, 10 star, 11
     * pound, 16 to 20 for left, up, right, down and fire, and 21 and 22 for the soft keys.
     */
    public void onAction(int phase, int action)
    { }

    public void setCommandListener(CommandListener listener)
    {
        commandListener = listener;
    }

    public void addCommand(Command cmd)
    {
        if(cmd == null)
            return;
        // Confirming types land on the right soft key and leaving types on the left, replacing
        // whatever was there.
        switch(cmd.getCommandType())
        {
        case Command.SCREEN:
        case Command.OK:
        case Command.HELP:
        case Command.ITEM:
            rightCommand = cmd;
            break;

        case Command.BACK:
        case Command.CANCEL:
        case Command.EXIT:
            leftCommand = cmd;
            break;

        case Command.STOP:
        default:
            break;
        }
    }

    public void removeCommand(Command cmd)
    {
        if(cmd == null)
            return;
        // Both slots are checked, so one command held on both sides is removed from both.
        if(rightCommand != null && cmd.equals(rightCommand))
            rightCommand = null;
        if(leftCommand != null && cmd.equals(leftCommand))
            leftCommand = null;
    }

    /**
     * Game actions map to 1-5, digits to 6-15 (for example '7', 55, gives 55-48+6 = 13), '*' to
     * 16, '#' to 17, and 21/22 to 18/19. Everything else maps to 0. The result always stays
     * below keyCounts.length.
     */
    private int keyIndex(int code, boolean asGame)
    {
        if(asGame)
        {
            try
            {
                switch(getGameAction(code))
                {
                case UP:
                    return 1;

                case LEFT:
                    return 3;

                case RIGHT:
                    return 4;

                case DOWN:
                    return 2;

                case FIRE:
                    return 5;
                }
            }
            catch(Exception e)
            {
                // getGameAction throws for invalid key codes; such keys share counter 0.
                return 0;
            }
            return 0;
        }
        switch(code)
        {
        case KEY_STAR:
            return 16;

        case KEY_POUND:
            return 17;

        case 21:
            return 18;

        case 22:
            return 19;
        }
        // Codes outside the digit range, including the negative soft-key codes, fall into counter
        // 0.
        if(code < KEY_NUM0 || code > KEY_NUM9)
            return 0;
        else
            return (code - KEY_NUM0) + 6;
    }

    public static int rgb(int r, int g, int b)
    {
        // Each channel is masked to 0 to 255 before packing into 0xRRGGBB, so the sum cannot carry
        // between channels; rgb(255, 255, 255) gives 0xFFFFFF and rgb(256, 0, 0) gives 0.
        return ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff);
    }

}
