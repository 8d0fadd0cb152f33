import javax.microedition.lcdui.Graphics;

public class VisualEngine
{
    public static GameObject[] smBreakableBoxes;

    public static int smScreenWidth;
    public static int smScreenHeight;

    private static SpriteObject smChargeMeterBottom;
    private static SpriteObject smChargeMeterTop;
    private static SpriteObject smChargeMeterTopUnloaded;
    private static SpriteObject smBananaBox;
    private static SpriteObject smBreakableBox;
    private static SpriteObject smBabyPanda;

    private static SpriteObject smCageAnimal;
    public static SpriteObject smGoalCage;

    public static SpriteObject smCollectBananas;
    public static SpriteObject smCollectPandas;

    public static int smCameraTargetX;
    public static int smCameraTargetY;

    public static int smCameraX;
    public static int smCameraY;

    public static int smCameraAccurateX;
    public static int smCameraAccurateY;
    public static int smCameraShakeTime;

    public static boolean smCameraDriveActive;
    public static boolean smCameraDriveToggleSwitches;
    public static int smCameraDriveIdleTime;
    public static int smCameraDriveTime;
    public static int smCameraDriveCurrentTargetTime;
    public static int smCameraDriveCurrentTarget;
    public static int smCameraDriveStartX;
    public static int smCameraDriveStartY;
    public static int smCameraTargetGameObjectCount;
    public static int smCameraDriveHasToggledItem;
    public static int smCameraDriveHasEmittedParticles;

    public static GameObject[] smCameraTargets = new GameObject[15];

    private static final void drawChargeMeter(Graphics graphics_)
    {
        if (GameEngine.smPowerupStored == GameEngine.POWERUP_TYPE_NONE || GameEngine.smPowerupStored == 37)
        {
            return;
        }

        // Draw the charge meter image

        int animationFrame = Math.min(GameEngine.smChargeMeterCount, smChargeMeterBottom.getFrameCount() - 1);
        smChargeMeterBottom.setAnimationFrame(animationFrame);
        // The meter sits just above the soft key area.
        smChargeMeterBottom.draw(graphics_, 0, smScreenHeight - Toolkit.getSoftKeyAreaHeight());

        // Draw the top image for the stored powerup

        animationFrame = 0;
        if (GameEngine.smPowerupStored == 32)
        {
            animationFrame = 1;
        }
        else if (GameEngine.smPowerupStored == 34)
        {
            animationFrame = 2;
        }

        smChargeMeterTop.setAnimationFrame(animationFrame);
        smChargeMeterTopUnloaded.setAnimationFrame(animationFrame);

        // The loaded top image appears from a count of 5 upward.
        if (GameEngine.smChargeMeterCount >= 5)
        {
            smChargeMeterTop.draw(graphics_, 0, smScreenHeight - Toolkit.getSoftKeyAreaHeight());
        }
        else
        {
            smChargeMeterTopUnloaded.draw(graphics_, 0, smScreenHeight - Toolkit.getSoftKeyAreaHeight());
        }
    }

