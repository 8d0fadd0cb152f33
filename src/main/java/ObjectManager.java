/**
 * Keeps a pool of 150 preallocated game objects, where the first smObjectCount slots are active,
 * and runs the game's object queries and player collision tests over that range. reset fills the
 * pool and clears the counters, addObject claims the next free slot, and logicUpdate updates live
 * objects and then compacts out those whose bit 1 was cleared. Positions are fixed point with 8
 * fractional bits, so most tests shift by 8 to get pixels. Several tests call getBoundingBox and
 * then read the static GameObject.smBoundingBox fields, so each call overwrites the previous
 * object's box.
 */
public class ObjectManager
{
	/**
	 * Slots from smObjectCount upward hold spare instances that addObject reuses through
	 * setProperties, so entries are moved around and never replaced outside reset.
	 */
	public static GameObject[] smObjects				= new GameObject[ 150 ];
	private static short smObjectCount;
	/**
	 * Increased by addObject for each type 1 object since the last reset; getRandomPeg draws its
	 * random rank from it.
	 */
	private static short smRotatingPointCount;

	public static boolean smBackgroundLayerObjectExists;

	public static final void initialize()
	{
		reset();
	}

	public static final void reset()
	{
		// Rebuilds all 150 instances, so references to objects taken before a reset no longer
		// point into the pool.
		GameObject.smIdStack = 1;
		smObjectCount = 0;
		smRotatingPointCount = 0;
		for (short i=0;i<150;++i)
		{
			smObjects[i] = new GameObject();
		}
	}

	/**
	 * The loop reads smObjectCount on each pass, so an object added during an update is updated in
	 * the same frame.
	 */
	public static final void logicUpdate( int pDT )
	{
		boolean lRemoveDead = false;
		// update all objects; bit 1 of mBitmask marks a live object
		for(short i=0;i<smObjectCount;++i)
		{
			if ((smObjects[i].mBitmask&1)==0)
			{
				lRemoveDead = true;
				continue;
			}
			
			smObjects[i].update(pDT);
		}
		
		// Compaction waits until the loop ends so that no slot moves while objects are still being
		// updated.
		if (lRemoveDead)
		{
			removeDeadObjects();
		}
	}
	
	/**
	 * Returns null when all 150 slots are active; otherwise the returned instance stays owned by
	 * the pool.
	 */
	public static final GameObject addObject( byte pType , int pX , int pY )
	{
		if (smObjectCount>=150)
		{
			return null;
		}
		if (pType==1)
		{
			smRotatingPointCount++;
		}
		smObjects[smObjectCount++].setProperties( pType , pX , pY );
		return smObjects[smObjectCount-1];
	}
	
	public static final int getObjectCount()
	{
		return smObjectCount;
	}
	
	public static final GameObject[] getObjects()
	{
		return smObjects;
	}
	
	/**
	 * Swaps each dead object with the last active one and shrinks the count, so the order of
	 * objects is not kept. Example: with count 4 and slot 1 dead, slots 1 and 3 swap and the count
	 * becomes 3.
	 */
	private static final void removeDeadObjects()
	{
		for(int i=0;i<smObjectCount;++i)
		{
			if ((smObjects[i].mBitmask&1)==0)
			{
				smObjectCount--;
				GameObject lObject = smObjects[i];
				smObjects[i]=smObjects[smObjectCount];
				smObjects[smObjectCount]=lObject;
				// Re-checks the same index, because the object swapped in from the end may also be
				// dead.
				i--;
			}
		}
	}
	
