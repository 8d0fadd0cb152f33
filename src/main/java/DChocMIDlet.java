/*
 * Runs the whole application: startApp sets up Toolkit once and starts a thread whose run loop
 * updates the current screen about every 33 ms, while keyEventOccurred and doDraw handle the input
 * and drawing for that screen. mScreen is the one state that decides which subsystem gets each
 * frame's update, keys and drawing; the open, start and enter methods change it and prepare what
 * the new screen needs. Slow work is spread over frames: start-up in updateStartup, and game, map,
 * wardrobe and achievement loading in updateLoading. The licence manager can step in before play,
 * after a game and when demo time ends, with the screen to return to held in mLicenseNext.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the Toolkit canvas, runs the frame loop and the screens that call the game's
 * entry points (main menu, cut scenes, map, game, pause menu, wardrobe, achievements, licence,
 * get more games and language choice).
 */
public class DChocMIDlet extends MIDlet implements Runnable, ApplicationControl
{
	/**
	 * Set by the first startApp; getInstance and openBrowser read it.
	 */
	private static DChocMIDlet		smInstance;
	/**
	 * Static so skipTimer needs no instance; run clears it after zeroing one frame's delta.
	 */
	private static boolean			smTimerSkipped;

	// screens
	public static final int			SCREEN_STARTUP			= 0;
	public static final int			SCREEN_MENU				= 1;
	public static final int			SCREEN_CUTSCENE			= 2;
	public static final int			SCREEN_LOADING			= 3;
	public static final int			SCREEN_MAP				= 4;
	public static final int			SCREEN_GAME				= 5;
	public static final int			SCREEN_PAUSE			= 6;
	public static final int			SCREEN_WARDROBE			= 7;
	public static final int			SCREEN_ACHIEVEMENTS		= 8;
	public static final int			SCREEN_LICENSE			= 9;
	public static final int			SCREEN_GMG				= 10;
	public static final int			SCREEN_LANGUAGE			= 11;

	// main menu items
	private static final int		ITEM_LICENSE			= 0;
	private static final int		ITEM_PLAY				= 1;
	private static final int		ITEM_QUICK_GAME			= 2;
	private static final int		ITEM_ACHIEVEMENTS		= 3;
	private static final int		ITEM_GMG				= 4;
	private static final int		ITEM_LANGUAGE			= 5;
	private static final int		ITEM_EXIT				= 6;
	/**
	 * One text id per item constant; the licence item has -1 because its label comes from the
	 * licence manager.
	 */
	private static final int[]		ITEM_TEXTS				= { -1, 332, 333, 334, 47, 335, 336 };

	// pause menu items
	private static final int[]		PAUSE_TEXTS				= { 337, 338, 339 };

	// menu background ids for VisualEngine.drawMenuBackground
	private static final int		MENU_BACKGROUND_MAIN	= 0;
	private static final int		MENU_BACKGROUND_TITLE	= 4;

	// soft keys the program shows: id, label text, priority (0 and 1 prefer the left side)
	private static final int[][]	SOFT_KEYS				= { { 0, 320, 0 }, { 1, 321, 0 }, { 5, 322, 2 }, { 6, 323, 2 },
		{ 9, 324, 2 }, { 13, 325, 2 }, { 14, 326, 2 }, { 15, 327, 0 }, { 20, 328, 0 }, { 23, 329, 0 }, { 38, 330, 0 },
		{ 39, 331, 0 } };

	// the key code that turns the cheats on, typed on the main menu when property 16 is set
	private static final int[]		CHEAT_CODE				= { '2', '2', '6', '2', '6', '2', '7', '2', '6', '2' };

	/**
	 * Milliseconds per frame, about 30 frames a second; run sleeps away whatever the frame did not
	 * use.
	 */
	private static final int		FRAME_TIME				= 33;
	private static final int		LOADING_STEPS_PER_FRAME	= 5;

