/*
 * Implements a trial gate. The constructor reads toolkit properties 10 to 12 to set whether the
 * demo applies, a time limit and a play-count limit, and it bumps a one-byte play counter stored
 * in record "pc". The host drives setState, logicUpdate, doDraw, keyEventOccurred and updateTimer.
 * setState and updateTimer choose m_currentScreen, and logicUpdate lazily builds three menus
 * through initMenus and shows the one at that index. A non-zero result drops the menus so they are
 * rebuilt next time, while exit choices set m_exitApp, which blocks keys and destroys the MIDlet.
 */
import javax.microedition.lcdui.Graphics;

/** A Demo license manager: user get a trial for a limited amount of time/number of plays. */
public class FreeTrial implements ILicenseManager, Runnable
{
   private IMenu m_currentMenu;
   private IMenu[] m_menus;
   private String m_url;
   private int m_currentScreen = 0;
   
   private int m_demoTime;
   private int m_demoTimeLimit;
   private boolean m_timerRunning;
   
   private int m_playCount;
   private int m_playCountLimit;
   
   private boolean m_useBrowser;
   private boolean m_useDemo;
   
   private boolean m_exitApp;
   
   public FreeTrial()
   {
      // initialise this license manager
      m_url = Toolkit.getToolkitProperty(10);
      // The demo is active exactly when property 10 is present, and that same value is the URL
      // later passed to openBrowser.
      m_useDemo = (m_url == null? false : true);
      // The value "nolink" keeps the demo but removes the browser soft key and its extra text from
      // the menus.
      m_useBrowser = (!"nolink".equals(m_url));
      String demoTimeText = Toolkit.getToolkitProperty(11);
      if (demoTimeText != null)
      {
         int demoTime = Integer.parseInt(demoTimeText);
         // The value is multiplied by 1000 before updateTimer compares it with summed elapsed
         // time; a limit of zero leaves that check off.
         m_demoTimeLimit = demoTime * 1000;
      }
      
      demoTimeText = Toolkit.getToolkitProperty(12);
      if (demoTimeText != null)
      {
         int playCount = Integer.parseInt(demoTimeText);
         m_playCountLimit = playCount;
         // A play limit of zero skips the record entirely, so nothing is read or written.
         if (m_playCountLimit != 0)
         {
            byte[] data = Toolkit.readRecord("pc");
            if (data != null)
               m_playCount = data[0];
            else
               data = new byte[1];
               
            // Each construction counts as one play, so with limit 3 the fourth launch reaches
            // count 4 > 3 and starts on screen 1.
            m_playCount++;
            // The count is kept in one signed byte, so a count of 128 is stored as -128 when read
            // back.
            data[0] = (byte)m_playCount;
            Toolkit.writeRecord("pc", data, 1);

            // check play count
            if (m_playCount > m_playCountLimit)
               m_currentScreen = 1;
         }
      }
   }
   
   // ------------------------------------------------------------------------
   // ILicenseManager interface
   // ------------------------------------------------------------------------
   public boolean setState(int newState)
   {
      // With no demo, every state is refused with false.
      if (!m_useDemo)
         return false;

      if (newState == 2)
      {
         // about to start running the main game state
         // prevent the case getting saved
         Toolkit.enableWritingToRecordStore(false);
         
         if (m_playCount > m_playCountLimit)
            m_currentScreen = 1;
         else
            m_currentScreen = 0;
         return true;
      }
      else if (newState == 4)
      {
         // about to finish the current game
         m_timerRunning = false;
         // Screen 2 is the end-of-game menu built in initMenus.
         m_currentScreen = 2;
         return true;
      }
      return false;
   }
   
   public int logicUpdate(int absTime)
   {
      // Returns 2 without a demo, 0 while a menu is still up or on exit, and 4 when the player
      // continues.
      if (!m_useDemo)
         return 2;
      
      if (m_exitApp)
         return 0;
      
      int result = 0;
      if (m_menus == null)
      {
         initMenus();
      }
      // When updateTimer or setState has changed m_currentScreen, this test fails, so this call
      // only swaps in and shows the new menu and input is handled on the next call.
      if (m_currentMenu != null && m_currentMenu == m_menus[m_currentScreen])
      {
         int[] menuResult = m_currentMenu.logicUpdate(absTime);
         if (menuResult != null)
         {
            // menuResult[1] is the soft-key id given in initMenus: 1 and 5 continue, 24 opens the
            // browser and exits, 6 quits.
            if (menuResult[1] == 1)
            {
               m_timerRunning = true;
               result = 4;
            }
            else if (menuResult[1] == 24)
            {
               // open browser
               DChocMIDlet.openBrowser(m_url);
               m_exitApp = true;
            }
            else if (menuResult[1] == 5)
            {
               // try again aka dismiss the expired time screen
               m_timerRunning = true;
               result = 4;
            }
            else if (menuResult[1] == 6)
            {
               // quit
               m_exitApp = true;
            }
         }
      }
      else
      {
         // set the current menu screen
         m_currentMenu = m_menus[m_currentScreen];
         m_currentMenu.setVisible();
      }
      // Clearing the menus and soft keys forces initMenus on the next call, so the texts reflect
      // the current play count.
      if (result != 0)
      {
         m_currentScreen = 0;
         Toolkit.removeAllSoftKeys();
         m_currentMenu = null;
         m_menus = null;
      }
      if (m_exitApp)
      {
         // exit application now
         try
         {
            // Any exception from destroyApp is swallowed and the result is still returned.
            DChocMIDlet.getInstance().destroyApp(false);
         }
         catch (Exception ex) { };
      }
      return result;
   }

