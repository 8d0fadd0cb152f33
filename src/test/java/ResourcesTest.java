import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Reads the packed resources in target/classes (written by src/build/Pack.java in
 * generate-resources).
 */
public class ResourcesTest
{
	/**
	 * Every animation id of src/main/data/r3.txt and every R.drawable id parses through Animation.
	 */
	@Test
	public void everyAnimationParses() throws Exception
	{
		BufferedReader in = new BufferedReader( new FileReader( "src/main/data/r3.txt" ) );
		for( String line = in.readLine() ; line != null ; line = in.readLine() )
		{
			String[] tokens = line.split( "\\s+" );
			for( int i = 1 ; i < tokens.length && tokens[0].equals( "anim" ) ; i++ )
			{
				if( !tokens[i].equals( "once" ) )
				{
					assertParses( Integer.parseInt( tokens[i] ) );
				}
			}
		}
		in.close();
		for( Field field : R.drawable.class.getFields() )
		{
			assertParses( field.getInt( null ) );
		}
	}

	private static void assertParses( int aId )
	{
		Animation animation = new Animation( aId , true );
		assertTrue( "animation " + aId , animation.getFrameCount() > 0 && animation.getDuration() > 0 && animation.getWidth() > 0 && animation.getHeight() > 0 );
	}

	/**
	 * A text id that no language file lists (250 lies between listed ids) gives null.
	 */
	@Test
	public void missingTextIsNull()
	{
		assertNull( Toolkit.getText( 250 ) );
	}
}
