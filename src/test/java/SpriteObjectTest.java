import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An animation written in Animation's format is parsed, timed, looped and drawn through
 * SpriteObject and DavinciUtilities.
 */
public class SpriteObjectTest
{
	@BeforeClass
	public static void start()
	{
		Emulator.boot();
	}

	/**
	 * Writes the values as 1-byte coordinates, or 2-byte ones when large.
	 */
	static void c( DataOutputStream out , boolean large , int[] values ) throws Exception
	{
		for( int i = 0 ; i < values.length ; i++ )
		{
			if( large )
				out.writeShort( values[i] );
			else
				out.writeByte( values[i] );
		}
	}

	/**
	 * Frames of 100, 50 and 100 ms, the third sharing the first; pivot (5, 6), box 20 x 10; a
	 * colour channel blending black to white, a position channel holding x + 2. Frame 0 has two
	 * boxes and a red 4 x 4 rectangle at (0, 0), frame 1 no box and image 0xA0002 at (10, 0).
	 */
	static byte[] animation( boolean large ) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.write( new byte[] { (byte) (large ? 1 : 0) , 3 , 1 , 0 } );
		c( out , large , new int[] { 5 , 6 , 20 , 10 } );
		out.write( new byte[] { -1 , -1 , 0 , 100 , 50 , 100 } );
		out.writeInt( 0xFF808080 );
		out.writeInt( 0xFF808080 );
		out.writeInt( 0xFF808080 );
		out.writeByte( 1 );
		c( out , large , new int[] { 5 , 6 , 20 , 10 } );
		// channel 0: two keys; channel 1: one key; channels 2 to 5: none
		out.writeByte( 2 );
		out.writeInt( 0 );
		out.writeByte( 0 );
		out.writeInt( 0xFF000000 );
		out.writeInt( 100 );
		out.writeByte( 1 );
		out.writeInt( 0xFFFFFFFF );
		out.write( new byte[] { 1 , 0 , 0 , 0 , 0 , 1 , 2 , 0 , 0 , 0 , 0 } );
		// frame 0: 2 skipped bytes, 2 boxes, 1 rectangle
		out.write( new byte[] { 0 , 0 , 2 , 7 } );
		c( out , large , new int[] { -5 , -6 , 20 , 10 } );
		out.writeByte( 8 );
		c( out , large , new int[] { 1 , 2 , 3 , 4 } );
		out.write( new byte[] { 1 , 0 , -1 , 0 , 0 } );
		c( out , large , new int[] { 0 , 0 , 4 , 4 } );
		// frame 1: no box, 1 image
		out.write( new byte[] { 0 , 0 , 0 , 1 , 1 } );
		c( out , large , new int[] { 10 , 0 } );
		out.writeByte( 0 );
		out.writeInt( 0xA0002 );
		out.writeByte( 0 );
		return bytes.toByteArray();
	}

	static int pixel( Image image , int x , int y )
	{
		int[] rgb = new int[1];
		image.getRGB( rgb , 0 , 1 , x , y , 1 , 1 );
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void playsAndDrawsAnAnimation() throws Exception
	{
		BufferedImage green = new BufferedImage( 2 , 2 , BufferedImage.TYPE_INT_RGB );
		green.setRGB( 0 , 0 , 0x00FF00 );
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write( green , "png" , png );
		ToolkitTest.writeContainer( "r10" , new byte[][] { animation( false ) , animation( true ) , png.toByteArray() } );
		for( int id = 0xA0000 ; id <= 0xA0001 ; id++ )
		{
			SpriteObject sprite = new SpriteObject( DavinciUtilities.loadAnimations( new int[] { id } ) , true );
			assertEquals( 250 , sprite.getAnimationLength() );
			// frames 0 and 1 hold their own data (0xFF), frame 2 shares frame 0's
			assertTrue( sprite.getCurrentAnimationData().isFrameReference( 0 ) );
			assertFalse( sprite.getCurrentAnimationData().isFrameReference( 2 ) );
			CollisionBox box = sprite.getCollisionBox( 0 );
			assertArrayEquals( new int[] { 7 , -5 , -6 , 20 , 10 , 4 } , new int[] { box.getId() , box.getX() , box.getY() , box.getWidth() , box.getHeight() , sprite.getCollisionBox( 1 ).getHeight() } );
			// channel 0 blends each ARGB component: halfway from black to white
			assertEquals( 0xFF7F7F7F , sprite.getCurrentAnimationData().getTimelineValue( 0 , 50 , true ) );

			sprite.logicUpdate( 120 );
			assertNull( sprite.getCollisionBox( 0 ) );
			sprite.logicUpdate( 50 );
			assertEquals( 2 , sprite.getCollisionBoxes().length );
			// 270 ms wraps to 20 ms of the looping sprite
			sprite.logicUpdate( 100 );
			assertEquals( 0 , sprite.getCurrentFrameIndex() );

			// anchor (10, 10) - pivot (5, 6) + channel 1's x offset 2 = frame top-left (7, 4)
			Image image = Image.createImage( 30 , 10 );
			sprite.draw( image.getGraphics() , 10 , 10 );
			sprite.setAnimation( 0 , 1 , false );
			sprite.setAnimationFrame( 1 );
			sprite.draw( image.getGraphics() , 10 , 10 );
			assertArrayEquals( new int[] { 0xFFFFFF , 0xFF0000 , 0x00FF00 } , new int[] { pixel( image , 6 , 4 ) , pixel( image , 7 , 4 ) , pixel( image , 17 , 4 ) } );

			// played once: it holds the last frame
			sprite.logicUpdate( 300 );
			assertTrue( sprite.isFinishedAnimation() );
			assertEquals( 2 , sprite.getCurrentFrameIndex() );
			sprite.freeResources();
			sprite.freeResources();
		}
	}

	@Test
	public void resourceMinusOneIsAnEmptyFrame()
	{
		SpriteObject sprite = new SpriteObject( DavinciUtilities.loadAnimation( -1 ) , false );
		assertEquals( 0 , sprite.getCollisionBoxes().length );
		assertNull( sprite.getCollisionBox( 0 ) );
		sprite.draw( Image.createImage( 4 , 4 ).getGraphics() , 0 , 0 );
	}
}
