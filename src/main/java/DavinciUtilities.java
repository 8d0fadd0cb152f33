import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the animations of the sprites and keeps the images their frames draw. Each image is
 * counted once per image item of every loaded animation, and dropped when no animation uses it.
 */
public class DavinciUtilities
{
	// Image resource id (Integer) -> Image, loaded on its first draw.
	private static Hashtable smImages = new Hashtable();
	// Image resource id (Integer) -> Integer count of the image items using it.
	private static Hashtable smRefCounters = new Hashtable();

	/**
	 * One animation per id, in the order given.
	 */
	public static Animation[] loadAnimations(int[] aResourceIds)
	{
		Animation[] animations = new Animation[aResourceIds.length];
		for (int i = 0; i < animations.length; i++)
		{
			animations[i] = new Animation(aResourceIds[i], true);
			modRefCounters(animations[i], 1);
		}
		return animations;
	}

	public static Animation[] loadAnimation(int aResourceId)
	{
		return loadAnimations(new int[] { aResourceId });
	}

	/**
	 * Animation calls this for a load that keeps no reference counters: all counters and cached
	 * images are dropped.
	 */
	public static void resetLoading()
	{
		smImages = new Hashtable();
		smRefCounters = new Hashtable();
	}

	/**
	 * Adds aDelta to the counter of every image item of the animation's frames (a shared frame is
	 * counted for each of its slots, both ways). An image whose counter reaches 0 is dropped.
	 */
	public static void modRefCounters(Animation aAnimation, int aDelta)
	{
		for (int i = aAnimation.getFrameCount(); --i >= 0;)
		{
			int[][] items = aAnimation.getFrame(i).getRenderables();
			for (int j = items.length; --j >= 0;)
			{
				if (items[j][0] == 1)
				{
					Integer key = new Integer(items[j][3]);
					Integer count = (Integer) smRefCounters.get(key);
					int n = aDelta + (count == null ? 0 : count.intValue());
					if (n > 0)
					{
						smRefCounters.put(key, new Integer(n));
					}
					else
					{
						smRefCounters.remove(key);
						smImages.remove(key);
					}
				}
			}
		}
	}

	static Image getImage(int aResourceId)
	{
		Integer key = new Integer(aResourceId);
		Image image = (Image) smImages.get(key);
		if (image == null)
		{
			image = Toolkit.getImage(aResourceId);
			smImages.put(key, image);
		}
		return image;
	}
}
