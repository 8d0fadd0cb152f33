public class GameEngine {

	public static boolean smCheatsEnabled = false;

	public static int smQuickGameGoal;

	public static int smPowerupHatWorn = -1;

	public static boolean smQuickGame;

	public static int smQuickGameTimeLeft;

	public static int smQuickGameTimeLimit;

	public static int smQuickGameTimeElapsed;

	public static int smQuickGameStage;

	private static int smKeysHold;

	public static int smLevelSettings;

	public static int smGoalX;
	public static int smGoalY;
	public static int smGoalFreeSpaceBelow;
	public static int smGoalDroppingTime;
	public static boolean smGoalDropParticlesDropped;

	public static int smGameState;

	public static int smAccumulatedTime;
	public static int smStateTime;

	public static int smCurrentLevel;

	public static int smHighestCombo;

	public static int smFruitCount;
	public static int smFruitsCollected;
	public static int smFruitsCollectedNoDelay;
	public static int smBabyPandasCount;
	public static int smBabyPandasCollected;

	public static byte POWERUP_TYPE_NONE = -1;

	public static int smPowerupData2;
	public static int smPowerupData3;
	public static byte smPowerupCollected;

	public static int smChargeMeterCount;

	public static GameObject smTargetPeg;

	public static int smWaterTimer;
	public static int smWaterStoppedTimer;

	public static boolean smLevelHasShark;
	public static byte smSharkState;
	public static int smSharkStateHpLeft;

	public static int smPlayerState;
	public static int smPlayerStateTimer;

	public static GameObject smPlayerCirclingCenter;

	public static boolean smPlayerRopeMovingLeft;

	public static int smPlayerFanFieldX;
	public static int smPlayerFanFieldY;

	public static int smPlayerX;
	public static int smPlayerY;

	public static int smPlayerOldX;
	public static int smPlayerOldY;

	private static boolean smPlayerHasHitWall;
	private static int smPlayerBumperBouncesInARow;
	private static int smPlayerBananasInARowNoGravity;

	public static int smPlayerCollisionX;
	public static int smPlayerCollisionY;

	public static int smPlayerVelocityX;
	public static int smPlayerVelocityY;

	public static int smPlayerAngle;

	public static boolean smPlayerCanJump;
	public static boolean smPlayerJumpedOnLastFrame;

	public static GameObject smPlayerStartObject;

	public static byte smPlayerCollectedBananasJump;

	public static boolean smPlayerRotatingCCW;

	/**
	 * Six ints per piece: current x, y, previous x, y, rotated rest offset x, y, all in 24.8 fixed
	 * point; the length must be six times the number of RIGID_BODY_LOCATIONS pairs.
	 */
	public static int[] smRigidBodyItems;

	public static final int[] RIGID_BODY_LOCATIONS;

	private static final int[] RIGID_BODY_LENGTHS;

	public static int smGravityY;

	public static int smPostGameVisibleAchievement;

	public static boolean smLevelHasHardBoss;

	public static byte smTickerBoxState;

	public static final void updatePhysics(int aFrameTime) {
		smAccumulatedTime += aFrameTime;

		// run fixed 33 ms physics steps
		while(smAccumulatedTime > 33) {

			updatePhysics();

			smAccumulatedTime -= 33;
		}
	}

	public static final void updatePhysics() {
		if(smGameState == 0) {
			updatePlayer(33);
			updatePandas();
		}
		ObjectManager.logicUpdate(33);

		if(smGameState == 0) {
			ObjectManager.collidePlayerWithItems(
					(smPlayerCollisionX >> 8) - 12,
					(smPlayerCollisionY >> 8) - 12,
					24, 24);

			// The rigid body pieces are not updated while in player state 4.
			if(smPlayerState != 4) {
				updateRigidBodyPieces();
			}
		}
	}

	public static final void resetMenuLogic() {
		smPlayerX = VisualEngine.smScreenWidth << 7;
		smPlayerY = VisualEngine.smScreenHeight << 7;

		VisualEngine.setCameraPosition(0, 0, 0, 0);

		initRigidBodyPieces();

		ObjectManager.reset();

		int margin = 40;
		int randomizedX = margin + Util.getRandom() % (VisualEngine.smScreenWidth - margin - margin);
		int randomizedY = margin + Util.getRandom() % (VisualEngine.smScreenHeight - margin - margin);

		// Level units are screen pixels scaled by 128/96; a 240 px screen gives 320 level pixels.
		GameObject rollingItem = ObjectManager.addObject((byte) 100, (randomizedX << 7) / 96, (randomizedY << 7) / 96);
		rollingItem.mWidth = 32;
		rollingItem.mHeight = 32;
	}

	public static final void updateMenuBackground(boolean aHasJoystickInput, int aJoystickInputX, int aJoystickInputY) {
		int levelPixelWidth = (VisualEngine.smScreenWidth << 7) / 96;
		int levelPixelHeight = (VisualEngine.smScreenHeight << 7) / 96;

		// A jump larger than the level in one step resets the player to the level centre with zero
		// velocity.
		if((Util.getManhattanDistance(smPlayerOldX, smPlayerOldY, smPlayerX, smPlayerY) >> 8) > Math.max(levelPixelHeight, levelPixelWidth))
		{
			smPlayerX = (levelPixelWidth << 7);
			smPlayerY = (levelPixelHeight << 7);
			smPlayerVelocityX = 0;
			smPlayerVelocityY = 0;
		}

		smPlayerOldX = smPlayerX;
		smPlayerOldY = smPlayerY;

		if(aHasJoystickInput)
		{
			smPlayerVelocityX += aJoystickInputX;
			smPlayerVelocityY += aJoystickInputY;
		}
		else
		{
			GameObject firstItem = ObjectManager.getObjects()[0];
			int dX = (firstItem.mPosX - smPlayerX) >> 8;
			int dY = (firstItem.mPosY - smPlayerY) >> 8;
			int hypotenuse = Util.sqrtApproximate(dX, dY);
			int totalSpeed = 175 * hypotenuse;
			// Or-ing in 1 keeps the divisor non-zero when the item sits on the player; the result
			// is about 175 * d / hypotenuse, e.g. d = (30, 40) gives (104, 139).
			int div = (hypotenuse * hypotenuse) | 1;

			int velX = totalSpeed * dX / div;
			int velY = totalSpeed * dY / div;

			smPlayerVelocityX += velX;
			smPlayerVelocityY += velY;
		}

		smPlayerAngle = Util.atan2(smPlayerVelocityY, smPlayerVelocityX);
		smPlayerAngle <<= 2;

		smPlayerVelocityX = (smPlayerVelocityX * 240) >> 8;
		smPlayerVelocityY = (smPlayerVelocityY * 240) >> 8;
		smPlayerX += smPlayerVelocityX;
		smPlayerY += smPlayerVelocityY;

		// 7680 is 30 px in 24.8, keeping a 30 px margin on every edge.
		smPlayerX = Math.max(7680, Math.min(smPlayerX, (levelPixelWidth - 30) << 8));
		smPlayerY = Math.max(7680, Math.min(smPlayerY, (levelPixelHeight - 30) << 8));

		ObjectManager.collidePlayerWithItems(
				(smPlayerX >> 8) - 12,
				(smPlayerY >> 8) - 12,
				24, 24);

		updateRigidBodyPieces();

		ParticleSystem.updateEffects(33);
	}

	public static final void updateGoal() {
		if(((smLevelSettings & 1) != 0) && smFruitCount > smFruitsCollected) {
			return;
		}

		if((smLevelSettings & 2) != 0) {
			// Needs smPlayerCirclingCenter non-null whenever settings bit 2 is set.
			if(smPlayerCirclingCenter.getBoolean(4096)) {
				if(smPlayerState == 1) {
					smBabyPandasCount -= smBabyPandasCollected;
					smBabyPandasCollected = 0;
				}
			}
			// The cheat key skips only the baby panda requirement; the other checks still run.
			if(!(smCheatsEnabled && (smKeysHold & 0x20) != 0))
			if(smBabyPandasCount > smBabyPandasCollected) {
				return;
			}
		}

		if(collideGoal()) {
			ParticleSystem.startCageBrokeFx(smGoalX - 30, smGoalY + 35, 60, 70);
			VisualEngine.smGoalCage.setAnimationFrame(0);

			// check how much free space below cage
			int collisionRectX = smGoalX - 22;
			int collisionRectY = smGoalY + 89;
			int collisionRectW = 44;
			int collisionRectH = 10;

			int freeSpaceBelow = 0;
			boolean foundGeom = false;

			// Probes downward in 32 px steps; movedBy then trims the last step back to the surface
			// hit.
			while(foundGeom == false) {
				freeSpaceBelow += 32;
				int movedBy = ObjectManager.collideRectWithGeometry(
						collisionRectX,
						collisionRectY + freeSpaceBelow,
						collisionRectW,
						collisionRectH);

				if(movedBy >= 0) {
					freeSpaceBelow += movedBy - 32;
					foundGeom = true;
				}
			}

			smGoalFreeSpaceBelow = freeSpaceBelow;
			smGoalDropParticlesDropped = false;
			// 10 per pixel of fall, clamped to 750..3000; 120 px gives 1200 and 50 px gives 750.
			smGoalDroppingTime = smGoalFreeSpaceBelow * 10;
			if(smGoalDroppingTime < 750) {
				smGoalDroppingTime = 750;
			}
			if(smGoalDroppingTime > 3000) {
				smGoalDroppingTime = 3000;
			}

			vibrate(450);
			VisualEngine.startCameraShake(200);

			changeGameState(3);
		}

		if(smLevelHasShark && (smSharkStateHpLeft <= 0)) {
			changeGameState(1);
		}

		if((smLevelSettings & 4) != 0) {
			if(smFruitsCollected >= smFruitCount) {
				changeGameState(1);
			}
		}

		if(smQuickGame && (smFruitsCollected >= smQuickGameGoal)) {
			changeGameState(5);
		}
	}

	public static final boolean collideGoal() {
		// The hint compares goal pixels with the player position shifted out of 24.8 and is shown
		// once, outside quick games.
		if((getTutorialCompleted(32) == false) && (smQuickGame == false))
		if(Util.getManhattanDistance(
				smGoalX, smGoalY,
				smPlayerX >> 8, smPlayerY >> 8) < 175) {
			setTickerBoxText(113, false, -1);
			setTutorialCompleted(32);
		}

		if(smCheatsEnabled && (smKeysHold & 0x20) != 0) {
			smFruitsCollected = smFruitCount;
			// Clearing the bit makes the cheat fire once per key press.
			smKeysHold &= ~0x20;
			return true;
		}

		// These modes never finish through the cage; they end through their own checks in
		// updateGoal.
		if(smLevelHasShark || smLevelHasHardBoss || smQuickGame) {
			return false;
		}

		if(smPlayerCirclingCenter.getBoolean(4096)) {
			if(smPlayerState == 1) {
				return true;
			}
		}

		return false;
	}

	public static final void changePlayerState(int aState) {
		smPlayerStateTimer = 0;
		smPlayerState = aState;
	}

	public static final void initRigidBodyPieces() {
		for(int i = 0; i < 5; i++) {
			int j = i * 6;
			smRigidBodyItems[j + 0] = smPlayerX + (RIGID_BODY_LOCATIONS[i * 2] << 8);
			smRigidBodyItems[j + 1] = smPlayerY + (RIGID_BODY_LOCATIONS[(i * 2) + 1] << 8);

			// Randomized previous x and a previous y 50 below give each piece a small initial
			// velocity so the pieces don't start in lockstep.
			smRigidBodyItems[j + 2] = smRigidBodyItems[j + 0] + Util.getRandom(500) - 250;
			smRigidBodyItems[j + 3] = smRigidBodyItems[j + 1] + 50;

			smRigidBodyItems[j + 4] = RIGID_BODY_LOCATIONS[i * 2] << 8;
			smRigidBodyItems[j + 5] = RIGID_BODY_LOCATIONS[i * 2 + 1] << 8;
		}
		// Extra passes let the pieces settle onto their constraints before the first frame is
		// drawn.
		for(int i = 0; i < 5; i++) {
			updateRigidBodyPieces();
		}
	}

	public static final void addSpeedToRigidBodyPiece(int aItem, int aVelX, int aVelY) {
		aItem *= 6;
		// Verlet velocity is current minus previous, so raising the previous position by aVel
		// moves the piece by -aVel per step.
		smRigidBodyItems[aItem + 2] += aVelX << 8;
		smRigidBodyItems[aItem + 3] += aVelY << 8;
	}

	public static final void updateRigidBodyPieces() {
		boolean spawnGlueFx = false;
		if((smPowerupCollected == 32) && smPlayerJumpedOnLastFrame) {
			spawnGlueFx = true;
		}

		int bodyItemIndex = 0;

		for(int item = 0; item < smRigidBodyItems.length; item += 6) {
			int posX = RIGID_BODY_LOCATIONS[bodyItemIndex << 1];
			int posY = RIGID_BODY_LOCATIONS[(bodyItemIndex << 1) + 1];

			// Rotation uses 4096-scaled sin and cos; rope and state 3 keep the pieces unrotated.
			int angle = (smPlayerAngle + (1 << 16)) >> 8;
			if((smPlayerState == 2) || (smPlayerState == 3)) {
				angle = 0;
			}

			smRigidBodyItems[item + 4] = ((Util.getCos(angle) * posX) >> 12) - ((Util.getSin(angle) * posY) >> 12);
			smRigidBodyItems[item + 4] <<= 8;

			smRigidBodyItems[item + 5] = ((Util.getSin(angle) * posX) >> 12) + ((Util.getCos(angle) * posY) >> 12);
			smRigidBodyItems[item + 5] <<= 8;

			int gravity = 10;
			if(smPlayerState == 2) {
				gravity = 40 + bodyItemIndex * 10;
			}

			// Inverted gravity pulls the head up hard and pieces 3 and 4 lightly.
			if(smGravityY < 0) {
				if(bodyItemIndex == 0) {
					gravity = -250;
				}
				if((bodyItemIndex == 3) || (bodyItemIndex == 4)) {
					gravity = -25;
				}
			}

			smRigidBodyItems[item + 1] += gravity;

			int oldX = smRigidBodyItems[item + 0];
			int oldY = smRigidBodyItems[item + 1];

			// Position minus previous position is the implicit velocity; damping keeps 252/256 of
			// it each step.
			int verletVelX = smRigidBodyItems[item + 0] - smRigidBodyItems[item + 2];
			int verletVelY = smRigidBodyItems[item + 1] - smRigidBodyItems[item + 3];

			int dampingX = (verletVelX * 252) >> 8;
			int dampingY = (verletVelY * 252) >> 8;

			smRigidBodyItems[item + 0] += dampingX;
			smRigidBodyItems[item + 1] += dampingY;

			smRigidBodyItems[item + 2] = oldX;
			smRigidBodyItems[item + 3] = oldY;

			int length = RIGID_BODY_LENGTHS[bodyItemIndex];
			int squared = length * length;

			// length constraint
			final int ITERATIONS = 5;
			for(int i = 0; i < ITERATIONS; i++) {
				if((smPlayerState == 2) && ((bodyItemIndex == 3) || (bodyItemIndex == 4))) {
					int sin = Util.getSin(smStateTime + 512 * bodyItemIndex);
					int sinAbs;
					if(smPlayerRopeMovingLeft) {
						sinAbs = Math.min(sin, -1096);
					} else {
						sinAbs = Math.max(sin, 1096);
					}

					// The clamp keeps |sin| at least 1096/4096, so these pieces always trail on
					// one side of the rope; the result is up to 30 px, and 1280 * 6 is 30 px up in
					// 24.8.
					sinAbs = (sinAbs * 30) >> 12;
					sinAbs <<= 8;

					smRigidBodyItems[item + 0] = smPlayerX + smRigidBodyItems[item + 4] + sinAbs;
					smRigidBodyItems[item + 1] = smPlayerY + smRigidBodyItems[item + 5] - 1280 * 6;
				}

				if((bodyItemIndex == 0) && (smTargetPeg != null) && (smPlayerState != 1)) {
					int diffX = smTargetPeg.mPosX - smRigidBodyItems[item + 0];
					int diffY = smTargetPeg.mPosY - smRigidBodyItems[item + 1];
					int absDiffX = diffX < 0 ? -diffX : diffX;
					int absDiffY = diffY < 0 ? -diffY : diffY;

					// The head drifts 1/128 of the gap per iteration, about 4% per step over five
					// iterations, only within 100 px Manhattan distance.
					if(absDiffX + absDiffY < (100 << 8)) {
						smRigidBodyItems[item + 0] += (diffX >> 7);
						smRigidBodyItems[item + 1] += (diffY >> 7);
					}
				}

				if((smPlayerState == 1) && (bodyItemIndex == 0)) {
					smRigidBodyItems[item + 0] = smPlayerCirclingCenter.getRotatingPointX();
					smRigidBodyItems[item + 1] = smPlayerCirclingCenter.getRotatingPointY();
				} else if((smPlayerState == 3) && (bodyItemIndex != 0)) {
					smRigidBodyItems[item + 0] = smPlayerX + (smRigidBodyItems[item + 4] - (smPowerupData2 * length));
					smRigidBodyItems[item + 1] = smPlayerY + (smRigidBodyItems[item + 5] - (smPowerupData3 * length));
				}

				int diffX = (smPlayerX + smRigidBodyItems[item + 4] - smRigidBodyItems[item + 0]) >> 4;
				int diffY = (smPlayerY + smRigidBodyItems[item + 5] - smRigidBodyItems[item + 1]) >> 4;

				int diff = (diffX * diffX + diffY * diffY) >> 8;
				// Both diffs are in 1/16 pixel and diff is the squared distance in whole pixels,
				// so factor is 0 at the rest length, up to 8 when closer (pushes away) and
				// negative when farther (pulls in); with length 10 and distance 20, factor =
				// 1600/500 - 8 = -5, pulling about 5/16 of the gap per iteration.
				int factor = ((squared << 4) / (squared + diff)) - 8;

				int moveX = diffX * factor;
				int moveY = diffY * factor;

				smRigidBodyItems[item + 0] -= moveX;
				smRigidBodyItems[item + 1] -= moveY;
			}

			if(spawnGlueFx && (bodyItemIndex != 0)) {
				ParticleSystem.addGlueFx(
						smRigidBodyItems[item + 0] >> 8,
						smRigidBodyItems[item + 1] >> 8);
			}

			bodyItemIndex++;
		}
	}

	public static final void playerHitLethalBlock() {
		if((smQuickGame == false) && (smFruitsCollected > 0)) {
			// At most six fruits drop, and the charge meter falls by the same count without going
			// below zero.
			int fruitsDropped = Math.min(6, smFruitsCollected);
			ObjectManager.respawnFruits(fruitsDropped, smPlayerX, smPlayerY);
			smChargeMeterCount = Math.max(0, smChargeMeterCount - fruitsDropped);
		}

		if(smQuickGame) {
			int nextAchievementId = getNextPendingAchievement(-1);

			if(nextAchievementId >= 0) {
				smPostGameVisibleAchievement = nextAchievementId;
				updateAchievementTexts();

				changeGameState(4);
			} else {
				changeGameState(2);
			}
		} else {
			changeGameState(2);
		}
	}

	public static final void restartPlayer() {
		smTickerBoxState = 0;

		ParticleSystem.resetEffects();

		if(smPlayerStartObject != null) {
			smPlayerX = smPlayerStartObject.mPosX;
			smPlayerY = smPlayerStartObject.mPosY;
		}

		smPlayerOldX = smPlayerX;
		smPlayerOldY = smPlayerY;
		smPlayerStateTimer = 0;

		if(smPlayerStartObject != null) {
			attachToRotationPoint(smPlayerStartObject);
		}

		smPlayerVelocityX = 0;
		smPlayerVelocityY = 0;
		smPlayerFanFieldX = 0;
		smPlayerFanFieldY = 0;
		smPlayerAngle = 0;

		smPlayerCanJump = true;
		smPlayerCollectedBananasJump = 0;

		smPowerupCollected = POWERUP_TYPE_NONE;
		smPowerupHatWorn = -1;

		smWaterTimer = 0;
		smWaterStoppedTimer = 0;

		ObjectManager.resetItems();

		// Runs after the position is set because pieces are placed around smPlayerX and smPlayerY.
		initRigidBodyPieces();

		// Converts level pixels back to screen pixels with 96/128.
		VisualEngine.setCameraPosition(
				((smPlayerX >> 8) * 96) >> 7,
				((smPlayerY >> 8) * 96) >> 7,
				VisualEngine.smScreenWidth >> 1,
				VisualEngine.smScreenHeight >> 1);

		resetHippo();
		resetGorilla();
		restartRobot();

		if(smLevelHasShark) {
			smSharkState = 0;
		}

		if(smQuickGame) {
			// The level index is clamped to the last table entry, and each stage after the first
			// removes 1000; an entry of 60000 at stage 3 gives 58000.
			smQuickGameTimeLimit = Tuner.QUICK_GAME_TIME_IN_LEVEL[Math.min(smCurrentLevel, Tuner.QUICK_GAME_TIME_IN_LEVEL.length - 1)]
					- (1000 * (smQuickGameStage - 1));
			smQuickGameTimeLeft = smQuickGameTimeLimit;
			smQuickGameTimeElapsed = 0;
		}

		smPlayerBumperBouncesInARow = 0;
		smPlayerBananasInARowNoGravity = 0;
	}

	/**
	 * Unlike restartPlayer, also clears fruit counts, combo and charge meter.
	 */
	public static final void resetPlayer() {
		if(smPlayerStartObject != null) {
			smPlayerX = smPlayerStartObject.mPosX;
			smPlayerY = smPlayerStartObject.mPosY;
		}

		smPlayerOldX = smPlayerX;
		smPlayerOldY = smPlayerY;

		if(smPlayerStartObject != null) {
			attachToRotationPoint(smPlayerStartObject);
		}

		initRigidBodyPieces();

		smChargeMeterCount = 0;

		smFruitsCollected = 0;
		smFruitsCollectedNoDelay = 0;
		smHighestCombo = 0;

		smPlayerVelocityX = 0;
		smPlayerVelocityY = 0;
		smPlayerFanFieldX = 0;
		smPlayerFanFieldY = 0;
		smPlayerAngle = 0;
		smPlayerCanJump = true;

		smPowerupCollected = POWERUP_TYPE_NONE;
		smPowerupHatWorn = -1;

		smWaterTimer = 0;
		smWaterStoppedTimer = 0;

		smPlayerRotatingCCW = false;
		smPlayerCollectedBananasJump = 0;

		smPlayerHasHitWall = false;
		smPlayerBumperBouncesInARow = 0;
		smPlayerBananasInARowNoGravity = 0;


		if(smQuickGame) {
			smQuickGameTimeLimit = Tuner.QUICK_GAME_TIME_IN_LEVEL[Math.min(smCurrentLevel, Tuner.QUICK_GAME_TIME_IN_LEVEL.length - 1)]
					- (1000 * (smQuickGameStage - 1));
			smQuickGameTimeLeft = smQuickGameTimeLimit;
			smQuickGameTimeElapsed = 0;
		}
	}

}
