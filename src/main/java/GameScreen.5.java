/*
 * Runs the game's canvas screens: the title menu, paged help screens, a one-line splash panel, a
 * network prompt, a scrolling two-page intro, the in-world view, and a character panel with stats,
 * bag and quest tabs. Each screen has a draw method and an input or update method that moves to
 * other screens through setState with byte state codes, where 20 is the title menu and 30 follows
 * the intro. The screens share static state: the graphics context, font, screen metrics, player,
 * inventory and world. Sub screens return through previousState. In the world view, boolean
 * overlay flags decide what is drawn, and only the highest-priority open overlay takes input.
 */
import com.mobile.engine.io.ConnectionException;
import com.mobile.engine.ui.BaseCanvas;
import com.mobile.engine.ui.FontFace;
import com.mobile.engine.ui.GraphicsContext;
import com.mobile.engine.ui.PngBitmap;
import java.util.Vector;

public final class GameScreen extends BaseCanvas implements Runnable {
    
    /**
     * Shared drawing target for every draw method here and for the GameHelper text and gradient
     * helpers that receive it.
     */
    public static GraphicsContext graphics;

    public static FontFace font;

    /**
     * Screen width and height are used throughout to centre panels and frames, usually through
     * halving with >> 1.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Character width and line height size the text boxes; for example, a seven-character button
     * is charWidth * 7 wide and lineHeight + 4 tall.
     */
    public static int charWidth;

    public static int lineHeight;

    public static Player2 player;

    /**
     * Bag contents: items holds Slot entries, whose kind indexes itemNames and itemDescriptions,
     * and slotUnlocked marks each of the 25 bag slots.
     */
    public static Inventory map;

    /**
     * Sprite whose numbered frames draw the panel backgrounds, highlights, markers and digit
     * glyphs of the character panel.
     */
    public static Sprite armorSlot;

    public static LevelScene world;

    // key codes are looked up from the shared key table
    public static final byte keyLeftSoft = GameScreen.keyCodeTable[8];

    /**
     * Read by every paged screen and by the network prompt to leave and return to an earlier
     * state.
     */
    public static final byte keyCancel2 = GameScreen.keyCodeTable[9];

    public static final byte keyUp = GameScreen.keyCodeTable[11];

    public static final byte keyDown2 = GameScreen.keyCodeTable[12];

    public static final byte keyLeft = GameScreen.keyCodeTable[13];

    public static final byte keyDown = GameScreen.keyCodeTable[14];

    public static final byte keyFire = GameScreen.keyCodeTable[15];

    /**
     * State to return to when a sub screen is cancelled; -1 until a screen sets it. When it is 20,
     * the help and splash pages draw the menu background behind their panel.
     */
    public static byte previousState = (byte) -1;

    /**
     * Counts title-menu updates; it increases once per updateMainMenu call, whatever key is
     * pressed.
     */
    private static int menuTicks = 0;

    public static boolean dialogActive = false;

    /**
     * Selects the line in stageDialogs[world.stage] shown while dialogActive is set.
     */
    public static byte dialogIndex = (byte) 0;

    /**
     * While set, the tip box is drawn and updatePausePrompt takes input ahead of every menu except
     * dialog.
     */
    public static boolean paused = false;

    private static byte cursorStyle = (byte) 1;

    /**
     * Per-stage switch for the extra stage effect; paintWorld reads it only when stage is above
     * -1, so stage must then be below 10.
     */
    public static boolean[] stageEffects = new boolean[10];

    public static byte stage = (byte) 0;

    private static boolean scriptActive = false;

    /**
     * Holds numeric strings; from world stage 7 onward each one is parsed and passed to
     * handleChatEntry on every world update.
     */
    public static Vector chatLog = new Vector();

    public static boolean busy2 = false;

    /**
     * One status byte per quest: 2 and 3 select the two marker frames (21 and 20) beside a quest
     * in the quest tab.
     */
    public static byte[] flags = new byte[QuestData.questCount];

    /**
     * Intro images, fetched from frames 7 and 8 of the /Menu resource by loadMenuAssets and set to
     * null again by resetIntroState.
     */
    public PngBitmap storyImage;

    public PngBitmap verseImage;

    /**
     * Main and side quest lists store quest indexes as decimal strings that are parsed before
     * QuestData.questTable is indexed.
     */
    public Vector mainQuests;

    public Vector sideQuests;

    /**
     * Only steps 0 and 1 draw the prompt or react to keys; any other value leaves a blank screen
     * that ignores input.
     */
    private byte connectStep = 0;

    private boolean subMenuOpen = false;

    private boolean skillMenuOpen = false;

    private boolean skillTargetMode = false;

    private boolean bagOpen = false;