    private static int drawNum(Graphics graphics_, SpriteObject numbers, int num_, int xPos_, int yPos_, int tensYOffset_, int unitsYOffset_)
    {
        // At most two digits are drawn. A value under 10 gets a leading 0, so 7 shows as "07".
        if (num_ > 99)
        {
            num_ = 99;
        }

        int paddingX = 0;
        int digit = 0;

        if (num_ > 9)
        {
            digit = num_ / 10;
            num_ %= 10;

            numbers.setAnimationFrame(digit);
            numbers.draw(graphics_, xPos_, yPos_ + tensYOffset_);
            if (numbers.getCollisionBox(0) != null)
            {
                // When collision box 0 exists, its value 3, minus one, sets the glyph advance.
                // Otherwise the sprite width is used. The same rule applies to every glyph below.
                paddingX += Util.getCollisionBoxValue(numbers, 0, 3) - 1;
            }
            else
            {
                paddingX += numbers.getWidth();
            }
        }
        else
        {
            numbers.setAnimationFrame(0);
            numbers.draw(graphics_, xPos_, yPos_ + tensYOffset_);
            if (numbers.getCollisionBox(0) != null)
            {
                paddingX += Util.getCollisionBoxValue(numbers, 0, 3) - 1;
            }
            else
            {
                paddingX += numbers.getWidth();
            }
        }

        numbers.setAnimationFrame(num_);
        numbers.draw(graphics_, xPos_ + paddingX, yPos_ + unitsYOffset_);
        if (numbers.getCollisionBox(0) != null)
        {
            paddingX += Util.getCollisionBoxValue(numbers, 0, 3) - 1;
        }
        else
        {
            paddingX += numbers.getWidth();
        }

        // Returns the x just past the last digit, so the caller can keep drawing after it.
        return xPos_ + paddingX;
    }

    private static int drawNumber(Graphics graphics_, SpriteObject numbers, int num_, int x_, int y_, boolean calculateWidthOnly_)
    {
        int ret = 0;

        // Get the highest power of 10 not above num_
        int factor = 10;
        // Example: for 345, the factor goes 10, 100, 1000 and then back to 100, so the digits come
        // out 3, 4, 5. For 0, the factor ends at 1 and one "0" is drawn.
        while (factor <= num_)
        {
            factor *= 10;
        }
        factor /= 10;

        do
        {
            // The clamp keeps the frame within 0..9. A negative num_ therefore draws as a single
            // 0.
            int digit = Util.clamp(num_ / factor, 0, 9);
            int stringPos = 0;

            numbers.setAnimationFrame(digit);

            // In width-only mode nothing is drawn, but the advance is still added, so the returned
            // width matches a real draw.
            if (!calculateWidthOnly_)
            {
                numbers.draw(graphics_, x_, y_);
            }

            if (numbers.getCollisionBox(0) != null)
            {
                ret += (Util.getCollisionBoxValue(numbers, stringPos, 3) - 1);
                x_ += (Util.getCollisionBoxValue(numbers, stringPos, 3) - 1);
            }
            else
            {
                ret += numbers.getWidth();
                x_ += numbers.getWidth();
            }

            num_ = num_ % factor;
            factor /= 10;
        }
        while (factor > 0);

        return ret;
    }

    public static final void addCameraDriveTarget(GameObject newTarget)
    {
        // Targets beyond the 15 slots are dropped without notice.
        if (smCameraTargetGameObjectCount < smCameraTargets.length)
        {
            smCameraTargets[smCameraTargetGameObjectCount] = newTarget;
            smCameraTargetGameObjectCount++;
        }
    }

