import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Test helper: starts MicroEmulator headless inside the test JVM, so that images, canvases and
 * record stores work. Each test class runs in its own JVM (see the surefire settings), so a class
 * boots either this empty MIDlet or the game's DChocMIDlet, once.
 */
public class Emulator extends MIDlet
{
	private static volatile MIDlet smStarted;

	/**
	 * Boots an empty MIDlet: enough for images, graphics and record stores.
	 */
	public static synchronized void boot()
	{
		if( smStarted == null )
		{
			headless( new String[] { "Emulator" } );
			waitUntil( new Condition() { public boolean holds() { return smStarted != null; } } , 10000 );
		}
	}

	/**
	 * Starts the game with the given JAD attribute lines (e.g. "DCHOC-10: nolink") and waits for
	 * its main menu.
	 */
	public static synchronized DChocMIDlet startGame( String[] jadLines )
	{
		String[] args = { "DChocMIDlet" };
		if( jadLines.length > 0 )
		{
			try
			{
				File jad = File.createTempFile( "game" , ".jad" );
				FileWriter out = new FileWriter( jad );
				for( int i = 0 ; i < jadLines.length ; i++ )
				{
					out.write( jadLines[i] + "\n" );
				}
				out.close();
				args = new String[] { "DChocMIDlet" , "--propertiesjad" , jad.getAbsolutePath() };
			}
			catch( Exception e )
			{
				throw new RuntimeException( e );
			}
		}
		headless( args );
		waitForScreen( DChocMIDlet.SCREEN_MENU , 20000 );
		return DChocMIDlet.getInstance();
	}

	private static void headless( String[] midletArgs )
	{
		System.setProperty( "java.awt.headless" , "true" );
		String[] args = new String[4 + midletArgs.length];
		args[0] = "--rms";
		args[1] = "memory";
		args[2] = "--appclassloader";
		args[3] = "system";
		System.arraycopy( midletArgs , 0 , args , 4 , midletArgs.length );
		org.microemu.app.Headless.main( args );
	}

	public interface Condition
	{
		boolean holds();
	}

	/**
	 * Waits until the condition holds; false when it did not within the time.
	 */
	public static boolean waitUntil( Condition condition , int ms )
	{
		long end = System.currentTimeMillis() + ms;
		while( !condition.holds() )
		{
			if( System.currentTimeMillis() > end )
			{
				return false;
			}
			pause( 20 );
		}
		return true;
	}

	public static boolean waitForScreen( final int screen , int ms )
	{
		return waitUntil( new Condition() { public boolean holds() { return DChocMIDlet.getInstance() != null && DChocMIDlet.getInstance().mScreen == screen; } } , ms );
	}

	/**
	 * Presses and releases a key on the game's canvas (digits: '5' fire, '4' left, '6' right,
	 * '8' down; -6 and -7 the left and right soft keys).
	 */
	public static void key( int keyCode )
	{
		Toolkit canvas = (Toolkit) Display.getDisplay( DChocMIDlet.getInstance() ).getCurrent();
		canvas.keyPressed( keyCode );
		pause( 80 );
		canvas.keyReleased( keyCode );
		pause( 80 );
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
		smStarted = this;
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}
}
