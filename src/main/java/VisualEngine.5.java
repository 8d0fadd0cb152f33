import javax.microedition.lcdui.Graphics;

/**
 * Static renderer for game objects; all positions are converted from world units to screen pixels
 * with the camera subtracted.
 */
public class VisualEngine
{
	public static int				smScreenWidth;
	public static int				smScreenHeight;
	private static SpriteObject		smFruitSprites;
	private static SpriteObject		smRoundObstacleSprites;
	private static SpriteObject		smTrampolineUp;
	private static SpriteObject		smTrampolineDown;
	private static SpriteObject		smTrampolineRight;
	private static SpriteObject		smTrampolineLeft;
	private static SpriteObject		smPowerupGlue;
	private static SpriteObject		smPowerupBeans;
	private static SpriteObject		smPowerupAntiGrav;
	public static SpriteObject		smSwitch;
	public static SpriteObject		smSwitchToggle;
	public static SpriteObject		smSwitchOnOffPeg;
	public static SpriteObject		smPegCheckpoint;
	private static SpriteObject		smBabyPanda;
	private static SpriteObject		smRopeEnds;
	private static SpriteObject		smValveWheel;
	public static SpriteObject		smTutorialArrow;
	public static SpriteObject		smTutorialPressKey;
	private static SpriteObject		smPeg;
	private static SpriteObject		smRobotPeg;
	private static SpriteObject		smPegFalling;
	private static SpriteObject		smPegHilight;
	private static SpriteObject		smDangerObject;
	private static SpriteObject		smHippoHead;
	private static SpriteObject		smHippoBody;
	private static SpriteObject		smHippoPeg;
	private static SpriteObject		smHippoGrass;
	private static SpriteObject		smHippoFlowers;
	private static SpriteObject		smGorillaSprite;
	private static SpriteObject		smGorillaSpriteAngry;
	private static SpriteObject		smRobotAmmoUp;
	private static SpriteObject		smRobotAmmoDown;
	private static SpriteObject		smNavigationAidPlate;
	private static SpriteObject		smNavigationAidArrows;
	/**
	 * Camera coordinates are in scaled screen pixels; they are subtracted after the 96/128
	 * scaling.
	 */
	public static int				smCameraX;
	public static int				smCameraY;
	/**
	 * Scratch fields used only by the held-rope drawing in type 10.
	 */
	private static int				ropeax;
	private static int				ropeay;
	private static int				ropeplayerx;
	private static int				ropedx;
	private static int				ropedy;
	
	
	/**
	 * Draws either the background or the foreground layer, so it is called once per pass. Only the
	 * first getObjectCount entries of the object array are read.
	 */
	public static final void drawObjects( Graphics aGraphics, boolean aDrawBackground )
	{
		int numObjects = ObjectManager.getObjectCount();
		
		GameObject[] objects = ObjectManager.getObjects();
		
		int xLeft;
		int yTop;
		
		// Draw objects
		for ( int i = 0; i < numObjects; i++ )
		{
			// Draw only the objects of the requested layer
			if ( ( ( objects[ i ].mBitmask & 2 ) != 0 ) ^ aDrawBackground )
			{
				// Bit 2 of mBitmask marks a background object. The XOR skips every object whose
				// bit differs from the requested pass, so each object draws in exactly one of the
				// two passes.
				continue;
			}
		
			byte type = objects[ i ].mType;

			// World positions carry 8 fraction bits and are scaled by 96/128 to screen pixels. For
			// example, 25600 gives 100, then 75, before the camera is subtracted.
			xLeft = ( ( objects[ i ].mPosX >> 8 ) * 96 >> 7 ) - smCameraX;
			yTop = ( ( objects[ i ].mPosY >> 8 ) * 96 >> 7 ) - smCameraY;
			
			// If object exists in the world
			if ( objects[ i ].getBoolean( 1 ) ) 
			{
				// Moving objects, draw line(s) here
				if ( objects[ i ].mLinkedMover != 0 )
				{					
					// Interpolate the drawing position between logic updates
					int x = objects[ i ].mPosX * 96 >> 7;
					// Scales before shifting, so the 8 fraction bits survive for the blend below.
					int y = objects[ i ].mPosY * 96 >> 7;
					int ox = objects[ i ].mOldPosX * 96 >> 7;
					int oy = objects[ i ].mOldPosY * 96 >> 7;
					
					// Interpolation runs only when the scaled move since the last update exceeds
					// one whole pixel on an axis. Smaller moves keep the plain position computed
					// above.
					if ( Math.abs( ( x - ox ) >> 8 ) > 1 || Math.abs( ( y - oy ) >> 8 ) > 1 )
					{			
						// Blends the previous and current logic positions by the time accumulated
						// since the last update, out of a 33-unit step. Both values still carry 8
						// fraction bits here. For example, ox 0, x 3300 and accumulated time 11
						// give 1100, which is pixel 4.
						int lerp = ox + ( ( x - ox ) * GameEngine.smAccumulatedTime ) / 33;
						x = lerp >> 8;
						lerp = oy + ( ( y - oy ) * GameEngine.smAccumulatedTime ) / 33;
						y = lerp >> 8;
						
						xLeft = x - smCameraX;
						yTop = y - smCameraY;
					}						
						
					int moverLink = GameEngine.smMoverLinks[ objects[ i ].mLinkedMover ];
					
					// Linear to point mover: draw rope from the start position
					if ( ( GameEngine.smMoverData[ moverLink + 0 ] & 0xff ) == 2 )
					{
						int startX = ( objects[ i ].mStartPosX * 96 >> 7 ) - smCameraX;
						int startY = ( objects[ i ].mStartPosY * 96 >> 7 ) - smCameraY;
						
						int lx = Math.min( xLeft, startX );
						int ly = Math.min( yTop, startY );
						int mx = Math.max( xLeft, startX );
						int my = Math.max( yTop, startY );
						
						// is line visible?
						if ( isVisibleOnScreen( lx, ly, mx - lx, my - ly ) )
						{
							// Control points for the rope spline
							Util.smTemp[ 0 ] = startX;
							// catmullRomSpline below takes only t, so these shared slots are its
							// input. They must all be set before the loop, and nothing may write
							// them until it ends.
							Util.smTemp[ 1 ] = xLeft;
							Util.smTemp[ 2 ] = startX;
							Util.smTemp[ 3 ] = startX;
				
							if ( GameEngine.smPlayerCirclingCenter == objects[ i ] && GameEngine.smPlayerState == 1 )
							{							
								// There is an offset for the start point when this mover is in circling mode
								Util.smTemp[ 3 ] += 25 + ( Util.getCos( GameEngine.smMoverData[ moverLink + 16 ] )  * 75 >> 12 );
							}
													
							int lxx = xLeft;
							int lyy = yTop;														

							for ( int p = 1; p < 15; p++ )
							{
								// t is a 12-bit fraction, where 4096 would be p = 15. For example,
								// p = 5 gives 1365. Only p = 1 to 14 are drawn, as 14 segments
								// joined end to end.
								int t = ( p << 12 ) / 15;
								int px = Util.catmullRomSpline( t );
								int py = yTop + ( ( ( startY - yTop ) * p ) / 15 );
																
								// Three one-pixel lines, dark, light and dark, side by side in x,
								// form a three-pixel rope with a lighter middle.
								aGraphics.setColor( 0x593400 );
								aGraphics.drawLine( px, py, lxx, lyy );					
								
								aGraphics.setColor( 0xe69b39 );
								aGraphics.drawLine( px + 1, py, lxx + 1, lyy );
								
								aGraphics.setColor( 0x593400 );
								aGraphics.drawLine( px + 2, py, lxx + 2, lyy );
																				
								lxx = px;
								lyy = py;	
							}												
						}
					}				
				}	
				
				
				// Do the drawing
				switch ( type ) 
				{
					// ----------------- DRAW OBJECTS -----------------
					case 2:
						int transitionCounterFromInactive = objects[ i ].mLifeTimer;
						
						// The shake applies only while mLifeTimer is below 250.
						if ( transitionCounterFromInactive < 250 )
						{
							// x comes from bits 16 and up and y from the low 8 bits, each minus
							// 256.
							int xx = ( objects[ i ].mTypeData >> 16 ) - 256;
							int yy = ( objects[ i ].mTypeData & 255 ) - 256;
							// If getSin peaks at 4096 the scale is 10, so an xx of 256 shifts the
							// sprite by 10 pixels.
							int scale = ( Util.getSin( transitionCounterFromInactive * 1024 / 500 ) * 10 ) >> 12;
							// Shake ball according to size appearing
							xLeft -= ( xx * scale ) >> 8;
							yTop -= ( yy * scale ) >> 8;
						}
						smRoundObstacleSprites.draw( aGraphics, xLeft, yTop );
						break;
						
					case 1:		
						// Objects with flag 8 draw nothing here.
						if ( objects[ i ].getBoolean( 8 ) )	{ break; } 
						
						// If this is our player start point, draw checkpoint marker
						if ( objects[ i ] == GameEngine.smPlayerStartObject )
						{
							smPegCheckpoint.draw( aGraphics, xLeft, yTop );
						}						
						
						if ( objects[ i ].getBoolean( 1024 ) )
						{
							// Hippo peg is drawn here only while circled
							if ( objects[ i ] == GameEngine.smPlayerCirclingCenter && GameEngine.smPlayerState == 1 )
							{
								// The hippo pass (type 67) leaves out the circled peg, so it is
								// drawn here instead.
								smHippoPeg.setAnimationFrame( 0 );
								smHippoPeg.draw( aGraphics, xLeft, yTop );	
							}
						}
						else if ( objects[ i ].getBoolean( 64 ) )
						{
							int animationFrameTimer = 0;
							// The chosen frame also selects the collision box that positions the
							// peg and highlight.
							if ( objects[ i ].getBoolean( 256 ) ) { animationFrameTimer = 1; }
							SpriteObject sprite = smSwitch;
							
							if ( objects[ i ].getBoolean( 512 ) )
							{						
								sprite = smSwitchToggle;
								smSwitchToggle.setAnimationFrame( animationFrameTimer );
							}
							
							// The switch base is hidden while the player circles this switch.
							if ( GameEngine.smPlayerState != 1 || GameEngine.smPlayerCirclingCenter != objects[ i ] )
							{
								sprite.draw( aGraphics, xLeft, yTop );							
							}
							
							// Draw switch(peg one)
							smSwitchOnOffPeg.draw( aGraphics, 
								xLeft + Util.getCollisionBoxValue( sprite, animationFrameTimer, 1 ), 
								yTop + Util.getCollisionBoxValue( sprite, animationFrameTimer, 2 ) );
							
							if ( GameEngine.smTargetPeg == objects[ i ] && GameEngine.smPlayerState == 0 )
							{
								// The highlight frame advances every 100 timer units and wraps at
								// the frame count.
								smPegHilight.setAnimationFrame( ( GameEngine.smTimer / 100 ) % smPegHilight.getFrameCount() );
								smPegHilight.draw( aGraphics, xLeft + Util.getCollisionBoxValue( sprite, animationFrameTimer, 1 ), 
									yTop + Util.getCollisionBoxValue( sprite, animationFrameTimer, 2 ) );					
							}	
						}
						else 
						{
							// With mTypeData at 0, the peg shakes only while the low 11 bits of
							// mLifeTimer are under 512, which is 512 of every 2048 ticks. For
							// example, 2600 gives 552, so there is no shake.
							if ( objects[ i ].getBoolean( 16 ) && ( objects[ i ].mTypeData > 0 || ( objects[ i ].mLifeTimer & ( 2048 - 1 ) ) < 512 )
								&& !objects[ i ].getBoolean( 32 ) )
							{
								// draw shaking peg
								xLeft += Util.getRandom( 2 ) - 1;
								if ( objects[ i ].getBoolean( 32 ) )
								{
									yTop += Util.getRandom( 2 ) - 1;
								}
							}
							
							if ( objects[ i ].getBoolean( 8192 ) )
							{
								if ( GameEngine.smRobotHardState == 0 && !objects[ i ].getBoolean( 16384 ) )
								{
									xLeft += Util.getRandom( 3 ) - 1;
									yTop += Util.getRandom( 3 ) - 1;
								}
								smRobotPeg.draw( aGraphics, xLeft, yTop );
							}
							else if ( objects[ i ].getBoolean( 16 ) )
							{							
								smPegFalling.draw( aGraphics, xLeft, yTop );
							}
							else if ( !objects[ i ].getBoolean( 32768 ) )
							{							
								smPeg.draw( aGraphics, xLeft, yTop );							
							}
							
							if ( GameEngine.smTargetPeg == objects[ i ] && GameEngine.smPlayerState == 0 )
							{
								smPegHilight.setAnimationFrame( ( GameEngine.smTimer / 100 ) % smPegHilight.getFrameCount() );
								smPegHilight.draw( aGraphics, xLeft, yTop );					
							}	
						}
						break;	
					case 11:
						drawFan( aGraphics, objects[ i ] );
						break;
						
					case 8:
						objects[ i ].getBoundingBox();
						// getBoundingBox returns its result through the static GameObject fields.
						// It must be called for this object first, and the fields read before any
						// other object's call.
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						
						int sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						int sizeY = GameObject.smBoundingBoxH * 96 >> 7;				
						
						// Show the danger tutorial once the player gets close
						if ( !GameEngine.getTutorialCompleted( 65536 ) && isVisibleOnScreen( xLeft, yTop, sizeX, sizeY )
							&& Util.getManhattanDistance( GameEngine.smPlayerX >> 8, GameEngine.smPlayerY >> 8, xLeft + smCameraX, yTop + smCameraY ) < 100 )
						{
							GameEngine.setTickerBoxText( 124, false, -1 );
							// Marks the tutorial done, so the text is shown only once.
							GameEngine.setTutorialCompleted( 65536 );
						}
						
						smDangerObject.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop + ( sizeY >> 1 ) );
						break;						
						
					case 4:
					case 5:
						
						SpriteObject trampolineSprite = smTrampolineDown;
						if ( type == 4 )
						{
							trampolineSprite = smTrampolineUp;
						}
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;
						// The visibility test reaches sizeX left and right and twice sizeY above
						// and below. For example, a 40 by 10 box tests an 80 by 40 area.
						sizeY <<= 1;
							
						if ( isVisibleOnScreen( xLeft - sizeX, yTop - sizeY, sizeX << 1, sizeY << 1 ) )
						{
							int length = objects[ i ].mWidth * 96 >> 7;
							int position = trampolineSprite.getWidth();
							
							trampolineSprite.setAnimation( 0, 0, false );
							trampolineSprite.draw( aGraphics, xLeft, yTop );
							
							// Frame 0 is the left cap and frame 4 the right cap at length minus
							// one tile. Middles use frame 1 first, frame 3 last and frame 2
							// between. For example, length 96 with 16-pixel tiles gives middles at
							// 16, 32, 48 and 64, and the cap at 80.
							if ( length > position << 1 )
							{
								int amountOfMiddleParts = ( length - ( position * 2 ) ) / position;
								int middlePosition = position;
								
								for ( int m = 0; m < amountOfMiddleParts; m++ )
								{
									if ( m < 1 ) { trampolineSprite.setAnimation( 1, 0, false ); trampolineSprite.draw( aGraphics, xLeft + middlePosition, yTop ); }
									else if ( m > amountOfMiddleParts - 2 ) { trampolineSprite.setAnimation( 3, 0, false ); trampolineSprite.draw( aGraphics, xLeft + middlePosition, yTop ); }	
									else { trampolineSprite.setAnimation( 2, 0, false ); trampolineSprite.draw( aGraphics, xLeft + middlePosition, yTop ); }
									
									middlePosition += position;
								}			
							}								
								
							trampolineSprite.setAnimation( 4, 0, false );
							trampolineSprite.draw( aGraphics, xLeft + length - position, yTop );								
						}						
						break;	
						
					case 7:
					case 6:
						trampolineSprite = smTrampolineRight;
						if ( type == 6 )
						{
							trampolineSprite = smTrampolineLeft;
						}
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeX <<= 1;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;
							
						if ( isVisibleOnScreen( xLeft - sizeX, yTop - sizeY, sizeX << 1, sizeY << 1 ) )
						{
							int length = objects[ i ].mHeight * 96 >> 7;
							int position = trampolineSprite.getHeight();
							
							trampolineSprite.setAnimation( 0, 0, false );
							trampolineSprite.draw( aGraphics, xLeft, yTop );
							
							// Same tiling as the horizontal case, stepped along y with the sprite
							// height.
							if ( length > position << 1 )
							{
								int amountOfMiddleParts = ( length - ( position * 2 ) ) / position;
								int middlePosition = position;
								
								for ( int m = 0; m < amountOfMiddleParts; m++ )
								{
									if ( m < 1 ) { trampolineSprite.setAnimation( 1, 0, false ); trampolineSprite.draw( aGraphics, xLeft, yTop + middlePosition ); }
									else if ( m > amountOfMiddleParts - 2 ) { trampolineSprite.setAnimation( 3, 0, false ); trampolineSprite.draw( aGraphics, xLeft, yTop + middlePosition ); }	
									else { trampolineSprite.setAnimation( 2, 0, false ); trampolineSprite.draw( aGraphics, xLeft, yTop + middlePosition ); }
									
									middlePosition += position;
								}			
							}								
									
							trampolineSprite.setAnimation( 4, 0, false );
							trampolineSprite.draw( aGraphics, xLeft, yTop + length - position );
						}						
						break;	
					case 9:
						objects[ i ].getBoundingBox();					
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW;
						sizeY = GameObject.smBoundingBoxH;
						
						// Each 32-unit world cell becomes 24 screen pixels (32 × 96 / 128), hence
						// the 24 steps below. For example, a 96 by 64 box draws 3 columns of 2.
						int pieces = sizeX / 32;
						int amount = sizeY / 32;
						if ( isVisibleOnScreen( xLeft, yTop, sizeX * 96 >> 7, sizeY * 96 >> 7 ) )
						{
							// Shares tutorial flag 65536 with type 8, so whichever appears first
							// shows the text.
							if ( !GameEngine.getTutorialCompleted( 65536 ) )
							{
								GameEngine.setTickerBoxText( 124, false, -1 );
								GameEngine.setTutorialCompleted( 65536 );
							}
							
							for ( int p = 0; p < pieces; p++ )
							{								
								// sizeY is reused here as the screen y of the current row.
								sizeY = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
								
								for ( int r = 0; r < amount; r++ )
								{										
									if ( isVisibleOnScreen( xLeft, sizeY, 24, 24 ) )
									{
										smDangerObject.draw( aGraphics, xLeft + ( 24 >> 1 ), sizeY + ( 24 >> 1) );
									}
									sizeY += 24;
								}
								
								xLeft += 24;
							}							
						}						
						break;

					case 10:
					{
						// Rope between two rotating dots
						GameObject rope = objects[ i ];
						// mWidth and mHeight hold the rope's end point in the same fixed-point
						// form as mPosX and mPosY. Both ends are lifted 20 pixels.
						int startX = ( rope.mPosX * 96 >> 7 >> 8 ) - smCameraX;
						int startY = ( rope.mPosY * 96 >> 7 >> 8 ) - smCameraY - 20;
						int endX = ( rope.mWidth * 96 >> 7 >> 8 ) - smCameraX;
						int endY = ( rope.mHeight * 96 >> 7 >> 8 ) - smCameraY - 20;
						
						// Mostly vertical ropes get their outline offset along x, others along y
						boolean vertical = true;
						// A rope counts as vertical when its y extent is at least its x extent.
						if ( Math.abs( startX - endX ) > Math.abs( startY - endY ) ) { vertical = false; }
						
						// Only the rope last held by the player sags, and only if it is not
						// perfectly vertical.
						if ( rope.mUniqueId == GameEngine.smPlayerLastHoldRotatingDot && startX != endX )
						{
							// Draw the held rope in segments that sag near the player
							int previousSag = 0;
							ropeplayerx = ( ( GameEngine.smPlayerX >> 8 ) * 96 >> 7 ) - smCameraX;
							ropedx = endX - startX;
							ropedy = endY - startY;
							
							int segmentLength = 5 + Math.abs( Util.getSin( GameEngine.smTimer >> 2 ) * 3 >> 12 );
							// Guards the division on the next line against a zero segment length.
							if ( segmentLength <= 0 ) { segmentLength = 1; }
							int segments = Util.sqrtApproximate( ropedx, ropedy ) / segmentLength;
							// At least one segment, so the step division below never divides by
							// zero.
							if ( segments <= 0 ) { segments = 1; }
							
							ropeax = startX << 8;
							ropeay = startY << 8;
							// Per-segment step with 8 fraction bits. For example, dx 100 over 20
							// segments gives 1280, which is 5 pixels.
							ropedx = ( ropedx << 8 ) / segments;
							ropedy = ( ropedy << 8 ) / segments;
							
							for ( int s = 0; s < segments; s++ )
							{
								int sag = -512;
								// Within 100 pixels of the player, sag is (-2 + closeness / 13)
								// pixels. Closeness 100 gives 5 pixels down; anywhere else it is 2
								// pixels up.
								int closeness = 100 - Math.abs( ropeplayerx - ( ropeax >> 8 ) );
								if ( closeness > 0 )
								{
									sag = ( -2 + closeness / 13 ) << 8;
								}
								// The last segment always ends 2 pixels up, whatever the player's
								// position.
								if ( s == segments - 1 )
								{
									sag = -512;
								}
								
								int lineX1 = ropeax >> 8;
								// Each segment starts at the previous one's sag, so the segments
								// join.
								int lineY1 = ( ropeay + previousSag ) >> 8;
								int lineX2 = ( ropeax + ropedx ) >> 8;
								int lineY2 = ( ropeay + ropedy + sag ) >> 8;
								
								aGraphics.setColor( 0x593400 );
								aGraphics.drawLine( lineX1, lineY1, lineX2, lineY2 );
								
								aGraphics.setColor( 0xe69b39 );
								aGraphics.drawLine( lineX1 + ( vertical ? 1 : 0 ), lineY1 + ( vertical ? 0 : 1 ),
									lineX2 + ( vertical ? 1 : 0 ), lineY2 + ( vertical ? 0 : 1 ) );
								
								aGraphics.setColor( 0x593400 );
								aGraphics.drawLine( lineX1 + ( vertical ? 2 : 0 ), lineY1 + ( vertical ? 0 : 2 ),
									lineX2 + ( vertical ? 1 : 0 ), lineY2 + ( vertical ? 0 : 2 ) );
								
								ropeax += ropedx;
								ropeay += ropedy;
								previousSag = sag;
							}
							
							// Adjust rope end positions by distance to the player
							int endDip = ( Math.abs( ropeplayerx - startX ) << 1 ) / 50;
							if ( endDip < 50 ) { startY += 3 - endDip; }
							endDip = ( Math.abs( ropeplayerx - endX ) << 1 ) / 50;
							if ( endDip < 50 ) { endY += 3 - endDip; }
						}
						else
						{
							aGraphics.setColor( 0x593400 );
							aGraphics.drawLine( startX, startY, endX, endY );
							
							aGraphics.setColor( 0xe69b39 );
							aGraphics.drawLine( startX + ( vertical ? 1 : 0 ), startY + ( vertical ? 0 : 1 ),
								endX + ( vertical ? 1 : 0 ), endY + ( vertical ? 0 : 1 ) );
							
							aGraphics.setColor( 0x593400 );
							aGraphics.drawLine( startX + ( vertical ? 2 : 0 ), startY + ( vertical ? 0 : 2 ),
								endX + ( vertical ? 2 : 0 ), endY + ( vertical ? 0 : 2 ) );
						}
						
						smRopeEnds.setAnimationFrame( 0 );
						smRopeEnds.draw( aGraphics, startX, startY );
						smRopeEnds.setAnimationFrame( 1 );
						smRopeEnds.draw( aGraphics, endX, endY );
						break;
					}
					
					case 12:										
						if ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == objects[ i ] )
						{
							// This branch skips the background but still calls getBoundingBox, so
							// the static box fields read below belong to this object.
							objects[ i ].getBoundingBox();
						}
						else
						{
							drawValveBackground( aGraphics, objects[ i ] );
						}						
					
						// Checkpoint marker
						if ( objects[ i ] == GameEngine.smPlayerStartObject )
						{
							// Uses xLeft and yTop from the object position, before they are
							// replaced with box values below.
							smPegCheckpoint.draw( aGraphics, xLeft, yTop );
						}	
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;
						
						// Draw valve wheel
						if ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == objects[ i ] )
						{
							// The wheel advances a frame every 100 timer units only while circled.
							// Otherwise it draws with whatever frame the shared sprite last had.
							smValveWheel.setAnimationFrame( ( GameEngine.smTimer / 100 ) % smValveWheel.getFrameCount() );
						}
						smValveWheel.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop + ( sizeY >> 1 ) );
										
