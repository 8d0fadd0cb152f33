/*
 * Contract for a license manager that runs in the same update, draw and key-input loop as the
 * menus and reports a menu label and a mode.
 */
import javax.microedition.lcdui.Graphics;

public interface ILicenseManager {

	public boolean setState(int startMode);
	public int logicUpdate(int delta);	
	public void doDraw(Graphics g);
	public void keyEventOccurred(int keyCode, int state);
	public void initMenus();
	public void updateTimer(int delta);
	public String getLicenseManagerMenuItemLabel();
	public int getLicenseMode();
}