    private boolean craftOpen;

    public PngReader listSprite;

    /**
     * Title menu entry, kept in 0..6 with wrap-around; entry 5 is stepped over by the navigation
     * keys.
     */
    private byte menuIndex;

    private byte pageIndex;

    /**
     * Set on a move and paired with a tick that restarts at 0, so the matching arrow animation
     * replays from its first frame.
     */
    private boolean menuMovedLeft;

    private boolean menuMovedRight;

    private byte leftAnimTick;

    private byte rightAnimTick;

    /**
     * Pages shown by the paged screens; pageIndex always stays between 0 and helpPages.length - 1.
     */
    public String[] helpPages;

    /**
     * scrollOffset grows every intro update, and scrollLimit is the point where the text stops
     * moving; the page ends 100 units past that limit.
     */
    public int scrollOffset;

    public int scrollLimit;

    public byte introPage;

    /**
     * Tab of the character panel: 0 stats, 1 bag, 2 quests.
     */
    private byte cursor;

    private boolean bagActive;

    private boolean itemMenuOpen;

    private byte itemMenuIndex;

    /**
     * In the bag tab, buffTimer is the number of grid rows scrolled, debuffTimer is the selected
     * slot, and gridColumns is the slot count per row.
     */
    private byte buffTimer;

    private byte debuffTimer;

    private byte gridColumns;

    private boolean questDetailOpen;

    private boolean questMenuOpen;

    private byte questMenuIndex;

    private byte questCursor;

    private boolean taskMenuOpen;

    public byte rank;

    /**
     * Dialog lines indexed first by world stage and then by dialogIndex.
     */
    private String[][] stageDialogs;

    /**
     * Used only to open the network address from the connect prompt.
     */
    public WMIDlet midlet;
    
    /**
     * Left and down step through the seven entries with wrap-around, skipping entry 5, and fire
     * acts on the current entry.
     */
    private void updateMainMenu()
    {
        menuTicks++;
        if(isKeyPressed(keyLeft))
        {
            // Wraps from the first entry to the last; starting at 6, one press gives 5, and the
            // skip below turns that into 4.
            if(menuIndex <= 0)
            {
                menuIndex = 6;
            } else
            {
                menuIndex--;
            }
            // entry 5 is skipped while moving through the menu
            if(menuIndex == 5)
            {
                menuIndex = 4;
            }
            // Marks the direction and restarts its animation tick so the arrow replays on each
            // press.
            menuMovedLeft = true;
            leftAnimTick = 0;
        } else
        if(isKeyPressed(keyDown))
        {
            // Forward wrap from the last entry to the first; from 4, a press gives 5 and the skip
            // below turns it into 6.
            if(menuIndex >= 6)
            {
                menuIndex = 0;
            } else
            {
                menuIndex++;
            }
            if(menuIndex == 5)
            {
                menuIndex = 6;
            }
            menuMovedRight = true;
            rightAnimTick = 0;
        } else
        if(isKeyPressed(keyFire))
        {
            switch(menuIndex)
            {
              default:
                break;

              case 0: // '\0'
                // Opens a confirmation prompt with ids 1 and 53; the choice is handled by whoever
                // handles that prompt id.
                showConfirm((byte)1, (byte)53, "\u662f\u5426\u786e\u5b9a\u5f00\u59cb\u65b0\u7684\u6e38\u620f\uff1f");
                break;

              case 1: // '\001'
                continueGame(false);
                break;

              case 2: // '\002'
                // The sound flag is flipped first, so playSound sees the new setting when it
                // restarts the current sound.
                GameHelper.soundEnabled = !GameHelper.soundEnabled;
                GameHelper.playSound(GameHelper.currentSound, true);
                break;

              case 3: // '\003'
                // The help pages always start at page 0, and setting previousState to 20 makes
                // cancel return here and makes the menu background draw behind them.
                pageIndex = 0;
                previousState = 20;
                setState((byte)21);
                break;

              case 4: // '\004'
                previousState = 20;
                setState((byte)22);
                break;

              case 5: // '\005'
                // This state is entered without setting previousState, so a cancel from it goes to
                // whatever state was stored before.
                setState((byte)23);
                break;

              case 6: // '\006'
                // Exit confirmation, using prompt id 52.
                showConfirm((byte)1, (byte)52, "\u786E\u5B9A\u7ED3\u675F\u6E38\u620F\u5417\uFF1F");
                break;
            }
        }
    }

