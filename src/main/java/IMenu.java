/*
 * Contract for a screen that callers set up with layout, title bar, items, softkeys and size, then
 * show and drive each frame; GetMoreGamesMultiLink treats a non-null logicUpdate array as a
 * softkey choice.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface IMenu {
	void setScreen(int aTitleBarType, int aItemLimit, int aImageCount);
	void setSize(int width, int height);
	void setVisible();
	void setSoftkey(int aLabelID, int aSoftkeyID);
	void setTitleBar(String aTitleText, Image aTitleImage, int aStyle);
	void setItem(int aItemId, int aType, String aText, Image[] aImages, int aStyle);
	void doDraw(Graphics g, int ax, int ay);
	int[] logicUpdate(int delta);
	void keyEventOccurred(int keyCode, int state);
}