    public static final void updateCameraDrive(int updateTime)
    {
        if (smCameraTargetGameObjectCount == 0)
        {
            return;
        }

        // The drive waits this long (500 ms from startCameraDrive) before the first leg begins.
        if (smCameraDriveIdleTime > 0)
        {
            smCameraDriveIdleTime -= updateTime;
            return;
        }

        int startX;
        int startY;

        int endX;
        int endY;

        if (smCameraDriveCurrentTarget > 0)
        {
            GameObject prevGameObject = smCameraTargets[smCameraDriveCurrentTarget - 1];
            // Positions are fixed point with 8 fractional bits, so >> 8 gives pixels and * 96 >> 7
            // scales them to three quarters for the screen. Subtracting half the screen centres
            // the target. For example, mPosX 25600 gives 100 px, then 75 px, then 75 - 120 = -45
            // on a 240 px wide screen.
            startX = ((prevGameObject.mPosX >> 8) * 96 >> 7) - (smScreenWidth >> 1);
            startY = ((prevGameObject.mPosY >> 8) * 96 >> 7) - (smScreenHeight >> 1);
        }
        else
        {
            // The start is kept in the ×256 camera units, so it is shifted down to pixels here.
            startX = smCameraDriveStartX >> 8;
            startY = smCameraDriveStartY >> 8;
        }

        GameObject curGameObject = null;
        if (smCameraDriveCurrentTarget < smCameraTargets.length)
        {
            curGameObject = smCameraTargets[smCameraDriveCurrentTarget];
        }

        if (curGameObject == null)
        {
            endX = smCameraDriveStartX >> 8;
            endY = smCameraDriveStartY >> 8;
        }
        else
        {
            endX = ((curGameObject.mPosX >> 8) * 96 >> 7) - (smScreenWidth >> 1);
            endY = ((curGameObject.mPosY >> 8) * 96 >> 7) - (smScreenHeight >> 1);
        }

        // The travel time is twice the approximate distance in pixels, clamped to 350..1500 ms. A
        // 100 px hop gives 200 ms, which is raised to 350 ms.
        int targetDriveTime = Math.min(Util.sqrtApproximate(startX - endX, startY - endY) * 2, 1500);
        targetDriveTime = Math.max(targetDriveTime, 350);

        // targetDriveTime never exceeds 1500, so this is always 1500. The switch then toggles 375
        // ms after arrival, and the drive moves on 750 ms after arrival.
        int curTargetArriveTime = Math.max(targetDriveTime, 1500);

        int switchToggleTime = targetDriveTime + (curTargetArriveTime >> 2);
        int cameraDriveCurrentTargetTime = targetDriveTime + (curTargetArriveTime >> 1);
        smCameraDriveCurrentTargetTime = cameraDriveCurrentTargetTime;

        smCameraDriveTime += updateTime;
        if (smCameraDriveTime < targetDriveTime)
        {
            int time = Math.min(smCameraDriveTime, targetDriveTime);

            // The lerp below divides by 1024, so smoothStep's result is used as a fraction out of
            // 1024.
            time = Util.smoothStep(time, 0, targetDriveTime);

            smCameraX = startX + (((endX - startX) * time) >> 10);
            smCameraY = startY + (((endY - startY) * time) >> 10);
        }

        // Each target owns one bit in these masks, so the particles and the toggle fire once per
        // target. Indices go up to 15 (the return leg after the last slot), which fits in an int.
        if (smCameraDriveTime > targetDriveTime && (smCameraDriveHasEmittedParticles & (1 << smCameraDriveCurrentTarget)) == 0)
        {
            if (smCameraDriveToggleSwitches && curGameObject != null)
            {
                ParticleSystem.startSwitchFx(curGameObject, 0, 0);
            }

            smCameraDriveHasEmittedParticles |= (1 << smCameraDriveCurrentTarget);
        }

        if (smCameraDriveTime > switchToggleTime && (smCameraDriveHasToggledItem & (1 << smCameraDriveCurrentTarget)) == 0)
        {
            if (smCameraDriveToggleSwitches && curGameObject != null)
            {
                curGameObject.switchToggled();
            }

            smCameraDriveHasToggledItem |= (1 << smCameraDriveCurrentTarget);
        }

        // When there is no object at this index, the leg just finished was the return to the start
        // position, so the drive ends.
        if (smCameraDriveTime > cameraDriveCurrentTargetTime)
        {
            smCameraDriveCurrentTarget++;
            smCameraDriveTime = 0;

            if (curGameObject == null)
            {
                stopCameraDrive();
            }
        }
    }

    public static final void startCameraDrive(boolean toggleSwitches_)
    {
        GameEngine.smUpdateSoftKeys = true;
        smCameraDriveActive = true;
        smCameraDriveToggleSwitches = toggleSwitches_;

        smCameraDriveCurrentTarget = 0;
        smCameraDriveHasToggledItem = 0;
        smCameraDriveHasEmittedParticles = 0;
        smCameraDriveTime = 0;

        // The start position is stored in ×256 units. The drive never writes smCameraAccurateX/Y,
        // so stopCameraDrive can restore smCameraX/Y from this value.
        smCameraDriveStartX = smCameraAccurateX;
        smCameraDriveStartY = smCameraAccurateY;

        smCameraDriveIdleTime = 500;
    }