	public int						mScreen					= SCREEN_STARTUP;
	private boolean					mRunning;
	private long					mPrevTime;

	public GameEngine				mEngine;
	public ILicenseManager			mLicenseManager;

	private MenuObject				mMenu;
	/**
	 * Maps a shown menu position to its item constant, since hidden items leave gaps.
	 */
	private int[]					mMenuItems;
	private int						mMenuBackground;
	/**
	 * Ring buffer of the last ten key actions; mCheatKeyCount counts every press since the main
	 * menu opened.
	 */
	private int[]					mCheatKeys				= new int[CHEAT_CODE.length];
	private int						mCheatKeyCount;

	private CutScene				mCutScene;
	private int						mCutSceneNext;

	// loading: screen to go to, steps done, step count, kind of steps
	private int						mLoadingNext;
	private int						mLoadingStep;
	private int						mLoadingCount;
	private int						mLoadingKind;
	private static final int		LOAD_GAME				= 0;
	private static final int		LOAD_MAP				= 1;
	private static final int		LOAD_WARDROBE			= 2;
	private static final int		LOAD_ACHIEVEMENTS		= 3;

	// where the licence screen goes when it returns 4
	private int						mLicenseNext;

	public static DChocMIDlet getInstance()
	{
		return smInstance;
	}

	protected void startApp()
	{
		// Runs on every start, so the first delta after a resume does not contain the paused time.
		resetTimer();
		// startApp is called again after a pause; only the first call builds state and starts the
		// loop thread.
		if( smInstance == null )
		{
			smInstance = this;
			Toolkit.setApp( this );
			// Strings are loaded before the soft keys, whose labels are the text ids 320 to 331.
			Toolkit.loadStrings();
			createSoftKeys();
			Toolkit.showGameCanvas( true );
			mRunning = true;
			new Thread( this ).start();
		}
	}

	protected void pauseApp()
	{
		if( mScreen == SCREEN_GAME )
		{
			// Only a running game is paused; every other screen resumes as it was.
			openPauseMenu();
		}
	}

	protected void destroyApp( boolean unconditional )
	{
		// Clearing mRunning ends the run loop after its current frame.
		mRunning = false;
		notifyDestroyed();
	}

	/**
	 * Restarts the frame clock, so the next delta does not include load or pause time.
	 */
	public void resetTimer()
	{
		mPrevTime = System.currentTimeMillis();
	}

	/**
	 * The current frame's elapsed time is not counted (slow I/O happened).
	 */
	public static void skipTimer()
	{
		smTimerSkipped = true;
	}

	public static boolean openBrowser( String url )
	{
		try
		{
			smInstance.platformRequest( url );
			return true;
		}
		catch( Exception e )
		{
			// Any exception from platformRequest is reported as false.
			return false;
		}
	}

	/**
	 * Event 5 comes from the licence manager when the demo time is over: the game pauses and the
	 * licence screen shows.
	 */
	public void appEventOccurred( int event )
	{
		if( event == 5 )
		{
			// During a game the licence screen returns to the pause menu instead of straight into
			// play.
			showLicense( mScreen == SCREEN_GAME ? SCREEN_PAUSE : mScreen );
		}
	}

	public IMenu getNewMenuObject()
	{
		return new MenuObject();
	}

	public void setLanguage( int language )
	{
		Toolkit.setLanguage( language );
		// Soft keys are rebuilt because their labels are texts of the new language.
		createSoftKeys();
		openMainMenu();
	}

	private static void createSoftKeys()
	{
		for( int i = 0 ; i < SOFT_KEYS.length ; i++ )
		{
			Toolkit.createSoftKey( SOFT_KEYS[i][0] , SOFT_KEYS[i][1] , null , SOFT_KEYS[i][2] );
		}
	}

