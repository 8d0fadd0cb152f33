/**
 * Engine state is kept in static fields shared by every method. Positions and velocities carry 8
 * fractional bits, so ">> 8" gives whole pixels and "<< 8" converts back (12 << 8 = 3072 is 12
 * pixels). Player states used below are 0 jumping, 1 circling a peg, 2 holding a rope, 3 glued and
 * 4 shooting hats.
 */
public class GameEngine {

    public static int smShootLevelPlayerCanJumpCounter;
    public static boolean smQuickGame;                    // flag for quick game mode
    public static boolean smQuickGameAllowNewJump;
    private static int smKeys;                            // bits for pressed keys
    public static int smLevelSettings;              // flags for level settings
    public static int smHudFullTimer;               // timer to show particles on the HUD bar when full
    public static int smLevelWidth;                 // width of level
    public static int smLevelHeight;                // height of level
    public static int smFruitCount;                 // The number of fruits in the current level
    public static int smFruitsCollected;            // the number of collected fruits
    public static int smBabyPandasCollected;        // the number of collected baby pandas. These can affect the gravity fields.
    /**
     * Powerup ids compared in this class are 32 glue hat, 33 shooting hats and 34 flying hat. The
     * stored id 37 is the baby panda.
     */
    public static byte POWERUP_TYPE_NONE = -1;
    public static int smPowerupData1;
    public static int smPowerupData2;
    public static int smPowerupData3;
    public static byte smPowerupCollected;          // the id of the powerup hat that is collected
    public static int smPowerupAnimationTimer;
    public static GameObject smTargetPeg;              // peg to which the player should rotate if possible
    public static GameObject smSharkObject;   // the shark object
    public static int smPlayerState;             // the current state of the player
    public static int smPlayerStateTimer;        // how long the player is in the current state
    public static int smCirclingTouchPointX;      // the point where the player starting circling on the current circling peg
    public static int smCirclingTouchPointY;
    public static GameObject smPlayerCirclingCenter; // the object around which the player is rotating when state is circling
    public static int smPlayerCirclingTimer;          // the time that the player has been circling around a peg
    public static int smPlayerHoldRopeTimer;          // the time that the player has been holding on to a rope
    public static boolean smPlayerRopeMovingLeft;     // used to animate the monkey under the rope
    public static byte smPowerupStored;
    public static int smPlayerFanFieldX;
    public static int smPlayerFanFieldY;
    public static int smPlayerX;
    public static int smPlayerY;
    public static int smPlayerOldX;
    public static int smPlayerOldY;
    private static boolean smPlayerHasHitWall;
    public static int smPlayerCollisionX;
    public static int smPlayerCollisionY;
    public static int smPlayerOldCollisionX;
    public static int smPlayerOldCollisionY;
    public static int smPlayerVelocityX;
    public static int smPlayerVelocityY;
    public static int smPlayerAngle;
    public static int smPlayerAngleVelocity;
    public static int smPlayerAngleVelocitySpeedUp;   // the amount by which the angular velocity speeds up, based on circling time
    public static int smPlayerAngleVelocityExtra;     // the extra angular velocity as a result of the speedup
    public static boolean smPlayerCanJump;
    public static boolean smPlayerJumpedOnLastFrame;
    public static byte smPlayerCollectedBananasJump;  // the number of bananas that the player has collected during the jump
    public static boolean smPlayerRotatingCCW;        // flag to indicate that the player is now rotating in the counter-clockwise direction
    public static int[] smRigidBodyItems;      // array of rigid body items
    public static int smGravityX;
    public static int smGravityY;
    // Boss level data
    public static boolean smLevelHasHardBoss;
    // Ticker box
    public static byte smTickerBoxState;
    public static boolean smTickerTimedClosing;