    public static final void stopCameraDrive()
    {
        // Toggle all switches that we haven't toggled yet
        GameObject switchTarget = null;
        // Targets the drive never reached still get their switch toggled, so stopping early leaves
        // the same end state as finishing.
        while (smCameraDriveCurrentTarget < smCameraTargets.length)
        {
            if ((smCameraDriveHasToggledItem & (1 << smCameraDriveCurrentTarget)) == 0)
            {
                switchTarget = smCameraTargets[smCameraDriveCurrentTarget];
                if (switchTarget != null)
                {
                    if (smCameraDriveToggleSwitches)
                    {
                        switchTarget.switchToggled();
                    }
                }
            }

            smCameraDriveCurrentTarget++;
        }

        for (int i = 0; i < smCameraTargets.length; i++)
        {
            smCameraTargets[i] = null;
        }

        GameEngine.smUpdateSoftKeys = true;
        smCameraDriveActive = false;

        smCameraTargetGameObjectCount = 0;

        // Snaps back to where the drive began, in pixels.
        smCameraX = smCameraDriveStartX >> 8;
        smCameraY = smCameraDriveStartY >> 8;

        smCameraDriveIdleTime = 0;
    }

    public static final void startCameraShake(int time_)
    {
        smCameraShakeTime = time_;
    }

    public static final void setCameraPosition(int pixelsX_, int pixelsY_, int screenOffsetX_, int screenOffsetY_)
    {
        smCameraX = pixelsX_ - screenOffsetX_;
        smCameraY = pixelsY_ - screenOffsetY_;

        smCameraAccurateX = smCameraX << 8;
        smCameraAccurateY = smCameraY << 8;

        smCameraTargetX = smCameraAccurateX;
        smCameraTargetY = smCameraAccurateY;
    }

    public static final void setCameraTarget(int pixelsX_, int pixelsY_, int screenOffsetX_, int screenOffsetY_)
    {
        smCameraTargetX = (pixelsX_ - screenOffsetX_) << 8;
        smCameraTargetY = (pixelsY_ - screenOffsetY_) << 8;
    }

