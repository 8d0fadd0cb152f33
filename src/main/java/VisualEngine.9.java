import javax.microedition.lcdui.Graphics;

// This file shows part of the VisualEngine class. It holds the static fields and the
// drawing routines for menus, fans, robot arms, the ticker box, achievements and the
// wardrobe screen. The members below are declared elsewhere in the class and are used here:
//   private static int drawNumber(Graphics graphics, SpriteObject sprite, int number, int x, int y, boolean flag)
//   public static final void drawObjects(Graphics graphics, boolean behind)
//   public static boolean isVisibleOnScreen(int x, int y, int width, int height)
//   public static final void drawPlayer(Graphics graphics, boolean behind)
//   public static final void drawTextBoxBackground(Graphics graphics, int centerX, int centerY, int width, int height, SpriteObject sprites, int color)
public class VisualEngine {
  private static StringBuffer smStrBuffer;

  private static final int[] BACKGROUND_COLORS = {
    14803887, 14609028, 10740812, 10740812, 16448254, 14803887
  };
  public static int smScreenWidth;
  public static int smScreenHeight;
  public static SpriteObject smMapShopItems;
  public static SpriteObject smMapShopItemsSelected;
  public static SpriteObject smMonkeyShopBoughtIcon;
  public static SpriteObject smMapShopDummyLocked;
  public static SpriteObject smMonkeyShopIcon;
  private static SpriteObject smFanParticle;
  private static SpriteObject smFanLeaf;
  private static SpriteObject smFanLeafEnd;
  public static SpriteObject smHudNumbers;
  private static SpriteObject smRobotArms;
  private static SpriteObject smTextBoxSprites;
  private static SpriteObject smTextBoxSpritesShop;
  private static SpriteObject smTickerBoxLeft;
  private static SpriteObject smTickerBoxCenter;
  private static SpriteObject smTickerBoxRight;
  public static SpriteObject smMapShopWindow;
  public static SpriteObject smScrollRightAnimations;
  public static SpriteObject smScrollLeftAnimations;
  public static String[] smShopNames;
  public static MenuObject[] smShopTexts;
  private static String smTextShopCostBought;
  private static String smTextShopCost;

  public static int smCameraX;
  public static int smCameraY;
  /**
   * The timestamp starts at class load, so the counter blinks for the first 1500 ms.
   */
  public static int smShopFlashTimestamp = (int) System.currentTimeMillis();

