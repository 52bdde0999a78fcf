/*
 * Runs the game's canvas screens: the title menu, paged help screens, a one-line splash panel, a
 * network prompt, a scrolling two-page intro, the in-world view, and a character panel with stats,
 * bag and quest tabs. Each screen has a draw method and an input or update method that moves to
 * other screens through changeScreen with byte state codes, where 20 is the title menu and 30 follows
 * the intro. The screens share static state: the graphics context, font, screen metrics, player,
 * inventory and world. Sub screens return through previousState. In the world view, boolean
 * overlay flags decide what is drawn, and only the highest-priority open overlay takes input.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

public final class GameScreen extends Canvas implements Runnable {
    
    /**
     * Left and down step through the seven entries with wrap-around, skipping entry 5, and fire
     * acts on the current entry.
     */
    private void updateMainMenu()
    {
        menuTicks++;
        if(consumeRequest(KEY_LEFT))
        {
            // Wraps from the first entry to the last; starting at 6, one press gives 5, and the
            // skip below turns that into 4.
            if(titleIndex <= 0)
            {
                titleIndex = 6;
            } else
            {
                titleIndex--;
            }
            // entry 5 is skipped while moving through the menu
            if(titleIndex == 5)
            {
                titleIndex = 4;
            }
            // Marks the direction and restarts its animation tick so the arrow replays on each
            // press.
            blinkActive = true;
            blinkFrame2 = 0;
        } else
        if(consumeRequest(KEY_RIGHT))
        {
            // Forward wrap from the last entry to the first; from 4, a press gives 5 and the skip
            // below turns it into 6.
            if(titleIndex >= 6)
            {
                titleIndex = 0;
            } else
            {
                titleIndex++;
            }
            if(titleIndex == 5)
            {
                titleIndex = 6;
            }
            flickerActive = true;
            flickerFrame = 0;
        } else
        if(consumeRequest(KEY_FIRE))
        {
            switch(titleIndex)
            {
              default:
                break;

              case 0: // '\0'
                // Opens a confirmation prompt with ids 1 and 53; the choice is handled by whoever
                // handles that prompt id.
                showOverlay((byte)1, (byte)53, "\u662f\u5426\u786e\u5b9a\u5f00\u59cb\u65b0\u7684\u6e38\u620f\uff1f");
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
                helpPage = 0;
                previousState = 20;
                changeScreen((byte)21);
                break;

              case 4: // '\004'
                previousState = 20;
                changeScreen((byte)22);
                break;

              case 5: // '\005'
                // This state is entered without setting previousState, so a cancel from it goes to
                // whatever state was stored before.
                changeScreen((byte)23);
                break;

              case 6: // '\006'
                // Exit confirmation, using prompt id 52.
                showOverlay((byte)1, (byte)52, "\u786E\u5B9A\u7ED3\u675F\u6E38\u620F\u5417\uFF1F");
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
            drawLogoScreen();
        }
        drawPanel(20, 20, screenWidth - 40, screenHeight - 80, (byte)2);
        graphics.setColor(0);
        String s = "<< " + (helpPage + 1) + " >>";
        // The arrow is dropped on the side with no page: on page 0 of three the label reads five
        // spaces, then 1 and a right arrow. With a single page, the first-page form wins, so the
        // right arrow still shows.
        if(helpPage == 0)
        {
            s = "     " + (helpPage + 1) + " >>";
        } else
        if(helpPage == helpPages.length - 1)
        {
            s = "<< " + (helpPage + 1) + "     ";
        }
        graphics.drawString(s, 20 + (screenWidth - 40) / 2, 20 + (screenHeight - 80) - 6, 33);
        // The clip box and the text origin share the same corner, half of 160 left and half of 220
        // above the screen centre, so text outside the box is cut off.
        graphics.setClip(-80 + screenWidth / 2, -110 + screenHeight / 2, 160, 220);
        GameHelper.drawWrappedText(0, helpPages[helpPage], (short)160, (short)(-80 + screenWidth / 2), (short)(-110 + screenHeight / 2), (short)(40 - charWidth), graphics, font);
    }

    /**
     * Paging stops at the first and last page instead of wrapping. Cancel resets to page 0 before
     * returning, so the next visit starts at the beginning.
     */
    private void handlePagedInput()
    {
        if(consumeRequest(KEY_LEFT))
        {
            if(helpPage > 0)
            {
                helpPage--;
            }
        } else
        if(consumeRequest(KEY_RIGHT))
        {
            if(helpPage < helpPages.length - 1)
            {
                helpPage++;
            }
        } else
        if(consumeRequest(keyRightSoft))
        {
            helpPage = 0;
            changeScreen(previousState);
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
            drawLogoScreen();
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
        if(!consumeRequest(KEY_LEFT) && !consumeRequest(KEY_RIGHT) && consumeRequest(keyRightSoft))
        {
            changeScreen(previousState);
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
            // The left soft key asks the midlet to open the address. A ConnectionNotFoundException is
            // printed and the prompt stays up, so the player can retry or cancel back to the title
            // menu.
            if(consumeRequest(KEY_LEFTSOFT))
            {
                try
                {
                    midlet.platformRequest("http://wapgame.example");
                }
                catch(ConnectionNotFoundException e)
                {
                    e.printStackTrace();
                    System.out.println("\u8054\u7F51\u5931\u8D25");
                }
            } else
            if(consumeRequest(keyRightSoft))
            {
                changeScreen((byte)20);
            }
            break;
        }
    }

    /**
     * Both images must be fetched between open and close on the same reader.
     */
    private void loadMenuAssets()
    {
        reader.open("/Menu");
        introImage = reader.getImage(7);
        verseImage = reader.getImage(8);
        reader.close();
    }

    /**
     * Clears the intro so it can start again later: page 0, offset 0, images released and a screen
     * transition started. A later intro needs loadMenuAssets again before it is drawn.
     */
    private void resetIntroState()
    {
        GameHelper.transitionActive = true;
        GameHelper.transitionStep = 0;
        introImage = null;
        verseImage = null;
        introScroll = 0;
        introPage = 0;
    }

    /**
     * Scrolls one of two texts upward inside a clipped column until introScroll passes the page's
     * limit plus 100. It then moves to page 1, or from page 1 resets and enters state 30.
     */
    private void drawIntroStory()
    {
        GameHelper.drawBevelBox(0, 0xffffff, 0, 0, screenWidth, screenHeight, graphics);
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
            introScrollLimit = 1000;
            graphics.drawImage(introImage, 10, 20, 0);
            j = 10 + introImage.getWidth() + 10;
            i = screenWidth - (introImage.getWidth() + 30);
            k = 20;
            // The column height leaves room for the one-line skip hint at the bottom.
            i1 = screenHeight - 20 - lineHeight - 2;
            // The text freezes at 1000 while the offset keeps growing, so the page holds for 100
            // more units, about 50 updates at the base speed of 2.
            if(introScroll >= introScrollLimit + 100)
            {
                introPage = 1;
                introScroll = 0;
            }
        } else
        if(introPage == 1)
        {
            // Page 1 centres the image at the top and uses a 200-wide text column below it, with a
            // shorter limit of 200.
            introScrollLimit = 200;
            graphics.drawImage(verseImage, screenWidth / 2, 10, 17);
            j = (screenWidth - 200) / 2;
            k = 10 + verseImage.getHeight() + 10;
            i = 200;
            i1 = screenHeight - (20 + verseImage.getHeight()) - lineHeight - 2;
            if(introScroll >= introScrollLimit + 100)
            {
                resetIntroState();
                changeScreen((byte)30);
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
        // The clamped copy stops the text at introScrollLimit while introScroll keeps counting toward
        // the page change.
        int j1 = introScroll;
        if(introScroll >= introScrollLimit)
        {
            j1 = introScrollLimit;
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
        introScroll += 2;
        if(isRequested(KEY_UP))
        {
            introScroll--;
        } else
        if(isRequested(KEY_DOWN))
        {
            introScroll += 2;
        } else
        if(consumeRequest(KEY_FIRE) | consumeRequest(keyRightSoft) | consumeRequest(KEY_LEFTSOFT))
        {
            if(introPage == 0)
            {
                introPage = 1;
                introScroll = 0;
            } else
            if(introPage == 1)
            {
                resetIntroState();
                changeScreen((byte)30);
            }
        }
    }

    /**
     * Draws the world in layers: background, entities, optional portrait popup, player, foreground,
     * then the HUD. Open menus follow in a fixed order, so later ones cover earlier ones, and
     * dialog text is drawn above them all. The cursor and screen flash come last.
     */
    private void paintWorld()
    {
        world.render(graphics);
        drawEntities(graphics);
        // The activeTrigger > -1 test must come first; with activeTrigger at -1, the array would otherwise be
        // indexed out of range.
        if(activeTrigger > -1 && triggerFlags[activeTrigger])
        {
            drawPortraitPopup();
        }
        player.draw(graphics);
        world.renderForeground(graphics);
        // Story flow is advanced here, during painting, so it runs once per frame between the
        // world layers and the HUD.
        updateStoryFlow();
        drawEnemyLayer(graphics);
        drawStatusBar();
        renderObstacles(graphics, (byte)0);
        if(craftOpen)
        {
            drawCraftScreen();
        }
        if(shopOpen)
        {
            drawShopScreen();
        }
        if(saveMenuOpen)
        {
            drawBagItems();
        }
        if(subMenuOpen)
        {
            drawSubMenu();
        }
        if(npcMenuOpen)
        {
            drawDialogMenu();
        }
        if(taskMenuOpen)
        {
            drawTaskMenu();
        }
        if(noticeActive || paused)
        {
            drawTipBox();
        }
        if(awaitingConfirm)
        {
            // The dialog table is indexed by world.stage, not by the activeTrigger field used for the popup.
            drawDialogText(stageDialogs[world.stage][dialogueLine]);
        }
        // The tile frame goes behind any open menu, but the pause and dialog states alone do not
        // draw it.
        if(craftOpen || shopOpen || saveMenuOpen || npcMenuOpen || taskMenuOpen || noticeActive)
        {
            drawTileFrame(180, screenHeight >> 1);
        }
        drawAnimatedCursor(arrowDirection);
        flashScreen();
    }

    /**
     * Exactly one handler takes input each update, in priority order from dialog down to the plain
     * world controls. The camera, triggers and other world systems then update every frame, even
     * while a menu is open.
     */
    private void updateWorld()
    {
        if(awaitingConfirm)
        {
            scrollDialogText();
        } else
        if(paused)
        {
            handleDialogStep();
        } else
        if(taskMenuOpen)
        {
            updateTaskMenu();
        } else
        if(npcMenuOpen)
        {
            handleInput();
        } else
        if(subMenuOpen)
        {
            handleSubMenuInput();
        } else
        if(saveMenuOpen)
        {
            handleBagInput(saveMode);
        } else
        if(shopOpen)
        {
            handleBagInput();
        } else
        if(craftOpen)
        {
            handleCraftInput();
        } else
        {
            handleInput2();
        }
        tryAttack();
        updateFrame();
        updateAttackSprites();
        updatePlayerOverlay();
        updateStage();
        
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
                tryCompleteTask(j1);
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
        GameHelper.drawBevelBox(0xcea57b, 0xcea57b, 0, 0, screenWidth, screenHeight, graphics);
        switch(panelTab)
        {
        case 0: // '\0'
            uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 6, 0, 0, graphics);
            GameHelper.drawNumberCompact(64, 57, 5, player.statStr, uiSprites, 37, true, graphics);
            GameHelper.drawNumberCompact(80, 57, 5, player.statDex, uiSprites, 37, false, graphics);
            GameHelper.drawNumberCompact(200, 65, 5, player.statInt, uiSprites, 37, true, graphics);
            GameHelper.drawNumberCompact(215, 65, 5, player.statLuck, uiSprites, 37, false, graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawTicks(40, 66, (int)gaugeLength);
            drawLevelNumber(147, 65);
            GameHelper.drawNumberCompact(50, 118, 5, player.statHp, uiSprites, 37, true, graphics);
            GameHelper.drawNumberCompact(50, 143, 5, player.statMp, uiSprites, 37, true, graphics);
            GameHelper.drawNumberCompact(50, 168, 5, player.statAtk, uiSprites, 37, true, graphics);
            // Defence is shown as a range of 4/5 to 6/5 of statDef using integer division; for
            // example, 50 shows 40 and 60, and 7 shows 5 and 8.
            GameHelper.drawNumberCompact(65, 204, 5, player.statDef * 4 / 5, uiSprites, 48, true, graphics);
            GameHelper.drawNumberCompact(80, 204, 5, (player.statDef * 6) / 5, uiSprites, 48, false, graphics);
            GameHelper.drawNumberCompact(65, 225, 5, player.statSpd, uiSprites, 47, true, graphics);
            GameHelper.drawNumberCompact(65, 248, 5, player.statCrit, uiSprites, 48, true, graphics);
            GameHelper.drawNumberCompact(65, 272, 5, player.statEva, uiSprites, 48, true, graphics);
            drawWeaponMenu(172, 118);
            drawStatus(189, 148);
            drawIcons(-75, 211, (byte)1);
            drawSpriteRow(215, 172, (byte)20);
            break;

        case 1: // '\001'
            uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 11, 0, 0, graphics);
            if(bagActive)
            {
                // Highlights the selected slot. With 5 columns, slot 7 and one row scrolled, the
                // highlight sits at x 2*45+14 = 104 and y 62+45-1-45 = 61.
                uiSprites.drawFrame((panelBagSlot % gridColumns) * 45 + 15 - 1, 62 + (panelBagSlot / gridColumns) * 45 - 1 - panelBagRow * 45, 12, 0, 0, graphics);
                // The description appears only when the selected slot holds an item; an empty
                // selected slot shows none.
                if(panelBagSlot < map.items.size())
                {
                    int i = screenHeight - 115;
                    int j = screenWidth - 20;
                    int k = 10;
                    // Descriptions short enough to fit in half the text width are indented by a
                    // quarter of the screen.
                    if(map.itemDescriptions[((Slot)map.items.elementAt(panelBagSlot)).kind].length() * charWidth <= j / 2)
                    {
                        k = screenWidth >> 2;
                    }
                    graphics.setClip(10, i, j, 90);
                    GameHelper.drawWrappedText(0, map.itemDescriptions[((Slot)map.items.elementAt(panelBagSlot)).kind], (short)j, (short)10, (short)(i + 25), (short)k, graphics, font);
                    graphics.drawString(map.itemNames[((Slot)map.items.elementAt(panelBagSlot)).kind], screenWidth >> 1, i, 17);
                }
                if(itemMenuOpen)
                {
                    byte byte0 = ((Slot)map.items.elementAt(panelBagSlot)).kind;
                    // Kinds below 6 get a three-option menu (frames 71 to 73, highlight 74 plus
                    // index). Kinds 9, 12, 13, 14 and 16 get a two-option menu drawn 16 pixels
                    // higher. Other kinds show no menu.
                    if(byte0 < 6)
                    {
                        uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 26, 0, 0, graphics);
                        for(int l = 0; l < 3; l++)
                        {
                            uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 71 + l, 0, 0, graphics);
                        }

                        uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 74 + itemMenuIndex, 0, 0, graphics);
                    } else
                    if(byte0 == 9 || byte0 == 12 || byte0 == 13 || byte0 == 14 || byte0 == 16)
                    {
                        uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 27, 0, 0, graphics);
                        for(int i1 = 0; i1 < 2; i1++)
                        {
                            uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) - 16, 72 + i1, 0, 0, graphics);
                        }

                        uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) - 16, 75 + itemMenuIndex, 0, 0, graphics);
                    }
                }
            } else
            {
                GameHelper.drawConfirmDialog((screenWidth - charWidth * 7) / 2, screenHeight - lineHeight - 4, charWidth * 7, lineHeight + 4, 0, "\u63095\u952e\u8FDB\u5165\u80CC\u5305", graphics, font);
            }
            // only the three visible rows of five slots are drawn
            for(int j = 0; j < map.items.size(); j++)
            {
                // The visible window starts at five slots per scrolled row; with panelBagRow 2,
                // slots 10 to 24 are drawn.
                if(j >= panelBagRow * 5 && j < panelBagRow * 5 + 15)
                {
                    Inventory.drawItem(graphics, (short)(25 + (j % gridColumns) * 45), (short)(72 + (j / gridColumns) * 45 - panelBagRow * 45), (Slot)map.items.elementAt(j));
                }
            }

            // All 25 bag slots are checked, and a locked slot inside the visible window gets the
            // lock frame 15.
            for(int k = 0; k < 25; k++)
            {
                if(k >= panelBagRow * 5 && k < panelBagRow * 5 + 15 && !map.slotOpen[k])
                {
                    uiSprites.drawFrame(15 + (k % gridColumns) * 45, 62 + (k / gridColumns) * 45 - panelBagRow * 45, 15, 0, 0, graphics);
                }
            }

            // The scroll marker moves 33 pixels down the right edge for each row scrolled.
            uiSprites.drawFrame(screenWidth - 14, 66 + panelBagRow * 33, 14, 0, 0, graphics);
            break;

        case 2: // '\002'
            uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 18, 0, 0, graphics);
            int l1 = screenWidth - 40;
            int i2 = (screenHeight >> 1) + 40;
            int j2 = screenWidth - 20;
            // Main quests start at y 54 and side quests at y 111, each row 19 pixels apart. Names
            // are drawn without their first three characters.
            for(int i5 = 0; i5 < mainQuestIds.size(); i5++)
            {
                graphics.setClip(36, 54, l1, 114);
                String s = (String)mainQuestIds.elementAt(i5);
                int k1 = Integer.parseInt(s);
                GameHelper.drawWrappedText(0, QuestData.questTable[k1][0].substring(3), (short)l1, (short)36, (short)(54 + i5 * 19), (short)0, graphics, font);
                if(taskStates[k1] == 2)
                {
                    uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + i5 * 19, 21, 0, 0, graphics);
                } else
                if(taskStates[k1] == 3)
                {
                    uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + i5 * 19, 20, 0, 0, graphics);
                }
            }

            for(int j5 = 0; j5 < sideQuestIds.size(); j5++)
            {
                graphics.setClip(36, 54, l1, 114);
                String s6 = (String)sideQuestIds.elementAt(j5);
                int j4 = Integer.parseInt(s6);
                GameHelper.drawWrappedText(0, QuestData.questTable[j4][0].substring(3), (short)l1, (short)36, (short)(111 + j5 * 19), (short)0, graphics, font);
                if(taskStates[j4] == 2)
                {
                    uiSprites.drawFrame(screenWidth >> 1, 57 + (screenHeight >> 1) + j5 * 19, 21, 0, 0, graphics);
                } else
                if(taskStates[j4] == 3)
                {
                    uiSprites.drawFrame(screenWidth >> 1, 57 + (screenHeight >> 1) + j5 * 19, 20, 0, 0, graphics);
                }
            }

            if(questListOpen)
            {
                graphics.setClip(10, i2, j2, 100);
                // the first three cursor rows belong to the main quests, the rest to the side quests
                if(questRow < 3)
                {
                    // Main rows are bounds-checked against the list size, so a cursor on an empty
                    // main row shows no detail.
                    if(questRow < mainQuestIds.size())
                    {
                        String s2 = (String)mainQuestIds.elementAt(questRow);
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
                if(questRow - 3 < sideQuestIds.size())
                {
                    String s8 = (String)sideQuestIds.elementAt(questRow - 3);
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
                uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + questRow * 19, 19, 0, 0, graphics);
                if(questDeleteOpen)
                {
                    uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + questRow * 19, questDeleteChoice + 22, 0, 0, graphics);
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