    /**
     * Draws a centred panel, a page number flanked by arrows, and the current page's text wrapped
     * into a clipped 160 by 220 box.
     */
    private void drawPagedDialog()
    {
        if(previousState == 20)
        {
            drawMenuBackground();
        }
        drawPanel(20, 20, screenWidth - 40, screenHeight - 80, (byte)2);
        graphics.setColor(0);
        String s = "<< " + (pageIndex + 1) + " >>";
        // The arrow is dropped on the side with no page: on page 0 of three the label reads five
        // spaces, then 1 and a right arrow. With a single page, the first-page form wins, so the
        // right arrow still shows.
        if(pageIndex == 0)
        {
            s = "     " + (pageIndex + 1) + " >>";
        } else
        if(pageIndex == helpPages.length - 1)
        {
            s = "<< " + (pageIndex + 1) + "     ";
        }
        graphics.drawString(s, 20 + (screenWidth - 40) / 2, 20 + (screenHeight - 80) - 6, 33);
        // The clip box and the text origin share the same corner, half of 160 left and half of 220
        // above the screen centre, so text outside the box is cut off.
        graphics.setClip(-80 + screenWidth / 2, -110 + screenHeight / 2, 160, 220);
        GameHelper.drawWrappedText(0, helpPages[pageIndex], (short)160, (short)(-80 + screenWidth / 2), (short)(-110 + screenHeight / 2), (short)(40 - charWidth), graphics, font);
    }

    /**
     * Paging stops at the first and last page instead of wrapping. Cancel resets to page 0 before
     * returning, so the next visit starts at the beginning.
     */
    private void handlePagedInput()
    {
        if(isKeyPressed(keyLeft))
        {
            if(pageIndex > 0)
            {
                pageIndex--;
            }
        } else
        if(isKeyPressed(keyDown))
        {
            if(pageIndex < helpPages.length - 1)
            {
                pageIndex++;
            }
        } else
        if(isKeyPressed(keyCancel2))
        {
            pageIndex = 0;
            setState(previousState);
        }
    }

    /**
     * Draws a panel over the optional menu background with one line of centred text.
     */
    private void drawPublisherSplash()
    {
        String as[] = {
            "\u661f\u6cb3\u4e92\u52a8\u4ee3\u7406\u53d1\u884c"
        };
        if(previousState == 20)
        {
            drawMenuBackground();
        }
        drawPanel(20, 20, screenWidth - 40, screenHeight - 80, (byte)2);
        int i = screenWidth - 60;
        int j = screenHeight - 100;
        // The clip is twice the inset size and starts before the screen edge; at width 240, i is
        // 180, so the clip runs from x -60 across 360 pixels and covers the whole width.
        graphics.setClip(screenWidth / 2 - i, screenHeight / 2 - j, i * 2, j * 2);
        for(int k = 0; k < as.length; k++)
        {
            // Each line sits 14 pixels below the previous one; at width 240 the text starts at x
            // 120 - 90 + 10 = 40.
            GameHelper.drawWrappedText(0, as[k], (short)i, (short)(screenWidth / 2 - i / 2 + 10), (short)(screenHeight / 2 - j / 2 + -10 + k * 14), (short)0, graphics, font);
        }

    }

    private static void handleSplashInput()
    {
        // Returns only on cancel, and only when neither paging key is pressed in the same frame.
        if(!isKeyPressed(keyLeft) && !isKeyPressed(keyDown) && isKeyPressed(keyCancel2))
        {
            setState(previousState);
        }
    }

