/*
 * Plays a sequence of scenes, each made of sprite animations anchored to a screen edge or the
 * centre, optionally followed by a textbox the player must dismiss. A caller builds it from a
 * per-scene resource table and calls load(0) to create the sprites and textboxes. It then drives
 * it with keyEventOccurred, logicUpdate and draw until isCutSceneFinished returns true, and
 * releases the sprites with freeResources. Key events only set request flags; logicUpdate consumes
 * them, stepping a state machine from start through animation, then textbox or pause, to the next
 * scene or to finish. changeState clears those flags and resets the soft keys on every transition
 * except into pause.
 */
import javax.microedition.lcdui.Graphics;

public class CutScene
{
	// media resources etc
	private int[][]								mResourceIDs;		// Scene resources, one element per scene
	
	// status
	private int									mSceneIndex;		// current scene index
	private final int							STATE_START			= 0;
	private final int							STATE_TEXTBOX		= 1;
	private final int							STATE_ANIMATION		= 2;
	private final int							STATE_PAUSE			= 3;
	private final int							STATE_FINISH		= 4;
	
	/**
	 * Begins as STATE_START because an int field defaults to 0, so the first logicUpdate starts
	 * scene 0.
	 */
	private int									mState;				// current state
	
	// active object
	SpriteObject[][]							mAnimations;		// [sceneNum][animationNum]
	MenuObject[]								mTextBoxes;			// [sceneNum]
	/**
	 * Set by key events and read by logicUpdate; changeState clears both so a press never carries
	 * over into the next state.
	 */
	boolean										mActionRequested	= false;
	boolean										mSkipRequested		= false;
	
	/**
	 * Sum of the background animation lengths of all scenes, computed in load.
	 */
	int											mCutSceneTime;
	
	public CutScene(int[][] resourceIDs)
	{
		// Each row holds the background RID at [0], the textbox text RID at [1] (-1 for none) and
		// overlay RIDs from [2]; a null table makes load finish at once.
		mResourceIDs = resourceIDs;
	}
	
	// alignment codes:
	public static int getAnimationAlignment(int RID)
	{
		int alignment = Graphics.HCENTER | Graphics.VCENTER;
		
		switch (RID)
		{
			case (196779):
			case (196792):
			case (196796):
				alignment = Graphics.BOTTOM | Graphics.LEFT;
				break;
			
			case (196777):
			case (196778):
			case (196780):
			case (196781):
			case (196782):
			case (196783):
			case (196784):
			case (196785):
			case (196786):
			case (196787):
			case (196789):
			case (196790):
			case (196791):
			case (196793):
			case (196794):
				alignment = Graphics.BOTTOM | Graphics.RIGHT;
				break;
			
			default:
				alignment = Graphics.HCENTER | Graphics.VCENTER;
				break;
		}
		
		return alignment;
	}
	
	public void keyEventOccurred(int keyCode, int type)
	{
		boolean action = false;
		
		// An action is either a key press with game action 53 or type 3 with code 1; type 3 with
		// code 14 is the skip key that changeState registers through setSoftKey(14, 3).
		if ((0 == type && Toolkit.getToolkitGameAction(keyCode) == 53) || (3 == type && 1 == keyCode))
			action = true;
		
		// pass skip request to the continue game flow
		if (type == 3 && keyCode == 14)
			mSkipRequested = true;
		
		switch (mState)
		{
			case STATE_START:
			case STATE_ANIMATION:
				break;
			
			case STATE_PAUSE:
				if (action)
					mActionRequested = action;
				break;
			
			case STATE_FINISH:
				break;
			
			case STATE_TEXTBOX:
				if (action)
					mActionRequested = action;
				
				// While a textbox is shown it also receives every raw key event.
				mTextBoxes[mSceneIndex].keyEventOccurred(keyCode, type);
				break;
		}
	}
	
	// lay scene resources out:
	private int getAnimationsCount(int sceneIndex)
	{
		// Slot [1] holds text, not an animation, so a row of length 4 gives 3 animations.
		return (mResourceIDs[sceneIndex].length - 1);
	}
	
	private int getAnimationAlignment(int sceneIndex, int index)
	{
		return getAnimationAlignment(getAnimationRID(sceneIndex, index));
	}
	
	private int getAnimationRID(int sceneIndex, int index)
	{
		// Index 0 maps to slot 0 and index n > 0 to slot n + 1, skipping the text RID; index 1
		// reads slot 2.
		if (index == 0)
			return (mResourceIDs[sceneIndex][0]);
		else
			return (mResourceIDs[sceneIndex][1 + index]);
	}
	
	private int getAlignmentX(int sceneIndex, int animIndex)
	{
		int x = 0;
		
		int width = Toolkit.getScreenWidth();
		
		int alignment = getAnimationAlignment(sceneIndex, animIndex);
		
		// HCENTER anchors at mid-screen and RIGHT at the last column, so width 240 gives 120 or
		// 239; LEFT keeps 0.
		if ((alignment & Graphics.HCENTER) != 0)
		{
			x = width / 2;
		}
		
		if ((alignment & Graphics.RIGHT) != 0)
		{
			x = width - 1;
		}
		
		return x;
	}
	
