import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The free trial with a play limit of one: the next launch shows the expired screen, and quit ends
 * the MIDlet.
 */
public class TrialPlayLimitTest
{
	@BeforeClass
	public static void start()
	{
		Emulator.startGame( new String[] { "DCHOC-10: http://localhost/buy" , "DCHOC-12: 1" } );
	}

	@Test
	public void launchPastTheLimitShowsTheExpiredScreenAndQuitEndsTheMidlet() throws Exception
	{
		DChocMIDlet midlet = DChocMIDlet.getInstance();
		// the second launch counts its play when its licence manager is made
		midlet.mLicenseManager = new FreeTrial();
		assertEquals( 2 , Toolkit.readRecord( "pc" )[0] );
		ScreensTest.chooseMenuItem( 1 );
		GameFlowTest.expectScreen( DChocMIDlet.SCREEN_LICENSE , 2000 );
		Emulator.pause( 300 );
		// the expired screen offers buy and quit, no play
		Emulator.key( -7 );
		final Field running = DChocMIDlet.class.getDeclaredField( "mRunning" );
		running.setAccessible( true );
		assertTrue( Emulator.waitUntil( new Emulator.Condition()
		{
			public boolean holds()
			{
				try
				{
					return !running.getBoolean( DChocMIDlet.getInstance() );
				}
				catch( Exception e )
				{
					return false;
				}
			}
		} , 2000 ) );
	}
}
