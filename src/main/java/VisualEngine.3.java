import javax.microedition.lcdui.Graphics;

public class VisualEngine {
    private static StringBuffer smStrBuffer;
    public static GameObject[] smBreakableBoxes;
    public static int smScreenWidth;
    public static int smScreenHeight;
    private static char[][] smGameOverCharArray;
    private static SpriteObject smPowerupHudIcon;
    private static SpriteObject smPowerupHudNumbers;
    public static SpriteObject smSwitch;
    public static SpriteObject smSwitchToggle;
    private static SpriteObject smQuickgameTimeBar;
    public static SpriteObject smHudNumbers;
    public static SpriteObject smHudNumbersRed;
    public static int smHudShakeTimer;
    public static int smHudShakeParticlesTimer;
    public static int smHudShakeParticlesTimer2;
    private static SpriteObject smRobotPeg;
    private static SpriteObject smSharkTeethHud;
    private static SpriteObject smScoreCardSprites;
    public static SpriteObject smAchievementTextBox;
    public static int smCameraX;
    public static int smCameraY;
    public static boolean smCameraDriveActive;
    public static int smCameraDriveIdleTime;
    public static int smCameraDriveTime;
    public static int smCameraDriveCurrentTargetTime;
    public static int smCameraDriveCurrentTarget;
    public static GameObject[] smCameraTargets = new GameObject[15];

