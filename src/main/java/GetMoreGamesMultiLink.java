/*
 * Builds one screen per non-null link, plus a browser-error screen and a no-link screen, and runs
 * them inside the game loop. initMenus must run first. It reads asset IDs from a binary resource,
 * parses the link list from a toolkit property and fills the static fields that logicUpdate,
 * doDraw and keyEventOccurred share. keyEventOccurred only changes sm_nextScreen, and the next
 * logicUpdate makes the matching menu current. The positive softkey on a link screen opens that
 * screen's link in the browser, and a nonzero logicUpdate result releases the menus.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GetMoreGamesMultiLink class is responsible for creating the Get More Game
 * Menu(s) and handling their input.
 */
public class GetMoreGamesMultiLink implements Runnable {
	/**
	 * Menu being shown and updated; logicUpdate replaces it whenever it differs from the menu
	 * chosen by sm_nextScreen.
	 */
	private static IMenu sm_currentMenu;

	/**
	 * One menu per non-null link, in link order, so its indices match the compacted sm_links.
	 */
	private static IMenu[] sm_menus;

	/**
	 * Link of the current screen, set when the positive softkey is chosen; run() opens this value.
	 */
	private static String sm_url;

	/**
	 * Screen index: 0 or above is a link screen, -1 is the browser error screen, -2 is the no-link
	 * screen.
	 */
	private static int sm_currentScreen;

	/**
	 * Screen wanted next, in the same encoding; key and softkey handling write it, and logicUpdate
	 * applies it on its next call.
	 */
	private static int sm_nextScreen;

	/**
	 * Link screen to return to once the no-link screen is dismissed.
	 */
	private static int sm_prevScreen;

	/**
	 * Set false when run() starts and true when it ends.
	 */
	private static boolean sm_threadDone;

	/**
	 * Running total of every delta passed to logicUpdate; doDraw derives the arrow animation from
	 * it.
	 */
	public static int m_menuAnimationCounter;

	// array of all urls pointed to by the screen links.
	private static String[] sm_links;

	// special screens shown if the browser fails to launch or a link is not
	// provided.
	private static IMenu sm_errorMenu;

	private static IMenu sm_nolinkMenu;

	/**
	 * Arrow images are loaded only when there are two or more link screens, and are null
	 * otherwise.
	 */
	private static Image sm_leftArrow;

	private static Image sm_rightArrow;

	/**
	 * Softkey label ID that, when a link screen reports it, opens that screen's link.
	 */
	private static int sm_positiveLinkScreenSK;

	/**
	 * Filled by loadGMGBinary as four rows indexed by field, with one column per entry.
	 */
	private static int[][] sm_assetIDs;

	/**
	 * Number of non-null links passed to initMenus, which is also the number of link screens.
	 */
	private static int sm_linkScreenCount;

	/**
	 * Returns 0 to stay, 1 after the browser opened a link and 2 to leave; a nonzero result resets
	 * the indices and drops the menus, arrows and softkeys, so initMenus must run again before the
	 * next use.
	 */
	public static int logicUpdate(int delta) {
		DChocMIDlet.skipTimer();
		int result = 0;

		m_menuAnimationCounter += delta;
		// With no link screens there is nothing to show, so it leaves at once with 2.
		if (sm_links.length == 0) {
			return 2;
		}
		if (sm_menus == null) {
		}

		IMenu nextMenu = null;
		// Turns the wanted index into its menu; -1 and -2 pick the special screens.
		if (sm_nextScreen >= 0) {
			nextMenu = sm_menus[sm_nextScreen];
		} else if (sm_nextScreen == -1) {
			nextMenu = sm_errorMenu;
		} else if (sm_nextScreen == -2) {
			nextMenu = sm_nolinkMenu;
		}

		// Only an already-current menu is updated; a screen change takes one call in which the new
		// menu is only made visible.
		if (sm_currentMenu != null && sm_currentMenu == nextMenu) {
			// A non-null array reports a softkey choice, and element 1 is matched against the
			// positive softkey label.
			int[] ret = sm_currentMenu.logicUpdate(delta);

			if (ret != null) {
				// On a link screen any softkey other than the positive one leaves with 2, and on
				// the error screen any softkey leaves with 2.
				if (sm_currentScreen >= 0) {
					if (ret[1] == sm_positiveLinkScreenSK) {
						sm_url = sm_links[sm_currentScreen];
						// A "nolink" entry switches to the no-link screen and remembers this
						// screen so it can come back.
						if (sm_url.equals("nolink")) {
							sm_prevScreen = sm_currentScreen;
							sm_nextScreen = -2;
						} else {
							// If the browser opens, the flow ends with 1; if it fails, the error
							// screen appears on the next update.
							if (DChocMIDlet.openBrowser(sm_url)) {
								result = 1;
							} else {
								sm_nextScreen = -1;
							}
						}
					} else
						result = 2;
				} else if (sm_currentScreen == -2) {
					// Dismissing the no-link screen goes back to the link screen it came from.
					sm_nextScreen = sm_prevScreen;
				} else
					result = 2;
			}
		} else {
			sm_currentScreen = sm_nextScreen;
			sm_currentMenu = nextMenu;
			sm_currentMenu.setVisible();
		}

		if (result != 0) {
			sm_currentScreen = 0;
			sm_nextScreen = 0;
			Toolkit.removeAllSoftKeys();
			sm_currentMenu = null;
			sm_menus = null;
			sm_errorMenu = null;
			sm_nolinkMenu = null;
			sm_leftArrow = null;
			sm_rightArrow = null;
		}

		return result;
	}

