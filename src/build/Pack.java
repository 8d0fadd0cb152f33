/*
 * Converts the plain-text sources into the binary resource files the game loads. main reads each
 * source through lines, turns it with animations, binaries or texts into a map from entry index to
 * bytes, and hands that map to container, which writes the header, the offset table and the
 * entries; the property file is written directly. Because every source goes through lines first,
 * blank lines and lines starting with '#' never reach a parser. animations and binaries stop with
 * an exception that quotes any line whose keyword they do not know, and every parser rejects an
 * entry index given twice.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Build tool, not part of the game: packs the readable sources in src/main/data into the files
 * Toolkit reads from the class path: r3 (animations), r2 (levels, images, the GMG table), l<n>_0
 * (texts of language n) and p (properties). Each source describes its format at its top.
 * Run by the build as: java src/build/Pack.java DATA_DIR LEVELS_DIR OUT_DIR
 */
public class Pack
{
	public static void main( String[] args ) throws Exception
	{
		// Headless mode lets the AWT image drawing in png run without a display.
		System.setProperty( "java.awt.headless" , "true" );
		File data = new File( args[0] );
		File levels = new File( args[1] );
		File out = new File( args[2] );
		out.mkdirs();
		write( new File( out , "r3" ) , container( animations( lines( new File( data , "r3.txt" ) ) ) ) );
		write( new File( out , "r2" ) , container( binaries( lines( new File( data , "r2.txt" ) ) , levels ) ) );
		// Languages are numbered from 0 upward and the loop stops at the first missing file, so
		// with l0, l1 and l3 only languages 0 and 1 are packed.
		for( int n = 0 ; new File( data , "l" + n + "_0.txt" ).exists() ; n++ )
		{
			write( new File( out , "l" + n + "_0" ) , container( texts( lines( new File( data , "l" + n + "_0.txt" ) ) ) ) );
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream( bytes );
		for( String line : lines( new File( data , "p.txt" ) ) )
		{
			// Each property line is a number, one space, then the value; only the first space
			// splits, so the value keeps its inner spaces.
			int space = line.indexOf( ' ' );
			// The property number becomes one byte, and the value is written by writeUTF as a
			// two-byte length followed by modified UTF-8.
			p.writeByte( Integer.parseInt( line.substring( 0 , space ) ) );
			p.writeUTF( line.substring( space + 1 ) );
		}
		write( new File( out , "p" ) , bytes.toByteArray() );
	}

	/** The lines of a source that are neither blank nor comments (a '#' first). */
	private static List<String> lines( File aFile ) throws IOException
	{
		List<String> lines = new ArrayList<String>();
		for( String line : Files.readAllLines( aFile.toPath() , StandardCharsets.UTF_8 ) )
		{
			// Only a '#' in the very first column marks a comment; an indented '#' line is kept
			// and parsed.
			if( line.trim().length() > 0 && !line.startsWith( "#" ) )
			{
				lines.add( line );
			}
		}
		return lines;
	}

	private static void write( File aFile , byte[] aBytes ) throws IOException
	{
		Files.write( aFile.toPath() , aBytes );
	}

	/**
	 * Toolkit's resource file: total length, entry count, the start offset of each entry, the
	 * entries. Entries without data stay empty.
	 */
	private static byte[] container( TreeMap<Integer, byte[]> aEntries ) throws IOException
	{
		// The count is the highest index plus one, so gaps become empty entries: keys {0, 2} give
		// count 3, and entry 1 has length 0.
		int count = aEntries.isEmpty() ? 0 : aEntries.lastKey() + 1;
		// The first entry starts after the 4-byte length, the 4-byte count and 4 bytes per offset;
		// with count 3 that is 8 + 12 = 20.
		int offset = 8 + 4 * count;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// Placeholder for the total length, which is only known once everything is written and is
		// patched in below.
		out.writeInt( 0 );
		out.writeInt( count );
		for( int i = 0 ; i < count ; i++ )
		{
			out.writeInt( offset );
			// An empty entry adds nothing, so its offset equals the offset of the entry after it.
			offset += entry( aEntries , i ).length;
		}
		for( int i = 0 ; i < count ; i++ )
		{
			out.write( entry( aEntries , i ) );
		}
		byte[] file = bytes.toByteArray();
		// The total length, header included, goes into the first four bytes in big-endian order,
		// the same layout writeInt uses.
		file[0] = (byte) (file.length >> 24);
		file[1] = (byte) (file.length >> 16);
		file[2] = (byte) (file.length >> 8);
		file[3] = (byte) file.length;
		return file;
	}

	private static byte[] entry( TreeMap<Integer, byte[]> aEntries , int aIndex )
	{
		byte[] entry = aEntries.get( aIndex );
		return entry != null ? entry : new byte[0];
	}

	private static void put( TreeMap<Integer, byte[]> aEntries , int aIndex , byte[] aBytes )
	{
		// put returns the previous mapping, so a non-null result means the index was already
		// filled.
		if( aEntries.put( aIndex , aBytes ) != null )
		{
			throw new IllegalArgumentException( "entry " + aIndex + " given twice" );
		}
	}

	private static int[] numbers( String[] aTokens , int aFrom )
	{
		// Parses every token from aFrom to the end; a token that is not a decimal number throws
		// NumberFormatException.
		int[] numbers = new int[aTokens.length - aFrom];
		for( int i = 0 ; i < numbers.length ; i++ )
		{
			numbers[i] = Integer.parseInt( aTokens[aFrom + i] );
		}
		return numbers;
	}

	// ---- r3 ------------------------------------------------------------------------------------

	/** A frame of an animation: duration in ms, rectangles {rgb, x, y, w, h}, boxes {x, y, w, h}. */
	private static class Frame
	{
		int mDuration;
		List<int[]> mRects = new ArrayList<int[]>();
		List<int[]> mBoxes = new ArrayList<int[]>();
	}

	/**
	 * Each string lists the lit segments of one digit; letters a to g index the segments array in
	 * digits: top, upper right, lower right, bottom, lower left, upper left, middle. For example
	 * "bc" for 1 is the two right-hand bars.
	 */
	private static final String[] DIGIT_SEGMENTS = { "abcdef" , "bc" , "abdeg" , "abcdg" , "bcfg" , "acdfg" , "acdefg" , "abc" , "abcdefg" , "abcdfg" };

	private static TreeMap<Integer, byte[]> animations( List<String> aLines ) throws IOException
	{
		TreeMap<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();
		List<String> ids = null;
		List<Frame> frames = new ArrayList<Frame>();
		Frame current = null;
		// Appending an "anim" line makes the loop's anim branch run once more after the last real
		// line, which encodes and stores the final animation.
		aLines.add( "anim" );
		for( String line : aLines )
		{
			String[] t = line.trim().split( "\\s+" );
			if( t[0].equals( "anim" ) )
			{
				if( ids != null )
				{
					// remove returns true when "once" was among the words and drops it, so it is
					// not parsed as an id; encode turns it into the play-once flag.
					byte[] bytes = encode( frames , ids.remove( "once" ) );
					for( String id : ids )
					{
						// Ids are resource ids; subtracting 196608 gives the entry index, so id
						// 196639 lands in entry 31. All ids on one anim line share the same byte
						// array.
						put( entries , Integer.parseInt( id ) - 196608 , bytes );
					}
				}
				ids = new ArrayList<String>();
				for( int i = 1 ; i < t.length ; i++ )
				{
					ids.add( t[i] );
				}
				// Only the frame list is reset; current still points at the previous animation's
				// last frame until a new frame line comes.
				frames = new ArrayList<Frame>();
			}
			else if( t[0].equals( "frame" ) )
			{
				// The copies share one rectangle and box list, so the lines that follow fill all.
				current = new Frame();
				current.mDuration = Integer.parseInt( t[1] );
				frames.add( current );
				// An optional third number repeats the frame: 3 adds the frame and two copies,
				// while 1 or no number adds only the frame.
				for( int i = t.length > 2 ? Integer.parseInt( t[2] ) : 1 ; i > 1 ; i-- )
				{
					Frame copy = new Frame();
					copy.mDuration = current.mDuration;
					copy.mRects = current.mRects;
					copy.mBoxes = current.mBoxes;
					frames.add( copy );
				}
			}
			else if( t[0].equals( "rect" ) )
			{
				int[] n = numbers( t , 2 );
				// A rect line is a hex RGB colour, then x, y, width and height in decimal; numbers
				// after the fourth are ignored.
				current.mRects.add( new int[] { Integer.parseInt( t[1] , 16 ) , n[0] , n[1] , n[2] , n[3] } );
			}
			else if( t[0].equals( "box" ) )
			{
				// A box line keeps all its numbers as given, normally x, y, width and height.
				current.mBoxes.add( numbers( t , 1 ) );
			}
			else if( t[0].equals( "digits" ) )
			{
				// A digits line is a hex colour, width, height and symbol, and appends eleven
				// frames; current is not changed, so rect or box lines after it still go to the
				// last frame line.
				frames.addAll( digits( Integer.parseInt( t[1] , 16 ) , Integer.parseInt( t[2] ) , Integer.parseInt( t[3] ) , t[4] ) );
			}
			else
			{
				throw new IllegalArgumentException( line );
			}
		}
		return entries;
	}

	/** Seven-segment digits 0-9 and a symbol ("/" or "+"), each with box 0 as its advance. */
	private static List<Frame> digits( int aColor , int aWidth , int aHeight , String aSymbol )
	{
		// m is the midline: with height 9, m is 4, the upper vertical bars are 4 pixels tall and
		// the lower ones 5.
		int m = aHeight / 2;
		int[][] segments = { { 0 , 0 , aWidth , 2 } , { aWidth - 2 , 0 , 2 , m } , { aWidth - 2 , m , 2 , aHeight - m } , { 0 , aHeight - 2 , aWidth , 2 } , { 0 , m , 2 , aHeight - m } , { 0 , 0 , 2 , m } , { 0 , m - 1 , aWidth , 2 } };
		List<Frame> frames = new ArrayList<Frame>();
		for( int d = 0 ; d <= 10 ; d++ )
		{
			Frame frame = new Frame();
			frame.mDuration = 100;
			// Box 0 is two pixels wider than the glyph, leaving a two-pixel gap before the next
			// character.
			frame.mBoxes.add( new int[] { 0 , 0 , aWidth + 2 , aHeight } );
			// Frames 0 to 9 are the digits and frame 10 is the symbol.
			if( d < 10 )
			{
				for( char c : DIGIT_SEGMENTS[d].toCharArray() )
				{
					int[] s = segments[c - 'a'];
					frame.mRects.add( new int[] { aColor , s[0] , s[1] , s[2] , s[3] } );
				}
			}
			else if( aSymbol.equals( "/" ) )
			{
				for( int i = 0 ; i < 3 ; i++ )
				{
					// The slash is three blocks stepping from top right to bottom left: width 9
					// and height 9 give x 6, 3, 0 and y 0, 3, 6, each block 4 wide and 3 tall.
					frame.mRects.add( new int[] { aColor , (2 - i) * aWidth / 3 , i * aHeight / 3 , aWidth / 3 + 1 , (aHeight + 2) / 3 } );
				}
			}
			else
			{
				// Any symbol other than "/" becomes the plus: a horizontal bar like segment g and
				// a 2-pixel vertical bar centred on it, aWidth tall.
				frame.mRects.add( new int[] { aColor , 0 , m - 1 , aWidth , 2 } );
				frame.mRects.add( new int[] { aColor , aWidth / 2 - 1 , m - aWidth / 2 , 2 , aWidth } );
			}
			frames.add( frame );
		}
		return frames;
	}

	private static boolean fits( int aX , int aY , int aWidth , int aHeight )
	{
		// These are the ranges of one-byte coordinates: positions as a signed byte, sizes as an
		// unsigned byte.
		return aX >= -128 && aX <= 127 && aY >= -128 && aY <= 127 && aWidth >= 0 && aWidth <= 255 && aHeight >= 0 && aHeight <= 255;
	}

	private static void coordinate( DataOutputStream aOut , int aValue , boolean aLarge ) throws IOException
	{
		if( aLarge )
		{
			aOut.writeShort( aValue );
		}
		else
		{
			// writeByte keeps only the low 8 bits; values that passed fits read back unchanged
			// with the signed or unsigned reading AnimationFrame uses.
			aOut.writeByte( aValue );
		}
	}

	/**
	 * An animation blob as Animation reads it: header, frame references (all own data), durations,
	 * colours (neutral), no timeline, then the frame records AnimationFrame reads.
	 */
	private static byte[] encode( List<Frame> aFrames , boolean aOnce ) throws IOException
	{
		// The bounds cover rectangles only; boxes do not widen them.
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		boolean longDurations = false;
		for( Frame frame : aFrames )
		{
			// One duration over 255 switches every duration of the animation to two bytes.
			longDurations |= frame.mDuration > 255;
			for( int[] r : frame.mRects )
			{
				minX = Math.min( minX , r[1] );
				minY = Math.min( minY , r[2] );
				maxX = Math.max( maxX , r[1] + r[3] );
				maxY = Math.max( maxY , r[2] + r[4] );
			}
		}
		// The pivot moves the rectangles so the leftmost and topmost edges land on 0: rectangles
		// spanning x from -5 to 10 give pivot 5 and width 15.
		int pivotX = -minX;
		int pivotY = -minY;
		// One flag covers the whole animation, so a single value out of byte range makes every
		// coordinate two bytes.
		boolean large = !fits( pivotX , pivotY , maxX - minX , maxY - minY );
		for( Frame frame : aFrames )
		{
			for( int[] b : frame.mBoxes )
			{
				large |= !fits( b[0] , b[1] , b[2] , b[3] );
			}
			for( int[] r : frame.mRects )
			{
				large |= !fits( r[1] + pivotX , r[2] + pivotY , r[3] , r[4] );
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// Flags byte: bit 0 is large coordinates, bit 1 is two-byte durations.
		out.writeByte( (large ? 1 : 0) | (longDurations ? 2 : 0) );
		out.writeByte( aFrames.size() );
		// 0 means play once and 1 means repeat.
		out.writeByte( aOnce ? 0 : 1 );
		out.writeByte( 0 );
		coordinate( out , pivotX , large );
		coordinate( out , pivotY , large );
		coordinate( out , maxX - minX , large );
		coordinate( out , maxY - minY , large );
		for( Frame frame : aFrames )
		{
			out.writeByte( 0xFF );
		}
		for( Frame frame : aFrames )
		{
			if( longDurations )
			{
				out.writeShort( frame.mDuration );
			}
			else
			{
				out.writeByte( frame.mDuration );
			}
		}
		for( Frame frame : aFrames )
		{
			out.writeInt( 0xFF808080 );
		}
		out.writeByte( 0 );
		for( Frame frame : aFrames )
		{
			// The two bytes AnimationFrame.loadFrameData skips at the start of each frame record.
			out.writeShort( 0 );
			out.writeByte( frame.mBoxes.size() );
			for( int i = 0 ; i < frame.mBoxes.size() ; i++ )
			{
				int[] b = frame.mBoxes.get( i );
				// A box's id is its position within the frame.
				out.writeByte( i );
				for( int v : b )
				{
					coordinate( out , v , large );
				}
			}
			out.writeByte( frame.mRects.size() );
			for( int[] r : frame.mRects )
			{
				// Type 0 is not 1, so AnimationFrame reads the item as a filled rectangle: three
				// colour bytes, then x, y, width and height.
				out.writeByte( 0 );
				// Only red, green and blue are written, high byte first; the reader sets alpha to
				// 255.
				out.writeByte( r[0] >> 16 );
				out.writeByte( r[0] >> 8 );
				out.writeByte( r[0] );
				// Rectangles are shifted by the pivot, while the box coordinates above are written
				// as given.
				coordinate( out , r[1] + pivotX , large );
				coordinate( out , r[2] + pivotY , large );
				coordinate( out , r[3] , large );
				coordinate( out , r[4] , large );
			}
		}
		return bytes.toByteArray();
	}

	// ---- r2 ------------------------------------------------------------------------------------

	private static TreeMap<Integer, byte[]> binaries( List<String> aLines , File aLevels ) throws IOException
	{
		TreeMap<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();
		for( String line : aLines )
		{
			String[] t = line.trim().split( "\\s+" );
			// Every r2 line is a keyword, the entry index, then the keyword's own arguments.
			int entry = Integer.parseInt( t[1] );
			if( t[0].equals( "level" ) )
			{
				// Written before this tool runs by the level packer; left empty when it is absent.
				File file = new File( aLevels , t[2] );
				put( entries , entry , file.exists() ? Files.readAllBytes( file.toPath() ) : new byte[0] );
			}
			else if( t[0].equals( "png" ) )
			{
				// A png line gives width, height, hex RGB colour and shape.
				put( entries , entry , png( Integer.parseInt( t[2] ) , Integer.parseInt( t[3] ) , new Color( Integer.parseInt( t[4] , 16 ) ) , t[5] ) );
			}
			else if( t[0].equals( "gmg" ) )
			{
				// A gmg line's numbers after the index are written as ints, after one byte holding
				// their count divided by four: 8 numbers give the byte 2.
				int[] ids = numbers( t , 2 );
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream( bytes );
				out.writeByte( ids.length / 4 );
				for( int id : ids )
				{
					out.writeInt( id );
				}
				put( entries , entry , bytes.toByteArray() );
			}
			else
			{
				throw new IllegalArgumentException( line );
			}
		}
		return entries;
	}

	/** A placeholder PNG: a left or right pointing triangle, or a box with a darker border. */
	private static byte[] png( int aWidth , int aHeight , Color aColor , String aShape ) throws IOException
	{
		// ARGB keeps the pixels outside a triangle transparent.
		BufferedImage image = new BufferedImage( aWidth , aHeight , BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = image.createGraphics();
		g.setColor( aColor );
		if( aShape.equals( "left" ) )
		{
			// The left shape has its point at the middle of the left edge and its base along the
			// right edge; right is the mirror image.
			g.fillPolygon( new int[] { aWidth , 0 , aWidth } , new int[] { 0 , aHeight / 2 , aHeight } , 3 );
		}
		else if( aShape.equals( "right" ) )
		{
			g.fillPolygon( new int[] { 0 , aWidth , 0 } , new int[] { 0 , aHeight / 2 , aHeight } , 3 );
		}
		else
		{
			g.fillRect( 0 , 0 , aWidth , aHeight );
			g.setColor( aColor.darker() );
			// The border is drawn inset by one pixel so its right and bottom lines fall on the
			// last column and row.
			g.drawRect( 0 , 0 , aWidth - 1 , aHeight - 1 );
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write( image , "png" , bytes );
		return bytes.toByteArray();
	}

	// ---- texts ---------------------------------------------------------------------------------

	/**
	 * Entry 0: two bytes, then the language's character table; entry k: text k as one table index
	 * per character. Ids without a text get the single byte 0xFF, an index past the table, so
	 * Toolkit.getText fails on them and gives null, as for a missing entry.
	 */
	private static TreeMap<Integer, byte[]> texts( List<String> aLines ) throws IOException
	{
		TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
		// TreeSet keeps each character once, in char order, so the table and every index come out
		// the same on each run.
		TreeSet<Character> characters = new TreeSet<Character>();
		for( String line : aLines )
		{
			int space = line.indexOf( ' ' );
			String text = line.substring( space + 1 );
			// The id comes before the first space and the text is everything after it, spaces
			// included.
			if( texts.put( Integer.parseInt( line.substring( 0 , space ) ) , text ) != null )
			{
				throw new IllegalArgumentException( "text given twice: " + line );
			}
			for( char c : text.toCharArray() )
			{
				characters.add( c );
			}
		}
		StringBuilder table = new StringBuilder();
		for( char c : characters )
		{
			table.append( c );
		}
		// At most 254 characters are allowed, so indexes run from 0 to 253 and 0xFF is never a
		// real index.
		if( table.length() >= 0xFF )
		{
			throw new IllegalArgumentException( "more than 254 characters" );
		}
		TreeMap<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeShort( 0 );
		// writeUTF stores a two-byte length, then the table in modified UTF-8.
		out.writeUTF( table.toString() );
		entries.put( 0 , bytes.toByteArray() );
		// Every id from 1 to the highest gets an entry, so gaps between ids become the 0xFF
		// marker.
		for( int id = 1 ; id <= texts.lastKey() ; id++ )
		{
			String text = texts.get( id );
			byte[] entry = new byte[] { (byte) 0xFF };
			if( text != null )
			{
				entry = new byte[text.length()];
				for( int i = 0 ; i < entry.length ; i++ )
				{
					// Each character becomes its table index; index 200 is stored as the byte
					// 0xC8.
					entry[i] = (byte) table.indexOf( text.substring( i , i + 1 ) );
				}
			}
			entries.put( id , entry );
		}
		return entries;
	}
}