   /** Draw menus. */
   public void doDraw(Graphics g)
   {
      if (!m_useDemo)
         return;
      if (m_currentMenu != null)
         m_currentMenu.doDraw(g, 0, 0);
   }
   
   /** Forward keyboard events to the current menu. */
   public void keyEventOccurred(int keyCode, int keyEvent)
   {
      // Keys are ignored once an exit has been chosen.
      if (m_useDemo && !m_exitApp)
      {
         if (m_currentMenu != null)
            m_currentMenu.keyEventOccurred(keyCode,keyEvent);
      }
   }
   
   public void run()
   {
   }
   
   public void initMenus()
   {
      String item0Text = Toolkit.getText(286);
      String item1Text;
      if (m_playCountLimit > 0)
      {
         // Remaining plays include the current one: limit 5 and count 2 shows 4.
         String s1 = Toolkit.replaceParameters(Toolkit.getText(287),
            new String[] { "" + (m_playCountLimit - m_playCount + 1) });
         item0Text += "\\n" + s1;
         if (m_playCount > m_playCountLimit)
            item1Text = Toolkit.getText(288);
         else
            item1Text = Toolkit.getText(289);
      }
      else
         item1Text = Toolkit.getText(289);
      
      String item2Text;
      String item3Text;
      if (m_useBrowser)
      {
         Toolkit.createSoftKey(24, 290, null,
            0);

         item2Text = item1Text + "\\n" + Toolkit.getText(291);
         item3Text = Toolkit.getText(292);
      }
      else
      {
         item3Text = Toolkit.getText(293);
         item2Text = item1Text + "\\n" + item3Text;
      }
      
      // The array index matches m_currentScreen: 0 is the intro with continue key 1, 1 is the
      // expired screen with quit, and 2 is the end screen.
      m_menus = new IMenu[3];
      final int type = 0;
      String title = Toolkit.getText(294);
      
      m_menus[0] = DChocMIDlet.getInstance().getNewMenuObject();
      m_menus[0].setScreen(1, 2, type);
      m_menus[0].setTitleBar(title, null, 1);
      m_menus[0].setItem(1, 1, item0Text, null, 0);
      m_menus[0].setSoftkey(1, 0);
      m_menus[0].setSize(Toolkit.getScreenWidth(), Toolkit.getScreenHeight());
      m_menus[1] = DChocMIDlet.getInstance().getNewMenuObject();
      m_menus[1].setScreen(1, 2, type);
      m_menus[1].setTitleBar(title, null, 1);
      m_menus[1].setItem(1, 1, item2Text, null, 0);
      if (m_useBrowser)
         m_menus[1].setSoftkey(24, 0);
      m_menus[1].setSoftkey(6, 1);
      m_menus[1].setSize(Toolkit.getScreenWidth(), Toolkit.getScreenHeight());
      m_menus[2] = DChocMIDlet.getInstance().getNewMenuObject();
      m_menus[2].setScreen(1, 2, type);
      m_menus[2].setTitleBar(title, null, 1);
      m_menus[2].setItem(1, 1, item3Text, null, 0);
      if (m_useBrowser)
         m_menus[2].setSoftkey(24, 0);
      
      // Out of plays, the end screen offers only quit; otherwise key 5 lets logicUpdate resume
      // play.
      if (m_playCount > m_playCountLimit)
         m_menus[2].setSoftkey(6, 1);
      else
         m_menus[2].setSoftkey(5, 1);

      m_menus[2].setSize(Toolkit.getScreenWidth(), Toolkit.getScreenHeight());
   }
   
   /** Update the timer. */
   public void updateTimer(int elapsedTime)
   {
      // Time only accumulates between a continue choice and game end or expiry.
      if (m_timerRunning && m_demoTimeLimit != 0)
      {
         m_demoTime += elapsedTime;
         
         // Because the check is strictly greater, time exactly at the limit still plays.
         if (m_demoTime > m_demoTimeLimit)
         {
            m_currentScreen = 1;
            m_timerRunning = false;
            // bring up the menu by sending a "fake" event -> game will be paused
            // as we have set m_timerRunning to false
            DChocMIDlet.getInstance().appEventOccurred(5);
         }
      }
   }
   
   public String getLicenseManagerMenuItemLabel()
   {
      if (!m_useDemo)
         return null;
      
      return Toolkit.getText(46);
   }

   public int getLicenseMode()
   {
      // 4 means the trial mode and 2 means no trial.
      if (m_useDemo)
         return 4;
      return 2;
   }
}
