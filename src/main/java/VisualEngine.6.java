import javax.microedition.lcdui.Graphics;

/**
 * Static drawing helpers. World positions are scaled by 96 / 128 and shifted by the camera to get
 * screen coordinates.
 */
public class VisualEngine
{
    public static boolean smDrawMoverTracks;

    ////////////
    // Camera
    public static int smCameraX, smCameraY;
    public static boolean smCameraDriveActive;

    //////////////////
    // Screen values
    public static int smScreenWidth;
    public static int smScreenHeight;
    /**
     * Unscaled bounds. When both are zero, the shadow is not clipped.
     */
    public static int smShadowClipXSmall, smShadowClipXMax;
    public static int smPlayerShadowX, smPlayerShadowY;

    /////////////////
    // Loading bar
    private static SpriteObject smLoadingBarBanana;
    private static SpriteObject smLoadingBar;
    private static int smLoadingBarBananaFrame;

    ///////////////
    // Objects
    private static SpriteObject smPowerupHeads;
    private static SpriteObject smTrackPegPlate;
    private static SpriteObject smTrackCog;
    private static SpriteObject smWaterEdge;
    private static SpriteObject smMonkey;
    private static SpriteObject smMonkeyShadow;
    private static SpriteObject smMonkeyHeadFail;
    public static int smMonkeyHeadX, smMonkeyHeadY; //relative to camera
    /**
     * Added to the body angle before setRotation. It is not final, so changing it turns every
     * rotated body draw.
     */
    public static int DRAW_ROTATED_OFFSET = 64; //angle offset added when drawing rotated

    ////////////////////////////////////
    // Hud     
    private static SpriteObject smHudArrowGreen, smHudArrowRed;

    //////////////////////////////////

    public static boolean isVisibleOnScreen(int xBasePosition, int yBasePosition, int drawableWidth, int drawableHeight)
    {
        // Screen-space test that is true when the rectangle overlaps (0, 0, smScreenWidth,
        // smScreenHeight).
        return Util.rectangleCollision(xBasePosition, yBasePosition, drawableWidth, drawableHeight, 0, 0, smScreenWidth, smScreenHeight);
    }

    //////////////////
    // Draw methods

    public static final void drawLoadingScreen(Graphics g, int percent, boolean useGaugeControl)
    {
        int width = Toolkit.getScreenWidth();
        int height = Toolkit.getScreenHeight();

        if(useGaugeControl)
        {
            //plain white background without gradients
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
        }
        else
        {
            int topLoadingBK =     0xffdd33;
            int bottomLoadingBK =  0xff9933;
            int halfHeight = height >>1;
            drawGradientRect(g, 0, 0, smScreenWidth, halfHeight, topLoadingBK, bottomLoadingBK, 5);
            g.setColor(bottomLoadingBK);
            g.fillRect(0, halfHeight, width, height - halfHeight);
        }

        // The banana bar is drawn only when both sprites are loaded and gauge control is off.
        // Otherwise the plain rectangle bar below is used.
        if(smLoadingBarBanana != null && smLoadingBar != null && !useGaugeControl)
        {
            int y = height * 6 / 10;

            if (!useGaugeControl)
            {
                smLoadingBarBananaFrame++;
                // Advances one banana frame per call and wraps to 0 after the last.
                smLoadingBarBananaFrame %= smLoadingBarBanana.getFrameCount();
                smLoadingBarBanana.setAnimationFrame(smLoadingBarBananaFrame);
                
                //animate banana
                smLoadingBarBanana.draw(g, width >>1, y);
            }

            //draw empty bar
            y += smLoadingBarBanana.getHeight();
            smLoadingBar.setAnimationFrame(0);
            smLoadingBar.draw(g, width >>1, y);

            //fill bar status
            int w = smLoadingBar.getWidth();
            // The clip exposes percent of the bar's width from its left edge, since the bar is
            // drawn centred on width >> 1. For example, 50 percent of a 100 px bar shows 50 px of
            // frame 1 over the empty frame 0.
            g.setClip((width -w) >>1, 0, (w * percent) / 100, height);
            smLoadingBar.setAnimationFrame(1);
            smLoadingBar.draw(g, width >>1, y);

            // The clip is reset so later drawing is not cut off.
            g.setClip(0, 0, width, height);
        }
        else
        {
            //draw normal bar
            int w = width >>1;
            // The bar is screen height / 64 tall, at least 8. On 240x320 that gives w 120 and h 8,
            // with the frame at (60, 156) and a full fill of 116 px inside a 2 px inset.
            int h = (height >>6);
            if (h < 8)
            {
                h = 8;
            }
            final int rectLeft = (width - w) >> 1;
            final int rectTop = (height - h) >> 1;
            final int rectWidth = w - 4;
            final int rectHeight = h - 4;
            final int fillBarWidth = (rectWidth * percent) / 100;

            g.setColor(0x000000);
            g.drawRect(rectLeft, rectTop, w - 1, h - 1);
            g.setColor(0x000000);
            g.fillRect(rectLeft + 2, rectTop + 2, fillBarWidth, rectHeight);
        }
    }
    