    public static final void doDraw(Graphics g, int animSpeed) {
        // The clip is reset to the full screen before anything is drawn, so a clip narrowed by an
        // earlier frame cannot cut off this one.
        g.setClip(0, 0, smScreenWidth, smScreenHeight);

        // A blank screen skips the whole frame, except on shark levels, which still draw.
        if (GameEngine.smDrawBlankScreen && !GameEngine.smLevelHasShark) {
            return;
        }

        // Robot-arm levels get a flat fill instead of the background, unless the level also has
        // the hard boss.
        if (GameEngine.smRobotArmLeft != null && !GameEngine.smLevelHasHardBoss) {
            g.setColor(0x1A1715);
            g.fillRect(0, 0, smScreenWidth, smScreenHeight);
        } else {
            drawBackground(g, 0, 0);
        }

        if (GameEngine.smRobotArmLeft != null) {
            drawBossBackground(g);
        }

        if (ObjectManager.smBackgroundLayerObjectExists) {
            drawObjects(g, true);
        }

        drawTilemap(g);
        drawMovers(g);

        // player assets when circling
        if (GameEngine.smPlayerState == 1) {
            if (GameEngine.smPlayerCirclingCenter.mType == 12) {
                drawValveBackground(g, GameEngine.smPlayerCirclingCenter);
            }

            if (GameEngine.smPlayerCirclingCenter.mType == 13) {
                drawWaterSwitchBackground(g, GameEngine.smPlayerCirclingCenter);
            } else if (GameEngine.smPlayerCirclingCenter.getBoolean(64)) {
                // Positions carry 8 fractional bits, and *96>>7 scales to three quarters. For
                // example, mPosX 25600 gives 100 world units, then 75 pixels, before the camera is
                // subtracted.
                int x = ((GameEngine.smPlayerCirclingCenter.mPosX >> 8) * 96 >> 7) - smCameraX;
                int y = ((GameEngine.smPlayerCirclingCenter.mPosY >> 8) * 96 >> 7) - smCameraY;

                if (GameEngine.smPlayerCirclingCenter.getBoolean(512)) {
                    smSwitchToggle.draw(g, x, y);
                } else {
                    smSwitch.draw(g, x, y);
                }
            }

            drawRigidBodyPiece(g, 0);
        }

        // level edges
        if (!GameEngine.smQuickGame && (GameEngine.smLevelSettings & 4) == 0) {
            boolean drawRightBorder = true;

            if (GameEngine.smRobotArmLeft != null) {
                drawRightBorder = false;
            }

            drawLevelEdges(g, smCameraX, smCameraY, ((GameEngine.smLevelWidth * 96) >> 7) - smCameraX, ((GameEngine.smLevelHeight * 96) >> 7) - smCameraY, true, drawRightBorder);
        }

        drawObjects(g, false);
        drawGoal(g, animSpeed);

        if (GameEngine.smLevelHasShark && GameEngine.smSharkSwallowedPeg != null) {
            drawShark(g, GameEngine.smSharkObject, false);
        }

        drawWater(g);
        ParticleSystem.drawEffects(g);
        drawPandas(g);

        // The player is drawn after water and effects so it sits on top of them. Breaking objects,
        // the powerup and the robot arms are drawn over the player.
        drawPlayer(g, true);

        if (smBreakableBoxes != null) {
            drawBreakingObjects(g);
        }

        drawPowerup(g);

        if (GameEngine.smRobotArmLeft != null && GameEngine.smRobotArmRight != null) {
            drawRobotArms(g, GameEngine.smRobotArmLeft);
            drawRobotArms(g, GameEngine.smRobotArmRight);
            // The edges are drawn a second time after the arms so they cover them. The first pass
            // skipped the right border on these levels.
            drawLevelEdges(g, smCameraX, smCameraY, ((GameEngine.smLevelWidth * 96) >> 7) - smCameraX, ((GameEngine.smLevelHeight * 96) >> 7) - smCameraY, false, true);
        }

        // For these two animSpeed values only the world is drawn, with no HUD, state overlays or
        // transitions.
        if (animSpeed == 40 || animSpeed == 41) return;

        switch (GameEngine.smGameState) {
            case 0:
                drawHud(g);

                if (smCameraDriveActive) {
                    int barHeight = 15;

                    if (smCameraDriveIdleTime > 0) {
                        // The letterbox bars shrink linearly with idle time. An idle time of 250
                        // gives 15 - 250*15/500 = 8 pixels, and 500 gives 0.
                        barHeight -= smCameraDriveIdleTime * barHeight / 500;
                    }

                    if (smCameraDriveTime > smCameraDriveCurrentTargetTime - 512 && smCameraTargets[smCameraDriveCurrentTarget] == null) {
                        // In the last 512 time units before the current target time, when that
                        // target slot is empty, the bars shrink to zero.
                        barHeight -= (smCameraDriveTime - (smCameraDriveCurrentTargetTime - 512)) * barHeight / 512;
                    }

                    g.setColor(0x000000);
                    g.fillRect(0, 0, smScreenWidth, barHeight);
                    g.fillRect(0, smScreenHeight - barHeight, smScreenWidth, barHeight);
                }

                drawAchievementUnlocked(g);

                if (GameEngine.smGameState == 0) {
                    drawTickerBox(g);
                }

                if (GameEngine.smQuickGame && GameEngine.smStateTime < 4000) {
                    int textAlpha = GameEngine.smStateTime;

                    // Alpha ramps up with state time, is capped at 800, and fades back to 0
                    // between 3428 and 4000. At 3714 it is 800 - 286*800/572 = 400.
                    if (textAlpha > 3428) {
                        textAlpha = 800 - (textAlpha - 3428) * 800 / 572;
                    }

                    textAlpha = Math.min(800, textAlpha);

                    int yPos = Math.min((smScreenHeight * 3) / 4, smScreenHeight - Toolkit.getSoftKeyAreaHeight());
                    smStrBuffer.append(GameEngine.smQuickGameLevelStartsString).append(" ").append(GameEngine.smQuickGameStage);
                    // The alpha is rescaled from 0..800 to 0..1024, so 400 becomes 512.
                    drawTextLetterByLetter(g, GameEngine.smSelectionImageFont, smStrBuffer.toString(), smScreenWidth >> 1, yPos, (textAlpha * 1024) / 800);
                    // The shared buffer is emptied after each use so the next append starts from
                    // nothing.
                    smStrBuffer.delete(0, smStrBuffer.length());
                }

                if (GameEngine.smQuickGame && GameEngine.smQuickGameFiveToGoTimer > 0 && GameEngine.smQuickGameFiveToGoTimer < 1500) {
                    int textAlpha = Math.min(GameEngine.smQuickGameFiveToGoTimer, 500);

                    if (textAlpha > 1000) {
                        textAlpha = Math.min(GameEngine.smQuickGameFiveToGoTimer - 500, textAlpha);
                    }

                    drawTextLetterByLetter(g, GameEngine.smSelectionImageFont, GameEngine.smQuickGameFiveToGo, smScreenWidth >> 1, smScreenHeight - Toolkit.getSoftKeyAreaHeight() - smQuickgameTimeBar.getHeight(), (textAlpha * 1024) / 500);
                }
                break;
            case 1:
                int boxWidth = GameEngine.smTextboxWidth;
                int boxHeight = GameEngine.smTextboxHeight;

                int tempStateTime = GameEngine.smStateTime;
                int REVEAL_TIME = 1024;
                if (tempStateTime > REVEAL_TIME) tempStateTime = REVEAL_TIME;

                // The box drops in, with its offset scaled by ((1024-t)/1024)^2. At t=512 only a
                // quarter of the sine height remains, and at t=1024 it is 0. The product stays
                // within int only while the screen height is below 2048.
                int yOffset = ((Math.abs(Util.getSin(256 + tempStateTime * 1024 / 2 / REVEAL_TIME)) * smScreenHeight) >> 12) * (REVEAL_TIME - tempStateTime) * (REVEAL_TIME - tempStateTime) / (REVEAL_TIME * REVEAL_TIME);

                drawTextBoxBackground(g, smScreenWidth >> 1, (smScreenHeight >> 1) - yOffset, boxWidth, boxHeight, smScoreCardSprites, 0xF7F7B2);

                // The text is drawn only once the box has settled at its final position.
                if (tempStateTime >= REVEAL_TIME) {
                    GameEngine.smTextBox.doDraw(g, (smScreenWidth - GameEngine.smTextboxWidth) >> 1, (smScreenHeight - GameEngine.smTextboxHeight) >> 1);
                }

                break;
            case 4:
                // A sideways wobble of at most 4 pixels each way.
                int xOffset = (Util.getSin((GameEngine.smAchievementAnimTimer * 1024) >> 8) * 4) >> 12;

                yOffset = smScreenHeight >> 1;
                boxWidth = GameEngine.smTextboxWidth;
                boxHeight = GameEngine.smTextboxHeight;
                int boxX = (smScreenWidth - boxWidth) >> 1;
                int boxY = yOffset - (boxHeight >> 1);

                drawTextBoxBackground(g, (smScreenWidth >> 1) + xOffset, boxY + (boxHeight >> 1) ,boxWidth, boxHeight, smAchievementTextBox, 0xBFF5FF);
                GameEngine.smTextBox.doDraw(g, boxX, boxY);

                break;
            case 5:
                drawHud(g);
                break;
            default:
                break;
        }

        drawTransitions(g);
    }