    public static final void updateCamera(int dt_)
    {
        if (smCameraDriveActive)
        {
            updateCameraDrive(dt_);
        }
        else
        {
            int dx = smCameraTargetX - smCameraAccurateX;
            int dy = smCameraTargetY - smCameraAccurateY;

            // The gap is in 1/256 px. After this shift and the >> 4 in the test below, it is in
            // whole pixels. The arithmetic shift rounds toward minus infinity, so any negative gap
            // still counts, while a positive gap under one pixel is left alone.
            dx = dx >> 4;
            dy = dy >> 4;

            if ((dx >> 4) != 0 || (dy >> 4) != 0)
            {
                int vel = Util.sqrtApproximate(dx >> 4, dy >> 4);
                // Guards the divisions below against a zero length.
                if (vel == 0)
                {
                    vel = 1;
                }

                // This scales the direction to about 256 per axis. Worked example: a 100 px gap on
                // x gives dx 1600, vel about 100, and dxn 256.
                int dxn = (dx << 4) / vel;
                int dyn = (dy << 4) / vel;

                // Continuing the example, vel becomes 200. Outside a quick game it becomes
                // min(500, 550) = 500, so dx = 256 * 500 >> 10 = 125 units per ms, or about 0.49
                // px/ms.
                vel = (vel * 40 / 20);

                if (!GameEngine.smQuickGame)
                {
                    vel = Math.min(500, vel * 55 / 20);
                }

                if (GameEngine.smGameState == 3)
                {
                    vel = vel << 1;
                }

                dx = (dxn * vel);
                dy = (dyn * vel);
                dx = (dx >> 10);
                dy = (dy >> 10);

                smCameraAccurateX += (dx * dt_);
                smCameraAccurateY += (dy * dt_);

                // Overshoot is tested on the dominant axis only. Passing the target there snaps
                // both axes onto it, so the camera never oscillates.
                if (Math.abs(dx) > Math.abs(dy))
                {
                    if (dx > 0 && smCameraAccurateX >= smCameraTargetX ||
                            dx < 0 && smCameraAccurateX <= smCameraTargetX)
                    {
                        smCameraAccurateX = smCameraTargetX;
                        smCameraAccurateY = smCameraTargetY;
                    }
                }
                else
                {
                    if (dy > 0 && smCameraAccurateY >= smCameraTargetY ||
                            dy < 0 && smCameraAccurateY <= smCameraTargetY)
                    {
                        smCameraAccurateX = smCameraTargetX;
                        smCameraAccurateY = smCameraTargetY;
                    }
                }
            }

            smCameraX = smCameraAccurateX >> 8;
            smCameraY = smCameraAccurateY >> 8;
        }

        // The camera may show up to 24 px beyond the level edges. A quick game, or level setting
        // bit 4, removes this margin.
        int delta = 24;
        if (GameEngine.smQuickGame || (GameEngine.smLevelSettings & 4) != 0)
        {
            delta = 0;
        }

        if ((GameEngine.smLevelWidth + delta + delta) < smScreenWidth)
        {
            int diff = smScreenWidth - (GameEngine.smLevelWidth + delta + delta);
            diff = diff >> 1;

            // A level narrower than the screen is centred. For example, a 240 px screen and a 150
            // px level with a margin of 24 give diff 21 and a camera x of -45.
            smCameraX = -diff - delta;
        }
        else
        {
            if (smCameraX < -delta)
            {
                smCameraX = -delta;
            }
            if (smCameraX > ((GameEngine.smLevelWidth * 96 >> 7) + delta - smScreenWidth))
            {
                smCameraX = (GameEngine.smLevelWidth * 96 >> 7) + delta - smScreenWidth;
            }
        }

        if ((GameEngine.smLevelHeight + delta + delta) < smScreenHeight)
        {
            int diff = smScreenHeight - (GameEngine.smLevelHeight + delta + delta);
            diff = diff >> 1;

            smCameraY = -diff - delta;
        }
        else
        {
            if (smCameraY < -delta)
            {
                smCameraY = -delta;
            }
            if (smCameraY > ((GameEngine.smLevelHeight * 96 >> 7) + delta - smScreenHeight))
            {
                smCameraY = (GameEngine.smLevelHeight * 96 >> 7) + delta - smScreenHeight;
            }
        }

        if (smCameraShakeTime > 0)
        {
            smCameraShakeTime -= dt_;

            // The shake is added after clamping, so it can push the view a pixel past the margin.
            smCameraX += Util.getRandom(3) - 1;
            smCameraY += Util.getRandom(3) - 1;
        }
    }