    //draw a line of sprites
    private static final void drawSpriteLine(Graphics g, int xStart, int yStart, int xStop, int yStop, int spriteStepFactor, SpriteObject sprite)
    {
        int xDiff = (xStop - xStart);
        int yDiff = (yStop - yStart);
        int amountSprites = Util.sqrtApproximate(xDiff, yDiff);
        
        //fix to avoid div by 0
        if(amountSprites == 0)
        {
            amountSprites = 1;
        }
        
        //fill all spaces
        int xStep = ((xDiff <<8) / amountSprites) * spriteStepFactor;
        int yStep = ((yDiff <<8) / amountSprites) * spriteStepFactor;
        
        int xIter = xStart <<8;
        int yIter = yStart <<8;
        
        for(int i = 0; i < amountSprites; i += spriteStepFactor)
        {
            sprite.draw(g, xIter >>8, yIter >>8);
            xIter += xStep;
            yIter += yStep;
        }
    }

    public static final void drawMovers(Graphics g)
    {
        if (smDrawMoverTracks)
        {
            //draw all visible movers first
            int amount = ObjectManager.getObjectCount();
            GameObject[] obj = ObjectManager.getObjects();

            // Tracks of all flagged objects are drawn in a first pass so every peg plate from the
            // second pass lands on top of them.
            for (int i = 0; i < amount; i++)
            {
                if (obj[i].getBoolean(128))
                {
                    drawMoverTrack(g, GameEngine.smMoverLinks[obj[i].mLinkedMover], obj[i]);
                }
            }

            //draw all pegs
            for (int i = 0; i < amount; i++)
            {
                //check for pegs only
                if (obj[i].mLinkedMover != 0)
                {
                    // mLinkedMover 0 means no mover. The mover's first data value is its type. For
                    // the plate position, >> 8 drops 8 fractional bits and * 96 >> 7 scales by
                    // 3/4, e.g. 25600 -> 100 -> 75 px before the camera shift.
                    int moverType = GameEngine.smMoverData[GameEngine.smMoverLinks[obj[i].mLinkedMover] + 0];
                    
                    if (moverType == 1 || moverType == 0) //only straight and rotating movers
                    {
                        //first draw peg plate
                        smTrackPegPlate.draw(g, ((((obj[i].mPosX >>8) * 96) >>7) - smCameraX), ((((obj[i].mPosY >>8) * 96) >>7) - smCameraY));
                    }
                }
            }
        }
    }