    private static final void drawTransitions(Graphics g) {
        // 65536 means fully open, and no overlay is drawn.
        int transitionRatio = 65536;

        if (GameEngine.smGameState == 0 && (GameEngine.smQuickGame || !GameEngine.isPreGameCutScene()) && (GameEngine.smLevelSettings & 4) == 0) {
            // The circle opens over the first 750 time units. At 375 the ratio is 32768, half the
            // full radius.
            transitionRatio = Math.min(750, GameEngine.smStateTime) * 65536 / 750;
        }

        if (GameEngine.smGameState == 2) {
            int tempStateTime = Math.min(1450, GameEngine.smStateTime);

            // Between 800 and 1250 the closing circle holds near 800 with a wobble of up to 50.
            // After 1250, 450 is subtracted so closing resumes from 800, and at 1450 it reaches
            // 1000, which gives ratio 0, fully closed.
            if (tempStateTime > 800 && tempStateTime < 1250) {
                int s = Util.getSin(1024 * (GameEngine.smStateTime - 800) / 450);
                tempStateTime = 800 + ((s * 50) >> 12);
            } else if (tempStateTime > 1250) {
                tempStateTime -= 450;
            }

            transitionRatio = 65536 - tempStateTime * 65536 / 1000;
        }

        if (GameEngine.smGameState == 5) {
            drawTextLetterByLetter(g, GameEngine.smSelectionImageFont, GameEngine.smQuickGameLevelCompleteString, smScreenWidth >> 1, smScreenHeight >> 1, (Math.min(GameEngine.smStateTime, 300) * 1024) / 300);
            // The circle starts closing at 750 and is fully closed at 1500.
            transitionRatio = (65536 - Math.max(0, GameEngine.smStateTime - 750) * 65536 / 750);
        }

        if (GameEngine.smQuickGame && GameEngine.smGameState != 2 && ((GameEngine.smGameState == 0 && GameEngine.smQuickGameStage > 1) || (GameEngine.smGameState == 5)) && transitionRatio < 65536) {
            drawQuickgameTransition(g, ((GameEngine.smPlayerX >> 8) * 96 >> 7) - smCameraX, ((GameEngine.smPlayerY >> 8) * 96 >> 7) - smCameraY, transitionRatio);
        } else if (transitionRatio < 65536) {
            g.setColor(0x000000);
            drawTransition(g,((GameEngine.smPlayerX >> 8) * 96 >> 7) - smCameraX, ((GameEngine.smPlayerY >> 8) * 96 >> 7) - smCameraY, transitionRatio);
        }

        if (GameEngine.smGameState == 2) {
            // The player is drawn again on top of the overlay so it stays visible while the circle
            // closes.
            drawPlayer(g, false);
        }

        if ((GameEngine.smGameState == 2) && GameEngine.smStateTime > 1500) {
            if (GameEngine.smQuickGame) {
                int boxWidth = GameEngine.smTextboxWidth;
                int boxHeight = GameEngine.smTextboxHeight;

                int REVEAL_TIME = 1024;
                int tempStateTime = GameEngine.smStateTime - 1500;
                if (tempStateTime > REVEAL_TIME) tempStateTime = REVEAL_TIME;

                int yOffset = ((Math.abs(Util.getSin(256 + tempStateTime * 1024 / 2 / REVEAL_TIME)) * smScreenHeight) >> 12) * (REVEAL_TIME - tempStateTime) * (REVEAL_TIME - tempStateTime) / (REVEAL_TIME * REVEAL_TIME);

                drawTextBoxBackground(g, smScreenWidth >> 1, (smScreenHeight >> 1) - yOffset, boxWidth, boxHeight, smScoreCardSprites, 0xF7F7B2);

                if (tempStateTime >= REVEAL_TIME) {
                    GameEngine.smTextBox.doDraw(g, (smScreenWidth - GameEngine.smTextboxWidth) >> 1, (smScreenHeight - GameEngine.smTextboxHeight) >> 1);
                }
            } else {
                char[][] game_over_text = smGameOverCharArray;
                int x = smScreenWidth;
                int y = smScreenHeight;
                int charWidth = GameEngine.smSelectionImageFont.charWidth('O');
                int yOffset = 0;

                for (int i = 0; i < game_over_text.length; i++) {
                    for (int j = 0; j < game_over_text[i].length; j++) {
                        int xOffset = 0;
                        int offset = 0;
                        int tempProgress = GameEngine.smStateTime - 1500;
                        int duration = 1024;
                        int progress = tempProgress - 512;

                        if (progress < 0) {
                            progress = 0;
                        }

                        if (progress > duration) {
                            progress = duration;
                        }

                        int ySin = Util.getSin(256 + progress * 1024 / 2 / duration);
                        int xSin = Util.getSin(256 + j * 53 + progress * 1024 / 2 / duration);
                        // Each letter drops from above. The j*175 term staggers the letters, and
                        // the drop shrinks by the same squared factor as the text box, reaching 0
                        // after the 512 delay plus 1024.
                        offset = (((Math.abs(ySin + ((j * 175))) * y) >> 12) * (duration - progress) * (duration - progress) / (duration * duration));
                        offset = -offset;
                        xOffset = xOffset + (((Math.abs(xSin) * (charWidth >> 2)) >> 12));
                        // Letters are placed around the screen centre, one character width apart,
                        // shifted by half the row length.
                        GameEngine.smSelectionImageFont.drawChar(g, game_over_text[i][j], xOffset + (x >> 1) - (((game_over_text[i].length >> 1)-j) * charWidth), y / 2 + offset + yOffset, Graphics.HCENTER|Graphics.BOTTOM);
                    }

                    // Each row of characters is placed one font height plus 4 pixels below the
                    // previous one.
                    yOffset += GameEngine.smSelectionImageFont.getHeight() + 4;
                }
            }
        }
    }