    /**
     * Updates the player. This also handles input for jumping.
     *
     * @param aDeltaT the time since the last update
     */
    public static final void updatePlayer(int aDeltaT) {
        // check if we should blink the HUD bar
        if (!smQuickGame
                        && smSharkObject == null
                        && (!smLevelHasHardBoss)
                        && smFruitCount <= smFruitsCollected) {
            // decrease the timer
            smHudFullTimer -= aDeltaT;
            // check if the timer is smaller than 0
            if (smHudFullTimer < 0) {
                // generate sparkles on the HUD bar
                int x = 10 + Util.getRandom(VisualEngine.smHudNumbers.getWidth() * 4);
                int y = 10 + Util.getRandom(VisualEngine.smHudNumbers.getHeight());
                // All three particles start at the same random point. The 250 reset below limits
                // bursts to one per 250 time units while the bar stays full.
                ParticleSystem.addHudFullFx(x, y);
                ParticleSystem.addHudFullFx(x, y);
                ParticleSystem.addHudFullFx(x, y);

                // reset the timer
                smHudFullTimer = 250;
            }
        }

        // always reset a bunch of variables
        smPlayerJumpedOnLastFrame = false;
        // The previous position is copied before any state moves the player, so the Old fields
        // always hold where the last frame ended.
        smPlayerOldX = smPlayerX;
        smPlayerOldY = smPlayerY;
        smPlayerOldCollisionX = smPlayerCollisionX;
        smPlayerOldCollisionY = smPlayerCollisionY;
        smPlayerStateTimer += aDeltaT;

        // increment powerup animation timer
        smPowerupAnimationTimer += aDeltaT;

        // check if we need to display a powerup active fx around the player
        if ((smPowerupCollected != POWERUP_TYPE_NONE)
                        && (smPowerupAnimationTimer > 100)
                        && (smPlayerState != 4)) {
            // add a powerup active fx particle effect
            ParticleSystem.addPowerupActiveFx(smPlayerX >> 8, smPlayerY >> 8, 0, 0);

            // reset the timer
            smPowerupAnimationTimer = 0;
        }

        // check if the player is holding a rope
        if (smPlayerState == 2) {
            // calculate the length of the rope that is between the two pegs that the monkey is holding
            int x1 = smPlayerCirclingCenter.mPosX;
            // For a rope, mPosX/mPosY is used as the first peg and mWidth/mHeight as the second
            // peg.
            int x2 = smPlayerCirclingCenter.mWidth;
            int y1 = smPlayerCirclingCenter.mPosY;
            int y2 = smPlayerCirclingCenter.mHeight;
            // ropeLength is the pixel length times 16, so pegs 100 pixels apart give (100 << 9) /
            // 32 = 1600. The hold timer advances by aDeltaT, so one crossing takes ropeLength time
            // units. ropeLength must be nonzero because it is a divisor and modulus below.
            int ropeLength = (Util.sqrtApproximate((x2 - x1) >> 8, (y1 - y2) >> 8) << 9) / 32;
            // variable to hold the monkey pos offset
            int holdOffset;

            // if hold timer is 0, set it to the corresponding height
            if (smPlayerHoldRopeTimer == 0) {
                // A timer of 0 marks a fresh grab. Moving right on a rope that is not vertical
                // starts the forward phase at the grab distance from peg 1. Otherwise the timer
                // starts past ropeLength, so the monkey travels back from peg 2, again at its grab
                // distance. The velocity is then zeroed because the rope, not physics, places the
                // monkey.
                if (smPlayerVelocityX >= 0 && x1 - x2 != 0) {
                    smPlayerHoldRopeTimer = (Util.sqrtApproximate((smPlayerX - x1) >> 8, (smPlayerY - y1) >> 8)
                                    << 9)
                                    / 32;
                } else {
                    smPlayerHoldRopeTimer = ropeLength
                                    + (Util.sqrtApproximate((smPlayerX - x2) >> 8, (smPlayerY - y2) >> 8) << 9) / 32;
                }
                
                // reset the velocity
                smPlayerVelocityX = 0;
                smPlayerVelocityY = 0;
            }

            // check if the timer is small enough to let the monkey go left to right or vice versa
            if ((smPlayerHoldRopeTimer % (ropeLength << 1)) < ropeLength) {
                // set the monkey's position between peg 1 and 2 based on the time the monkey has been holding on to
                // the rope
                holdOffset = (smPlayerHoldRopeTimer % (ropeLength << 1)) * ((x2 - x1) >> 8) / ropeLength;
                // One cycle lasts 2 * ropeLength: the first half moves from peg 1 toward peg 2 and
                // the second half moves back. With ropeLength 1600 and timer 2000, 2000 % 3200 =
                // 2000 falls in the second half, a quarter of the way back from peg 2. holdOffset
                // is in whole pixels. Multiplying before dividing keeps it from truncating to
                // zero.
                smPlayerX = x1 + (holdOffset << 8);

                holdOffset = (smPlayerHoldRopeTimer % (ropeLength << 1)) * ((y2 - y1) >> 8) / ropeLength;
                // 1280 is 5 << 8, which hangs the monkey 5 pixels off the rope line along +Y.
                smPlayerY = y1 + (holdOffset << 8) + 1280;

                // set the flag to false
                smPlayerRopeMovingLeft = false;
            } else {
                // set the monkey's position between peg 2 and 1 based on the time the monkey has been holding on to
                // the rope
                holdOffset = ((smPlayerHoldRopeTimer - ropeLength) % ropeLength) * ((x2 - x1) >> 8) / ropeLength;
                // In this half, (timer - ropeLength) % ropeLength equals timer % (2 * ropeLength)
                // - ropeLength, so the offset is measured from peg 2 back toward peg 1.
                smPlayerX = x2 - (holdOffset << 8);

                holdOffset = (((smPlayerHoldRopeTimer - ropeLength) % ropeLength) * ((y2 - y1) >> 8)) / ropeLength;
                smPlayerY = y2 - (holdOffset << 8) + 1280;

                // set the flag to true;
                smPlayerRopeMovingLeft = true;
            }
            // increment the timer
            smPlayerHoldRopeTimer += aDeltaT;
        }

        // check if the player is circling and set the smPlayerX, smPlayerY, angle and collision point accordingly
        if (smPlayerState == 1) {
            // check if we need to show the break animation and if we need to release the object
            if ((smPlayerCirclingCenter.getBoolean(16) == true)
                            && (smPlayerCirclingCenter.getBoolean(32) == false)) {
                // update the timer of the peg
                smPlayerCirclingCenter.mTypeData += aDeltaT;

                // check if we should drop the peg that the player is circling around
                if (smPlayerCirclingCenter.mTypeData > 1800) {
                    // show the falling peg effect
                    ParticleSystem.startFallingPegFx(smPlayerCirclingCenter.mPosX >> 8, smPlayerCirclingCenter.mPosY >> 8);
                    // release peg
                    smPlayerCirclingCenter.setBoolean(32, true);
                }
            }

            // calculate the distance to the player based on the circle timer
            int distanceTime = Math.min(smPlayerCirclingTimer, 350);
            // The radius grows linearly from 0 to 8960 (35 pixels) over the first 350 units of
            // circling, so 175 gives 4480. After that it stays at 35 pixels.
            int radius = distanceTime * 8960 / 350;
            // effectiveTime is capped at 1000, so the sine argument below runs from 0 to 512 and
            // then holds.
            int effectiveTime = Math.min(smPlayerCirclingTimer, 1000);
            // With the baby panda the divisor becomes 46080, so the same extra angular velocity
            // gives two thirds of the normal wobble.
            int maxSpeedUp = 30720;

            // check if we have a baby panda
            if ((smPowerupStored == 37) && (!smQuickGame)) {
                // increase the speedup distance
                maxSpeedUp = (maxSpeedUp * 15) / 10;
            }

            // calculate the up and down movement data based on the circle timer
            int upAndDownAmplitude = ((smPlayerAngleVelocityExtra * 25) / maxSpeedUp) << 8;
            // The amplitude uses smPlayerAngleVelocityExtra from the previous frame, because it is
            // recalculated further down. That extra decays linearly from
            // smPlayerAngleVelocitySpeedUp to 0 over 3000 units of circling, or 5500 with the baby
            // panda. An extra of 30720 without the panda gives a 25 pixel amplitude.
            int upAndDown = (Util.getSin((effectiveTime * 1024) / 2000) * upAndDownAmplitude) >> 12;

            // get the position of the peg
            int pegX = smPlayerCirclingCenter.getRotatingPointX();
            int pegY = smPlayerCirclingCenter.getRotatingPointY();

            // we need to make sure the peg position is the average x,y position of the start with the touch point and
            // the end pos with the peg rotating point
            int additionX;
            int additionY;

            // check if we first max the distance of the peg
            if (distanceTime < 350) {
                // Over the same 350 units the centre slides from the touch point to the peg's
                // rotating point, so the monkey does not snap onto the peg. At 175 units it is
                // halfway.
                additionX = pegX - smCirclingTouchPointX;
                additionY = pegY - smCirclingTouchPointY;
                pegX = smCirclingTouchPointX + ((additionX * distanceTime) / 350);
                pegY = smCirclingTouchPointY + ((additionY * distanceTime) / 350);
            }

            // set the player position and the angle
            smPlayerX = (pegX + smRigidBodyItems[4])
                            + ((Util.getCos(smPlayerAngle >> 8) * (radius + upAndDown)) >> 12);
            smPlayerY = (pegY + smRigidBodyItems[5])
                            + ((Util.getSin(smPlayerAngle >> 8) * (radius + upAndDown)) >> 12);
            // set the collision point
            smPlayerCollisionX = (pegX + smRigidBodyItems[4])
                            + ((Util.getCos(smPlayerAngle >> 8) * radius) >> 12);
            // The collision point leaves out upAndDown, so collisions follow the steady circle
            // rather than the drawn wobble.
            smPlayerCollisionY = (pegY + smRigidBodyItems[5])
                            + ((Util.getSin(smPlayerAngle >> 8) * radius) >> 12);

            // added the time process from last frame
            smPlayerCirclingTimer += aDeltaT;
        }

        // the angular velocity that should be used for calculated
        int calculatedAngularVelocity = smPlayerAngleVelocity;
        // the angular velocity speedup is reset as long as we aren't circling
        if (smPlayerState == 1) {
            // calculate how far we got by circling around
            // base amount
            int effectiveTime = 3000;
            // check if we have a baby panda
            if ((smPowerupStored == 37) && (!smQuickGame)) {
                // increase the speedup distance
                effectiveTime += 2500;
            }

            // calculate the angular velocity speedup based on how long we have been circling
            smPlayerAngleVelocityExtra = smPlayerAngleVelocitySpeedUp
                            - (Math.min(smPlayerCirclingTimer, effectiveTime)
                                            * smPlayerAngleVelocitySpeedUp / effectiveTime);

            // add the angular velocity speedup to the angular velocity
            calculatedAngularVelocity = smPlayerAngleVelocity + smPlayerAngleVelocityExtra;
        }

        // change player angle based on mode CW or CCW and time
        smPlayerAngle += (smPlayerRotatingCCW ? (-calculatedAngularVelocity) : calculatedAngularVelocity) * aDeltaT >> 8;
        // if the player is jumping make sure the angle is the same angle as the player's direction
        if (smPlayerState == 0) {
            // This overwrites the angle instead of adding to it, so the rotation applied just
            // above has no effect while jumping. The angle follows the velocity direction.
            smPlayerAngle = (Util.atan2(smPlayerVelocityY, smPlayerVelocityX) << 10 >> 16) << 8;
        }

        // update the powerups
        updatePowerups(aDeltaT);

        // handle player input impulsed if key pressed in that frame
        if ((smKeys & 0x10) != 0) {
            // close the ticker box on a key press unless it is closing by its timer
            if (smTickerTimedClosing == false) {
                // Only an open ticker box (state 2) closes on this press, and not while it is
                // closing on its own timer. The press still goes on to the jump checks. In the
                // glued state, updatePowerups has already run and cleared bit 0x10, so this block
                // never sees that press.
                if (smTickerBoxState == 2) {
                    closeTickerbox();
                }
            }

            // should we jump?
            if (smPlayerCanJump
                            || (smPlayerState == 1)
                            || (smPlayerState == 2)) {
                // the vector containing the jump direction
                int jumpAngle = smPlayerAngle >> 8;
                // the velocity and impulse of the jump
                boolean doJump = true;
                // When doJump is false, the press only switches into hat shooting and no impulse
                // is added below.
                int velocity;
                int impulse;
                // reset allow new jump
                smQuickGameAllowNewJump = false;

                // we can no longer jump (until we fall down)
                smPlayerCanJump = false;

                // reset the velocity that the player will jump forward with
                velocity = 50 * 256;

                // check if the player is circling or holding rope
                if ((smPlayerState == 1)
                                || (smPlayerState == 2)) {
                    // Leaving a peg or rope discards the old velocity, so the impulse below
                    // becomes the whole velocity. It starts from 80 pixels instead of 50.
                    smPlayerVelocityX = 0;
                    smPlayerVelocityY = 0;
                    // Circling adds (extra << 12) / 30720, so an extra of 30720 adds 4096 (16
                    // pixels) on top of 20480.
                    velocity = 80 * 256;
                    // flag to let the player jump again
                    if ((smPowerupStored != 37) || (smQuickGame)) {
                        // In a normal game with the baby panda stored, leaving a peg does not
                        // re-arm the air jump.
                        smPlayerCanJump = true;
                    }
                    
                    // reset collected bananas
                    smPlayerCollectedBananasJump = 0;
                    
                    // increase the jump speed based on the circling timer
                    if (smPlayerState != 2) {
                        // increase the velocity based on circling speedup
                        velocity += (smPlayerAngleVelocityExtra << 12) / 30720;
                    }
                } else if (smPowerupCollected == 33) {
                    // check if we are in quick game
                    if (smQuickGame) {
                        // make sure the player can always jump in quick game
                        smShootLevelPlayerCanJumpCounter = 0;
                    }

                    // check if we are already shooting hats in a fixed direction
                    if (smPlayerState != 4) {
                        // change the player state
                        changePlayerState(4);
                        // flag to let the player jump again
                        smPlayerCanJump = true;
                        // reset collected bananas
                        smPlayerCollectedBananasJump = 0;
                        // do not actually calculate jump velocity
                        doJump = false;
                        // make sure the velocity is zero, otherwise the player will move further in that direction
                        smPlayerVelocityX = 0;
                        // The first press with the shooting hat only enters state 4 and stops the
                        // monkey. Each later press fires once, spends one of the smPowerupData1
                        // shots and launches at 100 pixels. The press that spends the last shot
                        // still launches.
                        smPlayerVelocityY = 0;
                    } else {
                        // add some beans fx
                        ParticleSystem.addBeansFx(smPlayerX >> 8, smPlayerY >> 8);
                        // decrement shots left
                        smPowerupData1--;

                        // check if we should stop shooting
                        if (smPowerupData1 <= 0) {
                            // stop the hat
                            smPowerupCollected = POWERUP_TYPE_NONE;

                            // end the powerup
                            endPowerupHat();
                        }
                        // set impulse to shoot in the direction of the shooting hats
                        velocity = 100 * 256;
                    }
                } else {
                    // jump towards the target peg, or along the current direction
                    smPlayerJumpedOnLastFrame = true;
                    // This is an air jump. It aims at smTargetPeg when one was found, otherwise it
                    // keeps the current direction. The speed is set to 50 pixels without the baby
                    // panda bonus.
                    int velocityX = smPlayerVelocityX;
                    int velocityY = smPlayerVelocityY;

                    // check if there is a target peg
                    if (smTargetPeg != null) {
                        velocityX = smTargetPeg.mPosX - smPlayerX;
                        velocityY = smTargetPeg.mPosY - smPlayerY;
                    }

                    // normalize the vector
                    int length = Util.sqrtApproximate(velocityX >> 8, velocityY >> 8);
                    // check if the length is zero to avoid divide by zero errors
                    if (length == 0) {
                        // A length under one pixel would divide by zero. Using 1 keeps the raw
                        // components.
                        length = 1;
                    }
                    // Dividing an 8-bit fixed-point component by a whole-pixel length leaves a
                    // unit vector with 8 fractional bits. A target 30 pixels away horizontally and
                    // 40 vertically gives length 50, and components 7680 / 50 = 153 and 10240 / 50
                    // = 204 (about 0.6 and 0.8).
                    velocityX = velocityX / length; // move fixed point by 8 bits
                    velocityY = velocityY / length; // move fixed point by 8 bits

                    // set the impulse
                    velocityX = (velocityX * velocity) >> 8;
                    // Scaling by 12800 then gives 7650 and 10200.
                    velocityY = (velocityY * velocity) >> 8;

                    // set the velocity
                    smPlayerVelocityX = velocityX;
                    smPlayerVelocityY = velocityY;

                    // set the state
                    changePlayerState(0);
                    // Returning here skips the rest of the frame. Bit 0x10 stays set in smKeys,
                    // and gravity, boundary collision, the speed cap and the target search do not
                    // run.
                    return;
                }

                // check if we need to calculate the impulse
                if (doJump) {
                    // check if we have the baby panda
                    if ((smPowerupStored == 37) && (!smQuickGame)) {
                        // increase the jump speed
                        velocity = (velocity * 15) / 10;
                    }
                    
                    // flag that the player jumped in this frame
                    smPlayerJumpedOnLastFrame = true;
                    // calculate the impulse based on the jump angle and impulse
                    impulse = (Util.getCos(jumpAngle) * velocity) >> 12;
                    // velocity is reused to hold the Y component once X has been taken from it.
                    velocity = (Util.getSin(jumpAngle) * velocity) >> 12;
                    // let the monkey jump by setting the velocity
                    smPlayerVelocityX += impulse;
                    // The impulse is added to the current velocity. Only the peg and rope cases
                    // zero that velocity first.
                    smPlayerVelocityY += velocity;
                    // set the player state to jump
                    changePlayerState(0);
                }
            }
            // clear up bit mask
            smKeys &= ~0x10;
        }

        // reset the fan velocity if the player is not jumping
        if (smPlayerState != 0) {
            // Fan forces only act while jumping. Clearing them here keeps a stale field from
            // acting on the next jump.
            smPlayerFanFieldX = 0;
            smPlayerFanFieldY = 0;
        }

        // check if the player is jumping
        if (smPlayerState == 0) {
            // apply gravity pulls on the monkey
            calculateGravityField();

            // check if we have the flying hat
            if (smPowerupCollected != 34) {
                // The flying hat skips gravity and the fan pull entirely, although
                // calculateGravityField still consumes the fan values.
                if (smGravityX != 0) {
                    // Velocity gains gravity * aDeltaT / 256, so the base 4352 over 16 units adds
                    // 272.
                    smPlayerVelocityX += (smGravityX * aDeltaT) >> 8;
                }
                if (smGravityY != 0) {
                    smPlayerVelocityY += (smGravityY * aDeltaT) >> 8;
                }
            }
            
            // add the velocity to the player position
            smPlayerX += (smPlayerVelocityX * aDeltaT) >> 8;
            // The position integrates the velocity that was already updated this frame.
            smPlayerY += (smPlayerVelocityY * aDeltaT) >> 8;
        }
        // check if the player has hit a boundary
        collidePlayerWithLevelBoundaries();
        
        // MAX Speed!
        if (Util.sqrtApproximate(smPlayerVelocityX, smPlayerVelocityY) > 15000) {
            // reduce speed
            smPlayerVelocityX = (smPlayerVelocityX * 240) >> 8;
            // Above 15000 the speed is cut to 240/256 (about 94%) each frame rather than clamped,
            // so a large excess takes several frames to shed. The test uses the raw fixed-point
            // components.
            smPlayerVelocityY = (smPlayerVelocityY * 240) >> 8;
        }
        
        // look for the nearest rotation point in the direction that the player is heading
        if (smPlayerCanJump) {
            // The target search only runs while an air jump is available. Otherwise smTargetPeg
            // keeps its last value.
            smTargetPeg = ObjectManager.findNearestRotationPoint(smPlayerX,
                            smPlayerY, smPlayerVelocityX, smPlayerVelocityY, 175);
        }
        // if the player is not circling on a peg, make collision and normal coordinates the same
        if (smPlayerState != 1) {
            // This copy comes after the boundary check.
            smPlayerCollisionX = smPlayerX;
            smPlayerCollisionY = smPlayerY;
        }
    }

