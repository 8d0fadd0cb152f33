import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The free trial with a time limit: the game is interrupted by the licence screen.
 */
public class TrialTest
{
	@BeforeClass
	public static void start()
	{
		Emulator.startGame( new String[] { "DCHOC-10: http://localhost/buy" , "DCHOC-11: 2" } );
	}

	@Test
	public void timeLimitInterruptsTheGameWithTheLicenceScreen()
	{
		assertEquals( 4 , DChocMIDlet.getInstance().mLicenseManager.getLicenseMode() );
		// the licence item comes first, then Play
		ScreensTest.chooseMenuItem( 1 );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_LICENSE , 2000 );
		Emulator.pause( 300 );
		// "play" on the start screen
		Emulator.key( -6 );
		GameFlowTest.skipCutScene();
		GameFlowTest.startLevel( 0 );
		Emulator.key( '5' );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_LICENSE , 5000 );
		// progress is not saved in the trial
		GameEngine.smFruitsStored = 777;
		GameEngine.saveGame();
		assertEquals( 0 , Toolkit.readRecord( "ApeRS" )[3] );
	}
}