						break;
						
					case 13:			
						if ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == objects[ i ] )
						{
							objects[ i ].getBoundingBox();
						}
						else
						{
							drawWaterSwitchBackground( aGraphics, objects[ i ] );
						}												
						
						// Checkpoint marker
						if ( objects[ i ] == GameEngine.smPlayerStartObject )
						{
							smPegCheckpoint.draw( aGraphics, xLeft, yTop );
						}	
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;
						
						if ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == objects[ i ] )
						{
							smValveWheel.setAnimationFrame( ( GameEngine.smTimer / 100 ) % smValveWheel.getFrameCount() );
						}
						smValveWheel.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop + ( sizeY >> 1 ) );
						
						break;
						
					case 32:	
					case 33:	
					case 34:
					
						if ( objects[ i ].getBoolean( 8 ) )	{ break; } 
						
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;		

						if ( isVisibleOnScreen( xLeft, yTop, sizeX, sizeY ) )
						{
							// Draw selected powerup
							SpriteObject power;
							if ( type == 32 )			{ power = smPowerupGlue; }
							else if ( type == 34 )		{ power = smPowerupAntiGrav; }
							else						{ power = smPowerupBeans; }
							
							power.setAnimation( 0, 0, false );
							// setAnimation resets the sprite, and the global timer then advances
							// it, so all copies animate in step.
							power.logicUpdate( GameEngine.smTimer % power.getAnimationLength() );							
							power.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop + ( sizeY >> 1 ) );							
						}
						break;							
					
					case 62:																				
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;		

						if ( isVisibleOnScreen( xLeft - 40, yTop - 40, sizeX + 80, sizeY + 80 ) )
						{													
							// Arrow orientation
							int direction = objects[ i ].mTypeData;
							
							// Directions 0 and 2 lay the arrow out vertically; all others lay it
							// out horizontally.
							if ( direction != 0 && direction != 2 )
							{
								// Horizontal
								smTutorialArrow.setAnimation( direction, 0, false );
								
								// Arrow start, repeated middle and end
								smTutorialArrow.setAnimationFrame( 0 );
								smTutorialArrow.draw( aGraphics, xLeft, yTop );
								
								smTutorialArrow.setAnimationFrame( 1 );
								int dx = Util.getCollisionBoxValue( smTutorialArrow, 0, 3 );	
								
								int r = dx;
								// Middle tiles repeat until r reaches the size. The end tile is
								// drawn at that r, so it may extend past the box by up to one
								// tile.
								for ( ; r < sizeX; r += dx )
								{
									smTutorialArrow.draw( aGraphics,  xLeft + r, yTop );				
								}
								
								smTutorialArrow.setAnimationFrame( 2 );
								smTutorialArrow.draw( aGraphics, xLeft + r, yTop );		
								
								smTutorialPressKey.setAnimationFrame( 0 );
								smTutorialPressKey.logicUpdate( GameEngine.smTimer % smTutorialPressKey.getAnimationLength() );
								smTutorialPressKey.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop - smTutorialPressKey.getHeight() );
							}							
							else				
							{
								// Vertical
								smTutorialArrow.setAnimation( direction, 0, false );
								
								// Arrow start, repeated middle and end
								smTutorialArrow.setAnimationFrame( 0 );
								smTutorialArrow.draw( aGraphics, xLeft, yTop );
								
								smTutorialArrow.setAnimationFrame( 1 );
								int dx = Util.getCollisionBoxValue( smTutorialArrow, 0, 4 );	
								
								int r = dx;
								for ( ; r < sizeY; r += dx )
								{
									smTutorialArrow.draw( aGraphics,  xLeft, yTop + r );				
								}
								
								smTutorialArrow.setAnimationFrame( 2 );
								smTutorialArrow.draw( aGraphics, xLeft, yTop + r );		
								
								smTutorialPressKey.setAnimationFrame( 0 );
								smTutorialPressKey.logicUpdate( GameEngine.smTimer % smTutorialPressKey.getAnimationLength() );
								smTutorialPressKey.draw( aGraphics, xLeft + smTutorialPressKey.getHeight(), yTop + ( sizeY >> 1 ) );
							}
						}
						break;	
						
					case 36:
						if ( objects[ i ].getBoolean( 8 ) )	{ break; } 
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;

						smBabyPanda.setAnimation( 0, 0, false );
						smBabyPanda.logicUpdate( GameEngine.smTimer % smBabyPanda.getAnimationLength() );
						smBabyPanda.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop );
						
						break;
						
					case 67:
						// Draw ground sections
						int grassSize = smScreenWidth / 3;
						int tileWidth;
						int grassTileDrawY;
						int grassTileCounter;
						int hippoX = ( GameEngine.smHippoObject.mPosX >> 8 ) * 96 >> 7;
						for ( int g = 0; g < 3; g++ )
						{
							int offset = 0;
							int grassY = -7;
							if ( g == 1 ) { offset = 10; grassY = 10; }
							if ( g == 2 ) { grassY = 21; }
							
							smHippoGrass.setAnimationFrame( g );
							tileWidth = smHippoGrass.getWidth();
							grassTileDrawY = -smCameraX;
							// Tiles step by one pixel less than their width, so neighbours overlap
							// by a pixel. For example, camera 100 and width 33 give a step of 32,
							// counter 3, and a first tile at -4.
							grassTileCounter = smCameraX / ( tileWidth - 1 );
							
							grassTileDrawY %= ( tileWidth - 1 );
							for ( ; grassTileDrawY < smScreenWidth + tileWidth; grassTileDrawY += ( tileWidth - 1 ) )
							{
								// Grass follows the terrain and bends near the hippo
								int dxx = grassTileDrawY + smCameraX;
								int drawYOffset = 0;
								
								int yyy = GameEngine.getHippoY( GameEngine.getHippoTimer( dxx ), dxx  ) * 96 >> 7 ;
																
								// Convert to screen space
								yyy -= smCameraY;
								
								// Distance from hippo
								int distance = dxx - hippoX;
								if ( distance < 0 ) { distance = -distance; }
								if ( distance < grassSize )
								{
									// Make it elastic
									drawYOffset = ( ( ( grassSize ) - distance ) * ( 18 ) ) / grassSize;
								}								
								smHippoGrass.draw( aGraphics, grassTileDrawY - offset, yyy + grassY + drawYOffset );
								
								// Draw fill color for grass
								if ( g == 2 )
								{
									aGraphics.setColor( 0x179c1f );
									// The third layer is filled with solid colour down to the
									// bottom of the screen.
									aGraphics.fillRect( grassTileDrawY, yyy + grassY + drawYOffset, tileWidth, smScreenHeight - ( yyy + drawYOffset ) );
								}
							
								// Flowers appear on every fourth tile counter, cycling through the
								// layers. Counters 0, 4 and 8 land on layers 0, 1 and 2.
								if ( ( grassTileCounter * 7 ) % 3 == g && ( grassTileCounter % 4 == 0 ) )
								{
									// Draw flowers
									int animFrame = ( grassTileCounter % 3 ) * 2;
									// The odd frame of each pair is used left of the hippo.
									if ( ( dxx - hippoX ) < 0 ) { animFrame++; }
									smHippoFlowers.setAnimationFrame( animFrame );
									smHippoFlowers.draw( aGraphics, grassTileDrawY - offset, yyy + grassY + drawYOffset );
								} 
							
								grassTileCounter++;
							}
						}

						objects[ i ].getBoundingBox();
						
						xLeft = ( ( GameObject.smBoundingBoxX +  ( GameObject.smBoundingBoxW >> 1 )  ) * 96 >> 7 ) - smCameraX;
						yTop = ( ( GameObject.smBoundingBoxY + ( GameObject.smBoundingBoxH >> 1 ) ) * 96 >> 7 ) - smCameraY;								

						// Hippo body
						smHippoBody.draw( aGraphics, xLeft, yTop );
						int sx;
						int sy;
						
						if ( GameEngine.smHippoPegs != null )
						{
							// Hippo pegs (and shadows)
							for ( int hy = 0; hy < 4; hy++ )
							{
								if ( GameEngine.smHippoPegs[ hy ] == null || GameEngine.smHippoPegs[ hy ].getBoolean( 8 ) ) 
								{ continue; }
								
								sx = ( ( GameEngine.smHippoPegs[ hy ].mPosX >> 8 ) * 96 >> 7 ) - smCameraX;
								sy = ( ( GameEngine.smHippoPegs[ hy ].mPosY >> 8 ) * 96 >> 7 ) - smCameraY;
													
								int scale = 4;
	
								if ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == GameEngine.smHippoPegs[ hy ] )
								{
									// Draw larger shadow for the peg being circled
									int scx = ( ( sx - xLeft ) >> ( scale - 1 ) );
									int scy = ( ( sy - yTop ) >> ( scale - 1 ) );
									
									smHippoPeg.setAnimationFrame( 1 );
									smHippoPeg.draw( aGraphics, sx - scx, sy - scy );		
								}
								
								// The shadow sits 1/16 of the peg's offset from the body centre,
								// toward the centre. For example, a peg 64 pixels right gives a
								// shadow 4 pixels left of it. A circled peg also gets a second
								// shadow at 1/8 of the offset.
								int scx = ( ( sx - xLeft ) >> scale );
								int scy = ( ( sy - yTop ) >> scale );

								smHippoPeg.setAnimationFrame( 1 );
								smHippoPeg.draw( aGraphics, sx - scx, sy - scy );	

								// Draw actual peg
								if ( GameEngine.smHippoPegs[ hy ].getBoolean( 8 ) || ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == GameEngine.smHippoPegs[ hy ] ) )	{ continue; } 
								smHippoPeg.setAnimationFrame( 0 );
								smHippoPeg.draw( aGraphics, sx, sy );
							}							
						}					
					
						// Hippo head
						int rotation = GameEngine.smHippoTimer >> 3;								
						int scaleLength = ( objects[ i ].mRadius * 96 >> 7 );
								
						sx = xLeft + ( ( Util.getCos( rotation + 128 ) * scaleLength ) >> 12 ); 							
						sy = yTop + ( ( Util.getSin( rotation + 128 ) * scaleLength ) >> 12 );									
															
						smHippoHead.draw( aGraphics, sx, sy );
						break;
						

					case 66:
						drawShark( aGraphics, objects[ i ], true );
						break;
						

					case 65:		
						// Walk cycle animation 1 is used when moving left
						int walkcycle = 0;
						if ( GameEngine.smGorillaMovingLeft ) { walkcycle = 1; }
					
						smGorillaSprite.setAnimation( walkcycle, 0, false );
						int psx = GameEngine.smGorillaMoveTimer / 100 % smGorillaSprite.getFrameCount(); 
						smGorillaSprite.setAnimationFrame( psx );
						// The gorilla is drawn lower by mRadius plus 6, scaled.
						int syt = yTop + ( ( objects[ i ].mRadius + 6 ) * 96 >> 7 );
						
						// walk cycle FX particles
						if ( GameEngine.smGorillaIdleTimer < 0 && objects[ i ].mTypeData != psx )
						{
							if ( Util.getCollisionBoxValue( smGorillaSprite, 0, 5 ) > 0 )
							{
								objects[ i ].mTypeData = psx;
								
								ParticleSystem.startGorillaCollisionParticleFx( ( objects[ i ].mPosX >> 8 ) + Util.getCollisionBoxValue( smGorillaSprite, 0, 1 ), 
									( objects[ i ].mPosY >> 8 ) + ( objects[ i ].mRadius + 6 ) + Util.getCollisionBoxValue( smGorillaSprite, 0, 2 ), 0, -0x100 );								
							}
						}
						
						smGorillaSprite.draw( aGraphics, xLeft, syt );
						
						// The angry sprite is drawn over the walking one while the idle timer is
						// not negative.
						if ( GameEngine.smGorillaIdleTimer >= 0 )
						{
							smGorillaSpriteAngry.setAnimation( walkcycle, 0, false );
							smGorillaSpriteAngry.setAnimationFrame( GameEngine.smGorillaIdleTimer / 100 % smGorillaSpriteAngry.getFrameCount() );					
							smGorillaSpriteAngry.draw( aGraphics, xLeft, syt );								
						}
					  	break;
						
					case 69:
						objects[ i ].getBoundingBox();
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;	
						int midX = xLeft + ( sizeX >> 1 );
						int midY = yTop + ( sizeY >> 1 );
						
						// Pick the sprite by vertical movement direction
						SpriteObject robot = smRobotAmmoDown;
						// The up sprite is used when y decreased since the last update.
						if ( objects[ i ].mOldPosY > objects[ i ].mPosY ) { robot = smRobotAmmoUp; }
						
						robot.draw( aGraphics, midX, midY );
					break;			
					
					case 60:
					case 61:
						// Frame: plate=type
						smNavigationAidPlate.setAnimationFrame( type - 60 );
						smNavigationAidPlate.draw( aGraphics, xLeft, yTop );
						
						// Shake the arrows while the object is young
						int crossX = xLeft + Util.getCollisionBoxValue( smNavigationAidPlate, 0, 1 );
						int crossY = yTop + Util.getCollisionBoxValue( smNavigationAidPlate, 0, 2 );
						// Arrows shake only while mLifeTimer is below 128.
						if ( objects[ i ].mLifeTimer < 128 ) 
						{ 
							int fadeFadeRandom = 5; // pixels where it can shake
							// Subtracting half the spread centres the random offset.
							crossX += Util.getRandom( fadeFadeRandom ) - ( fadeFadeRandom >> 1 ); 
							crossY += Util.getRandom( fadeFadeRandom ) - ( fadeFadeRandom >> 1 ); 
						}
												
						// Frame: arrows = type data
						smNavigationAidArrows.setAnimationFrame( objects[ i ].mTypeData );
						smNavigationAidArrows.draw( aGraphics, crossX, crossY );
						break;
						
					// BONUS
					case 100:
					case 101:
					case 102:
					case 103:
					case 104:
						if ( objects[ i ].getBoolean( 8 ) )	{ break; } 
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;		
						
						if ( isVisibleOnScreen( xLeft, yTop, sizeX, sizeY ) )
						{
							// The fruit frame advances every 128 timer units.
							smFruitSprites.setAnimationFrame( ( GameEngine.smTimer >> 7 ) % smFruitSprites.getFrameCount() );
							smFruitSprites.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop + ( sizeY >> 1 ) );						
						}
						break;
						
					default:
						break;
				}
			}			
		}		
	}
	
}
