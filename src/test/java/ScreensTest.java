import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick game, wardrobe and achievements, reached from the main menu as a user reaches them.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ScreensTest
{
	static final int	FIRE		= '5';
	static final int	LEFT		= '4';
	static final int	RIGHT		= '6';
	static final int	DOWN		= '8';
	static final int	RIGHT_SOFT	= -7;

	@BeforeClass
	public static void start()
	{
		Emulator.startGame( new String[0] );
	}

	/**
	 * Chooses the main menu's item at 'index' (0 = Play, 1 = Quick game, 2 = Achievements).
	 */
	static void chooseMenuItem( int index )
	{
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_MENU , 5000 );
		for( int i = 0 ; i < index ; i++ )
		{
			Emulator.key( DOWN );
		}
		Emulator.key( FIRE );
	}

	@Test
	public void a1_quickGameRunsAStageEndsAndSavesItsScore()
	{
		chooseMenuItem( 1 );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_GAME , 10000 );
		assertTrue( GameEngine.smQuickGame );
		assertEquals( 1 , GameEngine.smQuickGameStage );
		// jump until some fruit is taken, then let the stage time run out
		long end = System.currentTimeMillis() + 20000;
		while( GameEngine.smQuickGameHighscore == 0 && System.currentTimeMillis() < end )
		{
			Emulator.key( FIRE );
			Emulator.pause( 300 );
		}
		Emulator.waitUntil( new Emulator.Condition() { public boolean holds() { return GameEngine.smGameState == 2; } } , 100000 );
		assertEquals( 2 , GameEngine.smGameState );
		int score = GameEngine.smQuickGameHighscore;
		assertTrue( "no fruit collected" , score > 0 );
		assertEquals( score , GameEngine.smQuickGameRecordTable[0] );
		// the table is saved after fruits, area, level, hat bytes and three flags
		byte[] saved = Toolkit.readRecord( "ApeRS" );
		assertEquals( score , ( saved[17] & 0xFF ) << 24 | ( saved[18] & 0xFF ) << 16 | ( saved[19] & 0xFF ) << 8 | saved[20] & 0xFF );
		// leave to the main menu
		Emulator.pause( 1200 );
		Emulator.key( RIGHT_SOFT );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_MENU , 5000 );
	}

	@Test
	public void a2_wardrobeBuysAndWearsAHatWithBankedFruit()
	{
		GameEngine.smFruitsStored = 300;
		chooseMenuItem( 0 );
		GameFlowTest.skipCutScene();
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_MAP , 5000 );
		Emulator.pause( 300 );
		// area 5, left of area 0, is the wardrobe; its first visit plays a cut scene
		Emulator.key( LEFT );
		Emulator.pause( 300 );
		Emulator.key( FIRE );
		GameFlowTest.skipCutScene();
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_WARDROBE , 5000 );
		assertTrue( GameEngine.smWardrobeIntroShown );
		// item 1 costs 250: bought, then worn
		Emulator.key( RIGHT );
		Emulator.key( FIRE );
		Emulator.pause( 200 );
		assertEquals( 50 , GameEngine.smFruitsStored );
		assertTrue( ( GameEngine.smPowerupOpened & 2 ) != 0 );
		Emulator.key( FIRE );
		Emulator.pause( 200 );
		assertEquals( Tuner.POWERUPS[1] , GameEngine.smPowerupStored );
		// item 2 costs 400: not enough fruit, nothing bought
		Emulator.key( RIGHT );
		Emulator.key( FIRE );
		Emulator.pause( 200 );
		assertEquals( 50 , GameEngine.smFruitsStored );
		assertEquals( 0 , GameEngine.smPowerupOpened & 4 );
		// back to the map
		Emulator.key( RIGHT_SOFT );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_MAP , 2000 );
	}

	@Test
	public void a3_achievementsScreenPagesThroughAllTwentyAndGoesBack() throws Exception
	{
		// from the map back to the main menu
		Emulator.key( RIGHT_SOFT );
		chooseMenuItem( 2 );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_ACHIEVEMENTS , 5000 );
		Emulator.pause( 300 );
		Field current = GameEngine.class.getDeclaredField( "smCurrentAchievement" );
		current.setAccessible( true );
		for( int i = 1 ; i <= 20 ; i++ )
		{
			Emulator.key( RIGHT );
			assertEquals( i % 20 , current.getInt( null ) );
		}
		Emulator.key( LEFT );
		assertEquals( 19 , current.getInt( null ) );
		Emulator.key( RIGHT_SOFT );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_MENU , 2000 );
	}

	@Test
	public void a4_wornHatIsUsedInPlay()
	{
		chooseMenuItem( 0 );
		GameFlowTest.startLevel( 0 );
		Emulator.key( FIRE );
		// five fruits charge the meter; the test charges it directly
		GameEngine.smChargeMeterCount = 5;
		Emulator.key( DOWN );
		assertTrue( Emulator.waitUntil( new Emulator.Condition() { public boolean holds() { return GameEngine.smPowerupHatWorn == 2; } } , 2000 ) );
		assertEquals( 0 , GameEngine.smChargeMeterCount );
	}
}
