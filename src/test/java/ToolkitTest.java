/*
 * Boots the game in MicroEmulator once with a single JAD attribute, then checks Toolkit against
 * files and records the tests create themselves. writeContainer builds resource files in the
 * container layout and places them beside the compiled test classes; SpriteObjectTest reuses it
 * for its animation file. The tests then read entries, texts, parameter substitution, JAD-derived
 * properties and record-store writes through Toolkit's static methods, which share state such as
 * the current language.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet starts in MicroEmulator; Toolkit reads resource, text and property files written in
 * its own formats.
 */
public class ToolkitTest
{
	@BeforeClass
	public static void start()
	{
		// The "DCHOC-5" attribute is what getToolkitProperty( 5 ) returns later; no attribute is
		// given for 10, so that property stays null.
		assertNotNull( Emulator.startGame( new String[] { "DCHOC-5: http://localhost/a!.!http://localhost/b" } ) );
	}

	/**
	 * Writes a resource container: total length, entry count, start offsets, entries.
	 */
	static void writeContainer( String name , byte[][] entries ) throws Exception
	{
		// The header takes 8 bytes for length and count plus 4 per offset: entries of 2, 0 and 3
		// bytes give 20 + 5 = 25.
		int length = 8 + 4 * entries.length;
		for( int i = 0 ; i < entries.length ; i++ )
		{
			length += entries[i].length;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeInt( length );
		out.writeInt( entries.length );
		// Offsets count from the start of the file, so an empty entry shares the next one's
		// offset: 20, 22, 22 for the entries above.
		int offset = 8 + 4 * entries.length;
		for( int i = 0 ; i < entries.length ; i++ )
		{
			out.writeInt( offset );
			offset += entries[i].length;
		}
		for( int i = 0 ; i < entries.length ; i++ )
		{
			out.write( entries[i] );
		}
		// The file goes into the directory the test classes were loaded from, next to them.
		File dir = new File( ToolkitTest.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
		FileOutputStream file = new FileOutputStream( new File( dir , name ) );
		file.write( bytes.toByteArray() );
		file.close();
	}

	@Test
	public void startsAndShowsItsCanvas()
	{
		assertEquals( DChocMIDlet.SCREEN_MENU , DChocMIDlet.getInstance().mScreen );
		assertTrue( Toolkit.getScreenWidth() > 0 && Toolkit.getSoftKeyAreaHeight() > 0 );
	}

	@Test
	public void readsResourceEntries() throws Exception
	{
		// Here file "r9" is read through ids 0x90000 to 0x90002, with the low part picking the
		// entry.
		writeContainer( "r9" , new byte[][] { { 1 , 2 } , {} , { 3 , 4 , 5 } } );
		assertArrayEquals( new byte[] { 1 , 2 } , Toolkit.getResourceBytes( 0x90000 ) );
		assertEquals( 0 , Toolkit.getResourceBytes( 0x90001 ).length );
		// the last entry runs to the end of the file
		assertArrayEquals( new byte[] { 3 , 4 , 5 } , Toolkit.getResourceBytes( 0x90002 ) );
		assertNull( Toolkit.getResourceBytes( -1 ) );
	}

	@Test
	public void readsTextsThroughTheCharacterTable() throws Exception
	{
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( table );
		out.writeShort( 0 );
		out.writeUTF( "Hi %U!" );
		writeContainer( "l7_0" , new byte[][] { table.toByteArray() , { 0 , 1 , 2 , 3 , 4 , 5 } } );
		Toolkit.setLanguage( 7 );
		try
		{
			assertEquals( "Hi %U!" , Toolkit.getText( 1 ) );
			assertEquals( "Hi you!" , Toolkit.replaceParameters( Toolkit.getText( 1 ) , new String[] { "you" } ) );
			assertNull( Toolkit.getText( -1 ) );
			assertEquals( "" , Toolkit.getText( -2 ) );
			// a text file that does not exist
			assertNull( Toolkit.getText( 0x50001 ) );
		}
		finally
		{
			// Restored in finally so a failed assertion cannot leave language 7 set for later
			// tests.
			Toolkit.setLanguage( 0 );
		}
		assertEquals( "2 of 5" , Toolkit.replaceParameters( "%0U of %1U" , new String[] { "2" , "5" } ) );
	}

	@Test
	public void jadAttributesGiveProperties()
	{
		assertEquals( "http://localhost/a!.!http://localhost/b" , Toolkit.getToolkitProperty( 5 ) );
		assertNull( Toolkit.getToolkitProperty( 10 ) );
	}

	@Test
	public void lockedRecordStoreTakesOnlyFlagOneWrites()
	{
		Toolkit.writeRecord( "t" , new byte[] { 1 } , 0 );
		assertArrayEquals( new byte[] { 1 } , Toolkit.readRecord( "t" ) );
		// From here a write with flag 0 is dropped, while the one with flag 1 still replaces the
		// record.
		Toolkit.enableWritingToRecordStore( false );
		Toolkit.writeRecord( "t" , new byte[] { 2 } , 0 );
		assertArrayEquals( new byte[] { 1 } , Toolkit.readRecord( "t" ) );
		Toolkit.writeRecord( "t" , new byte[] { 3 } , 1 );
		assertArrayEquals( new byte[] { 3 } , Toolkit.readRecord( "t" ) );
		assertNull( Toolkit.readRecord( "none" ) );
	}
}
