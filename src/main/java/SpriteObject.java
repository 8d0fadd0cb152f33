import javax.microedition.lcdui.Graphics;

/**
 * Plays one of a set of animations: the selected animation, its time in milliseconds and how
 * often it plays. Timeline offsets (channels 1 and 2) are applied when drawing; colour, scale and
 * rotation are not, since MIDP 2.0 cannot draw them.
 */
public class SpriteObject
{
	private Animation[] mAnimations;
	private Animation mAnimation;
	// The play count that setAnimation's 0 stands for: true repeats forever, false plays once.
	private boolean mIsLooping;
	// How often the current animation plays before it is finished; negative repeats forever.
	private int mLoops;
	// Milliseconds since the current animation started, over all of its plays.
	private long mTime;

	public SpriteObject(Animation[] aAnimations, boolean aIsLooping)
	{
		mAnimations = aAnimations;
		mIsLooping = aIsLooping;
		setAnimation(0, 0, false);
	}

	/**
	 * Selects animation aAnimation (an index into the loaded ids) from its start. aLoops is the
	 * play count: negative repeats forever, 0 takes the constructor's choice. Both values of
	 * aFlag restart the animation.
	 */
	public void setAnimation(int aAnimation, int aLoops, boolean aFlag)
	{
		mAnimation = mAnimations[aAnimation];
		mLoops = aLoops != 0 ? aLoops : (mIsLooping ? -1 : 1);
		mTime = 0;
	}

	/**
	 * Moves the time to the start of frame aFrame of the current animation.
	 */
	public void setAnimationFrame(int aFrame)
	{
		mTime = mAnimation.getFrameStartTime(aFrame);
	}

	public void logicUpdate(int aDelta)
	{
		mTime += aDelta;
	}

	public boolean isFinishedAnimation()
	{
		return mLoops > 0 && mTime >= (long) mLoops * mAnimation.getDuration();
	}

	/**
	 * The time within the current play; a finished animation holds its last frame.
	 */
	private int getTime()
	{
		int duration = mAnimation.getDuration();
		if (isFinishedAnimation())
		{
			return duration - 1;
		}
		return (int) (mTime % duration);
	}

	/**
	 * Draws the current frame with the animation's anchor at (x, y).
	 */
	public void draw(Graphics g, int x, int y)
	{
		int time = getTime();
		if (mAnimation.hasTimeline())
		{
			x += mAnimation.getTimelineValue(1, time, mLoops < 0);
			y += mAnimation.getTimelineValue(2, time, mLoops < 0);
		}
		mAnimation.doDraw(g, x, y, time);
	}

	public int getWidth()
	{
		return mAnimation.getWidth();
	}

	public int getHeight()
	{
		return mAnimation.getHeight();
	}

	// The distance from the left of the box to the anchor.
	public int getPivotX()
	{
		return mAnimation.getWithoutTimelineX();
	}

	public int getPivotY()
	{
		return mAnimation.getWithoutTimelineY();
	}

	public int getFrameCount()
	{
		return mAnimation.getFrameCount();
	}

	public int getAnimationLength()
	{
		return mAnimation.getDuration();
	}

	public int getCurrentFrameIndex()
	{
		return mAnimation.getFrameInTime(getTime());
	}

	public Animation getCurrentAnimationData()
	{
		return mAnimation;
	}

	/**
	 * The boxes of the current frame; empty when it has none.
	 */
	public CollisionBox[] getCollisionBoxes()
	{
		return mAnimation.getFrame(getCurrentFrameIndex()).getCollisionBoxes();
	}

	/**
	 * Box aIndex of the current frame, or null when the frame has fewer boxes.
	 */
	public CollisionBox getCollisionBox(int aIndex)
	{
		CollisionBox[] boxes = getCollisionBoxes();
		return aIndex < boxes.length ? boxes[aIndex] : null;
	}

	/**
	 * Releases the animations once; CutScene calls it twice for a background shared by two
	 * scenes.
	 */
	public void freeResources()
	{
		if (mAnimations != null)
		{
			for (int i = 0; i < mAnimations.length; i++)
			{
				mAnimations[i].freeResources();
			}
			mAnimations = null;
		}
	}

	/**
	 * The rotation every later draw would use, 65536 per turn; not drawn (MIDP 2.0 has no
	 * arbitrary rotation).
	 */
	public static void setRotation(int aAngle)
	{
	}

	/**
	 * Smooth scaling and rotation; there is none to switch.
	 */
	public static void setFiltering(boolean aEnabled)
	{
	}
}
