/*
 * Runs VisualEngine, Ticker and ParticleSystem drawing code against fresh 240 x 320 off-screen
 * images inside a booted emulator. Results are checked by pixel colour, or by private fields read
 * through reflection. The static setup in start is shared by every test, and each test then writes
 * the GameEngine and VisualEngine statics it needs before drawing. Private VisualEngine methods
 * are reached through call.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drawing helpers called on plain input on a 240 x 320 screen: effects, the ticker, the camera,
 * fans, mover tracks, the tile map and the staged sprite load of a level.
 */
public class DrawingTest
{
	/**
	 * Runs once for the class, so the screen size, tables and particle system set here are shared
	 * by all tests.
	 */
	@BeforeClass
	public static void start()
	{
		Emulator.boot();
		Util.initializeTables();
		VisualEngine.smScreenWidth = 240;
		VisualEngine.smScreenHeight = 320;
		ParticleSystem.initParticleSystem();
	}

	/**
	 * A new mutable MIDP image starts all white, so true means nothing was drawn on that pixel.
	 */
	static boolean isWhite( Image image , int x , int y )
	{
		return SpriteObjectTest.pixel( image , x , y ) == 0xFFFFFF;
	}

	/**
	 * Finds a static VisualEngine method by its exact parameter types and makes it accessible so
	 * private ones can be called. It invokes with a null receiver, so any exception the method
	 * throws arrives wrapped in an InvocationTargetException.
	 */
	static Object call( String method , Class[] types , Object[] args ) throws Exception
	{
		Method m = VisualEngine.class.getDeclaredMethod( method , types );
		m.setAccessible( true );
		return m.invoke( null , args );
	}

	@Test
	public void droppedFruitOfEveryKindIsDrawn()
	{
		// Clears earlier effects so only the five started below are drawn; the test passes if
		// drawing them throws nothing.
		ParticleSystem.resetEffects();
		for( int fruit = 0 ; fruit < 5 ; fruit++ )
		{
			// Positions are 8-bit fixed point: 50 << 8 = 12800 is pixel 50.
			ParticleSystem.startFruitDroppedFx( 50 << 8 , 50 << 8 , fruit , 60 , 60 );
		}
		ParticleSystem.drawEffects( Image.createImage( 240 , 320 ).getGraphics() );
	}

	@Test
	public void tickerScrollsLongTextToItsEndAndBack() throws Exception
	{
		GameEngine.smTextImageFont = new ImageFont( Font.getDefaultFont() , 0 , -1 );
		Ticker ticker = new Ticker();
		ticker.initTicker();
		ticker.setBoundOffset( 0 );
		String text = "A ticker text that is a good deal wider than the two hundred and forty pixel screen";
		ticker.setTickerText( text );
		int width = GameEngine.smTextImageFont.stringWidth( text );
		// Without text wider than the screen there is nothing to scroll, and the min and max
		// checks below would not hold.
		assertTrue( width > 240 );
		Field offset = Ticker.class.getDeclaredField( "mTickerScrollingOffset" );
		offset.setAccessible( true );
		int min = 0;
		int max = 0;
		// one pixel per 100 ms
		for( int i = 0 ; i < 2 * width ; i++ )
		{
			// At one pixel per 100 ms, 2 * width updates are enough to reach both ends of the
			// scroll at least once.
			ticker.updateTickerBox( 100 );
			min = Math.min( min , offset.getInt( ticker ) );
			max = Math.max( max , offset.getInt( ticker ) );
		}
		// For a width of 400, the lowest offset is 240 - 400 - 4 = -164, leaving the text's right
		// end 4 px inside the screen; the highest offset, 4, leaves its left end 4 px in.
		assertEquals( 240 - width - 4 , min );
		assertEquals( 4 , max );
	}

	@Test
	public void levelThatFitsOnceScaledIsCentred()
	{
		GameEngine.smQuickGame = false;
		GameEngine.smLevelSettings = 0;
		VisualEngine.setCameraPosition( 0 , 0 , 0 , 0 );
		// 7 x 10 tiles: 224 x 320 world pixels, 168 x 240 on screen, 216 x 288 with the margins
		GameEngine.smLevelWidth = 224;
		GameEngine.smLevelHeight = 320;
		VisualEngine.updateCamera( 0 );
		// (240 - 216) / 2 = 12, so X is -36; (320 - 288) / 2 = 16, so Y is -40: the 24 px margin
		// plus half the space left over.
		assertEquals( -24 - ( 240 - 216 ) / 2 , VisualEngine.smCameraX );
		assertEquals( -24 - ( 320 - 288 ) / 2 , VisualEngine.smCameraY );
	}

	/**
	 * Draws a fan blowing in 'direction' at screen (96, 192), 96 x 96, after a long run.
	 */
	static Image drawFan( int direction ) throws Exception
	{
		VisualEngine.loadSprites( 12 );
		VisualEngine.setCameraPosition( 0 , 0 , 0 , 0 );
		// A very large timer stands in for a long run, so whatever the fan animates from it is far
		// along.
		GameEngine.smTimer = 1 << 30;
		GameObject fan = new GameObject();
		// Each world value here is 4/3 of the screen value in the comment above: 128 gives 96, 256
		// gives 192 and 128 gives 96.
		fan.mPosX = 128 << 8;
		fan.mPosY = 256 << 8;
		fan.mWidth = 128;
		fan.mHeight = 128;
		fan.mTypeData = direction;
		Image image = Image.createImage( 240 , 320 );
		call( "drawFan" , new Class[] { javax.microedition.lcdui.Graphics.class , GameObject.class } , new Object[] { image.getGraphics() , fan } );
		return image;
	}