    public static final void drawGoal(Graphics graphics_, int requirements_)
    {
        if (GameEngine.smLevelHasShark || GameEngine.smLevelHasHardBoss || GameEngine.smQuickGame || (GameEngine.smLevelSettings & 4) != 0)
        {
            return;
        }

        final int x = (GameEngine.smGoalX * 96 >> 7);
        final int y = (GameEngine.smGoalY * 96 >> 7);

        int screenX = x - smCameraX;
        int screenY = y - smCameraY;

        int time = GameEngine.smStateTime;

        if (GameEngine.smGameState == 1)
        {
            time = 10000;
        }

        boolean drawCage = false;
        int offsetX = 0;
        int offsetY = 0;

        if ((GameEngine.smGameState == 3) || (GameEngine.smGameState == 1))
        {
            int yDiff = GameEngine.smGoalFreeSpaceBelow;

            // The lerp over 500..smGoalDroppingTime, taken as a fraction out of 1024, sets how
            // much of smGoalFreeSpaceBelow the cage has fallen. The result is then scaled to the
            // screen.
            yDiff = Util.lerp(time, 500, GameEngine.smGoalDroppingTime) * yDiff >> 10;
            yDiff = yDiff * 96 >> 7;

            offsetY += yDiff;

            // The cage jitters during the first 500 ms and for 250 ms after it lands.
            if ((time < 500) || ((time > GameEngine.smGoalDroppingTime) && (time < GameEngine.smGoalDroppingTime + 250)))
            {
                offsetX += Util.getRandom(3) - 1;
                offsetY += Util.getRandom(3) - 1;
            }

            setCameraTarget(x + offsetX, y + offsetY, smScreenWidth >> 1, smScreenHeight >> 1);
            drawCage = true;

            // The flag makes the landing vibration, shake and dust happen once.
            if (time > GameEngine.smGoalDroppingTime && !GameEngine.smGoalDropParticlesDropped)
            {
                GameEngine.vibrate(250);
                startCameraShake(100);

                ParticleSystem.startCageDroppedFx(GameEngine.smGoalX - (smGoalCage.getWidth() / 2), GameEngine.smGoalY + GameEngine.smGoalFreeSpaceBelow + 99, smGoalCage.getWidth(), 1);
                GameEngine.smGoalDropParticlesDropped = true;
            }
        }

        smGoalCage.setAnimationFrame(0);
        smGoalCage.draw(graphics_, screenX + offsetX, screenY + offsetY);

        if (((GameEngine.smGameState == 3) || (GameEngine.smGameState == 1)) && GameEngine.smBabyPandasLevel > 0 && time > GameEngine.smGoalDroppingTime)
        {
            smCageAnimal.setAnimationFrame(0);

            int startX = Util.getCollisionBoxValue(smCageAnimal, 0, 1);
            int startY = Util.getCollisionBoxValue(smCageAnimal, 0, 2);

            // Each baby panda slides from box 0 of the cage animal to its own box i + 1 over 500
            // ms. At t = 250 it is halfway.
            int t = Math.max(0, Math.min(time - GameEngine.smGoalDroppingTime, 500));

            for (int i = 0; i < GameEngine.smBabyPandasLevel; i++)
            {
                smBabyPanda.setAnimationFrame(0);
                // Each panda's animation is offset by 150 ms so they do not move in step.
                smBabyPanda.logicUpdate((GameEngine.smTimer + (i * 150)) % smBabyPanda.getAnimationLength());

                int endX = Util.getCollisionBoxValue(smCageAnimal, i + 1, 1);
                int endY = Util.getCollisionBoxValue(smCageAnimal, i + 1, 2);

                int babyX = startX + (t * (endX - startX)) / 500;
                int babyY = startY + (t * (endY - startY)) / 500;

                smBabyPanda.draw(graphics_, screenX + offsetX + babyX, screenY + offsetY + babyY);
            }
        }

        // Cage animal
        int frame = 0;
        if (GameEngine.smGameState == 1 || GameEngine.smGameState == 3)
        {
            frame = 1;
        }

        smCageAnimal.setAnimationFrame(frame);
        smCageAnimal.draw(graphics_, screenX + offsetX, screenY + offsetY);

        if (requirements_ != 41)
        {
            final int max = smGoalCage.getFrameCount() - 1;
            int min = 1;

            // Frames from 1 up to, but not including, the last frame are layered over the animal.
            for (int i = min; i < max; i++)
            {
                // Skip the front cage frames while the goal is dropping
                if (drawCage && i >= 0)
                {
                    continue;
                }

                smGoalCage.setAnimationFrame(i);
                smGoalCage.draw(graphics_, screenX + offsetX, screenY + offsetY);
            }
        }

        if (GameEngine.smPlayerCirclingCenter.getBoolean(4096))
        {
            if (GameEngine.smPlayerState == 1)
            {
                // The >> 12 treats the sin and cos values as scaled by 4096, so the wobble is at
                // most about 2 px.
                offsetX += Util.getSin(GameEngine.smTimer >> 1) * 2 >> 12;
                offsetY += Util.getCos(GameEngine.smTimer >> 2) * 2 >> 12;
            }
        }

        if ((GameEngine.smLevelSettings & 2) != 0)
        {
            if (GameEngine.smBabyPandasCount > 0)
            {
                int frameIndex = GameEngine.smBabyPandasCount - 1;

                // Counts past the last frame keep showing the last frame.
                if (frameIndex >= smCollectPandas.getFrameCount())
                {
                    frameIndex = smCollectPandas.getFrameCount() - 1;
                }

                smCollectPandas.setAnimationFrame(frameIndex);
                smCollectPandas.draw(graphics_, screenX + offsetX, screenY + offsetY);
            }
        }

        if ((GameEngine.smLevelSettings & 1) != 0)
        {
            if (GameEngine.smFruitCount > GameEngine.smFruitsCollected)
            {
                smCollectBananas.draw(graphics_, screenX + offsetX, screenY + offsetY);
            }
        }
    }