	/**
	 * Special screens draw at the origin with no arrows; link screens are shifted right only when
	 * arrows exist.
	 */
	public static void doDraw(Graphics g) {
		if (sm_currentScreen < 0) {
			if (sm_currentScreen == -1) {
				sm_errorMenu.doDraw(g, 0, 0);
			}
			if (sm_currentScreen == -2) {
				sm_nolinkMenu.doDraw(g, 0, 0);
			}

			return;
		}

		if (sm_currentMenu != null) {
			int x = 0;
			if (sm_linkScreenCount > 1) {
				// Link screens shift right past the left arrow column. setSize already narrowed them
				// by both arrows plus margins.
				x = sm_leftArrow.getWidth() + 5;
			}

			sm_currentMenu.doDraw(g, x, 0);

			if (sm_currentScreen > -1) {
				if (sm_linkScreenCount > 1) {
					// The arrows step outward one pixel every 120 time units over five steps; for
					// example, a counter of 600 gives phase 0 and 720 gives phase 1, which puts
					// the left arrow at x 4 and the right arrow one pixel past its base.
					int phase = m_menuAnimationCounter / 120;
					phase = phase % 5;
					g.drawImage(sm_leftArrow, 5 - phase, Toolkit
							.getScreenHeight() / 2, Graphics.LEFT
							| Graphics.VCENTER);
					g.drawImage(sm_rightArrow, Toolkit.getScreenWidth() - 5
							+ phase, Toolkit.getScreenHeight() / 2,
							Graphics.RIGHT | Graphics.VCENTER);
				}
			}
		}
	}

	/**
	 * Only presses (state 0) are mapped to a game action, so other states leave input at 0 and
	 * never change screens; the event still goes to the current menu.
	 */
	public static void keyEventOccurred(int keyCode, int state) {
		if (sm_currentMenu != null) {
			if (sm_menus != null) {
				int input = 0;
				if (state == 0) {
					input = Toolkit.getToolkitGameAction(keyCode);
				}

				if (sm_currentScreen >= 0) {
					// 52 and 54 step to the previous and next link screen
					if (input == Canvas.KEY_NUM4) {
						// Navigation wraps around: left from screen 0 goes to the last screen and
						// right from the last goes to 0, and the change is applied by the next
						// logicUpdate.
						sm_nextScreen--;
						if (sm_nextScreen < 0) {
							sm_nextScreen = sm_menus.length - 1;
						}
					} else if (input == Canvas.KEY_NUM6) {
						sm_nextScreen++;
						if (sm_nextScreen > sm_menus.length - 1) {
							sm_nextScreen = 0;
						}
					}
				}
			}

			sm_currentMenu.keyEventOccurred(keyCode, state);
		}
	}

	/**
	 * run() will open the browser
	 */
	public void run() {
		// Opens sm_url; a failure selects the error screen, and sm_threadDone marks when the
		// attempt has finished.
		sm_threadDone = false;
		if (!DChocMIDlet.openBrowser(sm_url))
			sm_nextScreen = -1;
		sm_threadDone = true;
	}

