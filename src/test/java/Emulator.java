import javax.microedition.midlet.MIDlet;

/**
 * Test helper: starts MicroEmulator headless inside the test JVM, so that images, canvases and
 * record stores work. Each test class runs in its own JVM (see the surefire settings), so a class
 * boots either this empty MIDlet or the game's DChocMIDlet, once.
 */
public class Emulator extends MIDlet
{
	private static volatile MIDlet smStarted;

	public static synchronized void boot()
	{
		start( "Emulator" );
	}

	/**
	 * Starts the named MIDlet class in MicroEmulator headless and waits for its startApp.
	 */
	public static synchronized MIDlet start( String midletClass )
	{
		if( smStarted == null )
		{
			System.setProperty( "java.awt.headless" , "true" );
			org.microemu.app.Headless.main( new String[] { "--rms" , "memory" , "--appclassloader" , "system" , midletClass } );
			for( int i = 0 ; i < 200 && smStarted == null ; i++ )
			{
				pause( 50 );
			}
		}
		return smStarted;
	}

	/**
	 * Called from the started MIDlet's startApp (this class's, or the game's through the test).
	 */
	public static void started( MIDlet midlet )
	{
		smStarted = midlet;
	}

	public static void pause( int ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch( InterruptedException e )
		{
		}
	}

	protected void startApp()
	{
		started( this );
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}
}
