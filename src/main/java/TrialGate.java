/*
 * Gates a run of the app behind a usage counter: the constructor reads attributes, bumps a launch
 * count kept under "pc" and picks the starting screen; advance is then polled to build and drive
 * three screens. handleKey switches between screens, and advance maps each screen's chosen action
 * to one of three outcomes: leave the gate, open the link, or shut the app. Without attribute 10
 * the whole gate is bypassed.
 */
import javax.microedition.lcdui.Image;

public final class TrialGate implements Runnable {

    private String url;
    private int count, limit;
    private boolean linkEnabled;

    boolean hasUrl;
    boolean finished;

    int screenIndex = 0;

    Screen screen;
    private Screen[] screens;

    boolean exiting;

    int pending;
    int timeoutMillis;

    public TrialGate() {
        url = Utils.getAttribute(10);
        hasUrl = url != null;
        linkEnabled = !"nolink".equals(url);

        String s;
        // 超时
        if ((s = Utils.getAttribute(11)) != null) {
            // The attribute is in seconds, so "30" gives 30000.
            timeoutMillis = Integer.parseInt(s) * 1000;
        }

        // 试用次数
        String countStr;
        if ((countStr = Utils.getAttribute(12)) != null) {
            limit = Integer.parseInt(countStr);
            if (limit != 0) {
                // The count is stored in one byte and incremented on every launch while a limit is
                // set. With limit 3, a stored 3 becomes 4, which exceeds the limit and selects
                // screen 1.
                byte[] buf = Utils.loadBytes("pc"); // 次数
                if (buf != null) {
                    count = buf[0];
                } else {
                    buf = new byte[1];
                }

                count++;
                buf[0] = (byte) count;
                Utils.saveBytes("pc", buf, 1);

                if (count > limit) {
                    // 试用次数已用完
                    screenIndex = 1;
                }
            }
        }
    }

    /**
     * Returns true only when it handled the key; without a url no key is taken.
     */
    public final boolean handleKey(int keyGameAction) {
        if (!hasUrl) {
            return false;
        }

        // Action 2 re-picks the info or exhausted screen by the same rule as the constructor.
        if (keyGameAction == 2) {
            Utils.reset();
            if (count > limit) {
                screenIndex = 1;
            } else {
                screenIndex = 0;
            }
            return true;
        } else if (keyGameAction == 4) {
            exiting = false;
            screenIndex = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 to pass straight through, 4 when the player leaves the gate, and otherwise 0.
     */
    public final int advance(int action) {
        if (!hasUrl) {
            return 2; // 直接通过
        }

        if (finished) {
            return 0;
        }

        if (screens == null) {
            buildScreens();
        }

        int outs = 0;
        // A screen is only fed input once it is the one at screenIndex. A first call, or a call
        // after handleKey changed the index, just installs and inits that screen.
        if (screen != null && screen == screens[screenIndex]) {
            int[] ret;
            if ((ret = screen.handleInput(action)) != null) {
                if (ret[1] == 1) {
                    exiting = true;
                    outs = 4;
                }
                else if (ret[1] == 24)
                {
                    Midlet.openUrl(url);
                    finished = true;
                }
                else if (ret[1] == 5) {
                    exiting = true;
                    outs = 4;
                } else if (ret[1] == 6) {
                    finished = true;
                }
            }
        } else {
            screen = screens[screenIndex];
            screen.init();
        }

        // Dropping the screens makes the next advance rebuild them from the current count.
        if (outs != 0) {
            screenIndex = 0;
            Utils.clearState();
            screen = null;
            screens = null;
        }

        if (finished) {
            // Failures from shutting down are ignored.
            try {
                Midlet.midlet.destroyApp(false); // 退出
            } catch (Exception e) {
            }
        }

        return outs;
    }

    public final void run() {
    }

    public final void buildScreens() {
        String completeStr;

        String text = Utils.getText(285);
        if (limit > 0) {
            text += "\\n" + Utils.format(Utils
                    .getText(286),
                    new String[] { (limit - count + 1) + "" });

            // The remaining-uses line is limit - count + 1, so on the first launch with limit 3 it
            // shows 3.
            if (count > limit) {
                completeStr = Utils.getText(287);
            } else {
                completeStr = Utils.getText(288);
            }
        } else {
            completeStr = Utils.getText(288);
        }

        String outdatedStr;
        String linkStr;
        if (linkEnabled) {
            Utils.addCommand(24, 289,
                    null, 0);
            outdatedStr = completeStr + "\\n"
                    + Utils.getText(290);
            linkStr = Utils.getText(291);
        } else {
            linkStr = Utils.getText(292);
            outdatedStr = completeStr + "\\n" + linkStr;
        }

        screens = new Screen[3];

        String header = Utils.getText(293);
        screens[0] = new Screen();
        screens[0].setLayout(1,
                2, 0);
        screens[0].addHeader(header, (Image) null,
                1);
        screens[0].addBody(1, 1,
                text, (Image[]) null, 0);
        screens[0].actions[0] = 1;
        screens[0].setListeners(Utils.getListener(), Utils.getOwner());

        screens[1] = new Screen();
        screens[1].setLayout(1,
                2, 0);
        screens[1].addHeader(header, (Image) null,
                1);
        screens[1].addBody(1, 1,
                outdatedStr, (Image[]) null, 0);

        if (linkEnabled) {
            screens[1].actions[0] = 24;
        }
        screens[1].actions[1] = 6;
        screens[1].setListeners(Utils.getListener(), Utils.getOwner());

        screens[2] = new Screen();
        screens[2].setLayout(1,
                2, 0);
        screens[2].addHeader(header, (Image) null,
                1);
        screens[2].addBody(1, 1,
                linkStr, (Image[]) null, 0);

        if (linkEnabled) {
            screens[2].actions[0] = 24;
        }
        // Once the trial is used up, the second action closes the app (6) rather than leaving the
        // gate (5).
        screens[2].actions[1] = count > limit ? 6
                : 5;
        screens[2].setListeners(Utils.getListener(), Utils.getOwner());
    }

    /**
     * The label exists only when a url attribute was found.
     */
    public final String getLabel() {
        return hasUrl ? Utils.getText(45)
                : null;
    }
}