    /**
     * Checks if the player has hit one of the boundaries of the level. If it has, adjust the
     * player coordinates and reflect his speed vector.
     */
    private static void collidePlayerWithLevelBoundaries() {
        // The tests use the collision point in whole pixels with a 12 pixel margin. Unless the
        // player is circling, it still holds the position copied at the end of the previous
        // updatePlayer call.
        int playerX = smPlayerCollisionX >> 8;
        int playerY = smPlayerCollisionY >> 8;

        // check if we hit the left or right side of the screen horizontally
        if ((playerX - 12) < 0) {
            // player hit the left side

            // check if we are a QUICK GAME or AIR
            if (smQuickGame) {
                // start at the right
                smPlayerX = ((smLevelWidth - 12) << 8);

                // set the camera to the player position
                VisualEngine.setCameraPosition((smPlayerX >> 8) * 96 >> 7,
                                (smPlayerY >> 8) * 96 >> 7,
                                VisualEngine.smScreenWidth >> 1, VisualEngine.smScreenHeight >> 1);

                // In a quick game the level wraps. Leaving one side puts the player 12 pixels
                // inside the opposite side and snaps the camera there. The camera target is scaled
                // by 96/128, so a player at 400 pixels gives 300.
                VisualEngine.updateCamera(1);
            } else {
                // set the X pos to half the player's diameter so it doesn't hit the boundary
                smPlayerX = 12 << 8;

                // check if we are in AIR state
                if (smPlayerState == 0) {
                    // start the particle effect displayed at a hit to a wall
                    ParticleSystem.startCollisionParticleFx(smPlayerX >> 8, smPlayerY >> 8, 256,
                                    0);
                }
                // reflect it from the side wall
                resolveCollisionReflection(256, 256, 0);
            }
        } else if (playerX > (smLevelWidth - 12)) {
            // player hit the right side of the screen

            // check if we are a QUICK GAME or AIR
            if (smQuickGame) {
                // start at the left
                smPlayerX = 12 << 8;

                // set the camera to the player position
                VisualEngine.setCameraPosition((smPlayerX >> 8) * 96 >> 7,
                                (smPlayerY >> 8) * 96 >> 7,
                                VisualEngine.smScreenWidth >> 1, VisualEngine.smScreenHeight >> 1);

                VisualEngine.updateCamera(1);
            } else {
                // set the X pos to half the player's diameter so it doesn't hit the boundary
                smPlayerX = (smLevelWidth - 12) << 8;

                // check if we are in AIR state
                if (smPlayerState == 0) {
                    // start the particle effect displayed at a hit to a wall
                    ParticleSystem.startCollisionParticleFx(smPlayerX >> 8, smPlayerY >> 8, -256,
                                    0);
                }
                // reflect it from the side wall
                resolveCollisionReflection(256, -256, 0);
            }
        }

        // check if we hit the bottom or top of the screen
        if ((playerY - 12) < 0) {
            // check if we are a QUICK GAME or AIR
            if (smQuickGame) {
                // start at the bottom
                smPlayerY = ((smLevelHeight - 12) << 8);

                // set the camera to the player position
                VisualEngine.setCameraPosition((smPlayerX >> 8) * 96 >> 7,
                                (smPlayerY >> 8) * 96 >> 7,
                                VisualEngine.smScreenWidth >> 1, VisualEngine.smScreenHeight >> 1);

                VisualEngine.updateCamera(1);
            } else {
                // player hit the top of the screen
                smPlayerY = 12 << 8;

                // check if we are in AIR state
                if (smPlayerState == 0) {
                    // start the particle effect displayed at a hit to a wall
                    ParticleSystem.startCollisionParticleFx(smPlayerX >> 8, smPlayerY >> 8, 0,
                                    256);
                }
                // reflect it from the side wall
                resolveCollisionReflection(256, 0, 256);
            }
        } else {
            // The bottom is tested only when the top was not hit. Wrapping through the bottom in a
            // quick game also allows a new jump.
            if ((playerY) > (smLevelHeight - 12)) {
                // check if we are a QUICK GAME or AIR
                if (smQuickGame) {
                    // allow a new jump after falling through the bottom
                    smQuickGameAllowNewJump = true;
                    // start at the top
                    smPlayerY = 12 << 8;
                    
                    // set the camera to the player position
                    VisualEngine.setCameraPosition((smPlayerX >> 8) * 96 >> 7,
                                    (smPlayerY >> 8) * 96 >> 7,
                                    VisualEngine.smScreenWidth >> 1, VisualEngine.smScreenHeight >> 1);

                    VisualEngine.updateCamera(1);
                } else {
                    // player hit the bottom of the screen
                    smPlayerY = ((smLevelHeight - 12) << 8);

                    // check if we are in AIR state
                    if (smPlayerState == 0) {
                        // start the particle effect displayed at a hit to a wall
                        ParticleSystem.startCollisionParticleFx(smPlayerX >> 8, smPlayerY >> 8, 0,
                                        -256);
                    }
                    // reflect it from the side wall
                    resolveCollisionReflection(256, 0, -256);
                }
            }
        }
    }

