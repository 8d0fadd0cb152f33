public class GameEngine {
    public static boolean smBackgroundIsDrawn;
    public static int smQuickGameGoal;
    public static boolean smQuickGame;

    public static int smQuickGameTimeLeft, smQuickGameTimeLimit;
    public static int smQuickGameFiveToGoTimer;
    public static int smLevelSettings;

    public static int smTimer;

    public static int smHighestCombo;
    public static int smFruitsCollectedNoDelay;
    public static int smBabyPandasCollected;

    public static byte smPowerupCollected;
    public static int smWaterTimer;
    public static int smWaterStoppedTimer;
    public static byte smSharkState;

    public static int smMoverData[];
    public static int smMoverLinks[];

    public static int smPlayerState;
    public static int smCirclingTouchPointX, smCirclingTouchPointY;
    public static GameObject smPlayerCirclingCenter;
    public static int smPlayerCirclingTimer;
    public static int smPlayerHoldRopeTimer;
    public static int smPlayerLastHoldRotatingDot;
    public static byte smPowerupStored;

    public static int smPlayerFanFieldX;
    public static int smPlayerFanFieldY;

    public static int smPlayerX;
    public static int smPlayerY;
    public static int smPlayerOldX;
    public static int smPlayerOldY;

    private static int smPlayerBumperBouncesInARow;
    private static int smPlayerBananasInARowNoGravity;

    public static int smPlayerCollisionX;
    public static int smPlayerCollisionY;
    public static int smPlayerOldCollisionX;
    public static int smPlayerOldCollisionY;

    public static int smPlayerVelocityX;
    public static int smPlayerVelocityY;
    public static int smPlayerAngle;
    public static int smPlayerAngleVelocitySpeedUp;
    public static GameObject smPlayerStartObject;
    public static byte smPlayerCollectedBananasJump;
    public static boolean smPlayerRotatingCCW;

    public static int smHippoTimer;


    /**
     * Switches the player to circling state 1 around rotationPoint. The touch point is kept, and
     * the incoming velocity becomes a start angle and an angular speed.
     */
    public static final void attachToRotationPoint(GameObject rotationPoint) {
        int vX = smPlayerVelocityX;
        int vY = smPlayerVelocityY;

        int oX = (smPlayerX - rotationPoint.mPosX) >> 8;
        int oY = (smPlayerY - rotationPoint.mPosY) >> 8;

        // sign of the cross product between offset and velocity decides the rotation direction
        boolean CCW = (oX * vY + -oY * vX) <= 0;
        smPlayerRotatingCCW = CCW;

        // The 256 offset turns the velocity heading one way or the other, following the direction
        // chosen above, in the units of the scaled atan2 result. The shift then gives it 8
        // fractional bits.
        smPlayerAngle = ((CCW) ? 256 : -256) + ((Util.atan2(smPlayerVelocityY, smPlayerVelocityX) * 1024) >> 16);
        smPlayerAngle <<= 8;
        smCirclingTouchPointX = smPlayerX;
        smCirclingTouchPointY = smPlayerY;
        smPlayerCirclingCenter = rotationPoint;
        smPlayerCirclingTimer = 0;
        // Storing the id makes the rotation-point and rope cases ignore this same object until
        // another one is grabbed.
        smPlayerLastHoldRotatingDot = rotationPoint.mUniqueId;
        changePlayerState(1); // circling

        int maxSpeed = 0x5000;
        int vel = 0x7800;
        if (smPowerupStored == 37 && !smQuickGame) {
            vel = (vel * 150) / 100;
        }
        // Angular speed grows linearly with the incoming speed and stops growing at 0x5000. A
        // speed of 0x2800 gives 0x7800 * 0x2800 / 0x5000 = 0x3C00. With the 150% boost vel is
        // 0xB400, and the largest product, 0xB400 * 0x5000, still fits in an int.
        smPlayerAngleVelocitySpeedUp = (vel * Math.min(Util.sqrtApproximate(smPlayerVelocityX, smPlayerVelocityY), maxSpeed)) / maxSpeed;

        // Velocity is cleared only after the heading and angular speed above have been read from
        // it. Clearing it earlier would lose both.
        smPlayerVelocityX = 0;
        smPlayerVelocityY = 0;
        if (smPlayerCirclingCenter.getBoolean(4096)) {
            if ((smLevelSettings & 2) != 0) {
                if (!getTutorialCompleted(64)) {
                    setTickerBoxText(114, false, -1);
                    setTutorialCompleted(64);
                }
            }
            if ((smLevelSettings & 1) != 0) {
                if (!getTutorialCompleted(128)) {
                    setTickerBoxText(115, false, -1);
                    setTutorialCompleted(128);
                }
            }
        }
    }

    /**
     * Applies the effect of touching obj, chosen by mType. The platform cases fall through into
     * the shared block handling.
     */
    public static final void playerObjectCollision(GameObject obj) {
        switch (obj.mType) {
            // rotation points
            case 1:
            case 12:
            case 13:
                smPlayerBumperBouncesInARow = 0;
                smPlayerBananasInARowNoGravity = 0;

                if (obj.mLinkedMover != 0) {
                    byte moverId = obj.mLinkedMover;
                    // smMoverLinks maps the mover id to the start of that mover's record in
                    // smMoverData. The first entry of the record holds the mover type in its low
                    // byte, and id 0 means no mover.
                    int b = smMoverLinks[moverId];
                    int moverType = smMoverData[b + 0] & 0xFF;
                    switch (moverType) {
                        case 0:
                        case 1:
                            addObjectTypeToAchievements(1);
                            break;
                        case 2:
                            addObjectTypeToAchievements(8);
                            break;
                    }
                }

                if (obj.mType == 13) {
                    addObjectTypeToAchievements(2);
                    if (!obj.getBoolean(256)) {
                        vibrate(250);
                        obj.setBoolean(256, true);
                        obj.mLifeTimer = 0;
                        // Flag 256 makes the 5000 count once per object.
                        smWaterStoppedTimer += 5000;
                    }
                }

                if (obj.mType == 12) {
                    addObjectTypeToAchievements(2);
                    if (!obj.getBoolean(256)) {
                        vibrate(250);
                        obj.setBoolean(256, true);
                        obj.mLifeTimer = 0;
                    }
                    // Water starts only from timer 0 and only once every valve is on. Setting the
                    // timer to 1 stops later valve hits from starting it again.
                    if (smWaterTimer == 0) {
                        if (ObjectManager.areAllValvesSetOn()) {
                            if (!getTutorialCompleted(32768)) {
                                setTickerBoxText(123, true, -1);
                                setTutorialCompleted(32768);
                            }
                            smWaterTimer = 1;
                        }
                    }
                }

                // The object must differ from the last one grabbed, so a point just left is not
                // grabbed again while it still overlaps. Only free flight, state 0, can attach.
                if (obj.mUniqueId != smPlayerLastHoldRotatingDot) {
                    if (smPlayerState == 0) {
                        attachToRotationPoint(obj);
                        addAchievement(9, 1);

                        if (obj.getBoolean(1024)) {
                            // -1 means the timer has not started. A running timer is never reset
                            // by later grabs.
                            if (smHippoTimer == -1) {
                                smHippoTimer = 0;
                            }
                        }

                        if (obj.getBoolean(64)) {
                            addObjectTypeToAchievements(2);
                            // Without flag 512 a switch can be turned on only once. With it, every
                            // grab flips flag 256 again and reports the toggle.
                            if (!obj.getBoolean(256) || obj.getBoolean(512)) {
                                vibrate(250);
                                obj.setBoolean(256, !obj.getBoolean(256));
                                ObjectManager.switchToggled(obj.mTypeData);
                            }
                        }
                    }
                }

                break;

            // bumper
            case 2:
                smPlayerBumperBouncesInARow++;
                // Every hit from the fifth in a row onward reports achievement 3, until a rotation
                // point, rope or block resets the count.
                if (smPlayerBumperBouncesInARow >= 5) {
                    addAchievement(3, 1);
                }

                {

                    //get center positions
                    int nX = obj.mPosX >> 8;
                    int nY = obj.mPosY >> 8;
                    int oX = smPlayerOldX >> 8;
                    int oY = smPlayerOldY >> 8;

                    //vector from center to old position
                    int dX = (oX - nX);
                    int dY = (oY - nY);

                    //dot product between that vector and velocity
                    int dotResult = (dX * smPlayerVelocityX) + (dY * smPlayerVelocityY);

                    //only when the player moves towards the bumper
                    //(meaning negative or 0 dot product)
                    if (dotResult <= 0) {
                        //normalize the vector
                        int totalVelo = Util.sqrtApproximate(dX, dY);
                        if (totalVelo == 0) totalVelo = 1;
                        // This scales the direction to length 256, a unit vector with 8 fractional
                        // bits. The zero guard covers a player exactly on the centre, where the
                        // vector stays (0, 0).
                        dX = (dX << 8) / totalVelo;
                        dY = (dY << 8) / totalVelo;

                        //place player on the border of the obst (plus safe zone)
                        int safeZone = (12 + 2);
                        // A unit vector times a pixel radius lands in the same 8-bit fixed point
                        // as mPosX. For example, dX 256 with radius 20 moves 256 * 34 = 8704,
                        // which is 34 pixels. The 12 matches half of the 24-pixel player box used
                        // for blocks.
                        smPlayerX = (obj.mPosX + (dX * (obj.mRadius + safeZone)));
                        smPlayerY = (obj.mPosY + (dY * (obj.mRadius + safeZone)));


                        if (obj.mType == 2 && smPlayerState == 0) {
                            int rX = (obj.mPosX + (dX * obj.mRadius)) >> 8;
                            int rY = (obj.mPosY + (dY * obj.mRadius)) >> 8;

                            ParticleSystem.startCollisionParticleFx(rX, rY, dX, dY);
                        }
                        obj.mLifeTimer = 0;
                        // Each unit-normal component is shifted by 256 so that both halves stay
                        // non-negative and the Y half cannot borrow from the X half. A normal of
                        // (256, 0) is stored as (512 << 16) | 256.
                        obj.mTypeData = ((dX + 256) << 16) | (dY + 256);

                        //reflect the player's velocity
                        int rotation = obj.mElasticity;
                        resolveCollisionReflection(rotation, dX, dY);
                    }
                }
                break;

            // platforms, speed is limited first
            case 4:
            case 5:
            case 6:
            case 7:
                int smPlayerVelo = Util.sqrtApproximate(smPlayerVelocityX, smPlayerVelocityY);
                if (smPlayerVelo > 0x5000) {
                    if (smPlayerVelo == 0) smPlayerVelo = 1;
                    smPlayerVelocityX = (smPlayerVelocityX * 0x5000) / smPlayerVelo;
                    smPlayerVelocityY = (smPlayerVelocityY * 0x5000) / smPlayerVelo;
                }
            // Cases 4 to 7 fall through to here after the speed cap. For types 3 to 7, and for
            // banana boxes hit outside free flight, the bounding box is not refreshed in this
            // method, so GameObject.smBoundingBox* must already describe obj.
            case 3:
            case 98:
            case 99:
                smPlayerBumperBouncesInARow = 0;

                // banana boxes
                if (obj.mType == 99 || obj.mType == 98) {
                    if (!getTutorialCompleted(8)) {
                        setTickerBoxText(111, false, -1);
                        setTutorialCompleted(8);
                    }
                    if (smPlayerState == 0) {
                        obj.getBoundingBox();
                        int oX = GameObject.smBoundingBoxX;
                        int oY = GameObject.smBoundingBoxY;
                        int oW = GameObject.smBoundingBoxW;
                        int oH = GameObject.smBoundingBoxH;

                        obj.mLifeTimer = 0;
                        // Each hit in free flight takes 3 from mTypeData, and at zero or below the
                        // box breaks. Only type 99 releases bananas, five of them; type 98
                        // releases none.
                        obj.mTypeData -= 3;

                        ParticleSystem.startBananaBoxShakeFx(oX, oY, oW, oH);
                        if (obj.mTypeData <= 0) {
                            obj.setBoolean(8, true);
                            ParticleSystem.startBananaBoxBrakeFx(oX, oY, oW, oH);
                            int items = 0;
                            if (obj.mType == 99) {
                                items = 5;
                            }
                            for (int i = 0; i < items; i++) {
                                // The -16 centres each 32 by 32 banana on a random point inside
                                // the box.
                                GameObject bananaObj = ObjectManager.addObject((byte) 100, oX + Util.getRandom(oW) - 16, oY + Util.getRandom(oH) - 16);
                                bananaObj.mWidth = 32;
                                bananaObj.mHeight = 32;
                                bananaObj.mTypeData = 256;
                                bananaObj.setBoolean(8, true);
                            }
                            addAchievement(10, 1);
                            vibrate(125);
                        } else {
                            vibrate(75);
                        }
                    }
                }

                //with status flag 4 set, only collide when the player was above the top edge
                if (!obj.getBoolean(4) || (smPlayerOldY >> 8) <= GameObject.smBoundingBoxY - 12) {
                    int oX0 = smPlayerOldCollisionX >> 8;
                    int oY0 = smPlayerOldCollisionY >> 8;
                    int nX0 = smPlayerCollisionX >> 8;
                    int nY0 = smPlayerCollisionY >> 8;

                    // bisect between old and new position to find the last free spot
                    final int superSampleF = 5;
                    // Each step halves the segment between the last free point and the first
                    // colliding one, so after 5 steps the gap is a thirty-second of the move. The
                    // 24 by 24 test box is centred on the midpoint, hence the -12.
                    for (int i = 0; i < superSampleF; ++i) {
                        int midX = oX0 + ((nX0 - oX0) >> 1) - 12;
                        int midY = oY0 + ((nY0 - oY0) >> 1) - 12;
                        if (Util.rectangleCollision(
                                midX, midY,
                                24,
                                24,
                                GameObject.smBoundingBoxX,
                                GameObject.smBoundingBoxY,
                                GameObject.smBoundingBoxW,
                                GameObject.smBoundingBoxH)) {
                            nX0 = oX0 + ((nX0 - oX0) >> 1);
                            nY0 = oY0 + ((nY0 - oY0) >> 1);
                        } else {
                            oX0 += (nX0 - oX0) >> 1;
                            oY0 += (nY0 - oY0) >> 1;
                        }
                    }

                    // The player ends on the last free point, not on the colliding one, in both
                    // the collision and the position fields.
                    smPlayerCollisionX = oX0 << 8;
                    smPlayerCollisionY = oY0 << 8;
                    smPlayerX = oX0 << 8;
                    smPlayerY = oY0 << 8;

                    int halfW = GameObject.smBoundingBoxW >> 1;
                    int halfH = GameObject.smBoundingBoxH >> 1;

                    int distToObjMidX = (smPlayerX >> 8) - (GameObject.smBoundingBoxX + halfW);
                    int distToObjMidY = (smPlayerY >> 8) - (GameObject.smBoundingBoxY + halfH);

                    boolean inWithinX = !(Math.abs(distToObjMidX) >= halfW);
                    boolean inWithinY = !(Math.abs(distToObjMidY) >= halfH);

                    // Within both ranges both axes are clamped, giving a corner. Within only the X
                    // range only Y is clamped, giving a point on the top or bottom edge. Within
                    // only the Y range only X is clamped, giving a point on a side edge. Outside
                    // both ranges both are clamped, giving the nearest corner.
                    boolean edgeHit = inWithinX & inWithinY;
                    boolean side = !(inWithinX ^ edgeHit);
                    if (side) {
                        distToObjMidX = halfW * ((distToObjMidX < 0) ? -1 : 1);
                    }
                    boolean topBottom = !(inWithinY ^ edgeHit);
                    if (topBottom) {
                        distToObjMidY = halfH * ((distToObjMidY < 0) ? -1 : 1);
                    }
                    int lineX = distToObjMidX + (GameObject.smBoundingBoxX + halfW);
                    int lineY = distToObjMidY + (GameObject.smBoundingBoxY + halfH);

                    //vector from closest point to player midpoint
                    int siteDiffX = (smPlayerX >> 8) - lineX;
                    int siteDiffY = (smPlayerY >> 8) - lineY;

                    //normalize the vector
                    int totalVelo = Util.sqrtApproximate(siteDiffX, siteDiffY);
                    if (totalVelo == 0) totalVelo = 1;
                    int normX = (siteDiffX << 8) / totalVelo;
                    int normY = (siteDiffY << 8) / totalVelo;

                    //the velocity and the normalized vector should point into different directions (anti-parallel)
                    int dotResultV = (normX * smPlayerVelocityX) + (normY * smPlayerVelocityY);
                    if (dotResultV <= 0) {
                        int rotDegrees = obj.mElasticity;

                        if (obj.mType == 3 && smPlayerState == 0) {
                            ParticleSystem.startCollisionParticleFx(lineX, lineY, normX, normY);
                        }

                        resolveCollisionReflection(rotDegrees, normX, normY);
                    }
                }
                break;

            case 8:
            case 9:
                playerHitLethalBlock();
                break;

            // rope
            case 10:
                addObjectTypeToAchievements(4);
                smPlayerBumperBouncesInARow = 0;
                smPlayerBananasInARowNoGravity = 0;
                if (obj.mUniqueId != smPlayerLastHoldRotatingDot) {
                    if (smPlayerState == 0) {
                        smCirclingTouchPointX = smPlayerX;
                        smCirclingTouchPointY = smPlayerY;
                        smPlayerCirclingCenter = obj;
                        smPlayerCirclingTimer = 0;
                        smPlayerLastHoldRotatingDot = obj.mUniqueId;
                        changePlayerState(2); // holding the rope
                        smPlayerHoldRopeTimer = 0;
                    }

                }
                break;

            // fan field, type data holds the direction
            case 11:
                // Each call pushes by 6400: 1 lowers Y, 2 raises X, 3 raises Y and 4 lowers X.
                // Other values add nothing, and the push accumulates over repeated calls.
                switch (obj.mTypeData) {
                    case 1:
                        smPlayerFanFieldY -= 6400;
                        break;
                    case 2:
                        smPlayerFanFieldX += 6400;
                        break;
                    case 3:
                        smPlayerFanFieldY += 6400;
                        break;
                    case 4:
                        smPlayerFanFieldX -= 6400;
                        break;
                }
                break;

            // powerups
            case 32:
            case 33:
            case 34:
                obj.setBoolean(8, true);
                obj.mLifeTimer = 0;
                // The previous hat powerup is ended before the new effect starts.
                endPowerupHat();
                startPowerupEffect(obj.mType);
                ParticleSystem.startPowerupCollectedFx(
                        (obj.mPosX >> 8) + (obj.mWidth >> 1),
                        (obj.mPosY >> 8) + (obj.mHeight >> 1)
                );
                break;

            // checkpoint
            case 35:
                // mTypeData 0 marks an unused checkpoint. Setting it to 1 means only the first
                // touch changes the respawn peg.
                if (obj.mTypeData == 0) {
                    GameObject oBeforePandasSpawnPos = ObjectManager.findPeg(
                            obj.mPosX >> 8,
                            obj.mPosY >> 8,
                            obj.mWidth,
                            obj.mHeight
                    );
                    VisualEngine.smPegCheckpoint.setAnimation(0, 1, false);

                    smPlayerStartObject = oBeforePandasSpawnPos;
                    obj.mTypeData = 1;
                    if (!getTutorialCompleted(512)) {
                        setTickerBoxText(117, false, -1);
                        setTutorialCompleted(512);
                    }
                }
                break;

            // baby panda
            case 36:
                vibrate(75);
                obj.setBoolean(8, true);
                smBabyPandasCollected++;
                ParticleSystem.startBabyPandaFx(
                        (obj.mPosX >> 8) + (obj.mWidth >> 1),
                        (obj.mPosY >> 8) + (obj.mHeight >> 1)
                );
                break;

            case 60:
            case 61:
                obj.mLifeTimer = 0;
                break;

            case 63:
                obj.setBoolean(256, true);
                if (!getTutorialCompleted(256)) {
                    setTickerBoxText(116, true, -1);
                    setTutorialCompleted(256);
                }
                break;

            case 65:
            case 66:
                if (obj.mType == 66) {
                    // In shark state 3 this object returns at once and does not kill the player.
                    if (smSharkState == 3) {
                        return;
                    }
                }

                playerHitLethalBlock();
                break;

            case 68:
            case 69:
                playerHitLethalBlock();
                break;

            // bananas
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                obj.setBoolean(8, true);

                vibrate(50);

                if (!smBackgroundIsDrawn) {
                    smPlayerCollectedBananasJump++;
                }
                // Types 100 to 104 map to index 0 to 4 for the achievement and the fruit effect.
                int bIdx = obj.mType - 100;
                if (!smBackgroundIsDrawn) {
                    addAchievement(0 + bIdx, 1);
                }
                smFruitsCollectedNoDelay++;


                if (smPowerupCollected == 34) {
                    // This counts only while smPowerupCollected is 34. At 25 in a row it reports
                    // achievement 4, and grabbing a rotation point or rope resets the count.
                    smPlayerBananasInARowNoGravity++;
                    if (smPlayerBananasInARowNoGravity >= 25) {
                        addAchievement(4, 1);
                    }
                }

                int halfFanOfBy = 16;

                if (!smBackgroundIsDrawn) {
                    // Multiplying by 96 >> 7 scales world pixels by three quarters into screen
                    // space before the camera is subtracted. A banana at pixel 100 gives (100 +
                    // 16) * 96 >> 7 = 87.
                    int rX = ((obj.mPosX >> 8) + halfFanOfBy) * 96 >> 7;
                    int rY = ((obj.mPosY >> 8) + halfFanOfBy) * 96 >> 7;

                    ParticleSystem.startFruitFx(rX - VisualEngine.smCameraX, rY - VisualEngine.smCameraY, bIdx);
                }

                ParticleSystem.addScalingStarFx(
                        (obj.mPosX >> 8) + (obj.mWidth >> 1),
                        (obj.mPosY >> 8) + (obj.mHeight >> 1),
                        1);

                ParticleSystem.startFruitCollectedFx(
                        (obj.mPosX >> 8) + (obj.mWidth >> 1),
                        (obj.mPosY >> 8) + (obj.mHeight >> 1)
                );

                if (!smBackgroundIsDrawn)
                    if ((smPlayerCollectedBananasJump & 1) == 0) {
                        ParticleSystem.addComboNumberFx(
                                (obj.mPosX >> 8) + (obj.mWidth >> 1),
                                (obj.mPosY >> 8) + (obj.mHeight >> 1),
                                smPlayerCollectedBananasJump
                        );

                        if (smHighestCombo < smPlayerCollectedBananasJump) {
                            smHighestCombo = smPlayerCollectedBananasJump;
                        }
                    }


                if (smQuickGame) {
                    smQuickGameTimeLeft += getTimeForBanana();
                    // Bonus time never raises the remaining time above the limit.
                    smQuickGameTimeLeft = Math.min(smQuickGameTimeLeft, smQuickGameTimeLimit);
                    // The countdown starts once five or fewer bananas remain. With a goal of 30 it
                    // starts at the 25th banana, since 25 + 6 > 30.
                    if (smFruitsCollectedNoDelay + 6 > smQuickGameGoal) {
                        if (smQuickGameFiveToGoTimer == 0) {
                            smQuickGameFiveToGoTimer = 1;
                        }
                    }
                }

                // respawn the banana at a random spot away from its old position
                if (smBackgroundIsDrawn) {
                    // In background mode the banana is moved instead of removed. A screen spot 40
                    // pixels in from each edge is converted back to world pixels by the inverse of
                    // the 96/128 scale, so screen 40 becomes 53. Spots within 50 world pixels of
                    // the old one on both axes are retried. At a width or height of exactly 80 the
                    // remainder is by zero and throws.
                    do {
                        int nX = 40;
                        int nY = 40;
                        nX = nX + (Util.getRandom() % (VisualEngine.smScreenWidth - nX - 40));
                        nY = nY + (Util.getRandom() % (VisualEngine.smScreenHeight - nY - 40));
                        nX = (nX << 7) / 96;
                        nY = (nY << 7) / 96;

                        if (Math.abs(nX - (obj.mPosX >> 8)) < 50 && Math.abs(nY - (obj.mPosY >> 8)) < 50)
                            continue;

                        obj.mPosX = nX << 8;
                        obj.mPosY = nY << 8;
                        // The moved banana takes a type from 100 to 104 picked by smTimer, and
                        // flag 8 is cleared.
                        obj.mType = (byte) (100 + (smTimer % 5));
                        obj.setBoolean(8, false);
                        break;
                    } while (true);
                }


                break;


        }
    }

}