  private static final void drawFan(Graphics graphics, GameObject object) {
    object.getBoundingBox();
    int hitboxWidth = GameObject.smBoundingBoxW;
    int hitboxHeight = GameObject.smBoundingBoxH;

    // bounding box is scaled by 96/128 into screen space
    int screenX = (GameObject.smBoundingBoxX * 96 >> 7) - smCameraX;
    int screenY = (GameObject.smBoundingBoxY * 96 >> 7) - smCameraY;
    int screenWidth = hitboxWidth * 96 >> 7;
    int screenHeight = hitboxHeight * 96 >> 7;

    if (!isVisibleOnScreen(screenX, screenY, screenWidth, screenHeight)) {
      return;
    }

    int speedX = 0;
    int speedY = 0;
    // Only the sign of the speed is used. Type 0 leaves both speeds at zero, so both the
    // horizontal and the vertical pass below draw.
    switch (object.mTypeData) {
      case 0:
        speedX = 0;
        speedY = 0;
        break;
      case 1:
        speedX = 0;
        speedY = -256;
        break;
      case 3:
        speedX = 0;
        speedY = 256;
        break;
      case 4:
        speedX = -256;
        speedY = 0;
        break;
      case 2:
        speedX = 256;
        speedY = 0;
        break;
    }

    smFanLeaf.setAnimation(0, 0, false);

    // One particle is drawn per 2048 square pixels and one leaf per 8192. For example, 96x96 is
    // 9216, which gives 4 particles and 1 leaf before the clamp below.
    int numParticles = (screenWidth * screenHeight) >> 11;
    int numLeaves = (screenWidth * screenHeight) >> 13;

    if (numLeaves < 1) {
      numLeaves = 1;
    }

    if (speedY == 0) {
      // fixed seed so the particle layout stays the same every frame
      Util.setSeed(123L);
      for (int i = 0; i < numParticles; i++) {
        smFanParticle.setAnimationFrame(i % smFanParticle.getFrameCount());
        smFanParticle.draw(
          graphics,
          screenX + (Util.getRandom() + ((speedX < 0 ? -GameEngine.smTimer : GameEngine.smTimer) >> 5)) % screenWidth,
          screenY + Util.getRandom() % screenHeight);
      }

      for (int i = 0; i < numLeaves; i++) {
        int leafTargetX = (Util.getRandom() + ((speedX < 0 ? -GameEngine.smTimer : GameEngine.smTimer) >> 4)) % screenWidth;
        int nextX = screenX + leafTargetX;
        int leafTargetY =
          screenY + Util.getRandom() % screenHeight + (Util.getSin((GameEngine.smTimer >> 3) + (i << 9)) >> 9);
        int max = smFanLeafEnd.getFrameCount() - 1;

        // near the edges the leaf end frames are used instead of the full leaf
        if (leafTargetX < 32 || leafTargetX > screenWidth - 32) {
          int sprite = 0;
          // Within 32 px of the left edge the frame runs from max down to 0 as the leaf moves in.
          // For example, with max=7 and x=16 the frame is 7-3=4. At the right edge it counts up
          // instead.
          if (leafTargetX < 32) { sprite = max - ((max * leafTargetX) >> 5); }
          if (leafTargetX > screenWidth - 32) { sprite = (max * (leafTargetX - (screenWidth - 32))) >> 5; }
          if (sprite > max - 1) { sprite = max - 1; }
          smFanLeafEnd.setAnimationFrame(sprite);
          smFanLeafEnd.draw(graphics, nextX, leafTargetY);
        } else {
          smFanLeaf.setAnimationFrame((GameEngine.smTimer / 100) % smFanLeaf.getFrameCount());
          smFanLeaf.draw(graphics, nextX, leafTargetY);
        }
      }
    }

    if (speedX == 0) {
      // The seed is reset so this pass replays the same random layout every frame.
      Util.setSeed(123L);
      for (int i = 0; i < numParticles; i++) {
        smFanParticle.setAnimationFrame(i % smFanParticle.getFrameCount());
        smFanParticle.draw(
          graphics,
          screenX + (Util.getRandom() % screenWidth),
          screenY + (Util.getRandom() + ((speedY < 0 ? -GameEngine.smTimer : GameEngine.smTimer) >> 5)) % screenHeight);
      }

      for (int i = 0; i < numLeaves; i++) {
        int nextX =
          screenX + (Util.getRandom() % screenWidth) + (Util.getSin((GameEngine.smTimer >> 3) + (i << 9)) >> 9);
        int leaY = (Util.getRandom() + ((speedY < 0 ? -GameEngine.smTimer : GameEngine.smTimer) >> 4)) % screenHeight;
        int max = smFanLeafEnd.getFrameCount() - 1;
        int leafTargetY = screenY + leaY;

        if (leaY < 32 || leaY > screenHeight - 32) {
          int sprite = 0;
          if (leaY < 32) { sprite = max - ((max * leaY) >> 5); }
          if (leaY > screenHeight - 32) { sprite = (max * (leaY - (screenHeight - 32))) >> 5; }
          smFanLeafEnd.setAnimationFrame(sprite);
          smFanLeafEnd.draw(graphics, nextX, leafTargetY);
        } else {
          smFanLeaf.setAnimationFrame((GameEngine.smTimer >> 7) % smFanLeaf.getFrameCount());
          smFanLeaf.draw(graphics, nextX, leafTargetY);
        }
      }
    }
  }

