import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuObjectTest
{
	@BeforeClass
	public static void start()
	{
		Emulator.startGame( new String[0] );
	}

	/**
	 * A choice menu too long for its box: down moves the selection and scrolls, fire and the
	 * positive soft key choose the item, the other soft key comes back as itself; on a menu with
	 * no choices fire gives the positive soft key.
	 */
	@Test
	public void menuAnswersSelectionAndSoftKeys()
	{
		MenuObject menu = new MenuObject();
		menu.setScreen( 1 , 20 , 0 );
		for( int i = 0 ; i < 20 ; i++ )
		{
			menu.setItem( i , 2 , "Item " + i , null , 0 );
		}
		menu.setSoftkey( 0 , 0 );
		menu.setSoftkey( 5 , 1 );
		menu.setSize( 100 , 80 );
		menu.setVisible();
		for( int i = 0 ; i < 25 ; i++ )
		{
			menu.keyEventOccurred( '8' , 0 );
		}
		assertNull( menu.logicUpdate( 10 ) );
		assertTrue( menu.mScroll > 0 );
		menu.keyEventOccurred( '5' , 0 );
		assertArrayEquals( new int[] { 1 , 19 } , menu.logicUpdate( 10 ) );
		menu.keyEventOccurred( 0 , 3 );
		assertArrayEquals( new int[] { 1 , 19 } , menu.logicUpdate( 10 ) );
		menu.keyEventOccurred( 5 , 3 );
		assertArrayEquals( new int[] { 0 , 5 } , menu.logicUpdate( 10 ) );

		MenuObject info = new MenuObject();
		info.setScreen( 1 , 2 , 0 );
		info.setItem( 1 , 1 , "Text" , null , 0 );
		info.setSoftkey( 1 , 0 );
		info.setSize( 100 , 80 );
		info.keyEventOccurred( '5' , 0 );
		assertArrayEquals( new int[] { 0 , 1 } , info.logicUpdate( 10 ) );
	}

	@Test
	public void splitStringBreaksAtSpacesAndBackslashN()
	{
		ImageFont font = new ImageFont( Font.getDefaultFont() , 0 , -1 );
		String[] lines = MenuObject.splitString( "aaa bbb ccc\\nddd" , font , font.stringWidth( "aaa bbb" ) );
		assertArrayEquals( new String[] { "aaa bbb" , "ccc" , "ddd" } , lines );
	}
}