    // fills the screen outside a circle around (x, y) whose radius grows with ratio
    private static final void drawTransition(Graphics g, int x, int y, int ratio) {
        // The radius is the distance to the farthest screen corner times ratio/65536. A ratio of
        // 65536 therefore clears the whole screen, and 32768 gives half that distance.
        int rMax = (Util.sqrtApproximate(Math.max(x, smScreenWidth - x), Math.max(y, smScreenHeight - y)) * ratio) >> 16;
        int r = rMax;
        int yMax, yMin;
        int xMax, xMin;

        if ((rMax > 0) && (r > 0)) {
            int y2 = 1;
            int r2 = r*r;
            // Because r equals rMax, rRatio2 is 64*64 = 4096, so the >>12 below leaves j*j
            // unchanged.
            int rRatio2 = (r << 6) / rMax;
            rRatio2 = rRatio2 * rRatio2;
            yMax =  y - r;
            yMin = smScreenHeight - (y + r);

            // The rows fully above and below the circle are filled as whole strips first.
            if (yMax > 0) {
                g.fillRect(0, 0, smScreenWidth, yMax);
            }

            if (yMin > 0) {
                g.fillRect(0, y + r, smScreenWidth, yMin);
            }

            // Only the upper half of the circle is scanned. Each row is mirrored to y - i for the
            // lower half.
            for (int i = -r; i <= 0; i += y2) {
                int ry2Squared = (r2 - (i*i));

                // Scanning down from rMax, the first j with j*j <= r*r - i*i is the circle's
                // half-width on that row. The break stops the scan after that first hit.
                for (int j = rMax; j >= 0; j -= y2) {
                    int rx2Squared = j * j;
                    rx2Squared = (rx2Squared * rRatio2) >> 12;

                    if (rx2Squared > ry2Squared) {
                        continue;
                    }

                    // The left fill ends one pixel short of the circle edge, and the right fill
                    // starts at x + j.
                    xMax = x - j - 1;
                    xMin = smScreenWidth - (x + j);

                    if (xMax > 0) {
                        g.fillRect(0, y + i, xMax, y2);
                        g.fillRect(0, y - i - (y2 - 1), xMax, y2);
                    }

                    if (xMin > 0) {
                        g.fillRect(x + j, y + i, xMin, y2);
                        g.fillRect(x + j, y - i - (y2 - 1), xMin, y2);
                    }

                    break;
                }
            }
        } else {
            // A zero radius covers the whole screen.
            g.fillRect(0, 0, smScreenWidth, smScreenHeight);
        }
    }

