/*
 * Runs a fixed pool of 150 short-lived visual effects, each stored as a 7-int record in one flat
 * array. The spawn methods fill records, updateEffects advances them and drawEffects renders them.
 * initParticleSystem must run first: it allocates the pool and loads one shared SpriteObject per
 * effect type plus the combo-number sprite. addEffects claims slots round-robin and overwrites the
 * oldest record when the pool is full; spawners then set velocity, age and the misc field through
 * the index it returns. Each update ages every live slot, clears it once its age passes the type's
 * lifetime, and moves it by spline, smoothstep interpolation or velocity with per-type drag and
 * gravity. Fruit, shark-teeth and robot-peg effects report to GameEngine.collectScoreObject when
 * they expire, are reset or are overwritten.
 */
import javax.microedition.lcdui.Graphics;

//------------------------------------------------------------------------------
public class ParticleSystem 
{
	//--------------------------------------------------------------------------
	public static final void initParticleSystem()
	{
		// Allocates all 150 slots at once. Zeroed ints mean every slot starts as EFFECT_TYPE_NONE.
		// Every other method except resetEffects uses this array without a null check, so this
		// call must come first.
		smEffects = new int[MAX_PARTICLES*EFFECT_INDEX_END];
		// Ring-buffer cursor: the array index where the next addEffects writes, always a multiple
		// of EFFECT_INDEX_END.
		smLastEffectPosition = 0;
		
		// Loaded on its own because drawComboNumbers reads score glyphs from it, not from
		// smEffectSprites.
		smComboNumbers = VisualEngine.loadSpriteObject( 196681 );
		
		// One sprite per type, shared by every slot of that type. Entries stay null for types
		// marked -1 in EFFECT_SPRITES, so drawEffects must render those types without a sprite.
		smEffectSprites = new SpriteObject[EFFECT_TYPE_COUNT];
		for(int i = 0; i < EFFECT_TYPE_COUNT; i++)
		{
			if( EFFECT_SPRITES[i] == -1 ) 
				continue;
			
			smEffectSprites[i] = VisualEngine.loadSpriteObject(EFFECT_SPRITES[i]);
			// The second EFFECT_DEFINITIONS column is passed to setAnimation; every row but type 0
			// holds 1, and type 0 is skipped above.
			smEffectSprites[i].setAnimation( 0, EFFECT_DEFINITIONS[i][1],false );
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void resetEffects()
	{
		// Guarded so that a reset before initParticleSystem does nothing instead of failing.
		if(smEffects != null)
		{
			for( int i = 0; i < MAX_PARTICLES*EFFECT_INDEX_END; i+=EFFECT_INDEX_END )
			{
				int type = smEffects[i+EFFECT_INDEX_TYPE] & 0xff;
				
				// These seven types must report completion before their slot is cleared, or the
				// score object is lost. The same list appears in updateEffects and addEffects and
				// must stay in sync.
				if( type == EFFECT_TYPE_FRUIT_0 || type == EFFECT_TYPE_FRUIT_1 || type == EFFECT_TYPE_FRUIT_2 || 
					type == EFFECT_TYPE_FRUIT_3 || type == EFFECT_TYPE_FRUIT_4 || type == EFFECT_TYPE_SHARK_TEETH || 
					type == EFFECT_TYPE_ROBOT_PEG ){
					scoreObjectEffectFinished(type);
				}	
				// Zeroing the whole record sets its type to EFFECT_TYPE_NONE, so update and draw
				// skip the slot.
				for(int j=0;j<EFFECT_INDEX_END;j++)
					smEffects[i+j] = 0;
			}
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void updateEffects( int iTimeDelta)
	{
		// Walks every slot in steps of EFFECT_INDEX_END, so the cost is fixed at 150 slots whether
		// or not they are live.
		for( int i = 0; i < MAX_PARTICLES*EFFECT_INDEX_END; i+=EFFECT_INDEX_END )
		{
			int type = (smEffects[i+EFFECT_INDEX_TYPE] & 0xff);
			
			if( type == EFFECT_TYPE_NONE )
				continue;
			
			// Age advances before the lifetime test, so a slot is cleared on the first update that
			// takes it past its lifetime. Spawners that subtract from the age lengthen its life;
			// those that add to it shorten it.
			smEffects[i+EFFECT_INDEX_APPEAR_TIME] += iTimeDelta;
			if( smEffects[i+EFFECT_INDEX_APPEAR_TIME] > EFFECT_DEFINITIONS[type][0] )
			{
				// Report before zeroing, since the type is lost once the record is cleared.
				if( type == EFFECT_TYPE_FRUIT_0 || type == EFFECT_TYPE_FRUIT_1 || type == EFFECT_TYPE_FRUIT_2 || 
					type == EFFECT_TYPE_FRUIT_3 || type == EFFECT_TYPE_FRUIT_4 || type == EFFECT_TYPE_SHARK_TEETH ||
					type == EFFECT_TYPE_ROBOT_PEG ){
					scoreObjectEffectFinished(type);
				}	
				for(int k=0;k<EFFECT_INDEX_END;k++)
					smEffects[i+k] = 0;
			}
			else
			{
				if( type == EFFECT_TYPE_FRUIT_DROPPED_00 || type == EFFECT_TYPE_FRUIT_DROPPED_01 || 
					type == EFFECT_TYPE_FRUIT_DROPPED_02 || type == EFFECT_TYPE_FRUIT_DROPPED_03 || 
					type == EFFECT_TYPE_FRUIT_DROPPED_04 )
				{
					// For dropped fruit, VX/VY hold the start position, and MISC packs the end
					// point as X in the high 16 bits and Y in the low 16. Only whole units survive
					// the >>16, and the end Y must fit in 0..65535 for the packing to hold.
					int srcHiX = smEffects[i+EFFECT_INDEX_VX] >> 16;
					int srcHiY = smEffects[i+EFFECT_INDEX_VY] >> 16;
					
					int dstHiX = smEffects[i+EFFECT_INDEX_MISC] >> 16 ;
					int dstHiY = smEffects[i+EFFECT_INDEX_MISC] & 0xFFFF;
					
					// smoothStep runs over the 900 lifetime, and the >>10 below treats its result
					// as a fraction of 1024. E.g. start X 100, end 300 and iIntpolPos 512 give 100
					// + (200*512>>10) = 200, stored back as 200<<16.
					int iIntpolPos = Util.smoothStep( smEffects[i+EFFECT_INDEX_APPEAR_TIME], 0, 900 );					
					
					smEffects[i+EFFECT_INDEX_X] = ((srcHiX+(((dstHiX-srcHiX)*iIntpolPos)>>10)) << 16);
					smEffects[i+EFFECT_INDEX_Y] = ((srcHiY+(((dstHiY-srcHiY)*iIntpolPos)>>10)) << 16);
				}
				else
				if( type == EFFECT_TYPE_FRUIT_0 || type == EFFECT_TYPE_FRUIT_1 || type == EFFECT_TYPE_FRUIT_2 || 
					type == EFFECT_TYPE_FRUIT_3 || type == EFFECT_TYPE_FRUIT_4 ||
					type == EFFECT_TYPE_SHARK_TEETH || type == EFFECT_TYPE_ROBOT_PEG )
				{
					// Fruit, shark teeth and robot pegs fly for 1250 time units, matching their
					// lifetime, toward the fixed point (10, 10). These types keep plain
					// coordinates rather than 16.16, because drawEffects reads them directly.
					int actionTime = 1250;
					int endPosX = 10;
					int endPosY = 10;
					// Normalises the age to 0..4096 for the spline: age 625 gives (625<<12)/1250 =
					// 2048, halfway along.
					int iTimeNorm = (smEffects[i+EFFECT_INDEX_APPEAR_TIME]<<12)/(actionTime);					
										
					// Control points pass through the shared Util.smTemp buffer, so X must be
					// evaluated before the Y points overwrite it. The middle points are the origin
					// kept in VX/VY and endPosX/endPosY. Sine terms keyed on the slot index
					// give each slot its own bend.
					Util.smTemp[ 0 ] = smEffects[i+EFFECT_INDEX_VX] + (Util.getSin((i+1)<<7)>>4);
					Util.smTemp[ 1 ] = smEffects[i+EFFECT_INDEX_VX];
					Util.smTemp[ 2 ] = endPosX;
					Util.smTemp[ 3 ] = endPosX - (Util.getSin((i+213)<<12)>>4);
					
					smEffects[i+EFFECT_INDEX_X] = Util.catmullRomSpline(iTimeNorm);
					
					Util.smTemp[ 0 ] = smEffects[i+EFFECT_INDEX_VY] + (Util.getSin((i+7)<<7)>>3);
					Util.smTemp[ 1 ] = smEffects[i+EFFECT_INDEX_VY];
					Util.smTemp[ 2 ] = endPosY;
					Util.smTemp[ 3 ] = endPosY - (Util.getSin((i+9)<<8)>>5);
					
					smEffects[i+EFFECT_INDEX_Y] = Util.catmullRomSpline(iTimeNorm);					
				}
				else
				{
					// Every other type moves by velocity. Drag and gravity change VX/VY first, so
					// this same update already uses the new values. Drag scales with the step:
					// with iTimeDelta 16, VX 6000 loses 6000*16>>10 = 93 and becomes 5907.
					if( type == EFFECT_TYPE_COLLISION_PARTICLE ||
						type == EFFECT_TYPE_COLLECTABLES )
					{
						// friction
						smEffects[i+EFFECT_INDEX_VX] -= (smEffects[i+EFFECT_INDEX_VX]*iTimeDelta) >> 10;
						smEffects[i+EFFECT_INDEX_VY] -= (smEffects[i+EFFECT_INDEX_VY]*iTimeDelta) >> 10;
					}
					
					// Still glue drops at a constant rate by moving Y directly, 3000 per time unit
					// in 16.16, not through VY.
					if( type == EFFECT_TYPE_GLUE_STILL )
						smEffects[i+EFFECT_INDEX_Y] += iTimeDelta*3000;
										
					if( type == EFFECT_TYPE_GOAL_FIREWORK_0 || 
						type == EFFECT_TYPE_GOAL_FIREWORK_1 || type == EFFECT_TYPE_GOAL_FIREWORK_2 )
					{
						// Firework damping multiplies by 127/128 once per call and is not scaled
						// by iTimeDelta: VX 7000 becomes 6945. Gravity is then added in proportion
						// to the step.
						smEffects[i+EFFECT_INDEX_VX] = (smEffects[i+EFFECT_INDEX_VX]*127) >> 7;
						smEffects[i+EFFECT_INDEX_VY] = (smEffects[i+EFFECT_INDEX_VY]*127) >> 7;
						smEffects[i+EFFECT_INDEX_VY] += iTimeDelta*3;
					}
					
					// Gravity differs per type, per time unit: 6 for HUD sparks, 3 for pegs,
					// pandas and cage or box debris, 24 for splashes and the hat.
					if( type == EFFECT_TYPE_HUD_FULL ) 
						smEffects[i+EFFECT_INDEX_VY] += iTimeDelta*6;
						
					if( type == EFFECT_TYPE_FALLING_PEG || type == EFFECT_TYPE_BABY_PANDA || type == EFFECT_TYPE_CAGE_DROPPED || type == EFFECT_TYPE_BANANA_BOX_SHAKE )
						smEffects[i+EFFECT_INDEX_VY] += iTimeDelta*3;
					
					if( type == EFFECT_TYPE_WATER_SPLASH || type == EFFECT_TYPE_HAT )
						smEffects[i+EFFECT_INDEX_VY] += iTimeDelta*24;
				
					// Positions here are 16.16, so VX 65536 moves one whole unit per time unit; VX
					// 6000 over a 50-unit step moves 300000, about 4.6 units.
					smEffects[i+EFFECT_INDEX_X] += smEffects[i+EFFECT_INDEX_VX]*iTimeDelta;
					smEffects[i+EFFECT_INDEX_Y] += smEffects[i+EFFECT_INDEX_VY]*iTimeDelta;
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void drawEffects(Graphics graphics)
	{
		// The camera offset is read once per draw and subtracted after the scaling below, so it is
		// taken in the scaled space.
		final int iCamX = VisualEngine.smCameraX;
		final int iCamY = VisualEngine.smCameraY;
		
		for( int i = 0; i < MAX_PARTICLES*EFFECT_INDEX_END; i+=EFFECT_INDEX_END )
		{
			int type = (smEffects[i+EFFECT_INDEX_TYPE] & 0xff);
			
			if( type == EFFECT_TYPE_NONE )
				continue;

			// 16.16 positions become whole units at 96/128 = 3/4 scale: X of 200<<16 gives 150
			// before the camera offset.
			int x  = ((smEffects[i+EFFECT_INDEX_X] >> 16)*96)>>7;
			int y  = ((smEffects[i+EFFECT_INDEX_Y] >> 16)*96)>>7;
		
			int xx = x - iCamX;
			int yy = y - iCamY;

			if( type == EFFECT_TYPE_FRUIT_0 ||
				type == EFFECT_TYPE_FRUIT_1 ||
				type == EFFECT_TYPE_FRUIT_2 ||
				type == EFFECT_TYPE_FRUIT_3 ||
				type == EFFECT_TYPE_FRUIT_4 )
			{
				// Fruit keeps plain screen coordinates, so neither the scale nor the camera
				// applies. It then reaches the generic sprite branch further down.
				xx = smEffects[i+EFFECT_INDEX_X];
				yy = smEffects[i+EFFECT_INDEX_Y];
			}

			if( type == EFFECT_TYPE_SHARK_TEETH ||
				type == EFFECT_TYPE_ROBOT_PEG )
			{
				xx = smEffects[i+EFFECT_INDEX_X];
				yy = smEffects[i+EFFECT_INDEX_Y];
				
				// MISC holds the frame chosen at spawn: the param given to startSharkTeethFx, and
				// 0 for robot pegs.
				smEffectSprites[type].setAnimationFrame( smEffects[i+EFFECT_INDEX_MISC] );
				smEffectSprites[type].draw( graphics, xx, yy );
			}
			else
			if( type == EFFECT_TYPE_COLLISION_PARTICLE )
			{
				int elapsed = smEffects[i+EFFECT_INDEX_APPEAR_TIME];
				
				// Plays the sprite backwards over the 1000 lifetime. With 5 frames, frame is 4,
				// and at age 500 the shown frame is 4 - 4*500/1000 = 2; at age 1000 it reaches 0.
				int frame = smEffectSprites[type].getFrameCount()-1;
				smEffectSprites[type].setAnimationFrame( frame - (frame*elapsed/EFFECT_DEFINITIONS[EFFECT_TYPE_COLLISION_PARTICLE][0]) );
				
				smEffectSprites[type].draw( graphics,  xx, yy );
			}
			else
			if( type == EFFECT_TYPE_SCORE )
			{
				// MISC carries the number given to addComboNumberFx, and the age drives the grow,
				// hold and shrink in drawComboNumbers.
				drawComboNumbers( graphics,  xx, yy, smEffects[i+EFFECT_INDEX_APPEAR_TIME], smEffects[i+EFFECT_INDEX_MISC] );
			}
			else
			if( type == EFFECT_TYPE_STAR_COLLECT )
			{
				graphics.setColor(0xFFFF80);
				
				// (age*1024)>>11 halves the age, so over the 1024 lifetime the angle sweeps 0 to
				// 512, half the 0x400 range the spawners use for directions. The star therefore
				// grows and shrinks back. *255>>12 maps a getSin value of 4096 to 255.
				int scale = Util.getSin((smEffects[i+EFFECT_INDEX_APPEAR_TIME]*1024)>>11)*255>>12;
				
				// All stars take their rotation from the shared game timer, so they spin in step.
				final int t = GameEngine.smTimer;
				// Each of the five STAR_FACES rows is a triangle of three (x, y) vertices. Every
				// vertex is rotated by the timer angle, scaled by scale/256 and moved to the
				// particle position.
				for( int j=0; j<5; j++ )
					VisualEngine.fillTriangle( graphics, xx+((scale*((Util.getCos(t)*STAR_FACES[j][0]>>12) + (Util.getSin(t)*STAR_FACES[j][1]>>12)))>>8),
														  yy+((scale*(-(Util.getSin(t)*STAR_FACES[j][0]>>12) + (Util.getCos(t)*STAR_FACES[j][1]>>12)))>>8),
														  xx+((scale*((Util.getCos(t)*STAR_FACES[j][2]>>12) + (Util.getSin(t)*STAR_FACES[j][3]>>12)))>>8),
														  yy+((scale*(-(Util.getSin(t)*STAR_FACES[j][2]>>12) + (Util.getCos(t)*STAR_FACES[j][3]>>12)))>>8),
														  xx+((scale*((Util.getCos(t)*STAR_FACES[j][4]>>12) + (Util.getSin(t)*STAR_FACES[j][5]>>12)))>>8),
														  yy+((scale*(-(Util.getSin(t)*STAR_FACES[j][4]>>12) + (Util.getCos(t)*STAR_FACES[j][5]>>12)))>>8),1);
			}
			else
			if( type == EFFECT_TYPE_HAT )
			{
				// The hat skips the 3/4 scale: its 16.16 position is cut to whole units and offset
				// only by the camera.
				int xPos = (smEffects[i+EFFECT_INDEX_X]>>16);
				int yPos = (smEffects[i+EFFECT_INDEX_Y]>>16);
	
				// MISC holds the goalId passed to startHatFx, used directly as the sprite frame.
				int frame = smEffects[i+EFFECT_INDEX_MISC];
			
				smEffectSprites[type].setAnimationFrame(frame);
				smEffectSprites[type].draw( graphics, xPos-iCamX,yPos-iCamY );
			}
			else
			if( type != EFFECT_TYPE_FALLING_PEG &&
				type != EFFECT_TYPE_BABY_PANDA &&
				type != EFFECT_TYPE_HUD_FULL &&
				type != EFFECT_TYPE_CAGE_DROPPED &&
				type != EFFECT_TYPE_BANANA_BOX_SHAKE )
			{				
				// One SpriteObject is shared by all slots of a type. Each draw therefore rewinds
				// it to frame 0 and replays this slot's own age through logicUpdate to reach the
				// right frame.
				smEffectSprites[type].setAnimationFrame( 0 );	
			
				int time = smEffects[i+EFFECT_INDEX_APPEAR_TIME];
				
				// Glue is never advanced, so it always shows frame 0. A zero or negative age, left
				// by spawners that delay their particles, also keeps frame 0.
				if(type != EFFECT_TYPE_GLUE && time > 0 ) 
					smEffectSprites[type].logicUpdate( time );
				
				smEffectSprites[type].draw( graphics, xx, yy );
			}		
			else				
			{
				if( type == EFFECT_TYPE_HUD_FULL )
				{
					// HUD sparks change colour as age>>1 runs up to 255 over the 510 lifetime.
					// They are drawn in plain screen units, with no scale or camera.
					graphics.setColor(Util.lerpColors( 0x1268B3,
													   0xD6F2F1, 
													   smEffects[i+EFFECT_INDEX_APPEAR_TIME]>>1 ));
				
					xx = smEffects[i+EFFECT_INDEX_X] >> 16;
					yy = smEffects[i+EFFECT_INDEX_Y] >> 16;
					
					int size = 2;
					// The HUD spark shrinks to one pixel after age 300.
					if(smEffects[i+EFFECT_INDEX_APPEAR_TIME] > 300 )
						size = 1;
					
					graphics.fillRect( xx, yy, size, size );
				}
				else
				if( type == EFFECT_TYPE_BABY_PANDA )
				{
					graphics.setColor(0xFFFFFF);
				}	
				else				
				if( type == EFFECT_TYPE_CAGE_DROPPED )
				{
					graphics.setColor(0x000000);
				}
				else
				if( type == EFFECT_TYPE_BANANA_BOX_SHAKE )
				{
					graphics.setColor(0xAD673F);
				}
				else
				{
					// Falling pegs, which startHatFx also spawns, get this colour.
					graphics.setColor(0xCA4A58);
				}
				
				// Pixel particles are drawn as 2x2 squares and shrink to 1x1 after age 850.
				int size = 2;
				if(smEffects[i+EFFECT_INDEX_APPEAR_TIME] > 850 )
					size = 1;
				
				graphics.fillRect( xx, yy, size, size );
			}
		}
	}
	
	//--------------------------------------------------------------------------
	public static final int addEffects( int iPosX, int iPosY, int iType,int iParam)
	{
		// The slot about to be reused may still be live. When the pool is full this overwrites the
		// oldest record, and a score-object type must report before it is lost.
		final int lastEffectType = smEffects[smLastEffectPosition+EFFECT_INDEX_TYPE]; 
		
		if( lastEffectType == EFFECT_TYPE_FRUIT_0 || lastEffectType == EFFECT_TYPE_FRUIT_1 || lastEffectType == EFFECT_TYPE_FRUIT_2 || 
			lastEffectType == EFFECT_TYPE_FRUIT_3 || lastEffectType == EFFECT_TYPE_FRUIT_4 || lastEffectType == EFFECT_TYPE_SHARK_TEETH || 
			lastEffectType == EFFECT_TYPE_ROBOT_PEG )
		{
			scoreObjectEffectFinished( lastEffectType );
		}
		
		// Age starts at 1, not 0, so the generic sprite branch animates it from the first draw.
		// Callers then add to or subtract from the age to shift its life.
		smEffects[smLastEffectPosition+EFFECT_INDEX_TYPE] = iType;
		smEffects[smLastEffectPosition+EFFECT_INDEX_X] = iPosX;
		smEffects[smLastEffectPosition+EFFECT_INDEX_Y] = iPosY;
		smEffects[smLastEffectPosition+EFFECT_INDEX_VX] = 0;	
		smEffects[smLastEffectPosition+EFFECT_INDEX_VY] = 0;	
		smEffects[smLastEffectPosition+EFFECT_INDEX_APPEAR_TIME] = 1;
		smEffects[smLastEffectPosition+EFFECT_INDEX_MISC] = iParam;
		// Returns the record's start index so callers can set fields relative to it. The cursor
		// then moves on and wraps to 0 after slot 149.
		final int oldLast = smLastEffectPosition;
		smLastEffectPosition+=EFFECT_INDEX_END;
		
		if( smLastEffectPosition >= MAX_PARTICLES*EFFECT_INDEX_END )
			smLastEffectPosition = 0;
		
		return oldLast;
	}
	
	//--------------------------------------------------------------------------
	public static final void startCollisionParticleFx(int posX, int posY, int vec_x, int vec_y)
	{
		// No collision particles are spawned while GameEngine.smPlayerState is 4.
		if(GameEngine.smPlayerState == 4)
			return;
		
		posX = posX<<16;
		posY = posY<<16;
 		
		// --counter >= 0 runs the body 6 times, with counter going from 5 down to 0.
		int counter = 6;
		while(--counter >= 0)
		{		
			// Offsets each spawn point along (vec_x, vec_y) by a random multiple, -5 +
			// getRandom(10), shifted left 8 into the 16.16 position.
			int noiseX = ((-5 + Util.getRandom(10))*vec_x) << 8;
			int noiseY = ((-5 + Util.getRandom(10))*vec_y) << 8;
			
			int effectIndex = addEffects(posX+noiseX, posY+noiseY, ParticleSystem.EFFECT_TYPE_COLLISION_PARTICLE, 0);	
			int t = Util.getRandom(100);
			// Faster particles also start older (age += t*3 below), so they fade out sooner.
			int v = 15000+t*350;
						
			int vx, vy;
			// Alternating parity sends particles to both sides perpendicular to the vector. E.g.
			// vec (4096, 0) with t 0 gives VX 0 and VY -15000 for even counters, +15000 for odd
			// ones.
			if( (counter&1) == 0 ){
				vx =  vec_y;
				vy =  -vec_x;
			} else {
				vx =  -vec_y;
				vy =  +vec_x;					
			}
							
			// The >>12 makes a vector of length 4096 give exactly speed v.
			smEffects[effectIndex+EFFECT_INDEX_VX] = (v*vx)>>12;			
			smEffects[effectIndex+EFFECT_INDEX_VY] = (v*vy)>>12;
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=t*3;
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void startGorillaCollisionParticleFx(int posX, int posY, int vec_x, int vec_y)
	{
		// Same pattern as startCollisionParticleFx, but slower (2000 + t*500) and with no
		// player-state check.
		posX = posX<<16;
		posY = posY<<16;
 		
		int counter = 6;
		while(--counter >= 0)
		{		
			int noiseX = ((-5 + Util.getRandom(10))*vec_x) << 8;
			int noiseY = ((-5 + Util.getRandom(10))*vec_y) << 8;
			
			int effectIndex = addEffects(posX+noiseX, posY+noiseY, ParticleSystem.EFFECT_TYPE_COLLISION_PARTICLE, 0);	
			int t = Util.getRandom(100);
			int v = 2000+t*500;
						
			int vx, vy;
			if( (counter&1) == 0 ){
				vx =  vec_y;
				vy =  -vec_x;
			} else {
				vx =  -vec_y;
				vy =  +vec_x;					
			}
							
			smEffects[effectIndex+EFFECT_INDEX_VX] = (v*vx)>>12;			
			smEffects[effectIndex+EFFECT_INDEX_VY] = (v*vy)>>12;
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=t*3;
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void startCageBrokeFx(int posX, int posY, int sizeX, int sizeY)
	{
		// Scatters 40 debris particles over the rectangle, each with a random direction from
		// getRandom(0x400) and a random speed below 1500.
		int counter = 40;
		while(--counter >= 0)
		{	
			int offsX = Util.getRandom(sizeX);
			int offsY = Util.getRandom(sizeY);
			
			int effectIndex = addEffects( (posX+offsX)<<16, (posY+offsY)<<16, ParticleSystem.EFFECT_TYPE_CAGE_BROKEN, 0);
			// Subtracting up to 800 from the age lets debris outlive its 800 lifetime by up to
			// that amount, which staggers when the pieces vanish.
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]-=Util.getRandom(800);
			
			int angle = Util.getRandom(0x400);
			int maxVel = Util.getRandom(1500);
			
			smEffects[effectIndex+EFFECT_INDEX_VX] = (Util.getSin(angle)*maxVel)>>12;
			smEffects[effectIndex+EFFECT_INDEX_VY] = (Util.getCos(angle)*maxVel)>>12;	
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void startCageDroppedFx(int posX, int posY, int sizeX, int sizeY)
	{
		// x is kept in 1/256 units and shifted 8 more bits at spawn, so the step keeps sub-unit
		// precision: sizeX 60 gives add = (60<<8)/30 = 512, two units per particle.
		int x = posX<<8;
		
		int counter = 30;
		int add = (sizeX<<8)/counter;
		
		while(--counter >= 0)
		{	
			int offsY = Util.getRandom(sizeY);

			int effectIndex = addEffects( x<<8, (posY+offsY)<<16, ParticleSystem.EFFECT_TYPE_CAGE_DROPPED, 0);
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]-=Util.getRandom(800);
			
			x += add;
			
			int angle = Util.getRandom(0x400);
			int maxVel = Util.getRandom(2500);
			
			smEffects[effectIndex+EFFECT_INDEX_VX] = (Util.getSin(angle)*maxVel)>>12;
			smEffects[effectIndex+EFFECT_INDEX_VY] = (Util.getCos(angle)*maxVel)>>12;	
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void startSwitchFx(GameObject object, int actionPoint_x, int actionPoint_y)
	{
		// Both half extents come from mRadius, so the scatter square is mRadius wide around the
		// action point.
		int halfHeight = object.mRadius>>1;
		int halfWidth = object.mRadius>>1;
		
		int offsX = 0;
		int offsY = 0;
				
		int counter = 10;

		while(--counter >= 0)
		{
			offsX = actionPoint_x - halfWidth + Util.getRandom(halfWidth<<1);
			offsY = actionPoint_y - halfHeight + Util.getRandom(halfHeight<<1);

			// mPosX/mPosY are shifted by 8 while the offsets are shifted by 16, so they are taken
			// as already carrying 8 fractional bits.
			int effectIndex = addEffects( (object.mPosX<<8)+(offsX<<16), (object.mPosY<<8)+(offsY<<16), ParticleSystem.EFFECT_TYPE_CAGE_BROKEN, 0);
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]-=Util.getRandom(350);
						
			int angle = Util.getRandom(0x400);
			int maxVel = Util.getRandom(1000);
			
			smEffects[effectIndex+EFFECT_INDEX_VX] = (Util.getSin(angle)*maxVel)>>12;
			smEffects[effectIndex+EFFECT_INDEX_VY] = (Util.getCos(angle)*maxVel)>>12;
		}
	}

	//--------------------------------------------------------------------------
	public static final void startFruitDroppedFx(int posX, int posY, int t, int endPosX, int endPosY)
	{
		// The position is shifted by 8 only. VX/VY copy it as the interpolation start, and
		// updateEffects takes its whole part with >>16. t must be 0..4 to stay within the
		// dropped-fruit types.
		final int effectIndex = addEffects( posX<<8, posY<<8, ParticleSystem.EFFECT_TYPE_FRUIT_DROPPED_00+t, 0);

		smEffects[effectIndex+EFFECT_INDEX_VX] = smEffects[effectIndex+EFFECT_INDEX_X];
		smEffects[effectIndex+EFFECT_INDEX_VY] = smEffects[effectIndex+EFFECT_INDEX_Y];

		// Packs the end point for updateEffects; endPosY must fit in 16 unsigned bits to leave
		// endPosX intact.
		smEffects[effectIndex+EFFECT_INDEX_MISC] = (endPosX<<16)|endPosY;
	}
	
	//--------------------------------------------------------------------------
	public static final void startGoalFx(int goalPosX, int goalPosY, int goalWidth, int goalHeight)
	{
		// Picks one random centre inside the goal. All 15 fireworks start within 4 units of it,
		// each using one of the three firework types at random.
		int x = goalPosX + (Util.getRandom()% goalWidth);
		int y = goalPosY + (Util.getRandom()% goalHeight);
		
		int counter = 15;
		
		while(--counter >= 0)
		{
			int effectIndex = addEffects( (x+(-4+Util.getRandom(8)))<<16, (y+(-4+Util.getRandom(8)))<<16, ParticleSystem.EFFECT_TYPE_GOAL_FIREWORK_0+Util.getRandom(3), 0);
			// Velocity is within ±7000 on each axis; firework damping in updateEffects slows it
			// and gravity pulls it down.
			smEffects[effectIndex+EFFECT_INDEX_VX] = -7000+Util.getRandom(14000);
			smEffects[effectIndex+EFFECT_INDEX_VY] = -7000+Util.getRandom(14000);
			// Adding up to 650 to the age shortens some lifetimes, so the burst fades unevenly.
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=Util.getRandom(650);
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void startFruitCollectedFx(int posX, int posY)
	{
		posX = posX<<16;
		posY = posY<<16;
		
		int counter = 7;
		while(--counter >= 0)
		{
			// Seven sparks start within 4 units of the point, with random velocity and age.
			int effectIndex = addEffects( posX+((-4+Util.getRandom(8))<<16), posY+((-4+Util.getRandom(8))<<16), ParticleSystem.EFFECT_TYPE_FRUIT_COLLECTED, 0);
			smEffects[effectIndex+EFFECT_INDEX_VX] = -2500+Util.getRandom(5000);
			smEffects[effectIndex+EFFECT_INDEX_VY] = -2500+Util.getRandom(5000);
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=Util.getRandom(1250);
		}
	}	
	
	//--------------------------------------------------------------------------
	public static final void startFruitFx(int posX, int posY, int t)
	{
		// Fruit positions are plain screen coordinates, not shifted: updateEffects moves them on a
		// spline toward (10, 10) and drawEffects reads them directly. VX/VY keep the origin as the
		// spline start, and t must be 0..4.
		final int effectIndex = addEffects( posX, posY, ParticleSystem.EFFECT_TYPE_FRUIT_0+t, 0);
		smEffects[effectIndex+EFFECT_INDEX_VX] = posX;
		smEffects[effectIndex+EFFECT_INDEX_VY] = posY;
	}
	
	//--------------------------------------------------------------------------
	public static final void startSharkTeethFx(int posX, int posY, int param)
	{
		// MISC is set after addEffects, so param becomes the animation frame that drawEffects
		// shows.
		final int effectIndex = addEffects( posX, posY, ParticleSystem.EFFECT_TYPE_SHARK_TEETH, 0);
		smEffects[effectIndex+EFFECT_INDEX_VX] = posX;
		smEffects[effectIndex+EFFECT_INDEX_VY] = posY;
		smEffects[effectIndex+EFFECT_INDEX_MISC] = param;
		
	}
	//--------------------------------------------------------------------------
	public static final void startRobotPegFx(int posX, int posY)
	{
		final int effectIndex = addEffects( posX, posY, ParticleSystem.EFFECT_TYPE_ROBOT_PEG, 0);
		smEffects[effectIndex+EFFECT_INDEX_VX] = posX;
		smEffects[effectIndex+EFFECT_INDEX_VY] = posY;
	}

	//--------------------------------------------------------------------------
	public static final void startGlueSurfaceFx(int posX, int posY)
	{
		// Surface glue lasts 20000 and is drawn on a frame that never advances.
		addEffects( (posX<<16), (posY<<16), ParticleSystem.EFFECT_TYPE_GLUE, 0);
	}	
	
	//--------------------------------------------------------------------------
	public static final void addGlueFx(int posX, int posY)
	{
		// Still glue falls by moving Y directly and expires after 400.
		addEffects( (posX<<16), (posY<<16), ParticleSystem.EFFECT_TYPE_GLUE_STILL, 0);
	}	
	
	//--------------------------------------------------------------------------
	public static final void addComboNumberFx(int posX, int posY, int number)
	{
		final int effectIndex = addEffects( posX<<16, posY<<16, ParticleSystem.EFFECT_TYPE_SCORE, 0);
		smEffects[effectIndex+EFFECT_INDEX_MISC] = number;
	}	
	
	//--------------------------------------------------------------------------
	public static final void addBeansFx(int posX, int posY)
	{
		posX = posX<<16;
		posY = posY<<16;
		
		int sizeX = 16;
		int sizeY = 16;
		int counter = 15;
		
		while(--counter >= 0)
		{
			// Fifteen particles start within ±16 units of the point.
			int effectIndex = addEffects( posX+((-sizeX+Util.getRandom(sizeX<<1))<<16), posY+((-sizeY+Util.getRandom(sizeY<<1))<<16), ParticleSystem.EFFECT_TYPE_BEANS, 0);
			smEffects[effectIndex+EFFECT_INDEX_VX] = -1250+Util.getRandom(2500);
			smEffects[effectIndex+EFFECT_INDEX_VY] = -1250+Util.getRandom(2500);
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=Util.getRandom(500);
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void startPowerupCollectedFx(int posX, int posY)
	{
		posX = posX<<16;
		posY = posY<<16;

		int counter = 8;
		// Starts at a random angle, then uses eight directions spaced 0x400/8 = 128 apart: a start
		// of 0 gives 0, 128, ..., 896.
		int vec = Util.getRandom(0x400);
		int ang = (0x400/counter);

		while(--counter >= 0)
		{	
			int effectIndex = addEffects( posX, posY, ParticleSystem.EFFECT_TYPE_COLLECTABLES, 0);

			int v = 6000;
			smEffects[effectIndex+EFFECT_INDEX_VX] = (v*Util.getSin(vec))>>12;
			smEffects[effectIndex+EFFECT_INDEX_VY] = (v*Util.getCos(vec))>>12;
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=100+Util.getRandom(150);
			vec+=ang;
		}
		
		// A second ring of four slower particles is offset by half a step (64) and spaced 256
		// apart. These keep their starting age, so they live the full 800, while the fast ring
		// starts 100 or more older.
		counter = 4;
		vec+=ang>>1;
		
		while(--counter >= 0)
		{	
			int effectIndex = addEffects( posX, posY, ParticleSystem.EFFECT_TYPE_COLLECTABLES, 0);

			int v = 2000;
			smEffects[effectIndex+EFFECT_INDEX_VX] = (v*Util.getSin(vec))>>12;
			smEffects[effectIndex+EFFECT_INDEX_VY] = (v*Util.getCos(vec))>>12;
			vec+=ang<<1;
		}        
	}

	//--------------------------------------------------------------------------
	public static final void addPowerupActiveFx(int posX, int posY, int vx, int vy)
	{
		posX = posX<<16;
		posY = posY<<16;
		
		int counter = 3;
		
		while(--counter >= 0)
		{
			int effectIndex = addEffects( posX+((-7+Util.getRandom(15))<<16), posY+((-7+Util.getRandom(15))<<16), ParticleSystem.EFFECT_TYPE_COLLECTABLES, 0);
			
			// Velocity is (-vy, -vx), which swaps the axes of the given vector as well as negating
			// it.
			smEffects[effectIndex+EFFECT_INDEX_VX] = -vy;
			smEffects[effectIndex+EFFECT_INDEX_VY] = -vx;
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=100+Util.getRandom(150);
		}
	}

	//--------------------------------------------------------------------------
	public static final void startWaterSplashFx(int posX, int posY)
	{
		posX = posX<<16;
		posY = posY<<16;
		
		int counter = 8;
		
		while(--counter >= 0)
		{
			// Eight drops start within 7 units of the point. VY is made non-positive so every drop
			// starts upward or still, and gravity of 24 per unit brings it back.
			int effectIndex = addEffects( posX+((-7+Util.getRandom(15))<<16), posY+((-7+Util.getRandom(15))<<16), ParticleSystem.EFFECT_TYPE_WATER_SPLASH, 0);

			smEffects[effectIndex+EFFECT_INDEX_VX] = -5000+Util.getRandom(10000);
			smEffects[effectIndex+EFFECT_INDEX_VY] = -Math.abs(Util.getRandom(10000));
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=Util.getRandom(350);
		}
	}

	//--------------------------------------------------------------------------
	public static final void startFallingPegFx(int posX, int posY)
	{
		posX = posX<<16;
		posY = posY<<16;
		
		int counter = 3;
		
		while(--counter >= 0)
		{
			// Three particles start within 4 units of the point.
			int effectIndex = addEffects( posX+((-4+Util.getRandom(8))<<16), posY+((-4+Util.getRandom(8))<<16), ParticleSystem.EFFECT_TYPE_FALLING_PEG, 0);

			smEffects[effectIndex+EFFECT_INDEX_VX] = -2500+Util.getRandom(5000);
			smEffects[effectIndex+EFFECT_INDEX_VY] = -2500+Util.getRandom(5000);
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=Util.getRandom(400);
		}
	}

	//--------------------------------------------------------------------------
	public static final void startBabyPandaFx(int posX, int posY)
	{
		posX = posX<<16;
		posY = posY<<16;
		
		int sizeX = 10;
		int sizeY = 10;
		int counter = 12;
		
		while(--counter >= 0)
		{
			// Twelve particles start within ±10 units of the point.
			int effectIndex = addEffects( posX+((-sizeX+Util.getRandom(sizeX<<1))<<16), posY+((-sizeY+Util.getRandom(sizeY<<1))<<16), ParticleSystem.EFFECT_TYPE_BABY_PANDA, 0);
			
			smEffects[effectIndex+EFFECT_INDEX_VX] = -2500+Util.getRandom(5000);
			smEffects[effectIndex+EFFECT_INDEX_VY] = -2500+Util.getRandom(5000);
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=Util.getRandom(400);
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void addScalingStarFx(int posX, int posY, int number)
	{
		posX <<= 16; posY <<= 16;
		
		// Spawns number stars from one point with random velocities; nothing is spawned when
		// number is 0 or less.
		for(int i = 0; i < number; i++){
			int effectIndex = addEffects(posX, posY, ParticleSystem.EFFECT_TYPE_STAR_COLLECT, 0);			
			smEffects[effectIndex+EFFECT_INDEX_VX] = -1500+Util.getRandom(3000);
			smEffects[effectIndex+EFFECT_INDEX_VY] = -1500+Util.getRandom(3000);
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=Util.getRandom(300);
		}
	}

	//--------------------------------------------------------------------------
	public static final void addHudFullFx(int posX, int posY)
	{		
		// drawEffects uses the 16.16 position of HUD particles as plain screen units, with no
		// camera offset.
		int  effectIndex = addEffects( (posX<<16), (posY<<16), ParticleSystem.EFFECT_TYPE_HUD_FULL, 0);
		smEffects[effectIndex+EFFECT_INDEX_VX] = -4000+Util.getRandom(8000);
		smEffects[effectIndex+EFFECT_INDEX_VY] = -2000+Util.getRandom(5000);
		smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=Util.getRandom(100);
	}
	
	//--------------------------------------------------------------------------
	public static final void startHatFx(int posX, int posY, int goalId)
	{
		posX = posX<<16;
		posY = posY<<16;
		
		int sizeX = 4;
		int sizeY = 4;
		int counter = 10;
		
		while(--counter >= 0)
		{
			// The hat's burst reuses falling-peg particles.
			int effectIndex = addEffects( posX+((-sizeX+Util.getRandom(sizeX<<1))<<16), posY+((-sizeY+Util.getRandom(sizeY<<1))<<16), ParticleSystem.EFFECT_TYPE_FALLING_PEG, 0);
			
			smEffects[effectIndex+EFFECT_INDEX_VX] = -2500+Util.getRandom(5000);
			smEffects[effectIndex+EFFECT_INDEX_VY] = -2500+Util.getRandom(5000);
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME]+=Util.getRandom(400);
		}
		
		// The hat itself is launched upward with VY -7500 and a random sideways speed, and falls
		// under gravity 24 until its 10000 lifetime ends.
		int  effectIndex = addEffects( posX, posY, ParticleSystem.EFFECT_TYPE_HAT, 0);
		smEffects[effectIndex+EFFECT_INDEX_VX] = -4000+Util.getRandom(8000);
		smEffects[effectIndex+EFFECT_INDEX_VY] = -7500;
		smEffects[effectIndex+EFFECT_INDEX_MISC] = goalId;
		
	}
	
	//--------------------------------------------------------------------------
	public static final void startBananaBoxBrakeFx(int posX, int posY, int sizeX, int sizeY)
	{
		// Runs 20 times, i from 19 down to 0; the debris uses the cage-broken type.
		for(int i=20;--i>=0;)
		{
			int ex = posX + (Util.getRandom(sizeX));
			int ey = posY + (Util.getRandom(sizeY));
			
			int effectIndex = addEffects( ex<<16, ey<<16, ParticleSystem.EFFECT_TYPE_CAGE_BROKEN, 0);	
			
			smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME] -= Util.getRandom(350);
			
			int angle = Util.getRandom(0x400);
			int maxVel = Util.getRandom(1000);
			
			smEffects[effectIndex+EFFECT_INDEX_VX] = (Util.getSin(angle)*maxVel)>>12;
			smEffects[effectIndex+EFFECT_INDEX_VY] = (Util.getCos(angle)*maxVel)>>12;
		}
	}
	
	//--------------------------------------------------------------------------
	public static final void startBananaBoxShakeFx(int posX, int posY, int sizeX, int sizeY)
	{
		int headerX = posX<<16;
		int headerY = posY<<16;

		// Places particles every 8 units along the box edges. This loop covers the bottom edge (j
		// 0) and the top edge (j 1), and the next loop covers the right and left edges. sizeX 32
		// gives i = 0, 8, 16, 24, so 8 particles here.
		for(int i=0;i<sizeX;i+=8)
		{		
			for(int j = 0; j < 2; j++){
					
				int effectIndex = addEffects( headerX+(i<<16), headerY+(j==0?(sizeY<<16):0), ParticleSystem.EFFECT_TYPE_BANANA_BOX_SHAKE, 0);
							
				// The age starts 250 or more further on, leaving at most about 950 of the 1200
				// lifetime.
				smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME] += 250+Util.getRandom(800);
				
				int angle = Util.getRandom(0x400);
				int maxVel = Util.getRandom(2500);
				
				smEffects[effectIndex+EFFECT_INDEX_VX] = (Util.getSin(angle)*maxVel)>>12;
				// VY is made non-positive so debris only jumps upward before gravity pulls it
				// down.
				smEffects[effectIndex+EFFECT_INDEX_VY] = -Math.abs((Util.getCos(angle)*maxVel)>>12);
			}
		}
		
		for(int i=0;i<sizeY;i+=8)
		{		
			for(int j = 0; j < 2; j++){
				
				int effectIndex = addEffects( headerX+(j==0?(sizeX<<16):0), headerY+(i<<16), ParticleSystem.EFFECT_TYPE_BANANA_BOX_SHAKE, 0);
							
				smEffects[effectIndex+EFFECT_INDEX_APPEAR_TIME] += 250+Util.getRandom(800);
				
				int angle = Util.getRandom(0x400);
				int maxVel = Util.getRandom(2500);
				
				smEffects[effectIndex+EFFECT_INDEX_VX] = (Util.getSin(angle)*maxVel)>>12;
				smEffects[effectIndex+EFFECT_INDEX_VY] = -Math.abs((Util.getCos(angle)*maxVel)>>12);
			}
		}
	}
	
	
	// Draws the combo number (a null Graphics only measures); returns the total width
	//--------------------------------------------------------------------------------
	private static final int drawComboNumbers( Graphics g, int x, int y, int time, int number )
	{
		// Times share the scale of the 1500 score lifetime: the number grows during the first 375,
		// holds, then shrinks during the last 375.
		final int timeDuration = 1500;
		final int timeBuildUp = 375;
		
		final SpriteObject sprite = smComboNumbers;
		
		int totalLen = 0;
		
		// base becomes the largest power of ten not above number: 345 gives 100, and 0 to 9 give
		// 1.
		int base = 1;
		while (((number / base) > 9)){
			base *= 10;
		}
		
		final int inv = timeDuration-time;
		
		// At time 1, inv 1499 gives 255 - (374<<8)/375 = 0. At time 750, sp0 is 255. At time 1400,
		// inv 100 gives (100<<8)/375 = 68.
		int sp0 = inv > timeBuildUp ? ( inv > timeBuildUp*3 ? 255 - (( inv - timeBuildUp*3 )<<8)/timeBuildUp : 255 ) : ((inv)<<8)/timeBuildUp;
		// logicScale is 256-based and runs from 256 to 766, 1x to about 3x; sp0 255 gives 256 +
		// 510 = 766.
		final int logicScale = 256 + ((sp0*512)>>8); 
		
		if( g != null )
		{
			// The colour moves from red 185 toward (250, 162, 0) as time rises: at time 750, cr =
			// (185*750 + 250*750)/1500 = 217 and cg = 81.
			final int cr = ( 185*inv + 250*time ) / timeDuration;
			final int cg = ( 0*inv + 162*time ) / timeDuration;
			final int cb = ( 0*inv + 0*time ) / timeDuration;
			g.setColor( (cr<<16) | (cg<<8) | cb );
			
			// A measuring pass with null Graphics returns the width so the number can be centred
			// on x. That pass skips this block, so the recursion goes only one level deep.
			int numLenP = drawComboNumbers(null, 0, 0, time, number);
			x -= numLenP>>1;
			
			// Vertical centring uses the sprite height at the current scale.
			y -= ((sprite.getHeight()*logicScale)>>8)>>1;				
		}
		
		// the first glyph is the leading symbol (frame 10), followed by the digits
		boolean mainNumberTypeDot = true;
		int val = 0;
		do
		{
			int glyphLen = 0;
			
			// Picks the digit at base; on the first pass frame 10 replaces it.
			val = (( number/base)) % 10;
			if( mainNumberTypeDot ){
				val = 10;
			}			
			
			Animation anim = sprite.getCurrentAnimationData();
			int baseY = y - sprite.getPivotY();
			
			// Each renderable row is read as an offset at [2], [3] and a size at [4], [5]. All are
			// scaled by logicScale/256 and drawn as solid rectangles in the current colour.
			int[][] rects = anim.getFrame(val).getRenderables();
			
			for( int i = 0; i < rects.length; i++ )
			{
				int minx = (rects[i][2]*logicScale)>>8;
				int maxx = ((rects[i][2]+rects[i][4])*logicScale)>>8;
				
				int maxy = ((rects[i][3]+rects[i][5])*logicScale)>>8;
				
				// The glyph width is the furthest right edge among its rectangles.
				glyphLen = Math.max( glyphLen, maxx );
			
				if( g != null ){
					int miny = (rects[i][3]*logicScale)>>8;
					g.fillRect( x+minx, baseY+miny, maxx-minx, maxy-miny );
				}
			}
			
			// base is not divided after the leading symbol, so the first digit still uses the
			// largest power of ten.
			if( !mainNumberTypeDot ){
				base /= 10;
			}

			if( mainNumberTypeDot )
			{
				mainNumberTypeDot = false;
				// Adds one scaled unit of extra space after the leading symbol.
				glyphLen += logicScale>>8;
			}
			
			// Two units of spacing follow every glyph. For 345 the loop runs four times (symbol,
			// 3, 4, 5) and ends when base drops from 1 to 0.
			x += glyphLen+2;
			totalLen += glyphLen+2;

		} while( base > 0 );
		return totalLen;
	}
	
	//--------------------------------------------------------------------------
	private static final void scoreObjectEffectFinished(int iEffectType)
	{
		// The only path to GameEngine.collectScoreObject here. It is reached once per fruit,
		// shark-teeth or robot-peg effect, whether the effect expires, is reset or is overwritten.
		GameEngine.collectScoreObject( iEffectType );
	}
	
	//--------------------------------------------------------------------------
	private static final int[][] STAR_FACES = {{0,-16,5,0,-5,0},{-15,-6,0,-6,0,6},{15,-6,0,-6,0,6},{-10,13,-3,-6,6,0},{10,13,3,-6,-6,0}};
		
	//--------------------------------------------------------------------------
	public static SpriteObject smComboNumbers;	

	//--------------------------------------------------------------------------
	private static final int MAX_PARTICLES = 150;
	
	//--------------------------------------------------------------------------
	private static final int[][] EFFECT_DEFINITIONS = new int[][]{
		//	 	LIFETIME,	RENDER_TIME_SCALE	
		{		 0,			-1			},
		{		 1000,		1			},	//	EFFECT_TYPE_COLLISION_PARTICLE		
		{		 800,		1			},	//	EFFECT_TYPE_CAGE_BROKEN		
		{		 1250,		1			},	//	EFFECT_TYPE_FRUIT_0		
		{		 1250,		1			},	//	EFFECT_TYPE_FRUIT_1		
		{		 1250,		1			},	//	EFFECT_TYPE_FRUIT_2		
		{		 1250,		1			},	//	EFFECT_TYPE_FRUIT_3		
		{		 1250,		1			},	//	EFFECT_TYPE_FRUIT_4		
		{		 400,		1			},	//	EFFECT_TYPE_GLUE_STILL		
		{		 20000,		1			},	//	EFFECT_TYPE_GLUE		
		{		 800,		1			},	//    EFFECT_TYPE_COLLECTABLES   
		{		 800,		1			},	//    EFFECT_TYPE_WATER_SPLASH   
		{		 2700,		1			},	//    EFFECT_TYPE_FRUIT_COLLECTED     
		{		 1000,		1			},  //    EFFECT_TYPE_BEANS
		{		 1250,		1			},	//	EFFECT_TYPE_SHARK_TEETH		
		{		 1200,		1			},	//	EFFECT_TYPE_FALLING_PEG		
		{		 1200,		1			},	//	EFFECT_TYPE_BABY_PANDA		
	
		{		 900,		1			},	//	EFFECT_TYPE_FRUIT_DROPPED_00		
		{		 900,		1			},	//	EFFECT_TYPE_FRUIT_DROPPED_01		
		{		 900,		1			},	//	EFFECT_TYPE_FRUIT_DROPPED_02		
		{		 900,		1			},	//	EFFECT_TYPE_FRUIT_DROPPED_03		
		{		 900,		1			},	//	EFFECT_TYPE_FRUIT_DROPPED_04		
	
		{		 1200,		1			},	//    EFFECT_TYPE_CAGE_DROPPED   
		{		 510,		1			},	//    EFFECT_TYPE_HUD_FULL 
		{		 10000,		1			},	//    EFFECT_TYPE_HAT   
		{		 1200,		1			},	//    EFFECT_TYPE_BANANA_BOX_SHAKE
		{		 1024,		1			},	//    EFFECT_TYPE_STAR_COLLECT 
		{		 1500,		1			},	//    EFFECT_TYPE_SCORE
		{		 1250,		1			},	//    EFFECT_TYPE_ROBOT_PEG
		{		 2500,		1			},	//    EFFECT_TYPE_GOAL_FIREWORK_0
		{		 2500,		1			},	//    EFFECT_TYPE_GOAL_FIREWORK_1
		{		 2500,		1			},	//    EFFECT_TYPE_GOAL_FIREWORK_2
};
	
	//--------------------------------------------------------------------------
	public static final int   EFFECT_TYPE_NONE							= 0;
	/**
	 * Type values index the rows of EFFECT_DEFINITIONS and EFFECT_SPRITES and must stay below 256,
	 * since readers mask the stored type with 0xff. A new type needs a row in both tables.
	 */
	public static final int   EFFECT_TYPE_COLLISION_PARTICLE 			= 1;
	public static final int   EFFECT_TYPE_CAGE_BROKEN					= 2;
	public static final int	 EFFECT_TYPE_FRUIT_0						= 3;
	public static final int	 EFFECT_TYPE_FRUIT_1						= 4;
	public static final int	 EFFECT_TYPE_FRUIT_2						= 5;
	public static final int	 EFFECT_TYPE_FRUIT_3						= 6;
	public static final int	 EFFECT_TYPE_FRUIT_4						= 7;
	public static final int   EFFECT_TYPE_GLUE_STILL 					= 8;
	public static final int   EFFECT_TYPE_GLUE 							= 9;	
    public static final int   EFFECT_TYPE_COLLECTABLES	        	= 10;
    public static final int   EFFECT_TYPE_WATER_SPLASH                = 11;
    public static final int   EFFECT_TYPE_FRUIT_COLLECTED             = 12;
    public static final int   EFFECT_TYPE_BEANS                        = 13;
    public static final int   EFFECT_TYPE_SHARK_TEETH                  = 14;
    public static final int   EFFECT_TYPE_FALLING_PEG   	     	 = 15;
    public static final int   EFFECT_TYPE_BABY_PANDA				= 16;
    public static final int   EFFECT_TYPE_FRUIT_DROPPED_00			= 17;
    public static final int   EFFECT_TYPE_FRUIT_DROPPED_01			= 18;
    public static final int   EFFECT_TYPE_FRUIT_DROPPED_02			= 19;
    public static final int   EFFECT_TYPE_FRUIT_DROPPED_03			= 20;
    public static final int   EFFECT_TYPE_FRUIT_DROPPED_04			= 21;    
    
    public static final int   EFFECT_TYPE_CAGE_DROPPED                = 22;
    public static final int   EFFECT_TYPE_HUD_FULL					= 23;
    public static final int   EFFECT_TYPE_HAT		    			 	= 24;
    public static final int   EFFECT_TYPE_BANANA_BOX_SHAKE       	= 25;
    public static final int   EFFECT_TYPE_STAR_COLLECT			 	= 26;
    public static final int   EFFECT_TYPE_SCORE                        = 27;
    public static final int   EFFECT_TYPE_ROBOT_PEG			       = 28;
    public static final int   EFFECT_TYPE_GOAL_FIREWORK_0	        = 29;
    public static final int   EFFECT_TYPE_GOAL_FIREWORK_1	        = 30;
    public static final int   EFFECT_TYPE_GOAL_FIREWORK_2	        = 31;
	
	/**
	 * Sizes smEffectSprites and the loading loop, so it must equal the number of rows in both type
	 * tables.
	 */
	private static final int EFFECT_TYPE_COUNT							= 32;
	
	//--------------------------------------------------------------------------
	private static final int[] EFFECT_SPRITES = new int[]{
		-1,
		196693,
		196770,
		196646,
		196646,
		196646,
		196646,
		196646,
		196702,
		196713,
		196650,
		196658,
		196721,
		196673,
		196727,
		-1,
		-1,
		196646,
		196646,
		196646,
		196646,
		196646,
		-1,
		-1,
		196900,
		-1,
		-1,
		-1,
		196690,
		196907,
		196908,
		196906
	};
	
	
	//--------------------------------------------------------------------------
	private static int    smLastEffectPosition; 
	/**
	 * Flat record store: slot n occupies indices n*7 to n*7+6, laid out by the EFFECT_INDEX
	 * constants.
	 */
	private static int[] smEffects;
	
	//--------------------------------------------------------------------------
	private static SpriteObject[] smEffectSprites;
			
	//--------------------------------------------------------------------------
	public static final int EFFECT_INDEX_TYPE 			= 0;		
	/**
	 * X and Y are 16.16 fixed point for most types; fruit, shark teeth and robot pegs hold plain
	 * screen coordinates instead.
	 */
	public static final int EFFECT_INDEX_X 				= 1;	
	public static final int EFFECT_INDEX_Y 				= 2;
	/**
	 * VX/VY are velocities for physics types, but hold the start point for fruit, shark teeth,
	 * robot pegs and dropped fruit.
	 */
	public static final int EFFECT_INDEX_VX 			= 3;		
	public static final int EFFECT_INDEX_VY 			= 4;	
	/**
	 * Age in iTimeDelta units, starting at 1; it may be negative, which delays expiry.
	 */
	public static final int EFFECT_INDEX_APPEAR_TIME 	= 5;
	/**
	 * Per-type extra value: combo number, sprite frame, goalId or a packed end point.
	 */
	public static final int EFFECT_INDEX_MISC	 		= 6;

	/**
	 * Record stride of 7 ints; it sizes the pool in initParticleSystem and steps every slot loop.
	 */
	public static final int EFFECT_INDEX_END 			= EFFECT_INDEX_MISC+1;
	
//------------------------------------------------------------------------------
}
