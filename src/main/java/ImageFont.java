import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style: one colour, optionally outlined. The bitmap font images are missing art, so the
 * glyphs are drawn with the phone's own Font as a plain placeholder.
 */
public class ImageFont
{
	private Font mFont;
	private int mColor;
	private int mOutlineColor;

	/**
	 * An outline colour of -1 draws no outline.
	 */
	public ImageFont(Font aFont, int aColor, int aOutlineColor)
	{
		mFont = aFont;
		mColor = aColor;
		mOutlineColor = aOutlineColor;
	}

	public int stringWidth(String s)
	{
		return mFont.stringWidth(s);
	}

	public int getHeight()
	{
		return mFont.getHeight();
	}

	public int charWidth(char c)
	{
		return mFont.charWidth(c);
	}

	/**
	 * Draws in the font's own colour. Callers pass anchors with no vertical part (HCENTER alone),
	 * which Graphics.drawString rejects; those mean top.
	 */
	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
		{
			anchor |= Graphics.TOP;
		}
		g.setFont(mFont);
		if (mOutlineColor != -1)
		{
			g.setColor(mOutlineColor);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(mColor);
		g.drawString(s, x, y, anchor);
	}

	public void drawChar(Graphics g, char c, int x, int y, int anchor)
	{
		drawString(g, String.valueOf(c), x, y, anchor);
	}
}
