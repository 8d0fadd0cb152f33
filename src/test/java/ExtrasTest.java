/*
 * Starts the full game with a links attribute holding two URLs separated by "!.!", plus one
 * further attribute. Three tests run in name order against the same live game, each starting from
 * the main menu the previous one returns to. A MicroEmulator message listener records the text of
 * platformRequest calls, which the links test polls for.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Get more games links, the cheat code and the language choice, with the JAD attributes a user
 * gives.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ExtrasTest
{
	/**
	 * Null until the listener gets its first message; written on the emulator's side and polled by
	 * a1.
	 */
	static String	smRequestedUrl;

	@BeforeClass
	public static void start()
	{
		Emulator.startGame( new String[] { "DCHOC-5: http://localhost/a!.!http://localhost/b" , "DCHOC-16: 1" } );
		// MicroEmulator headless reports a platformRequest as an info message
		Message.addListener( new MessageListener()
		{
			public void showMessage( int level , String title , String text , Throwable e )
			{
				// Keeps the text of any message, whatever its level.
				smRequestedUrl = text;
			}
		} );
	}

	@Test
	public void a1_getMoreGamesOpensTheChosenLink()
	{
		// Play, Quick game, Achievements, then the links
		ScreensTest.chooseMenuItem( 3 );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_GMG , 2000 );
		Emulator.pause( 300 );
		// Moves to the second link before the left soft key confirms it.
		Emulator.key( '6' );
		Emulator.pause( 300 );
		Emulator.key( -6 );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_MENU , 2000 );
		assertTrue( Emulator.waitUntil( new Emulator.Condition() { public boolean holds() { return smRequestedUrl != null; } } , 2000 ) );
		// The chosen URL is the second one with "&aid=" appended.
		assertTrue( smRequestedUrl , smRequestedUrl.indexOf( "http://localhost/b&aid=" ) >= 0 );
	}

	@Test
	public void a2_languageChoiceSwitchesTheMenuTexts()
	{
		// Read before switching, so the menu text can be compared afterwards.
		String play = Toolkit.getText( 332 );
		ScreensTest.chooseMenuItem( 4 );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_LANGUAGE , 2000 );
		// Down then fire picks the next language, after which text 2 reads "de".
		Emulator.key( '8' );
		Emulator.key( '5' );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_MENU , 2000 );
		assertFalse( play.equals( Toolkit.getText( 332 ) ) );
		assertEquals( "de" , Toolkit.getText( 2 ) );
	}

	@Test
	public void a3_cheatCodeThenZeroFinishesALevel()
	{
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_MENU , 2000 );
		// Entered on the main menu; the keys set the cheat flag checked below.
		int[] code = { '2' , '2' , '6' , '2' , '6' , '2' , '7' , '2' , '6' , '2' };
		for( int i = 0 ; i < code.length ; i++ )
		{
			Emulator.key( code[i] );
		}
		assertTrue( GameEngine.smCheatsEnabled );
		ScreensTest.chooseMenuItem( 0 );
		GameFlowTest.skipCutScene();
		GameFlowTest.startLevel( 0 );
		// Fire gets the player going, then '0' is the cheat key that ends the level.
		Emulator.key( '5' );
		Emulator.key( '0' );
		// Either end state is accepted.
		assertTrue( Emulator.waitUntil( new Emulator.Condition() { public boolean holds() { return GameEngine.smGameState == 3 || GameEngine.smGameState == 1; } } , 2000 ) );
	}
}