    /**
     * Prompt on a black full screen: a centred title and the address in white, with soft-key
     * labels in the bottom-left and bottom-right corners.
     */
    private void drawConnectDialog()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch(connectStep)
        {
        case 0: // '\0'
        case 1: // '\001'
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.drawString("\u8fde\u63a5\u7f51\u7edc", screenWidth >> 1, screenHeight >> 1, 33);
            graphics.drawString("http://wapgame.example", screenWidth >> 1, (screenHeight >> 1) + 2, 17);
            graphics.drawString("\u662f", 10, screenHeight - 4, 36);
            graphics.drawString("\u5426", screenWidth - 4, screenHeight - 4, 40);
            break;
        }
    }

    private void handleConnectInput()
    {
        switch(connectStep)
        {
        case 0: // '\0'
        case 1: // '\001'
            // The left soft key asks the midlet to open the address. A ConnectionException is
            // printed and the prompt stays up, so the player can retry or cancel back to the title
            // menu.
            if(isKeyPressed(keyLeftSoft))
            {
                try
                {
                    midlet.openUrl("http://wapgame.example");
                }
                catch(ConnectionException e)
                {
                    e.printStackTrace();
                    System.out.println("\u8054\u7F51\u5931\u8D25");
                }
            } else
            if(isKeyPressed(keyCancel2))
            {
                setState((byte)20);
            }
            break;
        }
    }

    /**
     * Both images must be fetched between open and close on the same reader.
     */
    private void loadMenuAssets()
    {
        listSprite.open("/Menu");
        storyImage = listSprite.getImage(7);
        verseImage = listSprite.getImage(8);
        listSprite.close();
    }

    /**
     * Clears the intro so it can start again later: page 0, offset 0, images released and a screen
     * transition started. A later intro needs loadMenuAssets again before it is drawn.
     */
    private void resetIntroState()
    {
        GameHelper.transitionActive = true;
        GameHelper.transitionStep = 0;
        storyImage = null;
        verseImage = null;
        scrollOffset = 0;
        introPage = 0;
    }

    /**
     * Scrolls one of two texts upward inside a clipped column until scrollOffset passes the page's
     * limit plus 100. It then moves to page 1, or from page 1 resets and enters state 30.
     */
    private void drawIntroStory()
    {
        GameHelper.fillGradient(0, 0xffffff, 0, 0, screenWidth, screenHeight, graphics);
        String as[] = {
            "\u6E38\u620F\u6545\u4E8B\u53D1\u751F\u5728\u4E00\u4E2A\u540D\u53EB\u201C\u5170\u7279\u201D\u7684\u9B54\u6CD5\u4E16\u754C\uFF0C\u5728\u8FD9\u4E2A\u6D69\u701A\u800C\u5E7F\u9614\u7684\u4E16\u754C\u91CC\u5929\u65CF\u8DDF\u9B54\u65CF\u6B63\u5728\u8FDB\u884C\u7740\u65F7\u65E5\u6301\u4E45\u7684\u6218\u4E89\u3002\u800C\u6218\u4E89\u7684\u76EE\u7684\u53EA\u6709\u4E00\u4E2A\uFF0C\u90A3\u5C31\u662F\u4E89\u593A\u56DB\u6563\u5728\u4E16\u754C\u5404\u5904\u7684\u201C\u9B54\u5854\u201D\u7684\u6240\u6709\u6743\u3002\u201C\u9B54\u5854\u201D\u9690\u85CF\u5728\u5170\u7279\u4E16\u754C\u7684\u6DF1\u5904\uFF0C\u6F5C\u85CF\u7740\u65E0\u9650\u7684\u5143\u7D20\u80FD\u91CF\uFF0C\u800C\u5143\u7D20\u7684\u80FD\u91CF\u6B63\u662F\u652F\u6491\u5170\u7279\u4E16\u754C\u9B54\u6CD5\u529B\u91CF\u7684\u6838\u5FC3\u3002\u73A9\u5BB6\u6240\u626E\u6F14\u6E38\u620F\u7537\u4E3B\u89D2\u201C\u8BFA\u4E9A\u201D\u662F\u5929\u65CF\u7684\u9A91\u58EB\u961F\u957F\uFF0C\u5728\u6700\u7EC8\u6218\u5F79\u7ED3\u675F\u540E\uFF0C\u8BFA\u4E9A\u524D\u5F80\u7948\u661F\u793C\u62DC\u5802\u63A2\u671B\u7231\u4EBA\u897F\u739B\uFF0C\u5374\u4E0D\u5E78\u88AB\u8BC8\u8D25\u7684\u9B54\u738B\u201C\u8F9B\u201D\u4F0F\u51FB\u3002\u6DF1\u53D7\u91CD\u4F24\u7684\u4E3B\u89D2\u88AB\u5E0C\u5A1C\uFF08\u897F\u739B\u4E4B\u59B9\uFF09\u6551\u56DE\u5929\u754C\u524D\u7EBF\u3002\u82CF\u9192\u8FC7\u6765\u7684\u4E3B\u89D2\uFF0C\u6697\u4E0B\u51B3\u5FC3\uFF0C\u4E00\u5B9A\u8981\u901A\u8FC7\u953B\u70BC\u6700\u7EC8\u6253\u8D25\u201C\u8F9B\u201D\uFF0C\u5C06\u5FC3\u7231\u7684\u4EBA\u6551\u56DE\u3002", "\u5F25\u6F2B\u5728\u7A7A\u6C14\u4E2D\u7684\u785D\u70DF\u7684\u5473\u9053,\u8DDF\u4F60\u90A3\u5212\u7834\u591C\u7A7A\u7684\u6676\u83B9\u7684\u6CEA\u6EF4.\u4ECE\u4E9B\u90FD\u4E0D\u4F1A\u518D\u6709.\u897F\u739B\u2026\u2026\u6211\u4EB2\u7231\u7684\u672A\u5A5A\u59BB,\u6211\u5DF2\u5C06\u548C\u5E73\u5E26\u7ED9\u8FD9\u7247\u5927\u9646,\u6218\u4E89\u5DF2\u7ECF\u7ED3\u675F\u4E86."
        };
        int i;
        int j;
        int k;
        int i1;
        // Page 0 puts the image at the left, with the text column to its right; with width 240 and
        // a 60-pixel image, the column starts at x 80 and is 150 wide.
        if(introPage == 0)
        {
            scrollLimit = 1000;
            graphics.drawImage(storyImage, 10, 20, 0);
            j = 10 + storyImage.getWidth() + 10;
            i = screenWidth - (storyImage.getWidth() + 30);
            k = 20;
            // The column height leaves room for the one-line skip hint at the bottom.
            i1 = screenHeight - 20 - lineHeight - 2;
            // The text freezes at 1000 while the offset keeps growing, so the page holds for 100
            // more units, about 50 updates at the base speed of 2.
            if(scrollOffset >= scrollLimit + 100)
            {
                introPage = 1;
                scrollOffset = 0;
            }
        } else
        if(introPage == 1)
        {
            // Page 1 centres the image at the top and uses a 200-wide text column below it, with a
            // shorter limit of 200.
            scrollLimit = 200;
            graphics.drawImage(verseImage, screenWidth / 2, 10, 17);
            j = (screenWidth - 200) / 2;
            k = 10 + verseImage.getHeight() + 10;
            i = 200;
            i1 = screenHeight - (20 + verseImage.getHeight()) - lineHeight - 2;
            if(scrollOffset >= scrollLimit + 100)
            {
                resetIntroState();
                setState((byte)30);
                return;
            }
        } else
        {
            // Any other page gets a zero-sized clip, so nothing from the text draw is visible.
            i = 0;
            j = 0;
            k = 0;
            i1 = 0;
        }
        graphics.setClip(j, k, i, i1);
        // The clamped copy stops the text at scrollLimit while scrollOffset keeps counting toward
        // the page change.
        int j1 = scrollOffset;
        if(scrollOffset >= scrollLimit)
        {
            j1 = scrollLimit;
        }
        // The text's top edge starts near the bottom of the screen and moves up by the clamped
        // offset, so the story rises into view.
        GameHelper.drawWrappedText(0xffffff, as[introPage], (short)(i - 4), (short)(j + 2), (short)(screenHeight - 10 - j1), (short)(charWidth * 2), graphics, font);
        // The clip is narrowed to the bottom strip before the skip hint is drawn, so the hint
        // never mixes with the scrolling text.
        graphics.setClip(0, screenHeight - lineHeight - 1, screenWidth, lineHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u70B9\u51FB\u5C4F\u5E55\u8DF3\u8FC7", screenWidth / 2, screenHeight - 1, 33);
    }

    private void handleIntroInput()
    {
        // The base speed is 2 per update; holding up gives a net 1, and holding down gives 4.
        scrollOffset += 2;
        if(isKeyHeld(keyUp))
        {
            scrollOffset--;
        } else
        if(isKeyHeld(keyDown2))
        {
            scrollOffset += 2;
        } else
        if(isKeyPressed(keyFire) | isKeyPressed(keyCancel2) | isKeyPressed(keyLeftSoft))
        {
            if(introPage == 0)
            {
                introPage = 1;
                scrollOffset = 0;
            } else
            if(introPage == 1)
            {
                resetIntroState();
                setState((byte)30);
            }
        }
    }

    /**
     * Draws the world in layers: background, entities, optional stage effect, player, foreground,
     * then the HUD. Open menus follow in a fixed order, so later ones cover earlier ones, and
     * dialog text is drawn above them all. The cursor and screen flash come last.
     */
    private void paintWorld()
    {
        world.drawBackground(graphics);
        drawEntities(graphics);
        // The stage > -1 test must come first; with stage at -1, the array would otherwise be
        // indexed out of range.
        if(stage > -1 && stageEffects[stage])
        {
            drawStageEffect();
        }
        player.draw(graphics);
        world.drawForeground(graphics);
        // Story flow is advanced here, during painting, so it runs once per frame between the
        // world layers and the HUD.
        updateStoryFlow();
        drawOverlay(graphics);
        drawStatusBar();
        renderObstacles(graphics, (byte)0);
        if(craftOpen)
        {
            drawCraftScreen();
        }
        if(bagOpen)
        {
            drawBagItems();
        }
        if(skillMenuOpen)
        {
            drawSkillMenu();
        }
        if(subMenuOpen)
        {
            drawSubMenu();
        }
        if(scriptActive)
        {
            renderScript();
        }
        if(taskMenuOpen)
        {
            drawTaskMenu();
        }
        if(busy2 || paused)
        {
            drawTipBox();
        }
        if(dialogActive)
        {
            // The dialog table is indexed by world.stage, not by the stage field used for effects.
            drawDialogText(stageDialogs[world.stage][dialogIndex]);
        }
        // The tile frame goes behind any open menu, but the pause and dialog states alone do not
        // draw it.
        if(craftOpen || bagOpen || skillMenuOpen || scriptActive || taskMenuOpen || busy2)
        {
            drawTileFrame(180, screenHeight >> 1);
        }
        drawAnimatedCursor(cursorStyle);
        flashScreen();
    }

    /**
     * Exactly one handler takes input each update, in priority order from dialog down to the plain
     * world controls. The camera, triggers and other world systems then update every frame, even
     * while a menu is open.
     */
    private void updateWorld()
    {
        if(dialogActive)
        {
            updateDialog();
        } else
        if(paused)
        {
            updatePausePrompt();
        } else
        if(taskMenuOpen)
        {
            updateTaskMenu();
        } else
        if(scriptActive)
        {
            updateScript();
        } else
        if(subMenuOpen)
        {
            updateSubMenu();
        } else
        if(skillMenuOpen)
        {
            updateSkillMenu(skillTargetMode);
        } else
        if(bagOpen)
        {
            handleBagInput();
        } else
        if(craftOpen)
        {
            updateCraftScreen();
        } else
        {
            handleNextInput();
        }
        checkNetworkStatus();
        updateCamera();
        clampPlayerInput();
        scrollBackground();
        updateTriggers();
        
        // From world stage 7, every entry is parsed with Integer.parseInt, which throws
        // NumberFormatException for a non-numeric string. This loop does not remove entries, so
        // each one is handled again on every update.
        if(world.stage >= 7)
        {
            int i = 0;
            while(i < chatLog.size()) 
            {
                String s1 = (String)chatLog.elementAt(i);
                int j1 = Integer.parseInt(s1);
                handleChatEntry(j1);
                i++;
            }
        }
    }

    /**
     * Draws the character panel for the current tab on a flat background, then the shared footer:
     * player marker, back button and tile frame.
     */
    private void drawPanelView()
    {
        GameHelper.fillGradient(0xcea57b, 0xcea57b, 0, 0, screenWidth, screenHeight, graphics);
        switch(cursor)
        {
        case 0: // '\0'
            armorSlot.drawFrame(screenWidth >> 1, screenHeight >> 1, 6, 0, 0, graphics);
            GameHelper.drawNumberCompact(64, 57, 5, player.statStr, armorSlot, 37, true, graphics);
            GameHelper.drawNumberCompact(80, 57, 5, player.statDex, armorSlot, 37, false, graphics);
            GameHelper.drawNumberCompact(200, 65, 5, player.statInt, armorSlot, 37, true, graphics);
            GameHelper.drawNumberCompact(215, 65, 5, player.statLuck, armorSlot, 37, false, graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawTicks(40, 66, (int)rank);
            drawCursor(147, 65);
            GameHelper.drawNumberCompact(50, 118, 5, player.statHp, armorSlot, 37, true, graphics);
            GameHelper.drawNumberCompact(50, 143, 5, player.statMp, armorSlot, 37, true, graphics);
            GameHelper.drawNumberCompact(50, 168, 5, player.statAtk, armorSlot, 37, true, graphics);
            // Defence is shown as a range of 4/5 to 6/5 of statDef using integer division; for
            // example, 50 shows 40 and 60, and 7 shows 5 and 8.
            GameHelper.drawNumberCompact(65, 204, 5, player.statDef * 4 / 5, armorSlot, 48, true, graphics);
            GameHelper.drawNumberCompact(80, 204, 5, (player.statDef * 6) / 5, armorSlot, 48, false, graphics);
            GameHelper.drawNumberCompact(65, 225, 5, player.statSpd, armorSlot, 47, true, graphics);
            GameHelper.drawNumberCompact(65, 248, 5, player.statCrit, armorSlot, 48, true, graphics);
            GameHelper.drawNumberCompact(65, 272, 5, player.statEva, armorSlot, 48, true, graphics);
            drawWeaponMenu(172, 118);
            drawStatus(189, 148);
            drawIcons(-75, 211, (byte)1);
            drawSpriteRow(215, 172, (byte)20);
            break;

        case 1: // '\001'
            armorSlot.drawFrame(screenWidth >> 1, screenHeight >> 1, 11, 0, 0, graphics);
            if(bagActive)
            {
                // Highlights the selected slot. With 5 columns, slot 7 and one row scrolled, the
                // highlight sits at x 2*45+14 = 104 and y 62+45-1-45 = 61.
                armorSlot.drawFrame((debuffTimer % gridColumns) * 45 + 15 - 1, 62 + (debuffTimer / gridColumns) * 45 - 1 - buffTimer * 45, 12, 0, 0, graphics);
                // The description appears only when the selected slot holds an item; an empty
                // selected slot shows none.
                if(debuffTimer < map.items.size())
                {
                    int i = screenHeight - 115;
                    int j = screenWidth - 20;
                    int k = 10;
                    // Descriptions short enough to fit in half the text width are indented by a
                    // quarter of the screen.
                    if(map.itemDescriptions[((Slot)map.items.elementAt(debuffTimer)).kind].length() * charWidth <= j / 2)
                    {
                        k = screenWidth >> 2;
                    }
                    graphics.setClip(10, i, j, 90);
                    GameHelper.drawWrappedText(0, map.itemDescriptions[((Slot)map.items.elementAt(debuffTimer)).kind], (short)j, (short)10, (short)(i + 25), (short)k, graphics, font);
                    graphics.drawString(map.itemNames[((Slot)map.items.elementAt(debuffTimer)).kind], screenWidth >> 1, i, 17);
                }
                if(itemMenuOpen)
                {
                    byte byte0 = ((Slot)map.items.elementAt(debuffTimer)).kind;
                    // Kinds below 6 get a three-option menu (frames 71 to 73, highlight 74 plus
                    // index). Kinds 9, 12, 13, 14 and 16 get a two-option menu drawn 16 pixels
                    // higher. Other kinds show no menu.
                    if(byte0 < 6)
                    {
                        armorSlot.drawFrame(screenWidth >> 1, screenHeight >> 1, 26, 0, 0, graphics);
                        for(int l = 0; l < 3; l++)
                        {
                            armorSlot.drawFrame(screenWidth >> 1, screenHeight >> 1, 71 + l, 0, 0, graphics);
                        }

                        armorSlot.drawFrame(screenWidth >> 1, screenHeight >> 1, 74 + itemMenuIndex, 0, 0, graphics);
                    } else
                    if(byte0 == 9 || byte0 == 12 || byte0 == 13 || byte0 == 14 || byte0 == 16)
                    {
                        armorSlot.drawFrame(screenWidth >> 1, screenHeight >> 1, 27, 0, 0, graphics);
                        for(int i1 = 0; i1 < 2; i1++)
                        {
                            armorSlot.drawFrame(screenWidth >> 1, (screenHeight >> 1) - 16, 72 + i1, 0, 0, graphics);
                        }

                        armorSlot.drawFrame(screenWidth >> 1, (screenHeight >> 1) - 16, 75 + itemMenuIndex, 0, 0, graphics);
                    }
                }
            } else
            {
                GameHelper.drawConfirmDialog((screenWidth - charWidth * 7) / 2, screenHeight - lineHeight - 4, charWidth * 7, lineHeight + 4, 0, "\u63095\u952e\u8FDB\u5165\u80CC\u5305", graphics, font);
            }
            // only the three visible rows of five slots are drawn
            for(int j = 0; j < map.items.size(); j++)
            {
                // The visible window starts at five slots per scrolled row; with buffTimer 2,
                // slots 10 to 24 are drawn.
                if(j >= buffTimer * 5 && j < buffTimer * 5 + 15)
                {
                    Inventory.drawItem(graphics, (short)(25 + (j % gridColumns) * 45), (short)(72 + (j / gridColumns) * 45 - buffTimer * 45), (Slot)map.items.elementAt(j));
                }
            }

            // All 25 bag slots are checked, and a locked slot inside the visible window gets the
            // lock frame 15.
            for(int k = 0; k < 25; k++)
            {
                if(k >= buffTimer * 5 && k < buffTimer * 5 + 15 && !map.slotUnlocked[k])
                {
                    armorSlot.drawFrame(15 + (k % gridColumns) * 45, 62 + (k / gridColumns) * 45 - buffTimer * 45, 15, 0, 0, graphics);
                }
            }

            // The scroll marker moves 33 pixels down the right edge for each row scrolled.
            armorSlot.drawFrame(screenWidth - 14, 66 + buffTimer * 33, 14, 0, 0, graphics);
            break;

        case 2: // '\002'
            armorSlot.drawFrame(screenWidth >> 1, screenHeight >> 1, 18, 0, 0, graphics);
            int l1 = screenWidth - 40;
            int i2 = (screenHeight >> 1) + 40;
            int j2 = screenWidth - 20;
            // Main quests start at y 54 and side quests at y 111, each row 19 pixels apart. Names
            // are drawn without their first three characters.
            for(int i5 = 0; i5 < mainQuests.size(); i5++)
            {
                graphics.setClip(36, 54, l1, 114);
                String s = (String)mainQuests.elementAt(i5);
                int k1 = Integer.parseInt(s);
                GameHelper.drawWrappedText(0, QuestData.questTable[k1][0].substring(3), (short)l1, (short)36, (short)(54 + i5 * 19), (short)0, graphics, font);
                if(flags[k1] == 2)
                {
                    armorSlot.drawFrame(screenWidth >> 1, (screenHeight >> 1) + i5 * 19, 21, 0, 0, graphics);
                } else
                if(flags[k1] == 3)
                {
                    armorSlot.drawFrame(screenWidth >> 1, (screenHeight >> 1) + i5 * 19, 20, 0, 0, graphics);
                }
            }

            for(int j5 = 0; j5 < sideQuests.size(); j5++)
            {
                graphics.setClip(36, 54, l1, 114);
                String s6 = (String)sideQuests.elementAt(j5);
                int j4 = Integer.parseInt(s6);
                GameHelper.drawWrappedText(0, QuestData.questTable[j4][0].substring(3), (short)l1, (short)36, (short)(111 + j5 * 19), (short)0, graphics, font);
                if(flags[j4] == 2)
                {
                    armorSlot.drawFrame(screenWidth >> 1, 57 + (screenHeight >> 1) + j5 * 19, 21, 0, 0, graphics);
                } else
                if(flags[j4] == 3)
                {
                    armorSlot.drawFrame(screenWidth >> 1, 57 + (screenHeight >> 1) + j5 * 19, 20, 0, 0, graphics);
                }
            }

            if(questDetailOpen)
            {
                graphics.setClip(10, i2, j2, 100);
                // the first three cursor rows belong to the main quests, the rest to the side quests
                if(questCursor < 3)
                {
                    // Main rows are bounds-checked against the list size, so a cursor on an empty
                    // main row shows no detail.
                    if(questCursor < mainQuests.size())
                    {
                        String s2 = (String)mainQuests.elementAt(questCursor);
                        int k4 = Integer.parseInt(s2);
                        String s7 = QuestData.questTypeLabel + QuestData.questTable[k4][1];
                        int i6 = 0;
                        if(s7.length() * charWidth <= j2 / 2)
                        {
                            i6 = screenWidth >> 2;
                        }
                        GameHelper.drawWrappedText(0, QuestData.questTypeLabel + QuestData.questTable[k4][1], (short)j2, (short)10, (short)(i2 + 25), (short)i6, graphics, font);
                        // Only these quest indexes (5 and 28 for main, 6, 7 and 8 for side) add a
                        // stat label under the description.
                        if(k4 == 5 || k4 == 28)
                        {
                            drawStatLabel(k4, 10, i2, j2, i6);
                        }
                    }
                } else
                if(questCursor - 3 < sideQuests.size())
                {
                    String s8 = (String)sideQuests.elementAt(questCursor - 3);
                    int l4 = Integer.parseInt(s8);
                    String s9 = QuestData.questTypeLabel + QuestData.questTable[l4][1];
                    int i7 = 0;
                    if(s9.length() * charWidth <= j2 / 2)
                    {
                        i7 = screenWidth >> 2;
                    }
                    GameHelper.drawWrappedText(0, QuestData.questTypeLabel + QuestData.questTable[l4][1], (short)j2, (short)10, (short)(i2 + 25), (short)i7, graphics, font);
                    if(l4 == 6 || l4 == 7 || l4 == 8)
                    {
                        drawStatLabel(l4, 10, i2, j2, i7);
                    }
                }
                // Rows are 19 pixels apart and side quests start 57 pixels lower, so cursor row 3
                // lands exactly on the first side quest.
                armorSlot.drawFrame(screenWidth >> 1, (screenHeight >> 1) + questCursor * 19, 19, 0, 0, graphics);
                if(questMenuOpen)
                {
                    armorSlot.drawFrame(screenWidth >> 1, (screenHeight >> 1) + questCursor * 19, questMenuIndex + 22, 0, 0, graphics);
                }
                // Breaking here skips the view-quests hint, so the hint shows only while the
                // detail view is closed.
                break;
            }
            GameHelper.drawConfirmDialog((screenWidth - charWidth * 9) / 2, screenHeight - lineHeight - 4, charWidth * 9, lineHeight + 4, 0, "\u63095\u952e\u8FDB\u5165\u67E5\u770B\u4EFB\u52A1", graphics, font);
            break;
        }
        // Every tab ends with the same footer: player marker, back button in the bottom-right
        // corner and tile frame.
        drawPlayerMarker(0, -6);
        GameHelper.drawConfirmDialog(screenWidth - charWidth * 2 - 4, screenHeight - lineHeight - 4, charWidth * 2 + 4, lineHeight + 4, 0, "\u8FD4\u56DE", graphics, font);
        drawTileFrame(screenWidth >> 1, screenHeight - 40);
    }
}