	public void run()
	{
		while( mRunning )
		{
			long frameStart = System.currentTimeMillis();
			// The delta runs from one frame start to the next, so it includes the previous sleep.
			int delta = (int) ( frameStart - mPrevTime );
			mPrevTime = frameStart;
			if( smTimerSkipped )
			{
				smTimerSkipped = false;
				delta = 0;
			}
			try
			{
				Toolkit.flushInputQueues();
				// While paused, logic stops but the HUD is still drawn.
				if( !HeapReaderAndApplicationPauser.isPaused() )
				{
					logicUpdate( delta );
				}
				// destroyApp may have run inside logicUpdate; drawing is skipped then.
				if( mRunning )
				{
					Toolkit.drawHud();
				}
			}
			catch( Throwable t )
			{
				// An exception spoils only the current frame; the loop goes on.
				t.printStackTrace();
			}
			// A frame that took 10 ms sleeps 23 ms; one that took 30 ms still sleeps the 5 ms
			// minimum.
			long sleep = FRAME_TIME - ( System.currentTimeMillis() - frameStart );
			try
			{
				Thread.sleep( sleep > 5 ? sleep : 5 );
			}
			catch( InterruptedException e )
			{
			}
		}
	}

	// ----------------------------------------------------------------------------------------------
	// screens
	// ----------------------------------------------------------------------------------------------

	private void logicUpdate( int delta )
	{
		switch( mScreen )
		{
			case SCREEN_STARTUP:
				updateStartup();
				break;

			case SCREEN_MENU:
			case SCREEN_PAUSE:
			case SCREEN_LANGUAGE:
				// The pause menu sits over the game picture, so the menu background is not updated
				// there.
				if( mScreen != SCREEN_PAUSE )
				{
					GameEngine.updateMenuBackground( false , 0 , 0 );
				}
				int[] result = mMenu.logicUpdate( delta );
				if( result != null )
				{
					menuAction( result );
				}
				break;

			case SCREEN_CUTSCENE:
				mCutScene.logicUpdate( delta );
				if( mCutScene.isCutSceneFinished() )
				{
					// Resources are freed before the next screen starts, because that screen may
					// load its own.
					mCutScene.freeResources();
					mCutScene = null;
					cutSceneFinished( mCutSceneNext );
				}
				break;

			case SCREEN_LOADING:
				updateLoading();
				break;

			case SCREEN_MAP:
				// 1 starts the chosen level, 2 returns to the main menu, 3 opens the wardrobe.
				switch( GameEngine.updateLevelSelection( delta ) )
				{
					case 1:
						startLevel();
						break;
					case 2:
						openMainMenu();
						break;
					case 3:
						// The wardrobe's cut scene plays once; the flag is saved so it is not
						// shown again after a restart.
						if( !GameEngine.smWardrobeIntroShown )
						{
							GameEngine.smWardrobeIntroShown = true;
							GameEngine.saveGame();
							playCutScene( Tuner.DATA_CUTSCENE_WARDROBE , SCREEN_WARDROBE );
						}
						else
						{
							startLoading( LOAD_WARDROBE , 6 , SCREEN_WARDROBE );
						}
						break;
				}
				break;

			case SCREEN_GAME:
				updateGame( delta );
				break;

			case SCREEN_WARDROBE:
				if( GameEngine.updateWardrobe( delta ) == 4 )
				{
					GameEngine.startLevelSelection();
					mScreen = SCREEN_MAP;
				}
				break;

			case SCREEN_ACHIEVEMENTS:
				GameEngine.updateMenuBackground( false , 0 , 0 );
				if( GameEngine.updateAchievementsScreen( delta ) == 3 )
				{
					openMainMenu();
				}
				break;

			case SCREEN_LICENSE:
				int license = mLicenseManager.logicUpdate( delta );
				// Both 2 and 4 leave the licence screen for the screen stored by showLicense.
				if( license == 2 || license == 4 )
				{
					mScreen = mLicenseNext;
					enterScreen();
				}
				break;

			case SCREEN_GMG:
				if( GetMoreGamesMultiLink.logicUpdate( delta ) != 0 )
				{
					openMainMenu();
				}
				break;
		}
	}