	/**
	 * Splits toolkit property 5 on "!.!". A missing property gives the single entry "none". Inside
	 * a split string, "none" becomes null, an empty entry becomes "nolink", and other links get
	 * aid, clk, car and lng parameters appended where absent.
	 */
	public static String[] getLinks() {
		String linkString = Toolkit.getToolkitProperty(5);
		if (linkString == null)
			return new String[] { "none" };

		// Parse the links
		int count = 0;
		int nextstartIndex = 0;
		// Counts entries by jumping past each separator; a failed indexOf gives -1 + 3 = 2 and
		// ends the loop. For example, "a!.!b" counts 2 and "a!.!" counts 1.
		while (nextstartIndex < linkString.length()) {
			count++;
			String seperatorString = "!.!";
			nextstartIndex = linkString.indexOf(seperatorString, nextstartIndex)
					+ seperatorString.length();
			if ((nextstartIndex - seperatorString.length()) == -1)
				break;
		}

		String[] gmgLinks = new String[count];
		int nextmarker = 0;
		String language = Toolkit.getText(283);
		for (int i = 0; i < count; i++) {
			String seperatorString = "!.!";
			// Without a final separator, the entry runs to the end of the string.
			int index = linkString.indexOf(seperatorString, nextmarker);
			if (index == -1)
				index = linkString.length();

			// Two separators in a row give an empty entry, which is stored as "nolink".
			if (nextmarker < index) {
				String link = linkString.substring(nextmarker, index);
				if ("none".equals(link))
					gmgLinks[i] = null;
				else if ("nolink".equals(link))
					gmgLinks[i] = "nolink";
				else {
					// add our network specific parameters
					if (link.indexOf("aid=") == -1)
						link += "&aid=4";
					if (link.indexOf("clk=") == -1)
						link += "&clk=0";
					if (link.indexOf("car=") == -1) {
						String code = Toolkit.getToolkitProperty(2);
						link += "&car=" + code;
					}
					if (link.indexOf("lng") == -1) {
						link += "&lng=" + language;
					}
					gmgLinks[i] = link;
				}
			} else
				gmgLinks[i] = "nolink";

			// Moves past the separator to the start of the next entry.
			nextmarker = index + seperatorString.length();
		}
		return gmgLinks;
	}

	/**
	 * Resource 131076 holds a count byte and then four ints per entry, stored entry by entry; they
	 * are transposed into sm_assetIDs[field][entry]. An IOException is ignored, and any entries
	 * not yet read stay 0.
	 */
	private static void loadGMGBinary() {
		byte[] src = Toolkit.getResourceBytes(131076);
		ByteArrayInputStream byteInput = new ByteArrayInputStream(src);
		DataInputStream is = new DataInputStream(byteInput);
		try {
			byte count = is.readByte();
			sm_assetIDs = new int[4][count];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 4; j++) {
					sm_assetIDs[j][i] = is.readInt();
				}
			}

