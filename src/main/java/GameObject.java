/**
 * A Game object.
 * This contains all logical data and information to update a game object.
 * It is used to update game object positions and reactions.
 */
public class GameObject
{
	public static int smIdStack;
	public int mElasticity;
	public byte mCollisionType;
	public int mUniqueId;
	public byte mType;
	public int mPosX;
	public int mPosY;
	public int mOldPosX;
	public int mOldPosY;
	public int mRadius;
	public int mWidth;
	public int mHeight;
	public int mLifeTimer;
	public byte mLinkedMover;
	public byte mLinkedSwitch;
	public int mStartPosX;
	public int mStartPosY;
	public int mTypeData;

	public static int smBoundingBoxX;
	public static int smBoundingBoxY;
	public static int smBoundingBoxW;
	public static int smBoundingBoxH;

	public int mBitmask;
	
	public GameObject()
	{
		reset();
	}
	
	public void reset()
	{
		mBitmask = 0;
		setBoolean(GO_STATE_IN_USE, false);
		mPosX = 0;
		mPosY = 0;
	}
	
	/**
	 * Sets all properties of a game object (usually called when initializing a level
	 * for all game objects that were loaded).
	 */
	public void setProperties(byte type, int x, int y)
	{
		reset();
		// Ids come from one static counter shared by all objects and are never reused here.
		mUniqueId = smIdStack ++;
		mBitmask = 0;
		mType = type;
		// Positions are fixed point with 8 fraction bits: x = 10 gives 2560. Start positions stay
		// in whole pixels, so they are shifted again when restored.
		mPosX = x << 8;
		mPosY = y << 8;
		mOldPosX = mPosX;
		mOldPosY = mPosY;
		mStartPosX = x;
		mStartPosY = y;
		mLifeTimer = 0;
		// depending on the game object, collisiontype, radius, or width/height is used
		mRadius = 5;
		// 256 stands for 1.0 in the same fixed-point scale.
		mElasticity = 256;
		mCollisionType = 0;
		mTypeData = 0;
		mLinkedMover = 0;
		mLinkedSwitch = 0;
		setBoolean(GO_STATE_IN_USE, true);
	}
	
	/** Updates position and so on, but does NOT check collision, and does not look if the
	 * application is paused.
	 */
	public final void update(int elapsedGameTime)
	{
		// The previous position is saved before any linked mover moves this object.
		mOldPosX = mPosX;
		mOldPosY = mPosY;
		
		if (mLinkedMover != 0)
		// update moving object (in case a character is linked to a moving object, the next
		// position will be used to determine the new place of this character).
		{
			GameEngine.updateGameObjectLinkedToMover(this);
		}

		switch (mType)
		{
		case 1:
			// Both bits must be set, not just one.
			if ((mBitmask & (GO_STATE_FALLING_PEG|GO_STATE_NOT_LIVING)) == (GO_STATE_FALLING_PEG|GO_STATE_NOT_LIVING)) {
				mTypeData += elapsedGameTime;
				// This falls 20 fixed-point units per millisecond, e.g. 16 ms moves 320 units,
				// 1.25 pixels.
				mPosY += 20*elapsedGameTime;
				mOldPosY = mPosY;
				if (GameEngine.smPlayerState == 1 &&
					GameEngine.smPlayerCirclingCenter.mUniqueId == mUniqueId)
				{
					// make sure the progress is at the point where it is displaying the moving platform
					// to avoid freezing the player when the platform vanishes and there's nothing to hold onto
					mTypeData = 1800;
				}
				else if (mTypeData > 6800) {
					mPosX = mStartPosX<<8;
					mPosY = mStartPosY<<8;
					mTypeData = 0;
					setBoolean(GO_STATE_HIDDEN, false);
					setBoolean(GO_STATE_NOT_LIVING, false);
				}
			}
			break;
			
		case 32:
		case 33:
		case 34:
			if (getBoolean(GO_STATE_HIDDEN)) {
				// show again after 15 seconds
				if (mLifeTimer>15000) {
					ParticleSystem.startSwitchFx(this, 0, 0);
					setBoolean(GO_STATE_HIDDEN, false);
				}
			}
			break;
			
		case 65:
			GameEngine.updateGorilla(this);
			break;
		case 66:
			GameEngine.updateShark(this);
			break;
		case 67:
			GameEngine.updateHippo(this);
			break;
			
		case 69:
		{
			// For this type mStartPos holds the previous fixed-point position, not a pixel start.
			// Velocity is the difference between frames, plus 40 of gravity per update.
			mPosY += 40;
			int dx = mPosX - mStartPosX;
			int dy = mPosY - mStartPosY;
			int px = mPosX + dx;
			int py = mPosY + dy;
			mStartPosX = mPosX;
			mStartPosY = mPosY;
			mPosX = px;
			mPosY = py;

			// Caps the downward step at 0x0320, i.e. 800 units or 3.125 pixels per update.
			if ((mPosY - mStartPosY) > 0x0320)
				mStartPosY = mPosY - 0x0320;

			// '+' binds tighter than '<<', so this compares against (height + 50) pixels in fixed
			// point.
			if (mPosY > (GameEngine.smLevelHeight+50<<8))
				setBoolean(GO_STATE_IN_USE, false);
		}
		break;
		
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
			if (mTypeData != 0) {
				// For these types a nonzero mTypeData is a lifetime in milliseconds.
				if (mLifeTimer>=mTypeData) {
					setBoolean(GO_STATE_HIDDEN, false);
					mTypeData = 0;
				}
			}
			if (getBoolean(GO_STATE_ANIM_FINISH) && mLifeTimer>=867) {
				setBoolean(GO_STATE_ANIM_FINISH, false);
				setBoolean(GO_STATE_HIDDEN, false);
			}
			break;
			
		default: break;
		}
		
		// The timer advances after the type checks, so those checks see the previous total.
		mLifeTimer += elapsedGameTime;
	}
	
