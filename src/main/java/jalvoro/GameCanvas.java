/*
 * Runs the title sequence: two logo images, then a splash image, then a four-entry main menu that
 * leads to a scrolling story, an about screen, a help screen or quit. start() creates a thread
 * whose run() loop ticks every frameDelay milliseconds, advancing timers and animations and
 * calling repaint. keyPressed changes the shared state (phase, screen, menuEntry, busy, page
 * counters) that paint and the animation steps read. All drawing uses 128-pixel board coordinates
 * after paint translates by the centring margins. Confirming the story sets phase 2, which makes
 * run() stop the thread, call Res.unloadImages and pass control to ActMIDlet.switchScreen.
 */
package jalvoro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
  // Threading
  Thread thread;
  /**
   * While true, run keeps looping without updating, repainting or sleeping.
   */
  boolean paused = false;
  /**
   * True while a menu scroll is running; keyPressed sets it and updateMenuScroll clears it when
   * the step count finishes.
   */
  boolean busy = false;
  
  // Animation State
  int direction;
  int offsetX;
  int offsetY;
  int menuX;
  int menuY;
  int storyScroll;
  /**
   * 0 is the main menu, 1 the about pages and 2 the help pages, as paint and keyPressed read it.
   */
  int screen;
  int pendingScreen;
  int spare = 0;
  int tick = 0;
  int frame;
  int frameTick = 0;
  /**
   * 0 shows the menu, 1 the scrolling story and 2 the loading text that triggers the hand-over in
   * run.
   */
  int phase;
  /**
   * Horizontal shift of the two menu side pieces; after the first flip it alternates between 1 and
   * -1.
   */
  int bounce;
  int bounceSign;
  int blink;
  /**
   * Pixel offset of the menu strip during a scroll: it counts 0 to 10 going forward and 0 down to
   * -9 going back, and it is 0 whenever busy is false.
   */
  int animStep;
  int menuEntry;
  int frameDelay = 50;
  int screenWidth;
  int screenHeight;
  final int boardWidth = 128;
  final int boardHeight = 116;
  int marginX;
  int marginY;
  /**
   * Static, so once the logo and splash have run it stays 1 for every GameCanvas created later
   * while the class stays loaded.
   */
  static int started = 0;
  /**
   * 0 while the two logo images show, 1 during the splash image.
   */
  int logoShown;
  int timer;
  int aboutPage;
  int helpPage;
  String storyText = "                自古,降龙尊者圣临,邪不胜正,魔道不振,人心向佛,太平盛世.两万年后,世当唐朝,唐王仁心,万民太平.南方仙山有一灵石,吸取天地精气,化身石猴.一日破石而出,惊动天地,此猴本领高强,天中万仙无一能敌,后自封齐天大圣,天界仙界大乱,当年降龙尊者降之众妖,纷纷逃出下到凡间,民不聊生.然时日不多,石猴气数低落,被我佛如来压在五指山下五百年,后被观音点化,保大唐高僧西取真经,普渡众生,一路降妖除魔,日后成为我佛书上一段佳话.此猴便是斗战胜佛  孙悟空";
  String[] controlTexts = {
    "向左移动:方向左键",
    "向右移动:方向右键",
    "跳跃:数字键2,上键",
    "攻击:数字键3",
    "对话:左功能键"
  };
  String[] aboutTexts = {
    "样例网络",
    "客服电话：",
    "000-55500001 ",
    "客服信箱：",
    "service@mail.example",
    "内容提供：示例"
  };
  String[] ruleTexts = {
    "     游戏规则说明      ",
    "玩家控制悟空须消  ",
    "灭关卡内所有敌人  ",
    ",才能进入下一关卡",
    ".悟空受到攻击后,",
    "减一定体力值,减到",
    "0为死亡. "
  };
  String[] creditTexts = {
    "制作:示例工作室",
    "电话:000-55500002"
  };
  // background bands: color, height, y
  final int[][] bands = {
    { 0, 15, 0 },
    { 458752, 11, 15 },
    { 1179648, 15, 26 },
    { 1703936, 13, 41 },
    { 2228224, 11, 54 },
    { 2752512, 11, 65 },
    { 3276800, 11, 76 },
    { 3801088, 11, 87 },
    { 4390912, 10, 98 },
    { 4915200, 10, 108 },
    { 5505024, 10, 118 }
  };

  public GameCanvas() {
    setFullScreenMode(true);
    // Centres the 128x116 board on the full-screen size. For example, a 176x208 screen gives
    // margins of 24 and 46.
    screenWidth = getWidth();
    screenHeight = getHeight();
    marginX = (screenWidth - boardWidth) / 2;
    marginY = (screenHeight - boardHeight) / 2;
    offsetX = 9;
    offsetY = 4;
    menuY = 94;
    menuX = 19;
    storyScroll = 0;
    frame = 0;
    menuEntry = 0;
    screen = 0;
    pendingScreen = 0;
    phase = 0;
    bounce = 1;
    bounceSign = 1;
    animStep = 0;
    blink = 0;
    aboutPage = 0;
    logoShown = 0;
    timer = 0;
    helpPage = 0;
  }

  void onUpdate() {

  }

  // cycles the frame counter while loading
  void advanceFrame() {
    // frameTick grows on every call, but frame advances through 0, 1, 2, 3 and back to 0 only when
    // the count is a multiple of 3 and phase is 2, and only then is frameTick reset.
    if (++frameTick % 3 == 0 && phase == 2) {
      frame = ++frame % 4;
      frameTick = 0;
    }

  }

  // flips the bounce every 8 ticks on the menu, otherwise toggles the blink
  void updateBounce() {
    // tick only counts in phase 0, because && skips the increment otherwise. On every eighth tick
    // bounce takes the current sign and the sign flips, so bounce reads 1 at tick 8, -1 at tick 16
    // and 1 at tick 24. Those ticks return early, so blink does not toggle on them; in other
    // phases blink toggles on every call.
    if (phase == 0 && ++tick % 8 == 0) {
      bounce = bounceSign;
      bounceSign = -bounceSign;
      tick = 0;
      return;
    }
    blink = ++blink % 2;
  }

  // steps the menu scroll and selects the next or previous entry when done
  void updateMenuScroll() {
    if (phase == 0) {
      if (busy) {
        // Direction 1 (left or up) reaches the next entry after 11 steps, 0 through 10 and then
        // the wrap to 0; for example, entry 3 becomes 0.
        if (direction == 1) {
          animStep = ++animStep % 11;//max = 10;
          if (animStep == 0) {
            menuEntry = ++menuEntry % 4;//there are 4 positions so max is 4
            busy = false;
          }
        } else {
          --animStep ;
          // Direction 2 takes 10 steps down to -10, then picks the previous entry with
          // wrap-around: entry 0 gives |0 - 3| = 3, entry 2 gives |2 - 3| = 1 and entry 1 gives 0.
          if (animStep == -10) {
            animStep = 0;
            menuEntry = Math.abs((4 - menuEntry) % 4 - 3);
            busy = false;
          }

        }
      }

    }
  }