			is.close();
			byteInput.close();
		} catch (IOException e) {
			// Do nothing
		}
	}

	/**
	 * Start creates the menu objects
	 */
	public static void initMenus() {
		// Has to come first, because sm_assetIDs is set only by loadGMGBinary.
		loadGMGBinary();
		Toolkit.createSoftKey(34, 282,
				null, 0);
		String[] urls = GetMoreGamesMultiLink.getLinks();
		// Rows map as 1 for titles, 3 for title images, 0 for descriptions and 2 for description
		// images; 34 and 5 become the positive and negative softkey labels.
		GetMoreGamesMultiLink.initMenus(sm_assetIDs[1], sm_assetIDs[3],
				sm_assetIDs[0], sm_assetIDs[2], urls, 34,
				5);
	}

	/**
	 * Turns each ID into text or an image through the toolkit and then delegates; titleIds sets
	 * the count, so the other three arrays must be at least that long.
	 */
	public static void initMenus(int[] titleIds, int[] titleImageIds,
			int[] descriptionIds, int[] descriptionImageIds, String[] links,
			int positiveILinkScreenSoftkey, int negativeLinkScreenSoftkey) {
		int count = titleIds.length;
		String[] titles = new String[count];
		Image[] titleImages = new Image[count];
		String[] descriptions = new String[count];
		Image[] descriptionImages = new Image[count];
		for (int j = 0; j < count; j++) {
			titles[j] = Toolkit.getText(titleIds[j]);
			titleImages[j] = Toolkit.getImage(titleImageIds[j]);
			descriptions[j] = Toolkit.getText(descriptionIds[j]);
			descriptionImages[j] = Toolkit.getImage(descriptionImageIds[j]);
		}
		GetMoreGamesMultiLink.initMenus(titles, titleImages, descriptions,
				descriptionImages, links, positiveILinkScreenSoftkey,
				negativeLinkScreenSoftkey);
	}

	/**
	 * Start creates the menu objects
	 */
	public static void initMenus(String[] titles, Image[] titleImages,
			String[] descriptions, Image[] descriptionImages, String[] links,
			int positiveLinkScreenSoftkey, int negativeLinkScreenSoftkey) {
		// Only non-null links become screens, and the k-th non-null link becomes screen k. The
		// per-link arrays are read at the original index, so they must cover every index whose
		// link is non-null; for example, links {a, null, b} give two screens built from entries 0
		// and 2.
		sm_links = links;

		sm_linkScreenCount = 0;
		for (int i = 0; i < links.length; i++) {
			if (links[i] == null)
				continue;

			sm_linkScreenCount++;
		}

		sm_positiveLinkScreenSK = positiveLinkScreenSoftkey;

		int linkScreenWidth = 0;
		// Each arrow's width plus a 5-pixel margin is taken off every link screen's width.
		if (sm_linkScreenCount > 1) {
			sm_leftArrow = Toolkit.getImage(131074);
			sm_rightArrow = Toolkit.getImage(131075);
			linkScreenWidth = sm_leftArrow.getWidth() + sm_rightArrow.getWidth()
					+ 5 + 5;
		}

		// Replaced by the compacted list so that sm_links indices match sm_menus.
		sm_links = new String[sm_linkScreenCount];
		sm_menus = new IMenu[sm_linkScreenCount];
		int currentScreenIndex = 0;
		for (int i = 0; i < links.length; i++) {

			if (links[i] == null)
				continue;

			sm_links[currentScreenIndex] = links[i];

			final int IMAGENUM = 1;
			int imageCount = 0;
			String title = null;
			Image titleImage = null;
			String description = null;
			Image descriptionImage = null;

			if (titleImages != null && titleImages[i] != null) {
				titleImage = titleImages[i];
			}

			if (titles != null && titles[i] != null) {
				title = titles[i];
			}

			if (descriptionImages != null && descriptionImages[i] != null) {
				// A description image takes item 0 and moves the text to item 1.
				imageCount = IMAGENUM;
				descriptionImage = descriptionImages[i];
			}

			if (descriptions != null && descriptions[i] != null) {
				description = descriptions[i];
			}

			// append the network usage terms onto the end of the description
			// text.
			String usageTerms = null;
			// Without a description, the usage terms are not added and the text item gets null.
			if (description != null)
				usageTerms = description + Toolkit.getNetworkUsageTerms(2);

			IMenu menu = DChocMIDlet.getInstance().getNewMenuObject();
			menu.setScreen(1, 2,
					imageCount);
			menu
					.setTitleBar(title, titleImage,
							1);
			if (descriptionImage != null) {
				menu.setItem(0, 1, null,
						new Image[] { descriptionImage }, 0);
				menu.setItem(1, 1, usageTerms, null, 0);
			} else {
				menu.setItem(0, 1, usageTerms, null, 0);
			}
			menu.setSoftkey(sm_positiveLinkScreenSK,
					0);
			menu.setSoftkey(negativeLinkScreenSoftkey,
					1);
			menu.setSize(Toolkit.getScreenWidth() - linkScreenWidth, Toolkit
					.getScreenHeight());

			sm_menus[currentScreenIndex] = menu;
			currentScreenIndex++;
		}

		// Both special screens share title text 47 and softkey label 1, and fill the whole screen.
		String gmg = Toolkit.getText(47);
		// shown when the chosen link is marked as "nolink"
		sm_nolinkMenu = DChocMIDlet.getInstance().getNewMenuObject();
		sm_nolinkMenu.setScreen(1, 1,
				0);
		sm_nolinkMenu.setTitleBar(gmg, null, 1);
		sm_nolinkMenu.setItem(0, 1, Toolkit
				.getText(284), null, 0);
		sm_nolinkMenu.setSoftkey(1,
				0);
		sm_nolinkMenu.setSize(Toolkit.getScreenWidth(), Toolkit
				.getScreenHeight());

		// failure to launch the browser.
		sm_errorMenu = DChocMIDlet.getInstance().getNewMenuObject();
		sm_errorMenu.setScreen(1, 1, 0);
		sm_errorMenu.setTitleBar(gmg, null, 1);
		sm_errorMenu.setItem(0, 1, Toolkit
				.getText(285), null, 0);
		sm_errorMenu.setSoftkey(1,
				0);
		sm_errorMenu.setSize(Toolkit.getScreenWidth(), Toolkit.getScreenHeight());
	}
}