  public static final void drawMenuBackground(Graphics graphics, int menuId, int menuTitleHeight) {
    if (menuId != 7 && menuId != 8 && menuId != 27 && menuId != 28 && menuId != 33
        && menuId != 32 && menuId != 34 && menuId != 24 && menuId != 31) {
      // Menus 10, 11 and 18 always take the title-only path below. Menus 1, 2, 5, 14, 15 and 16
      // take it unless smDrawApeMenuBackground is set.
      if (menuId != 10 && menuId != 11 && menuId != 18 && (GameEngine.smDrawApeMenuBackground
          || menuId != 2 && menuId != 5 && menuId != 14 && menuId != 1 && menuId != 16 && menuId != 15)) {
        int bottomColor = BACKGROUND_COLORS[3];
        int height = smScreenHeight >> 1;
        drawGradientRect(graphics, 0, 0, smScreenWidth, height, 10674683, bottomColor, 5);
        graphics.setColor(bottomColor);
        graphics.fillRect(0, height, smScreenWidth, smScreenHeight - height);

        // Menu 20 shows the gradient and effects without the world objects or the player.
        if (menuId != 20) {
          drawObjects(graphics, true);
          drawPlayer(graphics, false);
          drawObjects(graphics, false);
        }

        ParticleSystem.drawEffects(graphics);

        if (menuId != 0 && menuId != 42 && menuId != 24 && menuId != 26 && menuId != 29) {
          int scaledMenuTitleHeight;
          if (smTextBoxSprites != null) {
            // The box is centered on y=0 with twice the wanted height, so only its lower half,
            // down to the title height minus the pivot, is on screen.
            scaledMenuTitleHeight = (menuTitleHeight << 1) - (smTextBoxSprites.getPivotY() << 1);
          } else {
            scaledMenuTitleHeight = menuTitleHeight << 1;
          }
          // The extra 30 px on each side push the box's side edges off screen.
          drawTextBoxBackground(graphics, smScreenWidth >> 1, 0, smScreenWidth + 30 + 30,
                                scaledMenuTitleHeight, smTextBoxSprites, 14481335);
        }

        if (GameEngine.drawTextboxBackground(menuId)) {
          int menuBoxWidth = Toolkit.getScreenWidth() * 80 / 100;
          int menuBoxHeight =
            (Toolkit.getScreenHeight() - Toolkit.getSoftKeyAreaHeight() - menuTitleHeight) * 75 / 100;
          // This centers the box between the bottom of the title and the bottom of the screen.
          drawTextBoxBackground(graphics, smScreenWidth >> 1, (menuTitleHeight + smScreenHeight) >> 1,
                                menuBoxWidth, menuBoxHeight, smTextBoxSprites, 14481335);
        }
        return;
      }

      int bottomColor = BACKGROUND_COLORS[3];
      int height = smScreenHeight >> 1;
      drawGradientRect(graphics, 0, 0, smScreenWidth, height, 10674683, bottomColor, 5);
      graphics.setColor(bottomColor);
      graphics.fillRect(0, height, smScreenWidth, smScreenHeight - height);

      int scaledMenuTitleHeight;
      if (smTextBoxSprites != null) {
        scaledMenuTitleHeight = (menuTitleHeight << 1) - (smTextBoxSprites.getPivotY() << 1);
      } else {
        scaledMenuTitleHeight = menuTitleHeight << 1;
      }
      drawTextBoxBackground(graphics, smScreenWidth >> 1, 0, smScreenWidth + 30 + 30,
                            scaledMenuTitleHeight, smTextBoxSprites, 14481335);

      if (GameEngine.drawTextboxBackground(menuId)) {
        int menuBoxWidth = Toolkit.getScreenWidth() * 80 / 100;
        int menuBoxHeight =
          (Toolkit.getScreenHeight() - Toolkit.getSoftKeyAreaHeight() - menuTitleHeight) * 75 / 100;
        drawTextBoxBackground(graphics, smScreenWidth >> 1, (menuTitleHeight + smScreenHeight) >> 1,
                              menuBoxWidth, menuBoxHeight, smTextBoxSprites, 14481335);
      }
      return;
    }

    // The menus listed above get a plain white screen and no title box.
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, smScreenWidth, smScreenHeight);
  }

  public static final void createAlphaImages() {}

  public static final void drawPandas(Graphics graphics) {}

  /**
   * cornerSegments is ignored, and the triangle is filled directly.
   */
  public static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int cornerSegments) { graphics.fillTriangle(x1, y1, x2, y2, x3, y3); }

  public static final void drawRobotArms(Graphics graphics, GameObject object) {
    // Nothing is drawn until the arm sprite exists. Objects other than the two arms also draw
    // nothing.
    if (smRobotArms == null) { return; }

    object.getBoundingBox();
    int screenX = (GameObject.smBoundingBoxX * 96 >> 7) - smCameraX;
    int screenY = (GameObject.smBoundingBoxY * 96 >> 7) - smCameraY;
    int screenWidth = GameObject.smBoundingBoxW * 96 >> 7;
    int screenHeight = GameObject.smBoundingBoxH * 96 >> 7;

    int chainOffset = 18;
    int guideWidthPerChain = 18;
    int amplitude = 7;
    int amplitudeShift = 12;
    int phaseScale = 1024;

    int index = 0;
    int sinEntry;
    int startX;

    if (object == GameEngine.smRobotArmLeft) {
      smRobotArms.setAnimationFrame(3);
      startX = screenX + (screenWidth >> 1);

      // chain links from the arm base to the left screen edge
      while (startX > -chainOffset) {
        // Each link's phase is shifted by index*1024>>5, which is 32 per link, so the wave travels
        // along the chain.
        sinEntry = Util.getSin((GameEngine.smTimer >> 2) + ((index * phaseScale) >> 5));
        int phase = (sinEntry * amplitude) >> amplitudeShift;
        smRobotArms.draw(graphics, startX, screenY + (screenHeight >> 1) + phase);
        startX -= guideWidthPerChain;
        index++;
      }

      // The head uses the same phase as the first link so it moves with the chain. It is drawn
      // last so it sits on top.
      sinEntry = Util.getSin((GameEngine.smTimer >> 2));
      int phase = (sinEntry * amplitude) >> amplitudeShift;
      smRobotArms.setAnimationFrame(2);
      smRobotArms.draw(graphics, screenX + (screenWidth >> 1), screenY + (screenHeight >> 1) + phase);
    } else if (object == GameEngine.smRobotArmRight) {
      smRobotArms.setAnimationFrame(1);
      startX = screenX + (screenWidth >> 1);

      // chain links from the arm base to the right screen edge
      while (startX < smScreenWidth + chainOffset) {
        sinEntry = Util.getSin((GameEngine.smTimer >> 2) + ((index * phaseScale) >> 5));
        int phase = (sinEntry * amplitude) >> amplitudeShift;
        smRobotArms.draw(graphics, startX, screenY + (screenHeight >> 1) + phase);
        startX += guideWidthPerChain;
        index++;
      }

      sinEntry = Util.getSin((GameEngine.smTimer >> 2));
      int phase = (sinEntry * amplitude) >> amplitudeShift;
      smRobotArms.setAnimationFrame(0);
      smRobotArms.draw(graphics, screenX + (screenWidth >> 1), screenY + (screenHeight >> 1) + phase);
    }
  }

  private static final void drawAchievementUnlocked(Graphics graphics) {
    int smAchievementIconVisibleTimer = GameEngine.smAchievementIconVisibleTimer;
    if (smAchievementIconVisibleTimer <= 0) { return; }
    int achievementAlpha;
    // The timer has three phases. Below 512 the value ramps up, above 1988 (2500-512) it ramps
    // down, and in between the full text shows.
    if (smAchievementIconVisibleTimer < 512) {
      achievementAlpha = smAchievementIconVisibleTimer;
    } else if (smAchievementIconVisibleTimer > 1988) {
      achievementAlpha = 2500 - smAchievementIconVisibleTimer;
    } else {
      achievementAlpha = 512;
    }
    int height = GameEngine.smSelectionImageFont.getHeight();
    int achievementDisplayY =
      smScreenHeight - Toolkit.getSoftKeyAreaHeight() - (height << 2);
    drawTextLetterByLetter(
      graphics,
      GameEngine.smSelectionImageFont,
      GameEngine.smUnlockedAchievementName,
      smScreenWidth >> 1,
      achievementDisplayY,
      achievementAlpha * 1024 / 512);
  }

  public static final void drawTickerBox(Graphics graphics) {
    if (GameEngine.smTickerBoxState == 0) { return; }

    // The box is one font line high with 5 px padding above and below.
    int childOffset = GameEngine.smTextImageFont.getHeight() + 5 + 5;
    // Half a box height is left free above the soft key area.
    int dstY = smScreenHeight - Toolkit.getSoftKeyAreaHeight() - childOffset - childOffset / 2;
    int diffX = smScreenWidth + 30 + 30;
    int left = 0;

    if (GameEngine.smTickerBoxState == 3) {
      // State 3 slides the box right by diffX*t²/262144, and 262144 is 512², so the slide covers
      // the full width at t=512. For example, with a 240 px screen diffX is 300, and t=256 gives
      // left=75.
      left = diffX * GameEngine.smTickerTextTimer * GameEngine.smTickerTextTimer / 262144;
    } else if (GameEngine.smTickerBoxState == 1) {
      // State 1 grows the box width by t²/562500, which is 750², so the box reaches full width at
      // t=750. Only state 2 draws the text.
      diffX = diffX * GameEngine.smTickerTextTimer * GameEngine.smTickerTextTimer / 562500;
    }

    smTickerBoxLeft.draw(graphics, left + (smScreenWidth >> 1) - (diffX >> 1), dstY + childOffset / 2);

    int len = smTickerBoxCenter.getWidth();

    // Center tiles repeat until they span diffX, so the last tile may overhang under the right
    // cap.
    for (int i = 0; i < diffX; i += len) {
      smTickerBoxCenter.draw(graphics, left + (smScreenWidth >> 1) - (diffX >> 1) + i, dstY + childOffset / 2);
    }

    smTickerBoxRight.draw(graphics, left + (smScreenWidth >> 1) + (diffX >> 1), dstY + childOffset / 2);

    int val = left + GameEngine.smTickerScrollingOffset;

    // A width of -1 means the text has not been measured yet. The width is measured once and then
    // kept.
    if (GameEngine.smTickerTextLength == -1) {
      GameEngine.smTickerTextLength = GameEngine.smTextImageFont.stringWidth(GameEngine.smTickerText);
    }

    if (GameEngine.smTickerBoxState == 2) { // show text
      GameEngine.smTextImageFont.drawString(graphics,
        GameEngine.smTickerText,
        val,
        dstY + 5, 20);
    }
  }

  public static final void drawTextLetterByLetter(
      Graphics graphics, ImageFont font, String text, int x, int y, int ratio) {
    font.drawString(graphics,
      text.substring(0, text.length() * ratio / 1024),
      x - (GameEngine.smSelectionImageFont.stringWidth(text) >> 1),
      y, 36);
  }

  public static void startShopFlashing() { smShopFlashTimestamp = (int)System.currentTimeMillis(); }

  /**
   * Putting the timestamp 10000 ms in the past makes the elapsed time at least 1500 at once, so
   * nothing blinks.
   */
  public static void stopShopFlashing() { smShopFlashTimestamp = (int)System.currentTimeMillis() - 10000; }

  public static int getWardrobeTextboxHeight() {
    int textBoxHeight = smScreenHeight * 75 / 100;
    int maxHeight = smScreenHeight - Toolkit.getSoftKeyAreaHeight() * 2;
    if (textBoxHeight > maxHeight) { textBoxHeight = maxHeight; }
    int itemPadding = 0;
    // This must use the same 75% height and soft key clamp as drawWardrobe, less the window and
    // two font lines.
    return textBoxHeight - smMapShopWindow.getHeight() - GameEngine.smSelectionImageFont.getHeight() * 2;
  }

  public static final void drawWardrobe(Graphics graphics) {
    long currentTime = System.currentTimeMillis();
    // Both values are truncated to int the same way, so the difference stays right when the
    // millisecond clock wraps the int range.
    int curSmShopFlashTimestamp = (int)currentTime - smShopFlashTimestamp;

    int midX = smScreenWidth / 2;
    int midY = smScreenHeight / 2;
    int textBoxWidth = smScreenWidth * 7 / 10;
    int textBoxHeight = smScreenHeight * 75 / 100;
    int maxHeight = smScreenHeight - Toolkit.getSoftKeyAreaHeight() * 2;

    if (textBoxHeight > maxHeight) { textBoxHeight = maxHeight; }

    drawTextBoxBackground(graphics,
      midX,
      midY,
      textBoxWidth,
      textBoxHeight,
      smTextBoxSpritesShop,
      15981531);

    int textBoxCenterX = midX;
    int textBoxCenterY = midY;

    int height = smMapShopWindow.getHeight();
    int selectionY = textBoxCenterY - textBoxHeight / 2 + height / 2;

    // the fruit counter blinks for the first 1500 ms after flashing starts
    if (curSmShopFlashTimestamp >= 1500 || (curSmShopFlashTimestamp & 0x100) != 0) {
      int smShopFlashTimestamp_OpacityRange = 0;
      int monkeyShopIcon_PosX = smHudNumbers.getWidth();
      int monkeyShopIcon_PosY = smHudNumbers.getHeight();

      smMonkeyShopIcon.draw(graphics, monkeyShopIcon_PosX, monkeyShopIcon_PosY);
      monkeyShopIcon_PosX = monkeyShopIcon_PosX + smMonkeyShopIcon.getWidth();

      drawNumber(graphics,
        smHudNumbers, GameEngine.smFruitsStored, monkeyShopIcon_PosX, monkeyShopIcon_PosY, false);
    }

    smMapShopWindow.draw(graphics, textBoxCenterX, selectionY);

    // The last powerup index always shows the locked dummy, with the bought icon on top when it is
    // the stored powerup.
    if (GameEngine.smPowerupStored == Tuner.POWERUPS[GameEngine.smSelectedWardrobePowerup]) {
      if (GameEngine.smSelectedWardrobePowerup == Tuner.POWERUPS.length - 1) {
        smMapShopDummyLocked.draw(graphics, textBoxCenterX, selectionY);
        smMonkeyShopBoughtIcon.draw(graphics, textBoxCenterX, selectionY);
      } else {
        smMapShopItemsSelected.setAnimation(GameEngine.smSelectedWardrobePowerup, -2, true);
        smMapShopItemsSelected.draw(graphics, textBoxCenterX, selectionY);
        smMonkeyShopBoughtIcon.draw(graphics, textBoxCenterX, selectionY);
      }
    } else if (GameEngine.smSelectedWardrobePowerup == Tuner.POWERUPS.length - 1) {
      smMapShopDummyLocked.draw(graphics, textBoxCenterX, selectionY);
    } else {
      smMapShopItems.setAnimation(GameEngine.smSelectedWardrobePowerup, -2, true);
      smMapShopItems.draw(graphics, textBoxCenterX, selectionY);
    }

    int selectedY = selectionY + smMapShopWindow.getHeight() / 2;
    graphics.setColor(16777215);
    selectedY = selectedY + GameEngine.smSelectionImageFont.getHeight();
    GameEngine.smSelectionImageFont.drawString(graphics,
      smShopNames[GameEngine.smSelectedWardrobePowerup],
      smScreenWidth >> 1, selectedY, 1);
    selectedY = selectedY + GameEngine.smSelectionImageFont.getHeight();

    // Each powerup has one bit in smPowerupOpened. An opened powerup or a price of 0 shows the
    // bought text instead of a price.
    if ((GameEngine.smPowerupOpened & 1 << GameEngine.smSelectedWardrobePowerup) == 0
        && Tuner.POWERUP_PRICES[GameEngine.smSelectedWardrobePowerup] != 0) {
      // a price of 999 is shown as unknown
      if (Tuner.POWERUP_PRICES[GameEngine.smSelectedWardrobePowerup] == 999) {
        smStrBuffer.append(smTextShopCost);
        smStrBuffer.append(" ");
        smStrBuffer.append("?");
        GameEngine.smSelectionImageFont.drawString(graphics,
          smStrBuffer.toString(), smScreenWidth >> 1, selectedY, 1);
        // The shared buffer is emptied after each use so the next line or frame starts empty.
        smStrBuffer.delete(0, smStrBuffer.length());
      } else if (curSmShopFlashTimestamp >= 1500
                || (curSmShopFlashTimestamp & 0x100) != 0) {
        smStrBuffer.append(smTextShopCost);
        smStrBuffer.append(" ");
        smStrBuffer.append(Tuner.POWERUP_PRICES[GameEngine.smSelectedWardrobePowerup]);
        GameEngine.smSelectionImageFont.drawString(graphics,
          smStrBuffer.toString(), smScreenWidth >> 1, selectedY, 1);
        smStrBuffer.delete(0, smStrBuffer.length());
      }
    } else {
      GameEngine.smSelectionImageFont.drawString(graphics,
        smTextShopCostBought, smScreenWidth >> 1,
        selectedY, 1);
    }

    MenuObject shopMenu = smShopTexts[GameEngine.smSelectedWardrobePowerup];
    shopMenu.doDraw(graphics, midX - shopMenu.getWidth() / 2, selectedY);
    smScrollLeftAnimations.draw(graphics, 8, smScreenHeight >> 1);
    smScrollRightAnimations.draw(graphics, smScreenWidth - 8, smScreenHeight >> 1);
  }

  // for gradients
  public static void drawGradientRect(
    Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor, int segmentSize) {
    // When both colors are equal, a single fill replaces the per-channel math.
    if (topColor == bottomColor) {
      graphics.setColor(topColor);
      graphics.fillRect(x, y, width, height);
    } else {
      // Colors are read as 0xRRGGBB. Any bits above 24 are ignored.
      int startR = (topColor & 0xff0000) >> 16;
      int startG = (topColor & 0x00ff00) >> 8;
      int startB = topColor & 0x0000ff;
      int endR = (bottomColor & 0xff0000) >> 16;
      int endG = (bottomColor & 0x00ff00) >> 8;
      int endB = bottomColor & 0x0000ff;
      int diffR = endR - startR;
      int diffG = endG - startG;
      int diffB = endB - startB;

      for (int i = 0; i < height; i += segmentSize) {
        // The last segment is shortened so it never paints past height. For example, height 12
        // with segments of 5 gives rows 0, 5 and 10, and the last one is 2 rows tall.
        if (i + segmentSize > height) {
          segmentSize = height - i;
        }

        // Each segment is colored by its first row, interpolated over height-1. A height of 0
        // draws nothing.
        graphics.setColor(
          startR + ((i * diffR) / (height - 1)),
          startG + ((i * diffG) / (height - 1)),
          startB + ((i * diffB) / (height - 1)));

        graphics.fillRect(x, y + i, width, segmentSize);
      }
    }
  }
}