    private static final void drawMoverTrack(Graphics g, int introIndex, GameObject obj)
    {
        // Only the low byte selects the track shape.
        int mover0Type = (GameEngine.smMoverData[introIndex + 0]) & 0xFF;

        switch (mover0Type)
        {
            case 1: //ROTATE
            {
                int radius = (GameEngine.smMoverData[introIndex + 14]);

                //draw moving number of sprites to fill step size, rotate around to a fixed root object
                int xOffset = obj.mStartPosX - VisualEngine.smCameraX;
                int yOffset = obj.mStartPosY - VisualEngine.smCameraY;

                // The visibility box is the 2 * radius square around the ring's centre.
                if (VisualEngine.isVisibleOnScreen(xOffset - radius, yOffset - radius, radius <<1, radius <<1))
                {
                    final int STEP_SIZE = 32;

                    // 6 * radius approximates the circumference, giving about one cog per
                    // STEP_SIZE pixels.
                    int amountSprites = (6 * radius) / STEP_SIZE;
                    int dirIter = 0;

                    // Radius must be at least 6. When 6 * radius is below 32, amountSprites is
                    // zero and this division throws. 1024 angle units make the full ring; for
                    // example, radius 64 gives 12 cogs 85 units apart.
                    int stepIter = 1024 / amountSprites;
                    
                    for (int i = 0; i < amountSprites; i++)
                    {
                        //only draw the circle when no pixel offset is set
                        int pixelOffsetX = GameEngine.smMoverData[introIndex + 10] - 64;
                        int pixelOffsetY = GameEngine.smMoverData[introIndex + 12] - 64;
                        // The ring is drawn only when the values at introIndex + 10 and + 12 both
                        // equal 64. Any offset exits on the first pass, so no cog is drawn.
                        if(pixelOffsetX != 0 || pixelOffsetY != 0)
                        {
                            break;
                        }
                        
                        int offsetX = xOffset + ((Util.getSin(dirIter) * radius) >>12);
                        int offsetY = yOffset + ((Util.getCos(dirIter) * radius) >>12);
                        
                        smTrackCog.draw(g, offsetX, offsetY);
                        dirIter += stepIter;
                    }
                }
            } break;

            case 0: //STRAIGHT
            {
                // Shifts the whole stored path so it follows the object's start position relative
                // to the first point.
                int xTotalOffset = obj.mStartPosX - GameEngine.smMoverData[introIndex + 4];
                int yTotalOffset = obj.mStartPosY - GameEngine.smMoverData[introIndex + 5];

                //check visibility for all segments
                final int STEP_SIZE = 32;
                smTrackCog.setAnimation(0, 0, false);
                // Stepping by smTimer modulo the animation length gives every cog the same frame.
                smTrackCog.logicUpdate(GameEngine.smTimer % smTrackCog.getAnimationLength());

                // The larger cog dimension, used to pad the visibility boxes.
                int offset = Math.max(smTrackCog.getWidth(), smTrackCog.getHeight());

                //recognize undefined end point
                int iterOffset = 0;
                // Point k of a straight path sits at introIndex + 4 + 2k (x) and introIndex + 5 +
                // 2k (y), so six segments read up to introIndex + 17. A point whose x and y are
                // both Integer.MIN_VALUE ends the list. Without that marker the path is left open
                // after six segments.
                for (int i = 0; i < 6; i++)
                {
                    int xPixelOffset1 = ((GameEngine.smMoverData[introIndex + 4 + iterOffset] * 96) >>7) - VisualEngine.smCameraX;
                    int yPixelOffset1 = ((GameEngine.smMoverData[introIndex + 5 + iterOffset] * 96) >>7) - VisualEngine.smCameraY;
                    int xPixelOffset2 = GameEngine.smMoverData[introIndex + 4 + iterOffset + 2];
                    int yPixelOffset2 = GameEngine.smMoverData[introIndex + 5 + iterOffset + 2];

                    //check for undefined end point
                    if (xPixelOffset2 == Integer.MIN_VALUE && yPixelOffset2 == Integer.MIN_VALUE)
                    {
                        // Reaching the marker at i == 1 means there are only two points, so the
                        // path is a single line and is not closed. From i == 2 on, the last point
                        // is joined back to the first.
                        if(i == 1)
                        {
                            break;  //single segment, nothing to close
                        }
                        else
                        {
                            //close the path back to the first point
                            xPixelOffset1 = ((GameEngine.smMoverData[introIndex + 4 + iterOffset] * 96) >>7) - VisualEngine.smCameraX;
                            yPixelOffset1 = ((GameEngine.smMoverData[introIndex + 5 + iterOffset] * 96) >>7) - VisualEngine.smCameraY;
                            int xPixelOffset2b = ((GameEngine.smMoverData[introIndex + 4] * 96) >>7) - VisualEngine.smCameraX;
                            int yPixelOffset2b = ((GameEngine.smMoverData[introIndex + 5] * 96) >>7) - VisualEngine.smCameraY;

                            //draw tiles between points
                            int amountSprites = Util.sqrtApproximate(xPixelOffset1 - xPixelOffset2b, yPixelOffset1 - yPixelOffset2b);

                            //fix to avoid div by 0
                            int spriteFactor = amountSprites / Math.max(amountSprites / STEP_SIZE, 1) + 1;
                            int xOff1 = ((xPixelOffset1 < xPixelOffset2b) ? xPixelOffset1 : xPixelOffset2b) + xTotalOffset - offset;
                            int yOff1 = ((yPixelOffset1 < yPixelOffset2b) ? yPixelOffset1 : yPixelOffset2b) + yTotalOffset - offset;
                            int xOff2 = ((xPixelOffset1 > xPixelOffset2b) ? xPixelOffset1 : xPixelOffset2b) + xTotalOffset + (offset <<1);
                            int yOff2 = ((yPixelOffset1 > yPixelOffset2b) ? yPixelOffset1 : yPixelOffset2b) + yTotalOffset + (offset <<1);

                            //only visible if part is visible
                            if (VisualEngine.isVisibleOnScreen(xOff1, yOff1, xOff2 - xOff1, yOff2 - yOff1))
                            {
                                // spriteFactor is never below 1 because its divisor is at least 1
                                // and it adds 1. It spaces cogs about STEP_SIZE apart: length 100
                                // gives 100 / 3 + 1 = 34, and length 20 gives 21, which is one
                                // cog.
                                drawSpriteLine(g, xTotalOffset + xPixelOffset1, yTotalOffset + yPixelOffset1, xTotalOffset + xPixelOffset2b, yTotalOffset + yPixelOffset2b, spriteFactor, smTrackCog);
                            }
                            break;
                        }
                    }
                    
                    // The raw values must be tested against the Integer.MIN_VALUE end marker
                    // before this scaling. Scaling first would overflow the marker, and the end of
                    // the path would never be found.
                    xPixelOffset2 = ((xPixelOffset2 * 96) >>7) - VisualEngine.smCameraX;
                    yPixelOffset2 = ((yPixelOffset2 * 96) >>7) - VisualEngine.smCameraY;

                    //draw tiles between points
                    int amountSprites = Util.sqrtApproximate(xPixelOffset1 - xPixelOffset2, yPixelOffset1 - yPixelOffset2);
                    //fix to avoid div by 0
                    int spriteFactor = amountSprites / Math.max(amountSprites / STEP_SIZE, 1) + 1;

                    //only visible if part is visible
                    int xOff1 = ((xPixelOffset1 < xPixelOffset2) ? xPixelOffset1 : xPixelOffset2) - offset;
                    int yOff1 = ((yPixelOffset1 < yPixelOffset2) ? yPixelOffset1 : yPixelOffset2) - offset;
                    int xOff2 = ((xPixelOffset1 > xPixelOffset2) ? xPixelOffset1 : xPixelOffset2) + (offset <<1);
                    int yOff2 = ((yPixelOffset1 > yPixelOffset2) ? yPixelOffset1 : yPixelOffset2) + (offset <<1);

                    // The box spans both end points, widened by offset on the left and top and by
                    // twice that on the right and bottom, so cogs straddling the screen edge are
                    // still drawn.
                    if (VisualEngine.isVisibleOnScreen(xOff1, yOff1, xOff2 - xOff1, yOff2 - yOff1))
                    {
                        drawSpriteLine(g, xTotalOffset + xPixelOffset1, yTotalOffset + yPixelOffset1, xTotalOffset + xPixelOffset2, yTotalOffset + yPixelOffset2, spriteFactor, smTrackCog);
                    }
                    iterOffset += 2;
                }
            } break;
        }
    }
    