    private static final void drawQuickgameTransition(Graphics g, int x, int y, int transitionRatio) {}

    private static final void drawTimeBar(Graphics g) {
        int startX = Util.getCollisionBoxValue(smQuickgameTimeBar, 0, 1);
        int startY = Util.getCollisionBoxValue(smQuickgameTimeBar, 0, 2);
        int maxX = Util.getCollisionBoxValue(smQuickgameTimeBar, 0, 3);
        int maxY = Util.getCollisionBoxValue(smQuickgameTimeBar, 0, 4);

        // This is the fill width in pixels. Math.max keeps a zero time limit from dividing by
        // zero. For example, maxX 100 with 30 of 60 left gives 50.
        int percentage = (maxX * GameEngine.smQuickGameTimeLeft / Math.max(1, GameEngine.smQuickGameTimeLimit));

        smQuickgameTimeBar.setAnimationFrame(0);
        smQuickgameTimeBar.draw(g, 0, smScreenHeight - Toolkit.getSoftKeyAreaHeight());

        int frame = 1;
        if (GameEngine.smQuickGameTimeLeft < GameEngine.smQuickGameTimeLimit/3) { // blink when time is running low
            // Below a third of the time, frame 2 shows for 255 of every 512 timer units.
            if ((GameEngine.smTimer % 512) > 256) frame = 2;
        }

        smQuickgameTimeBar.setAnimationFrame(frame);
        // The clip limits the filled frame to the computed width. It is reset right after.
        g.setClip(startX, smScreenHeight - Toolkit.getSoftKeyAreaHeight() + startY, percentage, maxY);
        smQuickgameTimeBar.draw(g, 0, smScreenHeight - Toolkit.getSoftKeyAreaHeight());

        g.setClip(0, 0, smScreenWidth, smScreenHeight);
    }