	public final void setBoolean(int bit, boolean enable)
	{
		if (enable)
			mBitmask |= bit;
		else
			mBitmask &= ~bit;
	}
	
	public final boolean getBoolean(int bit)
	{
		return (mBitmask & bit) != 0;
	}
	
	/**
	 * Get the bounding box for a game object and place the values into smBoundingBoxX,Y,W,H.
	 */
	public void getBoundingBox()
	{
		if (mCollisionType == 1 || mCollisionType == 3 || mCollisionType == 4)
		// radius based
		{
			// Boxes are in whole pixels; radius 5 gives a 10 by 10 box.
			smBoundingBoxX = (mPosX>>8) - mRadius;
			smBoundingBoxY = (mPosY>>8) - mRadius;
			smBoundingBoxW = mRadius << 1;
			smBoundingBoxH = mRadius << 1;
		}
		else if (mCollisionType == 2)
		// a line from (x,y) to (width,height)
		{
			int x1 = mPosX >> 8;
			int y1 = mPosY >> 8;
			// For a line, mWidth and mHeight hold the end point in fixed point, not a size.
			int x2 = mWidth >> 8;
			int y2 = mHeight >> 8;
			smBoundingBoxX = Math.min(x1, x2);
			smBoundingBoxY = Math.min(y1, y2);
			smBoundingBoxW = Math.max(x1, x2) - smBoundingBoxX;
			smBoundingBoxH = Math.max(y1, y2) - smBoundingBoxY;
		}
		else
		// width and height based
		{
			smBoundingBoxX = mPosX>>8;
			smBoundingBoxY = mPosY>>8;
			smBoundingBoxW = mWidth;
			smBoundingBoxH = mHeight;
		}
	}

	/** Get the derived position for a rotating platform. */
	public int getRotatingPointX()
	{
		if (getBoolean(GO_STATE_ENABLE_CIRCLE) == false)
			return mPosX;
		// when this is a rotating platform with center point <>0,0,
		// the derived position has to be used.

		// get the center of the rotation
		SpriteObject gfx = VisualEngine.smSwitch;
		// This reads the player's circling centre, not this object, so that reference must be set
		// whenever the circle bit is on.
		if (GameEngine.smPlayerCirclingCenter.getBoolean(512))
			gfx = VisualEngine.smSwitchToggle;
		// get first or second line?
		int line = 0;
		if (getBoolean(GO_STATE_CIRCLE_AND_GET_TYPE_FROM_CENTER_CIRCLE_TYPE))
			line = 1;
		int centerX;
		centerX = Util.getCollisionBoxValue(gfx, line, 1);
		
		// The centre offset is in pixels and is shifted into fixed point before it is added.
		return mPosX + (centerX<<8);
	}

	/** Get the derived position for a rotating platform. */
	public int getRotatingPointY()
	{
		if (getBoolean(GO_STATE_ENABLE_CIRCLE) == false)
			return mPosY;
		// when this is a rotating platform with center point <>0,0,
		// the derived position has to be used.

		// get the center of the rotation
		SpriteObject gfx = VisualEngine.smSwitch;
		if (GameEngine.smPlayerCirclingCenter.getBoolean(512))
			gfx = VisualEngine.smSwitchToggle;
		// get first or second line?
		int line = 0;
		if (getBoolean(GO_STATE_CIRCLE_AND_GET_TYPE_FROM_CENTER_CIRCLE_TYPE))
			line = 1;
		int centerY;
		centerY = Util.getCollisionBoxValue(gfx, line, 2);
		
		return mPosY + (centerY<<8);
	}

	public void switchToggled()
	{
		setBoolean(GO_STATE_HIDDEN, !getBoolean(GO_STATE_HIDDEN));
	}

	/**
	 * These are bit flags in mBitmask, so each must be a distinct power of two; bit 512 is used as
	 * a literal above.
	 */
	private static final int GO_STATE_IN_USE = 1;
	private static final int GO_STATE_ENABLE_CIRCLE = 64;
	private static final int GO_STATE_CIRCLE_AND_GET_TYPE_FROM_CENTER_CIRCLE_TYPE = 256;
	private static final int GO_STATE_HIDDEN = 8;
	private static final int GO_STATE_FALLING_PEG = 16;
	private static final int GO_STATE_NOT_LIVING = 32;
	private static final int GO_STATE_ANIM_FINISH = 0x0800;
}
