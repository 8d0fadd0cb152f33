import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu, text box or info screen: an optional title bar over a column of items (text wrapped to
 * the width, images, sprites), centred, within the menu's size. Type 2 items are selectable
 * choices. Nothing else is drawn: no background, no frame, no soft-key labels (Toolkit draws those).
 */
public class MenuObject implements IMenu
{
	/** Shared scroll-arrow sprites, loaded by the MIDlet at start. */
	public static SpriteObject smScrollLeftAnimations;
	public static SpriteObject smScrollRightAnimations;

	private static ImageFont smDefaultFont = new ImageFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, 0);
	private static ImageFont smDefaultSelectionFont = new ImageFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFF00, 0);

	private ImageFont mTitleFont = smDefaultFont;
	private ImageFont mTextFont = smDefaultFont;
	private ImageFont mSelectionFont = smDefaultSelectionFont;

	private int mX;
	private int mY;
	private int mWidth;
	private int mHeight;
	private int mTitleBarType;
	private String mTitle;
	private Image mTitleImage;
	private int[] mTypes;
	private String[] mTexts;
	private Image[] mImages;
	private SpriteObject[] mSprites;
	/** Wrapped lines per text item, made when first needed. */
	private String[][] mLines;
	/** Soft-key ids in slot 0 (positive, left) and slot 1 (right); -1 = none. */
	private int[] mSoftkeys = {-1, -1};
	private int mSelected = -1;
	private int[] mResult;
	/** Pixels the items are scrolled up by. */
	int mScroll;
	private int mScrollTime;

	/**
	 * Title bar type 1 keeps a title row at the top, empty when no title is set.
	 */
	public void setScreen(int aTitleBarType, int aItemLimit, int aImageCount)
	{
		mTitleBarType = aTitleBarType;
		mTypes = new int[aItemLimit];
		mTexts = new String[aItemLimit];
		mImages = new Image[aItemLimit];
		mSprites = new SpriteObject[aItemLimit];
		mLines = new String[aItemLimit][];
	}

	/**
	 * Style 2 (text box) is the only one used; every menu draws just its text, so it changes
	 * nothing.
	 */
	public void setStyle(int aStyle)
	{
	}

	public void setSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
		mLines = new String[mTexts.length][];
	}

	public void setBounds(int x, int y, int width, int height)
	{
		mX = x;
		mY = y;
		setSize(width, height);
	}

	public int getWidth()
	{
		return mWidth;
	}

	public void setImageFonts(ImageFont aTitleFont, ImageFont aTextFont, ImageFont aSelectionFont)
	{
		mTitleFont = aTitleFont;
		mTextFont = aTextFont;
		mSelectionFont = aSelectionFont;
		mLines = new String[mTexts.length][];
	}

	public void setTitleBar(String aTitleText, Image aTitleImage, int aStyle)
	{
		mTitle = aTitleText;
		mTitleImage = aTitleImage;
	}

	/**
	 * Only the first image is shown. The first type 2 item set starts out selected.
	 */
	public void setItem(int aItemId, int aType, String aText, Image[] aImages, int aStyle)
	{
		mTypes[aItemId] = aType;
		mTexts[aItemId] = aText;
		mImages[aItemId] = aImages == null ? null : aImages[0];
		mLines[aItemId] = null;
		if (aType == 2 && mSelected < 0)
		{
			mSelected = aItemId;
		}
	}

	public void setItemDvc(int aItemId, int aType, String aText, SpriteObject aSprite, int aStyle)
	{
		setItem(aItemId, aType, aText, null, aStyle);
		mSprites[aItemId] = aSprite;
	}

	public void setSoftkey(int aLabelID, int aSoftkeyID)
	{
		mSoftkeys[aSoftkeyID] = aLabelID;
	}

	/**
	 * Puts this menu's soft keys on the HUD: slot 0 left, slot 1 right.
	 */
	public void setVisible()
	{
		Toolkit.removeAllSoftKeys();
		if (mSoftkeys[0] != -1)
		{
			Toolkit.setSoftKey(mSoftkeys[0], 1);
		}
		if (mSoftkeys[1] != -1)
		{
			Toolkit.setSoftKey(mSoftkeys[1], 3);
		}
	}

	/**
	 * Up/down move the selection among type 2 items; fire chooses like the slot 0 soft key.
	 */
	public void keyEventOccurred(int keyCode, int state)
	{
		if (state == 0)
		{
			int action = Toolkit.getToolkitGameAction(keyCode);
			if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8)
			{
				int step = action == Canvas.KEY_NUM2 ? -1 : 1;
				for (int i = mSelected + step; i >= 0 && i < mTypes.length; i += step)
				{
					if (mTypes[i] == 2)
					{
						mSelected = i;
						break;
					}
				}
			}
			else if (action == Canvas.KEY_NUM5)
			{
				choose(mSoftkeys[0]);
			}
		}
		else if (state == 3)
		{
			choose(keyCode);
		}
	}

	/**
	 * The positive soft key on a menu with a selection chooses the item ({1, index}); any other
	 * soft key is reported as {0, id}.
	 */
	private void choose(int aSoftkey)
	{
		if (mSelected >= 0 && aSoftkey == mSoftkeys[0])
		{
			mResult = new int[] {1, mSelected};
		}
		else if (aSoftkey != -1)
		{
			mResult = new int[] {0, aSoftkey};
		}
	}

	/**
	 * Returns the action chosen since the last call, or null. A menu with a selection scrolls to
	 * keep it in view; other items that do not fit rest 1 s at the top, roll up 1 px per 40 ms,
	 * rest 1.5 s at the end and start over.
	 */
	public int[] logicUpdate(int delta)
	{
		int area = getItemAreaHeight();
		if (mSelected >= 0)
		{
			int top = 0;
			for (int i = 0; i < mSelected; i++)
			{
				top += getItemHeight(i);
			}
			if (top < mScroll)
			{
				mScroll = top;
			}
			else if (top + getItemHeight(mSelected) > mScroll + area)
			{
				mScroll = top + getItemHeight(mSelected) - area;
			}
		}
		else
		{
			int overflow = -area;
			for (int i = 0; i < mTexts.length; i++)
			{
				overflow += getItemHeight(i);
			}
			if (overflow > 0)
			{
				mScrollTime += delta;
				if (mScrollTime > 2500 + overflow * 40)
				{
					mScrollTime = 0;
				}
				mScroll = Math.min(overflow, Math.max(0, mScrollTime - 1000) / 40);
			}
		}
		int[] result = mResult;
		mResult = null;
		return result;
	}

	public void resetScrolling()
	{
		mScroll = 0;
		mScrollTime = 0;
	}

	/**
	 * Draws at the setBounds position.
	 */
	public void doDraw(Graphics g)
	{
		doDraw(g, mX, mY);
	}

	/**
	 * Draws with the top-left at (ax, ay).
	 */
	public void doDraw(Graphics g, int ax, int ay)
	{
		int cx = ax + (mWidth >> 1);
		if (mTitleImage != null)
		{
			g.drawImage(mTitleImage, cx, ay, Graphics.HCENTER | Graphics.TOP);
		}
		else if (mTitle != null)
		{
			mTitleFont.drawString(g, mTitle, cx, ay, Graphics.HCENTER);
		}
		int top = ay + getTitleHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(ax, top, mWidth, getItemAreaHeight());
		int y = top - mScroll;
		for (int i = 0; i < mTexts.length; i++)
		{
			if (mImages[i] != null)
			{
				g.drawImage(mImages[i], cx, y, Graphics.HCENTER | Graphics.TOP);
				y += mImages[i].getHeight();
			}
			SpriteObject sprite = mSprites[i];
			if (sprite != null)
			{
				// draw places the pivot; this puts the sprite's box top-centre at (cx, y)
				sprite.draw(g, cx - (sprite.getWidth() >> 1) + sprite.getPivotX(), y + sprite.getPivotY());
				y += sprite.getHeight();
			}
			if (mTexts[i] != null)
			{
				String[] lines = getLines(i);
				ImageFont font = i == mSelected ? mSelectionFont : mTextFont;
				for (int j = 0; j < lines.length; j++)
				{
					font.drawString(g, lines[j], cx, y, Graphics.HCENTER);
					y += mTextFont.getHeight();
				}
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private int getTitleHeight()
	{
		if (mTitleImage != null)
		{
			return mTitleImage.getHeight();
		}
		if (mTitle != null || mTitleBarType == 1)
		{
			return mTitleFont.getHeight();
		}
		return 0;
	}

	private int getItemAreaHeight()
	{
		return mHeight - getTitleHeight();
	}

	private int getItemHeight(int i)
	{
		int height = 0;
		if (mImages[i] != null)
		{
			height += mImages[i].getHeight();
		}
		if (mSprites[i] != null)
		{
			height += mSprites[i].getHeight();
		}
		if (mTexts[i] != null)
		{
			height += getLines(i).length * mTextFont.getHeight();
		}
		return height;
	}

	private String[] getLines(int i)
	{
		if (mLines[i] == null)
		{
			mLines[i] = splitString(mTexts[i], mTextFont, mWidth);
		}
		return mLines[i];
	}

	/**
	 * Breaks text into lines no wider than aWidth, at spaces and at the two characters '\' 'n'. A
	 * word wider than aWidth gets a line of its own.
	 */
	public static String[] splitString(String aText, ImageFont aFont, int aWidth)
	{
		Vector lines = new Vector();
		int from = 0;
		while (true)
		{
			int end = aText.indexOf("\\n", from);
			String paragraph = aText.substring(from, end < 0 ? aText.length() : end);
			String line = "";
			int start = 0;
			while (true)
			{
				int space = paragraph.indexOf(' ', start);
				String word = paragraph.substring(start, space < 0 ? paragraph.length() : space);
				String joined = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && aFont.stringWidth(joined) > aWidth)
				{
					lines.addElement(line);
					line = word;
				}
				else
				{
					line = joined;
				}
				if (space < 0)
				{
					break;
				}
				start = space + 1;
			}
			lines.addElement(line);
			if (end < 0)
			{
				break;
			}
			from = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
