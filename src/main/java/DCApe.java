/*
 * Runs a six-step start-up load, one step per update call, while paint shows a progress bar from 0
 * to 50 percent. After that it drives an ItemMap: a requested target index triggers release of the
 * old group, a queue of forms to build, and loading steps run within a 50 ms budget per call. It
 * then shows the target form, page or redirect. With nothing pending, keys go to the controller
 * and the current form, and any returned action becomes a navigation. paint and the pointer and
 * action handlers read the same activeMap and loading state, and reset(bundle) drops built forms
 * and reloads the resource list for another bundle.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCApe extends BaseScreen {

    /**
     * Created in start-up step 3 and handed to pendingMap once all steps are done; reset works on
     * this map directly.
     */
    private ItemMap map;

    /**
     * pendingMap is copied into activeMap at the start of the next update, so a newly set map
     * takes effect one call later.
     */
    private ItemMap activeMap;
    private ItemMap pendingMap;

    /**
     * started is true only during the staged start-up load, which paint and the input handlers
     * check; loaded stays true afterwards.
     */
    private boolean loaded;
    private boolean started;

    /**
     * Drive the start-up progress: with 6 steps, paint shows stepIndex * 50 / 6, so after three
     * steps it draws 25 percent.
     */
    private int stepTotal;
    private int stepIndex;

    /**
     * While not -1 it is refreshed from the map each update and paint draws 50 + progress / 2
     * instead of the screen, so 40 shows as 70 percent.
     */
    private int progress;

    /**
     * Guards loadResources so the resource list is read once per bundle; reset clears it to force
     * a reread.
     */
    private boolean resourcesLoaded;

    /**
     * Built in step 1 and passed to Transitions in step 3, so step 3 relies on step 1 having run
     * first.
     */
    private TextStyle normalFont;
    private TextStyle selectedFont;
    private TextStyle titleFont;

    /**
     * Each call either advances the start-up load or handles one round of navigation, loading and
     * input on the active map.
     */
    public final void update(int keys) {
        if (!this.loaded) {
            // the first call only prepares the loading steps, each later call runs one step
            if (!this.started) {
                // Setting started here makes paint switch to the progress bar at 0 percent before
                // any step has run.
                this.stepTotal = 6;
                this.stepIndex = 0;
                this.started = true;
                return;
            }

            if (this.stepIndex < this.stepTotal) {
                switch (this.stepIndex) {
                case 0:
                    // The table is initialised before the later steps ask it for frames and
                    // resources.
                    ResourceTable.init();
                    break;
                case 1:
                    // Font.getFont declares no IOException, so the caught exception comes from
                    // TextStyle or Drawer.setFonts; any font not yet assigned when it is thrown
                    // stays null for step 3.
                    try {
                        Font plainFace = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        Font boldFace = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        Font titleFace = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                        this.normalFont = new TextStyle(plainFace, 0, -1);
                        this.selectedFont = new TextStyle(boldFace, 0xFFFFFF, 0);
                        this.titleFont = new TextStyle(titleFace, 0xFFFF00, 0);
                        Drawer.setFonts(this.titleFont, this.normalFont, this.selectedFont);
                    } catch (IOException e) {
                    }
                    break;
                case 2:
                    // Each menu is built from three frames loaded by resource id.
                    Frame[] primaryFrames = ResourceTable.loadFrames(new int[]{196630, 196632, 196631});
                    Frame[] secondaryFrames = ResourceTable.loadFrames(new int[]{196633, 196635, 196634});
                    Menu primaryMenu = new Menu(primaryFrames, true);
                    Menu secondaryMenu = new Menu(secondaryFrames, true);
                    Drawer.primaryMenu = primaryMenu;
                    Drawer.secondaryMenu = secondaryMenu;
                    Drawer.primaryMenuHeight = 0;

                    // Each entry is selected in turn so getHeight reports that entry, and the
                    // tallest plus 2 is kept: heights 10 and 14 give 16. The last entry is left
                    // selected.
                    for (int index = 0; index < primaryMenu.size(); ++index) {
                        primaryMenu.select(index, -1, true);
                        Drawer.primaryMenuHeight = Math.max(Drawer.primaryMenuHeight, primaryMenu.getHeight() + 2);
                    }

                    Drawer.secondaryMenuHeight = 0;

                    for (int index = 0; index < secondaryMenu.size(); ++index) {
                        secondaryMenu.select(index, -1, true);
                        Drawer.secondaryMenuHeight = Math.max(Drawer.secondaryMenuHeight, secondaryMenu.getHeight() + 2);
                    }

                    Frame[] primaryIconFrames = ResourceTable.loadFrames(new int[]{196636, 196637});
                    Frame[] secondaryIconFrames = ResourceTable.loadFrames(new int[]{196638, 196639});
                    Menu primaryIconMenu = new Menu(primaryIconFrames, true);
                    Menu secondaryIconMenu = new Menu(secondaryIconFrames, true);
                    // Icon menus are measured by width the same way, and are published only after
                    // both widths are known.
                    Drawer.primaryIconMenuWidth = 0;
                    Drawer.secondaryIconMenuWidth = 0;

                    for (int index = 0; index < primaryIconMenu.size(); ++index) {
                        primaryIconMenu.select(index, -1, true);
                        Drawer.primaryIconMenuWidth = Math.max(Drawer.primaryIconMenuWidth, primaryIconMenu.getWidth() + 2);
                    }

                    for (int index = 0; index < secondaryIconMenu.size(); ++index) {
                        secondaryIconMenu.select(index, -1, true);
                        Drawer.secondaryIconMenuWidth = Math.max(Drawer.secondaryIconMenuWidth, secondaryIconMenu.getWidth() + 2);
                    }

                    Drawer.primaryIconMenu = primaryIconMenu;
                    Drawer.secondaryIconMenu = secondaryIconMenu;
                    break;
                case 3:
                    this.map = new ItemMap(65536, new Transitions(this, this.titleFont, this.normalFont, this.selectedFont));
                    break;
                case 4:
                    this.loadResources();
                    break;
                case 5:
                    // The count is taken once, so exactly that many queued resources are loaded in
                    // this step.
                    for (int index = 0, count = ResourceTable.pendingCount(); index < count; ++index) {
                        ResourceTable.loadNext();
                    }
                    break;
                default:
                    break;
                }

                ++this.stepIndex;
                return;
            }

            // Reached on the call after the sixth step, which ends start-up and hands the map over
            // for the next update.
            this.loaded = true;
            this.started = false;
            this.pendingMap = this.map;
            this.activate();
            return;
        }

        if (this.pendingMap != this.activeMap) {
            this.activeMap = this.pendingMap;
        }

        if (this.activeMap != null) {
            ItemMap current = this.activeMap;
            // A nextIndex other than -1 is a requested navigation; the loop keeps going while one
            // is set, and each break leaves state in place so the next update resumes it.
            if (current.nextIndex != -1) {
                BaseScreen.transitionPending = true;
                while (current.nextIndex != -1) {
                    // Not yet loading: tear down what the current index used, then plan the steps
                    // needed for the target.
                    if (!current.loading) {
                        byte fromGroup = current.currentIndex != -1 ? current.groups[current.currentIndex] : -1;
                        byte toGroup = current.groups[current.nextIndex];
                        if (current.currentIndex != -1) {
                            if (fromGroup != -1) {
                                // Leaving for an unrelated group unloads every loaded group except
                                // the target, releasing each enabled item in it and clearing its
                                // loaded mark.
                                if (fromGroup != toGroup && !Transitions.sharesGroup(fromGroup, toGroup)) {
                                    // release every other loaded group and its items
                                    int group = current.groupLoaded.length;
                                    while (--group >= 0) {
                                        if (current.groupLoaded[group] && group != toGroup) {
                                            current.controller.unloadGroup(group);
                                            int item = current.groups.length;
                                            while (--item >= 0) {
                                                if (current.groups[item] == group && current.isEnabled(item)) {
                                                    current.release(item);
                                                }
                                            }
                                            current.groupLoaded[group] = false;
                                        }
                                    }
                                }
                            } else if (current.isEnabled(current.currentIndex)) {
                                current.release(current.currentIndex);
                            }

                            // References to the old form, page and redirect are dropped before
                            // memory is freed.
                            Transitions.onNavigate(current.currentIndex, current.nextIndex);
                            current.currentForm = null;
                            current.currentPage = null;
                            current.redirect = null;
                            Storage.freeMemory();
                        }

                        // Group loading steps are counted only for a group unrelated to the one
                        // being left; the unbuilt enabled items of the target group are queued
                        // either way.
                        current.groupSteps = 0;
                        if (toGroup != -1 && toGroup != fromGroup) {
                            if (!Transitions.sharesGroup(toGroup, fromGroup)) {
                                current.groupSteps = current.controller.getGroupSteps(toGroup);
                            }

                            // The first pass counts the matching items so the second can fill an
                            // array of exactly that size.
                            int count = 0;
                            for (int item = 0; item < current.groups.length; ++item) {
                                if (current.groups[item] == toGroup && current.isEnabled(item) && current.forms[item] == null) {
                                    ++count;
                                }
                            }

                            current.buildQueue = new short[count];
                            int queued = 0;
                            for (int item = 0; item < current.groups.length; ++item) {
                                if (current.groups[item] == toGroup && current.isEnabled(item) && current.forms[item] == null) {
                                    current.buildQueue[queued++] = (short) item;
                                }
                            }
                        } else {
                            // Same group or no group: only the target itself is queued, if it is
                            // enabled and not yet built.
                            int target = current.nextIndex;
                            if (current.isEnabled(target) && current.forms[target] == null) {
                                current.buildQueue = new short[]{(short) target};
                            } else {
                                current.buildQueue = new short[0];
                            }
                        }

                        current.transitionSteps = Transitions.getTransitionSteps(current.nextIndex);
                        // Steps run in three bands: with 2 group steps, 1 transition step and 3
                        // queued forms, steps 0 and 1 load the group, step 2 runs the transition
                        // and steps 3 to 5 build the queued forms.
                        current.totalSteps = current.groupSteps + current.transitionSteps + current.buildQueue.length;
                        current.loadDelay = 75;
                        // With no steps at all, loading stays off and the target is shown in this
                        // same call.
                        if (current.totalSteps > 0) {
                            current.controller.setLoading(true);
                            current.step = 0;
                            current.loading = true;
                            current.loadingResources = false;
                            Storage.freeMemory();
                            // Leaves the loop so the loading state can be painted before any step
                            // runs on the next call.
                            break;
                        }
                    } else {
                        if (current.step < current.totalSteps) {
                            // run loading steps for at most 50 ms per frame
                            long startTime = System.currentTimeMillis();
                            int elapsed;
                            do {
                                // In the resource phase each step loads one queued resource
                                // instead.
                                if (current.loadingResources) {
                                    ResourceTable.loadNext();
                                } else {
                                    int step = current.step;
                                    if (step < current.groupSteps) {
                                        byte group = current.groups[current.nextIndex];
                                        current.controller.loadGroupStep(group, step);
                                    } else {
                                        int transitionStep = step - current.groupSteps;
                                        if (transitionStep < current.transitionSteps) {
                                            current.controller.transitionStep(current.nextIndex, transitionStep);
                                        } else {
                                            // A step past the group and transition bands indexes
                                            // the build queue: step 4 with 2 group steps and 1
                                            // transition step builds buildQueue[1].
                                            short formIndex = current.buildQueue[transitionStep - current.transitionSteps];
                                            // A form the controller declines is skipped, but the
                                            // step is still counted.
                                            if (current.controller.shouldBuild(formIndex)) {
                                                // build the form from its packed description
                                                byte[] data = current.data;
                                                int pos = current.dataOffsets[formIndex];
                                                byte itemCount = data[pos++];
                                                Vector bindings = new Vector();
                                                Image[][] images = new Image[1][];
                                                Menu[] menus = new Menu[1];
                                                byte formType = data[pos++];
                                                byte formStyle = data[pos++];
                                                Drawer form = new Drawer();
                                                // Form events run in order: 0 before initialisation,
                                                // 1 after all items are added, and, when shown, 2
                                                // before prepare and 3 after it.
                                                current.controller.onFormEvent(formIndex, form, 0);
                                                current.controller.initForm(formIndex, form, formType, itemCount, formStyle);
                                                Transitions.setLayout(form, data[pos++]);
                                                int titleId = ItemMap.readInt(data, pos);
                                                pos += 4;
                                                String title = current.controller.getText(formIndex, titleId, -1);
                                                // readImages returns the position after the images
                                                // and hands its results back through the one-element
                                                // images and menus arrays.
                                                pos = ItemMap.readImages(data, pos, 1, images, menus);
                                                Image titleImage = images[0] == null ? null : images[0][0];
                                                Menu titleMenu = menus[0];
                                                byte titleAlign = data[pos++];
                                                // A title is set if any of text, menu or image is
                                                // present, and a title menu takes precedence over a
                                                // plain title image.
                                                if (title != null && title.length() != 0 || titleMenu != null || titleImage != null) {
                                                    if (titleMenu != null) {
                                                        current.controller.setMenuTitle(form, title, titleMenu, titleAlign);
                                                    } else {
                                                        Transitions.setTitle(form, title, titleImage, titleAlign);
                                                    }
                                                }

                                                byte leftKey = data[pos++];
                                                int leftTarget;
                                                // A target byte of 255 means no binding; otherwise
                                                // the key and target are stored as a pair, and the
                                                // soft key is set in both cases.
                                                if ((leftTarget = data[pos++] & 0xff) != 255) {
                                                    bindings.addElement(new Integer(leftKey));
                                                    bindings.addElement(new Integer(leftTarget));
                                                }
                                                current.controller.setSoftKey(form, leftKey, 0);

                                                byte rightKey = data[pos++];
                                                int rightTarget;
                                                if ((rightTarget = data[pos++] & 0xff) != 255) {
                                                    bindings.addElement(new Integer(rightKey));
                                                    bindings.addElement(new Integer(rightTarget));
                                                }
                                                current.controller.setSoftKey(form, rightKey, 1);

                                                // Each item starts with a type byte, and its data
                                                // must be consumed exactly or every later item is
                                                // read from the wrong position.
                                                for (int item = 0; item < itemCount; item++) {
                                                    byte itemType;
                                                    switch (itemType = data[pos++]) {
                                                    case 0: {
                                                        int textId = ItemMap.readInt(data, pos);
                                                        pos += 4;
                                                        String text = current.controller.getText(formIndex, textId, item);
                                                        pos = ItemMap.readImages(data, pos, 3, images, menus);
                                                        Image[] itemImages = images[0];
                                                        Menu itemMenu = menus[0];
                                                        // The target is a single byte decoded to a short.
                                                        short itemTarget = ItemMap.decodeShort(data[pos++]);
                                                        current.controller.addItem(formIndex, form, item, itemType, text, itemMenu, itemImages, itemTarget);
                                                        break;
                                                    }
                                                    case 1: {
                                                        int textId = ItemMap.readInt(data, pos);
                                                        pos += 4;
                                                        String text = current.controller.getText(formIndex, textId, item);
                                                        pos = ItemMap.readImages(data, pos, 4, images, menus);
                                                        Image[] itemImages = images[0];
                                                        Menu itemMenu = menus[0];
                                                        byte optionCount = data[pos++];
                                                        // Each option carries a 4-byte text id, followed by
                                                        // one image set per option.
                                                        String[] options = new String[optionCount];
                                                        for (int option = 0; option < optionCount; option++) {
                                                            int optionId = ItemMap.readInt(data, pos);
                                                            pos += 4;
                                                            options[option] = current.controller.getText(formIndex, optionId, item);
                                                        }
                                                        pos = ItemMap.readImages(data, pos, optionCount, images, menus);
                                                        Image[] optionImages = images[0];
                                                        Menu optionMenu = menus[0];
                                                        short itemTarget = ItemMap.decodeShort(data[pos++]);
                                                        current.controller.addChoice(formIndex, form, item, text, itemMenu, itemImages, options, optionMenu, optionImages,
                                                                itemTarget);
                                                        break;
                                                    }
                                                    // Types 2 and 3 are skipped by stepping over their
                                                    // bytes: 4 + images + 3 and 9 + images + 2.
                                                    case 2:
                                                        pos += 4;
                                                        pos = ItemMap.readImages(data, pos, 4, images, menus);
                                                        pos += 3;
                                                        break;
                                                    case 3:
                                                        pos += 9;
                                                        pos = ItemMap.readImages(data, pos, 3, images, menus);
                                                        pos += 2;
                                                        break;
                                                    case 4: {
                                                        int textId = ItemMap.readInt(data, pos);
                                                        pos += 4;
                                                        String text = current.controller.getText(formIndex, textId, item);
                                                        pos = ItemMap.readImages(data, pos, 1, images, menus);
                                                        Image[] itemImages = images[0];
                                                        Menu itemMenu = menus[0];
                                                        // Type 4 is added as a type 1 item with no target.
                                                        current.controller.addItem(formIndex, form, item, 1, text, itemMenu, itemImages, -1);
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                    }
                                                }

                                                current.controller.onFormEvent(formIndex, form, 1);
                                                current.controller.onFormBuilt(formIndex, form);
                                                form.setSelectedIndex(0);
                                                // Storing the form keeps it out of later build
                                                // queues, which skip indexes whose form is already
                                                // set.
                                                current.forms[formIndex] = form;
                                                if (bindings.size() > 0) {
                                                    // The bindings are flattened into key and target
                                                    // pairs: a left key 3 bound to 7 gives {3, 7}.
                                                    short[] keyBindings = new short[bindings.size()];
                                                    for (int index = 0; index < bindings.size(); index++) {
                                                        keyBindings[index] = (short) ((Integer) bindings.elementAt(index)).intValue();
                                                    }
                                                    current.keyBindings[formIndex] = keyBindings;
                                                }
                                            }
                                        }
                                    }
                                }

                                current.step++;
                                elapsed = (int) (System.currentTimeMillis() - startTime);
                            } while (current.step < current.totalSteps && elapsed < 50);
                            break;
                        }

                        // Once the build steps are done, any resources queued meanwhile get a
                        // second phase, with totalSteps reset to their count.
                        if (!current.loadingResources) {
                            current.totalSteps = ResourceTable.pendingCount();
                            if (current.totalSteps > 0) {
                                current.step = 0;
                                current.loadingResources = true;
                                break;
                            }
                        }

                        byte group;
                        // Marking the group loaded lets a later switch to an unrelated group
                        // unload it.
                        if ((group = current.groups[current.nextIndex]) != -1) {
                            current.groupLoaded[group] = true;
                        }

                        current.controller.setLoading(false);
                        current.loading = false;
                    }

                    // Commits the navigation; previousIndex is -1 on the first show.
                    int previousIndex = current.currentIndex;
                    current.currentIndex = current.nextIndex;
                    current.nextIndex = -1;

                    // A target already in the history cuts the history back to it: history 2, 5, 8
                    // with top 3 and target 5 stops at position 1 and sets top to 1. Without a
                    // match the top stays.
                    int historyPos = current.historyTop;
                    while (--historyPos >= 0) {
                        if (current.history[historyPos] == current.currentIndex) {
                            current.historyTop = historyPos;
                            break;
                        }
                    }

                    // Indexes below formCount are forms, the next pageCount are pages offset by
                    // pageOffset, and the rest are redirects offset by redirectOffset.
                    int index = current.currentIndex;
                    if (index < current.formCount) {
                        current.currentForm = current.forms[index];
                        if (current.resetSelection) {
                            current.currentForm.setSelectedIndex(0);
                        } else {
                            // Selections are kept as bytes and read back with & 0xff, so values 0
                            // to 255 round-trip.
                            current.currentForm.setSelectedIndex(current.selections[current.currentIndex] & 0xff);
                        }

                        current.controller.onFormEvent(index, current.currentForm, 2);
                        current.currentForm.prepare();
                        current.controller.onFormEvent(index, current.currentForm, 3);
                        current.scrollable = Transitions.isScrollable(index);
                    } else if (index < current.formCount + current.pageCount) {
                        // Pages and redirects are created on their first visit and reused
                        // afterwards.
                        if (current.pages[index - current.pageOffset] == null) {
                            current.createPage(index);
                        }
                        current.currentPage = current.pages[index - current.pageOffset];
                        current.scrollable = Transitions.isScrollable(index);
                    } else {
                        if (current.redirects[index - current.redirectOffset] == null) {
                            current.createRedirect(index);
                        }
                        current.redirect = current.redirects[index - current.redirectOffset];
                        current.scrollable = false;
                    }

                    current.controller.onShow(previousIndex, current.currentIndex, current.currentForm);
                    // A redirect holds two targets, and the controller's condition picks the first
                    // or the second.
                    if (current.redirect != null) {
                        if (current.controller.checkCondition(current.currentIndex)) {
                            current.navigate(current.redirect[0]);
                        } else {
                            current.navigate(current.redirect[1]);
                        }
                    }
                }
            } else {
                // Idle: the controller's tick result is passed to navigate before the form handles
                // the keys.
                current.navigate(current.controller.tick(current.currentIndex, keys));
                if (current.currentForm != null) {
                    int[] action = current.currentForm.handleKey(keys);
                    current.selections[current.currentIndex] = (byte) current.currentForm.selectedIndex;
                    if (action != null) {
                        // Action type 1 navigates straight to action[1]; type 0 is a key looked up
                        // in the form's soft-key bindings.
                        if (action[0] == 1) {
                            current.navigate(action[1]);
                        } else if (action[0] == 0) {
                            boolean handled = false;
                            short[] bindings;
                            if ((bindings = current.keyBindings[current.currentIndex]) != null) {
                                int pos = 0;
                                // The whole pair list is scanned, so every pair matching the key
                                // calls navigate.
                                while (pos < bindings.length) {
                                    short key = bindings[pos++];
                                    short target = bindings[pos++];
                                    if (key == action[1]) {
                                        current.navigate(target);
                                        handled = true;
                                    }
                                }
                            }

                            if (!handled) {
                                int key = action[1];
                                // An unbound key whose stored type is 2 navigates to -3.
                                if (key != -1 && Storage.getType(key) == 2) {
                                    current.navigate(-3);
                                }
                            }
                        }
                    }
                }
            }

            if (this.progress != -1) {
                this.progress = this.activeMap.getProgress();
            }
        }

    }

    /**
     * Reads the selected bundle's resource list and registers every entry, loading its resource
     * first when the id is not -1 and it is not yet in the table.
     */
    private void loadResources() {
        if (!this.resourcesLoaded) {
            byte[] data = Storage.load(393221);
            // Entries are 10 bytes each: a type byte, a 4-byte id, a 4-byte resource id and a
            // flags byte.
            int count = data[0];
            int pos = 1;

            for (; count > 0; --count) {
                byte type = data[pos++];
                int id = ItemMap.readInt(data, pos);
                pos += 4;
                int resourceId = ItemMap.readInt(data, pos);
                pos += 4;
                byte flags = data[pos++];
                if (resourceId != -1 && ResourceTable.find(resourceId) == null) {
                    Storage.loadResource(resourceId);
                }

                Storage.register(type, id, flags);
            }

            this.resourcesLoaded = true;
        }

    }

    /**
     * Start-up fills the bar from 0 to 50 percent and map progress fills the rest; otherwise the
     * controller paints the loading screen or the background and the current form.
     */
    public final void paint(Graphics graphics) {
        if (this.started) {
            int percent = this.stepIndex * 50 / this.stepTotal;
            Painter.drawProgress(graphics, percent, true);
        } else if (this.activeMap != null) {
            if (this.progress != -1) {
                int percent = 50 + this.progress / 2;
                Painter.drawProgress(graphics, percent, true);
            } else {
                ItemMap current;
                if ((current = this.activeMap).loading) {
                    current.controller.paintLoading(graphics, current.getProgress());
                } else {
                    current.controller.paintBackground(current.currentIndex, graphics);
                    if (current.currentForm != null) {
                        current.controller.paintForm(current.currentIndex, graphics, current.currentForm);
                    }
                }
            }
        }

    }

    /**
     * Pointer input is ignored during start-up and while the map is loading, and goes to the
     * current form before the controller.
     */
    public final void pointerPressed(int x, int y) {
        if (!this.started && this.activeMap != null) {
            ItemMap current;
            if (!(current = this.activeMap).loading) {
                if (current.currentForm != null) {
                    current.currentForm.pointerPressed(x, y);
                }

                if (current.controller != null) {
                    current.controller.pointerPressed(current.currentIndex, x, y);
                }
            }
        }

    }

    public final void pointerDragged(int x, int y, int value) {
        if (!this.started && this.activeMap != null) {
            ItemMap current;
            if (!(current = this.activeMap).loading) {
                if (current.currentForm != null) {
                    current.currentForm.pointerDragged(x, y, value);
                }

                if (current.controller != null) {
                    current.controller.pointerDragged(current.currentIndex, x, y, value);
                }
            }
        }

    }

    /**
     * Only actions 1 and 5 are forwarded, and only after start-up.
     */
    public final void handleAction(int action) {
        if (!this.started) {
            if (this.activeMap != null) {
                if (action == 1) {
                    this.activeMap.controller.onUp();
                } else if (action == 5) {
                    this.activeMap.controller.onRight();
                }
            }

        }
    }

    /**
     * Releases each form index, keeps any pending target or re-requests the current one, and
     * clears currentIndex and loading so the next update runs a fresh transition without releasing
     * an old index. The bundle is then switched and its resource list reread.
     */
    public final void reset(int bundle) {
        if (this.loaded) {
            ItemMap current = this.map;
            int index = current.formCount;

            while (--index >= 0) {
                current.release(index);
            }

            if (current.nextIndex == -1) {
                current.nextIndex = current.currentIndex;
            }

            current.currentIndex = -1;
            current.currentForm = null;
            current.loading = false;
        }

        Storage.selectBundle(bundle);
        this.resourcesLoaded = false;
        this.loadResources();
    }
}
