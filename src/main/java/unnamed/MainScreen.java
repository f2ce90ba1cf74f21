/*
 * Runs the front-end menu and message screens. setScreen picks, for a screen id, either an item
 * list or a wrapped message, its ok and cancel action codes and its background layers; update
 * turns polled key bits into those actions or into highlight moves; paint draws the result with
 * soft key labels. Some actions don't run at once but set one of four pending flags: while any
 * flag is set, update discards input and paintScreen slides the menu labels off to the right,
 * firing the deferred action when the slide ends. Item ids in the option arrays index both labels
 * and the cases of activateSelected.
 */
package unnamed;

import com.meantime.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MainScreen {

    /* Item ids listed in each menu. */
    private final int[] mainOptions = {
        3, 1, 13, 0
    },
    pauseOptions = {
        2, 12, 1
    },
    moreOptions = {
        4, 5, 6
    },
    finishOptions = {
        7, 8, 9
    },
    retryOptions = {
        8, 9
    };
    /**
     * Key bits tested in update that activate the highlighted item on menu screens, separately
     * from the ok bit 0x4000.
     */
    private int selectMask = 256;
    /**
     * Item ids of the current menu, null on message screens; those screens never have okAction 2
     * and never reach the selection branch of update, so items is not read there.
     */
    private int[] items;
    /**
     * Message text wrapped to 166 pixels by setScreen for screens 2, 3, 4 and 9.
     */
    private String[] messageLines;
    /**
     * Action codes passed to handleAction when the ok or cancel key bit is seen.
     */
    private int okAction;
    private int cancelAction;
    /**
     * Row index into items, reset to 0 by every setScreen call.
     */
    private int selectedIndex;
    /**
     * Top y of each menu row, indexed by row, not by item id.
     */
    private int[] itemY;
    private int screenId;
    private final String[] labels;
    /**
     * Cycles 0, 1, 2, 0 once per update call.
     */
    private int blinkTick;
    /**
     * Horizontal centre for the title and the sliding labels; setScreenId sets it to 88, the
     * middle of the 176-pixel area cleared in paintScreen, on screens 1 and 6 and leaves it
     * unchanged for other screens.
     */
    private int labelOffsetX;
    /**
     * Slide offset of the menu labels: a value within 176 plus or minus the cursor width means the
     * labels rest centred, and any other value means a slide is in progress.
     */
    private int scrollX;
    private Sprite cursorSprite;
    /**
     * Deferred actions that paintScreen fires after the slide-out: confirm runs activateSelected,
     * restart opens menu 4, submenu opens menu 3, back requests scene 0, 3.
     */
    private boolean pendingConfirm;
    private boolean pendingBack;
    private boolean pendingSubmenu;
    private boolean pendingRestart;
    /**
     * Layer 3 of screens.bvg, rebuilt on every setScreen call.
     */
    private BvgLayer background;
    /**
     * Layer 0 of screens.bvg on screens 1, 5 and 6, null on the others.
     */
    private BvgLayer overlay;

    /**
     * Reads GameUtil.languageStrings, so the language table must be filled before a MainScreen is
     * built; labels is indexed by item id, and labels[1] gets its on or off suffix later from
     * updateSoundLabel.
     */
    public MainScreen() {
        pendingConfirm = false;
        pendingBack = false;
        pendingSubmenu = false;
        pendingRestart = false;
        overlay = null;

        labels = new String[14];
        labels[0] = GameUtil.languageStrings[1];
        labels[1] = GameUtil.languageStrings[3] + ": ";
        labels[2] = GameUtil.languageStrings[2];
        labels[3] = GameUtil.languageStrings[0];
        labels[4] = GameUtil.languageStrings[23];
        labels[5] = GameUtil.languageStrings[24];
        labels[6] = GameUtil.languageStrings[25];
        labels[7] = GameUtil.languageStrings[18];
        labels[8] = GameUtil.languageStrings[15];
        labels[9] = GameUtil.languageStrings[26];
        labels[10] = GameUtil.languageStrings[6];
        labels[11] = GameUtil.languageStrings[7];
        labels[12] = GameUtil.languageStrings[16];
        labels[13] = GameUtil.languageStrings[35];
        itemY = (new int[]{
                    82, 104, 126, 148
                });
        initCursor();
    }

    /**
     * Must run before update or paint, which read items, messageLines and background. An unknown
     * id leaves items null and ok and cancel at 0, which handleAction ignores.
     */
    public final void setScreen(int screen) {
        setScreenId(screen);

        int[] options = null;
        int ok = 0, cancel = 0, overlayIndex = -1, hintIndex = 0;
        this.selectedIndex = 0;
        switch (screen) {
            default:
                break;

            case 1:
                options = mainOptions;
                ok = 2;
                cancel = 6;
                overlayIndex = 0;
                break;

            case 2:
                hintIndex = 13;
                // Message screens wrap one language string and have no items; their ok and cancel
                // codes are never 2, so handleAction never indexes items for them.
                messageLines = TextRenderer.wrapText(TextRenderer.FONT_WHITE, GameUtil.languageStrings[hintIndex], 166);
                ok = 4;
                cancel = 3;
                break;

            case 3:
                hintIndex = 14;
                messageLines = TextRenderer.wrapText(TextRenderer.FONT_WHITE, GameUtil.languageStrings[hintIndex], 166);
                ok = 1;
                cancel = 5;
                break;

            case 4:
                hintIndex = 19;
                messageLines = TextRenderer.wrapText(TextRenderer.FONT_WHITE, GameUtil.languageStrings[hintIndex], 166);
                ok = 5;
                cancel = 8;
                break;

            case 5:
                overlayIndex = 0;
                this.selectedIndex = 0;
                options = moreOptions;
                ok = 2;
                cancel = 5;
                break;

            case 6:
                overlayIndex = 0;
                this.selectedIndex = 0;
                options = pauseOptions;
                ok = 2;
                cancel = 7;
                break;

            case 7:
                this.selectedIndex = 0;
                options = finishOptions;
                ok = 2;
                cancel = 5;
                break;

            case 8:
                this.selectedIndex = 0;
                options = retryOptions;
                ok = 2;
                cancel = 5;
                break;

            case 9:
                hintIndex = 20;
                messageLines = TextRenderer.wrapText(TextRenderer.FONT_WHITE, GameUtil.languageStrings[hintIndex], 166);
                ok = 10;
                cancel = 8;
                break;
        }
        // The overlay exists only where overlayIndex was set to 0, that is screens 1, 5 and 6.
        background = new BvgLayer("screens.bvg", 3);
        if (overlayIndex >= 0) {
            overlay = new BvgLayer("screens.bvg", overlayIndex);
        } else {
            overlay = null;
        }
        // setItems also rebuilds labels[1], so the sound item matches the current setting whenever
        // a screen is set.
        setItems(options, ok, cancel);
    }

    /**
     * Only screen 1 resets scrollX to 0, which makes its labels slide in again from the left;
     * screen 6 keeps the current scroll position.
     */
    public final void setScreenId(int id) {
        screenId = id;
        switch (screenId) {
            default:
                break;

            case 6:
                labelOffsetX = 88;
                break;

            case 1:
                scrollX = 0;
                labelOffsetX = 88;
                break;
        }
    }

    public final void update() {

        int keyState = MIDletController.getInstance().canvas.getKeyState(false);
        if (pendingConfirm | pendingBack | pendingSubmenu | pendingRestart) {
            // Ignore new input while a delayed action is waiting.
            keyState = 0;
        }
        // Bits are tested in a fixed order, so the ok bit wins over cancel and both win over
        // selection and navigation.
        if ((keyState & 0x4000) != 0) {
            this.handleAction(okAction);
        } else if ((keyState & 0x1000) != 0) {
            this.handleAction(cancelAction);
        } else if ((screenId == 6) || (screenId == 1) || (screenId == 5) || (screenId == 7) || (screenId == 8)) {
            if ((keyState & selectMask) != 0) {
                if (items[selectedIndex] == 1) {
                    activateSelected();
                } else {
                    pendingConfirm = true;
                }
            } else if ((keyState & 0x20002) != 0) {
                selectPrevious();
            } else if ((keyState & 0x800040) != 0) {
                selectNext();
            }
        }
        // Wraps after 2, so blinkTick takes the values 0, 1, 2 in turn.
        blinkTick = (blinkTick > 1) ? 0 : blinkTick + 1;
        return;
    }

    /**
     * Moves the highlight up one row and wraps from the first row to the last: with four items,
     * row 0 becomes row 3.
     */
    private void selectPrevious() {
        if (selectedIndex > 0) {
            this.selectedIndex--;
        } else {
            selectedIndex = items.length - 1;
        }
    }

    /**
     * Moves the highlight down one row and wraps from the last row back to row 0.
     */
    private void selectNext() {
        if (selectedIndex < items.length - 1) {
            this.selectedIndex++;
        } else {
            selectedIndex = 0;
        }
    }

    /**
     * Soft keys are painted after the screen so they sit on top of it.
     */
    public final void paint(Graphics g) {
        paintScreen(g);
        paintSoftKeys(g);
    }

    /**
     * Stores the menu and its key actions without touching selectedIndex; setScreen resets that
     * itself before calling here.
     */
    public final void setItems(int[] menuItems, int ok, int cancel) {
        items = menuItems;
        okAction = ok;
        cancelAction = cancel;
        updateSoundLabel();
        return;
    }

    /**
     * Screens outside these groups draw no soft key labels.
     */
    private void paintSoftKeys(Graphics g) {
        // Map each screen to its standard pair of soft key labels.
        if ((screenId == 2) || (screenId == 3) || (screenId == 4) || screenId == 9) {
            GameUtil.drawLeftSoftKey(g, GameUtil.languageStrings[6]);
            GameUtil.drawRightSoftKey(g, GameUtil.languageStrings[7]);
        } else if ((screenId == 1) || (screenId == 6) || (screenId == 7) || (screenId == 8)) {
            GameUtil.drawLeftSoftKey(g, GameUtil.languageStrings[9]);
            GameUtil.drawRightSoftKey(g, GameUtil.languageStrings[11]);
        } else if (screenId == 5) {
            GameUtil.drawLeftSoftKey(g, GameUtil.languageStrings[9]);
            GameUtil.drawRightSoftKey(g, GameUtil.languageStrings[10]);
        }
    }

    private void initCursor() {
        cursorSprite = GameUtil.createSprite(5);
        cursorSprite.defineReferencePixel(cursorSprite.getWidth() / 2, 0);
        return;
    }

    private void paintScreen(Graphics g) {
        // Clears the 176 by 220 area to white before the layers, so nothing from the previous
        // frame remains.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 220);
        background.paint(g);
        if (overlay != null) {
            overlay.paint(g);
        }

        // Messages do not use the sliding menu animation.
        if ((screenId == 2) || (screenId == 3) || (screenId == 4) || screenId == 9) {
            // The text block is centred vertically using line height alone, with no line gap:
            // three lines of 16 pixels give y = (220 - 48) / 2 = 86.
            int totalHeight = messageLines.length * TextRenderer.getLineHeight(TextRenderer.FONT_WHITE);
            int y = (220 - totalHeight) / 2;
            for (int i = 0; i < messageLines.length; i++) {
                TextRenderer.drawText(TextRenderer.FONT_WHITE, messageLines[i], 88, y,
                        Graphics.HCENTER | Graphics.TOP, g);
                y += TextRenderer.getLineHeight(TextRenderer.FONT_WHITE);
            }
            // Menu labels slide in as a short horizontal transition.
        } else {
            String title = "";
            if (screenId == 1) {
                title = GameUtil.languageStrings[17];
            } else if (screenId == 5) {
                title = GameUtil.languageStrings[1];
            } else if (screenId == 6) {
                title = GameUtil.languageStrings[22];
            }
            // Screens 7 and 8 have no title and skip this step.
            if (!title.equals("")) {
                String[] titleLines = new String[]{
                    title
                };
                TextRenderer.drawLines(TextRenderer.FONT_WHITE, titleLines, labelOffsetX, 9, 0, titleLines.length,
                        Graphics.HCENTER | Graphics.TOP, g);
            }
            // With cursor width w, scrollX grows by 2w per sliding frame. The resting window from
            // 176 - w to 176 + w spans 2w inclusive, so a slide-in that starts at 0 always lands
            // inside it. For w = 8 the frames run 0, 16 and so on up to 160; from 160 scrollX
            // becomes 176, paintItems centres the labels (baseX 0), and the next frame rests.
            if ((scrollX < 176 - cursorSprite.getWidth()) || (scrollX > 176 + cursorSprite.getWidth())) {
                scrollX += 2 * cursorSprite.getWidth();
                paintItems(scrollX, g);
                // The slide-out ends once scrollX reaches 352 + w, a full width past centre.
                // scrollX then goes back to 0, and only the first set flag in this order fires and
                // clears itself.
                if (scrollX >= 352 + cursorSprite.getWidth()) {
                    scrollX = 0;
                    if (pendingConfirm) {
                        pendingConfirm = false;
                        activateSelected();
                        return;
                    }
                    if (pendingRestart) {
                        pendingRestart = false;
                        MIDletController.getInstance().canvas.showMenu(4);
                        return;
                    }
                    if (pendingSubmenu) {
                        pendingSubmenu = false;
                        MIDletController.getInstance().canvas.showMenu(3);
                        return;
                    }
                    if (pendingBack) {
                        pendingBack = false;
                        MIDletController.getInstance().canvas.requestScene(0, 3, -1);
                    }
                }
            } else {
                paintLabels(g);
                // A pending action pushes scrollX past 176 + w so that the slide-out starts: for w
                // = 8, 176 becomes 184, which still rests, and then 192, which slides.
                if (pendingConfirm | pendingBack | pendingSubmenu | pendingRestart) {
                    // Advance the exit transition until the delayed action fires.
                    scrollX += cursorSprite.getWidth();
                }
            }
        }
        return;
    }

    /* Transitional labels drawn with cursor trails. */
    private void paintItems(int scrollX, Graphics g) {
        // baseX runs from -176 at scrollX 0, reaches 0 when the labels are centred, and passes 176
        // while they slide out.
        int baseX = -176 + scrollX;
        for (int i = 0; i < items.length; i++) {
            if (i == selectedIndex) {
                // The highlight is 17 pixels tall with its top at row y + lineHeight / 2 - 8,
                // which is row y for the 16-pixel white font, and it extends two space widths past
                // the label on each side. It is centred on 88 while the label uses labelOffsetX.
                g.setColor(837631);
                int width = TextRenderer.measureText(TextRenderer.FONT_WHITE, labels[items[i]]);
                int top = itemY[i] + TextRenderer.getLineHeight(TextRenderer.FONT_WHITE) / 2 - 8;
                g.fillRoundRect(baseX + 88 - width / 2 - 2 * TextRenderer.getSpaceWidth(TextRenderer.FONT_WHITE), top, width
                        + 4 * TextRenderer.getSpaceWidth(TextRenderer.FONT_WHITE), 17, 18, 12);
            }
            TextRenderer.drawText(TextRenderer.FONT_WHITE, labels[items[i]], baseX + labelOffsetX, itemY[i],
                    Graphics.HCENTER | Graphics.TOP, g);
            // Each frame of the cursor sequence is drawn one sprite width further left, starting
            // just left of the label's left edge, so the frames form a trail; this leaves the
            // sprite on its last frame and position.
            int cursorX = baseX + 88 - TextRenderer.measureText(TextRenderer.FONT_WHITE, labels[items[i]]) / 2 - cursorSprite.getWidth();
            for (int frame = 0; frame < cursorSprite.getFrameSequenceLength(); frame++) {
                cursorSprite.setFrame(frame);
                cursorSprite.setPosition(cursorX - frame * cursorSprite.getWidth(), itemY[i]);
                cursorSprite.paint(g);
            }
        }
        return;
    }

    /**
     * Resting form of paintItems: the same highlight, labels centred on 88 regardless of
     * labelOffsetX, and no cursor trail.
     */
    private void paintLabels(Graphics g) {
        for (int i = 0; i < items.length; i++) {
            if (i == selectedIndex) {
                g.setColor(837631);
                int w = TextRenderer.measureText(TextRenderer.FONT_WHITE, labels[items[i]]);
                int y = itemY[i] + TextRenderer.getLineHeight(TextRenderer.FONT_WHITE) / 2 - 8;
                g.fillRoundRect(88 - w / 2 - 2 * TextRenderer.getSpaceWidth(TextRenderer.FONT_WHITE), y, w
                        + 4 * TextRenderer.getSpaceWidth(TextRenderer.FONT_WHITE), 17, 18, 12);
            }
            TextRenderer.drawText(TextRenderer.FONT_WHITE, labels[items[i]], 88, itemY[i],
                    Graphics.HCENTER | Graphics.TOP, g);
        }
        return;
    }

    /**
     * labels[1] is the sound item: the base string plus the on or off word, chosen by
     * GameUtil.isSoundOn.
     */
    private void updateSoundLabel() {
        boolean sound = GameUtil.isSoundOn();
        if (sound) {
            labels[1] = GameUtil.languageStrings[3] + ": " + GameUtil.languageStrings[4];
        } else {
            labels[1] = GameUtil.languageStrings[3] + ": " + GameUtil.languageStrings[5];
        }
    }

    /**
     * Codes 6 and 7 always wait for the slide-out, code 2 waits unless the highlighted item is the
     * sound toggle, and code 5 waits only on screens 1, 5, 7 and 8. Other codes act at once, and
     * unknown codes do nothing.
     */
    private void handleAction(int action) {
        if (action == 0) {
            return;
        }
        if (action == 1) {
            MIDletController.getInstance().quit();
            return;
        }
        if (action == 6) {
            pendingSubmenu = true;
            return;
        }
        if (action == 7) {
            pendingRestart = true;
            return;
        }
        if (action == 10) {
            MIDletController.getInstance().canvas.requestSceneWithOptions(1, 1, 3, true, true);
            return;
        }
        if (action == 2) {
            if (items[selectedIndex] == 1) {
                activateSelected();
                return;
            }
            pendingConfirm = true;
            return;
        }
        if (action == 5) {
            // Only these screens slide. A pending flag set on a message screen would block input
            // and never fire, so back is requested at once there.
            if ((screenId == 1) || (screenId == 5) || (screenId == 8) || (screenId == 7)) {
                pendingBack = true;
                return;
            }
            MIDletController.getInstance().canvas.requestScene(0, 3, -1);
            return;
        }
        if (action == 8) {
            MIDletController.getInstance().canvas.showMenu(6);
            return;
        }
        if (action == 4) {
            // Activate sound
            GameUtil.setSoundOn(true);

            // Refreshing the label before the scene request keeps the sound item's text in step
            // with the setting.
            updateSoundLabel();
            MIDletController.getInstance().canvas.requestSceneWithOptions(0, 2, 4, true, true);
            return;
        }
        if (action == 3) {
            // Deactivate sound
            GameUtil.setSoundOn(false);

            updateSoundLabel();
            MIDletController.getInstance().canvas.requestSceneWithOptions(0, 2, 4, true, true);
            return;
        }
        if (action == 9) {
            MIDletController.getInstance().canvas.hideMenu();
            return;
        }
        return;
    }

    /**
     * Runs the highlighted item's effect by item id; ids without a case do nothing.
     */
    private void activateSelected() {
        switch (items[selectedIndex]) {
            case 0:
                MIDletController.getInstance().canvas.requestScene(0, 4, -1);
                break;

            case 1: // Toggle sound
                // Turning sound off also stops all sounds through the sound player; turning it on
                // starts none.
                boolean newState = !GameUtil.isSoundOn();
                GameUtil.setSoundOn(newState);
                updateSoundLabel();
                if (!newState) {
                    MIDletController.getSoundPlayer().stopAll();
                }
                break;

            case 2:
                MIDletController.getInstance().canvas.requestScene(1, 1, -1);
                break;

            case 3:
            case 9:
                MIDletController.getInstance().canvas.requestScene(1, 0, -1);
                break;

            case 4:
                MIDletController.getInstance().canvas.requestScene(0, 5, -1);
                break;

            case 5:
                MIDletController.getInstance().canvas.requestScene(0, 6, -1);
                break;

            case 6:
                MIDletController.getInstance().canvas.requestScene(0, 7, -1);
                break;

            case 7:
                // An empty player name leads to scene 8 and any other name to scene 10, both with
                // 15 as third argument; item 13 does the same after clearing the report state.
                if ("".equals(GameUtil.getPlayerName())) {
                    MIDletController.getInstance().canvas.requestScene(0, 8, 15);
                } else {
                    MIDletController.getInstance().canvas.requestScene(0, 10, 15);
                }
                break;

            case 8:
                MIDletController.getInstance().canvas.requestSceneWithOptions(1, 1, 2, true, true);
                break;

            case 10:
                MIDletController.getInstance().canvas.requestScene(0, 3, -1);
                break;

            case 12:
                MIDletController.getInstance().canvas.showMenu(9);
                break;

            case 13:
                // Reset the report client state before opening the dialog.
                ReportClient.score = 0;
                ReportClient.place = -1;
                ReportClient.track = -1;
                if ("".equals(GameUtil.getPlayerName())) {
                    MIDletController.getInstance().canvas.requestScene(0, 8, 15);
                } else {
                    MIDletController.getInstance().canvas.requestScene(0, 10, 15);
                }
                break;
        }
    }
}