	public static final void collidePlayerWithItems(int pX , int pY , int pW , int pH)
	{
		GameObject lObject;
		// Defaults are no clip, shadow under the player's centre and shadow at the level bottom;
		// type 3 platforms below may raise it.
		VisualEngine.smShadowClipXSmall = 0;
		VisualEngine.smShadowClipXMax = 0;
		VisualEngine.smPlayerShadowX = pX+(pW>>1);
		VisualEngine.smPlayerShadowY = GameEngine.smLevelHeight;
		
		for(int i=0;i<smObjectCount;++i)
		{	
			lObject = smObjects[i];
			if (lObject.getBoolean(8))
			{
				continue;
			}
			lObject.getBoundingBox();
			switch(lObject.mCollisionType)
			{
				case 0:
					// type 3 objects below the player clip the player's shadow
					if (lObject.mType == 3)
					{
						// Each match needs a box top above the current shadow Y, so the highest
						// qualifying platform below the player's top wins.
						if ((pX+pW)>GameObject.smBoundingBoxX &&
							pX<(GameObject.smBoundingBoxX+GameObject.smBoundingBoxW) &&
							pY< GameObject.smBoundingBoxY &&
							VisualEngine.smPlayerShadowY>GameObject.smBoundingBoxY)
						{
							VisualEngine.smShadowClipXSmall = GameObject.smBoundingBoxX;
							VisualEngine.smShadowClipXMax = GameObject.smBoundingBoxX + GameObject.smBoundingBoxW;
							VisualEngine.smPlayerShadowY = GameObject.smBoundingBoxY;
						}
					}
					if (Util.rectangleCollision( pX , pY , pW , pH ,
							GameObject.smBoundingBoxX , GameObject.smBoundingBoxY , GameObject.smBoundingBoxW , GameObject.smBoundingBoxH ))
					{
						GameEngine.playerObjectCollision(lObject);
					}
					else if (GameEngine.smPlayerLastHoldRotatingDot==lObject.mUniqueId)
						GameEngine.smPlayerLastHoldRotatingDot = -1;
					break;
				// The rectangle overlap only pre-filters; a hit also needs the distance from the
				// object's pixel centre to the player's centre to be below mRadius + 12.
				case 1:
					if (Util.rectangleCollision( pX , pY , pW , pH ,
											GameObject.smBoundingBoxX , GameObject.smBoundingBoxY , GameObject.smBoundingBoxW , GameObject.smBoundingBoxH ))
					{
						if (Util.sqrtApproximate(
								(lObject.mPosX>>8) - (pX+(pW>>1)) ,
								(lObject.mPosY>>8) - (pY+(pH>>1))
								) < (lObject.mRadius + 12) )
						{
									GameEngine.playerObjectCollision(lObject);
						}				
					}
					else if (GameEngine.smPlayerLastHoldRotatingDot==lObject.mUniqueId)
						GameEngine.smPlayerLastHoldRotatingDot = -1;
					break;
				case 2:
					// A hit needs the box overlap and a distanceLineToPoint result below the
					// player width, with the object's position and mWidth/mHeight in pixels as the
					// line's arguments. The held id is cleared only while smPlayerState is 0.
					if (Util.rectangleCollision( pX , pY , pW , pH ,
											GameObject.smBoundingBoxX , GameObject.smBoundingBoxY , GameObject.smBoundingBoxW , GameObject.smBoundingBoxH ) &&
						Util.distanceLineToPoint(	
											lObject.mPosX>>8 , lObject.mPosY>>8 , lObject.mWidth>>8 , lObject.mHeight>>8 ,
											(pX + (pW>>1)) , (pY + (pH>>1))) < pW									
						)
					{
						GameEngine.playerObjectCollision(lObject);
					}
					else if (GameEngine.smPlayerState==0 && GameEngine.smPlayerLastHoldRotatingDot==lObject.mUniqueId)
						GameEngine.smPlayerLastHoldRotatingDot = -1;
					break;
				case 3:
				case 4:
					if (Util.rectangleCollision( pX , pY , pW , pH ,
											GameObject.smBoundingBoxX , GameObject.smBoundingBoxY , GameObject.smBoundingBoxW , GameObject.smBoundingBoxH ))
					{
						if (Util.sqrtApproximate(
									(lObject.mPosX>>8) - (pX+(pW>>1)) ,
									(lObject.mPosY>>8) - (pY+(pH>>1))
									) < (lObject.mRadius + 12) )
						{
								GameEngine.playerObjectCollision(lObject);
						}
						// This break skips the side test, which runs only when the boxes do not
						// overlap.
						break;
					}
					
					// side contact within the middle half of the box height
					if (	(pY < (GameObject.smBoundingBoxY + (3*GameObject.smBoundingBoxH/4))) 
							&&
							((pY + pH) > (GameObject.smBoundingBoxY + (GameObject.smBoundingBoxH/4))) 
						)
					{
						// Type 3 reacts to a player on the box's left side and type 4 to one on
						// its right side.
						if ( ( lObject.mCollisionType == 3 &&
								 pX < GameObject.smBoundingBoxX )
								)
						{
							GameEngine.playerObjectCollision(lObject);
						}
						else if ( ( lObject.mCollisionType == 4 &&
								pX > ( GameObject.smBoundingBoxX + GameObject.smBoundingBoxW)) )
						{
							GameEngine.playerObjectCollision(lObject);
						}
					}
				
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Considers types 1, 12 and 13 without flag 8, within pMinDistance pixels, and keeps the
	 * closest one.
	 */
	public static GameObject findNearestRotationPoint( int pX , int pY , int pDirectionX , int pDirectionY, int pMinDistance )
	{
		int minDistanceSquare = pMinDistance*pMinDistance;
		int smallestDistance = Integer.MAX_VALUE;
		int directionX = pDirectionX>>8;
		int directionY = pDirectionY>>8;
		GameObject lCandidateObject=null;
		
		for(int i=0;i<smObjectCount;++i)
		{	
			GameObject lObject = smObjects[i];
			if ((lObject.mType!=1 &&
				 lObject.mType!=13 &&
				 lObject.mType!=12) ||
				lObject.getBoolean(8))
			{
				continue;
			}
			
			int distanceX = (pX-lObject.mPosX)>>8;
			int distanceY = (pY-lObject.mPosY)>>8;

			int distance = distanceX*distanceX + distanceY*distanceY;	
				
			// The offset points from the object to the player, so a negative dot product means the
			// object lies ahead along the direction. Example: direction (256,0) becomes (1,0), and
			// an object to the player's right gives a negative distanceX and is accepted.
			if ( (distanceX*directionX+distanceY*directionY)<0 &&
					(distance < minDistanceSquare) &&  distance<smallestDistance)
			{
				lCandidateObject = lObject;
				smallestDistance = distance;
			}
		}

		return lCandidateObject;	
	}

	/**
	 * Considers only types 1 and 12 above the water line, and pExclude lets respawnFruits find a
	 * second nearest peg. Ties keep the earlier slot.
	 */
	public static GameObject findNearestRotationPoint( int pX , int pY , GameObject pExclude )
	{
		int lWaterHeight = GameEngine.getWaterHeight();
		
		int smallestDistance = Integer.MAX_VALUE;
		GameObject lCandidateObject=null;
		
		for(int i=0;i<smObjectCount;++i)
		{	
			GameObject lObject = smObjects[i];
			if ((lObject.mType!=1 &&
				lObject.mType!=12) ||
				lObject.getBoolean(8) ||
				lObject==pExclude)
			{
				continue;
			}
			
			// skip rotation points under water
			if ((lObject.mPosY>>8)>= lWaterHeight )
			{
				continue;
			}
			
			// Distance is in fixed-point units, which is fine because it is only compared.
			int distance = Util.sqrtApproximate(pX-lObject.mPosX, pY-lObject.mPosY);	
				
			if ( distance < smallestDistance)
			{
				lCandidateObject = lObject;
				smallestDistance = distance;
			}
		}
		return lCandidateObject;	
	}

	/**
	 * Returns the first falling peg (type 1 with flags 16 and 32) whose centre lies above pObject
	 * and within the sum of both radii in pixels, or null.
	 */
	public static final GameObject collideObjectWithFallingPegs( GameObject pObject , boolean pExcludeCircling )
	{	
		GameObject lObject;
		pObject.getBoundingBox();
		
		// The box is copied into locals because each lObject.getBoundingBox below overwrites the
		// shared static fields.
		int lBoundingBoxX = GameObject.smBoundingBoxX;
		int lBoundingBoxY = GameObject.smBoundingBoxY;
		int lBoundingBoxW = GameObject.smBoundingBoxW;
		int lBoundingBoxH = GameObject.smBoundingBoxH;
		int lObjectRadius = pObject.mRadius;

		for(int i=0;i<smObjectCount;++i)
		{	
			lObject = smObjects[i];
			if (lObject.getBoolean(8) ||
					lObject.mType!= 1 )
			{
				continue;
			}

			// The peg the player circles while smPlayerState is 1 is skipped unless
			// pExcludeCircling is true.
			if (		lObject.getBoolean(16) &&
					lObject.getBoolean(32) &&
					(pExcludeCircling || GameEngine.smPlayerState!=1 || GameEngine.smPlayerCirclingCenter!=lObject)
				)
			{
				lObject.getBoundingBox();
				if (Util.rectangleCollision( lBoundingBoxX ,lBoundingBoxY ,lBoundingBoxW ,lBoundingBoxH,
						GameObject.smBoundingBoxX , GameObject.smBoundingBoxY , GameObject.smBoundingBoxW , GameObject.smBoundingBoxH ))
				{
					int distance = Util.sqrtApproximate(((pObject.mPosX - lObject.mPosX)>>8),((pObject.mPosY - lObject.mPosY)>>8));
					if ((pObject.mPosY>lObject.mPosY) && (distance < (lObject.mRadius+lObjectRadius)))
					{
						return lObject;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns true when every type 12 object has flag 256, including when there are none.
	 */
	public static final boolean areAllValvesSetOn()
	{
		GameObject lObject;
		for(int i=0;i<smObjectCount;++i)
		{	
			lObject = smObjects[i];
			if (lObject.mType==12 &&
					!lObject.getBoolean(256))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Always returns true.
	 */
	public static final boolean setValvesLifeTimeZero()
	{
		GameObject lObject;
		for(int i=0;i<smObjectCount;++i)
		{	
			lObject = smObjects[i];
			if (lObject.mType==12 &&
				lObject.getBoolean(256))
			{
				lObject.mLifeTimer = 0;
			}
		}
		return true;
	}

	/**
	 * Puts falling pegs back at their start, clears flag 256 on valves and clears flag 8 on types
	 * 32 to 34. Always returns true.
	 */
	public static final boolean resetItems()
	{
		GameObject lObject;
		for(int i=0;i<smObjectCount;++i)
		{	
			lObject = smObjects[i];
			if ( lObject.mType==1 &&
				lObject.getBoolean(16)
				)
			{
				// Start positions are in pixels and are shifted into fixed point.
				lObject.mPosX = (lObject.mStartPosX<<8);
				lObject.mPosY = (lObject.mStartPosY<<8);
				lObject.mTypeData = 0;

				lObject.setBoolean(8,false);
				lObject.setBoolean(32,false);
			}
			if (lObject.mType==12)
			{
				lObject.setBoolean(256,false);
			}

			if (lObject.mType==33 ||
				lObject.mType==32 ||
				lObject.mType==34)
			{
				lObject.setBoolean(8,false);
			}
		}
		return true;
	}
	
	public static final GameObject findPeg( int pMinX , int pMinY , int pW , int pH )
	{	
		GameObject lObject;
		for(int i=0;i<smObjectCount;++i)
		{
			lObject = smObjects[i];
			if ((lObject.mType != 1 &&
				lObject.mType != 12 &&
				lObject.mType != 13))
			{
				continue;
			}
			// A 1x1 box at the object's pixel position turns this into a point-in-rectangle test.
			// The first match in slot order is returned.
			if (Util.rectangleCollision( pMinX , pMinY , pW , pH , (lObject.mPosX>>8) , (lObject.mPosY>>8) ,1,1))
			{
				return lObject;
			}
		}
		return null;
	}
	
	/**
	 * Targets types 65, 66, 67 and 36 in a second pass, so they are added after every matching
	 * peg. If nothing was added, the drive is stopped again.
	 */
	public static final void startPreLevelCameraDrive()
	{
		VisualEngine.startCameraDrive(false);
		boolean lValid = false;
		GameObject lObject;
		int i;
		for(i=0;i<smObjectCount;++i)
		{
			lObject = smObjects[i];
			
			// Levels with the hard boss pick pegs with flag 32768, other levels pick pegs with
			// flag 4096, and each chosen peg gets flag 65536.
			if (GameEngine.smLevelHasHardBoss)
			{
				if (lObject.mType==1 && lObject.getBoolean(32768) )
				{
					VisualEngine.addCameraDriveTarget( lObject );
					lObject.setBoolean( 65536 ,  true );
					lValid=true;
				}
			}
			else
			{
				if (lObject.mType==1 && lObject.getBoolean(4096) )
				{
					VisualEngine.addCameraDriveTarget( lObject );
					lObject.setBoolean( 65536 ,  true );
					lValid=true;
				}
			}
			
		}
		for(i=0;i<smObjectCount;++i)
		{
			lObject = smObjects[i];
			if (lObject.mType==65 || lObject.mType==66 ||				
				lObject.mType==67 || lObject.mType==36)
			{
				lValid=true;
				VisualEngine.addCameraDriveTarget( lObject );
			}		
		}
		
		if (!lValid)
		{
			VisualEngine.stopCameraDrive();
		}
	}

	/**
	 * Adds every active object whose mLinkedSwitch matches as a target of a drive started with
	 * true.
	 */
	public static final void switchToggled( int pLinkedSwitch )
	{
		VisualEngine.startCameraDrive(true);
		for(int i=0;i<smObjectCount;++i)
		{
			GameObject lObject = smObjects[i];
			if (lObject.mLinkedSwitch==pLinkedSwitch)
			{
				VisualEngine.addCameraDriveTarget( lObject );
			}
		}
	}
	
	public static final GameObject getRandomPeg( )
	{
		int lRandomIndex = Util.getRandom(smRotatingPointCount);

		for(int i=0;i<smObjectCount;++i)
		{
			GameObject lObject = smObjects[i];
			if (lObject.mType!=1 )
			{
				continue;
			}
			// Random value n picks the type 1 object of rank n. Returns null when there is none.
			if ((lRandomIndex--)<=0)
			{
				return lObject;
			}
		}

		return null;
	}
	
	/**
	 * pMaxX and pMaxY act as width and height added to the minimum, and all four bounds are
	 * compared with raw fixed-point positions, so callers pass fixed-point units.
	 */
	public static final void markPegsBoss( int pMinX , int pMinY , int pMaxX , int pMaxY )
	{
		for(int i=0;i<smObjectCount;++i)
		{
			GameObject lObject = smObjects[i];
			if (lObject.mType!=1 )
			{
				continue;
			}
			
			// Bounds are strict, and each marked peg adds one to smHardBossPegLeft.
			if (pMinX<lObject.mPosX && (pMinX+pMaxX)>lObject.mPosX &&
				pMinY<lObject.mPosY && (pMinY+pMaxY)>lObject.mPosY )
			{
				lObject.setBoolean(8192,true);
				GameEngine.smHardBossPegLeft++;
			}
		}
	}
	
	
	/**
	 * A boss peg counts as broken once flag 16384 is set. Returns true when no marked peg remains
	 * unbroken.
	 */
	public static final boolean areAllBossPegsBroken()
	{
		for(int i=0;i<smObjectCount;++i)
		{	
			GameObject lObject = smObjects[i];
			if (lObject.mType==1 &&
					lObject.getBoolean(8192) &&
					!lObject.getBoolean(16384)
				)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Only clears the live bit; the objects stay in the active range and are counted until the
	 * next logicUpdate compacts them out.
	 */
	public static final void removeObjectsByType( int pType )
	{
		for(int i=0;i<smObjectCount;++i)
		{
			GameObject lObject = smObjects[i];
			if (lObject.mType==pType)
			{
				lObject.setBoolean(1,false);
			}
		}		
	}
	
	/**
	 * pX and pY are in pixels. Returns null when there is no type 1 object.
	 */
	public static final GameObject getPegNearPoint( int pX , int pY )
	{
		int lSmallestDistance = Integer.MAX_VALUE;
		GameObject lCandidate = null;
		for(int i=0;i<smObjectCount;++i)
		{
			GameObject lObject = smObjects[i];
			if (lObject.mType!=1 )
			{
				continue;
			}
			int lDistance = Util.sqrtApproximate((lObject.mPosX>>8)-pX , (lObject.mPosY>>8)-pY);
			if (lDistance<lSmallestDistance)
			{
				lSmallestDistance = lDistance;
				lCandidate = lObject;
			}
		}
		return lCandidate;
	}
	
	public static final void spawnBanana()
	{
		GameObject lPeg = getRandomPeg();
	
		
		// With the start peg the only peg, the banana goes around it.
		while (lPeg==GameEngine.smPlayerStartObject && smRotatingPointCount>1)
		{
			lPeg = getRandomPeg();
		}
		
		if (lPeg!=null)
		{
			// The position passed here is a placeholder that the lines below overwrite.
			GameObject lFruit = addObject( (byte) 100 , 0, 0);
			if (lFruit!=null)
			{
				int lTimer = Util.getRandom()&1023;
				lFruit.mWidth = 32;
				lFruit.mHeight = 32;
				// mWidth << 7 is half the width in fixed point: 32 << 7 = 4096, which is 16
				// pixels, so the fruit is centred on a point of the circle around the peg.
				lFruit.mPosX = lPeg.mPosX + ((Util.getSin(lTimer)*40)>>4)-(lFruit.mWidth<<7);
				lFruit.mPosY = lPeg.mPosY + ((Util.getCos(lTimer)*40)>>4)-(lFruit.mHeight<<7);

				lFruit.setBoolean( 8,  false);
				ParticleSystem.startSwitchFx(lFruit ,  (lFruit.mWidth>>1) ,  (lFruit.mHeight>>1) );
				GameEngine.smFruitCount++;
			}
		}
	}
	
	/**
	 * Puts up to pHealOnDeath collected fruits back around the two rotation points nearest to the
	 * given point and takes them off the collected count. If either peg is missing, nothing moves.
	 */
	public static final void respawnFruits(int pHealOnDeath, int pPegX , int pPegY)
	{		
		GameObject lPeg = findNearestRotationPoint(pPegX,pPegY,null);
		GameObject lPeg2 = findNearestRotationPoint(pPegX,pPegY,lPeg);
		
		int lFruitCount = 0;
		// A random multiple of 128 that turns the whole ring of fruits.
		int lRandomAdditivePeg2Fruit = Util.getRandom(8)*1024/8;
		int lFruitCounter = 0;
		if (lPeg!=null && lPeg2!=null)
		{
			for(int i=0;i<smObjectCount;++i)
			{
				GameObject lFruit = smObjects[i];
				// Only fruits of types 100 to 104 with flag 8 set and flag 2048 clear qualify;
				// setting 2048 below means each fruit is placed back only once.
				if (!lFruit.getBoolean(8) ||
					lFruit.getBoolean(2048) ||
					(lFruit.mType!=104 &&
							lFruit.mType!=100 &&
							lFruit.mType!=102 &&
							lFruit.mType!=103 &&
							lFruit.mType!=101) )
				{
					continue;
				}
				
				// the first three fruits circle the nearest peg, the rest the second nearest
				int lMod3 = lFruitCounter%3;
				int lDivisor;
				if (lFruitCounter>2)
				{
					lDivisor = pHealOnDeath-3;
					lPeg = lPeg2;
					if (lDivisor==0)
					{
						lDivisor = 1;
					}
				}
				else
				{
					lDivisor = 3;				
				}
				// Example: the first three fruits get timers 0, 341 and 682; with pHealOnDeath 5,
				// fruits four and five use divisor 2 and get 0 and 512, each plus the random
				// offset.
				int lTimer = (1024*lMod3)/lDivisor + lRandomAdditivePeg2Fruit;
				int lX = ((Util.getSin(lTimer)*30)>>4);
				int lY = ((Util.getCos(lTimer)*30)>>4);
				
				lFruit.mPosX = lPeg.mPosX + lX 
					- ((lFruit.mWidth>>1)<<8);
				lFruit.mPosY = lPeg.mPosY + lY 
					- ((lFruit.mHeight>>1)<<8);
				
				lFruit.setBoolean(2048,true);
				lFruit.mLifeTimer = 0;
				lFruitCounter++;
				ParticleSystem.startFruitDroppedFx(pPegX, pPegY, lFruit.mType - 100  , (lFruit.mPosX>>8)+(lFruit.mWidth>>1), (lFruit.mPosY>>8)+(lFruit.mHeight>>1));
				
				lFruitCount++;
				// Stops after pHealOnDeath fruits, or earlier when no more qualify.
				if (lFruitCounter>=pHealOnDeath)
				{
					break;
				}
			}
		}
		
		GameEngine.smFruitsCollected -= lFruitCount;
		
		return;
	}


	/**
	 * Returns how far the rectangle's bottom sinks into the level floor or into the first
	 * overlapping type 3 platform, or -1 when there is no contact.
	 */
	public static final int collideRectWithGeometry(int pX , int pY , int pW , int pH )
	{
		GameObject lObject;
		
		// Example: level height 480, pY 470 and pH 20 return 10. The strict test means touching
		// the floor exactly is no contact.
		if ((pY+pH)> GameEngine.smLevelHeight )
		{
			return (pY+pH) - GameEngine.smLevelHeight;
		}
		
		for(int i=0;i<smObjectCount;++i)
		{	
			lObject = smObjects[i];
			if (lObject.getBoolean(8))
			{
				continue;
			}

			switch(lObject.mCollisionType)
			{
				case 0:
					if (lObject.mType == 3)
					{
						lObject.getBoundingBox();
					
						if (Util.rectangleCollision( pX , pY , pW , pH ,
							GameObject.smBoundingBoxX , GameObject.smBoundingBoxY , GameObject.smBoundingBoxW ,GameObject.smBoundingBoxH ))
						{
							// Depth of the rectangle's bottom below the platform's top edge.
							return (pY+pH) - GameObject.smBoundingBoxY; 
						}
					}
					break;
				default:
					break;
			}
		}
		
		return -1;
	}
	
	
	
	
}
