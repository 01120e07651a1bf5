/*
 * The canvas runs the screens of a board game, from the splash through the menus, character
 * selection, help, about and settings to the game itself. A background thread loops on repaint and
 * serviceRepaints, and paint chooses a drawing routine from the integer state. keyPressed moves
 * between screens on input, while paintSplash and paintGame change state on their own when the
 * splash times out or the game reports its end. The needsRepaint flag is shared between input and
 * painting: key presses and the animated screens set it, and paint clears it. The Character
 * objects and RichManGame draw into the off-screen buffer, which is then copied to the screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameView extends GameCanvas implements Runnable
{
  private mainMidLet midlet;
  
  /**
   * Set to 132 and 176 in initState, the same size as buffer, and used to centre the menu art and
   * to size the dialog and settings boxes.
   */
  private static int screenWidth;
  private static int screenHeight;
  
  // 状态：20 启动画面，99 主菜单，1 选择角色，2 游戏中，30 帮助，31 关于，32 设置，133 暂停菜单
  public int state;
  
  public Thread thread;
  
  /**
   * When false, paint returns at once. The splash, main menu, character select and game painters
   * set it again every pass, so those screens animate. Help, about and settings do not set it, so
   * they redraw only after a key press.
   */
  private boolean needsRepaint;
  
  private Image menuBackground;
  private Image menuImage;
  private Image menuFrame;
  private Image arrowImage;
  private Image arrowLeftImage;
  private Image arrowRightImage;
  
  private Image pauseImage;
  private Image pauseMenuImage;
  
  private Sprite mainSprite;
  private Sprite pauseSprite;
  /**
   * Highlighted main-menu item. The arrow keys move it in step with mainSprite's frame, so the
   * frame shown always matches the item that confirm will act on.
   */
  private int mainIndex;
  private int pauseIndex;
  
  /**
   * Counts splash passes; after 20 the splash gives way to the main menu.
   */
  private int splashCounter;
  private Image okImage;
  private Sprite okSprite;
  
  private Image splashImage;
  
  private int selectedIndex;
  /**
   * Five slots, with slot 0 always the human player. They stay null until a game is started or
   * continued, and keyPressed checks slot 4 before handing keys to the game.
   */
  private Character[] players;
  private RichManGame game;
  /**
   * Passed to both game.dispatchKey and game.update, so the key path and the paint path share it.
   */
  private Toggle toggle = new Toggle();
  
  private Image nameImage;
  
  // 每帧最小间隔（毫秒）
  private int frameDelay = 30;
  
  /**
   * frameStart and frameEnd bracket the drawing work in paint, and run subtracts them to shorten
   * its sleep.
   */
  public long frameStart = 0L;
  public long frameEnd = 0L;
  
  private boolean running = true;
  
  /**
   * Off-screen surface the characters and the game draw into. paintCharSelect and paintGame copy
   * it to the screen with anchor 20, which is TOP|LEFT.
   */
  public Image buffer = Image.createImage(132, 176);
  public Graphics bufferGraphics = buffer.getGraphics();
  /**
   * A horizontal strip of 27x21 faces, cut into cells by drawFace.
   */
  public Image faceImage;
  
  /**
   * One MessageBox shared by character select, help and about. It is created on first use, and its
   * title and text are replaced each time one of those screens opens.
   */
  public MessageBox dialog;
  public TabMenu settings;
  
  /**
   * System face, plain style, small size.
   */
  public Font font = Font.getFont(0, 0, 8);
  
  // 帮助、设置画面是否从暂停菜单进入
  public boolean resumeFlag;
  
  private MidiPlayer sound;
  
  public GameView(mainMidLet midLet)
  {
    // Passing false keeps key events flowing to keyPressed.
    super(false);
    
    setFullScreenMode(true);
    
    // Starts at state 20, so the first screen painted is the splash.
    initState();
    
    midlet = midLet;
    
    // 声音播放器
    sound = new MidiPlayer(1000);
    
    // Any load failure is swallowed here. The sprites built below need menuImage, pauseMenuImage
    // and okImage to have loaded.
    try
    {
      
      splashImage = Image.createImage("/res/splash.png");
      menuBackground = Image.createImage("/res/main_menu_bg.png");
      menuImage = Image.createImage("/res/main_menu.png");
      menuFrame = Image.createImage("/res/main_menu_frame.png");
      pauseImage = Image.createImage("/res/pause.png");
      
      arrowImage = Image.createImage("/res/arrow.png");
      // The arrow image is split into two 5x10 halves: columns 0 to 4 form the left arrow and
      // columns 5 to 9 the right, with no transform.
      arrowLeftImage = Image.createImage(arrowImage, 0, 0, 5, 10, 0);
      arrowRightImage = Image.createImage(arrowImage, 5, 0, 5, 10, 0);
      
      pauseMenuImage = Image.createImage("/res/pause_menu.png");
      
      nameImage = Image.createImage("/res/character/name.png");
      okImage = Image.createImage("/res/ok.png");
      faceImage = Image.createImage("/res/character/wc_face.png");
      
    }
    catch (Exception ex)
    {}
    
    // Each frame is a 53x13 cell of the menu strip. The position set here is overwritten on every
    // paintMainMenu pass, as okSprite's is.
    mainSprite = new Sprite(menuImage, 53, 13);
    mainSprite.setPosition(38, 107);
    mainIndex = 0;
    pauseSprite = new Sprite(pauseMenuImage, 53, 13);
    pauseIndex = 0;
    okSprite = new Sprite(okImage, 24, 12);
    okSprite.setPosition(54, 85);
    
    selectedIndex = 0;
    players = new Character[5];
    
    needsRepaint = true;
    
    // Started last, after every field the loop and paint routines read has been set.
    this.thread = new Thread(this);
    this.thread.start();
    
  }
  
  private void initState()
  {
    screenWidth = 132;
    screenHeight = 176;
    resumeFlag = false;
    state = 20;
  }
  
  /**
   * The run loop exits after its current pass, and any paint already queued returns without
   * drawing.
   */
  private void stopLoop()
  {
    running = false;
    needsRepaint = false;
  }
  
  public final void run()
  {
    while (running)
    {
      // Tops each frame up to frameDelay. If the last paint took 12 ms, the loop sleeps 18 ms; if
      // it took 30 ms or more, it does not sleep. When paint returns early, the previous
      // difference is reused.
      if ((frameEnd - frameStart) < frameDelay)
      {
        try
        {
          Thread.sleep(frameDelay - (frameEnd - frameStart));
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
      if (needsRepaint)
      {
        repaint();
        serviceRepaints();
      }
    }
  }
  
  /**
   * Only indices 0 to 3 have a hint; index 4 gets an empty string, and paintCharSelect draws a
   * face for that index instead.
   */
  private String getHintText() {
    String text = "";
    
    if (selectedIndex < 4) {
      
      if (selectedIndex == 0) {
        text = "跟我斗？你可别后悔！";
      }
      else if (selectedIndex == 1) {
        text = "老师说：男人要帅，女人要乖。";
      }
      else if (selectedIndex == 2) {
        text = "上帝说：出来混，迟早要还的。";
      }
      else if (selectedIndex == 3) {
        text = "是不是有钱就有漂亮姐姐？";
      }
      
    } else {
      text = "";
    }
    
    return text;
  }
  
  /**
   * Applies the settings item at (0, 1) after it is toggled. The first "1" loads and plays the
   * tune; later ones resume it because currentPath is then set. A "0" pauses only when something
   * has been loaded. It is reached only from state 32, so settings is already built.
   */
  private void syncSound() {
    
    if (settings.getItemValue(0, 1).equals("1")) {
      
      if (sound.currentPath==null) {
        sound.playMidi("/res/sound.mid");
      }
      else {
        sound.start();
      }
      
    } else if (settings.getItemValue(0, 1).equals("0") && sound.currentPath!=null) {
      sound.pause();
    }
    
  }
  
  /**
   * Confirm and back are matched against the raw key codes in RandomUtil before any game action is
   * checked; in the game screen the game gets the key first, and a true result from dispatchKey
   * means it used the key.
   */
  public final synchronized void keyPressed(int keyCode) {
    // The raw keyCode is tested against the soft keys first, and this game action is used only in
    // the branches after them.
    int key = getGameAction(keyCode);
    // Set for every key, so screens that do not animate still redraw after input.
    needsRepaint = true;
    if (keyCode == RandomUtil.leftSoftKey) {
      // 选择角色画面：确认角色，开始游戏
      if (state == 1) {
        
        // Confirming a character puts it in slot 0 with kind selectedIndex+1. The slot it came
        // from gets character 0 as a computer player with kind 1, and every other slot keeps its
        // own character as a computer player. For selectedIndex 2, slot 0 loads character 2 (kind
        // 3) and slot 2 loads character 0 (kind 1), while slots 1, 3 and 4 are unchanged. For
        // selectedIndex 0, no swap occurs.
        players[0].reset();
        players[0].loadCharacter(selectedIndex);
        players[0].kind = (selectedIndex + 1);
        for (int j = 0; j < 5; j++) {
          if (j != selectedIndex) {
            if (j == 0)
            {
              players[selectedIndex].reset();
              players[selectedIndex].kind = 1;
              players[selectedIndex].setComputer();
              players[selectedIndex].loadCharacter(0);
              players[selectedIndex].endTurn();
            }
            else {
              players[j].reset();
              players[j].kind = (j + 1);
              players[j].setComputer();
              players[j].loadCharacter(j);
              players[j].endTurn();
            }
          }
        }
        
        // Built once and reused, so a later round starts on the same RichManGame.
        if (game == null) {
          game = new RichManGame(bufferGraphics);
        }
        
        game.startRound(players);
        state = 2;
        
      } else if (state == 2) {
        // In the game, the left soft key is passed on as action 8, the FIRE value. If the game
        // does not use it, nothing else happens.
        if ((players[4] != null) && game.dispatchKey(8, players, toggle)) {
          return;
        }
      } else if (state == 30) {
        // Help, about and settings all leave the same way: to the pause menu if they were opened
        // from it, otherwise to the main menu, with the pause cursor reset to its first item.
        if (resumeFlag) {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 133;
        } else {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 99;
        }
      } else if (state == 31) {
        if (resumeFlag) {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 133;
        } else {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 99;
        }
      } else if (state == 32) {
        if (resumeFlag) {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 133;
        } else {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 99;
        }
      } else if (state == 99) {
        switch (mainIndex)
        {
          case 0: // 开始游戏
          {
            pauseIndex = 0;
            pauseSprite.setFrame(0);
            // Fresh Character objects are made on every start, all drawing into bufferGraphics, so
            // nothing carries over from an earlier game.
            for (int k = 0; k < 5; k++) {
              players[k] = new Character(bufferGraphics);
              players[k].loadCharacter(k);
            }
            selectedIndex = 0;
            // Only slot 0 is painted on the select screen, so only it is animated.
            players[0].startAnimation();
            if (dialog==null) {
              dialog = new MessageBox();
              dialog.setBounds(0, 0, screenWidth, screenHeight);
            }
            dialog.title = "选择角色";
            dialog.setText(getHintText());
            
            state = 1;
            break;
          }
          case 1: // 继续游戏
          {
            pauseIndex = 0;
            pauseSprite.setFrame(0);
            for (int k = 0; k < 5; k++) {
              players[k] = new Character(bufferGraphics);
              players[k].loadCharacter(k);
            }
            for (int k = 0; k < 5; k++) {
              players[k].reset();
            }
            if (game == null) {
              game = new RichManGame(bufferGraphics);
            }
            // startRound runs before loadGame, so the saved data is applied to a freshly started
            // game. If loadGame fails the method returns with state still 99, and the newly built
            // players stay in place.
            game.startRound(players);
            if (!game.loadGame(players)) return;
            // After loading, the game is forced back to mode 1, not busy, with no pending turn end
            // and choice 0.
            game.busy = false;
            game.mode = 1;
            game.turnEndPending = false;
            game.choice = 0;
            state = 2;
            break;
          }
          case 2: // 关于
          {
            if (dialog==null) {
              dialog = new MessageBox();
              dialog.setBounds(0, 0, screenWidth, screenHeight);
            }
            dialog.title = "关  于";
            dialog.setText("财富梦工场\nV1.0\n示例软件\n000-00000000\nservice@mail.example");
            state = 31;
            break;
          }
          case 3: // 帮助
          {
            if (dialog==null) {
              dialog = new MessageBox();
              dialog.setBounds(0, 0, screenWidth, screenHeight);
            }
            dialog.title = "帮  助";
            dialog.setText("[游戏规则]\n玩家首先选择一个自己喜欢的角色,然后便可开始游戏.\n玩家通过掷骰子来获得角色移动的点数,通过买地,建造房屋,买特殊建筑物,买卖股票等各种投资方式,努力增加自己的资产.\n游戏中还可以使用卡片,卡片种类很多,每种都有自己特殊的功能,好好使用可以达到事半功倍的效果.\n当玩家产生负债,便宣告倒闭.当只剩一位玩家时,游戏胜利.\n[按键说明]\n方向键：选择菜单.\n左软键或OK键：进入菜单,游戏中确定行动.\n右软键：退到上层菜单.游戏中返回主菜单或关闭对话框.");
            state = 30;
            break;
          }
          case 4: // 设置
          {
            
            // Built once with a single sound item starting at "0". Later visits reuse the same
            // object, so the toggled value persists.
            if (settings==null) {
              settings = new TabMenu();
              settings.setBounds(0, 0, screenWidth, screenHeight);
              
              settings.title = "设  置";
              settings.clearTabs();
              settings.addTab();
              settings.setTabName(0, "声音");
              settings.addItem(0, TabMenu.makeItem("打开声音", "0"));
              
              settings.select(0, 1);
            }
            
            state = 32;
            break;
          }
          case 5: // 退出游戏
          {
            // If a tune has been loaded, the loop is stopped and the sound is stopped, then the
            // thread waits 800 ms before the MIDlet is asked to exit. This is the last case, so
            // the missing break has no effect.
            stopLoop();
            if (sound.currentPath != null) {
              sound.stop();
              try {
                Thread.sleep(800L);
              }
              catch (InterruptedException localInterruptedException)
              {
                System.out.println("can't sleep");
              }
            }
            this.midlet.exitApp();
          }
        }
        
      } else if (state == 133) {
        // Pause items run from 0 to 3: resume, help, settings and back to the main menu. Help and
        // settings set resumeFlag so that leaving them returns here.
        switch (pauseIndex)
        {
          case 0:
          {
            // Resuming also moves the main-menu cursor to its first item, so a later return
            // through item 3 starts there.
            mainIndex = 0;
            mainSprite.setFrame(0);
            state = 2;
            resumeFlag = false;
            break;
          }
          case 1:
          {
            if (dialog==null) {
              dialog = new MessageBox();
              dialog.setBounds(0, 0, screenWidth, screenHeight);
            }
            dialog.title = "帮  助";
            dialog.setText("[游戏规则]\n玩家首先选择一个自己喜欢的角色,然后便可开始游戏.\n玩家通过掷骰子来获得角色移动的点数,通过买地,建造房屋,买特殊建筑物,买卖股票等各种投资方式,努力增加自己的资产.\n游戏中还可以使用卡片,卡片种类很多,每种都有自己特殊的功能,好好使用可以达到事半功倍的效果.\n当玩家产生负债,便宣告倒闭.当只剩一位玩家时,游戏胜利.\n[按键说明]\n方向键：选择菜单.\n左软键或OK键：进入菜单,游戏中确定行动.\n右软键：退到上层菜单.游戏中返回主菜单或关闭对话框.");
            resumeFlag = true;
            state = 30;
            break;
          }
          case 2:
          {
            if (settings==null) {
              settings = new TabMenu();
              settings.setBounds(0, 0, screenWidth, screenHeight);
              
              settings.title = "设  置";
              settings.clearTabs();
              settings.addTab();
              settings.setTabName(0, "声音");
              settings.addItem(0, TabMenu.makeItem("打开声音", "0"));
              
              settings.select(0, 1);
            }
            
            resumeFlag = true;
            state = 32;
            break;
          }
          case 3:
          {
            // The game object and players are kept, but the next start or continue rebuilds the
            // players.
            state = 99;
            resumeFlag = false;
            break;
          }
        }
      }
    } else if (keyCode == RandomUtil.rightSoftKey) {
      // 右软键：返回上层菜单或关闭对话框
      if (state == 30) {
        // In help, about and settings, the right soft key acts like confirm.
        if (resumeFlag) {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 133;
        } else {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 99;
        }
      } else if (state == 31) {
        if (resumeFlag) {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 133;
        } else {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 99;
        }
      } else if (state == 32) {
        if (resumeFlag) {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 133;
        } else {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 99;
        }
      } else if (state == 1) {
        state = 99;
      } else if (game == null){
        return;
      } else if (game.mode == 880 || game.mode == 9990 || game.mode == 1110)
      {
        // Modes 880 and 1110 set choice 1, and mode 9990 sets choice 2. All three then return the
        // game to mode 1, idle.
        if ((game.mode == 880) || (game.mode == 1110))
        {
          game.choice = 1;
        } else {
          game.choice = 2;
        }
        
        game.busy = false;
        game.turnEndPending = false;
        game.mode = 1;
      } else if ((game.mode == 6662) || (game.mode == 6661)) {
        // Moves the game to mode 9990, so a second right soft key press takes the branch above and
        // sets choice 2.
        game.pendingCardAction = false;
        game.mode = 9990;
      } else {
        // 右软键只在游戏画面打开暂停菜单
        if (state == 2) {
          // The pause menu opens only on the human player's turn (currentPlayer 0), the game is in
          // mode 1 and the human player is idle; at any other moment the key is ignored.
          if ((game.board.currentPlayer == 0) && (game.mode == 1) && (players[0].state == Character.STATE_IDLE)) {
            resumeFlag = true;
            state = 133;
          }
        }
      }
    } else if ((players[4] != null) && (state == 2) && game.dispatchKey(key, players, toggle)) {
      return;
    } else if (key == 2) {
      // 左
      if (state == 2) {
        return;
      } else if (state == 32) {
        // Both left and right flip the single settings item, and syncSound applies the new value
        // at once.
        settings.toggleItem();
        syncSound();
      } else if (state == 99) {
        // Wraps from the first item to the last, and prevFrame wraps the sprite the same way. With
        // N frames, index 0 goes to N-1.
        if (mainIndex > 0)
          mainIndex--;
        else {
          mainIndex = (mainSprite.getFrameSequenceLength() - 1);
        }
        mainSprite.prevFrame();
      } else if (state == 133) {
        if (pauseIndex > 0)
          pauseIndex--;
        else {
          pauseIndex = (pauseSprite.getFrameSequenceLength() - 1);
        }
        pauseSprite.prevFrame();
      }
    } else if (key == 5) {
      // 右
      if (state == 2) {
        return;
      } else if (state == 32) {
        settings.toggleItem();
        syncSound();
      } else if (state == 99) {
        // Wraps from the last item back to 0, and nextFrame wraps the sprite the same way.
        if (mainIndex < mainSprite.getFrameSequenceLength() - 1)
          mainIndex++;
        else {
          mainIndex = 0;
        }
        mainSprite.nextFrame();
      } else if (state == 133) {
        if (pauseIndex < pauseSprite.getFrameSequenceLength() - 1)
          pauseIndex++;
        else {
          pauseIndex = 0;
        }
        pauseSprite.nextFrame();
      }
    } else if (key == 1) {
      // 上
      if (state == 1) {
        // Selection stops at 0 here and at 4 for down rather than wrapping. Slot 0 is reloaded to
        // preview the highlighted character, and the hint follows it.
        if (selectedIndex > 0)
          selectedIndex -= 1;
        players[0].reset();
        players[0].loadCharacter(selectedIndex);
        players[0].startAnimation();
        dialog.setText(getHintText());
      }
      else if (state == 2) {
        return;
      }
      else if (state == 30) {
        // Up and down page through the help text; on the about screen they do nothing.
        dialog.prevPage();
      }
    } else if (key == 6) {
      // 下
      if (state == 1) {
        if (selectedIndex < 4)
          selectedIndex += 1;
        players[0].reset();
        players[0].loadCharacter(selectedIndex);
        players[0].startAnimation();
        dialog.setText(getHintText());
      }
      else if (state == 30) {
        dialog.nextPage();
      }
    } else if (key == 8) {
      // 确定键
      if (state == 1)
      {
        // FIRE confirms the same way as the left soft key. In state 2 it was already offered to
        // the game above, so here it is ignored.
        players[0].reset();
        players[0].loadCharacter(selectedIndex);
        players[0].kind = (selectedIndex + 1);
        for (int j = 0; j < 5; j++) {
          if (j != selectedIndex) {
            if (j == 0)
            {
              players[selectedIndex].reset();
              players[selectedIndex].kind = 1;
              players[selectedIndex].setComputer();
              players[selectedIndex].loadCharacter(0);
              players[selectedIndex].endTurn();
            }
            else {
              players[j].reset();
              players[j].kind = (j + 1);
              players[j].setComputer();
              players[j].loadCharacter(j);
              players[j].endTurn();
            }
          }
        }
        
        if (game == null) {
          game = new RichManGame(bufferGraphics);
        }
        
        game.startRound(players);
        state = 2;

      }
      else if (state == 2) {
        return;

      } else if (state == 30) {
        if (resumeFlag) {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 133;
        } else {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 99;
        }
      } else if (state == 31) {
        if (resumeFlag) {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 133;
        } else {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 99;
        }
      } else if (state == 32) {
        if (resumeFlag) {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 133;
        } else {
          pauseSprite.setFrame(0);
          pauseIndex = 0;
          state = 99;
        }
      } else if (state == 99) {
        // Same main-menu actions as the left soft key path.
        switch (mainIndex)
        {
          case 0: // 开始游戏
          {
            pauseIndex = 0;
            pauseSprite.setFrame(0);
            for (int k = 0; k < 5; k++) {
              players[k] = new Character(bufferGraphics);
              players[k].loadCharacter(k);
            }
            selectedIndex = 0;
            players[0].startAnimation();
            if (dialog==null) {
              dialog = new MessageBox();
              dialog.setBounds(0, 0, screenWidth, screenHeight);
            }
            dialog.title = "选择角色";
            dialog.setText(getHintText());
            
            state = 1;
            break;
          }
          case 1: // 继续游戏
          {
            pauseIndex = 0;
            pauseSprite.setFrame(0);
            for (int k = 0; k < 5; k++) {
              players[k] = new Character(bufferGraphics);
              players[k].loadCharacter(k);
            }
            for (int k = 0; k < 5; k++) {
              players[k].reset();
            }
            if (game == null) {
              game = new RichManGame(bufferGraphics);
            }
            game.startRound(players);
            // A failed load leaves the view on the main menu with the newly built players in
            // place.
            if (!game.loadGame(players)) return;
            game.busy = false;
            game.mode = 1;
            game.turnEndPending = false;
            game.choice = 0;
            state = 2;
            break;
          }
          case 2: // 关于
          {
            if (dialog==null) {
              dialog = new MessageBox();
              dialog.setBounds(0, 0, screenWidth, screenHeight);
            }
            dialog.title = "关  于";
            dialog.setText("财富梦工场\nV1.0\n示例软件\n000-00000000\nservice@mail.example");
            state = 31;
            break;
          }
          case 3: // 帮助
          {
            if (dialog==null) {
              dialog = new MessageBox();
              dialog.setBounds(0, 0, screenWidth, screenHeight);
            }
            dialog.title = "帮  助";
            dialog.setText("[游戏规则]\n玩家首先选择一个自己喜欢的角色,然后便可开始游戏.\n玩家通过掷骰子来获得角色移动的点数,通过买地,建造房屋,买特殊建筑物,买卖股票等各种投资方式,努力增加自己的资产.\n游戏中还可以使用卡片,卡片种类很多,每种都有自己特殊的功能,好好使用可以达到事半功倍的效果.\n当玩家产生负债,便宣告倒闭.当只剩一位玩家时,游戏胜利.\n[按键说明]\n方向键：选择菜单.\n左软键或OK键：进入菜单,游戏中确定行动.\n右软键：退到上层菜单.游戏中返回主菜单或关闭对话框.");
            state = 30;
            break;
          }
          case 4: // 设置
          {
            if (settings==null) {
              settings = new TabMenu();
              settings.setBounds(0, 0, screenWidth, screenHeight);
              settings.title = "设  置";
              settings.clearTabs();
              settings.addTab();
              settings.setTabName(0, "声音");
              settings.addItem(0, TabMenu.makeItem("打开声音", "0"));
              settings.select(0, 1);
            }
            state = 32;
            break;
          }
          case 5: // 退出游戏
          {
            stopLoop();
            if (sound.currentPath != null) {
              sound.stop();
              try {
                Thread.sleep(800L);
              }
              catch (InterruptedException localInterruptedException1)
              {
                System.out.println("can't sleep");
              }
            }
            this.midlet.exitApp();
          }
        }
        
      }
      else if (state == 133)
        switch (pauseIndex)
        {
          // Pause menu actions are the same as under the left soft key.
          case 0:
          {
            mainIndex = 0;
            mainSprite.setFrame(0);
            
            state = 2;
            resumeFlag = false;
            break;
          }
          case 1:
          {
            if (dialog==null) {
              dialog = new MessageBox();
              dialog.setBounds(0, 0, screenWidth, screenHeight);
            }
            dialog.title = "帮  助";
            dialog.setText("[游戏规则]\n玩家首先选择一个自己喜欢的角色,然后便可开始游戏.\n玩家通过掷骰子来获得角色移动的点数,通过买地,建造房屋,买特殊建筑物,买卖股票等各种投资方式,努力增加自己的资产.\n游戏中还可以使用卡片,卡片种类很多,每种都有自己特殊的功能,好好使用可以达到事半功倍的效果.\n当玩家产生负债,便宣告倒闭.当只剩一位玩家时,游戏胜利.\n[按键说明]\n方向键：选择菜单.\n左软键或OK键：进入菜单,游戏中确定行动.\n右软键：退到上层菜单.游戏中返回主菜单或关闭对话框.");
            resumeFlag = true;
            state = 30;
            break;
          }
          case 2:
          {
            if (settings==null) {
              settings = new TabMenu();
              settings.setBounds(0, 0, screenWidth, screenHeight);
              
              settings.title = "设  置";
              settings.clearTabs();
              settings.addTab();
              settings.setTabName(0, "声音");
              settings.addItem(0, TabMenu.makeItem("打开声音", "0"));
              
              settings.select(0, 1);
            }
            
            resumeFlag = true;
            state = 32;
            break;
          }
          case 3:
          {
            state = 99;
            resumeFlag = false;
          }
      }
    }
  }
  
  /**
   * Draws one cell of a horizontal strip. The clip is set to the cell's rectangle at (x, y) and
   * the whole image is shifted left by index*bitmapWidth. For index 3 and width 25, the image is
   * drawn at x-75, so its columns 75 to 99 show. The previous clip is then restored.
   */
  private static void drawClipped(Graphics g, Image img, int index, int x, int y, int bitmapWidth, int bitmapHeight)
  {
    int oldRegionX = g.getClipX();
    int oldRegionY = g.getClipY();
    int oldRegionW = g.getClipWidth();
    int oldRegionH = g.getClipHeight();
    g.setClip(x, y, bitmapWidth, bitmapHeight);
    g.drawImage(img, x - index * bitmapWidth, y, 20);
    g.setClip(oldRegionX, oldRegionY, oldRegionW, oldRegionH);
  }

  /**
   * Everything is drawn into bufferGraphics; the graphics parameter is used only for the final
   * copy to the screen.
   */
  private void paintCharSelect(Graphics graphics)
  {
    needsRepaint = true;
    dialog.paintMessage(bufferGraphics);
    // Name cells come in pairs, 2i for a plain name and 2i+1 for the highlighted one. The rows are
    // 15 px apart from y 70, so item 2 sits at y 100 and uses cell 4 or 5.
    for (int i = 0; i < 5; i++) {
      if (i == selectedIndex)
        drawClipped(bufferGraphics, nameImage, i * 2 + 1, 18, 70 + 15 * i, 25, 13);
      else {
        drawClipped(bufferGraphics, nameImage, i * 2, 18, 70 + 15 * i, 25, 13);
      }
    }
    if (selectedIndex == 4) {
      drawFace(bufferGraphics, 70, 62, 1);
    }
    
    this.players[0].paint(70, 121, 0, 0);
    graphics.drawImage(this.buffer, 0, 0, 20);
  }
  
  private void drawFace(Graphics g, int x, int y, int cell) {
    drawClipped(g, faceImage, cell, x, y, 27, 21);
  }
  
  /**
   * Draws straight to the screen, not the buffer.
   */
  private void paintMainMenu(Graphics g) {
    needsRepaint = true;
    g.drawImage(menuBackground, 0, 0, 20);
    
    // 菜单选择箭头
    g.drawImage(arrowLeftImage, (screenWidth - menuFrame.getWidth()) / 2 - 8 - RandomUtil.nextRandom(3), screenHeight - 24, 20);
    g.drawImage(arrowRightImage, (screenWidth - menuFrame.getWidth()) / 2 + menuFrame.getWidth() + 4 + RandomUtil.nextRandom(3), screenHeight - 24, 20);
    
    // 按钮绘制
    okSprite.setPosition((screenWidth - okSprite.getWidth()) / 2, screenHeight - 48);
    // Advances every pass, so the OK button animates.
    okSprite.nextFrame();
    okSprite.paint(g);
    
    g.drawImage(menuFrame, (screenWidth - menuFrame.getWidth()) / 2, screenHeight - 24 - 8, 20);
    
    // Painted after the frame so it lies on top: 8 px in from the frame's left edge and 8 px below
    // its top.
    mainSprite.setPosition((screenWidth - menuFrame.getWidth()) / 2 + 8, screenHeight - 24);
    mainSprite.paint(g);

  }
  
  /**
   * Laid over the game frame already on the screen, using the main-menu frame's width for centring
   * and placed 64 px up from the bottom. paintGame, called just before, keeps needsRepaint set.
   */
  private void paintPauseMenu(Graphics g) {
    g.drawImage(pauseImage, (screenWidth - pauseImage.getWidth()) / 2, (screenHeight - pauseImage.getHeight()) / 2, 20);
    
    g.drawImage(arrowLeftImage, (screenWidth - menuFrame.getWidth()) / 2 - 8 - RandomUtil.nextRandom(3), screenHeight - 64, 20);
    g.drawImage(arrowRightImage, (screenWidth - menuFrame.getWidth()) / 2 + menuFrame.getWidth() + 4 + RandomUtil.nextRandom(3), screenHeight - 64, 20);
    
    g.drawImage(menuFrame, (screenWidth - menuFrame.getWidth()) / 2, screenHeight - 64 - 8, 20);
    
    pauseSprite.setPosition((screenWidth - menuFrame.getWidth()) / 2 + 8, screenHeight - 64);
    pauseSprite.paint(g);
  }
  
  private void paintHelp(Graphics g) {
    dialog.paintMessage(g);
  }

  private void paintAbout(Graphics g)
  {
    dialog.paintMessage(g);
  }

  private void paintSettings(Graphics g)
  {
    settings.paintMenu(g);
  }
  
  /**
   * After 20 passes the state becomes the main menu and the image reference is dropped. Nothing is
   * drawn on that pass, and the main menu appears on the next one.
   */
  private void paintSplash(Graphics g) {
    needsRepaint = true;
    if (this.splashCounter < 20) {
      g.drawImage(this.splashImage, 0, 0, 20);
    } else {
      state = 99;
      this.splashImage = null;
    }
    this.splashCounter += 1;
  }
  
  /**
   * A true result from game.update ends the game: players 0 to 3 are reset and the main menu
   * comes back with its cursor on the first item. Otherwise the buffer the game drew into is
   * copied to the screen.
   */
  private void paintGame(Graphics g) {
    needsRepaint = true;
    if (game.update(players, toggle))
    {
      // 游戏结束，回到主菜单
      for (int i = 0; i < 4; i++) {
        players[i].reset();
      }
      
      // Reset together with mainIndex so the frame shown matches the item selected.
      mainSprite.setFrame(0);
      
      state = 99;
      mainIndex = 0;
    }
    else {
      g.drawImage(buffer, 0, 0, 20);
    }
  }
  
  public final void paint(Graphics g) {
    // 过滤掉无需重绘的消息
    if(!needsRepaint){
      return;
    }
    // Cleared before drawing, so only the painters that set it again keep the loop redrawing.
    needsRepaint = false;
    
    g.setFont(font);
    this.frameStart = System.currentTimeMillis();
    
    if (state == 99) {
      paintMainMenu(g);
    } else if (state == 1) {
      paintCharSelect(g);
    } else if (state == 20) {
      paintSplash(g);
    } else if (state == 133) {
      // The pause menu is drawn over the live game frame, so the game keeps updating while
      // paused.
      paintGame(g);
      
      paintPauseMenu(g);
      // 暂停画面
    } else if (state == 30) {
      // Help, about and settings only draw their widget, so they stay still until the next key
      // press.
      paintHelp(g);
    } else if (state == 31) {
      paintAbout(g);
    } else if (state == 32) {
      paintSettings(g);
    } else if (state == 2) {
      paintGame(g);
    }
    // Closes the timing window that run uses to size the next sleep.
    this.frameEnd = System.currentTimeMillis();
  }
  
}
