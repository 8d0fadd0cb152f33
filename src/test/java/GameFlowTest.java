import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game as a user plays it, through DChocMIDlet with keys sent to its canvas: main menu, map,
 * a level to its goal, the pause menu, death, and the saved progress.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameFlowTest
{
	static final int	FIRE		= '5';
	static final int	RIGHT		= '6';
	static final int	RIGHT_SOFT	= -7;

	@BeforeClass
	public static void start()
	{
		Emulator.startGame( new String[0] );
	}

	static void expectScreen( int screen , int ms )
	{
		assertTrue( "screen " + screen + " expected, is " + DChocMIDlet.getInstance().mScreen , Emulator.waitForScreen( screen , ms ) );
	}

	/**
	 * Skips the cut scene shown now (soft key 14 on the right).
	 */
	static void skipCutScene()
	{
		expectScreen( DChocMIDlet.SCREEN_CUTSCENE , 3000 );
		while( DChocMIDlet.getInstance().mScreen == DChocMIDlet.SCREEN_CUTSCENE )
		{
			Emulator.key( RIGHT_SOFT );
		}
	}

	/**
	 * From the map's area 0, opens the level page and starts the level in slot 'slot'.
	 */
	static void startLevel( int slot )
	{
		expectScreen( DChocMIDlet.SCREEN_MAP , 5000 );
		Emulator.pause( 300 );
		if( GameEngine.smLevelSelectionState == 1 )
		{
			// back from the level page to the area page
			Emulator.key( RIGHT_SOFT );
			Emulator.pause( 800 );
		}
		while( GameEngine.smLevelSelectionArea != 0 )
		{
			Emulator.key( RIGHT );
		}
		Emulator.key( FIRE );
		Emulator.pause( 300 );
		while( GameEngine.smLevelSelectionLevel != slot )
		{
			Emulator.key( RIGHT );
		}
		Emulator.key( FIRE );
		Emulator.waitUntil( new Emulator.Condition() { public boolean holds() { return DChocMIDlet.getInstance().mScreen != DChocMIDlet.SCREEN_MAP; } } , 3000 );
		if( GameEngine.isPreGameCutScene() )
		{
			skipCutScene();
		}
		expectScreen( DChocMIDlet.SCREEN_GAME , 10000 );
	}

	/**
	 * The right soft key skips the camera drive at a level's start, then opens the pause menu.
	 */
	static void openPauseMenu()
	{
		for( int i = 0 ; i < 5 && DChocMIDlet.getInstance().mScreen != DChocMIDlet.SCREEN_PAUSE ; i++ )
		{
			Emulator.key( RIGHT_SOFT );
			Emulator.pause( 300 );
		}
		expectScreen( DChocMIDlet.SCREEN_PAUSE , 1000 );
	}

	@Test
	public void a1_mainMenuOpensTheMapAfterTheIntro()
	{
		Emulator.key( FIRE );
		skipCutScene();
		expectScreen( DChocMIDlet.SCREEN_MAP , 5000 );
		assertTrue( GameEngine.smIntroShown );
	}

	@Test
	public void a2_levelPlayedToItsGoalUnlocksTheNextAndSaves()
	{
		startLevel( 0 );
		assertFalse( GameEngine.smLevelUnlocked[1] );
		// jump until the goal is reached, then confirm the score card and any achievement pages
		long end = System.currentTimeMillis() + 60000;
		while( DChocMIDlet.getInstance().mScreen == DChocMIDlet.SCREEN_GAME && System.currentTimeMillis() < end )
		{
			Emulator.key( FIRE );
			Emulator.pause( 500 );
		}
		skipCutScene();
		expectScreen( DChocMIDlet.SCREEN_MAP , 5000 );
		assertTrue( GameEngine.smLevelUnlocked[1] );
		// the unlocked flags follow fruits, area, level, hat bytes, three flags, quick records, ranks
		assertEquals( 1 , Toolkit.readRecord( "ApeRS" )[4 + 4 + 4 + 1 + 1 + 3 + 20 + 50 + 1] );
	}

	@Test
	public void a3_pauseMenuResumesAndRestarts()
	{
		startLevel( 1 );
		openPauseMenu();
		// resume: back in the game with no loading
		Emulator.key( FIRE );
		expectScreen( DChocMIDlet.SCREEN_GAME , 500 );
		openPauseMenu();
		Emulator.key( '8' );
		Emulator.key( FIRE );
		expectScreen( DChocMIDlet.SCREEN_GAME , 500 );
		assertEquals( 0 , GameEngine.smGameState );
		assertEquals( 0 , GameEngine.smTimer , 500 );
		// quit the level from the pause menu
		openPauseMenu();
		Emulator.key( '8' );
		Emulator.key( '8' );
		Emulator.key( FIRE );
		expectScreen( DChocMIDlet.SCREEN_MAP , 5000 );
	}

	@Test
	public void a4_deathThenLeaveReturnsToTheMap()
	{
		// level 5 has a spike floor below its row of pegs
		GameEngine.smLevelUnlocked[5] = true;
		startLevel( 5 );
		long end = System.currentTimeMillis() + 30000;
		while( GameEngine.smGameState != 2 && System.currentTimeMillis() < end )
		{
			Emulator.key( FIRE );
			Emulator.pause( 700 );
		}
		assertEquals( 2 , GameEngine.smGameState );
		Emulator.pause( 1200 );
		Emulator.key( RIGHT_SOFT );
		expectScreen( DChocMIDlet.SCREEN_MAP , 5000 );
	}

	@Test
	public void a5_progressSavedInOneRunIsReadByTheNext()
	{
		GameEngine.smLevelUnlocked[1] = false;
		GameEngine.smIntroShown = false;
		GameEngine.loadGame();
		assertTrue( GameEngine.smLevelUnlocked[1] );
		assertTrue( GameEngine.smIntroShown );
	}
}