	@Test
	public void fanParticlesAndLeavesStayInTheFanAfterALongRun() throws Exception
	{
		// blowing up: nothing above the fan (leaves and particles reach 3 px past their point)
		Image image = drawFan( 1 );
		// The fan's top is at screen y 192 and drawing may reach 3 px past it, so rows 0 to 187
		// must stay white.
		for( int y = 0 ; y < 192 - 4 ; y++ )
		{
			for( int x = 0 ; x < 240 ; x++ )
			{
				assertTrue( "drawn at " + x + ", " + y , isWhite( image , x , y ) );
			}
		}
		// blowing left: nothing left of it
		image = drawFan( 4 );
		for( int y = 0 ; y < 320 ; y++ )
		{
			// Same bound on the left: columns 0 to 91 must stay white.
			for( int x = 0 ; x < 96 - 4 ; x++ )
			{
				assertTrue( "drawn at " + x + ", " + y , isWhite( image , x , y ) );
			}
		}
	}

	@Test
	public void straightMoverTrackIsDrawnWhereItsOffsetPutsIt() throws Exception
	{
		VisualEngine.loadSprites( 13 );
		// one segment from (0, 0) to (200, 0), the object starting 1000 px right and 100 px down
		GameEngine.smMoverData = new int[] { 0 , 0 , 0 , 0 , 0 , 0 , 200 , 0 , Integer.MIN_VALUE , Integer.MIN_VALUE };
		GameObject object = new GameObject();
		object.mStartPosX = 1000;
		object.mStartPosY = 100;
		// With the camera at x 900, the object's start of 1000 puts the track's first point at
		// screen x 100.
		VisualEngine.setCameraPosition( 900 , 0 , 0 , 0 );
		Image image = Image.createImage( 240 , 320 );
		// The int argument is boxed for Method.invoke.
		call( "drawMoverTrack" , new Class[] { javax.microedition.lcdui.Graphics.class , int.class , GameObject.class } , new Object[] { image.getGraphics() , new Integer( 0 ) , object } );
		// the track runs from screen (100, 100) to (250, 100)
		assertFalse( isWhite( image , 100 , 100 ) );
	}

	@Test
	public void tilesLeftOfTheFirstColumnAreNotDrawn()
	{
		GameEngine.smQuickGame = false;
		GameEngine.smLevelHasHardBoss = false;
		VisualEngine.smLevelBackground = 0;
		VisualEngine.loadBackgroundObjects();
		// 2 x 2 tiles, only column 1 of row 0 set; the camera shows column -1
		GameEngine.smLevelTilesWidth = 2;
		// Tiles are row-major and two wide, so index 1 is column 1 of row 0.
		GameEngine.smLevelTiles = new byte[] { 0 , 1 , 0 , 0 };
		Image image = Image.createImage( 240 , 320 );
		VisualEngine.drawTileMap( image.getGraphics() , 0 , 0 , 240 , 320 , -24 , 0 );
		// (60, 12) falls on the set tile shifted right 24 px; (12, 36) lies left of column 0 and
		// must stay white.
		assertFalse( isWhite( image , 60 , 12 ) );
		assertTrue( isWhite( image , 12 , 36 ) );
	}

	/**
	 * Runs the level's staged load (step 21 takes texts only).
	 */
	static void loadLevelSprites()
	{
		// Step 21 loads texts only, so it is skipped.
		for( int step = 0 ; step <= 22 ; step++ )
		{
			if( step != 21 )
			{
				VisualEngine.loadSprites( step );
			}
		}
	}

	@Test
	public void levelSpritesOfThePreviousLoadAreFreed() throws Exception
	{
		GameEngine.smHippoObject = new GameObject();
		GameEngine.smLevelHasGorilla = true;
		GameEngine.smLevelHasShark = true;
		// Turns on each optional object so the load creates every optional sprite.
		GameEngine.smLevelHasHardBoss = true;
		loadLevelSprites();
		Map<Field, Object> loaded = new HashMap<Field, Object>();
		Field[] fields = VisualEngine.class.getDeclaredFields();
		for( int i = 0 ; i < fields.length ; i++ )
		{
			if( fields[i].getType() == SpriteObject.class )
			{
				fields[i].setAccessible( true );
				// Snapshot of every SpriteObject field after the first load.
				loaded.put( fields[i] , fields[i].get( null ) );
			}
		}
		loadLevelSprites();
		Field animations = SpriteObject.class.getDeclaredField( "mAnimations" );
		animations.setAccessible( true );
		for( Map.Entry<Field, Object> e : loaded.entrySet() )
		{
			Object before = e.getValue();
			// Unchanged or null fields are skipped; only a replaced sprite must have its
			// animations released.
			if( before != null && before != e.getKey().get( null ) )
			{
				assertNull( e.getKey().getName() + " not freed" , animations.get( before ) );
			}
		}
		// Restores the flags this test turned on.
		GameEngine.smHippoObject = null;
		GameEngine.smLevelHasGorilla = false;
		GameEngine.smLevelHasShark = false;
		GameEngine.smLevelHasHardBoss = false;
	}
}