    public static final void drawPlayer(Graphics g, boolean isHudVisible)
    {
        //render order: shadow, rigidbody, monkey, hud

        //check if shadow underneath
        if(!GameEngine.smBackgroundIsDrawn)
        {
            int playerWaterHeight = (GameEngine.getWaterHeight() * 96) >>7;
            smMonkeyShadow.setAnimation(0, 0, false);
            int playerHeightFromGround = smPlayerShadowY - (GameEngine.smPlayerY >>8);
            if(playerWaterHeight >= smPlayerShadowY && playerHeightFromGround < 125)
            {
                if (smShadowClipXSmall != 0 || smShadowClipXMax != 0)
                {
                    int drawClip = ((smShadowClipXSmall * 96) >>7) - VisualEngine.smCameraX;
                    g.setClip(drawClip, 0, ((smShadowClipXMax * 96) >>7) - VisualEngine.smCameraX - drawClip, smScreenHeight);
                }

                smMonkeyShadow.draw(g, ((smPlayerShadowX * 96) >>7) - VisualEngine.smCameraX, ((smPlayerShadowY * 96) >>7) - VisualEngine.smCameraY);
                g.setClip(0, 0, smScreenWidth, smScreenHeight);
            }
        }

        //calculate rotation angle and position (interpolated)
        final int player0Old = ((GameEngine.smPlayerOldX >>8) * 96) >>7;
        final int player1Old = ((GameEngine.smPlayerOldY >>8) * 96) >>7;
        int timeFactor = GameEngine.smAccumulatedTime;
        // Interpolation is frozen outside game state 0, so the player is drawn at the old
        // position.
        if(GameEngine.smGameState != 0)
        {
            timeFactor = 0;
        }
        
        //use interpolation factor to move between values for smoother movement
        final int player0Diff = (GameEngine.smPlayerX - GameEngine.smPlayerOldX);
        final int player1Diff = (GameEngine.smPlayerY - GameEngine.smPlayerOldY);
        // smAccumulatedTime out of 33 is the fraction of a step. For example, a 2560 (10 px) move
        // with 16 elapsed gives 2560 * 16 / 33 = 1241, then >> 8 = 4 px before the 3/4 scale.
        final int player0 = (player0Diff * timeFactor / 33) >>8;
        final int player1 = (player1Diff * timeFactor / 33) >>8;

        // Piece 0 is skipped in player state 1 unless the game state is 2. All pieces go before
        // the body so the monkey covers them.
        if (GameEngine.smPlayerState != 1 || GameEngine.smGameState == 2)
        {
            drawRigidBodyPiece(g, 0);
        }

        //draw remaining rigid body pieces
        drawRigidBodyPiece(g, 1);
        drawRigidBodyPiece(g, 2);
        drawRigidBodyPiece(g, 3);
        drawRigidBodyPiece(g, 4);

        int xDraw = player0Old + ((player0 * 96) >>7);
        int yDraw = player1Old + ((player1 * 96) >>7);
        int xDrawCam = xDraw - VisualEngine.smCameraX;
        int yDrawCam = yDraw - VisualEngine.smCameraY;

        smMonkey.setAnimation(0, 0, false);
        if (GameEngine.smPlayerState == 0 && GameEngine.smPlayerVelocityY >= 0)
        {
            smMonkey.setAnimationFrame(1);      //draw jump body
        }
        else
        {
            smMonkey.setAnimationFrame(0);         //draw body frame
        }
        // Player states 2, 3 and 4 draw the body upright unless smBackgroundIsDrawn is set.
        if ((GameEngine.smPlayerState != 2 && GameEngine.smPlayerState != 3 && GameEngine.smPlayerState != 4) || GameEngine.smBackgroundIsDrawn)
        {
            final int w1 = GameEngine.smPlayerAngle >>10;
            // + binds tighter than <<, so this is (DRAW_ROTATED_OFFSET + w1) << 8. setRotation is
            // static and applies to every sprite, so it is reset to 0 right after the draw.
            SpriteObject.setRotation(DRAW_ROTATED_OFFSET + w1 <<8);
            smMonkey.draw(g, xDrawCam, yDrawCam);
            SpriteObject.setRotation(0);
        }
        else
        {
            smMonkey.draw(g, xDrawCam, yDrawCam);
        }

        //head offset taken from the collision box
        int offsetRandomValue0 = Util.getCollisionBoxValue(smMonkey, 0, 1);
        int offsetRandomValue1 = Util.getCollisionBoxValue(smMonkey, 0, 2);
        
        if(GameEngine.smPlayerState == 2 || GameEngine.smPlayerState == 3 || GameEngine.smPlayerState == 4)
        {
            smMonkeyHeadX = offsetRandomValue0;
            smMonkeyHeadY = offsetRandomValue1;
        }
        else
        {
            //head offset grows with speed and rotates with body
            int velocityClamped = Math.min(Util.sqrtApproximate(GameEngine.smPlayerVelocityX, GameEngine.smPlayerVelocityY), 64000) | 1; //never zero
            // The offset grows linearly with speed, up to double at 64000; for example, offset 10
            // at speed 32000 becomes 15.
            offsetRandomValue0 = offsetRandomValue0 + (offsetRandomValue0 * velocityClamped) / 64000;
            offsetRandomValue1 = offsetRandomValue1 + (offsetRandomValue1 * velocityClamped) / 64000;
            // 0x10000 adds 256 to the >> 8 angle passed to getSin and getCos. The next two lines
            // rotate the offset by that angle in 12-bit fixed point.
            int absAngle = (GameEngine.smPlayerAngle + 0x10000) >>8;
            smMonkeyHeadX = (Util.getCos(absAngle) * offsetRandomValue0 >>12) - (Util.getSin(absAngle) * offsetRandomValue1 >>12);
            smMonkeyHeadY = (Util.getSin(absAngle) * offsetRandomValue0 >>12) + (Util.getCos(absAngle) * offsetRandomValue1 >>12);
        }

        // Turns the head from body-relative into screen coordinates.
        smMonkeyHeadX += xDrawCam;
        smMonkeyHeadY += yDrawCam;
        
        int headXZoom = 0;
        int headYZoom = 0;
        int headSpinAngle = 0;
        
        // Head priority: the stored powerup 37 head, then the worn hat frame, then map frame 0,
        // then the fail or normal head.
        boolean drawPowerupHead = (GameEngine.smPowerupStored == 37) && !GameEngine.smQuickGame && smPowerupHeads != null;
        boolean drawPickHead = (GameEngine.smPowerupHatWorn != -1);
        boolean drawMap = (GameEngine.smPowerupCollected == 34);
        smMonkey.setAnimation(1, 0, false);
        
        if(GameEngine.smPlayerState != 2 && GameEngine.smPlayerState != 3)
        {            
            int headWobbleValue = (10 * Util.getSin(GameEngine.smPlayerAngle >>8)) >>12;
            headSpinAngle = -DRAW_ROTATED_OFFSET + headWobbleValue;
            if(drawPowerupHead)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(3);
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else if(drawPickHead)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(GameEngine.smPowerupHatWorn);
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else if(drawMap)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(0);    //first frame
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else
            {
                if(GameEngine.smGameState == 2)
                {
                    smMonkeyHeadFail.draw(g, smMonkeyHeadX, smMonkeyHeadY);
                }
                else
                {
                    //face the direction of movement
                    int frame = 0;
                    if(GameEngine.smPlayerVelocityX < 0)
                    {
                        frame = 0;
                    }
                    else
                    {
                        frame = 2;
                    }
                    if (GameEngine.smPlayerState == 1 || GameEngine.smPlayerState == 4)
                    {
                        frame = 1;
                    }
                    smMonkey.setAnimationFrame(frame);
                    smMonkey.draw(g, smMonkeyHeadX, smMonkeyHeadY);
                }
            }
            SpriteObject.setRotation(0);
        }
        else
        {
            smMonkey.setAnimation(1, 0, false);
            headYZoom = 0 - ((64 * Util.getSin(GameEngine.smPlayerVelocityX >>8)) >>12);

            //up/down shaking
            if(GameEngine.smPlayerState == 3)
            {
                // State 3 moves the head up to 2 px with smTimer. State 2 below moves it up to 1
                // px at four times the rate.
                int rand = GameEngine.smTimer >>1;
                rand = Util.getSin(rand);
                smMonkeyHeadY += (rand * 2) >>12;
            }
            if(GameEngine.smPlayerState == 2)
            {
                int rand = Util.getSin(GameEngine.smTimer <<1);
                smMonkeyHeadY += rand >>12;
                int setSpeed = GameEngine.smPlayerRopeMovingLeft ? -8 : 8;
                headXZoom = setSpeed + ((rand * 4) >> 12);
            }
            if(drawPowerupHead)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(3);
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else if(drawPickHead)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(GameEngine.smPowerupHatWorn);
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else if(drawMap)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(0);    //first frame
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else
            {
                if(GameEngine.smGameState == 2)
                {
                    smMonkeyHeadFail.draw(g, smMonkeyHeadX, smMonkeyHeadY);
                }
                else
                {
                    //head frames: 0 -> left, 1 -> front, 2 -> right
                    int frame = 0;
                    if(GameEngine.smPlayerVelocityX < 0)
                    {
                        frame = 0;
                    }
                    else
                    {
                        frame = 2;
                    }
                    // On a rope the head faces the rope direction instead of the velocity.
                    if(GameEngine.smPlayerState == 2)
                    {
                        if(GameEngine.smPlayerRopeMovingLeft)
                        {
                            frame = 0;
                        }
                        else
                        {
                            frame = 2;
                        }
                    }
                    if (GameEngine.smPlayerState == 3)
                    {
                        frame = 1;
                    }
                    smMonkey.setAnimationFrame(frame);
                    smMonkey.draw(g, smMonkeyHeadX, smMonkeyHeadY);
                }
            }
            SpriteObject.setRotation(0);
        }

        if (!isHudVisible)
        {
            return;
        }

        //distance of the arrow from the player
        int offset = 26;
        // For the first 512 timer units the arrow bounces. The amplitude drops from 15 to 0 while
        // the sine argument runs from 0 to 1024; at 256 the amplitude is 15 - 7 = 8.
        if(GameEngine.smPlayerStateTimer < 512)
        {
            //bounce the arrow with decaying amplitude
            int amplitude = 15 - (15 * GameEngine.smPlayerStateTimer) / 512;
            offset += Util.getSin((GameEngine.smPlayerStateTimer * 1024) / 512 )*amplitude >>12;
        }

        //pulse the arrow while powerup 33 is collected
        if(GameEngine.smPowerupCollected == 33 && GameEngine.smPlayerCanJump && (GameEngine.smPlayerState == 0 || GameEngine.smPlayerState == 4))
        {
            offset += (Util.getSin(GameEngine.smStateTime * 7) * 3) >>12;
        }

        SpriteObject currentArrrow = smHudArrowRed;
        // The arrow appears only in game states 0 or 6, when the player can jump or is in state 1
        // or 2.
        if((GameEngine.smGameState == 0 || GameEngine.smGameState == 6)
                && (GameEngine.smPlayerCanJump || GameEngine.smPlayerState == 1 || GameEngine.smPlayerState == 2))
        {
            currentArrrow = smHudArrowGreen;
            int arrowAngle = GameEngine.smPlayerAngle;

            //use level direction
            if ((GameEngine.smLevelSettings & 4) == 0 && GameEngine.smPlayerState == 0)
            {
                //point arrow along velocity, or at the target peg if there is one
                int velocityX = GameEngine.smPlayerVelocityX;
                int velocityY = GameEngine.smPlayerVelocityY;
                if (GameEngine.smTargetPeg != null)
                {
                    velocityX = GameEngine.smTargetPeg.mPosX - GameEngine.smPlayerX;
                    velocityY= GameEngine.smTargetPeg.mPosY - GameEngine.smPlayerY;
                }
                // << 2 brings the atan2 result to the smPlayerAngle scale used below, which is
                // shifted down by 8 before getCos and getSin.
                arrowAngle = Util.atan2(velocityY, velocityX) << 2;
            }
            
            //add offset to direction of arrow
            final int arrow0 = xDrawCam + ((Util.getCos(arrowAngle >>8) * offset) >>12);
            final int arrow1 = yDrawCam + ((Util.getSin(arrowAngle >>8) * offset) >>12);
            // Keeps the arrow centre at least 10 px inside every screen edge.
            int arrowX = Math.max(arrow0, 10);
            int arrowY = Math.max(arrow1, 10);
            arrowX = Math.min(arrowX, smScreenWidth - 10);
            arrowY = Math.min(arrowY, smScreenHeight - 10);
            
            if(GameEngine.smPlayerState != 3 && !smCameraDriveActive)
            {
                drawArrowIndicator(g, currentArrrow, arrowX, arrowY, arrowAngle);
            }
        }
    }
    