    private static final void drawBananaCount(Graphics g) {
        int score = GameEngine.smQuickGameHighscore;
        int offsetX = drawNumber(g, smHudNumbers, score, 0, 0, true);
        int x = smScreenWidth - smHudNumbers.getWidth() - offsetX;
        int y = smHudNumbers.getHeight();

        if (smHudShakeTimer > 0) {
            if (smHudShakeParticlesTimer2 > 0) {
                smHudShakeParticlesTimer2 = 50;
                x += Math.abs((Util.getSin(((2 * smHudShakeTimer * 1024)) / 512) * 4) >> 12);
            }
        }

        drawNumber(g, smHudNumbers, score, x, y, false);
    }

    private static final void drawHud(Graphics g) {
        smHudNumbers.setAnimationFrame(0);
        int bananasCollected = GameEngine.smFruitsCollected;
        int bananasCount = GameEngine.smFruitCount;
        int x = smHudNumbers.getWidth();
        int y = smHudNumbers.getHeight();
        int shakingNumber = 0;
        int animScale = 0;

        if (smHudShakeTimer > 0) {
            if (smHudShakeParticlesTimer < 0) {
                smHudShakeParticlesTimer = 50;
                // Selects which digit shakes, moving to the next one every 102 timer units.
                shakingNumber = 4 - (smHudShakeTimer / (51 << 1));
                animScale = Math.abs((Util.getSin((((smHudShakeTimer * 1024)) / (51 << 1)) >> 1) * 4) >> 12);
            }
        }

        if (GameEngine.smQuickGame) {
            drawTimeBar(g);
            drawBananaCount(g);
            // In the quick game the goal replaces the level's fruit count as the target shown.
            bananasCount = GameEngine.smQuickGameGoal;
        }

        if (GameEngine.smLevelHasShark) {
            smSharkTeethHud.draw(g, x, y);
            // Only half of the HP value is shown.
            drawNum(g, smHudNumbersRed, GameEngine.smSharkStateHpLeft >> 1, x + smSharkTeethHud.getWidth(), y, shakingNumber == 0 ? animScale : 0, shakingNumber == 1 ? animScale : 0);
        } else if (GameEngine.smLevelHasHardBoss) {
            if (GameEngine.smRobotHardState == 0) {
                x += Util.getRandom(3) - 1;
            }

            smRobotPeg.draw(g, x, y);
            x += smRobotPeg.getWidth();
            drawNum(g, smHudNumbersRed, GameEngine.smHardBossPegLeft, x, y, shakingNumber == 0 ? animScale : 0, shakingNumber == 1 ? animScale : 0);
        } else {
            // drawNum returns the x where the next glyph starts.
            x = drawNum(g, smHudNumbers, bananasCollected, x, y, shakingNumber == 0 ? animScale : 0, shakingNumber == 1 ? animScale : 0);

            smHudNumbers.setAnimationFrame(10);
            smHudNumbers.draw(g, x, y + (shakingNumber == 2 ? animScale : 0));
            int offset = Util.getCollisionBoxValue(smHudNumbers, 0, 3);
            // The next glyph starts one pixel before the right edge of frame 10's collision box.
            x += (offset - 1);

            SpriteObject spriteNumbers = smHudNumbers;

            // red digits while fruits are still missing
            if ((GameEngine.smQuickGame || (GameEngine.smLevelSettings & 1) != 0) && GameEngine.smFruitsCollected < bananasCount) {
                spriteNumbers = smHudNumbersRed;
            }

            drawNum(g, spriteNumbers, bananasCount, x, y, shakingNumber == 3 ? animScale : 0, shakingNumber == 4 ? animScale : 0);
        }

        if (GameEngine.smPowerupCollected != GameEngine.POWERUP_TYPE_NONE) {
            int number = GameEngine.smPowerupData1;

            if (GameEngine.smPowerupCollected == 34) {
                // Integer division then +1, so 0..999 shows 1 and 2000 shows 3.
                number /= (1000);
                number++;
            }

            int xPos = smScreenWidth - (3 + (smPowerupHudIcon.getWidth() >> 1));
            int yPos = 0 + (3 + (smPowerupHudIcon.getHeight() >> 1));
            smPowerupHudIcon.draw(g, xPos, yPos);
            drawNum(g, smPowerupHudNumbers, number, xPos - (smPowerupHudNumbers.getWidth() >> 1), yPos, 0, 0);
        }

        if (!GameEngine.smQuickGame) {
            drawChargeMeter(g);
        }
    }
}