	private int getAlignmentY(int sceneIndex, int animIndex)
	{
		int y = 0;
		
		int height = Toolkit.getScreenHeight();
		
		int alignment = getAnimationAlignment(sceneIndex, animIndex);
		
		// Same rule vertically: with height 320, VCENTER gives 160, BOTTOM gives 319 and top stays
		// 0.
		if ((alignment & Graphics.VCENTER) != 0)
		{
			y = height / 2;
		}
		
		if ((alignment & Graphics.BOTTOM) != 0)
		{
			y = height - 1;
		}
		
		return y;
	}
	
	private void drawScene(Graphics g, int sceneIndex)
	{
		int animCount = getAnimationsCount(sceneIndex);
		
		for (int i = 0; i < animCount; ++i)
		{
			mAnimations[sceneIndex][i].draw(g, getAlignmentX(sceneIndex, i), getAlignmentY(sceneIndex, i));
		}
	}
	
	private void updateScene(int time, int sceneIndex)
	{
		int animCount = getAnimationsCount(sceneIndex);
		
		for (int i = 0; i < animCount; ++i)
		{
			mAnimations[sceneIndex][i].logicUpdate(time);
		}
	}
	
	private void startScene(int sceneIndex)
	{
	}
	
	private boolean isSceneAnimationsFinished()
	{
		if (mResourceIDs[mSceneIndex][0] == -1) // no animations
			return true;
		
		// single background animation - check for last frame
		if (mAnimations[mSceneIndex].length == 1 && mAnimations[mSceneIndex][0].getFrameCount() == mAnimations[mSceneIndex][0].getCurrentFrameIndex())
			return true;
		
		// With several animations the scene ends as soon as any single one reports it has
		// finished.
		int animCount = getAnimationsCount(mSceneIndex);
		
		for (int i = 0; i < animCount; ++i)
		{
			if (mAnimations[mSceneIndex][i].isFinishedAnimation()) // the first finished one ends the scene
				return true;
		}
		
		return false;
	}
	
	/**
	 * Stage = 0 or 1
	 * @param stage
	 */
	public void load(int stage)
	{
		// for the "no-media" case:
		if (null == mResourceIDs)
		{
			// just end the cut scene
			mState = STATE_FINISH;
			// Stage stays untouched, so isCutSceneFinished is already true.
			return;
		}
		
		switch (stage)
		{
			case 0:
				
				SpriteObject sprite = null;
				int RID = -1;
				
				// One sprite row and one textbox slot per scene; textbox slots stay null where no
				// text or no collision box exists.
				mAnimations = new SpriteObject[mResourceIDs.length][];
				mTextBoxes = new MenuObject[mResourceIDs.length];
				CollisionBox[] tBoxes = null;
				
				int animCount = 0;
				
				mCutSceneTime = 0;
				
				for (int i = 0; i < mResourceIDs.length; ++i)
				{
					animCount = getAnimationsCount(i);
					mAnimations[i] = new SpriteObject[animCount]; // 0-th is background, following are overlays
					
					for (int j = 0; j < animCount; ++j)
					{
						// A background whose RID matches the previous scene's is not reloaded; the
						// same sprite object is shared so its animation continues across scenes.
						if (0 != j || 0 == i || getAnimationRID(i, j) != getAnimationRID(i - 1, j))
						{
							System.out.println("\t\tnon-looping animation detected - " + getAnimationRID(i, j) + " in scene " + i);
							// ordinary animation - load it
							sprite = new SpriteObject(DavinciUtilities.loadAnimation(getAnimationRID(i, j)), false);
							mAnimations[i][j] = sprite;
						}
						else
						// continue looping background animation:
						{
							System.out.println("\t\t\tLooping animation detected - " + getAnimationRID(i, j) + " vs " + getAnimationRID(i - 1, j));
							sprite = mAnimations[i - 1][j];
							mAnimations[i][j] = sprite;
						}
					}
					
					// Only the background animation, index 0, counts toward the total time.
					mCutSceneTime += mAnimations[i][0].getAnimationLength();
					
					// load cutscene textbox
					RID = mResourceIDs[i][1];
					
					// look for collision boxes
					if (RID != -1)
					{
						SpriteObject o = null;
						
						for (int j = 0; j < animCount; ++j)
						{
							tBoxes = null;
							o = mAnimations[i][j];
							o.setAnimationFrame(o.getFrameCount() - 1); // look for collision boxes in the last frame...
							
							tBoxes = o.getCollisionBoxes();
							
							o.setAnimationFrame(0); // ...then reset to first frame
							
							if (null != tBoxes && tBoxes.length > 0)
							{
								// The first collision box of the first sprite that has any, read
								// from its last frame, positions the textbox relative to that
								// sprite's anchor.
								mTextBoxes[i] = createTextbox(tBoxes[0], RID, getAlignmentX(i, j), getAlignmentY(i, j));
								break;
							}
						}
					}
				}
				
				break;
			// Stage 1 does no work.
			case 1:
				
				break;
		}
	}
	