    /**
     * Calculates the fan and gravity field on the monkey.
     */
    public static void calculateGravityField() {
        // the gravity values
        smGravityX = 0;
        // Gravity is rebuilt from zero on each call, with a base pull of 17 << 8 along +Y. The
        // stored baby panda adds only 7, which is 7/256 of a pixel.
        smGravityY = 0;

        // base gravity
        smGravityY += 17 * 256;

        // slightly stronger gravity if we have the baby panda
        if ((smPowerupStored == 37) && (!smQuickGame)) {
            // increase the fall down speed a little
            smGravityY += 7;
        }

        // check if we have any baby pandas
        if (smBabyPandasCollected > 0) {
            // Each collected baby panda adds 768 (3 pixels), so two pandas give 4352 + 1536 =
            // 5888.
            smGravityY += smBabyPandasCollected * (256 * 3);
        }
        
        // add the fan velocity
        smGravityX += smPlayerFanFieldX;
        smGravityY += smPlayerFanFieldY;

        // reset the fan velocity
        smPlayerFanFieldX = 0;
        // Fan values are consumed here. Each one must be set again before the next call or it
        // stops acting.
        smPlayerFanFieldY = 0;
    }

    /**
     * Reflects the player speed vector based on the normal vector we get.
     *
     * @param aBounceFactor the amount of bounce
     * @param aNormalX      the normal vector X
     * @param aNormalY      the normal vector Y
     */
    public static final void resolveCollisionReflection(int aBounceFactor, int aNormalX, int aNormalY) {
        // store wall hit
        smPlayerHasHitWall = true;

        // check special powerups such as glue hat
        if (smPowerupCollected == 32) {
            // reset collected bananas
            smPlayerCollectedBananasJump = 0;
            // set the timer to 0
            smPlayerStateTimer = 0;
            // change the state to glue
            changePlayerState(3);
            // store the normal vector of the surface the monkey is glued to
            smPowerupData2 = aNormalX;
            // Glue takes over completely. The normal is kept until the monkey jumps off in
            // updatePowerups, and the early return skips both reflection and jump re-arming.
            smPowerupData3 = aNormalY;
            // reset the velocity
            smPlayerVelocityX = 0;
            // The glue effect sits 18 pixels from the monkey, on the side opposite the normal.
            smPlayerVelocityY = 0;
            // display the glue particle effect
            ParticleSystem.startGlueSurfaceFx((smPlayerX + ((-aNormalX) * 18)) >> 8,
                            (smPlayerY + ((-aNormalY) * 18)) >> 8);
            // done
            return;
        }

        // if the player hits the wall while it's circling, the peg may be released
        if (smPlayerState == 1) {
            // check if the peg should be released on a wall hit
            if (smPlayerCirclingCenter.getBoolean(1024) == true) {
                // let the peg wobble and fall some more
                smPlayerCirclingCenter.setBoolean(8, true);
                // set the player out of the peg
                smPlayerVelocityY = 40 << 8;

                // spin it like a top
                addSpeedToRigidBodyPiece(0, 0, 100);

                // put the player in jumping state again
                changePlayerState(0);
            }
            // check if the peg we are holding is falling
            if (smPlayerCirclingCenter.getBoolean(32) == true) {
                // the player needs to be moved off this peg
                smPlayerCirclingCenter.mTypeData = 6300;

                // let the peg wobble and fall some more
                smPlayerCirclingCenter.setBoolean(8, true);
                // set the player out of the peg
                smPlayerVelocityY = 40 << 8;

                // spin it like a top
                addSpeedToRigidBodyPiece(0, 0, 100);

                // put the player in jumping state again
                changePlayerState(0);
            }
        } else {
            // the player hit a wall, achievement
            addAchievement(11, 1);
        }

        // get the player velocity
        int velocityX = smPlayerVelocityX;
        // After a peg release above, the 40 pixel Y push is the velocity that gets reflected here.
        // Both release branches can run for the same peg.
        int velocityY = smPlayerVelocityY;
        int speed = Util.sqrtApproximate(velocityX, velocityY);

        // check if the speed is below the minimum bounce speed
        if (speed < 5000) {
            // avoid divide by zero
            if (speed == 0) {
                // Below 5000 the vector is stretched to length 5000 so every hit bounces. A zero
                // vector stays zero, because only the divisor changes.
                speed = 1;
            }

            // adjust speed to at least the minimum bounce speed
            velocityX = 5000 * velocityX / speed;
            velocityY = 5000 * velocityY / speed;
        }

        // calculate the reflection vector on the player velocity
        int dotProduct = (velocityX * aNormalX >> 8) + (velocityY * aNormalY >> 8);
        // With aBounceFactor 256 and a normal of length 256, (256 + 256) >> 8 subtracts the normal
        // component twice, which is a mirror reflection. Velocity (0, 6000) on normal (0, -256)
        // gives dot -6000, reflection (0, 6000) and a new Y of -6000. Smaller factors give a
        // softer bounce.
        int reflectionX = dotProduct * aNormalX >> 8;
        int reflectionY = dotProduct * aNormalY >> 8;

        // add some bounce velocity to the speed
        smPlayerVelocityX = velocityX - (((256 + aBounceFactor) * reflectionX) >> 8);
        // After the bounce, level setting bit 4 re-arms jumping only on every sixth wall hit: the
        // counter must pass 5 and then restarts at 0. Without that bit, every hit re-arms jumping,
        // except with the baby panda in a normal game.
        smPlayerVelocityY = velocityY - (((256 + aBounceFactor) * reflectionY) >> 8);

        // check if we are in AIR
        if ((smLevelSettings & 4) != 0) {
            // increase the counter
            smShootLevelPlayerCanJumpCounter++;
            // check if the counter is above the max jumps
            if (smShootLevelPlayerCanJumpCounter > 5) {
                // reset the counter
                smShootLevelPlayerCanJumpCounter = 0;
                // let the player jump again
                smPlayerCanJump = true;
            }
        } else if ((smPowerupStored != 37) || (smQuickGame)) {
            // let the player jump again
            smPlayerCanJump = true;
        }
    }