// paint the BackGround color pic
  void drawBackground(Graphics g) {
    // Each band's y is the previous y plus its height, from 0 up to 118 + 10, so the eleven bands
    // cover all 128 rows.
    g.setClip(0, 0, 128, 128);
    for (int i = 0; i < bands.length; i++) {
      g.setColor(bands[i][0]);
      g.fillRect(0, bands[i][2], 128, bands[i][1]);
    }
  }

  void drawTitleImage(Graphics g) {
    g.setClip(offsetX, offsetY + 12, 109, 71);
    g.drawImage(Res.getImage(Res.imgTitle), offsetX, offsetY + 12, Graphics.TOP | Graphics.LEFT);
  }

  void drawMenu(Graphics g) {
    // The two side pieces move in opposite directions by bounce.
    g.setClip(menuX + bounce, menuY, 19, 13);
    g.drawImage(Res.getImage(Res.imgMenu), menuX + bounce, menuY - 12, Graphics.TOP | Graphics.LEFT);
    g.setClip(menuX + 67 - bounce, menuY, 19, 13);
    g.drawImage(Res.getImage(Res.imgMenu), menuX + 67 - bounce - 19, menuY - 12, Graphics.TOP | Graphics.LEFT);
    g.setClip(menuX - 7, menuY + 18, 122, 12);
    g.drawImage(Res.getImage(Res.imgMenu), menuX - 7, menuY + 18, Graphics.TOP | Graphics.LEFT);
    // drawBorders runs last, so the border image is drawn on top of the menu pieces and markers.
    drawEntryMarker(g);
    drawRightMarker(g);
    drawLeftMarker(g);
    drawBorders(g);

  }

  void drawEntryMarker(Graphics g) {
    g.setClip(menuX + 25, menuY + 2, 37, 10);
    // Entries sit 10 pixels apart in the strip. For example, menuEntry 2 with animStep 5 draws at
    // menuY - 57, and the clip shows one 10-pixel row.
    g.drawImage(Res.getImage(Res.imgMenu), menuX + 25, menuY + 2 - 34 - menuEntry * 10 - animStep, Graphics.TOP | Graphics.LEFT);
  }

  void drawRightMarker(Graphics g) {
    // While wrapping forward from entry 3, the strip is drawn again 40 pixels (four entries) below
    // the main marker, so entry 0's row rises into the clip and fills it exactly when animStep
    // reaches 10.
    if (menuEntry == 3 && animStep < 11 && direction == 1) {
      g.setClip(menuX + 25, menuY + 2, 37, 10);
      g.drawImage(Res.getImage(Res.imgMenu), menuX + 25, menuY + 12 - animStep - 34, Graphics.TOP | Graphics.LEFT);
    }
  }

  void drawLeftMarker(Graphics g) {
    // This mirrors the right marker for wrapping back from entry 0: the strip is drawn 40 pixels
    // above the main marker, so entry 3's row comes into view as animStep falls toward -10.
    if (menuEntry == 0 && animStep > -10 && direction == 2) {
      g.setClip(menuX + 25, menuY + 2, 37, 10);
      g.drawImage(Res.getImage(Res.imgMenu), menuX + 25, menuY + 12 - animStep - 84, Graphics.TOP | Graphics.LEFT);
    }
  }

  void drawBorders(Graphics g) {
    g.setClip(0, 8, 128, 18);
    g.drawImage(Res.getImage(Res.imgBorder), 0, -1, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 110, 128, 18);
    g.drawImage(Res.getImage(Res.imgBorder), 0, 83, Graphics.TOP | Graphics.LEFT);
  }

  void drawArrows(Graphics g) {
    // No arrow is drawn on page 1 of about or help, matching keyPressed, where down stops at page
    // 1. blink moves the arrow one pixel on alternate ticks, and in the story (phase 1) it sits at
    // the lower right.
    if (aboutPage != 1 && helpPage != 1) {
      if (phase != 1) {
        g.setClip(6, 105 + blink, 7, 5);
        g.drawImage(Res.getImage(Res.imgArrow), 6, 105 + blink, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setClip(112, 115 + blink, 7, 5);
        g.drawImage(Res.getImage(Res.imgArrow), 112, 115 + blink, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(menuX - 7, menuY + 18, 122, 12);
    drawBorders(g);
  }

  public void drawControls(Graphics g) {
    g.setColor(0xFFFFFF);
    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // Lines are 14 pixels apart, and anchor 20 is Graphics.TOP | Graphics.LEFT.
    g.drawString(controlTexts[0], 4, 28, 20);
    g.drawString(controlTexts[1], 4, 42, 20);
    g.drawString(controlTexts[2], 4, 56, 20);
    g.drawString(controlTexts[3], 4, 70, 20);
    g.drawString(controlTexts[4], 4, 84, 20);
  }

  public void drawAbout(Graphics g) {
    g.setColor(0xFFFFFF);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(aboutTexts[0], 4, 14, 20);
    g.drawString(aboutTexts[1], 4, 28, 20);
    g.drawString(aboutTexts[2], 4, 42, 20);
    g.drawString(aboutTexts[3], 4, 56, 20);
    g.drawString(aboutTexts[4], 4, 70, 20);
    g.drawString(aboutTexts[5], 4, 84, 20);
  }

  public void drawCredits(Graphics g) {
    g.setColor(0xFFFFFF);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(creditTexts[0], 4, 14, 20);
    g.drawString(creditTexts[1], 4, 28, 20);
  }

  public void drawRules(Graphics g) {
    g.setColor(0xFFFFFF);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(ruleTexts[0], 4, 14, 20);
    g.drawString(ruleTexts[1], 4, 28, 20);
    g.drawString(ruleTexts[2], 4, 42, 20);
    g.drawString(ruleTexts[3], 4, 56, 20);
    g.drawString(ruleTexts[4], 4, 70, 20);
    g.drawString(ruleTexts[5], 4, 84, 20);
    // The last rule line sits 18 pixels below the previous one instead of 14.
    g.drawString(ruleTexts[6], 4, 102, 20);
  }
  /**
   * It runs after translate, so the margins lie at negative coordinates and beyond boardWidth or
   * boardHeight. Each black strip (top, left, bottom, right) gets a clip starting at that strip,
   * and paint draws the board over its own area afterwards.
   */
  private void clearMargins(Graphics g) {
    g.setColor(0x000000);
    g.setClip(-marginX, -marginY, screenWidth, screenHeight);
    g.fillRect(-marginX, -marginY, screenWidth + marginX, marginY);
    g.fillRect(-marginX, -marginY, marginX, screenHeight);
    g.setClip(-marginX, boardHeight, screenWidth, screenHeight);
    g.fillRect(-marginX, boardHeight, screenWidth + marginX, marginY);

    g.setClip(boardWidth, -marginY, screenWidth, screenHeight);
    g.fillRect(boardWidth, -marginY, marginX, screenHeight);
  }
  protected void  paint(Graphics g) {
    // Translating first lets all later drawing use board coordinates; on a 176x208 screen, board
    // pixel (0,0) lands at screen (24,46).
    g.translate(marginX, marginY);
    clearMargins(g);
    // Until run sets started, a white screen shows the two logo images for 45 ticks and then the
    // splash image.
    if (started == 1) {
      if (phase == 1) {
        drawBackground(g);
        // storyScroll, changed in steps of 14 by keyPressed, is passed with 1 added.
        Res.drawWrappedText(10, 2, 122, 114, 7, (storyScroll + 1), 0xFFFFFF, storyText, g);
        drawArrows(g);
      } else if (phase == 2) {
        g.setColor(0);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("装载中....", 45, 49, 20);
      } else {
        if (screen == 0) {
          drawBackground(g);
          drawTitleImage(g);
          drawMenu(g);
        } else if (screen == 1) {
          drawBackground(g);
          if (aboutPage == 0) {
            drawAbout(g);
          } else {
            drawCredits(g);
          }
          g.setClip(107, 106, 21, 12);
          drawArrows(g);
        } else if (screen == 2) {
          drawBackground(g);
          if (helpPage == 0) {
            drawControls(g);
          } else {
            drawRules(g);
          }
          g.setClip(107, 106, 21, 12);
          drawArrows(g);
        }
      }
    } else {
      g.setColor(0xFFFFFF);
      g.setClip(0, 0, 128, 128);
      g.fillRect(0, 0, 128, 128);
      if (logoShown == 0) {
        g.drawImage(Res.getImage(Res.imgLogoTop), 3, 22, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Res.getImage(Res.imgLogoBottom), 3, 86, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawImage(Res.getImage(Res.imgSplash), 0, 12, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  public void run() {
    // The loop runs only while the field still refers to the thread executing it, so stop() ends
    // it by clearing the field, and a later start() retires the older loop the same way.
    while (thread == Thread.currentThread()) {
      if (!paused) {
        if (started == 1) {
          updateBounce();
          updateMenuScroll();
          // repaint queues the loading text, and serviceRepaints inside stop makes it paint before
          // Res.unloadImages and switchScreen run. The loop then does one more repaint and sleep
          // before its condition fails.
          if (phase == 2) {
            repaint();
            stop();
            ActMIDlet.switchScreen(ActMIDlet.screenGame);
          }
        } else {
          if (logoShown == 0) {
            // At frameDelay 50 the logo lasts 45 ticks (about 2.25 seconds plus drawing time) and
            // the splash 25 more (about 1.25 seconds); timer resets at each switch, so the second
            // count starts from 0.
            if (++timer % 45 == 0) {
              logoShown = 1;
              timer = 0;
            }
          } else {
            if (++timer % 25 == 0) {
              timer = 0;
              started = 1;
            }

          }

        }
        repaint();
        sleep(frameDelay);
      }
    }
  }
  void sleep(int time) {
    try {
      // Thread.sleep is static, so this pauses the calling thread even after stop has set thread
      // to null; an interruption just ends the pause early.
      thread.sleep(time);
    } catch (Exception ex) {
    }
  }

  public void start() {
    thread = new Thread(this);
    thread.start();
  }
  public void keyPressed(int keyCode) {
    // Keys are ignored while a scroll is running, so menuEntry cannot change in the middle of an
    // animation.
    if (started == 1 && !busy) {
      switch (screen) {
        case 0:
          // Math.abs lets a key code and its negation match the same Res constant. Left or up
          // starts a forward scroll and right or down a backward one; animStep is already 0 here
          // because every finished scroll resets it.
          if ((Math.abs(keyCode) == Res.keyLeft || Math.abs(keyCode) == Res.keyUp) && phase == 0) {
            animStep = 0;
            direction = 1;
            busy = true;
          }
          if ((Math.abs(keyCode) == Res.keyRight || Math.abs(keyCode) == Res.keyDown) && phase == 0) {
            direction = 2;
            busy = true;
          }
          // From the menu, confirming entry 0 opens the story. In the story, down and up move
          // storyScroll in steps of 14 between 0 and -336, because -322 still passes the test
          // against -328, and confirming sets phase 2 so the next run tick starts the game.
          if ((Math.abs(keyCode) == Res.keyFire || Math.abs(keyCode) == Res.keySoftRight) && phase == 0 && menuEntry == 0) {
            phase = 1;
          } else {
            if (Math.abs(keyCode) == Res.keyDown && phase == 1) {
              if (storyScroll > -328) {
                storyScroll -= 14;
              }
            } else if (Math.abs(keyCode) == Res.keyUp && phase == 1) {
              if (storyScroll < 0) {
                storyScroll += 14;
              }
            } else if ((Math.abs(keyCode) == Res.keyFire || Math.abs(keyCode) == Res.keySoftRight) && phase == 1) {
              phase = 2;
            }
          }
          // These checks run in any phase, but menuEntry stays 0 during the story, because the
          // story opens only from entry 0 and scrolling happens only in phase 0.
          if ((Math.abs(keyCode) == Res.keyFire || Math.abs(keyCode) == Res.keySoftRight) && menuEntry == 1) {
            screen = 1;
          }
          if ((Math.abs(keyCode) == Res.keyFire || Math.abs(keyCode) == Res.keySoftRight) && menuEntry == 2) {
            screen = 2;
          }

          break;
        case 1:
          // Soft left returns to the menu and resets the page, so the screen reopens on its first
          // page; up and down keep the page between 0 and 1.
          if (Math.abs(keyCode) == Res.keySoftLeft) {
            screen = 0;
            aboutPage = 0;
          }
          if (Math.abs(keyCode) == Res.keyUp && aboutPage > 0) {
            aboutPage--;
          }
          if (Math.abs(keyCode) == Res.keyDown && aboutPage < 1) {
            aboutPage++;
          }
          break;
        case 2:
          if (Math.abs(keyCode) == Res.keySoftLeft) {
            screen = 0;
            helpPage = 0;
          }
          if (Math.abs(keyCode) == Res.keyUp && helpPage > 0) {
            helpPage--;
          }
          if (Math.abs(keyCode) == Res.keyDown && helpPage < 1) {
            helpPage++;
          }
          break;

      }
      // This check runs after the switch for every screen: confirming while menuEntry is 3 calls
      // ActMIDlet.quit.
      if ((Math.abs(keyCode) == Res.keyFire || Math.abs(keyCode) == Res.keySoftRight) && menuEntry == 3) {
        ActMIDlet.quit();
      }

    }

  }
  void stop() {
    thread = null;
    serviceRepaints();
    Res.unloadImages(ActMIDlet.menuImageCount);
  }

}

// eof