	private MenuObject createTextbox(CollisionBox box, int textRID, int alignmentX, int alignmentY)
	{
		// Box coordinates are offsets from the anchor, so anchor (239, 319) with box offset (-100,
		// -60) puts the textbox at (139, 259).
		int x = alignmentX + box.getX();
		int y = alignmentY + box.getY();
		
		int width = box.getWidth();
		int height = box.getHeight();
		
		MenuObject textbox = new MenuObject();
		
		textbox.setScreen(1, 1, 3);
		textbox.setItem(0, 1, Toolkit.getText(textRID), null, -1);
		textbox.setStyle(2);
		
		textbox.setBounds(x, y, width, height);
		
		System.out.println("\t\tCutScene:: textbox created: " + Toolkit.getText(textRID));
		
		return textbox;
	}
	
	public void draw(Graphics g, int progressValue, int progressTotal)
	{
		switch (mState)
		{
			case STATE_START:
				break;
			
			case STATE_PAUSE:
			// animation over - drop the textbox but leave background
			case STATE_ANIMATION:
				
				drawScene(g, mSceneIndex);
				
				break;
			
			case STATE_FINISH:
				break;
			
			// The textbox is drawn after the animations so it stays on top.
			case STATE_TEXTBOX:
				drawScene(g, mSceneIndex);
				
				mTextBoxes[mSceneIndex].doDraw(g);
				break;
		}
	}
	
	void logicUpdate(int time)
	{
		// Skip wins over any other state; changeState also clears the flag.
		if (mSkipRequested)
		{
			changeState(STATE_FINISH);
		}
		
		switch (mState)
		{
			case STATE_START:
				mSceneIndex = 0;
				startScene(mSceneIndex);
				changeState(STATE_ANIMATION);
				break;
			
			case STATE_PAUSE:
			case STATE_TEXTBOX:
				if (mState == STATE_TEXTBOX)
				{
					mTextBoxes[mSceneIndex].logicUpdate(time);
				}
				
				// A pause advances on the very next update without input, while a textbox waits
				// for an action request.
				if (mActionRequested || mState == STATE_PAUSE)
				{
					// The last scene goes to STATE_FINISH instead of advancing, so mSceneIndex
					// never passes the last row.
					if (mSceneIndex < mAnimations.length - 1) // not the last scene
					{
						++mSceneIndex;
						changeState(STATE_ANIMATION);
					}
					else
					{
						changeState(STATE_FINISH);
					}
				}
				
				break;
			
			case STATE_FINISH:
				break;
			
			case STATE_ANIMATION:
				
				if (isSceneAnimationsFinished()) // animation ended
				{
					// Scenes without a textbox go through STATE_PAUSE, which keeps drawing the
					// background for one update.
					if (mTextBoxes[mSceneIndex] != null)
					{
						changeState(STATE_TEXTBOX);
					}
					else
					{
						changeState(STATE_PAUSE);
					}
					
					break;
				}
				
				// Sprites are only advanced while the scene is still running; the finishing update
				// does not advance them.
				updateScene(time, mSceneIndex);
				
				break;
		}
	}
	
	void changeState(int newState)
	{
		switch (newState)
		{
			case STATE_PAUSE:
				break;
			
			case STATE_TEXTBOX:
				
				// In a textbox the soft keys are replaced by the continue key, plus the skip key
				// when another scene follows.
				Toolkit.removeAllSoftKeys();
				Toolkit.setSoftKey(1, 1);
				
				// activate skip softkey if a scene follows
				if (mSceneIndex < mAnimations.length - 1)
				{
					Toolkit.setSoftKey(14, 3);
				}
				break;
			
			// Start, animation and finish states show only the skip key; STATE_PAUSE leaves soft
			// keys as they were.
			default:
				Toolkit.removeAllSoftKeys();
				Toolkit.setSoftKey(14, 3);
				break;
		}
		
		mActionRequested = false;
		mSkipRequested = false;
		
		mState = newState;
		
		// Logs the background RID of the current scene after the transition.
		System.out.println("CutScene::changeState: New state: " + newState + "current RID  " + this.getAnimationRID(this.mSceneIndex, 0));
	}
	
	public boolean isCutSceneFinished()
	{
		return mState == STATE_FINISH;
	}
	
	public void freeResources()
	{
		if (null != mAnimations)
		{
			for (int i = 0; i < mAnimations.length; ++i)
			{
				for (int j = 0; j < mAnimations[i].length; ++j)
				{
					// A background sprite shared by consecutive scenes appears in several rows, so
					// this visits it once per row that holds it.
					mAnimations[i][j].freeResources();
				}
			}
		}
	}
};