    /**
     * Updates any item capabilities which may have timers.
     *
     * @param aDeltaT the elapsed time
     */
    public static final void updatePowerups(int aDeltaT) {
        // check if we have the flying hat
        if (smPowerupCollected == 34) {
            // decrement remaining time
            smPowerupData1 -= aDeltaT;
            // check if we should stop the flying
            if (smPowerupData1 <= 0) {
                // add the particle fx of the hat at the monkey head location
                ParticleSystem.startHatFx(VisualEngine.smMonkeyHeadX + VisualEngine.smCameraX,
                                VisualEngine.smMonkeyHeadY + VisualEngine.smCameraY, 0);

                // stop the hat
                smPowerupCollected = POWERUP_TYPE_NONE;

                // end the powerup
                endPowerupHat();
            }
        }

        // if the monkey is attached to a surface by glue, a key press lets it jump off
        if (smPlayerState == 3) {
            // While glued, a key press jumps off at 28160 (110 pixels) along getStickyPowerupAngle
            // and spends one of the smPowerupData1 glues. Clearing bit 0x10 stops updatePlayer's
            // input block from handling the same press.
            if ((smKeys & 0x10) != 0) {
                // get the angle to jump at
                int angle = getStickyPowerupAngle();

                // let the monkey jump by setting the velocity
                smPlayerVelocityX = ((Util.getCos(angle) * 28160) >> 12);
                smPlayerVelocityY = ((Util.getSin(angle) * 28160) >> 12);
                // set the player state to jump
                changePlayerState(0);

                // remove a glue
                smPowerupData1--;

                // check if we have no more item
                if (smPowerupData1 <= 0) {
                    // stop the hat
                    smPowerupCollected = POWERUP_TYPE_NONE;

                    // end the powerup
                    endPowerupHat();
                }
                // clear the stored surface normal
                smPowerupData2 = 0;
                smPowerupData3 = 0;

                // consume the key press
                smKeys &= ~0x10;
            }
        }
    }
}