    public static final void drawWater(Graphics g)
    {
        // Water is drawn only while smWaterTimer is at least 1 or the level has a shark, and only
        // when the edge is above the screen bottom.
        final int edgeDrawY = ((GameEngine.getWaterHeight() * 96) >>7) - smCameraY;
        //if water is not on screen, does not draw water at all

        if((GameEngine.smWaterTimer >= 1 || GameEngine.smLevelHasShark) && edgeDrawY < smScreenHeight)
        {
            int edgeY = edgeDrawY;
            
            //horizontal
            for(int i = 0; i < 3; i++)
            {
                smWaterEdge.setAnimation(i, 0, false);
                smWaterEdge.setAnimationFrame(0);
                smWaterEdge.logicUpdate(GameEngine.smTimer % smWaterEdge.getAnimationLength());
                // Layer 1 scrolls with smTimer >> 7, while layers 0 and 2 scroll with >> 6. %
                // width wraps the offset into one tile.
                int start = -((GameEngine.smTimer >>(6 + (i &0x1))) + VisualEngine.smCameraX) % smWaterEdge.getWidth();

                // Java's % keeps the dividend's sign, so a positive offset is made negative so
                // that tiling starts at or left of x = 0.
                if(start > 0)
                {
                    start = 0 - (start % smWaterEdge.getWidth());
                }

                for(int j = start; j < smScreenWidth; j += smWaterEdge.getWidth())
                {
                    smWaterEdge.draw(g, j, edgeY);
                }
            }

            //fill rest space with color
            int colorStartY = edgeY + (smWaterEdge.getHeight() * 3);
            g.setColor(0x19D9FF);
            // Clamped so the fill starts no higher than the screen top and is never taller than
            // the screen.
            if(colorStartY < 0)
            {
                colorStartY = 0;
            }
            g.fillRect(0, colorStartY, smScreenWidth, smScreenHeight - colorStartY);
        }
    }
    
    public static final void drawArrowIndicator(Graphics g, SpriteObject sprite, int arrowXDraw, int arrowYDraw, int velocityX)
    {
        if(GameEngine.smBackgroundIsDrawn)
        {
            return;
        }
        
        // The parameter holds an angle. >> 10 then << 8 matches the body's rotation units, but
        // without DRAW_ROTATED_OFFSET.
        int hudRot = velocityX >>10;
        hudRot <<= 8;
        SpriteObject.setRotation(hudRot);
        sprite.draw(g, arrowXDraw, arrowYDraw);
        SpriteObject.setRotation(0);
    }
}
