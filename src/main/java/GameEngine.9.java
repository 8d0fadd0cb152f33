public class GameEngine
{
	public static boolean	smQuickGame;

	private static int		smKeyPressTimesLevel;

	public static int		smTimer;
	public static int		smCurrentLevel;

	public static ImageFont	smTextImageFont;
	public static int		smLevelWidth;
	public static int		smLevelHeight;
	public static byte		smPowerupStored;
	public static byte		smPowerupOpened;
	public static int		smPlayerX;
	public static int		smPlayerY;
	public static int		smHardRobotShakeTimer;
	public static boolean	smLevelHasHardBoss;
	public static boolean	smLevelHasEasyBoss;
	public static int		smHardBossPegLeft;
	public static int		smRobotHardState;
	public static int		smRobotHardStateTimer;
	public static int		smRobotShotTimes;
	public static int		smRobotShootingTimer;
	public static GameObject	smRobotArmLeft;
	public static int		smRobotArmLeftWaypoint;
	public static int[]		smRobotWaypointsLeft;
	private static int		smRobotArmLeftTargetX;
	private static int		smRobotArmLeftTargetY;
	public static GameObject	smRobotArmRight;
	public static int		smRobotArmRightWaypoint;
	public static int[]		smRobotWaypointsRight;
	private static int		smRobotArmRightTargetX;
	private static int		smRobotArmRightTargetY;

	private static int		smRobotHandState;
	private static int		smRobotHandStateGoalTime;
	private static int		smRobotHandStateTimer;
	private static int		smRobotHandIdleTimer;
	private static final boolean[]	ROBOT_LEFT_HAND;
	private static final boolean[]	ROBOT_RIGHT_HAND;
	private static boolean	smRobotRightHandActionDone;
	private static boolean	smRobotLeftHandActionDone;
	private static int		smTickerClosingTime;
	public static byte		smTickerBoxState;
	public static int		smTutorialTimer;

	public static int		smTickerScrollingTimer;
	public static boolean	smTickerScrollingLeft;
	public static int		smTickerScrollingOffset;
	public static boolean	smTickerTimedClosing;
	public static String	smTickerText;
	public static int		smTickerTextLength;
	public static int		smTickerTextTimer;
	public static int		smTutorialsCompletedThisLevel;
	public static int		smTutorialsCompleted;
	public static int		smSelectedWardrobePowerup;

	private static final void resetRobot()
	{
		smRobotHardStateTimer = 0;
		smRobotHardState = 1;
		smLevelHasHardBoss = false;
		smLevelHasEasyBoss = false;
		smHardBossPegLeft = 0;
		smRobotArmLeft = null;
		smRobotArmRight = null;
		smRobotHandState = 0;
		smRobotHandStateTimer = 0;
		smRobotHandStateGoalTime = 0;
		smRobotArmLeftWaypoint = 0;
		smRobotArmRightWaypoint = 0;
		smRobotHandIdleTimer = 2000;
		smRobotShootingTimer = 2500 + Util.getRandom( 5000 );
		smRobotShotTimes = 0;
		// Type 69 objects are the shots created in robotShoots.
		ObjectManager.removeObjectsByType( 69 );
	}

	private static final void restartRobot()
	{
		if( smRobotArmLeft == null || smRobotArmRight == null )
		{
			return;
		}
		smRobotHandStateTimer = 0;
		smRobotHandStateGoalTime = 0;
		// Arms are parked half a screen beyond each level edge, in 8-bit fixed point like all
		// object positions.
		smRobotArmLeft.mPosX = ( ( -VisualEngine.smScreenWidth ) / 2 ) << 8;
		smRobotArmRight.mPosX = ( smLevelWidth + VisualEngine.smScreenWidth / 2 ) << 8;
		smRobotShotTimes = 0;
		// A restart waits 1000 ms before the hands move, half the wait set by a full reset.
		smRobotHandIdleTimer = 1000;
		smRobotHardStateTimer = 0;
		smRobotHardState = 1;
		ObjectManager.removeObjectsByType( 69 );
	}

	private static final void updateRobot(int delta)
	{
		if( smRobotArmLeft == null )
		{
			return;
		}

		if( smLevelHasHardBoss )
		{
			smRobotShootingTimer -= delta;
			smHardRobotShakeTimer -= delta;
			smRobotHardStateTimer += delta;

			if( smRobotHardState == 0 && smRobotHardStateTimer > 7500 )
			{
				smRobotHardStateTimer = 0;
				smRobotHardState = 1;
			}
		}

		smRobotHandIdleTimer = Math.max( smRobotHandIdleTimer - delta, 0 );

		if( smRobotHandIdleTimer == 0 )
		{
			smRobotHandStateTimer += delta;
		}

		// A new goal time is drawn as soon as the timer reaches the old one, before any movement
		// below uses it as a divisor.
		if( smRobotHandStateTimer >= smRobotHandStateGoalTime )
		{
			smRobotHandStateTimer = 0;

			if( smLevelHasHardBoss )
			{
				smRobotHandStateGoalTime = 3000 + Util.getRandom() % 2750;
			}
			else
			{
				smRobotHandStateGoalTime = 5700 + Util.getRandom() % 3000;
			}

			// The hand state cycles 0 to 3, so both hand tables need at least four entries.
			smRobotHandState++;
			if( smRobotHandState == 4 )
			{
				smRobotHandState = 0;
			}

			int startPosX = -VisualEngine.smScreenWidth / 2;
			int startPosXRight = smLevelWidth + VisualEngine.smScreenWidth / 2;

			if( ROBOT_LEFT_HAND[smRobotHandState] )
			{
				if( smLevelHasHardBoss )
				{
					// The peg search point follows the player but never goes below three quarters
					// of the level height; with no peg found, the previous target stays.
					GameObject peg = ObjectManager.getPegNearPoint( smPlayerX >> 8, Math.min( smLevelHeight * 3 / 4, smPlayerY >> 8 ) );

					if( peg != null )
					{
						smRobotArmLeftTargetX = peg.mPosX >> 8;
						smRobotArmLeftTargetY = peg.mPosY >> 8;
					}
				}
				else
				{
					// Waypoints are flat x,y pairs; the pair whose y is nearest the player's y
					// wins, and ties keep the earlier pair.
					int minDist = Integer.MAX_VALUE;
					for( int i = 0; i < smRobotWaypointsLeft.length / 2; i++ )
					{
						if( minDist > Math.abs( smRobotWaypointsLeft[i * 2 + 1] - ( smPlayerY >> 8 ) ) )
						{
							minDist = Math.abs( smRobotWaypointsLeft[i * 2 + 1] - ( smPlayerY >> 8 ) );
							smRobotArmLeftWaypoint = i;
						}
					}
					smRobotArmLeftTargetX = smRobotWaypointsLeft[smRobotArmLeftWaypoint * 2];
					smRobotArmLeftTargetY = smRobotWaypointsLeft[smRobotArmLeftWaypoint * 2 + 1];
				}
				smRobotLeftHandActionDone = false;
				smRobotArmLeft.mStartPosX = startPosX;
				smRobotArmLeft.mStartPosY = smRobotArmLeftTargetY;

				smRobotArmLeft.mPosY = smRobotArmLeft.mStartPosY << 8;
			}

			if( ROBOT_RIGHT_HAND[smRobotHandState] )
			{
				if( smLevelHasHardBoss )
				{
					GameObject peg = ObjectManager.getPegNearPoint( smPlayerX >> 8, Math.min( smLevelHeight * 3 / 4, smPlayerY >> 8 ) );

					if( peg != null )
					{
						smRobotArmRightTargetX = peg.mPosX >> 8;
						smRobotArmRightTargetY = peg.mPosY >> 8;
					}
				}
				else
				{

					int minDist = Integer.MAX_VALUE;
					for( int i = 0; i < smRobotWaypointsRight.length / 2; i++ )
					{
						if( minDist > Math.abs( smRobotWaypointsRight[i * 2 + 1] - ( smPlayerY >> 8 ) ) )
						{
							minDist = Math.abs( smRobotWaypointsRight[i * 2 + 1] - ( smPlayerY >> 8 ) );
							smRobotArmRightWaypoint = i;
						}
					}
					smRobotArmRightTargetX = smRobotWaypointsRight[smRobotArmRightWaypoint * 2];
					smRobotArmRightTargetY = smRobotWaypointsRight[smRobotArmRightWaypoint * 2 + 1];
				}
				smRobotRightHandActionDone = false;
				smRobotArmRight.mStartPosX = startPosXRight;
				smRobotArmRight.mStartPosY = smRobotArmRightTargetY;

				smRobotArmRight.mPosY = smRobotArmRight.mStartPosY << 8;
			}
		}

		// arms slide in from the screen edges
		if( smRobotHandStateTimer < 500 )
		{
			final int dt = smRobotHandStateTimer;
			final int dur = 500;

			if( ROBOT_LEFT_HAND[smRobotHandState] )
			{
				// The target is capped at the camera's left edge in level units ((x << 7) / 96, so
				// 96 becomes 128), and the arm eases in from 50 units further left.
				int centerX = Math.min( smRobotArmLeftTargetX, ( ( VisualEngine.smCameraX << 7 ) / 96 ) );
				int robotPosX = centerX - 50;
				// The eased blend runs getSin from index 0 to 512 as dt goes from 0 to dur (dt 250
				// of 500 gives 256); the product is shifted right by 12, so the factor is getSin's
				// result over 4096.
				smRobotArmLeft.mPosX = ( robotPosX + ( ( centerX - robotPosX ) * Util.getSin( ( dt * 1024 / dur ) >> 1 ) >> 12 ) ) << 8;
				// While sliding in, the arm bobs up to 7 units about its start row, driven by the
				// global timer.
				smRobotArmLeft.mPosY = ( smRobotArmLeft.mStartPosY + ( Util.getSin( smTimer * 3 ) * 7 >> 12 ) ) << 8;
			}

			if( ROBOT_RIGHT_HAND[smRobotHandState] )
			{
				// Mirror of the left arm: capped at the camera's right edge, easing in from 50
				// units further right.
				int centerX = Math.max( smRobotArmRightTargetX, ( ( VisualEngine.smCameraX + VisualEngine.smScreenWidth ) << 7 ) / 96 );
				int robotPosX = centerX + 50;
				smRobotArmRight.mPosX = ( robotPosX + ( ( centerX - robotPosX ) * Util.getSin( ( dt * 1024 / dur ) >> 1 ) >> 12 ) ) << 8;
				smRobotArmRight.mPosY = ( smRobotArmRight.mStartPosY + ( Util.getSin( smTimer * 3 ) * 7 >> 12 ) ) << 8;
			}
		}
		else
			// arms move towards their targets and hit pegs halfway
		{
			// After the 500 ms slide-in, the rest of the state's time is spent easing from the
			// start X to the target X.
			final int dt = smRobotHandStateTimer - 500;
			final int dur = smRobotHandStateGoalTime - 500;

			if( ROBOT_LEFT_HAND[smRobotHandState] )
			{
				smRobotArmLeft.mPosX = ( smRobotArmLeft.mStartPosX + ( ( smRobotArmLeftTargetX - smRobotArmLeft.mStartPosX ) * Util.getSin( ( dt * 1024 / dur ) >> 1 ) >> 12 ) ) << 8;

				// Each hand acts at most once per swing, on the first frame past the halfway
				// point, and shakes the robot for 300 ms whether or not a peg is found.
				if( smLevelHasHardBoss && !smRobotLeftHandActionDone && dt > ( dur / 2 ) )
				{
					smHardRobotShakeTimer = 300;
					smRobotLeftHandActionDone = true;
					GameObject peg = ObjectManager.findPeg( ( smRobotArmLeft.mPosX >> 8 ) - 30, ( smRobotArmLeft.mPosY >> 8 ) - 30, 60, 60 );

					// A peg with bit 8192 and without 16384 is only marked 16384 while the hard
					// state is 0; marking it returns the state to 1.
					if( peg != null && peg.getBoolean( 8192 ) && !peg.getBoolean( 16384 ) )
					{
						if( smRobotHardState == 0 )
						{
							ParticleSystem.startRobotPegFx( ( ( peg.mPosX >> 8 ) * 96 >> 96 >> 7 ) - VisualEngine.smCameraX, ( ( peg.mPosY >> 8 ) * 96 >> 96 >> 7 ) - VisualEngine.smCameraY );
							peg.setBoolean( 16384, true );
							smRobotHardStateTimer = 0;
							smRobotHardState = 1;
						}
					}
					else if( peg != null && peg.getBoolean( 32768 ) )
					{
						smRobotHardState = 0;
						smRobotHardStateTimer = 0;
					}

					if( ObjectManager.areAllBossPegsBroken() )
					{
						changeGameState( 1 );
					}
				}
			}

			if( ROBOT_RIGHT_HAND[smRobotHandState] )
			{
				smRobotArmRight.mPosX = ( smRobotArmRight.mStartPosX + ( ( smRobotArmRightTargetX - smRobotArmRight.mStartPosX ) * Util.getSin( ( dt * 1024 / dur ) >> 1 ) >> 12 ) ) << 8;

				if( smLevelHasHardBoss && !smRobotRightHandActionDone && dt > ( dur / 2 ) )
				{
					smHardRobotShakeTimer = 300;
					smRobotRightHandActionDone = true;
					GameObject peg = ObjectManager.findPeg( ( smRobotArmRight.mPosX >> 8 ) - 30, ( smRobotArmRight.mPosY >> 8 ) - 30, 60, 60 );

					if( peg != null && peg.getBoolean( 8192 ) && !peg.getBoolean( 16384 ) )
					{
						if( smRobotHardState == 0 )
						{
							ParticleSystem.startRobotPegFx( ( ( peg.mPosX >> 8 ) * 96 >> 96 >> 7 ) - VisualEngine.smCameraX, ( ( peg.mPosY >> 8 ) * 96 >> 96 >> 7 ) - VisualEngine.smCameraY );
							peg.setBoolean( 16384, true );
							smRobotHardStateTimer = 0;
							smRobotHardState = 1;
						}
					}
					else if( peg != null && peg.getBoolean( 32768 ) )
					{
						smRobotHardState = 0;
						smRobotHardStateTimer = 0;
					}

					if( ObjectManager.areAllBossPegsBroken() )
					{
						changeGameState( 1 );
					}
				}
			}
		}
	}

	public static final void robotShoots(int x, int y, int tx, int ty)
	{
		// Inputs are converted to level units, e.g. 96 becomes 128.
		x = ( x << 7 ) / 96;
		y = ( y << 7 ) / 96;
		tx = ( tx << 7 ) / 96;
		ty = ( ty << 7 ) / 96;
		GameObject shot = ObjectManager.addObject( (byte) 69, x, y );
		if( shot != null )
		{
			shot.mCollisionType = 1;
			shot.mRadius = 16;
			// The target is stored as an offset from the spawn position, in the same 8-bit fixed
			// point.
			shot.mStartPosX = shot.mPosX + ( tx << 8 );
			shot.mStartPosY = shot.mPosY + ( ty << 8 );
		}
	}

	// ---------------------------------------------------------------------------
	// tutorialbox
	// ---------------------------------------------------------------------------

	public static final void closeTickerbox()
	{
		// Closing an already closed or closing box would restart its 512 ms close timer, so it is
		// ignored.
		if( smTickerBoxState == 0 || smTickerBoxState == 3 )
		{
			return;
		}

		smTickerTextTimer = 0;
		smTickerBoxState = 3;
		smTickerTimedClosing = false;
	}

	public static final void setTickerBoxText(int index, boolean timedClosing, int closeSpeed)
	{
		smTickerText = Toolkit.getText( index );
		smTickerTextTimer = 0;
		smTickerTimedClosing = timedClosing;
		smTickerScrollingOffset = 0;
		smTickerScrollingLeft = false;
		smTickerScrollingTimer = 100;

		// A close speed of -1 means the 8500 ms default.
		if( closeSpeed == -1 )
		{
			smTickerClosingTime = 8500;
		}
		else
		{
			smTickerClosingTime = closeSpeed;
		}

		// A missing text leaves the box closed rather than opening it empty.
		if( smTickerText != null )
		{
			smTickerBoxState = 1;
			smTickerTextLength = smTextImageFont.stringWidth( smTickerText );
		}
		else
		{
			smTickerBoxState = 0;
		}

		smTutorialTimer = 0;
	}

	public static final void updateTickerBox(int delta)
	{
		if( smTickerBoxState == 0 )
		{
			return;
		}

		smTickerTextTimer += delta;

		if( smTickerTimedClosing && smTickerTextTimer > smTickerClosingTime )
		{
			closeTickerbox();
		}

		int max = VisualEngine.smScreenWidth - smTickerTextLength - 8;

		// Text that fits is centered, at least 1 pixel from the left edge.
		if( smTickerTextLength - VisualEngine.smScreenWidth <= 0 )
		{
			smTickerScrollingOffset = ( VisualEngine.smScreenWidth - smTickerTextLength ) >> 1;
			smTickerScrollingOffset = Math.max( 1, smTickerScrollingOffset );
		}
		else
		{
			smTickerScrollingTimer -= delta;
			// Wide text scrolls 2 pixels every 100 ms between offset 8 and max, pausing 300 ms at
			// each end; the loop catches up on long frames.
			while( smTickerScrollingTimer < 0 )
			{
				smTickerScrollingOffset += ( smTickerScrollingLeft ? -1 : 1 ) * 2;

				if( smTickerScrollingOffset > 8 )
				{
					smTickerScrollingOffset = 8;
					smTickerScrollingTimer += 300;
					smTickerScrollingLeft = true;
				}
				else if( smTickerScrollingOffset < max )
				{
					smTickerScrollingOffset = max;
					smTickerScrollingTimer += 300;
					smTickerScrollingLeft = false;
				}
				smTickerScrollingTimer += 100;
			}
		}

		// State 1 opens over 750 ms into state 2; state 3 clears the text after 512 ms.
		switch( smTickerBoxState )
		{
			case 1:
				if( smTickerTextTimer > 750 )
				{
					smTickerTextTimer = 0;
					smTickerBoxState = 2;
				}
				break;

			case 3:
				if( smTickerTextTimer > 512 )
				{
					smTickerTextTimer = 0;
					smTickerBoxState = 0;
					smTickerText = null;
					smTickerTextLength = 0;
				}
				break;
		}
	}

	// ---------------------------------------------------------------------------
	// tutorials
	// ---------------------------------------------------------------------------

	public static final void updateTickerTutorialLogic(int delta)
	{
		// The level 0 tutorial appears only before any key press in that level.
		if( smCurrentLevel == 0 && smKeyPressTimesLevel == 0 && !smQuickGame )
		{
			if( !getTutorialCompleted( 16 ) )
			{
				setTickerBoxText( 112, false, -1 );
				setTutorialCompleted( 16 );
			}
		}

		if( smCurrentLevel == 9 && !smQuickGame )
		{
			if( !getTutorialCompleted( 4096 ) )
			{
				setTickerBoxText( 120, true, 8500 );
				setTutorialCompleted( 4096 );
			}
		}

		if( smCurrentLevel == 19 && !smQuickGame )
		{
			if( !getTutorialCompleted( 1024 ) )
			{
				setTickerBoxText( 118, true, 8500 );
				setTutorialCompleted( 1024 );
			}
		}

		if( smCurrentLevel == 29 && !smQuickGame )
		{
			if( !getTutorialCompleted( 2048 ) )
			{
				setTickerBoxText( 119, true, 8500 );
				setTutorialCompleted( 2048 );
			}
		}

		if( smCurrentLevel == 39 && !smQuickGame )
		{
			if( !getTutorialCompleted( 16384 ) )
			{
				setTickerBoxText( 122, true, 8500 );
				setTutorialCompleted( 16384 );
			}
		}

		if( smCurrentLevel == 49 && !smQuickGame )
		{
			if( !getTutorialCompleted( 8192 ) )
			{
				setTickerBoxText( 121, true, 8500 );
				setTutorialCompleted( 8192 );
			}
		}
	}

	public static final void setTutorialCompleted(int tutorial)
	{
		// Only tutorials seen for the first time are recorded in the per-level mask.
		if( ( smTutorialsCompleted & tutorial ) == 0 )
		{
			smTutorialsCompletedThisLevel |= tutorial;
		}
		smTutorialsCompleted |= tutorial;
	}

	public static final boolean getTutorialCompleted(int tutorial)
	{
		return ( smTutorialsCompleted & tutorial ) != 0;
	}

	public static final void setWardrobeSoftkeys()
	{
		Toolkit.removeAllSoftKeys();

		// Nothing but softkey 5 is offered for the power-up already stored; otherwise 39 appears
		// when its bit is set in smPowerupOpened, or 20 when it is not and it isn't power-up 37.
		if( smPowerupStored != Tuner.POWERUPS[smSelectedWardrobePowerup] )
		{
			if( ( smPowerupOpened & 1 << smSelectedWardrobePowerup ) != 0 )
			{
				Toolkit.setSoftKey( 39, 0 );
			}
			else if( Tuner.POWERUPS[smSelectedWardrobePowerup] != 37 )
			{
				Toolkit.setSoftKey( 20, 0 );
			}
		}

		Toolkit.setSoftKey( 5, 0 );
	}

	private static void resetShopScrolling()
	{
		for( int i = 0; i < VisualEngine.smShopTexts.length; i++ )
		{
			// Null shop text slots are skipped.
			if( VisualEngine.smShopTexts[i] != null )
			{
				VisualEngine.smShopTexts[i].resetScrolling();
			}
		}
	}
}
