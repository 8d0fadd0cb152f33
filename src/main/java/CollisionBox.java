/**
 * One collision box of an animation frame, with the values as stored in the frame data.
 */
public class CollisionBox
{
	private int mId;
	private int mX;
	private int mY;
	private int mWidth;
	private int mHeight;

	public CollisionBox(int id, int x, int y, int width, int height)
	{
		mId = id;
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}

	public int getId()
	{
		return mId;
	}

	public int getX()
	{
		return mX;
	}

	public int getY()
	{
		return mY;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}
}