	/**
	 * Start-up over several frames: the engine, the fonts, the licence manager, the saved progress,
	 * the menu sprites, then the main menu.
	 */
	private void updateStartup()
	{
		// Post-increment: step 0 matches no case, so the first frame only draws the loading
		// screen, whose bar doDraw sets from mLoadingStep out of 7.
		switch( mLoadingStep++ )
		{
			case 1:
				mEngine = new GameEngine();
				break;
			case 2:
				GameEngine.setImageFonts( new ImageFont( Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN , Font.SIZE_SMALL ) , 0 , -1 ) ,
					new ImageFont( Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD , Font.SIZE_SMALL ) , 0xFFFFFF , 0 ) ,
					new ImageFont( Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD , Font.SIZE_MEDIUM ) , 0xFFFF00 , 0 ) ,
					new ImageFont( Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN , Font.SIZE_SMALL ) , 0xFFFFFF , -1 ) );
				break;
			case 3:
				mLicenseManager = new FreeTrial();
				String demoTime = Toolkit.getToolkitProperty( 11 );
				// Property 11 is the demo time in seconds, turned into milliseconds; without it 0
				// is passed.
				mEngine.setLicenseManager( mLicenseManager , mLicenseManager.getLicenseMode() == 4 ,
					demoTime == null ? 0 : Integer.parseInt( demoTime ) * 1000 );
				break;
			case 4:
				GameEngine.loadGame();
				break;
			case 5:
				VisualEngine.loadMenuSprites();
				MenuObject.smScrollLeftAnimations = VisualEngine.loadSpriteObject( new int[] { 196639 , 196640 } );
				MenuObject.smScrollRightAnimations = VisualEngine.loadSpriteObject( new int[] { 196641 , 196642 } );
				break;
			case 6:
				// openMainMenu changes mScreen, so updateStartup is not called again.
				openMainMenu();
				break;
		}
	}

	private void updateGame( int delta )
	{
		// updateTimer can raise event 5, which switches to the licence screen before the engine
		// runs.
		mLicenseManager.updateTimer( delta );
		if( mScreen != SCREEN_GAME )
		{
			// the licence manager ended the demo time
			return;
		}
		// 1 opens the pause menu, 2 finishes the level, 3 leaves the game.
		switch( mEngine.logicUpdate( 0 ) )
		{
			case 1:
				openPauseMenu();
				break;
			case 2:
				int level = GameEngine.smCurrentLevel;
				// Tuner keeps two cut scenes per level: index level * 2 plays before it and level
				// * 2 + 1 after, so level 3 uses rows 6 and 7.
				int[][] cutScene = Tuner.DATA_CUTSCENE_LEVELS[level * 2 + 1];
				// Finishing level 49 records that the outro was shown.
				if( level == 49 )
				{
					GameEngine.smOutroShown = true;
					GameEngine.saveGame();
				}
				if( cutScene != null && cutScene.length > 0 )
				{
					playCutScene( cutScene , SCREEN_MAP );
				}
				else
				{
					openMap();
				}
				break;
			case 3:
				leaveGame();
				break;
		}
	}

	/**
	 * The game ends: the licence manager may show its end screen, then the map, or the main menu
	 * after a quick game.
	 */
	private void leaveGame()
	{
		int next = GameEngine.smQuickGame ? SCREEN_MENU : SCREEN_MAP;
		// A true result means the licence manager has a screen to show first.
		if( mLicenseManager.setState( 4 ) )
		{
			showLicense( next );
		}
		else
		{
			mScreen = next;
			enterScreen();
		}
	}

	private void showLicense( int next )
	{
		mLicenseNext = next;
		mScreen = SCREEN_LICENSE;
	}

	/**
	 * Enters a screen that is reached after a cut scene or the licence screen (the game there is
	 * a quick game, the cut scene the intro).
	 */
	private void enterScreen()
	{
		switch( mScreen )
		{
			case SCREEN_MENU:
				openMainMenu();
				break;
			case SCREEN_MAP:
				openMap();
				break;
			case SCREEN_GAME:
				enterGame();
				break;
			case SCREEN_CUTSCENE:
				// The cut scene reached from here is the intro, which startPlaying plays.
				startPlaying( SCREEN_CUTSCENE );
				break;
			case SCREEN_PAUSE:
				openPauseMenu();
				break;
			case SCREEN_WARDROBE:
				// The wardrobe is entered after its cut scene, so its six loading steps run now.
				startLoading( LOAD_WARDROBE , 6 , SCREEN_WARDROBE );
				break;
		}
	}

	private void cutSceneFinished( int next )
	{
		if( next == SCREEN_GAME )
		{
			enterGame();
		}
		else
		{
			mScreen = next;
			enterScreen();
		}
	}

	private void playCutScene( int[][] rows , int next )
	{
		mCutScene = new CutScene( rows );
		// The first two parts are loaded before the screen switches.
		mCutScene.load( 0 );
		mCutScene.load( 1 );
		mCutSceneNext = next;
		mScreen = SCREEN_CUTSCENE;
	}

	private void openMap()
	{
		GameEngine.smQuickGame = false;
		startLoading( LOAD_MAP , 8 , SCREEN_MAP );
	}

	/**
	 * The level chosen on the map: its cut scene first where Tuner has one.
	 */
	private void startLevel()
	{
		GameEngine.smQuickGame = false;
		if( GameEngine.isPreGameCutScene() )
		{
			playCutScene( Tuner.DATA_CUTSCENE_LEVELS[GameEngine.smCurrentLevel * 2] , SCREEN_GAME );
		}
		else
		{
			enterGame();
		}
	}

	private void enterGame()
	{
		// Cleared so the next openMainMenu resets the menu logic.
		GameEngine.smBackgroundIsDrawn = false;
		if( GameEngine.smQuickGame )
		{
			// A quick game uses background 1; campaign levels use one background per ten levels,
			// so level 23 uses 2.
			VisualEngine.smLevelBackground = 1;
			GameEngine.startQuickGame();
		}
		else
		{
			VisualEngine.smLevelBackground = GameEngine.smCurrentLevel / 10;
			mEngine.startGame();
		}
		// The step count is asked for after the start call, which sets up the level to load.
		startLoading( LOAD_GAME , mEngine.getLoadingCount() , SCREEN_GAME );
	}

	/**
	 * Back into the game after the pause menu: the engine asks for no loading steps.
	 */
	private void resumeGame()
	{
		mEngine.getLoadingCount();
		mScreen = SCREEN_GAME;
	}

	private void startLoading( int kind , int count , int next )
	{
		mLoadingKind = kind;
		mLoadingCount = count;
		mLoadingStep = 0;
		mLoadingNext = next;
		mScreen = SCREEN_LOADING;
	}

	private void updateLoading()
	{
		// At most five steps per frame: eight steps take two frames, 5 and then 3.
		for( int i = 0 ; i < LOADING_STEPS_PER_FRAME && mLoadingStep < mLoadingCount ; i++ , mLoadingStep++ )
		{
			switch( mLoadingKind )
			{
				case LOAD_GAME:
					mEngine.load( mLoadingStep );
					break;
				case LOAD_MAP:
					GameEngine.loadLevelSelection( mLoadingStep );
					break;
				case LOAD_WARDROBE:
					// Wardrobe loading continues loadLevelSelection after the map's eight steps:
					// six steps call 8 to 13.
					GameEngine.loadLevelSelection( 8 + mLoadingStep );
					break;
				case LOAD_ACHIEVEMENTS:
					GameEngine.loadAchievementScreen( mLoadingStep );
					break;
			}
		}
		if( mLoadingStep >= mLoadingCount )
		{
			if( mLoadingKind != LOAD_GAME )
			{
				// Every kind except the game ends by starting the level selection.
				GameEngine.startLevelSelection();
			}
			// The screen changes only after the last step, so drawing meanwhile stays on the
			// loading bar.
			mScreen = mLoadingNext;
			// restarts the engine's clock and this frame clock together
			GameEngine.resetTimer();
		}
	}

	// ----------------------------------------------------------------------------------------------
	// menus
	// ----------------------------------------------------------------------------------------------

	private MenuObject createMenu( int titleId , String[] texts , int backSoftKey )
	{
		MenuObject menu = new MenuObject();
		menu.setScreen( 1 , texts.length , 0 );
		menu.setTitleBar( Toolkit.getText( titleId ) , null , 1 );
		for( int i = 0 ; i < texts.length ; i++ )
		{
			menu.setItem( i , 2 , texts[i] , null , 0 );
		}
		// Soft key 0 goes to the left slot and the back key to slot 1.
		menu.setSoftkey( 0 , 0 );
		menu.setSoftkey( backSoftKey , 1 );
		// The menu is three quarters of the screen wide; doDraw places it at width / 8, which
		// centres it.
		menu.setSize( Toolkit.getScreenWidth() * 3 / 4 , ( Toolkit.getScreenHeight() - Toolkit.getSoftKeyAreaHeight() ) / 2 );
		menu.setVisible();
		return menu;
	}

	private void openMainMenu()
	{
		GameEngine.smQuickGame = false;
		if( !GameEngine.smBackgroundIsDrawn )
		{
			GameEngine.smBackgroundIsDrawn = true;
			// Menu logic is reset only on the first main menu after a game or at start-up.
			GameEngine.resetMenuLogic();
		}
		// the licence item, the links and the language choice show only where they lead somewhere
		String license = mLicenseManager.getLicenseManagerMenuItemLabel();
		int count = 0;
		int[] items = new int[ITEM_TEXTS.length];
		String[] texts = new String[ITEM_TEXTS.length];
		for( int i = 0 ; i < ITEM_TEXTS.length ; i++ )
		{
			// The licence item needs a label from the manager, the links item needs property 5,
			// and the language item needs more than one language.
			if( ( i != ITEM_LICENSE || license != null )
				&& ( i != ITEM_GMG || Toolkit.getToolkitProperty( 5 ) != null )
				&& ( i != ITEM_LANGUAGE || Toolkit.getLanguageCount() > 1 ) )
			{
				texts[count] = i == ITEM_LICENSE ? license : Toolkit.getText( ITEM_TEXTS[i] );
				items[count++] = i;
			}
		}
		mMenuItems = items;
		String[] shown = new String[count];
		System.arraycopy( texts , 0 , shown , 0 , count );
		mMenu = createMenu( 341 , shown , 6 );
		mMenuBackground = MENU_BACKGROUND_MAIN;
		// The cheat code has to be typed anew each time the menu opens.
		mCheatKeyCount = 0;
		mScreen = SCREEN_MENU;
	}

	private void openPauseMenu()
	{
		String[] texts = new String[PAUSE_TEXTS.length];
		for( int i = 0 ; i < texts.length ; i++ )
		{
			texts[i] = Toolkit.getText( PAUSE_TEXTS[i] );
		}
		mMenu = createMenu( 340 , texts , 5 );
		mScreen = SCREEN_PAUSE;
	}

	private void openLanguageMenu()
	{
		String[] names = new String[Toolkit.getLanguageCount()];
		for( int i = 0 ; i < names.length ; i++ )
		{
			names[i] = Toolkit.getLanguageName( i );
		}
		mMenu = createMenu( 335 , names , 5 );
		mMenuBackground = MENU_BACKGROUND_TITLE;
		mScreen = SCREEN_LANGUAGE;
	}

	private void menuAction( int[] result )
	{
		// Result {0, non-zero} is the back soft key; {1, n} is item n chosen.
		boolean back = result[0] == 0 && result[1] != 0;
		switch( mScreen )
		{
			case SCREEN_MENU:
				if( back )
				{
					destroyApp( false );
				}
				else if( result[0] == 1 )
				{
					// Positions skip hidden items, so mMenuItems turns the position into the item
					// constant.
					mainMenuAction( mMenuItems[result[1]] );
				}
				break;

			case SCREEN_PAUSE:
				// Back and item 0 continue, item 1 restarts the level, and any other item leaves
				// the game.
				if( back || result[0] == 1 && result[1] == 0 )
				{
					GameEngine.continueGame();
					resumeGame();
				}
				else if( result[0] == 1 && result[1] == 1 )
				{
					GameEngine.restartLevel();
					resumeGame();
				}
				else if( result[0] == 1 )
				{
					leaveGame();
				}
				break;

			case SCREEN_LANGUAGE:
				if( back )
				{
					openMainMenu();
				}
				else if( result[0] == 1 )
				{
					// Language names are listed by index, so the chosen position is the language
					// number.
					setLanguage( result[1] );
				}
				break;
		}
	}

	private void mainMenuAction( int item )
	{
		switch( item )
		{
			case ITEM_LICENSE:
				mLicenseManager.setState( 4 );
				showLicense( SCREEN_MENU );
				break;
			case ITEM_PLAY:
			case ITEM_QUICK_GAME:
				int next = SCREEN_MAP;
				if( item == ITEM_QUICK_GAME )
				{
					GameEngine.smQuickGame = true;
					next = SCREEN_GAME;
				}
				else if( !GameEngine.smIntroShown )
				{
					next = SCREEN_CUTSCENE;
				}
				// setState(2) returns true when the licence screen must show before play.
				if( mLicenseManager.setState( 2 ) )
				{
					showLicense( next );
				}
				else
				{
					startPlaying( next );
				}
				break;
			case ITEM_ACHIEVEMENTS:
				mMenuBackground = MENU_BACKGROUND_TITLE;
				startLoading( LOAD_ACHIEVEMENTS , GameEngine.getAchievementLoadingStepCount() , SCREEN_ACHIEVEMENTS );
				break;
			case ITEM_GMG:
				GetMoreGamesMultiLink.initMenus();
				mScreen = SCREEN_GMG;
				break;
			case ITEM_LANGUAGE:
				openLanguageMenu();
				break;
			case ITEM_EXIT:
				destroyApp( false );
				break;
		}
	}

	/**
	 * Play goes to the map, after the intro the first time; quick game goes into the game.
	 */
	private void startPlaying( int next )
	{
		if( next == SCREEN_CUTSCENE )
		{
			GameEngine.smIntroShown = true;
			GameEngine.saveGame();
			playCutScene( Tuner.DATA_CUTSCENE_INTRO , SCREEN_MAP );
		}
		else if( next == SCREEN_GAME )
		{
			enterGame();
		}
		else
		{
			openMap();
		}
	}

	// ----------------------------------------------------------------------------------------------
	// input and drawing, called by Toolkit
	// ----------------------------------------------------------------------------------------------

	void keyEventOccurred( int keyCode , int type )
	{
		switch( mScreen )
		{
			case SCREEN_MENU:
				checkCheatCode( keyCode , type );
				mMenu.keyEventOccurred( keyCode , type );
				break;
			case SCREEN_PAUSE:
			case SCREEN_LANGUAGE:
				mMenu.keyEventOccurred( keyCode , type );
				break;
			case SCREEN_CUTSCENE:
				mCutScene.keyEventOccurred( keyCode , type );
				break;
			case SCREEN_MAP:
			case SCREEN_GAME:
			case SCREEN_WARDROBE:
			case SCREEN_ACHIEVEMENTS:
				mEngine.keyEventOccurred( keyCode , type );
				break;
			case SCREEN_LICENSE:
				mLicenseManager.keyEventOccurred( keyCode , type );
				break;
			case SCREEN_GMG:
				GetMoreGamesMultiLink.keyEventOccurred( keyCode , type );
				break;
		}
	}

	/**
	 * With property 16 set, the last ten key presses on the main menu are compared with the cheat
	 * code.
	 */
	private void checkCheatCode( int keyCode , int type )
	{
		if( type == 0 && Toolkit.getToolkitProperty( 16 ) != null )
		{
			// Stores the game action of the key in the ring buffer slot count modulo ten.
			mCheatKeys[mCheatKeyCount++ % CHEAT_CODE.length] = Toolkit.getToolkitGameAction( keyCode );
			// No match is possible before ten presses.
			boolean match = mCheatKeyCount >= CHEAT_CODE.length;
			for( int i = 0 ; i < CHEAT_CODE.length && match ; i++ )
			{
				// (count + i) % 10 walks from the oldest press to the newest: after 12 presses the
				// oldest sits in slot 2.
				match = mCheatKeys[( mCheatKeyCount + i ) % CHEAT_CODE.length] == CHEAT_CODE[i];
			}
			if( match )
			{
				mEngine.enableCheats();
			}
		}
	}

	void doDraw( Graphics g )
	{
		int width = Toolkit.getScreenWidth();
		int height = Toolkit.getScreenHeight();
		switch( mScreen )
		{
			case SCREEN_STARTUP:
				// Start-up progress: step 7 would be 100 percent.
				VisualEngine.drawLoadingScreen( g , mLoadingStep * 100 / 7 , true );
				break;

			case SCREEN_MENU:
			case SCREEN_LANGUAGE:
				VisualEngine.drawMenuBackground( g , mMenuBackground , Toolkit.getSoftKeyAreaHeight() * 2 );
				mMenu.doDraw( g , width / 8 , height / 3 );
				break;

			case SCREEN_PAUSE:
				// The game is drawn under the pause menu.
				mEngine.doDraw( g , 40 );
				mMenu.doDraw( g , width / 8 , height / 3 );
				break;

			case SCREEN_CUTSCENE:
				g.setColor( 0 );
				g.fillRect( 0 , 0 , width , height );
				mCutScene.draw( g , 0 , 0 );
				break;

			case SCREEN_LOADING:
				// A loading run with no steps shows a full bar and avoids dividing by zero.
				VisualEngine.drawLoadingScreen( g , mLoadingCount == 0 ? 100 : mLoadingStep * 100 / mLoadingCount , false );
				break;

			case SCREEN_MAP:
				GameEngine.drawLevelSelection( g );
				break;

			case SCREEN_GAME:
				if( GameEngine.smDrawBlankScreen )
				{
					// When the engine asks for it, the screen is blanked before the engine draws.
					g.setColor( 0 );
					g.fillRect( 0 , 0 , width , height );
				}
				mEngine.doDraw( g , 0 );
				break;

			case SCREEN_WARDROBE:
				GameEngine.drawLevelSelection( g );
				VisualEngine.drawWardrobe( g );
				break;

			case SCREEN_ACHIEVEMENTS:
				VisualEngine.drawMenuBackground( g , MENU_BACKGROUND_TITLE , Toolkit.getSoftKeyAreaHeight() * 2 );
				GameEngine.drawAchievementsScreen( g );
				break;

			case SCREEN_LICENSE:
				VisualEngine.drawMenuBackground( g , 27 , 0 );
				mLicenseManager.doDraw( g );
				break;

			case SCREEN_GMG:
				VisualEngine.drawMenuBackground( g , 24 , 0 );
				GetMoreGamesMultiLink.doDraw( g );
				break;
		}
	}
}