    public static final void drawBreakingObjects(Graphics graphics_)
    {
        for (int i = 0; i < smBreakableBoxes.length; i++)
        {
            byte type = smBreakableBoxes[i].mType;

            int x = ((smBreakableBoxes[i].mPosX >> 8) * 96 >> 7) - smCameraX;
            int y = ((smBreakableBoxes[i].mPosY >> 8) * 96 >> 7) - smCameraY;

            if (!smBreakableBoxes[i].getBoolean(1))
            {
                continue;
            }

            switch (type)
            {
                case 98:
                case 99:
                    {
                        SpriteObject fullObject = smBananaBox;
                        if (smBreakableBoxes[i].mType == 98)
                        {
                            fullObject = smBreakableBox;
                        }

                        if (smBreakableBoxes[i].getBoolean(8))
                        {
                            continue;
                        }

                        // This fills the static GameObject.smBoundingBox fields, so it must run
                        // before they are read.
                        smBreakableBoxes[i].getBoundingBox();

                        int boundsX = (GameObject.smBoundingBoxX * 96 >> 7) - smCameraX;
                        int boundsY = (GameObject.smBoundingBoxY * 96 >> 7) - smCameraY;
                        int boundsWidth = GameObject.smBoundingBoxW * 96 >> 7;
                        int boundsHeight = GameObject.smBoundingBoxH * 96 >> 7;

                        if (!isVisibleOnScreen(boundsX, boundsY, boundsWidth, boundsHeight))
                        {
                            continue;
                        }

                        // The pieces are drawn from the centre of the box.
                        boundsX += boundsWidth >> 1;
                        boundsY += boundsHeight >> 1;

                        boolean shake = false;

                        final int max = fullObject.getFrameCount() - 1;

                        for (int j = 0; j < max + 1; j++)
                        {
                            shake = false;

                            // Every piece shakes during the first 250 ms of the box's life.
                            if ((smBreakableBoxes[i].mLifeTimer < 250))
                            {
                                shake = true;
                            }

                            // Piece j shakes once (j * 11) % max reaches mTypeData. Lowering
                            // mTypeData makes more pieces shake.
                            if (((j * 11) % max) >= smBreakableBoxes[i].mTypeData)
                            {
                                shake = true;
                            }

                            fullObject.setAnimationFrame(j);
                            fullObject.draw(graphics_, boundsX + (shake ? (Util.getRandom() % 3 - 1) : 0), boundsY + (shake ? (Util.getRandom() % 3 - 1) : 0));
                        }
                        break;
                    }
            }
        }
    }
}
